package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Geom;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.locationsharing.Location;
import com.valrorio.meridian.maps.MapInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object representing a route on a map.
 */
public class Route implements Serializable {

  private static final long serialVersionUID = 0;

  /**
   * Builds a route from a directions response. A "type" other than "walking" or "accessible"
   * leaves transportType null. The map keys and nearest placemarks are set only when the response
   * has at least one step.
   */
  public static Route fromJSONObject(JSONObject json, EditorKey baseKey, DirectionsSource.MapPoint origin, DirectionsDestination.MapPoint destination) throws JSONException {
    Route route = new Route();
    route.distance = (float) json.getDouble("distance");
    route.expectedTravelTime = json.getDouble("time");
    String type = json.getString("type");
    if (type.equals("walking")) {
      route.transportType = TransportType.WALKING;
    } else if (type.equals("accessible")) {
      route.transportType = TransportType.ACCESSIBLE;
    }
    route.origin = origin;
    route.destination = destination;

    route.steps = new ArrayList<RouteStep>();
    JSONArray list = json.getJSONArray("steps");
    for (int i = 0; i < list.length(); i++) {
      JSONObject stepObj = list.getJSONObject(i);
      RouteStep step = RouteStep.fromJSONObject(stepObj, baseKey);
      route.steps.add(step);
    }
    // With no steps, sourceMap, destinationMap and both nearest placemarks all stay null.
    if (route.steps.size() > 0) {
      route.sourceMap = route.steps.get(0).getMapKey();

      if (json.has("from_placemark_id")) {
        route.nearestPlacemarkToOrigin = new Placemark();
        // The origin placemark's key is tied to the first step's map, and the destination
        // placemark's key to the last step's map.
        route.nearestPlacemarkToOrigin.setKey(
            EditorKey.forPlacemark(
                json.optString("from_placemark_id"),
                route.sourceMap)
        );
        route.nearestPlacemarkToOrigin.setName(json.optString("from_placemark_name", ""));
      }

      route.destinationMap = route.steps.get(route.steps.size() - 1).getMapKey();

      if (json.has("to_placemark_id")) {
        route.nearestPlacemarkToDestination = new Placemark();
        route.nearestPlacemarkToDestination.setKey(
            EditorKey.forPlacemark(
                json.optString("to_placemark_id"),
                route.destinationMap)
        );
        route.nearestPlacemarkToDestination.setName(json.optString("to_placemark_name", ""));
      }
    }
    return route;
  }

  private List<RouteStep> steps;
  private float distance;
  private double expectedTravelTime;
  private TransportType transportType;

  private DirectionsSource.MapPoint origin;
  private DirectionsDestination.MapPoint destination;

  private Placemark nearestPlacemarkToOrigin;
  private Placemark nearestPlacemarkToDestination;

  private EditorKey sourceMap;
  private EditorKey destinationMap;

  public float getDistance() {
    return distance;
  }

  public double getExpectedTravelTime() {
    return expectedTravelTime;
  }

  public List<RouteStep> getSteps() {
    return steps;
  }

  public TransportType getTransportType() {
    return transportType;
  }

  public DirectionsDestination.MapPoint getDestinationInfo() {
    return destination;
  }

  public DirectionsSource.MapPoint getOriginInfo() {
    return origin;
  }

  public Placemark getNearestPlacemarkToDestination() {
    return nearestPlacemarkToDestination;
  }

  public Placemark getNearestPlacemarkToOrigin() {
    return nearestPlacemarkToOrigin;
  }

  public EditorKey getDestinationMap() {
    return destinationMap;
  }

  public EditorKey getSourceMap() {
    return sourceMap;
  }

  public float[] getPointsFor(EditorKey key) {
    List<RouteStep> steps = getStepsForMapKey(key);
    if (steps == null) {
      // No step on this map gives an empty array, not null.
      return new float[0];
    }
    int size = 0;
    for (RouteStep step : steps) {
      size += step.getPathPoints().length;
    }
    // Each step after the first drops its leading x,y pair, because it is treated as repeating the
    // previous step's last point. For example, steps of 6 and 4 floats give 10 - 2 = 8 floats.
    float[] result = new float[size - 2 * (steps.size() - 1)];
    int index = 0;
    for (int i = 0; i < steps.size(); i++) {
      RouteStep step = steps.get(i);
      for (int j = 0; j < step.getPathPoints().length; j++) {
        if (i == 0 || j >= 2) {
          result[index++] = step.getPathPoints()[j];
        }
      }
    }

    return result;
  }

  public float[][] getSegmentedPointsFor(EditorKey key) {
    // One slot per route step, in route order. Slots for steps on other maps stay null, and
    // matching slots get copies so callers cannot alter a step's points.
    float[][] result = new float[this.steps.size()][];

    for (int i = 0; i < this.steps.size(); i++) {
      RouteStep step = this.steps.get(i);
      if (key.equals(step.getMapKey())) {
        result[i] = Arrays.copyOf(step.getPathPoints(), step.getPathPoints().length);
      } else {
        result[i] = null;
      }
    }
    return result;
  }

  public List<RouteStep> getStepsForMapKey(EditorKey key) {
    List<RouteStep> steps = new ArrayList<RouteStep>();
    for (RouteStep step : getSteps()) {
      if (step.getMapKey().equals(key)) {
        steps.add(step);
      }
    }
    // Returns null rather than an empty list when nothing matches. getPointsFor relies on this.
    return (steps.size() > 0) ? steps : null;
  }

  /**
   * Returns {pathLength, index}. pathLength is the segment count of earlier steps in the same run
   * of same-map steps, and index adds the step's own segments. For example, with A (3 segments,
   * map 1), B (2, map 1) and C (4, map 2), B gives {3, 5} and C gives {0, 4}. Returns null if the
   * step is absent or the result is 0.
   */
  public static int[] getIndexesForStepInRoute(RouteStep step, Route route) {
    // fetch data about current route
    int pathLength = 0, index = 0;
    EditorKey lastKey = null;
    for (RouteStep tmpStep : route.getSteps()) {
      // Matching is by identity, so an equal but separate RouteStep instance is not found.
      if (tmpStep == step) {
        if (lastKey != null && !lastKey.equals(tmpStep.getMapKey())) {
          pathLength = 0;
        }
        index += pathLength + tmpStep.getPathSegmentCount();
        break;
      } else if (lastKey == null || lastKey.equals(tmpStep.getMapKey())) {
        pathLength += tmpStep.getPathSegmentCount();
      } else {
        pathLength = tmpStep.getPathSegmentCount();
      }
      lastKey = tmpStep.getMapKey();
    }

    return (index == 0) ? null : new int[] { pathLength, index };
  }

  public int[] getIndexesForStep(RouteStep step) {
    return getIndexesForStepInRoute(step, this);
  }

  /**
   * Upper bound in meters for the advance threshold. It is compared against map distances divided
   * by units per meter.
   */
  private static float maxAdvanceDistance = 6.1f;

  public static class AutoAdvanceInfo {
    private final PointF currentPoint = new PointF(0f, 0f);
    private int autoAdvanceIndex;
    private Boolean shouldReroute;
    private final ArrayList<Double> distancesToStepTransitions;

    /**
     * @return Index of the step the the user is now on, as projected onto the route.
     */
    public int getAutoAdvanceIndex() {
      return autoAdvanceIndex;
    }

    /**
     * @param index Step index to get the distance to transition.
     * @return Distance to the end of a given step.
     */
    public double getDistanceToStepTransition(int index) {
      // Entries stay 0.0 for steps where the location was never snapped. An index outside the step
      // list throws.
      return distancesToStepTransitions.get(index);
    }

    /**
     * @return Point that the user is now on, as projected onto the route.
     */
    public PointF getPoint() {
      return currentPoint;
    }

    /**
     * @return True if the location of the user is a large enough distance off the route (the reroute distance) and a reroute should happen.
     */
    public Boolean getShouldReroute(){ return shouldReroute; }

    /**
     * @param location Current location of the user
     * @param steps Steps to be used for auto-advance
     * @param origin The source location for the directions (for testing if a reroute should happen.)
     */
    private AutoAdvanceInfo(MeridianLocation location, List<RouteStep> steps, MapInfo mapInfo, DirectionsSource.MapPoint origin, DirectionsDestination.MapPoint destination) {
      autoAdvanceIndex = 0;
      shouldReroute = false;
      // One entry per step, so indexes line up with the steps list.
      distancesToStepTransitions = new ArrayList<Double>(Collections.nCopies(steps.size(),0.0));

      // Without a map key or point, the result keeps index 0, no reroute, all-zero distances and
      // the point (0,0).
      if (location.getMapKey() == null || location.getPoint() == null) {
        return;
      }

      // Consider the current position a possible candidate:
      currentPoint.set(location.getPoint());

      //now fit the current location to the steps, rather than just advance
      double bestDistance = Double.MAX_VALUE;
      // Only steps on the location's map compete. Using <= means a tie goes to the later step.
      for (RouteStep step : steps) {
        if (step.getMapKey() == null || !step.getMapKey().equals(location.getMapKey())) {
          continue;
        }
        PathProjection pp = new PathProjection(location.getPoint(), step.getPathPoints());
        double distance2 = pp.getDistance2() / mapInfo.getUnitsPerMeter();

        // If the distance from "location" to the route is shorter than from previous iterations, this is the new best candidate.
        if (distance2 <= bestDistance) {
          // Advance the current index to this step.
          autoAdvanceIndex = steps.indexOf(step);
          // If this point is closer to the route than the route snap distance, snap it to the route
          if (distance2 < Meridian.getShared().getRouteSnapDistance()){
            //Snap the point to the route
            currentPoint.set(pp.getClosestPoint());

            //Update the distance from the current location to the end of the current step
            distancesToStepTransitions.set(steps.indexOf(step), pp.getRemainingDistance());
          }
          bestDistance = distance2;
        }
      }

      // The threshold is 15% of the current step's distance, capped at maxAdvanceDistance. For
      // example, 20 gives 3.0 and 100 gives 6.1. Advancing needs a next step on the same map as the
      // current step and the location.
      if (autoAdvanceIndex+1 < steps.size()){
        RouteStep currentStep = steps.get(autoAdvanceIndex);
        RouteStep nextStep = steps.get(autoAdvanceIndex + 1);

        // The next step needs at least one x,y pair here.
        float[] nextStepFirstPathPoints = nextStep.getPathPoints();
        PointF nextStepFirstStepPoint = new PointF(nextStepFirstPathPoints[0],
                                                   nextStepFirstPathPoints[1]);

        if (nextStep.getMapKey() != null && nextStep.getMapKey().equals(currentStep.getMapKey()) && nextStep.getMapKey().equals(location.getMapKey())){
          double distanceFromNextStepFirstSegment = Geom.distanceBetweenTwoPoints(location.getPoint(), nextStepFirstStepPoint) / mapInfo.getUnitsPerMeter();
          float distanceToUse = Math.min(currentStep.getDistance()*0.15f, maxAdvanceDistance);

          // Advance to the next step when the location is already close to its start.
          if ((float)distanceFromNextStepFirstSegment < distanceToUse){
            autoAdvanceIndex = autoAdvanceIndex+1;
            currentPoint.set(nextStepFirstStepPoint);
          }
        }
      }

      // bestDistance stays MAX_VALUE when no step is on the location's map, so this branch runs
      // for any route with steps.
      if (bestDistance > Meridian.getShared().getRerouteDistance() && !steps.isEmpty()){
        shouldReroute = true;
        RouteStep firstStep = steps.get(0);
        float[] firstSegmentPoints = firstStep.getPathPoints();
        PointF firstSegmentPoint = new PointF(firstSegmentPoints[0], firstSegmentPoints[1]);
        // Cancels the reroute while the user stays close to the line from the origin to the
        // route's first point, so the route has not been reached yet. The location, the origin and
        // the first step must share a map.
        if (location.getMapKey() != null
                && location.getMapKey().equals(origin.getMapKey())
                && location.getMapKey().equals(firstStep.getMapKey())) {
          PointF closestPointAlongLine = Geom.closestPointAlongLineToPoint(origin.getPoint(), firstSegmentPoint, location.getPoint());
          double distance = Geom.distanceBetweenTwoPoints(closestPointAlongLine, location.getPoint()) / mapInfo.getUnitsPerMeter();

          if (distance <= Meridian.getShared().getRerouteDistance()){
            shouldReroute = false;
          }
        }
      }

      if (destination instanceof DirectionsDestination.FriendPoint){
        DirectionsDestination.FriendPoint friendPoint = (DirectionsDestination.FriendPoint) destination;
        Location initialLocation = friendPoint.getInitialLocation();
        Location friendLocation = friendPoint.getFriend().getLocation();

        // Reroute when the friend is on another map or has moved farther than the reroute distance.
        if (friendLocation != null && friendLocation.getMapKey() != null) {
          // initialLocation and its map key must be non-null here.
          if (!initialLocation.getMapKey().equals(friendLocation.getMapKey())){
            shouldReroute = true;
          } else {
            PointF initialPoint = new PointF(initialLocation.getX(), initialLocation.getY());
            // This local shadows the currentPoint field, so the reported point is unchanged.
            PointF currentPoint = new PointF(friendLocation.getX(), friendLocation.getY());

            double currentDist = Geom.distanceBetweenTwoPoints(initialPoint, currentPoint)/mapInfo.getUnitsPerMeter();
            if (currentDist > Meridian.getShared().getRerouteDistance()){
              shouldReroute = true;
            }
          }
        }
      } else if (destination instanceof DirectionsDestination.TagPoint){
        DirectionsDestination.TagPoint tagPoint = (DirectionsDestination.TagPoint) destination;
        MeridianLocation initialTagLocation = tagPoint.getInitialLocation();
        MeridianLocation currentTagLocation = tagPoint.getCurrentLocation();

        // Reroute when the tag is on another map or has moved farther than the reroute distance.
        if (currentTagLocation != null && currentTagLocation.getMapKey() != null) {
          // initialTagLocation and its map key must be non-null here.
          if (!initialTagLocation.getMapKey().equals(currentTagLocation.getMapKey())){
            shouldReroute = true;
          } else {
            PointF initialPoint = initialTagLocation.getPoint();
            PointF currentPoint = currentTagLocation.getPoint();

            double currentDist = Geom.distanceBetweenTwoPoints(initialPoint, currentPoint)/mapInfo.getUnitsPerMeter();
            if (currentDist > Meridian.getShared().getRerouteDistance()){
              shouldReroute = true;
            }
          }
        }
      }
    }
  }

  /**
   * Projection of a point onto a path given as a flat array of x, y coordinates.
   */
  private static class PathProjection {
    private PointF closestPoint = new PointF(0,0);
    private double minDistance = Double.MAX_VALUE;
    private double distanceAlongPath = 0, distancePath = 0;

    /**
     * Pairs run x,y. Each pass takes the segment from point (i-3, i-2) to (i-1, i). For example, a
     * path (0,0),(10,0),(10,10) and point (4,1) give distance 1, 4 along the path and 16
     * remaining.
     */
    public PathProjection(PointF point, float[] linePoints) {
      // Needs at least two points to form a segment. Lengths 0, 1 and 3 leave the distance at
      // MAX_VALUE and the closest point at (0,0).
      if (linePoints.length > 3) {
        PointF start = new PointF(0, 0);
        PointF end = new PointF(0, 0);
        for (int i = 3; i < linePoints.length; i += 2) {
          // Fill start and end with current line segment.
          start.set(linePoints[i - 3], linePoints[i - 2]);
          end.set(linePoints[i - 1], linePoints[i]);
          PointF pathPoint = Geom.closestPointAlongLineToPoint(start, end, point);
          double tmpDistance = Geom.distanceBetweenTwoPoints(point, pathPoint);

          // Using strict < keeps the earliest segment on ties.
          if (tmpDistance < this.minDistance) {
            this.closestPoint.set(pathPoint);
            this.minDistance = tmpDistance;
            this.distanceAlongPath = distancePath +
                    Geom.distanceBetweenTwoPoints(start, this.closestPoint);
          }
          distancePath += Geom.distanceBetweenTwoPoints(start, end);
        }
      } else if (linePoints.length == 2) {
        // A single point has no length, so the remaining distance is 0.
        this.closestPoint.set(linePoints[0], linePoints[1]);
        this.minDistance = Geom.distanceBetweenTwoPoints(point, new PointF(linePoints[0], linePoints[1]));
      }
    }

    // Distance from Path Projection to point
    public double getDistance2(){
      return this.minDistance;
    }

    public PointF getClosestPoint(){
      return this.closestPoint;
    }

    // Distance from Projection to end of the path
    public double getRemainingDistance(){
      return this.distancePath - this.distanceAlongPath;
    }
  }

  /**
   *
   * @param location Current location of the user
   * @return A object filled with information about the current location of the user on the given steps
   */
  public AutoAdvanceInfo getAutoAdvanceInfo(MeridianLocation location, MapInfo mapInfo) {
    // The first location seen becomes the origin when none was given, and it is kept for all later
    // calls.
    if (this.origin == null) {
      this.origin = new DirectionsSource.MapPoint();
      this.origin.setMapKey(location.getMapKey());
      this.origin.setPoint(location.getPoint());
    }
    return new AutoAdvanceInfo(location, this.steps, mapInfo, this.origin, this.destination);
  }
}
