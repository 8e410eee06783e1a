/*
 * Sends index 0 of the remove-only dialog to the removal confirmation in FriendsFragment. It
 * passes the fragment, row context and friend held by RemoveFriendClickListener, and any other
 * index does nothing.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.utils.views.DialogUtils;

class RemoveFriendDialogListener implements DialogUtils.ChoiceListener {

    final RemoveFriendClickListener clickListener;

    RemoveFriendDialogListener(RemoveFriendClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChoice(int index) {
        switch (index) {
            case 0:
                FriendsFragment.showRemoveFriendDialog(
                        clickListener.adapter.fragment,
                        clickListener.holder.itemView.getContext(),
                        clickListener.friend);
                break;
        }
    }
}
