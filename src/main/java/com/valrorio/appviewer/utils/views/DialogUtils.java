/*
 * Static factories that build AppCompat alert dialogs and a progress dialog and return them
 * unshown, so the caller decides when to call show. Taps reach callers through two small listener
 * interfaces instead of the framework's OnClickListener, and every factory accepts a null
 * listener.
 */
package com.valrorio.appviewer.utils.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the app's dialogs; callers show them.
 */
public class DialogUtils {

    public interface DialogClickListener {
        void onClick(DialogInterface dialog, int which);
    }

    public interface ChoiceListener {
        void onChoice(int index);
    }

    /** A titled message with an OK button that closes it. */
    public static Dialog createMessageDialog(Context context, String title, String message) {
        // Reuses createAlertDialog with the platform OK string and no listener, so the button only
        // dismisses.
        return createAlertDialog(context, title, message, context.getString(android.R.string.ok), null);
    }

    /** A titled message with one button; without a listener the button just closes it. */
    public static Dialog createAlertDialog(Context context, String title, String message, String button, final DialogClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener receives the framework's dialog and button code unchanged,
                        // and the explicit dismiss runs only when no listener is set.
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
    }

    /** A confirmation: the positive button calls the listener, cancel closes it. */
    public static Dialog showConfirm(Context context, String title, String message, String positive, final DialogClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null listener, the positive button does nothing beyond the
                        // builder's own handling.
                        if (listener != null) {
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** A list of choices; tapping one reports its index. */
    public static Dialog createChoiceDialog(Context context, String[] choices, final ChoiceListener listener) {
        return new AlertDialog.Builder(context)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the zero-based index into choices, so choices[index] is the
                            // picked label; for example, tapping the third entry reports 2.
                            listener.onChoice(which);
                        }
                    }
                })
                .create();
    }

    /** An indeterminate, non-cancelable progress dialog with a message. */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        // Because it is non-cancelable, back presses and outside taps do not close it, so the
        // caller must dismiss it when the work ends.
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }
}
