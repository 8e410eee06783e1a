/*
 * Sends index 0 of the fallback remove dialog to the removal confirmation in FriendsFragment. It
 * uses the fragment, context and friend stored in RemoveFriendFallbackClickListener, and ignores
 * other indices.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.utils.views.DialogUtils;

class RemoveFriendFallbackDialogListener implements DialogUtils.ChoiceListener {

    final RemoveFriendFallbackClickListener clickListener;

    RemoveFriendFallbackDialogListener(RemoveFriendFallbackClickListener clickListener) {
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
