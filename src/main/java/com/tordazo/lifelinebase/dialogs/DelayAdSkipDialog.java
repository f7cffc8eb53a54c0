package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordazo.lifelinebase.AnswersLogger;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.GameBookService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.TaxonomyService;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.VungleManager;
import com.tordazo.lifelinebase.bfgActivity;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelinebase.utils.LocalNotificationManager;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.FileCache;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.ServerInterface;
import com.vungle.publisher.VungleAdEventListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Dialog for delay screens
 */
public class DelayAdSkipDialog extends DialogFragment {

    @BindView(R.id.ad_time_remaining)       TextView timeRemaining;
    @BindView(R.id.delay_progress_bar)      ProgressBar progressBar;
    @BindView(R.id.clock_icon)              ImageView clockIcon;
    @BindView(R.id.ad_button_text)          TextView adButtonText;
    @BindView(R.id.icon_arrow)              ImageView iconArrow;
    @BindView(R.id.icon_movie)              ImageView iconMovie;
    @BindView(R.id.ad_button)               LinearLayout adButton;
    @BindView(R.id.recommendation_button)   LinearLayout recommendationButton;
    @BindView(R.id.wait_button)             LinearLayout waitButton;
    @BindView(R.id.return_text)             TextView returnText;
    @BindView(R.id.progress_bar_container)  RelativeLayout progressBarContainer;

    ImageButton playButton;
    private String delayGame;
    public String getDelayGame() {
        return delayGame;
    }

    public void setDelayGame(String delayGame) {
        this.delayGame = delayGame;
    }
    private String getGameID(){
        String result = "unknown";
        String gamekey = GameManager.getInstance().getGameChapterKey();
        if (gamekey != null) {
            GameBook gamebook = GameBookService.getInstance().getGamebookByChapterKey(gamekey);
            if (gamebook != null) {
                result = Integer.toString(gamebook.getGameBookID());
            }
        }
        return result;
    }
    /**
     * Length of the current delay
     */
    private long delayLength = 0;
    public long getDelayLength() {
        return delayLength;
    }
    public void setDelayLength(long delayLength) {
        this.delayLength = delayLength;
    }

    /**
     * Length of time so far elapsed on the current delay
     */
    private long currentDelayElapsed = 0;

    /**
     * Start time of current delay
     */
    private long startTime = 0;

    /**
     * Dialog logger
     */
    private final Logger logger = new AnswersLogger();

    /**
     * Update runnable run by the handler
     */
    private Runnable runnable;

    /**
     * Repeating handler object that changes the time
     */
    private Handler handler;

    /**
     * Activity on which this dialog was launched
     */
    private WeakReference<bfgActivity> storyActivity;

    private boolean readyButtonDisplayed = false;

    private boolean watchingAd = false;

    private boolean buttonsHidden = false;

    private boolean adWatchedSuccessfully = false;

    /**
     * Holds a JSON map from chapter ID to the absolute end time of that chapter's delay, in
     * milliseconds.
     */
    private static final String adDelayNotificationFilename = "ad_delays.json";

    /**
     * Stores currently queued ad delays
     */
    private static HashMap<Integer, Long> adDelayInProgressMap = new HashMap<>();

    /**
     * Creates the Skip Dialog
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Dialog adSkipDialog = new Dialog(getActivity(), R.style.PopupDialog);
        adSkipDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_ad_delay_skip, null, false);
        adSkipDialog.setTitle(null);
        adSkipDialog.setContentView(v);
        // The @BindView fields stay null until this bind runs, so every view access below must
        // come after it.
        ButterKnife.bind(this, adSkipDialog.getWindow().getDecorView());
        setCancelable(true);

        ButtonEffect.pressEffect(adButton);
        ButtonEffect.pressEffect(waitButton);
        ButtonEffect.pressEffect(recommendationButton);

        // Pull some recommended product information from the server for the current book.
        GameBook current = GameBookService.getInstance().getCurrentGamebook();
        if (current != null) {
            getRecommendedBooks(current.getGameBookID());
        }

        // Begin loading the ad in anticipation of the user request
        VungleManager.getInstance(this.getActivity()).loadAd("VUNGLE_SKIP_DELAY_PLACEMENT_ID");

        // Setup properties
        startTime = System.currentTimeMillis();
        currentDelayElapsed = 0;
        readyButtonDisplayed = false;
        watchingAd = false;
        progressBar.setProgress(0);
        // The progress bar and the countdown text both read the wall clock, so they stay in step.
        this.runnable = new Runnable() {
            private long time = 0;

            @Override
            public void run() {

                currentDelayElapsed = System.currentTimeMillis() - startTime;
                // Determine progress bar progress
                float progress = (float)currentDelayElapsed / (float) delayLength * 100.0f;
                // Round to a max of 100%
                progress = Math.min(progress, 100.0f);
                progressBar.setProgress((int) progress);

                // Determine time left in the current delay
                updateTimeRemaining(true);

                // Re-posting itself keeps the tick going every second. Only the removeCallbacks in
                // onDismiss stops it.
                handler.postDelayed(this, 1000);
            }
        };

        handler = new Handler();
        handler.postDelayed(runnable, 1000);
        // Passing false sets the initial countdown text without running the button state logic.
        updateTimeRemaining(false);
        // This resets readyButtonDisplayed. Since buttonsHidden starts false, the layout's own
        // visibility and text are left as they are.
        showWatchAdButton();

        // Play sound of opening
        AudioEngine.sharedInstance(getContext()).playSound(R.raw.menuopen, getContext());

        // Send notification to disable the buttons
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName("DISABLE_BUTTONS", null);
            // Paired with the ENABLE_BUTTONS notification, which is posted only once the ready
            // button appears.
            nc.postNotification(notification, 0);
        }
        return adSkipDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Play sound of closing
        if (getContext() != null)AudioEngine.sharedInstance(getContext()).playSound(R.raw.menuclose, getContext());
        super.onDismiss(dialog);
        // Stops the tick. Otherwise the runnable would keep touching views after the dialog is
        // gone.
        handler.removeCallbacks(runnable);
    }

    /**
     * On pause we will schedule a notification to trigger to tap the player on progress back
     * into the app.
     */
    @Override
    public void onPause() {
        super.onPause();
        scheduleNotification();
    }

    /**
     * Schedules a notification to fire for an amount of time equal to the amount of delay time
     * remaining. The end time of the delay is recorded so it can be resumed if the user comes
     * back into the app.
     */
    private void scheduleNotification() {
        // onPause can run after the fragment has detached, and the notification and file write
        // both need a Context.
        if (getContext() == null) {
            return;
        }
        // If there's no need to notify, don't.
        if (adWatchedSuccessfully)      return; // Once an ad is watched, there's no point in scheduling a notification
        if (readyButtonDisplayed)       return; // The wait is over, no point in scheduling a notification
        if (watchingAd)                 return; // If the ad is playing, no point in scheduling a notification

        long currentTime = System.currentTimeMillis();
        // Uses the wall clock, so time spent in the background counts toward the delay.
        long elapsedTime = currentTime - startTime;
        long delayRemaining = delayLength - elapsedTime;
        if (delayRemaining > 0 ) {
            int chapterID = GameManager.getInstance().getCurrentChapterID();
            LocalNotificationManager.scheduleAdDelayNotification(getContext(), delayRemaining, chapterID);
            // Record the ending time of the delay so it can be resumed
            // at the same elapsed place a user left off at
            adDelayInProgressMap.put(chapterID, startTime + delayLength);
            saveAdDelaysInProgress(getContext());
        }
    }

    @OnClick(R.id.ad_button)
    public void playAdButton(View v) {
        // The same button first plays the ad and, once the wait is over, continues the story.
        if (readyButtonDisplayed) {
            continueButton(v);
        } else {
            playAd(v);
        }
    }

    /**
     * Plays the delay skip ad
     */
    private void playAd(View v) {
        // Track that the ad got tapped
        TaxonomyService.logAdDelay(getActivity(), "watch");

        int buttonTapID = UiAudioHelper.sharedInstance().getSettingsAudio(GameManager.getInstance().getGame());
        Activity activity = getActivity();
        if (activity != null) {
            AudioEngine.sharedInstance(getActivity().getApplicationContext()).playSound(buttonTapID, getActivity().getApplicationContext());
        }
        // Set before playback starts, so an onPause caused by the ad screen does not schedule a
        // notification.
        watchingAd = true;
        // Just try to display the ad; Vungle reports whether or not it worked.
        VungleManager vm = VungleManager.getInstance(activity);
        // The manager is shared, so other listeners are cleared to make this dialog's listener the
        // only one receiving events for this playback.
        vm.clearListeners();
        vm.addListener(vungleListener); // Listener collapses the delay and dismisses the dialog
        vm.playAd("VUNGLE_SKIP_DELAY_PLACEMENT_ID");
    }

    /**
     * Updates the text view with the new time
     */
    private void updateTimeRemaining(boolean updateUI) {
        // Determine time left in the current delay
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - startTime;
        // Integer division truncates. For example, 3725999 ms left becomes 3725 s, shown as
        // 01:02:05. The value reaches 0 once fewer than 1000 ms remain.
        long delayLengthSeconds = (delayLength - elapsedTime) / 1000;

        // Don't go negative
        delayLengthSeconds = (delayLengthSeconds < 0) ? 0 : delayLengthSeconds;
        String delayString = String.format("%02d:%02d:%02d",
                delayLengthSeconds / 3600,
                (delayLengthSeconds % 3600) / 60,
                (delayLengthSeconds % 60));
        timeRemaining.setText(delayString);
        if (updateUI)       updateUi(delayLengthSeconds);
    }

    private void updateUi(long delayLengthSeconds) {
        // The zero check comes first, so the ready state is shown even while offline.
        if (delayLengthSeconds == 0) {
            // We're at 0, just show the ready button
            displayReadyButton();
        } else if (!isOnline()){
            hideButtons();
        } else {
            // Restores the ad and wait buttons only if going offline had hidden them.
            if (buttonsHidden) {
                showWatchAdButton();
            }
        }
    }

    public static boolean isDelayAdAvailable(Activity activity) {
        return VungleManager.getInstance(activity).isAdPlayable("VUNGLE_SKIP_DELAY_PLACEMENT_ID");
    }

    public static void loadDelayAd(Activity activity) {
        VungleManager.getInstance(activity).loadAd("VUNGLE_SKIP_DELAY_PLACEMENT_ID");
    }


    /**
     * Returns true if we're online, else false
     */
    private boolean isOnline() {
        // With no attached activity this reports offline.
        boolean result = false;
        Activity activity = getActivity();
        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            result = (netInfo != null && netInfo.isConnectedOrConnecting());
        }
        return result;
    }


    /**
     * Displays the ready button
     */
    private void displayReadyButton() {
        if (!readyButtonDisplayed) {
            readyButtonDisplayed = true;
            // Clearing the flag first lets hideButtons run even if an earlier offline state
            // already hid the buttons. It also switches the ad button to the "Jump back in" state.
            buttonsHidden = false;
            hideButtons();
            // Send notification to enable the buttons
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if (nc != null) {
                NSNotification notification  = NSNotification.notificationWithName("ENABLE_BUTTONS", null);
                nc.postNotification(notification, 0);
            }

            // Remove the ad pauses from disk
            adDelayInProgressMap.remove(GameManager.getInstance().getCurrentChapterID());
            saveAdDelaysInProgress(getContext());
        }
    }

    private void hideButtons() {
        // This guard makes repeated calls from the one-second tick do nothing after the first.
        if (!buttonsHidden) {
            buttonsHidden = true;
            recommendationButton.setVisibility(View.INVISIBLE);
            waitButton.setVisibility(View.INVISIBLE);
            iconArrow.setVisibility(View.INVISIBLE);
            iconMovie.setVisibility(View.INVISIBLE);
            if (readyButtonDisplayed) {
                returnText.setText("The wait is over.");
                adButtonText.setText("Jump back in");
            }
            progressBarContainer.setVisibility(View.GONE);
        }
    }

    private void showWatchAdButton() {
        readyButtonDisplayed = false;
        if (buttonsHidden) {
            buttonsHidden = false;
            recommendationButton.setVisibility(View.VISIBLE);
            waitButton.setVisibility(View.VISIBLE);
            iconArrow.setVisibility(View.VISIBLE);
            iconMovie.setVisibility(View.VISIBLE);
            returnText.setText("Your story will return after the break.");
            adButtonText.setText("Skip the wait!");
            progressBarContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the delay and displays the ready button
     */
    private void collapseDelayDisplayReadyButton() {
        // Load up the delay
        if (storyActivity == null || storyActivity.get() == null) {
            // Falls back to the hosting activity when setActivity was not called or the reference
            // was cleared. The hosting activity must be a bfgActivity, or the cast throws.
            storyActivity = new WeakReference<>((bfgActivity) getActivity());
        }
        EngineManager.getInstance(storyActivity.get()).collapseLastDelay();
        displayReadyButton();
    }

    private String getGame() {
        // A game set through setDelayGame takes priority over the game in GameManager.
        String game = delayGame;
        if (game == null) {
            game = GameManager.getInstance().getGame();
        }
        return game;
    }

    public void setActivity(bfgActivity activity) {
        storyActivity = new WeakReference<>(activity);
    }

    @OnClick(R.id.wait_button)
    public void waitButtonClicked(View v) {
        // Track that the wait button got tapped
        TaxonomyService.logAdDelay(getActivity(), "wait");

        int buttonTapID = UiAudioHelper.sharedInstance().getSettingsAudio(GameManager.getInstance().getGame());
        if (getActivity() != null) {
            AudioEngine.sharedInstance(getActivity().getApplicationContext()).playSound(buttonTapID, getActivity().getApplicationContext());
        }
        dismiss();
    }

    private void continueButton(View v) {
        // Track that the continue button got tapped
        TaxonomyService.logAdDelay(getActivity(), "wait");

        int buttonTapID = UiAudioHelper.sharedInstance().getSettingsAudio(GameManager.getInstance().getGame());
        if (getActivity() != null) {
            AudioEngine.sharedInstance(getActivity().getApplicationContext()).playSound(buttonTapID, getActivity().getApplicationContext());
        }
        // Do the behaviour of the delay screen
        if (storyActivity == null || storyActivity.get() == null) {
            storyActivity = new WeakReference<bfgActivity>((bfgActivity) getActivity());
        }
        // The sequence is updated before dismissing so the story advances past the finished delay.
        storyActivity.get().onSequenceUpdate(null);
        dismiss();
    }

    /**
     * Listener that handles user interaction with the vungle ad
     */
    private final VungleAdEventListener vungleListener = new VungleAdEventListener() {

        @Override
        public void onAdEnd(@NonNull String placement, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            Log.d("Vungle", "Ad ended. Was successful view? " + wasSuccessfulView);
            VungleManager.getInstance(storyActivity.get()).setIsAdPlaying(false);
            watchingAd = false;
            String gameID = getGameID();

            // A click on the call to action counts as a watched ad, just like a completed view.
            if (wasSuccessfulView || wasCallToActionClicked) {
                // Expire the timer
                bfgActivity activity = storyActivity.get();
                if (activity == null) {
                    Log.e("DelayAdSkipDialog","Story activity is coming back as null");
                } else {
                    // Track with bigfishgames and current game that an ad was watched
                    bfgGameReporting.sharedInstance().logRewardedVideoSeenWithProvider("vungle", gameID);
                    // Collapse the delay and update the screen
                    EngineManager.getInstance(activity).collapseLastDelay();
                    // Force the screen to update
                    activity.onSequenceUpdate(null);

                    // Remove the ad pauses from disk
                    adDelayInProgressMap.remove(GameManager.getInstance().getCurrentChapterID());
                    saveAdDelaysInProgress(getContext());

                    // Mark success
                    adWatchedSuccessfully = true;
                    // Dismiss the dialog
                    dismissAllowingStateLoss();
                }
            }
            // If they didn't watch the ad, do nothing and let them see the timer still
        }

        @Override
        public void onAdStart(@NonNull String placement) {
            Log.d("Vungle", "Ad started");
            VungleManager.getInstance(storyActivity.get()).setIsAdPlaying(true);
        }

        @Override
        public void onUnableToPlayAd(@NonNull String placement, String reason) {
            watchingAd = false;
        }

        @Override
        public void onAdAvailabilityUpdate(@NonNull String placement, boolean isAdAvailable) {
        }
    };

    /**
     * Gets the most recently published gamebook from recommendations for the game with bookID
     */
    private void getRecommendedBooks(int bookID) {
        // The request is asynchronous. Until a response or error arrives, the recommendation
        // button keeps its layout state and has no click listener.
        LLRequestQueue queue = LLRequestQueue.getInstance(getContext());

        final String url = ServerInterface.createServerUrl("product_page/related/" + bookID);
        LLStringRequest requestRecommended = new LLStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseRecommendation(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("EOCShareScreen", "Error when requesting product details");
                error.printStackTrace();
                setupRecommendation(0);
            }
        });
        queue.addToRequestQueue(requestRecommended);
    }

    /**
     * Picks the recommended book with the most recent publication date and sets up the button
     */
    private void parseRecommendation(String response) {
        // Parse out the recommendation with the most recent publication date
        int bookID = 0;
        Date mostRecent = null;
        try {
            JSONArray json = new JSONArray(response);
            for (int i=0;i<json.length();i++) {
                int recommendedBookID = json.getJSONObject(i).getInt("gamebook_id");
                Date mostRecentForBook = GameBookService.getInstance().getMostRecentPublishedDate(recommendedBookID);
                // Books with no published date are skipped. The strict before() keeps the earlier
                // entry when two dates are equal.
                if (mostRecentForBook != null && (mostRecent == null || mostRecent.before(mostRecentForBook))) {
                    mostRecent = mostRecentForBook;
                    bookID = recommendedBookID;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupRecommendation(bookID);
    }

    /**
     * Sets up the recommendation button tapability
     */
    private void setupRecommendation(final int bookID) {
        // If no recommendation was found, hide the button
        if (bookID == 0) {
            recommendationButton.setVisibility(View.GONE);
        } else {
            GameBook book = GameBookService.getInstance().getGamebookForGamebookID(bookID);
            if (book != null) {
                recommendationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Change games
                        TaxonomyService.logAdDelay(getActivity(), "recommendation");

                        // Send notification that shuts down the game
                        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                        if (nc != null) {
                            // The chosen gamebook ID travels as the notification payload.
                            NSNotification notification  = NSNotification.notificationWithName("SHUTDOWN_GAME", bookID);
                            nc.postNotification(notification, 0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the map of ad delays in the current notification. Key is the chapterID, value is the end time at
     * which to stop the delay from counting. (start time + length)
     */
    public static HashMap<Integer, Long> getAdDelaysInProgress(Context context) {
        // Reads from disk only when the map is empty. The caller receives the shared static map
        // itself, so changes to it affect this class.
        if (adDelayInProgressMap.isEmpty()) {
            loadAdDelaysInProgress(context);
        }
        return adDelayInProgressMap;
    }

    /**
     * Loads the ad pauses from disk
     */
    public static void loadAdDelaysInProgress(Context context) {
        Gson gson = new Gson();
        try {
            String variableString = (String) FileCache.readObject(context, adDelayNotificationFilename);
            // Gson writes map keys as JSON strings. The TypeToken is what turns them back into
            // Integer keys and Long values.
            Type type = new TypeToken<HashMap<Integer, Long>>(){}.getType();
            adDelayInProgressMap = gson.fromJson(variableString, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the ad delays to disk
     */
    public static void saveAdDelaysInProgress(Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(adDelayInProgressMap);
        try {
            // Write failures are swallowed, so the on-disk copy can fall behind the in-memory map
            // without any signal.
            FileCache.writeObject(context, adDelayNotificationFilename, json);
        } catch (Exception e) {
        }
    }

}
