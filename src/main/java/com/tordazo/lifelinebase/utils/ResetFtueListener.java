/*
 * Volley callbacks for the FTUE reset request. Both the success listener and the nested
 * ErrorListener hold MainMenu weakly, skip all work once it is collected, and report to the player
 * through the shared static showMessage dialog.
 */
package com.tordazo.lifelinebase.utils;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordazo.lifelinebase.ContextualFtueManager;
import com.tordazo.lifelinebase.FtueManager;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.R;

import java.lang.ref.WeakReference;

/**
 * Reply to ftue/reset/: once the server has reset the FTUE, the local FTUE state is reset too and
 * the player is told to restart. A failed reset changes nothing locally.
 */
public class ResetFtueListener implements Response.Listener<String> {

    private final WeakReference<MainMenu> mainMenu;

    public ResetFtueListener(WeakReference<MainMenu> mainMenu) {
        this.mainMenu = mainMenu;
    }

    @Override
    public void onResponse(String s) {
        // Reads the weak reference once, so the menu cannot be collected between the null check
        // and its three uses below.
        MainMenu menu = mainMenu != null ? mainMenu.get() : null;
        if (menu != null) {
            showMessage(menu, "FTUE progress has been reset. Restart game to launch FTUE");
            // The dialog does not block, so the local FTUE state is reset right away, while the
            // message is still on screen.
            FtueManager.getInstance().markCompletedLocal(false, menu);
            ContextualFtueManager.getInstance().resetFtueVariables(menu);
        }
    }

    /**
     * Static so the nested ErrorListener can use it without an outer listener instance.
     */
    private static void showMessage(MainMenu menu, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(menu);
        builder.setMessage(message).setTitle("FTUE");
        // The empty handler is enough: clicking an AlertDialog button already dismisses the
        // dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    public static class ErrorListener implements Response.ErrorListener {

        final WeakReference<MainMenu> mainMenu;

        public ErrorListener(WeakReference<MainMenu> mainMenu) {
            this.mainMenu = mainMenu;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e("MainMenu", "Error when resetting FTUE");
            volleyError.printStackTrace();
            if (mainMenu != null && mainMenu.get() != null) {
                showMessage(mainMenu.get(), "FTUE progress has NOT been reset due to server error. Please try again.");
            }
        }
    }
}
