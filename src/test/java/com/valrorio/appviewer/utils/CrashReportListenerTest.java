package com.valrorio.appviewer.utils;

import org.robolectric.RuntimeEnvironment;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportListenerTest {

    @Test
    public void attachmentNamesTheAppItsOrganizationAndMaps() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            JSONObject json;
            try (InputStream in = new URL(server.baseUrl() + "/api/locations/app-hq").openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                json = new JSONObject(out.toString(StandardCharsets.UTF_8));
            }
            App app = App.parse(json);
            List<MapInfo> maps = new ArrayList<>();
            JSONArray array = json.getJSONArray("maps");
            for (int i = 0; i < array.length(); i++) {
                maps.add(MapInfo.fromJSONObject(array.getJSONObject(i), app.getAppInfo().getKey()));
            }
            app.addMaps(maps);
            MeridianApplication.setCurrentApp(app);
        } finally {
            server.stop();
        }

        ErrorReport report = new ErrorReport();
        report.setId("r1");
        ErrorAttachmentLog log = new CrashReportListener(RuntimeEnvironment.getApplication())
                .getErrorAttachments(report).iterator().next();
        assertEquals("crash_r1.txt", log.getFileName());
        String text = new String(log.getData(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Location Id: app-hq"));
        assertTrue(text, text.contains("Location Name: Headquarters"));
        assertTrue(text, text.contains("Org id: org-demo"));
        assertTrue(text, text.contains("Map map-hq-1 - Level 1"));
        assertTrue(text, text.contains("Map map-hq-2 - Level 2"));
    }
}
