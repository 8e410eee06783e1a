/*
 * Runs one directions request at a time and reports its progress to an optional listener. A
 * Builder checks that an app key, a source and a destination are set, and it fixes the transport
 * type (walking by default) and the reroute flag. Then calculate builds a DirectionsRequest from
 * those values and sends it. The request field also serves as the in-progress flag: it is set when
 * a request is sent and cleared on response, error or cancel, and isCalculating reports exactly
 * that.
 */
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.DirectionsRequest;
import com.valrorio.meridian.requests.MeridianRequest;

public class Directions {

    /**
     * Start is called before the request is built and sent. Complete and error come from the
     * request's own callbacks, and canceled comes from cancel.
     */
    public interface DirectionsRequestListener {
        void onDirectionsRequestStart();
        void onDirectionsRequestCanceled();
        void onDirectionsRequestError(Throwable throwable);
        void onDirectionsRequestComplete(DirectionsResponse directionsResponse);
    }

    private final static MeridianLogger log = MeridianLogger.forTag("Directions").andFeature(MeridianLogger.Feature.DIRECTIONS);

    private EditorKey appKey;
    private DirectionsSource source;
    private DirectionsDestination destination;
    private TransportType transportType;
    private boolean reroute;
    /**
     * Non-null only while a request is pending. Both isCalculating and the guard at the top of
     * calculate depend on it.
     */
    private DirectionsRequest request;
    private DirectionsRequestListener listener;

    public void calculate() {
        log.d("Calculating directions");
        // A second call while a request is pending neither queues nor replaces it. The caller only
        // gets an error through the listener, and the first request keeps running.
        if(isCalculating()) {
            if(listener != null) listener.onDirectionsRequestError(new Exception("Directions calculation already in progress."));
            return;
        }

        if(listener != null) listener.onDirectionsRequestStart();
        request = new DirectionsRequest.Builder()
                .setAppKey(appKey)
                .setSource(source)
                .setDestination(destination)
                .setTransportType(transportType)
                .setReroute(reroute)
                .setListener(new MeridianRequest.Listener<DirectionsResponse>() {
                    @Override
                    public void onResponse(DirectionsResponse response) {
                        // Cleared first, as on an error, so the finished request no longer counts
                        // as in progress.
                        request = null;
                        if(listener != null) listener.onDirectionsRequestComplete(response);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        log.e("Local Search request error", e);
                        // Clearing the field before notifying lets the listener call calculate
                        // again from inside this callback without tripping the in-progress check.
                        request = null;
                        if(listener != null) listener.onDirectionsRequestError(e);
                    }
                })
                .build();
        // The field is assigned before sending, so isCalculating already returns true while the
        // send is under way.
        request.sendRequest();
    }

    /**
     * Does nothing and reports nothing when no request is pending. Otherwise it cancels the
     * request, clears the field so calculate can run again, and tells the listener.
     */
    public void cancel() {
        if(request != null) {
            request.cancel();
            request = null;
            if(listener != null) listener.onDirectionsRequestCanceled();
        }
    }

    public DirectionsDestination getDestination() {
        return destination;
    }

    public boolean isCalculating() {
        return request != null;
    }

    /**
     * Reached only through Builder.build, which has already rejected a null app key, source or
     * destination. The transport type can still be null, because its setter accepts null.
     */
    private Directions(EditorKey appKey, DirectionsSource source, DirectionsDestination destination, TransportType transportType, boolean reroute, DirectionsRequestListener listener) {
        this.appKey = appKey;
        this.source = source;
        this.destination = destination;
        this.transportType = transportType;
        this.reroute = reroute;
        this.listener = listener;
    }

    public static class Builder {
        private DirectionsSource source;
        private DirectionsDestination destination;
        private EditorKey appKey;
        /**
         * Defaults used when the matching setter is never called: walking, and no reroute.
         */
        private TransportType transportType = TransportType.WALKING;
        private boolean reroute = false;
        private DirectionsRequestListener listener;

        public Builder() {}

        /**
         * Copies the app key, source, destination, transport type and listener through the public
         * setters, so their null checks also run on the copied values.
         */
        public Builder(Directions directions) {
            this.setAppKey(directions.appKey);
            this.setSource(directions.source);
            this.setDestination(directions.destination);
            this.setTransportType(directions.transportType);
            this.setListener(directions.listener);
        }

        /**
         * The fields are checked in the order app key, source, destination, so the first missing
         * one decides the exception.
         */
        public Directions build() {
            if(appKey == null) {
                throw new UnsupportedOperationException("Must call Builder.setApp().");
            }
            if(source == null) {
                throw new UnsupportedOperationException("Must call Builder.setSource().");
            }
            if(destination == null) {
                throw new UnsupportedOperationException("Must call Builder.setDestination().");
            }
            return new Directions(appKey, source, destination, transportType, reroute, listener);
        }

        /**
         * A null key is rejected here at once, so build can only find the key missing if this
         * setter was never called.
         */
        public Builder setAppKey(EditorKey appKey) {
            if(appKey == null) {
                throw new IllegalArgumentException("appKey parameter must not be null.");
            }
            this.appKey = appKey;
            return this;
        }

        public Builder setDestination(DirectionsDestination destination) {
            if(destination == null) {
                throw new IllegalArgumentException("destination parameter must not be null.");
            }
            this.destination = destination;
            return this;
        }

        public Builder setListener(DirectionsRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setReroute(boolean reroute) {
            this.reroute = reroute;
            return this;
        }

        public Builder setSource(DirectionsSource source) {
            if(source == null) {
                throw new IllegalArgumentException("source parameter must not be null.");
            }
            this.source = source;
            return this;
        }

        /**
         * Unlike the source, destination and app key setters, this one has no null check, and a
         * null argument replaces the walking default.
         */
        public Builder setTransportType(TransportType transportType) {
            this.transportType = transportType;
            return this;
        }
    }
}
