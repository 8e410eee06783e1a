/*
 * Holds what the map needs to draw and hit-test one marker: position, anchor, size, weight, alpha,
 * collision settings, callout text and a disabled flag, while the subclass supplies the image. No
 * setter here notifies anyone. A caller that changes a marker must call invalidate, which reports
 * the change to each registered ChangeListener. Each marker takes its id from a counter shared by
 * the whole process when it is constructed.
 */
package com.valrorio.meridian.maps;

import android.graphics.Bitmap;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A point drawn on the map: a bitmap (from the subclass) placed at a map position, hooked at its
 * anchor (fractions of its size; 0.5,0.5 is the centre). Changes reported through invalidate reach
 * every ChangeListener, which is how the map learns that a marker must be drawn again.
 */
public abstract class Marker {

	/**
	 * Decides which markers a marker can collide with: ALL collides with every marker that takes part
	 * in collision, MATCHING_WEIGHT only with markers of the same weight.
	 */
	public enum CollisionType {
		ALL,
		MATCHING_WEIGHT
	}

	public interface MarkerListener {
	}

	public interface ChangeListener {
		void onMarkerChanged(Marker marker, boolean rightAway);
	}

	/**
	 * Ids come from one counter for the whole process, so every marker has its own (the collision log
	 * names markers by id).
	 */
	private static final AtomicInteger idCounter = new AtomicInteger(0);

	/**
	 * Set once in the constructor. The counter is incremented before it is read, so the first
	 * marker gets 1 and no two markers share an id until the int wraps.
	 */
	private final int id;
	/**
	 * Volatile, so a position written on one thread is seen by a reader on another thread.
	 */
	private volatile float x;
	private volatile float y;
	private float anchorX;
	private float anchorY;
	private float weight;
	private float alpha = 1f;
	/**
	 * Both stay 0 until setSize is called; nothing here derives them from the bitmap.
	 */
	private int width;
	private int height;
	private boolean collision = true;
	private CollisionType collisionCondition = CollisionType.ALL;
	private boolean showsCallout = true;
	private boolean disabled;
	private String name;
	private String details;
	private MarkerListener listener;
	/**
	 * Copy-on-write, so invalidate walks a snapshot, and a listener may add or remove listeners
	 * inside onMarkerChanged without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();

	public Marker(float x, float y) {
		// With anchor 0.5,0.5 the bitmap is centred on the position, and the next constructor sets
		// the weight to 1.
		this(x, y, 0.5f, 0.5f);
	}

	public Marker(float x, float y, float anchorX, float anchorY) {
		this(x, y, anchorX, anchorY, 1f);
	}

	public Marker(float x, float y, float anchorX, float anchorY, float weight) {
		this.id = idCounter.incrementAndGet();
		this.x = x;
		this.y = y;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.weight = weight;
	}

	/**
	 * The image to draw, or null while it is not ready (the marker then calls invalidate once it is).
	 */
	public abstract Bitmap getBitmap();

	public int getId() {
		return id;
	}

	/**
	 * Returns a new array on each call, so writing into it never moves the marker.
	 */
	public float[] getPosition() {
		return new float[] { x, y };
	}

	/**
	 * Only stores the values. The map redraws only after invalidate is called, because no setter
	 * here informs the listeners.
	 */
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float[] getAnchor() {
		return new float[] { anchorX, anchorY };
	}

	public void setAnchor(float anchorX, float anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public int[] getSize() {
		return new int[] { width, height };
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean getCollision() {
		return collision;
	}

	public void setCollision(boolean collision) {
		this.collision = collision;
	}

	public void setCollisionCondition(CollisionType collisionCondition) {
		this.collisionCondition = collisionCondition;
	}

	/**
	 * Always true here; a subclass has to override this to make a marker unselectable.
	 */
	public boolean canBeSelected() {
		return true;
	}

	public boolean getShowsCallout() {
		return showsCallout;
	}

	public void setShowsCallout(boolean showsCallout) {
		this.showsCallout = showsCallout;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * The callout title is the name itself, so setName changes both.
	 */
	public String getCalloutTitle() {
		return name;
	}

	public String getCalloutDetails() {
		return details;
	}

	public void setListener(MarkerListener listener) {
		this.listener = listener;
	}

	public void addChangeListener(ChangeListener listener) {
		// Null and already registered listeners are ignored, so invalidate reaches each listener
		// once.
		if (listener != null && !changeListeners.contains(listener))
			changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Tells every change listener that this marker must be drawn again; rightAway asks for it without
	 * waiting for an animation.
	 */
	public void invalidate(boolean rightAway) {
		// Listeners run on the calling thread, in the order they were added.
		for (ChangeListener l : changeListeners)
			l.onMarkerChanged(this, rightAway);
	}
}
