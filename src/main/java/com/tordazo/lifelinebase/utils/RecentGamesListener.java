package com.tordazo.lifelinebase.utils;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordazo.lifelinebase.MainMenu;

import java.lang.ref.WeakReference;

/**
 * Hands the save/recent reply (an array of {chapter_key}) to MainMenu's continue-playing row, and
 * drops it if the menu has been collected.
 */
public class RecentGamesListener implements Response.Listener<String> {

    private final WeakReference<MainMenu> mainMenu;

    public RecentGamesListener(WeakReference<MainMenu> mainMenu) {
        this.mainMenu = mainMenu;
    }

    @Override
    public void onResponse(String s) {
        if (mainMenu != null && mainMenu.get() != null) {
            mainMenu.get().showRecentGames(s);
        }
    }

    /**
     * Without a reply there is nothing to continue, so the row is hidden.
     */
    public static class ErrorListener implements Response.ErrorListener {

        final WeakReference<MainMenu> mainMenu;

        public ErrorListener(WeakReference<MainMenu> mainMenu) {
            this.mainMenu = mainMenu;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e("MainMenu", "Error when requesting recent games");
            volleyError.printStackTrace();
            if (mainMenu != null && mainMenu.get() != null) {
                mainMenu.get().hideRecentGames();
            }
        }
    }
}
