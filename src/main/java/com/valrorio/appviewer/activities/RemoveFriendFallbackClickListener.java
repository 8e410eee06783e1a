/*
 * Opens a one-choice remove dialog on every friend row while this device's location upload service
 * is not running, whatever the friend's own sharing state. RemoveFriendFallbackDialogListener
 * handles the choice using the adapter, holder and friend kept here.
 */
package com.valrorio.appviewer.activities;

import android.view.View;

import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.meridian.locationsharing.Friend;
import com.transguardgroup.portal.R;

class RemoveFriendFallbackClickListener implements View.OnClickListener {

    final FriendsFragment.FriendsAdapter adapter;
    final FriendsFragment.FriendsAdapter.FriendViewHolder holder;
    final Friend friend;

    RemoveFriendFallbackClickListener(FriendsFragment.FriendsAdapter adapter,
            FriendsFragment.FriendsAdapter.FriendViewHolder holder, Friend friend) {
        this.adapter = adapter;
        this.holder = holder;
        this.friend = friend;
    }

    @Override
    public void onClick(View view) {
        // Index 0 of this array is the only case the fallback dialog listener handles.
        DialogUtils.createChoiceDialog(
                holder.itemView.getContext(),
                new String[] {
                    adapter.fragment.getString(R.string.friends_location_sharing_remove_friend) },
                new RemoveFriendFallbackDialogListener(this)).show();
    }
}
