/*
 * Lists the transport types a directions request can ask for, each paired with the string
 * DirectionsRequest sends as transport_type.
 */
package com.valrorio.meridian.maps.directions;

/**
 * How the route is travelled; ACCESSIBLE avoids paths a wheelchair cannot take. The server names
 * them "walking" and "accessible".
 */
public enum TransportType {
    WALKING("walking"),
    ACCESSIBLE("accessible");

    private final String value;

    TransportType(String value) {
        this.value = value;
    }

    /** The name the directions server uses. */
    public String getValue() {
        return value;
    }
}
