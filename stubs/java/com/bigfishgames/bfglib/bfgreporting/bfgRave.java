// Stand-in for the bfglib sign-in service: a local player id kept in SharedPreferences; no server, no profile screen beyond a plain dialog.
package com.bigfishgames.bfglib.bfgreporting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bigfishgames.bfglib.bfgManager;

import java.util.UUID;

public class bfgRave {
    private static final String PREFS = "bfglib_rave";
    private static final String PLAYER = "player_id";
    private static final String CURRENT = "current_id";
    private static final String LAST = "last_id";
    private static final bfgRave instance = new bfgRave();

    private Context context;
    private bfgRaveDelegate delegate;

    public interface bfgRaveDelegate {
        void bfgRaveSignInSucceeded();
        void bfgRaveSignInCancelled();
        void bfgRaveSignInFailedWithError(Exception error);
        void bfgRaveProfileFailedWithError(Exception error);
        void bfgRaveProfileSucceeded();
        void bfgRaveProfileCanceled();
        void bfgRaveChangeDisplayNameDidSucceed();
        void bfgRaveChangeDisplayNameDidFailWithError(Exception error);
        void bfgRaveUserLoginError(Exception error);
        void bfgRaveSignInCOPPAResult(boolean result);
        void bfgRaveUserDidLogin(LoginDetails loginDetails);
        void bfgRaveUserDidLogout();
    }

    public static class LoginDetails {
        public final String raveId;

        public LoginDetails(String raveId) {
            this.raveId = raveId;
        }
    }

    public static bfgRave sharedInstance() {
        return instance;
    }

    public synchronized void setDelegate(bfgRaveDelegate delegate) {
        this.delegate = delegate;
    }

    /** Initialized once there is a context to keep the player id in. */
    public boolean isRaveInitialized() {
        return prefs() != null;
    }

    /** The signed-in player's id, or null when nobody is signed in. */
    public String currentRaveId() {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString(CURRENT, null);
    }

    /** The id that was current before the last sign-in or sign-out. */
    public String lastRaveId() {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString(LAST, null);
    }

    /** Signs the local player in; the id is made at the first sign-in and kept afterwards. */
    public synchronized void signIn(Context caller) {
        remember(caller);
        SharedPreferences prefs = prefs();
        final String previous = prefs.getString(CURRENT, null);
        String id = prefs.getString(PLAYER, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        prefs.edit().putString(PLAYER, id).putString(CURRENT, id).putString(LAST, previous).commit();
        final String signedIn = id;
        final bfgRaveDelegate d = delegate;
        if (d != null) {
            onMainLooper(new Runnable() {
                @Override
                public void run() {
                    if (!signedIn.equals(previous)) {
                        d.bfgRaveUserDidLogin(new LoginDetails(signedIn));
                    }
                    d.bfgRaveSignInSucceeded();
                }
            });
        }
    }

    public synchronized void signOut(Context caller) {
        remember(caller);
        SharedPreferences prefs = prefs();
        String previous = prefs.getString(CURRENT, null);
        if (previous == null) {
            return;
        }
        prefs.edit().remove(CURRENT).putString(LAST, previous).commit();
        final bfgRaveDelegate d = delegate;
        if (d != null) {
            onMainLooper(new Runnable() {
                @Override
                public void run() {
                    d.bfgRaveUserDidLogout();
                }
            });
        }
    }

    /** Shows the player id in a plain dialog; closing it reports the profile as cancelled (nothing changed). */
    public void presentProfile(Activity activity) {
        remember(activity);
        String id = currentRaveId();
        new AlertDialog.Builder(activity)
                .setTitle("Profile")
                .setMessage(id == null ? "Not signed in" : "Player " + id)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        bfgRaveDelegate d = delegate;
                        if (d != null) {
                            d.bfgRaveProfileCanceled();
                        }
                    }
                })
                .show();
    }

    private void remember(Context caller) {
        if (caller != null) {
            context = caller.getApplicationContext();
        }
    }

    private SharedPreferences prefs() {
        Context c = context != null ? context : bfgManager.getParentViewController();
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void onMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
