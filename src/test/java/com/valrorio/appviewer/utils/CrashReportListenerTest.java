/*
 * Checks that CrashReportListener attaches a text file named after the report id. The file
 * describes the current app: location id and name, organization id, and each map with its name.
 * The app is loaded from a StubServer that is stopped right away, so the listener works only from
 * what was loaded.
 */
package com.valrorio.appviewer.utils;

import org.robolectric.RuntimeEnvironment;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.SearchTestSupport;
import com.valrorio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportListenerTest {

    @Test
    public void attachmentNamesTheAppItsOrganizationAndMaps() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            // finally stops the server even if loading throws.
            MeridianApplication.setCurrentApp(SearchTestSupport.loadApp(server, "app-hq"));
        } finally {
            server.stop();
        }

        ErrorReport report = new ErrorReport();
        report.setId("r1");
        // Only the first attachment is checked.
        ErrorAttachmentLog log = new CrashReportListener(RuntimeEnvironment.getApplication())
                .getErrorAttachments(report).iterator().next();
        // The name is "crash_" plus the report id plus ".txt", so id "r1" gives "crash_r1.txt".
        assertEquals("crash_r1.txt", log.getFileName());
        String text = new String(log.getData(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Location Id: app-hq"));
        assertTrue(text, text.contains("Location Name: Headquarters"));
        assertTrue(text, text.contains("Org id: org-demo"));
        assertTrue(text, text.contains("Map map-hq-1 - Level 1"));
        assertTrue(text, text.contains("Map map-hq-2 - Level 2"));
    }
}
