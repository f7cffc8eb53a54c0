/*
 * Shows a titled alert from string resources, one for a missing connection and one for a server
 * error, both built by one private helper.
 */
package com.tordazo.lifelinebase.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.tordazo.lifelinebase.R;

/**
 * Plain dialogs for requests that need the network or that the server failed.
 */
public class ConnectionUtil {

    public static void showConnectionRequiredDialog(Context context) {
        showDialog(context, R.string.connection_required_title, R.string.connection_required_message);
    }

    public static void showGenericServerDialog(Activity activity) {
        showDialog(activity, R.string.server_error_title, R.string.server_error_message);
    }

    private static void showDialog(Context context, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setTitle(title);
        // The only button has a null listener, so tapping OK just closes the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }
}
