/*
 * Opens the content screens the way the running app does. With an AppRunner in place, the app-hq
 * location is opened with a home link and the runner settles on the main activity. Each further
 * link is then posted as a LinkOpenEvent and settled. After every link, shown checks the class of
 * the last fragment in the activity's fragment manager, and shows checks for texts on the screen.
 * The runner is stopped in finally, even when an assertion fails.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valrorio.appviewer.AppRunner;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The content screens as the running app opens them from links: the location is opened (the
 * app loads it from the stand-in server and starts the main screen), then each link is posted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ContentLinksTest {

    private AppRunner runner;

    /**
     * Posts the link on the bus and waits up to 8 s for the screen to settle, returning the
     * activity then in front.
     */
    private Activity open(Link link) throws Exception {
        LinkOpenEvent.newInstance(link).post();
        return runner.settle(8000);
    }

    private static Fragment shown(Activity activity, Class<?> type) {
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is the one the latest link added; an empty list
        // would throw an index error here.
        Fragment last = fragments.get(fragments.size() - 1);
        assertEquals(type, last.getClass());
        return last;
    }

    private static void shows(Activity activity, String... texts) {
        List<String> shown = AppRunner.texts(activity);
        for (String text : texts) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
    }

    @Test
    public void eachContentScreenOpensFromItsLink() throws Exception {
        runner = new AppRunner();
        try {
            // Opening the location also loads it from the server, so this first settle gets 15 s
            // instead of the 8 s used per link.
            DeepLinkEventTracker.newInstance(EditorKey.forApp("app-hq")).setLink(Link.newHome()).post();
            Activity main = runner.settle(15000);
            assertEquals(MainActivity.class, main.getClass());
            shown(main, FeaturedFragment.class);
            shows(main, "Welcome", "What's On");

            shown(open(Link.newPage("page-welcome", null, null)), PageDefaultFragment.class);
            // main is still the activity in front: each link opens a fragment inside it, so its
            // texts are read from main.
            shows(main, "Harbour Café", "+971 4 000 0000", "hello@example.com");

            shown(open(Link.newPage("page-services", null, null)), PageListFragment.class);
            shows(main, "On site", "Reception", "More");

            shown(open(Link.newPage("page-events", null, null)), EventListFragment.class);
            shows(main, "Morning Briefing", "Safety Training");

            // A numeric page id also resolves to a page; this one opens as tabs.
            shown(open(Link.newPage("1042", null, null)), PageTabsFragment.class);
            shows(main, "Visitor Guide", "Events");

            shown(open(Link.newPage("page-slides", null, null)), SlideshowFragment.class);

            // Events open with an empty second argument; each event's time row differs, 03:00PM -
            // 04:00PM here.
            shown(open(Link.newEvent("ev-coffee", "")), EventFragment.class);
            shows(main, "Harbour Café", "03:00PM - 04:00PM");

            shown(open(Link.newEvent("ev-brief", "")), EventFragment.class);
            shows(main, "09:00AM - 09:30AM");
        } finally {
            runner.stop();
        }
    }
}
