/*
 * Runs TagStream against a local TagStreamServer that serves tags from a JSON data file. setUp
 * starts the server on the shared stub data and publishes its base URI through the
 * meridian.tagsBaseUri system property. It also sets an editor token and a SKU that enables tags.
 * tearDown disposes the stream, stops the server and undoes those process-wide settings, so each
 * test starts from the same global state. The Recorder listener copies each callback's list into a
 * queue, so a test can block up to ten seconds for the next update or removal while the server's
 * moveTag and removeTag drive the changes.
 */
package com.valrorio.meridian.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.stubs.TagStreamServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * TagStream against the tags stream stand-in: subscriptions, the "assets" snapshot, moves and
 * deletes, and the authentication rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagStreamTest {

    private static final EditorKey APP = EditorKey.forApp("app-hq");
    private static final String WHEELCHAIR = "AA:BB:CC:00:00:01";
    private static final String PUMP = "AA:BB:CC:00:00:02";

    /**
     * Replaced by start() when a test needs other data; tearDown stops whichever server is
     * current.
     */
    private TagStreamServer server;
    private TagStream stream;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        start(new File("stubs/server/data/tags.json"));
        // Clears headers that a previous test may have left, so the editor token is the credential
        // in use.
        Meridian.getShared().setCustomHttpHeaders(null);
        Meridian.getShared().setEditorToken("stub-editor-token");
        // The tags flag in the computed SKU gates connecting, as doesNotConnectWhenTheSkuHasNoTags
        // shows by clearing it.
        Sku.getShared().setComputedSku(new JSONObject().put("tags", true));
    }

    private void start(File data) {
        // Stops the running server first, so only one server runs at a time and the property names
        // the new one.
        if (server != null) {
            server.stop();
        }
        server = TagStreamServer.start(0, data, 0);
        // Set after the server starts so the URI is the live one; every test builds its stream
        // only after this.
        System.setProperty("meridian.tagsBaseUri", server.getBaseUri());
    }

    @After
    public void tearDown() {
        // Null when a test ends before building a stream, as in refusesToBuildWithoutCredentials.
        if (stream != null) {
            stream.dispose();
        }
        server.stop();
        Meridian.getShared().setCustomHttpHeaders(null);
        System.clearProperty("meridian.tagsBaseUri");
        SearchTestSupport.restoreTier();
    }

    @Test
    public void mapSubscriptionGetsSnapshotThenMovesAndDeletes() throws Exception {
        stream = new TagStream.Builder().addMapKey(EditorKey.forMap("map-hq-1", APP)).setListener(recorder).build();
        stream.startUpdatingTags();

        // The first update is the snapshot of every tag on map-hq-1, compared as a sorted set of
        // three MACs so that order does not matter.
        List<TagBeacon> snapshot = recorder.nextUpdate();
        assertEquals(new TreeSet<>(List.of(WHEELCHAIR, PUMP, "AA:BB:CC:00:00:09")), macs(snapshot));

        // Moving one tag yields an update that holds just that tag.
        server.moveTag(WHEELCHAIR, 420, 310);
        List<TagBeacon> update = recorder.nextUpdate();
        assertEquals(1, update.size());
        TagBeacon moved = update.get(0);
        // the instance handed out in the snapshot is updated in place
        assertSame(find(snapshot, WHEELCHAIR), moved);
        PointF point = moved.getLocation().getPoint();
        assertEquals(420f, point.x, 0.01f);
        assertEquals(310f, point.y, 0.01f);
        assertEquals("map-hq-1", moved.getLocation().getMapKey().getId());

        server.removeTag(PUMP);
        // Removals arrive through onTagsRemoved, so they are read from the other queue; poll gives
        // null after 10 s, which assertNotNull then reports.
        List<TagBeacon> removed = recorder.removals.poll(10, TimeUnit.SECONDS);
        assertNotNull(removed);
        assertSame(find(snapshot, PUMP), removed.get(0));
    }

    @Test
    public void macSubscriptionGetsOnlyThatTag() throws Exception {
        // Subscribes by MAC rather than by map; this tag lies on map-hq-2, outside the map
        // subscribed to in the first test.
        stream = new TagStream.Builder().addTagMac(APP, "AA:BB:CC:00:00:03").setListener(recorder).build();
        stream.startUpdatingTags();

        List<TagBeacon> snapshot = recorder.nextUpdate();
        assertEquals(1, snapshot.size());
        assertEquals("Wheelchair 2", snapshot.get(0).getName());
        assertEquals("map-hq-2", snapshot.get(0).getMapId());
    }

    @Test
    public void doesNotConnectWhenTheSkuHasNoTags() throws Exception {
        Sku.getShared().setComputedSku(new JSONObject());
        stream = new TagStream.Builder().addMapKey(EditorKey.forMap("map-hq-1", APP)).setListener(recorder).build();
        stream.startUpdatingTags();

        // With tags off the stream must stay silent; no update within 3 s counts as not having
        // connected.
        assertNull(recorder.updates.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void customHeadersWithoutAuthorizationSendTheEditorToken() throws Exception {
        // These headers carry no Authorization entry, so the snapshot arriving shows that the
        // editor token set in setUp is still sent.
        Meridian.getShared().setCustomHttpHeaders(Map.of("User-Email", "dana@example.com", "User-Type", "openid"));
        stream = new TagStream.Builder().addTagMac(APP, "AA:BB:CC:00:00:03").setListener(recorder).build();
        stream.startUpdatingTags();

        assertEquals("Wheelchair 2", recorder.nextUpdate().get(0).getName());
    }

    /**
     * Building, not starting, throws once the editor token is cleared, because setUp has already
     * cleared the custom headers.
     */
    @Test(expected = IllegalStateException.class)
    public void refusesToBuildWithoutCredentials() {
        Meridian.getShared().setEditorToken(null);
        new TagStream.Builder().addMapKey(EditorKey.forMap("map-hq-1", APP)).build();
    }

    @Test
    public void entriesWithoutMacAreLeftOut() throws Exception {
        // A temporary data file lists the accepted token and two tags, one with no mac field; only
        // the tag with a mac may reach the snapshot.
        File data = File.createTempFile("tags", ".json");
        data.deleteOnExit();
        try (FileWriter out = new FileWriter(data)) {
            out.write("{\"tokens\": [\"stub-editor-token\"], \"tags\": ["
                    + "{\"editor_data\": {\"name\": \"No mac\"}, \"calculations\": {\"default\": {\"location\": {\"location_id\": \"app-hq\", \"map_id\": \"map-hq-1\", \"x\": 1, \"y\": 2}}}},"
                    + "{\"mac\": \"AA:BB:CC:00:00:07\", \"editor_data\": {\"name\": \"Trolley\"}, \"calculations\": {\"default\": {\"location\": {\"location_id\": \"app-hq\", \"map_id\": \"map-hq-1\", \"x\": 3, \"y\": 4}}}}]}");
        }
        // Restarts the server on this file in place of the stub data.
        start(data);
        stream = new TagStream.Builder().addMapKey(EditorKey.forMap("map-hq-1", APP)).setListener(recorder).build();
        stream.startUpdatingTags();

        List<TagBeacon> snapshot = recorder.nextUpdate();
        assertEquals(Collections.singleton("AA:BB:CC:00:00:07"), macs(snapshot));
    }

    /**
     * A TreeSet gives an order-free comparison; duplicate MACs would collapse into one entry.
     */
    private static TreeSet<String> macs(List<TagBeacon> beacons) {
        TreeSet<String> macs = new TreeSet<>();
        for (TagBeacon beacon : beacons) {
            macs.add(beacon.getMac());
        }
        return macs;
    }

    /**
     * Fails the test when the MAC is absent instead of returning null.
     */
    private static TagBeacon find(List<TagBeacon> beacons, String mac) {
        for (TagBeacon beacon : beacons) {
            if (beacon.getMac().equals(mac)) {
                return beacon;
            }
        }
        throw new AssertionError("no " + mac);
    }

    /**
     * Queues hand the stream's callbacks over to the blocked test thread. Each list is copied so
     * that later changes to the passed list do not alter what was recorded.
     */
    private static class Recorder implements TagStream.Listener {
        final BlockingQueue<List<TagBeacon>> updates = new LinkedBlockingQueue<>();
        final BlockingQueue<List<TagBeacon>> removals = new LinkedBlockingQueue<>();

        /**
         * Waits up to 10 s for the next update, failing with "no tags arrived", and rejects null
         * entries.
         */
        List<TagBeacon> nextUpdate() throws InterruptedException {
            List<TagBeacon> update = updates.poll(10, TimeUnit.SECONDS);
            assertNotNull("no tags arrived", update);
            for (TagBeacon beacon : update) {
                assertTrue(beacon != null);
            }
            return update;
        }

        @Override
        public void onTagsUpdated(List<TagBeacon> beacons) {
            updates.add(new ArrayList<>(beacons));
        }

        @Override
        public void onTagsRemoved(List<TagBeacon> beacons) {
            removals.add(new ArrayList<>(beacons));
        }
    }
}
