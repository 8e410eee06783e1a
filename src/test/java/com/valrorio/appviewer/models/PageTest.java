/*
 * Verifies Page.parsePage and Page.Section.parseSection. Entries without a url, items of unknown
 * kind and tabs that point outside the app are dropped, and placemarks are appended after links in
 * getLinks. An unknown type leaves getType null, while an explicit layout is kept.
 */
package com.valrorio.appviewer.models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    public void parsePageKeepsOnlyUsableLinksSlidesAndTabs() throws Exception {
        // Of the two links only the one with a url survives, and the placemark entry follows it.
        // The slide without a url and the tab linking to an external http address are dropped. The
        // empty description reads as null.
        Page page = Page.parsePage(new JSONObject("{"
                + "\"id\":\"7\",\"type\":\"tabs\",\"name\":\"Visit\",\"description\":\"\","
                + "\"links\":[{\"kind\":\"page\",\"type\":\"default\",\"url\":\"page/8\"},{\"kind\":\"page\",\"name\":\"no url\"}],"
                + "\"placemarks\":[{\"kind\":\"show_on_map\",\"url\":\"placemark/p1\"}],"
                + "\"slides\":[{\"url\":\"https://example.com/a.png\",\"caption\":\"A\"},{\"caption\":\"no url\"}],"
                + "\"tabs\":[{\"link\":\"page/8\",\"title\":\"Info\"},{\"link\":\"http://example.com\",\"title\":\"Web\"}]"
                + "}"));
        assertEquals(Page.Type.TABS, page.getType());
        assertNull(page.getDescription());
        // the default layout, links before placemarks
        assertEquals("page_layout_1", page.getLayout());
        // One surviving link plus one placemark gives 2.
        assertEquals(2, page.getLinks().size());
        assertEquals(Link.Kind.PAGE, page.getLinks().get(0).getKind());
        assertEquals(Link.Kind.SHOW_ON_MAP, page.getLinks().get(1).getKind());
        assertEquals(1, page.getSlides().size());
        assertEquals("A", page.getSlides().get(0).getCaption());
        assertEquals(1, page.getTabs().size());
        // The tab's "page/8" link yields page id "8".
        assertEquals("8", page.getTabs().get(0).getPageId());
        // getNonMapLinks leaves out the SHOW_ON_MAP entry, so 1 of the 2 links remains.
        assertEquals(1, page.getNonMapLinks().size());
    }

    @Test
    public void unknownTypeLeavesTypeUnset() throws Exception {
        // An unknown type gives null rather than a default, and layout is still read on its own.
        Page page = Page.parsePage(new JSONObject("{\"id\":\"1\",\"type\":\"hologram\",\"layout\":\"full_page\"}"));
        assertNull(page.getType());
        assertEquals("full_page", page.getLayout());
    }

    @Test
    public void sectionKeepsItsTitleAndEventItems() throws Exception {
        // The title is kept verbatim, not parsed as a date, and the "bogus" item is dropped,
        // leaving only e1.
        Page.Section section = Page.Section.parseSection(new JSONObject(
                "{\"title\":\"2024-05-01T00:00:00Z\",\"items\":[{\"id\":\"e1\",\"kind\":\"event\",\"title\":\"Talk\"},{\"kind\":\"bogus\"}]}"));
        assertEquals("2024-05-01T00:00:00Z", section.getTitle());
        assertEquals(1, section.getLinks().size());
        assertEquals("e1", section.getLinks().get(0).getId());
    }
}
