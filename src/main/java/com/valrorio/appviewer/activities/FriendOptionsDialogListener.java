/*
 * Turns the index chosen in the friend options dialog into an action. Index 0 posts a link event
 * to show the friend on a map, index 1 posts a directions link or a deep-link event, and index 2
 * opens the remove confirmation through FriendsFragment. It reads the friend, adapter and holder
 * through the FriendOptionsClickListener that created it, so the indices must match that
 * listener's string order.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.DeepLinkEventTracker;
import com.valrorio.appviewer.events.LinkOpenEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.meridian.maps.directions.DirectionsDestination;

class FriendOptionsDialogListener implements DialogUtils.ChoiceListener {

    final FriendOptionsClickListener clickListener;

    FriendOptionsDialogListener(FriendOptionsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChoice(int index) {
        switch (index) {
            case 0:
                // With a known map key, the link targets the friend's key on that map. Without a
                // location or map key, the fallback link carries only the friend's full name.
                if (clickListener.friend.getLocation() != null &&
                        clickListener.friend.getLocation().getMapKey() != null) {
                    FriendsFragment.logger.debug("Creating link with mapKey %s", clickListener.friend.getLocation().getMapKey());
                    LinkOpenEvent.newInstance(Link.newShowOnMap(
                            clickListener.friend.getKey(),
                            clickListener.friend.getLocation().getMapKey())).post();
                } else {
                    LinkOpenEvent.newInstance(Link.newMap(clickListener.friend.getFullName())).post();
                }
                break;
            case 1:
                // Directions open in place only when the map key's parent equals the current
                // editor key. A map under a different parent posts a DeepLinkEventTracker for that
                // parent instead. A friend with no location or map key gets no action at all.
                if (clickListener.friend.getLocation() != null && clickListener.friend.getLocation().getMapKey() != null &&
                        MeridianApplication.getCurrentEditorKey().equals(clickListener.friend.getLocation().getMapKey().getParent())) {
                    LinkOpenEvent.newInstance(
                        Link.newMapLink(
                            clickListener.friend.getFullName(),
                            clickListener.friend.getLocation().getMapKey(),
                            DirectionsDestination.forFriend(clickListener.friend))).post();
                } else if (clickListener.friend.getLocation() != null && clickListener.friend.getLocation().getMapKey() != null) {
                    DeepLinkEventTracker.newInstance(clickListener.friend.getLocation().getMapKey().getParent()).post();
                }
                break;
            case 2:
                FriendsFragment.showRemoveFriendDialog(
                        clickListener.adapter.fragment,
                        clickListener.holder.itemView.getContext(),
                        clickListener.friend);
                break;
        }
    }
}
