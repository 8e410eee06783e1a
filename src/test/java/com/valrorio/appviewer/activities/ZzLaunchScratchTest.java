package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Looper;
import android.app.Activity;

import com.valrorio.appviewer.AppRunner;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzLaunchScratchTest {
    @Test
    public void shots() throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("meridian.apiBaseUri", server.baseUrl());
        android.app.Application app = RuntimeEnvironment.getApplication();
        WhitelabelPrefsManager.getSharedInstance().setFirstTimeUserExperience(false);
        Activity s = Robolectric.buildActivity(StartupActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AppRunner.screenshot(s, new File("/tmp/launchchk/startup.png"));
        s.onRequestPermissionsResult(201, new String[]{"a"}, new int[]{-1});
        Intent next = null;
        for (int i = 0; i < 100 && (next == null || next.getComponent() == null); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); next = shadowOf(app).getNextStartedActivity(); Thread.sleep(30); }
        Activity l = Robolectric.buildActivity(StartupShowLocationsActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppRunner.screenshot(l, new File("/tmp/launchchk/list.png"));
        DeepLinkEventTracker.create(EditorKey.forApp("app-hq")).post();
        next = null;
        for (int i = 0; i < 100 && (next == null || next.getComponent() == null); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); next = shadowOf(app).getNextStartedActivity(); Thread.sleep(30); }
        Activity login = Robolectric.buildActivity(LoginBarrierActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppRunner.screenshot(login, new File("/tmp/launchchk/login.png"));
        Activity g = Robolectric.buildActivity(GDPRTermsOfServiceActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppRunner.screenshot(g, new File("/tmp/launchchk/gdpr.png"));
        server.stop();
    }
}
