package com.valrorio.meridian.requests;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.AppSearchRequest2;
import com.valrorio.appviewer.requests.LoginRequest;
import com.valrorio.appviewer.search.AppSearchRequest;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The request layer against the stand-in server in stubs/server. */
@RunWith(RobolectricTestRunner.class)
// A plain Application: these tests need the SDK parts only, not the app's start-up.
@Config(application = Application.class)
public class RequestsTest {

    private static final EditorKey HQ = EditorKey.forApp("app-hq");

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        System.setProperty("meridian.apiBaseUri", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("meridian.apiBaseUri");
    }

    /** Runs the main looper (where answers are delivered) until done or 10 s passed. */
    private static void waitFor(AtomicReference<?> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (done.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void pagedPlacemarksArriveOnePageAtATimeThenComplete() throws Exception {
        final List<Integer> pages = new ArrayList<>();
        final AtomicReference<String> done = new AtomicReference<>();
        new PlacemarksRequest.Builder().setMapKey(EditorKey.forMap("map-hq-1", HQ))
                .setListener(new MeridianRequest.PageListener<List<Placemark>>() {
                    @Override
                    public void onResponse(List<Placemark> page) {
                        pages.add(page.size());
                    }

                    @Override
                    public void onComplete() {
                        done.set("complete");
                    }
                }).build().sendRequest();
        waitFor(done);
        assertEquals("complete", done.get());
        assertEquals(2, pages.size());
        assertEquals(8, pages.get(0) + pages.get(1));
    }

    @Test
    public void nearbyAppSearchListsTheOrganizationsLocationsNearestFirst() throws Exception {
        Location nearCampus = new Location("test");
        nearCampus.setLatitude(25.07);
        nearCampus.setLongitude(55.17);
        final List<String> ids = new ArrayList<>();
        final AtomicReference<String> done = new AtomicReference<>();
        new AppSearchRequest.AppSearchRequestBuilder().setOrgKey("org-demo").setLocation(nearCampus)
                .setListener(new MeridianRequest.PageListener<List<App>>() {
                    @Override
                    public void onResponse(List<App> page) {
                        for (App app : page)
                            ids.add(app.getAppInfo().getKey().getId());
                    }

                    @Override
                    public void onComplete() {
                        done.set("complete");
                    }
                }).build().sendRequest();
        waitFor(done);
        assertEquals(Arrays.asList("app-campus", "app-hq"), ids);
    }

    @Test
    public void facilitySearchFindsOnlyRestrooms() throws Exception {
        final AtomicReference<List<Link>> result = new AtomicReference<>();
        new AppSearchRequest2.AppSearchRequestBuilder().setApp(HQ)
                .setQuery("is_facility=true AND (type=restroom_women OR type=restroom_men OR type=restroom_ada)"
                        + " AND (kind:placemark AND is_map_published=true AND NOT type:exclusion_area) OR kind:page OR kind:event")
                .setLimit(50).setListener(new MeridianRequest.Listener<List<Link>>() {
                    @Override
                    public void onResponse(List<Link> links) {
                        result.set(links);
                    }
                }).build().sendRequest();
        waitFor(result);
        assertEquals(3, result.get().size());
        for (Link link : result.get()) {
            assertEquals(Link.Kind.PLACEMARK, link.getKind());
            assertTrue(link.getName().startsWith("Restroom") || link.getName().startsWith("Accessible Restroom"));
        }
    }

    @Test
    public void accessibleDirectionsTakeTheElevatorWhereWalkingTakesTheStairs() throws Exception {
        assertTrue(route(TransportType.WALKING).contains("Take the Stairs East to Level 2"));
        String accessible = route(TransportType.ACCESSIBLE);
        assertTrue(accessible.contains("Take the Elevator to Level 2"));
        assertFalse(accessible.contains("Stairs"));
    }

    private String route(TransportType type) throws Exception {
        final AtomicReference<DirectionsResponse> result = new AtomicReference<>();
        new Directions.Builder().setAppKey(HQ)
                .setSource(DirectionsSource.forPlacemarkKey(EditorKey.forPlacemark("map-hq-1_lobby", "map-hq-1", "app-hq")))
                .setDestination(DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("map-hq-2_ops", "map-hq-2", "app-hq")))
                .setTransportType(type)
                .setListener(new Directions.DirectionsRequestListener() {
                    public void onDirectionsRequestStart() {
                    }

                    public void onDirectionsRequestCanceled() {
                    }

                    public void onDirectionsRequestError(Throwable throwable) {
                    }

                    public void onDirectionsRequestComplete(DirectionsResponse response) {
                        result.set(response);
                    }
                }).build().calculate();
        waitFor(result);
        Route route = result.get().getRoutes().get(0);
        assertEquals(type, route.getTransportType());
        assertEquals("map-hq-2", route.getDestinationMap().getId());
        StringBuilder texts = new StringBuilder();
        for (RouteStep step : route.getSteps())
            texts.append(step.getInstructions()).append('\n');
        return texts.toString();
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        String url = server.baseUrl() + "/org/org-demo/login";
        final AtomicReference<Object> wrong = new AtomicReference<>();
        new LoginRequest.Builder().setUrl(url).setUsername("dana@example.com").setPassword("nope")
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        wrong.set(error);
                    }
                }).build().sendRequest();
        waitFor(wrong);
        assertEquals(401, ((VolleyError) wrong.get()).networkResponse.statusCode);

        final AtomicReference<UserSession> session = new AtomicReference<>();
        new LoginRequest.Builder().setUrl(url).setUsername("dana@example.com").setPassword("demo1234")
                .setListener(new MeridianRequest.Listener<UserSession>() {
                    @Override
                    public void onResponse(UserSession response) {
                        session.set(response);
                    }
                }).build().sendRequest();
        waitFor(session);
        assertNotNull(session.get().getAccessToken());
        assertNotNull(session.get().getRefreshToken());
    }

    @Test
    public void aCanceledRequestCallsNoListener() throws Exception {
        final AtomicReference<Object> called = new AtomicReference<>();
        PlacemarkRequest request = new PlacemarkRequest.Builder().setAppKey(HQ).setPlacemarkID("map-hq-1_cafe")
                .setListener(new MeridianRequest.Listener<Placemark>() {
                    @Override
                    public void onResponse(Placemark response) {
                        called.set(response);
                    }
                }).build();
        request.sendRequest();
        request.cancel();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(called.get());
    }
}
