/*
 * Opens a three-choice dialog when the row of a friend who shares a location is tapped. The
 * choices are show on map, directions (with the friend's name) and remove. The chosen index goes
 * to FriendOptionsDialogListener, which reads the adapter, holder and friend back from this
 * object.
 */
package com.valrorio.appviewer.activities;

import android.view.View;

import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.meridian.locationsharing.Friend;
import com.transguardgroup.portal.R;

class FriendOptionsClickListener implements View.OnClickListener {

    final FriendsFragment.FriendsAdapter adapter;
    final FriendsFragment.FriendsAdapter.FriendViewHolder holder;
    final Friend friend;

    FriendOptionsClickListener(FriendsFragment.FriendsAdapter adapter,
            FriendsFragment.FriendsAdapter.FriendViewHolder holder, Friend friend) {
        this.adapter = adapter;
        this.holder = holder;
        this.friend = friend;
    }

    @Override
    public void onClick(View view) {
        // The order of these three strings sets the indices 0, 1 and 2 that
        // FriendOptionsDialogListener switches on, so reordering them changes which action each
        // choice runs.
        DialogUtils.createChoiceDialog(
                holder.itemView.getContext(),
                new String[] {
                        adapter.fragment.getString(R.string.friends_location_sharing_show_on_map),
                        adapter.fragment.getString(R.string.friends_location_sharing_directions_to, friend.getFullName()),
                        adapter.fragment.getString(R.string.friends_location_sharing_remove_friend) },
                new FriendOptionsDialogListener(this)).show();
    }
}
