/*
 * Builds a one-button alert from the fragment's arguments. Each public factory stores the title
 * and message either as strings or as resource ids. The private factory adds the button label and
 * attaches the bundle. onCreateDialog reads the texts back through text, which prefers a stored
 * string over a resource. The click listener lives only in a field, so it must be set before the
 * dialog is created, and an instance the system recreates starts with it null.
 */
package com.ixvero.android.ui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A plain alert with a title, a message and one positive button, as a support dialog fragment.
 * Texts are given as strings or as string resources.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE_RES = "title_res";
    private static final String KEY_MESSAGE_RES = "message_res";
    private static final String KEY_POSITIVE_RES = "positive_res";

    private DialogInterface.OnClickListener positiveListener;

    public static AlertDialogFragment newInstance(String title, String message, int positiveRes) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        return newInstance(args, positiveRes);
    }

    public static AlertDialogFragment newInstance(int titleRes, int messageRes, int positiveRes) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_RES, titleRes);
        args.putInt(KEY_MESSAGE_RES, messageRes);
        return newInstance(args, positiveRes);
    }

    /**
     * This shared last step stores the button label in the same bundle, so both factories end with
     * the same key for it.
     */
    private static AlertDialogFragment newInstance(Bundle args, int positiveRes) {
        args.putInt(KEY_POSITIVE_RES, positiveRes);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(text(args, KEY_TITLE, KEY_TITLE_RES))
                .setMessage(text(args, KEY_MESSAGE, KEY_MESSAGE_RES))
                .setPositiveButton(args.getInt(KEY_POSITIVE_RES), positiveListener)
                .create();
    }

    /** The string under key, else the resource under resKey (0 gives none). */
    private CharSequence text(Bundle args, String key, String resKey) {
        // Presence, not value, decides here: the string factory always stores the key, so
        // newInstance(null, "Saved", r) shows no title rather than falling back to a resource.
        if (args.containsKey(key)) return args.getString(key);
        int res = args.getInt(resKey);
        return res == 0 ? null : getString(res);
    }
}
