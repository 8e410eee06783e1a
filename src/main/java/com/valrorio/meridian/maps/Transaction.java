/*
 * Describes one batch of markers to update, remove or invalidate on the map, with an animation
 * duration and an optional listener for its outcome. Instances are made only through Builder,
 * which fills one Transaction and returns that same object from build(). Each Transaction gets an
 * id from a shared atomic counter when created, so ids are unique and rising within the process,
 * starting at 1. Defaults are UPDATE with a 500 ms animation.
 */
package com.valrorio.meridian.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Transaction {
  
  private static AtomicLong idCounter = new AtomicLong(0); 
  
  private long animationDuration = 500L;
  private final long id;
  private Listener listener;
  private final List<Marker> markers = new ArrayList<Marker>();
  private Type type = Type.UPDATE;
  
  public long getAnimationDuration() {
    return animationDuration;
  }
  
  public long getId() {
    return id;
  }

  public Listener getListener() {
    return listener;
  }
  
  public Marker[] getMarkers() {
    // An empty transaction gives null rather than an empty array, so callers must check for null;
    // each call returns a new array.
    if (markers.size() <= 0) return null;
    Marker[] arr = new Marker[markers.size()];
    markers.toArray(arr);
    return arr;
  }

  public Type getType() {
    return type;
  }
  
  public boolean isAnimated() {
    // Animation is derived from the duration alone, so setAnimationDuration(0) turns it off.
    return animationDuration > 0;
  }
  
  private Transaction() {
    id = idCounter.incrementAndGet();
  }
  
  public static class Builder {
    /**
     * build() returns this same instance, so builder calls made after build still change the built
     * transaction.
     */
    private final Transaction transaction;
    
    public Builder() {
      transaction = new Transaction();
    }
    
    public Builder addMarker(final Marker marker) {
      transaction.markers.add(marker);
      return this;
    }
    
    public Builder addMarkers(final Collection<Marker> markers) {
      transaction.markers.addAll(markers);
      return this;
    }
    
    public Transaction build() {
      return transaction;
    }
    
    public long getSize() {
      return transaction.markers.size();
    }
    
    public Builder setAnimated(final boolean isAnimated) {
      // false sets the duration to 0; true keeps a positive duration or restores 500, so a
      // duration of 0 becomes 500 and one of 800 stays 800.
      transaction.animationDuration = isAnimated ? (transaction.animationDuration <= 0 ? 500 : transaction.animationDuration) : 0;
      return this;
    }
    
    public Builder setAnimationDuration(final long durationInMilliseconds) {
      transaction.animationDuration = durationInMilliseconds;
      return this;
    }
    
    public Builder setListener(final Listener listener) {
      transaction.listener = listener;
      return this;
    }
    
    public Builder setType(final Type type) {
      transaction.type = type;
      return this;
    }
  }
  
  public static enum Type {
    
    UPDATE,
    REMOVE,
    INVALIDATE;
    
  }
  
  public static interface Listener {
    public void onTransactionAnimationComplete();
    public void onTransactionCanceled();
    public void onTransactionComplete();
    public void onTransactionFailed();
  }
  
}
