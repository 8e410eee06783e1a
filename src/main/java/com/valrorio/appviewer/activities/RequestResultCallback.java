/*
 * Handles the site search reply that follows a local search. Each returned link except map links
 * gets a map label when its map is known, passes a facility-name filter, and is appended to the
 * shared results list. The list is then posted as one SearchResultsEvent.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.util.Strings;

import java.util.List;

class RequestResultCallback implements MeridianRequest.Listener<List<Link>> {

    final LocalSearchCallback callback;

    RequestResultCallback(LocalSearchCallback callback) {

        this.callback = callback;
    }

    @Override
    public void onResponse(List<Link> response) {

        for (Link l : response) {

            if (l.getKind() == Link.Kind.MAP) continue;

            // A map the app does not list (getMapByKey gives null) leaves the label unset.
            MapInfo mi = l.getMapKey() != null ? MeridianApplication.getCurrentApp().getMapByKey(l.getMapKey().getId()) : null;
            if (mi != null) {

                // The label is "group - map", e.g. group "Tower A" and map "Level 2" give "Tower A
                // - Level 2"; with no group it is just the map name.
                String mapName = mi.getName();
                if (!Strings.isNullOrEmpty(mi.getGroupName()))
                    mapName = mi.getGroupName() + " - " + mi.getName();

                l.setMapInfo(mapName);
            }

            if (l.isFacility()) {

                // A facility link is kept only when it has a name that differs from its type name.
                if (!Strings.isNullOrEmpty(l.getName()) && !l.getName().equals(l.getTypeName()))
                    callback.results.add(l);

            } else {

                callback.results.add(l);
            }
        }

        SearchFragment.SearchResultsEvent.create(callback.results, callback.fragment.searchQuery).post();
    }
}
