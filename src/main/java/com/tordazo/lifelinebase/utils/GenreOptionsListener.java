/*
 * Volley callbacks for a genre request from the main menu. Success forwards the body, together
 * with the genre fixed at construction, to handleGenreResponse. Failure logs and shows the generic
 * server dialog. Both hold the menu weakly and skip it once it has been collected.
 */
package com.tordazo.lifelinebase.utils;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordazo.lifelinebase.MainMenu;

import java.lang.ref.WeakReference;

public class GenreOptionsListener implements Response.Listener<String> {

    private final WeakReference<MainMenu> mainMenu;

    private String genre;

    public GenreOptionsListener(WeakReference<MainMenu> mainMenu, String genre) {
        this.mainMenu = mainMenu;
        // Passed back unchanged with every response, so the handler receives the genre this
        // request was made for.
        this.genre = genre;
    }

    @Override
    public void onResponse(String s) {
        if (mainMenu != null && mainMenu.get() != null) {
            mainMenu.get().handleGenreResponse(s, genre);
        }
    }

    public static class ErrorListener implements Response.ErrorListener {

        final WeakReference<MainMenu> mainMenu;

        public ErrorListener(WeakReference<MainMenu> mainMenu) {
            this.mainMenu = mainMenu;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e("MainMenu", "Error when requesting genre info");
            volleyError.printStackTrace();
            if (mainMenu != null && mainMenu.get() != null) {
                ConnectionUtil.showGenericServerDialog(mainMenu.get());
            }
        }
    }
}
