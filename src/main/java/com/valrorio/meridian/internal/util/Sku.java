/*
 * Holds the location's tier object as last set and answers two feature questions from it; until
 * setComputedSku is called both answers are false.
 */
package com.valrorio.meridian.internal.util;

import org.json.JSONObject;

/**
 * Features of the current location's purchase tier, from the app's "computed_sku" object
 * ("tags": tags on the map; "app_maker": app maker screens, on unless the tier turns it off; with
 * no tier at all, both stay off).
 */
public class Sku {

	private static final Sku shared = new Sku();

	private JSONObject computedSku;

	public static Sku getShared() {
		return shared;
	}

	public void setComputedSku(JSONObject computedSku) {
		this.computedSku = computedSku;
	}

	public boolean showTags() {
		// A missing "tags" key counts as off.
		return computedSku != null && computedSku.optBoolean("tags", false);
	}

	public boolean appMakerEnabled() {
		// A missing "app_maker" key counts as on; only an explicit false turns it off.
		return computedSku != null && computedSku.optBoolean("app_maker", true);
	}
}
