package com.valrorio.appviewer.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Hosts one of the search/sheet/tag screens against the stand-in server: the stub data's
 * "app-hq" as the current app (with its maps and one facility per type), a plain AppCompat
 * activity, and a main looper run until a condition holds.
 */
class SearchTestSupport {

    static final String APP_ID = "app-hq";

    final StubServer server;
    AppCompatActivity activity;

    SearchTestSupport() throws Exception {
        WhitelabelPrefsManager.init(RuntimeEnvironment.getApplication());
        server = StubServer.start(0);
        System.setProperty("meridian.apiBaseUri", server.baseUrl());
        Meridian.getShared().setForceSimulatedLocation(false);

        JSONObject location = server.data().location(APP_ID);
        App app = App.parse(server.data().appJson(location));
        EditorKey appKey = app.getAppInfo().getKey();
        List<MapInfo> maps = new ArrayList<>();
        JSONArray mapsJson = server.data().maps(APP_ID);
        for (int i = 0; i < mapsJson.length(); i++) {
            maps.add(MapInfo.fromJSONObject(mapsJson.getJSONObject(i), appKey));
        }
        app.addMaps(maps);
        List<Facility> facilities = new ArrayList<>();
        Set<String> types = new HashSet<>();
        JSONArray placemarks = server.data().placemarks(APP_ID);
        for (int i = 0; i < placemarks.length(); i++) {
            JSONObject pm = placemarks.getJSONObject(i);
            if (pm.optBoolean("is_facility") && types.add(pm.getString("type"))) {
                facilities.add(Facility.fromPlacemark(WhitelabelPlacemark.parsePlacemark(pm, appKey)));
            }
        }
        app.setFacilities(facilities);
        MeridianApplication.setCurrentApp(app);
    }

    <F extends Fragment> F show(F fragment) {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (where request answers are delivered) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** The visible texts under a view, in view order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    void stop() {
        server.stop();
        System.clearProperty("meridian.apiBaseUri");
        Meridian.getShared().setForceSimulatedLocation(false);
    }
}
