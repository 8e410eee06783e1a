/*
 * Holds the parsed routes: the constructor copies the given list, turning null into an empty one,
 * and getRoutes returns a read-only view, so the list cannot change after construction.
 */
package com.valrorio.meridian.maps.directions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The routes the directions server found, best first.
 */
public class DirectionsResponse {

    private final List<Route> routes;

    public DirectionsResponse(List<Route> routes) {
        this.routes = routes != null ? new ArrayList<>(routes) : new ArrayList<Route>();
    }

    public List<Route> getRoutes() {
        return Collections.unmodifiableList(routes);
    }
}
