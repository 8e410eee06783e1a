/*
 * Opens a one-choice remove dialog for friends who are not sharing, while this device's location
 * upload runs. RemoveFriendDialogListener handles the choice, reading the adapter, holder and
 * friend back from this listener.
 */
package com.valrorio.appviewer.activities;

import android.view.View;

import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.meridian.locationsharing.Friend;
import com.transguardgroup.portal.R;

class RemoveFriendClickListener implements View.OnClickListener {

    final FriendsFragment.FriendsAdapter adapter;
    final FriendsFragment.FriendsAdapter.FriendViewHolder holder;
    final Friend friend;

    RemoveFriendClickListener(FriendsFragment.FriendsAdapter adapter,
            FriendsFragment.FriendsAdapter.FriendViewHolder holder, Friend friend) {
        this.adapter = adapter;
        this.holder = holder;
        this.friend = friend;
    }

    @Override
    public void onClick(View view) {
        // The single entry becomes index 0, the only case RemoveFriendDialogListener handles.
        DialogUtils.createChoiceDialog(
                holder.itemView.getContext(),
                new String[] {
                        adapter.fragment.getString(R.string.friends_location_sharing_remove_friend) },
                new RemoveFriendDialogListener(this)).show();
    }
}
