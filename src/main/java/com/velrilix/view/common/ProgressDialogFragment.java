/*
 * Shows an indeterminate progress dialog built from arguments set by one of three factories: a
 * message, a title and message, or both given as string resource ids. It tracks whether it is on
 * screen in mShowing, which the show overrides set and dismiss or onDismiss clear. Callers read
 * that flag through isShowing.
 */
package com.velrilix.view.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * A progress dialog with an optional title and a message. The int given to newInstance is the
 * ProgressDialog style (0 = ProgressDialog.STYLE_SPINNER). Callers close it with dismiss() when
 * their request answers.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE_RES = "titleRes";
    private static final String ARG_MESSAGE_RES = "messageRes";
    private static final String ARG_STYLE = "style";

    /**
     * Kept only in memory, so an instance rebuilt by the system starts at false.
     */
    private boolean mShowing;

    public static ProgressDialogFragment newInstance(String message, int style) {
        // A null title makes onCreateDialog skip setTitle, so the dialog shows no title.
        return newInstance(null, message, style);
    }

    public static ProgressDialogFragment newInstance(String title, String message, int style) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_STYLE, style);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public static ProgressDialogFragment newInstance(int title, int message, int style) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, title);
        args.putInt(ARG_MESSAGE_RES, message);
        args.putInt(ARG_STYLE, style);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        // The resource-id factory is the only one that stores ARG_TITLE_RES, and it always stores
        // ARG_MESSAGE_RES too, so the message key can be read without a check. Its resolved
        // strings override the null text keys.
        if (args.containsKey(ARG_TITLE_RES)) {
            title = getString(args.getInt(ARG_TITLE_RES));
            message = getString(args.getInt(ARG_MESSAGE_RES));
        }

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(args.getInt(ARG_STYLE));
        // No progress value is ever set, so the dialog always spins or animates without a
        // percentage.
        dialog.setIndeterminate(true);
        // An empty title is treated like null and leaves the dialog untitled.
        if (title != null && !title.equals("")) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The flag is set before the fragment transaction, so isShowing reads true as soon as show
        // returns, even though the dialog appears later.
        mShowing = true;
        super.show(manager, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        mShowing = true;
        return super.show(transaction, tag);
    }

    /**
     * Callers dismiss from request callbacks, which can arrive after the screen saved its state.
     */
    @Override
    public void dismiss() {
        mShowing = false;
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs however the dialog closes, including the back button, so the flag also clears when
        // the user cancels.
        mShowing = false;
        super.onDismiss(dialog);
    }

    /**
     * True from a show call until the next dismiss or onDismiss.
     */
    public boolean isShowing() {
        return mShowing;
    }
}
