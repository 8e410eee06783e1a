/*
 * Keeps a live list of tag beacons for one location in step with a Socket.IO stream. The Builder
 * collects subscriptions, all tied to one location key, plus an optional listener, and the
 * constructor calls connect() to create the socket and register its handlers. After
 * startUpdatingTags() connects, the "connect" handler emits an authenticate message, and
 * "authenticated" makes each subscription emit its subscribe payload once. "disconnect" and
 * "unauthenticated" reset those subscriptions so they resend after the next authentication.
 * "assets" replaces the beacon list, "asset_update" merges or adds one beacon, and "asset_delete"
 * removes one, and each reports the change to the listeners.
 */
package com.valrorio.meridian.tags;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.util.Strings;

import io.socket.emitter.Emitter;

import io.socket.client.Socket;
import io.socket.client.IO;
import io.socket.client.Manager;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A <code>TagStream</code> is used to listen for updates made asynchronously to {@link TagBeacon}s that the target
 * of the <code>TagStream</code> is listening for.
 * <p>
 * To build a <code>TagStream</code>, use the {@link Builder}.
 * <p>
 * Matching <code>TagBeacon</code>s will be returned through calls to
 * <code>{@link TagStream.Listener#onTagsUpdated(List)}</code> only when an update is available.
 */
public class TagStream {
    private static final MeridianLogger LOG = MeridianLogger.forTag("TagStream").andFeature(MeridianLogger.Feature.TAGS);

    /**
     * Stays null until connect() runs; each connect() call replaces it with a new socket.
     */
    private Socket socket;

    /**
     * Guarded by synchronizing on the list itself in the event handlers. TagBeacon equality is by
     * MAC, so indexOf finds the stored entry for an incoming update.
     */
    private final List<TagBeacon> beacons = new ArrayList<>();
    private final ArrayList<Subscription> subscriptions = new ArrayList<>();
    /**
     * True between "authenticated" and a later "disconnect" or "unauthenticated"; the "connect"
     * handler reads it so authenticate is not sent again while authenticated.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Holds at most one listener, the one given to the Builder; dispose() empties it.
     */
    private final ArrayList<Listener> listeners = new ArrayList<>();

    /**
     * The single location all subscriptions belong to; its id is sent as locationID when
     * authenticating.
     */
    private EditorKey editorKey;

    // region Constructors
    private TagStream(EditorKey editorKey, ArrayList<Subscription> subscriptions, Listener l) {
        this.editorKey = editorKey;
        if (subscriptions != null) {
            this.subscriptions.addAll(subscriptions);
        }

        if (l != null) {
            listeners.add(l);
        }

        // Handlers are registered here, before any startUpdatingTags() call, so no early event is
        // missed.
        connect();
    }

    private void connect() {
        // When a socket already exists, it is disconnected and the subscriptions reset before
        // being replaced. From the constructor the socket is still null, so this is skipped.
        if (socket != null) {
            stopUpdatingTags();
        }

        IO.Options opts = new IO.Options();
        opts.path = "/streams/v1beta1/tracking/websocket";

        try {
            // The base URI comes from the shared Meridian instance, and the stream uses the
            // "/locations" namespace on the path set above.
            socket = IO.socket(Meridian.getShared().getTagsBaseUri().toString(), opts).io().socket("/locations");
        } catch (URISyntaxException e) {
            LOG.wtf("", e);
        }

        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (!connected.get()) {
                    try {
                        JSONObject auth = new JSONObject();
                        auth.put("locationID", editorKey.getId());

                        // Two auth modes. With no custom headers, or none carrying an
                        // Authorization entry, the editor token is sent directly. Otherwise
                        // credentials are taken from the headers under "authentication".
                        Map<String, String> headerMap = Meridian.getShared().getCustomHttpHeaders();
                        if (headerMap == null || headerMap.get("Authorization") == null) {
                            auth.put("token", Meridian.getShared().getEditorToken());
                        } else {
                            JSONObject customAuth = new JSONObject();
                            // Strips the bearer prefix, so "Bearer abc" becomes "abc". With
                            // org.json, putting a null value removes the key, so a missing
                            // User-Type or User-Email header leaves that field out.
                            customAuth.put("token", headerMap.get("Authorization").replace("Bearer ", ""));
                            customAuth.put("user_type", headerMap.get("User-Type"));
                            customAuth.put("user_email", headerMap.get("User-Email"));
                            if (!Strings.isNullOrEmpty(headerMap.get("User-Domain"))) {
                                customAuth.put("user_domain", headerMap.get("User-Domain"));
                            }
                            auth.put("authentication", customAuth);
                        }
                        socket.emit("authenticate", auth);
                    } catch (JSONException e) {
                        LOG.wtf("Should never have happened", e);
                    }
                }
            }
        });

        socket.on("authenticated", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Subscription.subscribe skips any subscription already marked subscribed, so a
                // repeated "authenticated" event does not resend payloads.
                connected.set(true);

                for (Subscription subscription : subscriptions) {
                    subscription.subscribe(socket);
                }
            }
        });

        socket.on("unauthenticated", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LOG.d("unauthenticated");
                // Resetting the flags lets the next "authenticated" event send every subscribe
                // payload again.
                connected.set(false);

                for (Subscription subscription : subscriptions) {
                    subscription.unsubscribe();
                }
            }
        });

        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LOG.d("Disconnected");
                // Same reset as for "unauthenticated", so a reconnect followed by authentication
                // resubscribes everything.
                connected.set(false);

                for (Subscription subscription : subscriptions) {
                    subscription.unsubscribe();
                }
            }
        });

        // Manager-level events are only logged; they do not change the connected flag or the
        // subscriptions.
        socket.io().on(Manager.EVENT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LOG.w("Error");
            }
        });

        socket.io().on(Manager.EVENT_RECONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LOG.d("Reconnected");
            }
        });

        socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LOG.d("Reconnect attempt");
            }
        });

        socket.on("assets", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // "assets" is treated as a full snapshot: the list is cleared first and then
                // rebuilt. Items without a mac (fromJSON returns null) are skipped, and a JSON
                // error skips only that one item.
                synchronized (beacons) {
                    beacons.clear();
                    if (args != null
                            && args.length > 0
                            && args[0] != null) {
                        JSONArray array = (JSONArray)args[0];
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                JSONObject item = array.getJSONObject(i);
                                TagBeacon beacon = TagBeacon.fromJSON(item);
                                if (beacon != null) {
                                    beacons.add(beacon);
                                }
                            } catch (JSONException e) {
                                LOG.e("JSON error", e);
                            }
                        }
                    }
                }

                // Each listener gets its own copy, so later changes to the list do not reach it.
                // No callback is made when the snapshot is empty.
                if (!listeners.isEmpty() && !beacons.isEmpty()) {
                    for (Listener listener : listeners) {
                        listener.onTagsUpdated(new ArrayList<>(beacons));
                    }
                }
            }
        });

        socket.on("asset_update", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject json = (JSONObject)args[0];
                // Builds a temporary beacon keyed by the MAC. It is null when the mac is missing
                // or empty or editor_data fails to parse, and the event is then ignored.
                TagBeacon beacon = TagBeacon.fromUpdateJSON(json);
                if (beacon == null) {
                    return;
                }
                ArrayList<TagBeacon> updatedBeacons = new ArrayList<>(1);

                synchronized(beacons) {
                    // A match by MAC means the stored instance is updated in place through
                    // updateFrom, so any listener still holding it sees the new values. Otherwise
                    // the new beacon is added. Either way exactly one beacon is reported.
                    int index = beacons.indexOf(beacon);
                    if (index >= 0) {
                        beacon = beacons.get(index);
                        beacon.updateFrom(json);
                        updatedBeacons.add(beacon);
                    } else {
                        beacons.add(beacon);
                        updatedBeacons.add(beacon);
                    }
                }

                if (!listeners.isEmpty() && !beacons.isEmpty()) {
                    for (Listener listener : listeners) {
                        listener.onTagsUpdated(updatedBeacons);
                    }
                }
            }
        });

        socket.on("asset_delete", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The parsed beacon only serves as a lookup key by MAC; its other fields are not
                // used.
                TagBeacon beacon = TagBeacon.fromUpdateJSON((JSONObject)args[0]);
                if (beacon == null) {
                    return;
                }

                synchronized (beacons) {
                    int index = beacons.indexOf(beacon);
                    // When a stored beacon matches, it is removed and reported in place of the
                    // temporary one. When nothing matches, the temporary beacon is still passed to
                    // onTagsRemoved.
                    if (index >= 0) {
                        beacon = beacons.get(index);
                        beacons.remove(index);
                    }
                }

                if (!listeners.isEmpty()) {
                    ArrayList<TagBeacon> removedBeacons = new ArrayList<>(1);
                    removedBeacons.add(beacon);
                    for (Listener listener : listeners) {
                        listener.onTagsRemoved(removedBeacons);
                    }
                }
            }
        });
    }
    // endregion

    public void stopUpdatingTags() {
        // Disconnecting also fires the "disconnect" handler, which clears the connected flag. The
        // subscriptions are reset here directly as well.
        socket.disconnect();

        for (Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
    }

    /**
     * Disconnects and drops all listeners, so later events reach no one. The subscriptions are
     * left as they are.
     */
    public void dispose() {
        if (socket != null) {
            socket.disconnect();
        }
        listeners.clear();
    }

    public void startUpdatingTags() {
        // Connection only happens when the shared Sku allows tags; otherwise the call does
        // nothing.
        if (Sku.getShared().showTags()) {
            socket.connect();
        }
    }

    // region Subscriptions
    private static abstract class Subscription {
        /**
         * Makes subscribe idempotent until unsubscribe clears it again.
         */
        private final AtomicBoolean subscribed = new AtomicBoolean(false);

        final void subscribe(Socket socket) {
            if (subscribed.get()) {
                return;
            }
            subscribed.set(true);

            socket.emit("subscribe", createPayload());
        }

        final void unsubscribe() {
            // Only clears the local flag and sends nothing to the server; its effect is that the
            // next subscribe call emits again.
            subscribed.set(false);
        }

        abstract JSONObject createPayload();
    }

    private static class MapKeySubscription extends Subscription {
        private final EditorKey mapKey;

        MapKeySubscription(EditorKey mapKey) {
            super();
            this.mapKey = mapKey;
        }

        @Override
        JSONObject createPayload() {
            JSONObject message = new JSONObject();
            try {
                // The map key's parent is the location, so the payload carries both the location
                // id and the map id.
                message.put("locationID", mapKey.getParent().getId());
                message.put("mapID", mapKey.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }
    }

    private static class TagMacSubscription extends Subscription {
        private final String tagMac;
        private final EditorKey locationKey;

        TagMacSubscription(EditorKey locationKey, String tagMac) {
            super();
            this.tagMac = tagMac;
            this.locationKey = locationKey;
        }

        @Override
        JSONObject createPayload() {
            JSONObject message = new JSONObject();
            try {
                // Subscribes to a single tag by MAC within the location.
                message.put("locationID", locationKey.getId());
                message.put("tagMac", tagMac);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }
    }
    // endregion

    /**
     * An interface that a listener must implement in order to receive updates after the
     * {@link TagStream#startUpdatingTags()} call.
     */
    public interface Listener {

        /**
         * A list of {@link TagBeacon}s that were updated and match the subscriptions of the
         * {@link TagStream}.
         *
         * @param beacons A List of {@link TagBeacon}s updated in the {@link TagStream}
         */
        void onTagsUpdated(List<TagBeacon> beacons);

        /**
         * A list of {@link TagBeacon}s that were removed and match the subscriptions of the
         * {@link TagStream}.
         *
         * @param beacons A {@link List} of {@link TagBeacon}s removed in the {@link TagStream}
         */
        void onTagsRemoved(List<TagBeacon> beacons);
    }

    /**
     * A class used to build instances of {@link TagStream}.
     */
    public static class Builder {
        private EditorKey editorKey;
        private ArrayList<Subscription> subscriptions = new ArrayList<>();
        private Listener listener;

        /**
         * The first key sets the stream's location, and every later key must equal it. For
         * example, addMapKey with a map under location L1 followed by addTagMac for location L2
         * throws IllegalStateException.
         */
        private void validateKey(EditorKey key) {
            if (editorKey != null && !editorKey.equals(key)) {
                throw new IllegalStateException("AppKeys do not match, an instance of TagStream can only target one Location");
            }
            if (editorKey == null) {
                editorKey = key;
            }
        }

        /**
         * Adds a <code>MapKey</code> to the list of subscriptions.
         *
         * @param mapKey The specified <code>MapKey</code> to add to the list of subscriptions.
         *
         * @return <code>this</code>
         */
        public Builder addMapKey(EditorKey mapKey) {
            // The map key's parent is checked, since the location is what must match across
            // subscriptions.
            validateKey(mapKey.getParent());

            subscriptions.add(new MapKeySubscription(mapKey));
            return this;
        }

        /**
         * Adds a <code>TagMac</code> to the list of subscriptions.
         *
         * @param editorKey <code>editorKey</code> of the location of the tag
         * @param mac A <code>String</code> that represents the <code>mac</code> address of the {@link TagBeacon} to
         * subscribe to.
         *
         * @return <code>this</code>
         */
        public Builder addTagMac(EditorKey editorKey, String mac) {
            validateKey(editorKey);

            subscriptions.add(new TagMacSubscription(editorKey, mac));
            return this;
        }

        /**
         * Generates a new instance of {@link TagStream}
         * @return TagStream
         */
        public TagStream build() {
            // Building with no subscriptions fails, since the stream would have nothing to
            // subscribe to after authenticating.
            if (subscriptions.size() <= 0) {
                throw new IllegalStateException("No subscriptions specified.");
            }

            // Either custom HTTP headers or an editor token must be present, matching the two auth
            // modes used in the "connect" handler.
            if (Meridian.getShared().getCustomHttpHeaders() == null
                    && Strings.isNullOrEmpty(Meridian.getShared().getEditorToken())) {
                throw new IllegalStateException("The Meridian Editor token must first be set through Meridian.setEditorToken(Token)");
            }

            // The constructor copies this list, so later Builder calls do not change the built
            // stream.
            return new TagStream(editorKey, subscriptions, listener);
        }

        /**
         * Set the listener for this tag stream
         * @param listener A <code>Listener</code> to receive updates related to the subscription.
         *
         * @return <code>this</code>
         */
        public Builder setListener(Listener listener) {
            // Only one listener is kept; a later call replaces the earlier one.
            this.listener = listener;
            return this;
        }

    }
}
