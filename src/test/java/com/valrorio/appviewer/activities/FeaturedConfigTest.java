/*
 * Checks AppFeatured.parse, which reads the home screen's featured block from app JSON into a
 * style, a logo size, a backdrop image URL and a list of Links. One test reads a complete object;
 * the other shows what unknown or missing keys turn into.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.models.Link;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The home screen's featured config as the app JSON gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturedConfigTest {

    @Test
    public void styleLogoSizeBackdropAndLinksAreRead() throws Exception {
        AppFeatured featured = AppFeatured.parse(new JSONObject("{\"style\":\"home_style_5\",\"logo_size\":\"full_width\","
                + "\"image_url\":\"https://example.com/b.png\",\"links\":[{\"title\":\"Info\",\"link\":\"page/7\",\"image\":\"https://example.com/i.png\"},"
                + "{\"title\":\"No link\"},{\"title\":\"Talk\",\"link\":\"event/e1\"}]}"));
        // The style key home_style_5 maps to IMAGE_GRID, and full_width maps to FULL_WIDTH.
        assertEquals(AppFeatured.Style.IMAGE_GRID, featured.getStyle());
        assertEquals(AppFeatured.LogoSize.FULL_WIDTH, featured.getLogoSize());
        assertEquals("https://example.com/b.png", featured.getImageUrl());
        // Three entries go in and two come out, because the one with no "link" field is dropped;
        // the event therefore sits at index 1, not 2.
        assertEquals(2, featured.getLinks().size());
        // "page/7" gives a PAGE link, and "event/e1" gives kind EVENT with id e1, the part after
        // the slash.
        assertEquals(Link.Kind.PAGE, featured.getLinks().get(0).getKind());
        assertEquals("https://example.com/i.png", featured.getLinks().get(0).getImageUrl());
        assertEquals(Link.Kind.EVENT, featured.getLinks().get(1).getKind());
        assertEquals("e1", featured.getLinks().get(1).getId());
    }

    @Test
    public void unknownValuesFallBack() throws Exception {
        AppFeatured featured = AppFeatured.parse(new JSONObject("{\"style\":\"home_style_9\",\"logo_size\":\"giant\"}"));
        // An unrecognised style falls back to LIST and an unrecognised logo size to HALF_WIDTH,
        // but a missing style key gives null, so callers must handle null apart from the fallback.
        assertEquals(AppFeatured.Style.LIST, featured.getStyle());
        assertEquals(AppFeatured.LogoSize.HALF_WIDTH, featured.getLogoSize());
        assertNull(AppFeatured.parse(new JSONObject("{}")).getStyle());
        assertEquals(AppFeatured.Style.BUTTONS, AppFeatured.parse(new JSONObject("{\"style\":\"home_style_2\"}")).getStyle());
    }
}
