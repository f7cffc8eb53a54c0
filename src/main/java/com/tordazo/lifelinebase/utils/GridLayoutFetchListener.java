/*
 * Volley callbacks for the main menu grid layout request. The response string goes to
 * parseGridLayout while the menu is still reachable, and errors are only logged.
 */
package com.tordazo.lifelinebase.utils;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordazo.lifelinebase.MainMenu;

import java.lang.ref.WeakReference;

public class GridLayoutFetchListener implements Response.Listener<String> {

    private final WeakReference<MainMenu> mainMenu;

    public GridLayoutFetchListener(WeakReference<MainMenu> mainMenu) {
        this.mainMenu = mainMenu;
    }

    @Override
    public void onResponse(String s) {
        if (mainMenu != null && mainMenu.get() != null) {
            try {
                mainMenu.get().parseGridLayout(s);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static class ErrorListener implements Response.ErrorListener {

        final WeakReference<MainMenu> mainMenu;

        public ErrorListener(WeakReference<MainMenu> mainMenu) {
            this.mainMenu = mainMenu;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e("MainMenu", "Error when requesting daily login info");
            volleyError.printStackTrace();
        }
    }
}
