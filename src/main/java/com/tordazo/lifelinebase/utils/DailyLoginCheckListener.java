/*
 * Handles the server's daily-login reply: the JSON string is parsed into a Bundle, and unless its
 * status is "completed", a DailyLoginDialog is shown on the main menu and PlayerService is asked
 * to refresh player info. The menu is held through a WeakReference, so a menu that has been
 * garbage-collected is skipped. The nested error listener only logs failed requests.
 */
package com.tordazo.lifelinebase.utils;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.dialogs.DailyLoginDialog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DailyLoginCheckListener implements Response.Listener<String> {
    WeakReference<MainMenu> mainMenu;
    public DailyLoginCheckListener(WeakReference<MainMenu> mainMenu) {
        this.mainMenu = mainMenu;
    }
    @Override
    public void onResponse(String response) {
        try {
        // Stops here once the menu is gone, so nothing is shown on a collected screen.
        if (mainMenu == null || mainMenu.get() == null){
            return;
        }
        if (mainMenu.get() != null) {
            JSONObject json = null;
            json = new JSONObject(response);

            Bundle bundle = new Bundle();
            // These keys are required: a missing key or a non-integer value throws a
            // JSONException, caught below, and then no dialog appears.
            bundle.putInt("numDays", json.getInt("numDays"));
            bundle.putInt("msUntilNext", json.getInt("msUntilNext"));
            bundle.putInt("lastTimestamp", json.getInt("lastTimestamp"));
            String status = json.getString("status");
            bundle.putString("status", status);

            // Optional reward fields are copied only when the reply contains them.
            if(json.has("coins"))
                bundle.putInt("coins", json.getInt("coins"));
            if(json.has("crystals"))
                bundle.putInt("crystals", json.getInt("crystals"));
            if(json.has("past_rewards"))
                bundle.putString("past_rewards", json.getJSONObject("past_rewards").toString());

            if (!status.equals("completed")) {
                DailyLoginDialog dailyLoginDialog = new DailyLoginDialog();
                dailyLoginDialog.setArguments(bundle);
                dailyLoginDialog.show(mainMenu.get().getSupportFragmentManager(), "Daily Login Dialog");
                // Player info is refreshed only when the dialog is shown.
                PlayerService.getInstance().updatePlayerInfo(mainMenu.get().getApplicationContext());
            }
        }
        } catch (Exception e){
            // Any parse or display failure is printed and then swallowed.
            e.printStackTrace();
        }
    }
    public static class ErrorListener implements Response.ErrorListener{
        WeakReference<MainMenu> mainMenu;
        public ErrorListener(WeakReference<MainMenu> mainMenu){
            this.mainMenu = mainMenu;
        }
        @Override
        public void onErrorResponse(VolleyError error) { Log.e("MainMenu", "Error when requesting daily login info"); error.printStackTrace();}
    }
}
