/*
 * Shows an alert built from a title and a message string resource, with one OK button that only
 * dismisses it.
 */
package com.evlenex.vhscamlite;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Plain message dialogs.
 */
public class DialogHelper {
    public static void showMessage(Context context, int titleId, int messageId) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.common_okay, null)
                .show();
    }
}
