/*
 * Holds one step of a route as parsed from JSON: its map key, instruction text, a flat array of
 * alternating x and y path coordinates, distance, and an optional icon and notice. fromJSONObject
 * fills every field and derives the bounding rectangle from the points. The rectangle is
 * transient, so readObject rebuilds it after deserialization. updatingDistance starts equal to
 * distance and afterwards changes only through its setter.
 */
package com.valrorio.meridian.maps.directions;

import android.graphics.RectF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object representing a specific step in a route.
 */
public class RouteStep implements Serializable {

  private static final long serialVersionUID = 0;

  /**
   * Each comma-separated entry becomes one float, so the result alternates x and y; any entry
   * Float.parseFloat cannot read throws NumberFormatException.
   */
  private static float[] parsePoints(String rawPoints) {
    String[] split = rawPoints.split(",");
    float[] points = new float[split.length];
    for (int i = 0; i < points.length; i++) {
      points[i] = Float.parseFloat(split[i]);
    }
    return points;
  }

  /**
   * The map key is resolved relative to baseKey, and pathRect must be computed after pathPoints is
   * parsed; icon and notice become null when the key is absent or holds JSON null.
   */
  public static RouteStep fromJSONObject(JSONObject obj, EditorKey baseKey) throws JSONException {
    RouteStep step = new RouteStep();
    step.mapKey = new EditorKey(obj.getString("map_id"), baseKey);
    step.instructions = obj.getString("text");
    step.pathPoints = parsePoints(obj.getString("points"));
    step.pathRect = computePathRect(step.pathPoints);
    step.distance = (float)obj.getDouble("distance");
    step.updatingDistance = step.distance;
    if (obj.isNull("icon")) {
      step.icon = null;
    } else {
      step.icon = obj.getString("icon");
    }
    step.notice = obj.isNull("notice") ? null : obj.getString("notice");
    return step;
  }

  private String icon;
  private String notice;
  private String instructions;
  private EditorKey mapKey;
  private float distance;
  private float[] pathPoints;
  private transient RectF pathRect;
  private float updatingDistance;

  private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
    input.defaultReadObject();
    // pathRect is not serialized, so it is recomputed from the restored points.
    this.pathRect = computePathRect(this.pathPoints);
  }

  private void writeObject(ObjectOutputStream output) throws IOException {
    output.defaultWriteObject();
  }

  public float getDistance() {
    return distance;
  }

  /**
   * Determines the heading of this step, relative to the internal 'North' value for the mapKey.
   * @return The heading in radians
   */
  public float getHeading() {

    // fewer than two points in the step give no heading
    if (pathPoints.length < 4) {
      return 0f;
    } else {
      float startX = pathPoints[0];
      float startY = pathPoints[1];
      // Example: start (0,0) and end (10,0) give atan2 of 0, so the heading is -pi/2; end (0,-10)
      // gives -pi/2 from atan2, so the heading is 0.
      double endX = pathPoints[pathPoints.length - 2];
      double endY = pathPoints[pathPoints.length - 1];

      // angle from start to end, rotated by pi/2 and negated so that it runs clockwise
      double heading = -(Math.atan2(endY - startY, endX - startX) + Math.PI / 2);

      return (float)heading;
    }
  }

  public String getIcon() {
    return icon;
  }

  public String getInstructions() {
    return instructions;
  }

  public EditorKey getMapKey() {
    return mapKey;
  }

  public String getNotice() {
    return notice;
  }

  public float[] getPathPoints() {
    return pathPoints;
  }

  public RectF getPathRect() {
    return pathRect;
  }

  public int getPathSegmentCount() {
    // Three points (six floats) give two segments; a single point gives zero.
    return (getPathPoints().length/2 - 1);
  }

  public float getUpdatingDistance() {
    return updatingDistance;
  }

  public void setUpdatingDistance(float distance) {
    updatingDistance = distance;
  }

  private static RectF computePathRect(float[] points) {
    // Maxima start at 0 and minima at Float.MAX_VALUE, so with no points the rectangle keeps those
    // starting values; a trailing unpaired float is skipped by the loop bound.
    float maxx = 0, maxy = 0, minx = Float.MAX_VALUE, miny = Float.MAX_VALUE;
    for (int i = 0; i < points.length-1; i+=2) {
      float x = points[i];
      float y = points[i + 1];
      if (x > maxx) maxx = x;
      if (y > maxy) maxy = y;
      if (x < minx) minx = x;
      if (y < miny) miny = y;
    }
    return new RectF(minx, miny, maxx, maxy);
  }
}
