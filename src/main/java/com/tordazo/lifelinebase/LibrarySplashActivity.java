/*
 * Runs the startup splash screen: it stops at emulator or low-space checks, requires a network
 * connection, logs the player in, waits for a counted set of data fetches while driving a loading
 * bar, and then opens MainMenu. Control moves through notification-center observers registered as
 * each stage begins. A login success starts the server and gamebook fetches, and each
 * LIFELINE_DATA_FETCHED notification or finished story bundle counts down to a final step that
 * shows the update dialog, starts the contextual FTUE and opens, or opens directly. The fields
 * fetches, totalFetches and lifelineOpened are shared by these callbacks, and lifelineOpened lets
 * MainMenu be launched at most once. Failures and a 60-second login timeout end in dialogs whose
 * buttons recreate the activity to start over, and notification payloads received meanwhile are
 * passed to MainMenu as extras.
 */
package com.tordazo.lifelinebase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgpurchase.bfgPurchase;
import com.bigfishgames.bfglib.bfgreporting.bfgRave;
import com.squareup.otto.Subscribe;
import com.tordazo.lifelinebase.dialogs.FreebieMenu;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.utils.LocalNotificationManager;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.StoryBundleInterface;
import com.tordazo.lifelineengine.StoryBundleService;
import com.tordazo.lifelineengine.Utils;
import com.tordazo.lifelineengine.data.Action;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Implements StoryBundleInterface so that StoryBundleService can report story bundle downloads
 * back through the bundle* callbacks, where a finished download counts as one data fetch.
 */
public class LibrarySplashActivity extends bfgActivity implements StoryBundleInterface {

    private static final String TAG = "LibrarySplashActivity";
    /**
     * Kept so that later retries (permission result, Rave error) can pass the same state to
     * initialize and beginLoadingProcess.
     */
    private Bundle tempSavedInstanceState = null;
    /**
     * Set once MainMenu is about to be launched; after that, login and fetch callbacks stop doing
     * work and further OpenLifeline calls launch nothing.
     */
    private boolean lifelineOpened = false;
    /**
     * Fetch callbacks still outstanding; counted down by onDataFetchedUI, and the app opens when
     * it reaches zero or below.
     */
    private int fetches = 0;
    /**
     * Denominator for the loading bar ratio; fixed when login succeeds, while fetches may be
     * raised above it.
     */
    private int totalFetches = 0;
    private boolean ftueFetched = false;
    /**
     * Shared by the error and connection dialogs, so whichever is showing blocks the other for the
     * life of this instance.
     */
    private boolean errorDialogShowing = false;
    private boolean updateDialogShown = false;
    /**
     * Set when OpenLifeline runs while the app is in the background; onResume then repeats the
     * open.
     */
    private boolean appLoadedInBackground = false;
    private final Handler timeoutHandler = new Handler();
    private Handler loadingTextHandler = null;
    /**
     * Login timeout in milliseconds for timeoutHandler.postDelayed, so 60 seconds.
     */
    private final int maxWaitTime = 60000;
    /**
     * Read from the launching intent (default -1) and forwarded unchanged to MainMenu.
     */
    private int chapterID = -1;
    /**
     * Last action and data taken from a notification payload, attached to the MainMenu intent only
     * when action is non-null.
     */
    private String action = null;
    private String data = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        noInitialization = true;
        super.onCreate(savedInstanceState);
        // Hide navigation and status bar
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // Reset here because a dialog button calls recreate(), and loading must be able to show a
        // dialog again in the new instance.
        errorDialogShowing = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        GameManager.getInstance().setCurrentGameScreen(GameManager.LIBRARY_SPLASH);
        tempSavedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_splash_library);
        // The emulator and low-space branches show dialogs with no buttons that cannot be
        // cancelled, and nothing else in onCreate runs, so loading never starts.
        if(Utils.isEmulator()) {
            showEmulatorDialog();
        } else if(!hasFreeSpace()) {
            showNeedMoreSpaceDialog();
        } else {
            // Observers are only registered on the normal path; onDestroy removes them again.
            if(NSNotificationCenter.defaultCenter() != null) {
                NSNotificationCenter.defaultCenter().addObserver(this, "onNetworkStateChange", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
                NSNotificationCenter.defaultCenter().addObserver(this, "onNetworkEstablished", "NETWORK_CONNECTION_ESTABLISHED", null);
            }
            if(!isOnline()) {
                showConnectionDialog();
            } else {
                // Loading only starts when online; otherwise the connection dialog's Try again
                // button recreates the activity and these checks run again.
                chapterID = getIntent().getIntExtra("chapterID", -1);
                initialize(tempSavedInstanceState);
                beginLoadingProcess(tempSavedInstanceState);
                LocalNotificationManager.cancelAll(getApplicationContext());
                LocalNotificationManager.scheduleInProgressAdDelays(getApplicationContext());

                // Each online start increases the stored session count by one, including starts
                // caused by recreate(); the value is also kept in the static
                // Utils.numberOfSessions.
                Utils.numberOfSessions = PlayerSettings.readInt(this, "NUMBER_OF_SESSIONS", 0);
                Utils.numberOfSessions++;
                PlayerSettings.writeInt(this, "NUMBER_OF_SESSIONS", Utils.numberOfSessions);

                // Starts the once-a-second loading text animation, which keeps reposting itself
                // until onDestroy clears its handler.
                updateLoadingText();
            }
        }
    }

    private void beginLoadingProcess(final Bundle savedInstanceState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Connectivity is checked again here because this method is also re-entered from
                // the Rave error and permission paths.
                if (!isOnline()) {
                    Log.d(TAG, "No internet connection detected, don't wait for lifeline login");
                    showConnectionDialog();
                } else {
                    // An existing login skips the timeout and observers and goes straight to the
                    // fetch stage.
                    if (PlayerService.getInstance().isLoggedIn()) {
                        // No need to wait to log in to lifeline if the user is already logged in
                        onSuccessfulLogin(null);
                    } else {
                        LibrarySplashRunnable splashRunnable = new LibrarySplashRunnable(LibrarySplashActivity.this);
                        // If no login success arrives within maxWaitTime, the runnable shows the
                        // error dialog; onSuccessfulLogin cancels it.
                        timeoutHandler.postDelayed(splashRunnable, maxWaitTime);
                        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                        if (nc != null) {
                            nc.addObserver(LibrarySplashActivity.this, "onSuccessfulLogin", "LIFELINE_LOGIN_SUCCEEDED", null);
                            nc.addObserver(LibrarySplashActivity.this, "onDataError", "LIFELINE_DATA_ERROR", null);
                            nc.addObserver(LibrarySplashActivity.this, "onRaveError", "RAVE_LOGIN_ERROR", null);
                        }

                        // Rave is already initialized, so attempt the lifeline login now
                        if (bfgManager.isInitialized() && bfgRave.sharedInstance().isRaveInitialized()) {
                            retryLogin();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void handlePushNotificationPayload(NSNotification notification) {
        super.handlePushNotificationPayload(notification);
        Bundle notificationBundle = (Bundle) notification.getObject();
        // Only an action is required; data may be null and is stored as-is.
        String action = notificationBundle.getString("action");
        if (action != null) {
            String data = notificationBundle.getString("data");
            handleAction(action, data);
        }
    }

    @Override
    public void handleNotificationPlacementPayload(NSNotification notification) {
        super.handleNotificationPlacementPayload(notification);
        try {
            String payload = (String) notification.getObject();
            JSONObject obj = new JSONObject(payload);
            if (obj.has("action")) {
                // getString throws JSONException when "data" is absent; the catch then drops the
                // whole action, as it does for a non-String payload.
                handleAction(obj.getString("action"), obj.getString("data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didReceiveDeferredDeepLink(String deepLink, String error, int providerId, long timeSinceLaunchInMillis) {
        // Deferred deep links are only logged and do not set action or data.
        Log.d(TAG, "Deeplink string: " + deepLink);
        Log.d(TAG, "Deeplink error: " + error);
        Log.d(TAG, "Deeplink providerId: " + Integer.toString(providerId));
    }

    private void handleAction(String action, String data) {
        // Only stores the values; a later payload replaces an earlier one, and they are used when
        // OpenLifeline builds the MainMenu intent.
        this.action = action;
        this.data = data;
    }

    public void onSuccessfulLogin(NSNotification notification) {
        // Cancels the pending login timeout, since login has succeeded or was already done.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (!lifelineOpened) {
            // These observers drive the fetch countdown and freebies refresh for the rest of
            // loading.
            NSNotificationCenter.defaultCenter().addObserver(this, "onDataFetched", "LIFELINE_DATA_FETCHED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "onGamebooksFetched", "GAMEBOOKS_FETCHED", null);

            ServerConfigManager.getInstance().fetchServerInfo(getApplicationContext());
            int numFetches = PlayerService.getInstance().updatePlayerGamebookData(getApplicationContext());

            LottieAnimationView loadingBar = (LottieAnimationView)findViewById(R.id.lottie_anim_view);
            if (loadingBar != null) {
                loadingBar.setProgress(0.1f);
            }

            // One more than updatePlayerGamebookData reports is expected, e.g. 3 reported gives
            // totalFetches 4 and fetches 4.
            totalFetches = numFetches + 1;
            fetches = totalFetches;
            // Check whether the FTUE has been completed
            if (!FtueManager.getInstance().isCompletedFtueFlagSet(getApplicationContext())) {
                ftueFetched = false;

                FtueManager.getInstance().checkFtueCompleted(getApplicationContext());
                fetches++;
            } else {
                FtueManager.getInstance().clientFtueCompleted();
            }
        }
    }

    /**
     * Only refreshes the freebies cache; it does not count toward fetches.
     */
    public void onGamebooksFetched(NSNotification notification) {
        FreebieMenu.updateFreebiesCache(this);
    }

    public void onDataFetched(final NSNotification notification) {
        // Hops to the UI thread because the handler updates views and may show dialogs or open the
        // app.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDataFetchedUI(notification);
            }
        });
    }

    public void onDataFetchedUI(NSNotification notification) {
        if (!lifelineOpened) {
            // Example with totalFetches 4 and fetches 4: the first callback leaves 3, giving
            // progress 1 - 3/4 = 0.25; the fourth leaves 0, giving 1.0 and triggering the final
            // step.
            fetches--;
            float progress = 1.0f - ((float)fetches / (float)totalFetches);

            LottieAnimationView loadingBar = (LottieAnimationView)findViewById(R.id.lottie_anim_view);
            if (loadingBar != null) {
                loadingBar.setProgress(progress);
            }

            // Uses <= rather than == so extra callbacks after zero do not skip the final step,
            // though lifelineOpened stops them once the app opens.
            if (fetches <= 0) {
                // A result of -1 from Utils.compareVersions for the fixed "1.2.1" against the
                // server's current app version shows the update dialog instead of opening the app.
                if (Utils.compareVersions("1.2.1", ServerConfigManager.getInstance().getCurrentAppVersion()) == -1) {
                    showUpdateDialog();
                } else if (!FtueManager.getInstance().isPlayerHasCompletedFtue()) {
                    startContextualFtue();
                } else {
                    OpenLifeline(null);
                }
            }
        }
    }

    private void startContextualFtue() {
        ContextualFtueManager.getInstance().initialize(this);
        // Marked as completed before opening, so later checks of isPlayerHasCompletedFtue take the
        // normal path.
        FtueManager.getInstance().setHasCompletedFtue(true);
        OpenLifeline(null);
    }

    public void onFtueABTestFetched(NSNotification notification) {
        startContextualFtue();
    }

    private void fetchFtueGamebook() {
        // Once a bundle callback has set ftueFetched, the app opens directly without fetching
        // again.
        if (ftueFetched) {
            OpenLifeline(null);
        } else {
            // Looks up chapter index 1 of the "ftue" game; a null result cannot be played and ends
            // in the error dialog.
            GameBook book = GameBookService.getInstance().getGamebookByGameAndChapterIndex("ftue", 1);

            if (book == null) {
                // FTUE gamebook is missing, so the FTUE cannot be played
                Log.e(TAG, "FTUE gamebook could not be found, show error dialog and restart?");
                showErrorDialog();
            } else {
                // Bundle size is chosen from the screen density, and both the chapter and the book
                // bundle are checked, each adding one expected fetch.
                String size = ContentManager.getInstance().getSizeForDensity(getResources().getDisplayMetrics().density);
                StoryBundleService.getInstance(getApplicationContext()).checkCacheVersion(book.getChapterID(), book.getChapterKey(), size, PlayerService.getInstance().getLoginToken(), "chapter", this, ServerConfigManager.getInstance().getCDNUrl());
                fetches++;
                StoryBundleService.getInstance(getApplicationContext()).checkCacheVersion(book.getGameBookID(), book.getName(), size, PlayerService.getInstance().getLoginToken(), "book", this, ServerConfigManager.getInstance().getCDNUrl());
                fetches++;
            }
        }
    }

    private void openStoreToUpdate() {
        if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("google")) {
            final Uri uri = Uri.parse("market://details?id=" + getPackageName());
            final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // When no app handles the URI, the exception is swallowed and the tap does nothing,
            // leaving the dialog dismissed.
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // Google Play store not available
            }
        } else {
            final Uri uri = Uri.parse("amzn://apps/android?p=" + getPackageName());
            final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // Amazon App Store not available
            }
        }
    }

    public void onDataError(final NSNotification notification) {
        // Moves to the UI thread before showing a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDataErrorUI(notification);
            }
        });
    }

    public void onDataErrorUI(NSNotification notification) {
        Log.e(TAG, "RAVE data error on initial load");
        if (!errorDialogShowing) {
            Log.d(TAG, "Data error notification received from Rave");
            showErrorDialog();
        }
    }

    public void onRaveError(final NSNotification notification) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRaveErrorUI(notification);
            }
        });
    }

    public void onRaveErrorUI(NSNotification notification) {
        Log.e(TAG, "RAVE data error on initial load");
        if (!errorDialogShowing) {
            Log.d(TAG, "Data error notification received from Rave");
            // A player who is already logged in restarts loading from the fetch stage; otherwise
            // the login is tried again.
            if(PlayerService.getInstance().isLoggedIn()) {
                beginLoadingProcess(tempSavedInstanceState);
            } else {
                retryLogin();
            }
        }
    }

    /**
     * Shown at most once per activity instance and never while finishing. Pressing OK recreates
     * the activity.
     */
    private void showErrorDialog() {
        // Shares errorDialogShowing with showConnectionDialog, so neither appears while the other
        // is showing.
        if(!errorDialogShowing && !isFinishing()) {
            errorDialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.library_load_error_messge).setTitle(R.string.library_load_error_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    recreate();
                }
            });
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showUpdateDialog() {
        // onResume clears updateDialogShown before calling this, so the dialog comes back each
        // time the activity resumes while the version check still holds, for example after
        // returning from the store.
        if(!updateDialogShown && !isFinishing()) {
            updateDialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.update_app).setTitle(R.string.update_app_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openStoreToUpdate();
                }
            });
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showConnectionDialog() {
        // Unlike showErrorDialog, this does not check isFinishing.
        if(!errorDialogShowing) {
            errorDialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.connection_required_message).setTitle(R.string.connection_required_title);
            builder.setPositiveButton(R.string.try_again,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    recreate();
                }
            });
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Receives Action.DataLoaded from the bus only while the activity is resumed, since it is
     * registered in onResume and unregistered in onPause; it is also called directly with null.
     */
    @Subscribe
    public void OpenLifeline(final Action.DataLoaded event) {
        // isAppWentToBg and policyShowing are base-class state; the background case is deferred
        // until onResume.
        if(isAppWentToBg) {
            appLoadedInBackground = true;
        } else if(policyShowing) {
            Log.d(TAG, "Policy is showing so don't load into the game yet");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OpenLifeline(event);
                }
            }, 300);
        } else {
            LottieAnimationView loadingBar = (LottieAnimationView)findViewById(R.id.lottie_anim_view);
            if (loadingBar != null) {
                loadingBar.setProgress(1.0f);
            }

            // lifelineOpened is set before the thread starts, so the several paths that reach here
            // launch MainMenu only once.
            if (!lifelineOpened) {
                lifelineOpened = true;
                Thread background = new Thread() {
                    public void run() {
                        try {
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            Intent i = new Intent(getBaseContext(), MainMenu.class);
                            i.putExtra("chapterID", chapterID);
                            if (action != null) {
                                i.putExtra("action", action);
                                i.putExtra("data", data);
                            }
                            // Starts MainMenu in a new task, clearing activities above it or
                            // bringing an existing one to the front, then finishes this screen;
                            // any exception is ignored.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                            startActivity(i);
                            finish();
                        } catch (Exception ignored) {
                        }
                    }
                };
                background.start();
            }
        }
    }

    /**
     * Removes the animated views and image from the splash layout while the activity is destroyed.
     */
    private void cleanUp() {
        LottieAnimationView lottieGalaxySpin = (LottieAnimationView)findViewById(R.id.lottie_galaxy_spin);
        LottieAnimationView lottieAnimView = (LottieAnimationView)findViewById(R.id.lottie_anim_view);
        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        ViewGroup librarySplashView = (ViewGroup) findViewById(R.id.library_splash_view);
        librarySplashView.removeView(lottieAnimView);
        librarySplashView.removeView(lottieGalaxySpin);
        librarySplashView.removeView(imageView2);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // Same version check as the end of loading, so an outdated app shows the update dialog on
        // every resume.
        if (Utils.compareVersions("1.2.1", ServerConfigManager.getInstance().getCurrentAppVersion()) == -1) {
            updateDialogShown = false;
            showUpdateDialog();
        }
        // Completes an open that was deferred while the app was in the background.
        if(appLoadedInBackground) {
            appLoadedInBackground = false;
            OpenLifeline(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the login timeout and loading text callbacks so none run after destruction.
        if(timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if(loadingTextHandler != null) {
            loadingTextHandler.removeCallbacksAndMessages(null);
        }
        cleanUp();
        // Removes this instance's notification observers, including when it is destroyed through
        // recreate() from a dialog.
        if(NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().removeObserver(this);
        }
    }

    /**
     * Returns true when write storage permission is already granted; otherwise it shows a prompt
     * and returns false, and loading continues from one of the prompt's buttons.
     */
    private boolean checkPermissions() {
        boolean hasPermission = false;
        boolean requestPermission = ContextCompat.checkSelfPermission(getApplicationContext(),  android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
        if(requestPermission) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.permissions_alert_message);
            // Declining still initializes and begins loading, just without the permission.
            builder.setNegativeButton(R.string.permissions_alert_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    initialize(tempSavedInstanceState);
                    beginLoadingProcess(tempSavedInstanceState);
                }
            });
            final Activity activity = this;
            // Request code 101 is answered in onRequestPermissionsResult.
            builder.setPositiveButton(R.string.permissions_alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            });
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Loading proceeds whatever the grant results are.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "Request code: " + requestCode);
        initialize(tempSavedInstanceState);
        beginLoadingProcess(tempSavedInstanceState);
    }

    @Override
    public boolean isOnline() {
        ConnectivityManager cm =  (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "ON STOP CALLED");
    }

    private void retryLogin() {
        String raveID = bfgRave.sharedInstance().currentRaveId();
        // Without a Rave ID no login can be attempted, so the error dialog is shown instead.
        if (raveID != null) {
            PlayerService.getInstance().setRaveID(raveID);
            PlayerService.getInstance().attemptToLogIn(this);
        } else {
            showErrorDialog();
        }
    }

    @Override
    public void bundleDownloadStarted(String type) {
        // Not used
    }

    @Override
    public void bundleDownloadCompleted(String type) {
        // A finished bundle counts as one data fetch in the countdown.
        ftueFetched = true;
        onDataFetched(null);
    }

    @Override
    public void bundleDownloadError(String type) {
        // Also set on error, so a later fetchFtueGamebook call opens the app instead of
        // downloading again.
        ftueFetched = true;
        showErrorDialog();
    }

    @Override
    public void bundleDownloadProgress(int progress) {
        // Not used
    }

    /**
     * A restored connection shows the error dialog, unless one is already up, and its OK recreates
     * the activity to restart loading.
     */
    public void onNetworkEstablished(NSNotification notification) {
        showErrorDialog();
    }

    public void showEmulatorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.emulator_app).setTitle(R.string.emulator_app_title);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showNeedMoreSpaceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.insufficient_space).setTitle(R.string.insufficient_space_title);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Loading needs Utils.getAvailableMemory to report at least 100000.
     */
    public boolean hasFreeSpace() {
        long availableSpace = Utils.getAvailableMemory();
        return availableSpace >= 100000L;
    }

    private void updateLoadingText() {
        TextView loadingText = (TextView) findViewById(R.id.loading_text);
        if(loadingText != null) {
            // Cycles "loading" → "loading." → "loading.." → "loading..." → "loading"; any other
            // text is left unchanged, but the reposting continues.
            String text = loadingText.getText().toString();
            if("loading...".equals(text)) {
                loadingText.setText("loading");
            } else if("loading".equals(text)) {
                loadingText.setText("loading.");
            } else if("loading.".equals(text)) {
                loadingText.setText("loading..");
            } else if("loading..".equals(text)) {
                loadingText.setText("loading...");
            }
        }

        // Only one callback is pending at a time, since each run posts the next, so the field
        // always holds the handler that onDestroy must clear.
        loadingTextHandler = new Handler();
        loadingTextHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLoadingText();
            }
        }, 1000);
    }

    /**
     * Holds the activity through a WeakReference so a pending delayed post does not keep a
     * destroyed activity alive; it shows the error dialog only if the activity is still reachable.
     */
    public static class SplashRunnable implements Runnable {

        final WeakReference<LibrarySplashActivity> splashActivityWeakReference;

        public SplashRunnable(LibrarySplashActivity activity) {
            this.splashActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if(splashActivityWeakReference != null && splashActivityWeakReference.get() != null) {
                splashActivityWeakReference.get().showErrorDialog();
            }
        }
    }

    /**
     * Posted as the login timeout; the WeakReference lets a destroyed activity be collected, and
     * the error dialog is shown only while it is still reachable.
     */
    public static class LibrarySplashRunnable implements Runnable {
        final WeakReference<LibrarySplashActivity> splashActivityWeakReference;

        public LibrarySplashRunnable(LibrarySplashActivity activity) {
            this.splashActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if(splashActivityWeakReference != null && splashActivityWeakReference.get() != null) {
                splashActivityWeakReference.get().showErrorDialog();
            }
        }
    }
}
