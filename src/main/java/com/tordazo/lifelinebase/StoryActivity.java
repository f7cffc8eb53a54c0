/*
 * Runs the text story screen. onCreate picks a layout for the current game, starts or
 * reinitialises the engine, binds the RecyclerView adapter to uiSequence and registers for
 * notification-center events. The Otto bus delivers SequenceTopic, EngineStartedTopic and
 * GameStateChangeTopic between onResume and onPause. getCurrentSequence filters each sequence
 * update into displayable nodes, adding title, separator, spinner and end-of-chapter nodes and
 * scheduling a re-check for the next timed node, and updateUI merges the result into uiSequence. A
 * change to a tracked stat pauses the story: changes queue in statsToRender and animate one at a
 * time, and onSequenceUpdate goes on only once that queue is empty and currentStatListener is
 * null.
 */
package com.tordazo.lifelinebase;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.RequestQueue;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.bigfishgames.bfglib.bfgutils.bfgUtils;
import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;
import com.tordazo.lifelinebase.dialogs.CheckpointMenuDialog;
import com.tordazo.lifelinebase.dialogs.DebugDialog;
import com.tordazo.lifelinebase.dialogs.DialogUtil;
import com.tordazo.lifelinebase.dialogs.FullscreenPortraitVideoDialog;
import com.tordazo.lifelinebase.dialogs.GenericDialog;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.RpgStatBank;
import com.tordazo.lifelinebase.model.StatTrackingVariable;
import com.tordazo.lifelinebase.model.StoryButtonContainer;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelinebase.utils.CheckpointHudHelper;
import com.tordazo.lifelinebase.utils.ConnectionUtil;
import com.tordazo.lifelinebase.utils.LLJsonObjectRequest;
import com.tordazo.lifelinebase.utils.LocalNotificationManager;
import com.tordazo.lifelinebase.utils.TextOnlyPremiumChoiceListener;
import com.tordazo.lifelinebase.utils.TimedBonusHelper;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.ServerInterface;
import com.tordazo.lifelineengine.Utils;
import com.tordazo.lifelineengine.data.Action;
import com.tordazo.lifelineengine.data.Checkpoint;
import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.topics.EngineStartedTopic;
import com.tordazo.lifelineengine.topics.GameStateChangeTopic;
import com.tordazo.lifelineengine.topics.SequenceTopic;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Fields such as shuttingDown, settingsShown, assetsJson, purchasingProduct, performingConversion,
 * currentPremiumChoice and checkpointHudBackground are not declared here and come from bfgActivity
 * or above it. Shutdown and rewind leave this screen by starting MainMenu or SplashActivity from a
 * background thread, or by calling recreate().
 */
public class StoryActivity extends bfgActivity {
    private static final String TAG = "StoryActivity";

    /**
     * Tracks bus registration so a repeated onResume does not register twice. onPause unregisters
     * and resets it to false.
     */
    private boolean registered = false;
    /**
     * Set in onDestroy. onSequenceUpdate checks it because runnables posted with a delay to
     * mainLooperHandler can still fire after the activity is gone.
     */
    private boolean destroyed = false;
    /**
     * Stops onResume from calling startEngine a second time while an engine start requested in
     * onCreate has not finished yet. shutdownGame resets it so a later instance can start the
     * engine again.
     */
    private boolean startEngineCalled = false;

    @BindView(R.id.root_layout) RelativeLayout rootLayout;
    @BindView(R.id.frame_layout) RelativeLayout frameLayout;
    @BindView(R.id.foreground_container)
    RelativeLayout foregroundContainer;
    /**
     * Static so the runnable posted in showNotificationPrompt can check that a live activity still
     * exists before showing its dialog. onDestroy clears and nulls it.
     */
    private static WeakReference<Activity> activityReference;
    /**
     * When true, onResume makes the debug_btn view visible.
     */
    private static boolean debug = false;

    private SequenceNodeRecyclerViewAdapter mAdapter;

    /**
     * The exact list instance handed to the adapter. updateUI changes it in place on the UI
     * thread, so replacing the reference would leave the adapter showing a stale list.
     */
    private List<SequenceNode> uiSequence;

    /**
     * Last level applied by startPulseAnimation, already clamped to the range -2..10.
     */
    private int panicLevel = 0;
    /**
     * Engine game speed, set in EngineStarted as returned and in gameStateChange (type 4)
     * lowercased.
     */
    String gamespeed;
    /**
     * Set in onPause and cleared at the end of onResume. The game-name toast therefore appears
     * only when resuming after a pause, not on the first resume after onCreate.
     */
    private boolean paused = false;

    /**
     * Read from assetsJson game_ui.flatlineUI in onCreate. Every header, pulse, inhibitor and
     * background-animation method returns early while it is false.
     */
    private boolean isFlatlineUI = false;
    /**
     * True from the start of onCreate until the loading layout has been hidden, or cleared at once
     * when no loading screen is shown.
     */
    private boolean loading = false;
    /**
     * Taken from GameBookService in onCreate and may be null. onCreate logs an error in that case.
     */
    private GameBook currentBook = null;

    /**
     * onStop schedules a timed-bonus notification only while this is non-null.
     */
    private TimedBonusHelper timedBonusHelper = null;

    @BindView(R.id.my_recycler_view) RecyclerView mRecyclerView;
    RequestQueue queue;
    @BindView(R.id.library_btn) ImageButton libraryBtn;
    @BindView(R.id.settings_icon) ImageButton settingsIcon;

    // Stat variables shown in the UI, with their last rendered values
    private ArrayList<StatTrackingVariable> statTrackingVariables = null;
    /**
     * Posts delayed sequence re-checks to the main thread, whatever thread getCurrentSequence was
     * called on.
     */
    private Handler mainLooperHandler = new Handler(Looper.getMainLooper());
    /**
     * FIFO of stat/new-value pairs waiting to be animated. While it is non-empty, canContinue
     * returns false and the story does not advance.
     */
    Queue<Pair<StatTrackingVariable, Integer>> statsToRender = new LinkedList<Pair<StatTrackingVariable, Integer>>();
    /**
     * Non-null while a stat bank animation is running. handleAnimationEnd clears it, and together
     * with statsToRender it forms the pause gate checked by canContinue.
     */
    StatAnimatorListener currentStatListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        // Set before super.onCreate so it is already true while the rest of setup runs.
        loading = true;
        super.onCreate(savedInstanceState);
        // Registers this activity as the parent view controller with the bfgManager singleton,
        // when one exists.
        if (bfgManager.sharedInstance() != null) {
            bfgManager.sharedInstance().setParentViewController(this);
        }
        // Phones are held in sensor portrait. Tablets keep the orientation the system chooses.
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Drops drawables cached by DialogUtil, so foreground and dialog assets are reloaded for
        // the game being opened.
        DialogUtil.getInstance().clearDrawablesList();
        setScreenOptions();

        View decorView = getWindow().getDecorView();
        // Whenever the system clears the fullscreen flag, for instance when the bars are revealed,
        // setScreenOptions re-applies this screen's window flags.
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setScreenOptions();
                }
            }
        });

        EngineManager em = EngineManager.getInstance(this);

        GameManager.getInstance();
        // Records that the text-game screen is the one now in use.
        GameManager.getInstance().setCurrentGameScreen(GameManager.TEXT_GAME);
        currentBook = GameBookService.getInstance().getCurrentGamebook();
        if (currentBook == null) {
            Log.e(TAG, "CURRENT BOOK IS NULL! THIS IS BAD! Info: " + GameManager.getInstance().getGameChapterKey());
        }

        // With the engine's initial-UI mode on, WHITEOUT2 at chapter null or "1" is swapped to a
        // temporary WHITEOUT1. This happens before setContentView, so the temporary game is
        // already in place when the layout is chosen.
        if (em.useInitialUI() && GameManager.getInstance().getGame(true).equals(GameManager.WHITEOUT2)
                && (GameManager.getInstance().getCurrentChapter() == null || GameManager.getInstance().getCurrentChapter().equals("1"))) {
            GameManager.getInstance().setTempGame(GameManager.WHITEOUT1);
        }

        // Stores the chapter key under last_game_played in player settings.
        PlayerSettings.writeString(getApplicationContext(), "last_game_played", GameManager.getInstance().getGameChapterKey());

        // Inflate view based on the specific UI needed for this game/platform
        int currentUILayout = getStoryLayoutForGame();
        // ButterKnife.bind must follow setContentView, because the bound views only exist once
        // this per-game layout is inflated.
        setContentView(currentUILayout);

        ButterKnife.bind(this);
        Boolean engineStarted = em.isEngineStarted();
        shuttingDown = false;
        // A fresh engine is initialised and started. An engine that is already running is only
        // reinitialised for this chapter key, and because its start event has already passed,
        // EngineStarted is called by hand further down.
        if (engineStarted == false) {
            startEngine();
        } else {
            EngineManager.getInstance(this).initializeGame(GameManager.getInstance().getGameChapterKey());
        }

        // The phone notification scheduler is attached on both paths, not only when startEngine
        // runs.
        em.setNotificationSchedulerImplementation(NotificationSchedulerPhoneImpl.sharedInstance(getApplicationContext()));

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        uiSequence = new ArrayList<SequenceNode>();
        // The adapter keeps a reference to uiSequence, and updateUI later mutates that same list.
        mAdapter = new SequenceNodeRecyclerViewAdapter(this, uiSequence);
        mRecyclerView.setAdapter(mAdapter);

        shownInternetConnectionDialog = false;
        // Reachability changes are routed to onNetworkStateChange. Every observer added here is
        // removed together in onDestroy through removeObserver(this).
        NSNotificationCenter.defaultCenter().addObserver(this, "onNetworkStateChange", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        // Resets the shared checkpoint HUD state before this screen shows it.
        CheckpointHudHelper.reset();

        // On a first playthrough, logs a chapter begin, and a gamebook begin when this is chapter
        // 1. markFirstRunCompletedAndStart then keeps retrying every 500 until the bridge is up.
        if (EngineManager.getInstance(this).isFirstPlaythrough()) {
            if (currentBook != null) {
                TaxonomyService.logChapterBegin(getApplicationContext(), currentBook.getChapterIDString());
            }
            if (currentBook != null && GameManager.getInstance().getCurrentChapterInteger() == 1) {
                TaxonomyService.logGamebookBegin(getApplicationContext(), currentBook.getGameBookIDString());
            }
            markFirstRunCompletedAndStart();
        }
        // Published after the engine setup above, so the posted dialog runnable can find this
        // instance.
        activityReference = new WeakReference<Activity>(this);

        // loadAssetsFile fills assetsJson. A missing game_ui object or a non-boolean flatlineUI is
        // swallowed, and isFlatlineUI stays false.
        loadAssetsFile();
        if (assetsJson != null) {
            try {
                if (assetsJson.getJSONObject("game_ui").has("flatlineUI")) {
                    isFlatlineUI = assetsJson.getJSONObject("game_ui").getBoolean("flatlineUI");
                }
            } catch (Exception e) {
                // noop
            }
        }

        NSNotificationCenter.defaultCenter().addObserver(this, "onShutdownGame", "SHUTDOWN_GAME", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onTriggerWaypoint", "TRIGGER_WAYPOINT", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPlayNewGame", "PLAY_NEW_GAME", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onShowCurrency", "SHOW_CURRENCY", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onHideCurrency", "HIDE_CURRENCY", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPlayerUpdated", "PLAYER_UPDATED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onShowCrystalHud", "SHOW_CRYSTAL_HUD", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onProductPurchased", "PRODUCT_PURCHASED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onProductPurchaseFailure", "PRODUCT_PURCHASE_FAIL", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onTextSizeChanged", "TEXT_SIZE_CHANGED", null);

        // Shows or hides the flatline header to match the flag read above.
        updateFlatlineUI(isFlatlineUI);

        // If engine was already started then we missed the engine start call, so do it now
        if (engineStarted) {
            // EngineStarted ignores its argument, so null is enough to replay the missed start
            // handling.
            EngineStarted(null);
        }

        // When the engine asks for it, the loading screen is shown. start_loadingAnimation clears
        // shouldShowLoadingScreen, so a later create skips it.
        if (em.shouldShowLoadingScreen) {
            // Start loading animation
            start_loadingAnimation();
        } else {
            loading = false;
        }

        ButtonEffect.pressEffect(settingsIcon);
        ButtonEffect.pressEffect(libraryBtn);

        // The checkpoint HUD animator listener is created only for games other than WHITEOUT1 and
        // WHITEOUT2.
        if (!GameManager.getInstance().getGame(true).equals(GameManager.WHITEOUT2) &&
                !GameManager.getInstance().getGame(true).equals(GameManager.WHITEOUT1)) {
            checkpointAnimatorListener = new CheckpointHudAnimatorListener();
        }
    }

    /**
     * The payload is tried as a String first and then as an Integer, with ClassCastException
     * deciding the path. A payload of 42 fails the String cast and goes to MainMenu with
     * product_details 42. A null payload passes the String cast and leaves with no extras.
     */
    public void onShutdownGame(NSNotification notification) {
        boolean success = false;
        try {
            String obj = (String) notification.getObject();
            shutdownGame(obj, true);
            success = true;
        } catch (Exception e) {
        }
        if (!success) {
            try {
                Integer productDetails = (Integer) notification.getObject();
                shutdownGame(productDetails, true);
                success = true;
            } catch (Exception e) {
            }
        }
        if (!success) {
            shutdownGame();
        }
    }

    /**
     * A null payload is ignored. shuttingDown is set before MainMenu.startGame launches the next
     * gamebook's chapter.
     */
    public void onPlayNewGame(NSNotification notification) {
        if (notification.getObject() != null) {
            shuttingDown = true;
            GameBook nextBook = (GameBook)notification.getObject();
            MainMenu.startGame(nextBook.getName(), nextBook.getChapterIndexString(), nextBook.getChapterID(), StoryActivity.this, logger);
        }
    }

    public void onPlayerUpdated(NSNotification notification) {
        updatePlayerCurrencies();
    }

    /**
     * Expects JSON with "waypoint" and an optional boolean "force". force calls
     * triggerWaypointForce. "Start" rewinds to the beginning and opens the splash screen. Any
     * other name rewinds to that checkpoint and recreates this activity. A missing waypoint key
     * throws before any engine state changes, and the exception is only printed.
     */
    public void onTriggerWaypoint(NSNotification notification) {
        JSONObject obj = (JSONObject)notification.getObject();
        try {
            String waypoint = obj.getString("waypoint");
            boolean force = false;
            if (obj.has("force")) {
                force = obj.getBoolean("force");
            }
            boolean showSplash = false;
            EngineManager em = EngineManager.getInstance(this);
            em.setWaypointIndex(-1);
            // Clearing the list makes the next checkUIStatVariables rebuild it from current engine
            // values, so the rewind itself is not animated as a stat change.
            statTrackingVariables = null;
            if (force) {
                em.triggerWaypointForce(waypoint);
            } else if (waypoint.equals("Start")) {
                boolean triggerStart = true;
                // From chapter index 2 on, rewinding to the beginning is told not to trigger the
                // Start waypoint.
                if (currentBook != null && currentBook.getChapterIndex() > 1) {
                    triggerStart = false;
                }
                em.rewindToBeginning(triggerStart);
                showSplash = true;
                if (currentBook != null) {
                    TaxonomyService.logChapterRewind(this, currentBook.getChapterIDString());
                }
            } else {
                em.rewindToChapter(waypoint);
                TaxonomyService.logCheckpointRewind(this, currentBook.getChapterIDString());
            }
            // The waypoint index is reset again after the rewind call and the state is saved
            // before the screen is left.
            EngineManager.getInstance(this).setWaypointIndex(-1);
            EngineManager.getInstance(this).save(false);
            if (showSplash) {
                launchSplashActivity();
            } else {
                recreate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The chapter ID is read on the calling thread before the background thread starts. The thread
     * opens SplashActivity with initialize_save set, fades, and finishes this activity, and any
     * exception there is swallowed.
     */
    private void launchSplashActivity() {
        final int chapterID = GameManager.getInstance().getCurrentChapterID();
        final Activity activity = this;
        Thread background = new Thread() {
            public void run() {
                try {
                    Intent i = new Intent(activity.getBaseContext(), SplashActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("chapterID", chapterID);
                    i.putExtra("initialize_save", true);
                    activity.startActivity(i);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    activity.finish();
                }  catch (Exception e) { }
            }
        };
        background.start();
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the story. It opens the same checkpoint menu as the settings icon.
        showCheckpointMenuDialogStoryActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hides the checkpoint HUD after 10000, which is shorter than the 30000 used when a
        // checkpoint node is shown.
        scheduleCheckpointHide(10000L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only when the app itself went to the background, a helper exists and the player is
        // eligible is a local notification scheduled for the remaining bonus time.
        if (isAppWentToBg && timedBonusHelper != null) {
            if (TimedBonusHelper.isEligibleForTimedBonus()) {
                LocalNotificationManager.scheduleTimedBonusNotification(this, timedBonusHelper.getTimeRemaining());
            }
        }
    }

    /**
     * On resume handler for StoryActivity.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "On resume called for StoryActivity");
        super.onResume();

        // Bus events resume only from here. onPause unregisters, so no topic handler runs while
        // the screen is paused.
        if (registered == false) {
            // Register us with the bus
            BusProvider.getInstance().register(this);
            registered = true;
        }

        EngineManager em = EngineManager.getInstance(this);
        Boolean engineStarted = em.isEngineStarted();
        // Starts the engine only if it is not running and no start has been requested by this
        // instance yet.
        if (engineStarted == false) {
            if (startEngineCalled == false) {
                startEngine();
            }
        }

        // Stops theme music and any current track, then resumes the game's default music.
        AudioEngine audioInstance = AudioEngine.sharedInstance(getApplicationContext());
        if (audioInstance != null) {
            audioInstance.stopThemeMusic(this);

            String defaultMusic = audioInstance.getDefaultMusic(GameManager.getInstance().getGame(true));
            audioInstance.stopMusic(getApplicationContext());
            resumeMusic(defaultMusic);
        }

        if (debug) {
            ImageView debugButton = (ImageView)findViewById(R.id.debug_btn);
            debugButton.setVisibility(View.VISIBLE);
        }

        // While this activity is visible, pending local notifications are cancelled.
        if (LifeLineApplication.isActivityVisible()) {
            NotificationSchedulerPhoneImpl.sharedInstance(this).cancelAllNotifications();
        }

        if (currentBook != null) {
            TaxonomyService.logChapterResume(this, currentBook.getChapterIDString());
        }

        updateGameHeader();

        VungleManager.getInstance(this).onResume();

        // On return from a pause, shows a toast with the game's name. Bundled games take the name
        // from ContentManager and others use the gamebook's localized name. When neither yields a
        // name, no toast is shown.
        if (paused && LifeLineApplication.isActivityVisible() && !isFinishing()) {
            Toast mytoast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            View view = LayoutInflater.from(this).inflate(R.layout.game_toast, null);
            String chapterKey = GameManager.getInstance().getGameChapterKey();
            String gameName = null;
            if (ContentManager.getInstance().isGameBundled(chapterKey)) {
                gameName = ContentManager.getInstance().getBundledGameName(chapterKey);
            } else {
                GameBook book = GameBookService.getInstance().getGamebookByChapterID(GameManager.getInstance().getCurrentChapterID());
                if (book != null) {
                    gameName = book.getLocalizedName();
                }
            }

            if (gameName != null) {
                AppCompatTextView textView = (AppCompatTextView)view.findViewById(R.id.game_name);
                textView.setText(gameName);
                // Uniform auto-size lets long game names fit the toast's text view.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                mytoast.setView(view);
                mytoast.setGravity(55, 0, 0);
                mytoast.show();
            }
        }

        // Cleared only after the toast check, so that check sees whether a pause came before this
        // resume.
        paused = false;

        setScreenOptions();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "On pause called for StoryActivity");
        super.onPause();

        // Unregistering here means a SequenceTopic posted while paused never reaches this
        // activity.
        BusProvider.getInstance().unregister(this);
        registered = false;

        // Pauses music through the shared AudioEngine. onResume restarts it.
        AudioEngine.sharedInstance(getApplicationContext()).pauseMusic(getApplicationContext(), false);

        VungleManager.getInstance(getApplicationContext()).onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared static reference so posted runnables see no live activity.
        if (activityReference != null) {
            activityReference.clear();
        }
        activityReference = null;

        NSNotificationCenter.defaultCenter().removeObserver(this);

        // Checked in onSequenceUpdate so late delayed runnables do nothing.
        destroyed = true;
    }

    @OnClick(R.id.settings_icon)
    public void displaySettings(View view) {
        showCheckpointMenuDialogStoryActivity();
    }

    /**
     * settingsShown prevents a second dialog from stacking on top. The menu receives the tracked
     * stat list when it has been built.
     */
    private void showCheckpointMenuDialogStoryActivity() {
        // If a settings dialog is already showing, don't show another
        if (settingsShown) {
            Log.d(TAG, "Checkpoint dialog already showing, don't show another");
            return;
        }
        settingsShown = true;

        // Plays the game's button tap sound before the dialog appears.
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.sharedInstance(getApplicationContext()).playSound(buttonTapID, getApplicationContext());

        CheckpointMenuDialog checkpointMenuDialog = new CheckpointMenuDialog();
        Bundle args = new Bundle();
        if (statTrackingVariables != null) {
            args.putParcelableArrayList("stats", statTrackingVariables);
        }
        checkpointMenuDialog.setArguments(args);
        checkpointMenuDialog.show(getSupportFragmentManager(), "checkpointMenuDialog");
    }

    @OnClick(R.id.debug_btn)
    public void displayDebug(View view) {
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.sharedInstance(getApplicationContext()).playSound(buttonTapID, getApplicationContext());

        DebugDialog debugDialog = new DebugDialog();
        debugDialog.show(getSupportFragmentManager(), "debugDialog");
    }

    @Override
    @OnClick(R.id.library_btn)
    public void backToMainMenu(View view) {
        // Every shutdownGame overload ends here, in the three-argument form, with openMainMenu
        // true.
        shutdownGame(null, true, null);
    }

    private void shutdownGame() {
        shutdownGame(null, true, null);
    }

    private void shutdownGame(final String extraData, boolean openMainMenu) {
        shutdownGame(extraData, true, null);
    }

    private void shutdownGame(final Integer productDetails, boolean openMainMenu) {
        shutdownGame(null, true, productDetails);
    }

    /**
     * Clears startEngineCalled and marks shuttingDown, then empties the image and animation helper
     * caches. A background thread starts MainMenu with optional "run" and "product_details"
     * extras, fades out, and finishes this activity. Exceptions in that thread are swallowed.
     */
    private void shutdownGame(final String extraData, boolean openMainMenu, final Integer productDetails) {
        startEngineCalled = false;
        shuttingDown = true;
        GraphicStoryImageHelper.getInstance().clear();
        GraphicStoryAnimationHelper.getInstance().clear();

        Thread background = new Thread() {
            public void run() {
                try {
                    Intent i = new Intent(StoryActivity.this.getBaseContext(), MainMenu.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if (extraData != null) {
                        i.putExtra("run", extraData);
                    }
                    if (productDetails != null) {
                        i.putExtra("product_details", productDetails);
                    }

                    StoryActivity.this.startActivity(i);
                    StoryActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    StoryActivity.this.finish();
                }  catch (Exception e) { }
            }
        };
        background.start();
    }

    /**
     * Sets the new game and opens SplashActivity from a background thread, then finishes this
     * activity.
     */
    public void switchToGame(final String game) {
        Thread background = new Thread() {
            public void run() {
                try {
                    GameManager.getInstance().setGame(game);

                    Intent i = new Intent(StoryActivity.this.getBaseContext(), SplashActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    StoryActivity.this.startActivity(i);
                    StoryActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    StoryActivity.this.finish();
                }  catch (Exception e) { }
            }
        };
        background.start();
    }

    /**
     * The flag is set first so that onResume, which runs right after onCreate, does not start the
     * engine again.
     */
    private void startEngine() {
        startEngineCalled = true;
        EngineManager em = EngineManager.getInstance(this);
        em.initializeGame(GameManager.getInstance().getGameChapterKey());
        em.start(NotificationSchedulerPhoneImpl.sharedInstance(getApplicationContext()));
    }

    /**
     * Applies the image and animation asset maps of the current game to the views. Background,
     * frame, foregrounds, text margins and the settings and back icons are handled only outside
     * the two WHITEOUT games. The timeline, the default font and the custom regular font apply to
     * every game.
     */
    @Override
    protected void initializeUI() throws JSONException {

        // The sponge references are reset before the assets are reapplied.
        spongeBottom = null;
        spongeTop = null;

        JSONObject jsonObject;

        GraphicStoryImageHelper imageAssetMap = GraphicStoryImageHelper.getInstance();
        GraphicStoryAnimationHelper animationAssetMap = GraphicStoryAnimationHelper.getInstance();

        jsonObject = imageAssetMap.get("background");
        if (!GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2) &&
                !GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) {
            if (jsonObject != null) {
                String filename = jsonObject.getString("name");
                // Both the .jpg and the .png name of the same background asset are tried.
                setBackgroundDrawableForView(rootLayout, filename + ".jpg" );
                setBackgroundDrawableForView(rootLayout, filename + ".png" );
            }

            JSONObject frame = imageAssetMap.get("frame");

            // A frame entry with "name" uses that image as a .jpg. Otherwise a "color" string is
            // parsed with Color.parseColor.
            if (frame != null) {
                if (frame.has("name")) {
                    String filename = frame.getString("name");
                    setBackgroundDrawableForView(frameLayout, filename + ".jpg");
                } else if (frame.has("color")) {
                    String color = frame.getString("color");
                    frameLayout.setBackgroundColor(Color.parseColor(color));
                }
            }

            jsonObject = imageAssetMap.get("foreground");
            if (jsonObject != null) {
                handleForegrounds(jsonObject);
            }

            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            float fScreenDensity = metrics.density;
            // Window size is converted to dp here. Margins multiply back by density, so 1080x1920
            // px at density 3 gives 360x640 dp, and a rect left of 0.05 becomes 360*3*0.05 = 54
            // px.
            int windowHeight = (int) Utils.convertPixelsToDp(metrics.heightPixels, this);
            int windowWidth = (int) Utils.convertPixelsToDp(metrics.widthPixels, this);
            int size;

            jsonObject = animationAssetMap.get("textContainer");
            LinearLayout storyLayout = (LinearLayout)findViewById(R.id.story_linear_layout);
            if (!GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2) &&
                    !GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) {
                if (storyLayout != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)storyLayout.getLayoutParams();
                    if (jsonObject != null) {
                        JSONObject rect = jsonObject.getJSONObject("rect");
                        // The bottom margin adds 60 dp to the fraction before scaling. A bottom of
                        // 0.1 on 640 dp at density 3 gives (64+60)*3 = 372 px.
                        params.setMargins((int)(windowWidth * fScreenDensity * rect.getDouble("left")),
                                (int)(windowHeight * fScreenDensity * rect.getDouble("top")),
                                (int)(windowWidth * fScreenDensity * rect.getDouble("right")),
                                (int)((windowHeight * rect.getDouble("bottom") + 60f) * fScreenDensity));
                    } else {
                        // With no textContainer rect, the fallback bottom margin of 60 is applied
                        // without density scaling.
                        params.setMargins(0, 0, 0, 60);
                    }
                    storyLayout.setLayoutParams(params);
                }
            }

            // Icons default to 25 dp square. A rect uses the first key present: width (fraction of
            // window width), width_px (dp), height (fraction of window height) or height_px. For
            // example, width 0.08 on 360 dp at density 3 gives 86 px.
            size = (int)(25f * fScreenDensity);
            jsonObject = imageAssetMap.get("settings");
            if (jsonObject != null) {
                String filename = jsonObject.getString("name");
                if (jsonObject.has("rect")) {
                    jsonObject = jsonObject.getJSONObject("rect");
                    if (jsonObject.has("width")) {
                        size = (int) (windowWidth * jsonObject.getDouble("width") * fScreenDensity);
                    } else if (jsonObject.has("width_px")) {
                        size = (int) (jsonObject.getDouble("width_px") * fScreenDensity);
                    } else if (jsonObject.has("height")) {
                        size = (int) (windowHeight * jsonObject.getDouble("height") * fScreenDensity);
                    } else if (jsonObject.has("height_px")) {
                        size = (int) (jsonObject.getDouble("height_px") * fScreenDensity);
                    }
                }
                setDrawableForImageView(settingsIcon, filename + ".png", size, size);
            }

            // The back button follows the same sizing rules as the settings icon.
            jsonObject = imageAssetMap.get("back");
            size = (int)(25f * fScreenDensity);
            if (jsonObject != null) {
                String filename = jsonObject.getString("name");
                if (jsonObject.has("rect")) {
                    jsonObject = jsonObject.getJSONObject("rect");
                    if (jsonObject.has("width")) {
                        size = (int) (windowWidth * jsonObject.getDouble("width") * fScreenDensity);
                    } else if (jsonObject.has("width_px")) {
                        size = (int) (jsonObject.getDouble("width_px") * fScreenDensity);
                    } else if (jsonObject.has("height")) {
                        size = (int) (windowHeight * jsonObject.getDouble("height") * fScreenDensity);
                    } else if (jsonObject.has("height_px")) {
                        size = (int) (jsonObject.getDouble("height_px") * fScreenDensity);
                    }
                }
                setDrawableForImageView(libraryBtn, filename + ".png", size, size);
            }
        }

        // WHITEOUT1 and WHITEOUT2 use bundled timeline backgrounds. Other games try the png and
        // then the jpg asset for the checkpoint HUD background.
        jsonObject = imageAssetMap.get("timeline");
        if (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) {
            checkpointHudBackground.setBackgroundResource(R.drawable.wo1_timeline_bg);
        } else if (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2)) {
            checkpointHudBackground.setBackgroundResource(R.drawable.wo2_timeline_bg);
        } else if (jsonObject != null) {
            String filename = jsonObject.getString("name");
            setBackgroundDrawableForView(checkpointHudBackground, filename + ".png" );
            setBackgroundDrawableForView(checkpointHudBackground, filename + ".jpg" );
        }

        // Roboto is applied first. A "regular" entry in the fonts animation map then replaces it.
        setFont();

        GraphicStoryAnimationHelper animationHelper = GraphicStoryAnimationHelper.getInstance();
        JSONObject fonts = animationHelper.get("fonts");
        if (fonts != null) {
            if (fonts.has("regular")) {
                String fontFilename = fonts.getString("regular");
                setCustomFont(fontFilename, Typeface.NORMAL);
            }
        }
    }

    private void setFont() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        mAdapter.setTypeface(typeface);
    }

    /**
     * Looks up the font as an embedded .ttf, then an embedded .otf, then in the game's content
     * files. Any failure is logged and leaves the adapter's current typeface in place. style
     * chooses which adapter typeface slot receives the font, and this class passes only
     * Typeface.NORMAL.
     */
    private void setCustomFont(String fontFilename, int style) {
        try {
            String game = GameManager.getInstance().getGameChapterKey();

            // First check the apk assets
            Typeface typeface;
            if (ContentManager.getInstance().isFontEmbedded(fontFilename + ".ttf")) {
                typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFilename + ".ttf");
            } else if (ContentManager.getInstance().isFontEmbedded(fontFilename + ".otf")) {
                typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFilename + ".otf");
            } else {
                // Otherwise load the font from the game's content files
                String assetFilename = ContentManager.getInstance().getFontAsset(game, fontFilename, this);
                typeface = Typeface.createFromFile(new File(assetFilename));
            }

            if (style == Typeface.NORMAL) {
                mAdapter.setTypeface(typeface);
            } else if (style == Typeface.BOLD) {
                mAdapter.setTypefaceBoldItalic(typeface);
            } else if (style == Typeface.ITALIC) {
                mAdapter.setTypefaceItalic(typeface);
            } else if (style == Typeface.BOLD_ITALIC) {
                mAdapter.setTypefaceBoldItalic(typeface);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading custom font: " + fontFilename);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds foregroundContainer from the "foregrounds" array. Each entry needs a "name" and is
     * loaded as a .png, or as a nine-part drawable when "patch9" is present. Entries whose
     * drawable cannot be loaded are skipped, and an entry with no rect fills the parent.
     */
    private void handleForegrounds(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("foregrounds")) {
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            float fScreenDensity = metrics.density;
            int windowHeight = (int) Utils.convertPixelsToDp(metrics.heightPixels, this);
            int windowWidth = (int) Utils.convertPixelsToDp(metrics.widthPixels, this);

            // Old foreground views are removed so that a repeated initializeUI does not stack
            // duplicates.
            foregroundContainer.removeAllViews();

            JSONArray foregrounds = jsonObject.getJSONArray("foregrounds");
            for (int i = 0; i < foregrounds.length(); i++) {
                JSONObject foreground = foregrounds.getJSONObject(i);
                if (foreground.has("name")) {
                    String filename = foreground.getString("name") + ".png";
                    Drawable d;
                    boolean patch9 = false;
                    if (foreground.has("patch9")) {
                        d = DialogUtil.getInstance().getNinePartDrawable(filename, this, foreground.getJSONObject("patch9"));
                        patch9 = true;
                    } else {
                        d = DialogUtil.getInstance().getDrawableFromAssets(filename, this);
                    }
                    if (d != null) {
                        ImageView view = new ImageView(this);
                        view.setImageDrawable(d);
                        if (patch9) {
                            // FIT_XY lets a nine-part image stretch to whatever bounds its rect
                            // gives it.
                            view.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        float intrinsicHeight = d.getIntrinsicHeight();
                        float intrinsicWidth = d.getIntrinsicWidth();
                        // The height/width ratio is used further down to derive a missing
                        // dimension.
                        float aspectRatio = (float) intrinsicHeight / intrinsicWidth;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                        if (foreground.has("rect")) {
                            int w = RelativeLayout.LayoutParams.MATCH_PARENT;
                            int h = RelativeLayout.LayoutParams.MATCH_PARENT;
                            int top = 0, left = 0, right = 0, bottom = 0;
                            JSONObject rect = foreground.getJSONObject("rect");
                            // Edge offsets are fractions of the window in dp and are used as
                            // margins without density scaling. A value of exactly 0 also pins the
                            // view to that parent edge.
                            if (rect.has("left")) {
                                left = (int) (rect.getDouble("left") * windowWidth);
                                if (left == 0) {
                                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                }
                            }
                            if (rect.has("right")) {
                                right = (int) (rect.getDouble("right") * windowWidth);
                                if (right == 0) {
                                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                }
                            }
                            if (rect.has("top")) {
                                top = (int) (rect.getDouble("top") * windowHeight);
                                if (top == 0) {
                                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                }
                            }
                            if (rect.has("bottom")) {
                                bottom = (int) (rect.getDouble("bottom") * windowHeight);
                                if (bottom == 0) {
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                }
                            }
                            params.setMargins(left, top, right, bottom);
                            boolean fullHeight = false;
                            if (rect.has("height")) {
                                // A height whose integer part is 1, such as 1.0, marks the view as
                                // full height. The pixel height is the fraction times window dp
                                // times density.
                                int assetHeight = (int)(rect.getDouble("height"));
                                if (assetHeight == 1) {
                                    fullHeight = true;
                                } else {
                                    fullHeight = false;
                                }
                                h = (int) ((double) rect.getDouble("height") * windowHeight * fScreenDensity);
                            } else if (rect.has("height_px")) {
                                h = (int) ((double) rect.getInt("height_px") * fScreenDensity);
                            }
                            params.height = h;
                            boolean fullWidth = false;
                            if (rect.has("width")) {
                                // Full width works the same way with width, and the _px keys are
                                // dp values scaled by density.
                                int assetWidth = (int)(rect.getDouble("width"));
                                if (assetWidth == 1) {
                                    fullWidth = true;
                                } else {
                                    fullWidth = false;
                                }
                                w = (int) ((double) rect.getDouble("width") * windowWidth * fScreenDensity);
                            } else if (rect.has("width_px")) {
                                w = (int) ((double) rect.getInt("width_px") * fScreenDensity);
                            }
                            params.width = w;
                            // If only the width was given as full width, the height stays
                            // MATCH_PARENT (negative) and is derived from the ratio. A 400x200
                            // image at width 1.0 on 360 dp and density 3 gives 1080x540.
                            if (fullWidth && params.height < 0) {
                                params.height = (int) (params.width * aspectRatio);
                            } else if (fullHeight && params.width < 0) {
                                params.width = (int) (params.height / aspectRatio);
                            }
                        }
                        view.setLayoutParams(params);
                        foregroundContainer.addView(view);
                    }
                }
            }
        }
    }

    /**
     * Missing flatline_header views are ignored. Otherwise the header is visible only when
     * isActive is true.
     */
    private void updateFlatlineUI(boolean isActive) {
        RelativeLayout flatlineHeader = (RelativeLayout)findViewById(R.id.flatline_header);
        if (flatlineHeader != null) {
            if (isActive) {
                flatlineHeader.setVisibility(View.VISIBLE);
            } else {
                flatlineHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the shown currencies after any purchase. A coin purchase shows the conversion
     * package. A crystal purchase, or a finished conversion, hides the crystal HUD and retries the
     * pending premium choice. Both purchase flags are cleared at the end.
     */
    public void onProductPurchased(NSNotification notification) {
        hideLoadingBar();
        updatePlayerCurrencies();

        if (purchasingProduct != null) {
            String type = purchasingProduct.getType();

            if (type.equals("coins")) {
                showConversionPackage();
            } else if (type.equals("crystals")) {
                hideCrystalPurchaseHUD();
                if (currentPremiumChoice != null) {
                    handlePremiumChoice(currentPremiumChoice);
                }
            }
        }

        if (performingConversion) {
            hideCrystalPurchaseHUD();
            if (currentPremiumChoice != null) {
                handlePremiumChoice(currentPremiumChoice);
            }
        }

        performingConversion = false;
        purchasingProduct = null;
    }

    /**
     * On failure only the loading bar and the purchase flags are reset, and the pending premium
     * choice stays as it is.
     */
    public void onProductPurchaseFailure(NSNotification notification) {
        hideLoadingBar();
        performingConversion = false;
        purchasingProduct = null;
    }

    // Listen to the sequence update topic and possibly reconfigure the view
    @Override
    @Subscribe public void onSequenceUpdate(SequenceTopic sequenceTopic) {
        // Delayed re-check runnables can reach this after onDestroy, so it returns at once.
        if (destroyed) {
            Log.d(TAG, "onSequenceUpdate called after activity was destroyed");
            return;
        }

        // Changed stats are queued only while no stat is pending or animating, so a stat change
        // pauses the story before new text appears.
        boolean renderingStats = canContinue() && checkUIStatVariables();
        if (!canContinue() || renderingStats) {
            Log.d(TAG, "onSequenceUpdate PAUSED");
            return;
        }

        ArrayList<SequenceNode> currentSequence;
        // With no topic the full engine sequence is read. Otherwise the topic's node count limits
        // how far the engine sequence is read.
        if (sequenceTopic != null) {
            currentSequence = getCurrentSequence(sequenceTopic.sequenceNodes);
        } else {
            currentSequence = getCurrentSequence(null);
        }
        updateUI(currentSequence, (sequenceTopic != null && sequenceTopic.resetAll));
    }

    /**
     * Runs from the bus or by hand from onCreate and ignores its argument. It sets up
     * achievements, pulse level, game speed and the checkpoint HUD, then forces a sequence update
     * in case one was missed.
     */
    @Subscribe public void EngineStarted(EngineStartedTopic engineStartedTopic) {
        Timber.d("Engine has started");
        EngineManager em = EngineManager.getInstance(this);
        initializeAchievements(em);
        updatePulseView(em.panicLevel);
        gamespeed = em.getGameSpeed();
        updateCheckpointHUD();

        // Attempt to trigger sequence update manually in case we missed that event
        onSequenceUpdate(null);

        String firstRunVar = ContentManager.getInstance().firstRunVariable(GameManager.getInstance().getGame(true));
        // The first-run flag defaults to true. Once the engine has any sequence nodes, inbox
        // notifications are switched on and the flag is cleared so this happens only once.
        if (PlayerSettings.readBoolean(getApplicationContext(), firstRunVar, true) &&
                em.getSequence() != null && em.getSequence().size() != 0) {
            // turn on inbox notifications for first play through
            PlayerSettings.writeBoolean(getApplicationContext(), "inbox_notifications", true);

            // Mark first run tutorial as completed so we don't do it again.
            PlayerSettings.writeBoolean(getApplicationContext(), firstRunVar, false);
        }
    }

    /**
     * Reads "size" from the JSON payload, which stays 0 if it is missing, and stores it doubled,
     * so 3 becomes 6. The list is then redrawn and scrolled only if the reader is near the bottom.
     */
    public void onTextSizeChanged(NSNotification notification) {
        JSONObject obj = (JSONObject) notification.getObject();
        int size = 0;
        try {
           size = obj.getInt("size");
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTextSize(size * 2);
        updateTextSize();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            tryScrollingToBottom(false);
        }
    }

    /**
     * Parses the text_size setting, which defaults to "2". A non-numeric stored value makes
     * parseInt throw to the caller.
     */
    private void updateTextSize() {
        String size = PlayerSettings.readString(getApplicationContext(), "text_size", "2");
        int textSize = Integer.parseInt(size);
        float fontSize = textSize * this.getResources().getDisplayMetrics().density;
    }

    /**
     * Asks for notification preferences in a non-cancelable dialog. Button 1 turns inbox
     * notifications on and button 0 turns them off. Any result clears the first-run flag and
     * triggers the Start waypoint.
     */
    private void showNotificationPrompt() {
        final EngineManager em = EngineManager.getInstance(this);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("no_cancel", true);

        params.put("text", em.lookUpWord("dialog_notification_settings"));
        params.put("button0", em.lookUpWord("dialog_notification_option_1"));
        params.put("button1", em.lookUpWord("dialog_notification_option_2"));

        params.put("callback", new GenericDialog.Callback() {
            @Override public void callback(int result) {
                if (result == 1) {
                    PlayerSettings.writeBoolean(getApplicationContext(), "inbox_notifications", true);
                } else if (result == 0) {
                    PlayerSettings.writeBoolean(getApplicationContext(), "inbox_notifications", false);
                }
                String firstRunVar = ContentManager.getInstance().firstRunVariable(GameManager.getInstance().getGame(true));
                PlayerSettings.writeBoolean(getApplicationContext(), firstRunVar, false);
                em.triggerWaypoint("Start");
            }
        });

        Fragment prev = getFragmentManager().findFragmentByTag("start_game_dialog");
        if (prev != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(prev);
            ft.addToBackStack(null);
        }

        // A dialog is shown only when none tagged start_game_dialog exists. Posting delays it
        // until the current message is done, and the weak reference check skips it if the activity
        // has been destroyed by then.
        if (prev == null) {
            new Handler().post(new Runnable() {
                @Override public void run() {
                    if (activityReference != null && activityReference.get() != null && !activityReference.get().isDestroyed()) {
                        GenericDialog notificationSettingsDialog = GenericDialog.newInstance(params);
                        notificationSettingsDialog.setCancelable(false);
                        notificationSettingsDialog.show(activityReference.get().getFragmentManager(), "start_game_dialog");
                    }
                }
            });
        }
    }

    /**
     * Retries every 500 until the engine bridge has started. It then clears the first-run flag,
     * triggers Start and ends the first playthrough. In chapter 1 the start-gamebook buttons are
     * turned on, and getCurrentSequence shows those instead of story nodes.
     */
    private void markFirstRunCompletedAndStart() {
        EngineManager em = EngineManager.getInstance(this);
        if (em.isBridgeStarted() == false) {
            Log.d(TAG, "Engine hasn't started yet, wait to trigger Start waypoint");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    markFirstRunCompletedAndStart();
                }
            }, 500);
        } else {
            String firstRunVar = ContentManager.getInstance().firstRunVariable(GameManager.getInstance().getGame(true));
            PlayerSettings.writeBoolean(getApplicationContext(), firstRunVar, false);
            em.triggerWaypoint("Start");
            em.setFirstPlaythrough(false);

            if (GameManager.getInstance().getCurrentChapterInteger() == 1) {
                setShowStartGamebookButtons(true);
            }
        }
    }

    /**
     * Merges the filtered nodes into uiSequence on the UI thread, since bus and handler callbacks
     * may arrive on other threads.
     */
    private void updateUI(final ArrayList<SequenceNode> nodes, final boolean resetAll) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resetAll) {
                    updateGameHeader();
                }
                // Current number of visible / animating sequence nodes
                int viewableNodes = uiSequence.size();
                int actualNodes = nodes.size();

                boolean forceScrollToBottom = false;

                // Forces a jump to the bottom on a reset, when the list shrank (for example after
                // a rewind) or when nothing was shown yet.
                if (resetAll || viewableNodes > actualNodes || viewableNodes == 0) {
                    forceScrollToBottom = true;
                }

                // A reset or a shrink replaces the whole list, and handleReset may then recreate
                // the activity for WHITEOUT2.
                if (resetAll || viewableNodes > actualNodes) {
                    uiSequence.clear();
                    uiSequence.addAll(nodes);
                    handleReset();
                } else {
                    // Add any new sequence nodes, old ones should still be there
                    int difference = actualNodes - viewableNodes;

                    // The last shown node is swapped for the node at the same index, because it
                    // may have gained information. With 4 shown and 6 actual nodes, index 3 is
                    // replaced by nodes.get(6-2-1) = nodes.get(3), and indices 4 and 5 are then
                    // appended.
                    if (uiSequence.size() > 0) {
                        // Handle the case where the node may have changed with new information
                        // insert the replaced node into the current UI array
                        uiSequence.remove(uiSequence.size() - 1);
                        uiSequence.add(nodes.get((actualNodes - difference) - 1));
                    }

                    for (int i = uiSequence.size(); i < nodes.size(); i++) {
                        uiSequence.add(nodes.get(i));
                    }
                }

                Log.d(TAG, "Current UI sequence size: " + uiSequence.size());

                mAdapter.notifyDataSetChanged();
                tryScrollingToBottom(forceScrollToBottom);
            }
        });
    }

    // Scrolls to the bottom of the recycler view unless the user has scrolled away from it
    private void tryScrollingToBottom(boolean forceToBottom) {
        // The view scrolls when forced, when the list is empty, or when the reader is near the
        // bottom. Near means the visible bottom lies within one average node height of the end, or
        // the last visible item is at most 3 from the end.
        if (mAdapter != null) {
            int cnt = mAdapter.getItemCount();
            if (forceToBottom || cnt < 1) {
                mRecyclerView.getLayoutManager().scrollToPosition(cnt-1);
            } else {
                int yOffset = mRecyclerView.computeVerticalScrollOffset();
                int yExtent = mRecyclerView.computeVerticalScrollExtent();
                int yRange = mRecyclerView.computeVerticalScrollRange();
                // Average node height is the scroll range divided by item count. With a range of
                // 5000 and 10 items it is 500, so offset 4000 plus extent 800 = 4800 > 4500 counts
                // as near the bottom.
                int avgNodeHeight = yRange / cnt;
                LinearLayoutManager lm = (LinearLayoutManager)(LinearLayoutManager)mRecyclerView.getLayoutManager();
                int pos = lm.findLastVisibleItemPosition();

                boolean nearBottom = (yOffset + yExtent > (yRange - avgNodeHeight));
                if (nearBottom || cnt - pos <= 3) {
                    mRecyclerView.getLayoutManager().smoothScrollToPosition(mRecyclerView, null, cnt-1);
                } else {
                    // Don't scroll
                    Timber.d("++++++++++++++++++++++++++++++++++++++++++NOT SCROLLING");
                }
            }
        }
    }

    /**
     * Same test as tryScrollingToBottom, but it jumps without animation and allows only 1 item
     * from the end. The checkpoint HUD listener calls it on every frame that the story area
     * shrinks.
     */
    private void tryScrollingToBottomCheckpoint(boolean forceToBottom) {
        if (mAdapter != null) {
            int cnt = mAdapter.getItemCount();
            if (forceToBottom || cnt < 1) {
                mRecyclerView.getLayoutManager().scrollToPosition(cnt-1);
            } else {
                int yOffset = mRecyclerView.computeVerticalScrollOffset();
                int yExtent = mRecyclerView.computeVerticalScrollExtent();
                int yRange = mRecyclerView.computeVerticalScrollRange();
                int avgNodeHeight = yRange / cnt;
                LinearLayoutManager lm = (LinearLayoutManager)(LinearLayoutManager)mRecyclerView.getLayoutManager();
                int pos = lm.findLastVisibleItemPosition();

                boolean nearBottom = (yOffset + yExtent > (yRange - avgNodeHeight));
                if (nearBottom || cnt - pos <= 1) {
                    mRecyclerView.getLayoutManager().scrollToPosition(cnt-1);
                } else {
                    // Don't scroll
                    Timber.d("++++++++++++++++++++++++++++++++++++++++++NOT SCROLLING");
                }
            }
        }
    }

    /**
     * WHITEOUT games never show title cells. Otherwise a title shows when the avatar has a
     * non-empty alias, or when the image map has a named image for the lowercased avatar (an empty
     * avatar maps to "default"). It also shows when there is no alias, the avatar or title is
     * non-empty and the avatar is not "system".
     */
    private boolean shouldShowTitleCell(final String avatar, final EngineManager em) {
        boolean result = false;
        if (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2) ||
                GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) {
            result = false;
        } else {
            String avatarTitle = em.getAvatarAlias(avatar);
            boolean hasAvatarAlias = em.hasAvatarAlias(avatar);
            String avatarImageName = (!avatar.equals("")) ? avatar : "default";
            JSONObject avatarObj = GraphicStoryImageHelper.getInstance().get(avatarImageName.toLowerCase());
            if (hasAvatarAlias && !avatarTitle.equals("")) {
                result = true;
            } else if (avatarObj != null
                    && avatarObj.has("name")) {
                result = true;
            } else if (hasAvatarAlias == false && (avatar.equals("") == false || avatarTitle.equals("") == false)
                    && avatar.equals("system") == false) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Defaults to true. It is false for WHITEOUT games, or when a player alias exists but is empty
     * and there is no named "player" image.
     */
    private boolean shouldShowPlayerTitleCell(final EngineManager em) {
        boolean result = true;
        if (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2) ||
                GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) {
            result = false;
        } else {
            boolean hasAvatarAlias = em.hasAvatarAlias("player");
             if (hasAvatarAlias) {
                String avatarTitle = em.getAvatarAlias("player");
                JSONObject avatarObj = GraphicStoryImageHelper.getInstance().get("player");
                if ("".equals(avatarTitle) && (avatarObj == null || !avatarObj.has("name"))) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Turns engine nodes into the display list. Each available node may receive a title node
     * before it, end-of-play text and a separator. The loop stops at the first node not yet
     * available, adding a spinner if that node is close and scheduling the next update for when it
     * arrives.
     */
    private ArrayList<SequenceNode> getCurrentSequence(ArrayList<SequenceNode> oldSequenceNodes) {
        ArrayList<SequenceNode> validSequence = new ArrayList<SequenceNode>();

        // Show the start gamebook buttons instead of the story
        if (isShowStartGamebookButtons()) {
            SequenceNode node = createStartNode();
            validSequence.add(node);
            node = createStartChoiceNode();
            validSequence.add(node);
            return validSequence;
        }

        EngineManager em = EngineManager.getInstance(this);

        ArrayList<SequenceNode> sequence = null;
        // Before the bridge starts, the sequence is empty, so only the music scan below runs.
        if (EngineManager.getInstance(this).isBridgeStarted()) {
            if (oldSequenceNodes == null) {
                sequence = new ArrayList<SequenceNode>(em.getSequence());
            } else {
                // We were passed in an old sequence node list from a topic, read up to its size
                sequence = new ArrayList<SequenceNode>(em.getSequenceIndex(oldSequenceNodes.size()));
            }
        } else {
            // Engine hasn't been started yet
            sequence = new ArrayList<SequenceNode>();
        }
        long currentTime = System.currentTimeMillis();
        String prevStyle = null;
        SequenceNode prevItem = null;
        JSONObject avatarJson =
                GraphicStoryImageHelper.getInstance().get("avatar_label");

        avatarJson =
                GraphicStoryImageHelper.getInstance().get("avatar_label_player");

        // A text_separator entry in the image map enables separator nodes after player input.
        boolean hasSeparator = (GraphicStoryImageHelper.getInstance().get("text_separator") != null) ? true : false;

        for (SequenceNode item : sequence) {
            int type = item.getType();

            // Ignored types are skipped before any title handling. Checkpoint and achievement
            // nodes are processed inside that check, so their handlers run on every pass.
            if (shouldIgnoreSequenceNode(item)) {
                continue;
            }

            // A negative delta means the node's available time has passed and it can be shown.
            long delta = item.getAvailableTime() - currentTime;
            if (delta < 0) {
                if (type == 5) {
                    continue;
                }

                String style = item.getStyle();
                if (style == null) {
                    style = "";
                }

                // A player input node (type 3 with an input value) gets a player title and sets
                // prevStyle to "Player". The next non-player node therefore starts a new title
                // block even if its style matches earlier ones.
                if (type == 3 && item.getInputValue() != null) {
                    if (shouldShowPlayerTitleCell(em)) {
                        validSequence.add(SequenceNode.createTitleNode("player"));
                    }
                    prevStyle = "Player";
                } else if (prevItem == null || !prevStyle.equals(style) ) {

                    if (shouldShowTitleCell(style, em) == true && !shouldIgnoreTitleSequenceNode(item)) {
                        validSequence.add(SequenceNode.createTitleNode(style));
                    }
                    prevStyle = style;
                }

                // End-of-play text is added before the node itself.
                handleEndOfPlayNode(item, validSequence);
                validSequence.add(item);
                if (hasSeparator) {
                    if (type == 3 && item.getInputValue() != null) {
                        validSequence.add(SequenceNode.createSeparatorNode());
                    }
                }
                prevItem = item;
            } else {
                // A spinner appears only if the next node is due within 15000. For example, a node
                // due in 8000 shows a spinner and a re-check runs after 8500.
                if (delta < 15000) {
                    // Show a spinner as this text will be available within 15s
                    validSequence.add(SequenceNode.createSpinnerNode());
                }
                long minDelta = delta;
                final long looperLength = minDelta + 500;
                if (prevItem != null && prevItem.getAvailableTime() - currentTime > 0) {
                    long nodeDelta = item.getAvailableTime() - prevItem.getAvailableTime();
                    Log.d("storyactivity", "Node delta " + nodeDelta);
                    delta = nodeDelta - delta;
                }
                Log.d("storyactivity", "Sequence node delay: " + delta);
                // Waits of 60000 or more are not scheduled. Ad-skippable or free games show the
                // delay-skip prompt. Otherwise the engine collapses the delay and the update runs
                // again at once, with a topic whose node list is null, so the full sequence is
                // read.
                if (delta >= 60000) {
                    if (GameManager.getInstance().isGameAdSkippable() == true || isGameFree() == true) {
                        displayDelayAdSkip(new SequenceTopic(sequence), delta);
                    } else {
                        EngineManager.getInstance(this).collapseLastDelay();
                        onSequenceUpdate(new SequenceTopic(null));
                    }
                } else {
                    final ArrayList<SequenceNode> sequenceSnapshot = sequence;
                    mainLooperHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("storyactivity", "run: onsequenceupdate");
                            onSequenceUpdate(new SequenceTopic(sequenceSnapshot));
                        }
                    }, looperLength);
                }
                // Only the first future node is considered. Later nodes wait until it becomes
                // available.
                break;
            }
        }

        // Play music for the latest music node in the sequence
        for (int i = sequence.size() - 1; i >= 0; i--) {
            if (sequence.get(i).getType() == 5) {
                playMusicForNode(sequence.get(i));
                break;
            }
        }

        return validSequence;
    }

    /**
     * Types 11, 20 and 22 get a "system" title and a text node. Type 11 uses dialog_game_over and
     * the other two dialog_chapter_end.
     */
    private void handleEndOfPlayNode(SequenceNode node, ArrayList<SequenceNode> validSequence) {
        switch (node.getType()) {
            case 11:
            case 20:
            case 22: {
                String chapterEndText = EngineManager.getInstance(this).lookUpWord("dialog_chapter_end");
                if (node.getType() == 11) {
                    chapterEndText = EngineManager.getInstance(this).lookUpWord("dialog_game_over");
                }
                // We need to add the end of chapter message ourselves
                validSequence.add(SequenceNode.createTitleNode("system"));
                validSequence.add(SequenceNode.createTextNode(chapterEndText));
                break;
            }
        }
    }

    /**
     * The listed types are never displayed. Types 24 and 25 are also hidden, but their handlers
     * run here on every sequence pass, so those handlers must tolerate being called again for the
     * same node.
     */
    private boolean shouldIgnoreSequenceNode(SequenceNode node) {
        boolean ignore = false;

        switch (node.getType()) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 28:
            case 29: {
                ignore = true;
                break;
            }
            case 24: {
                ignore = true;
                handleAchievementNode(node);
                break;
            }
            case 25: {
                ignore = true;
                handleCheckpointNode(node);
                break;
            }
        }

        return ignore;
    }

    /**
     * These types never receive a title cell of their own. The caller still updates prevStyle for
     * them.
     */
    private boolean shouldIgnoreTitleSequenceNode(SequenceNode node) {
        boolean ignore = false;

        switch (node.getType()) {
            case 0:
            case 3:
            case 11:
            case 20:
            case 22:
            case 32: {
                ignore = true;
                break;
            }
        }

        return ignore;
    }

    /**
     * Flatline only. Sets the uppercased Pulse and Inhibitor header titles, and shows the
     * inhibitor as active exactly when the background animation is off.
     */
    private void updateGameHeader() {
        if (isFlatlineUI == false) {
            return;
        }

        EngineManager em = EngineManager.getInstance(this);
        if (em == null) {
            return;
        }

        TextView label = (TextView)findViewById(R.id.header_pulse_title);
        if (label != null) {
            String text = em.lookUpWord("hud_header_Pulse");
            if (label != null && text != null) {
                label.setText(text.toUpperCase());
            }
        }

        label = (TextView)findViewById(R.id.header_inhibitor_title);
        if (label != null) {
            String text = em.lookUpWord("hud_header_Inhibitor");
            if (label != null && text != null) {
                label.setText(text.toUpperCase());
            }
        }

        updateInhibitorState(!em.backgroundAnimationActive);
        doBackgroundAnimation(em.backgroundAnimationActive);
    }

    /**
     * Type 4 refreshes the game speed, lowercased. Type 5 logs a custom placement only at normal
     * speed. Type 3 with its flag set plays the flatline intro (-2) and switches to the loop (-1)
     * after 4400. Type 3 without the flag sets level 3. Type 0 sets the given level. Type 1
     * toggles the background animation.
     */
    @Subscribe public void gameStateChange(GameStateChangeTopic topic) {
        if (topic.type == 4) {
            gamespeed = EngineManager.getInstance(this).getGameSpeed().toLowerCase();
        } else if (topic.type == 5) {
            if (EngineManager.getInstance(this).getGameSpeed().equalsIgnoreCase("normal")) {
                bfgGameReporting.sharedInstance().logCustomPlacement(topic.sval);
                Timber.d("logged placement event for %s", topic.sval);
            }
        } else if (topic.type == 3) {
            if (topic.flag) {
                // First show a special flatline intro pulse animation, then the normal pulse animation forever
                int introDuration = 4400;
                updatePulseView(-2);

                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                updatePulseView(-1);
                            }
                        },
                        introDuration);
            } else {
                updatePulseView(3);
            }
        } else if (topic.type == 0) {
            updatePulseView(topic.intValue);
        } else if (topic.type == 1) {
            boolean show = topic.flag;
            doBackgroundAnimation(show);
            updateInhibitorState(!show);
        }
    }

    /**
     * Compares the request with the layout's current visibility, so repeated calls neither restart
     * nor duplicate the animation.
     */
    private void doBackgroundAnimation(boolean show) {
        if (isFlatlineUI == false) {
            return;
        }

        final View layout = findViewById(R.id.background_skull_layout);
        boolean isVisible = (layout.getVisibility() == View.VISIBLE) ? true : false;
        if (show != isVisible) {
            Timber.d("************************** updateSkullAnimation: %s", show ? "SHOW" : "HIDE");
            updateInhibitorState(!show);
            boolean fShow = show;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fShow) {
                        // Showing fades between 0 and 1 every 1500, reversing forever. fillAfter
                        // keeps the final alpha.
                        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(1500);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setRepeatMode(AlphaAnimation.REVERSE);
                        animation.setFillAfter(true);
                        layout.setVisibility(View.VISIBLE);
                        layout.startAnimation(animation);
                    } else {
                        // Hiding fades from the view's current alpha to 0, and the layout becomes
                        // INVISIBLE when the animation ends.
                        float alpha = layout.getAlpha();
                        AlphaAnimation animation = new AlphaAnimation(alpha, 0.0f);
                        animation.setDuration(1500);
                        animation.setRepeatCount(1);
                        animation.setFillAfter(true);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                layout.setVisibility(View.INVISIBLE);
                            }
                        });
                        layout.startAnimation(animation);
                    }
                }
            });
        }
    }

    /**
     * Records the achievement against the latest checkpoint's node, or "Start" if there is none.
     * Only a newly added achievement is saved to the "achievements" engine variable and can show
     * the frame.
     */
    private void handleAchievementNode(final SequenceNode node) {
        if (node.getProcessedValue() != null) {
            Log.d(TAG, "Milestone hit: " + node.getProcessedValue());

            Checkpoint lastCheckpoint = EngineManager.getInstance(this).getLatestCheckpoint();

            boolean added = AchievementManager.getInstance().addAchievement(
                    node.getProcessedValue(), 0,
                    (lastCheckpoint != null) ? lastCheckpoint.node : "Start",
                    this.getApplicationContext());

            if (added) {
                EngineManager.getInstance(this).setVariable("achievements",
                        AchievementManager.getInstance().getAchievementsAsServerData());

                long currentTime = System.currentTimeMillis();
                long nodeTime = node.getAvailableTime() - currentTime;

                View loadingLayout = findViewById(R.id.loading_layout);
                // The frame is skipped while the loading screen is up, or if the node became
                // available more than 1000 ago. For example, a node due 5000 ago during catch-up
                // is recorded silently.
                if (nodeTime < -1000 || loadingLayout.getVisibility() == View.VISIBLE) {
                    // The loading screen is visible or the node is already past, so don't show the frame
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Let the user know that they got a new achievement
                        showAchievementFrame(node.getProcessedValue());
                    }
                });
            }
        }
    }

    /**
     * Does nothing while the loading screen is up, not even the placement log. Otherwise a
     * checkpoint that just happened (within 1000) or was never shown gets the frame and HUD
     * update. The HUD hides after 30000, and the placement is logged on each such call.
     */
    private void handleCheckpointNode(final SequenceNode node) {
        View loadingLayout = findViewById(R.id.loading_layout);
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            // Don't manipulate UI while the loading screen is on top
            return;
        }

        long currentTime = System.currentTimeMillis();
        long nodeTime = node.getAvailableTime() - currentTime;
        Log.d(TAG, "Checkpoint node time is: " + nodeTime + " for checkpoint " + node.getProcessedValue());
        // Only show the checkpoint if it just happened or hasn't been shown yet
        if (nodeTime >= -1000 || !isCheckpointShown(node.getProcessedValue())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCheckpointFrame();
                    updateCheckpointHUD();
                    showCheckpointHud();
                    scheduleCheckpointHide(30000L);
                }
            });
        }

        bfgGameReporting.sharedInstance().logCustomPlacement("checkpoint_reached");
    }

    private void updateLayoutBasedOnCheckpoint() {
    }

    /**
     * Shows the toast only while the activity is not finishing.
     */
    private void showCheckpointToast() {
        if (!isFinishing()) {
            Toast mytoast = Toast.makeText(this, "Checkpoint Reached!", Toast.LENGTH_SHORT);
            mytoast.setGravity(55, 0, 0);
            mytoast.show();
        }
    }

    /**
     * Flatline only. Sets the inhibitor label to the uppercased Active or Inactive word.
     */
    private void updateInhibitorState(boolean active) {
        if (isFlatlineUI == false) {
            return;
        }

        TextView label = (TextView)findViewById(R.id.header_inhibitor_label);
        if (label != null) {
            EngineManager em = EngineManager.getInstance(this);
            String text = em.lookUpWord(active ? "hud_header_Active" : "hud_header_Inactive");
            if (label != null && text != null) {
                label.setText(text.toUpperCase());
            }
        }
    }

    /**
     * The displayed pulse is 0 for negative levels and otherwise 60 + 14 * level, so level 3 shows
     * 102 and level 10 shows 200. The Lottie animation for the level is then started.
     */
    private void updatePulseView(int level) {
        if (isFlatlineUI == false) {
            return;
        }

        final int flevel = level;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView pulse = (TextView) findViewById(R.id.header_pulse_label);

                int i = flevel < 0 ? 0 : 60 + flevel * 14;

                if (pulse != null) {
                    pulse.setText(String.format("%d", i));
                }
                startPulseAnimation(flevel);
            }
        });
    }

    /**
     * Clamps the level to -2..10 before storing and looking it up, which keeps panicIdentifier
     * inside its known cases. A missing animation entry leaves the view unchanged, and load or
     * parse errors are printed.
     */
    private void startPulseAnimation(int level) {
        try {
            if (level < -2) {
                level = -2;
            } else if (level > 10) {
                level = 10;
            }
            panicLevel = level;
            LottieAnimationView animationView = (LottieAnimationView) findViewById(R.id.lottie_panic_animation);
            if (animationView != null) {
                JSONObject anim = panicIdentifier(panicLevel);

                if (anim != null) {
                    try {
                        String jsonFilename = anim.getString("name");
                        // The animation JSON is read from the chapter's media asset file and
                        // parsed before it is given to the Lottie view.
                        String jsonAssetFile = ContentManager.getInstance().getMediaAsset(GameManager.getInstance().getGameChapterKey(), jsonFilename, this);
                        String jsonContent = loadTextFromAsset(jsonAssetFile);
                        JSONObject jsonObject = new JSONObject(jsonContent);
                        animationView.setAnimation(jsonObject);
                        animationView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            Timber.d("Exception caught in updatePulseView");
        }
    }

    /**
     * Maps -2 to the flatline intro, -1 to the flatline loop and 0..10 to panic0..panic10 in the
     * animation map. Any other level would look up the empty name.
     */
    private JSONObject panicIdentifier(int level) {
      String panicName = "";
      switch (level) {
          case -2:
              panicName = "panicFlatlineIntro";
              break;
          case -1:
              panicName = "panicFlatlineLoop";
              break;
          case 0:
              panicName = "panic0";
              break;
          case 1:
              panicName = "panic1";
              break;
          case 2:
              panicName = "panic2";
              break;
          case 3:
              panicName = "panic3";
              break;
          case 4:
              panicName = "panic4";
              break;
          case 5:
              panicName = "panic5";
              break;
          case 6:
              panicName = "panic6";
              break;
          case 7:
              panicName = "panic7";
              break;
          case 8:
              panicName = "panic8";
              break;
          case 9:
              panicName = "panic9";
              break;
          case 10:
              panicName = "panic10";
              break;
      }

      JSONObject panicAnimation = GraphicStoryAnimationHelper.getInstance().get(panicName);
      return panicAnimation;
    }

    /**
     * Shows the loading layout, preferring a Lottie "loading" animation and otherwise a static
     * image from assets or unzipped content. After 3000 the layout is hidden, faded if needed, and
     * the first-run start is triggered if still pending. If nothing loads, the layout is hidden at
     * once.
     */
    private void start_loadingAnimation() {
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.loading_layout);
        layout.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float fScreenDensity = metrics.density;
        String game = GameManager.getInstance().getGameChapterKey();

        String splashFile;
        // WHITEOUT1_1 asks for a png-sized file. Any WHITEOUT2 chapter uses the WHITEOUT2_1
        // animation. Other games use their own chapter key.
        if (game.equals(GameManager.WHITEOUT1_1)) {
            splashFile = ContentManager.getInstance().loadingSizedAnimationFilename(game, fScreenDensity, "png", this);
        } else if (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2)) {
            splashFile = ContentManager.getInstance().loadingSizedAnimationFilename(GameManager.WHITEOUT2_1, fScreenDensity, this);
        } else {
            splashFile = ContentManager.getInstance().loadingSizedAnimationFilename(game, fScreenDensity, this);
        }

        final ImageView animationView = (ImageView)findViewById(R.id.loading_imageview_spiral);
        final ImageView loadingImageView = (ImageView)findViewById(R.id.loading_imageview);

        boolean success = false;
        final boolean fShouldFade;
        boolean shouldFade = false;
        final RelativeLayout fLayout = layout;

        LottieAnimationView lottieView = (LottieAnimationView) findViewById(R.id.lottie_loading_view);
        JSONObject anim = GraphicStoryAnimationHelper.getInstance().get("loading");
        // If parsing the Lottie animation fails, success stays false and the loading layout is
        // hidden immediately, without a timer.
        if (anim != null && lottieView != null) {
            try {
                String jsonFilename = anim.getString("name");
                String jsonAssetFile = ContentManager.getInstance().getMediaAsset(game, jsonFilename, this);
                String jsonContent = loadTextFromAsset(jsonAssetFile);
                JSONObject jsonObject = new JSONObject(jsonContent);
                lottieView.setAnimation(jsonObject);
                lottieView.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.GONE);
                loadingImageView.setVisibility(View.GONE);
                success = true;
                shouldFade = true;
            } catch (Exception e) { }
        } else {
            if (lottieView != null) {
                lottieView.setVisibility(View.GONE);
            }
            animationView.setVisibility(View.VISIBLE);
            loadingImageView.setVisibility(View.VISIBLE);

            // Loading animation
            try {
                InputStream stream;
                stream = this.getAssets().open(splashFile);
                Drawable d = Drawable.createFromStream(stream, null);
                animationView.setImageDrawable(d);
                success = true;
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The fallback path is opened as a file when it contains "ll_unzipped" and as an asset
            // otherwise. A drawable loaded here does not set success itself, so the layout is kept
            // only when the branch below sets it.
            if (!success) {
                InputStream stream;
                splashFile = ContentManager.getInstance().loadingAnimationPath(game, this);
                try {
                    if (splashFile.contains("ll_unzipped")) {
                        stream = new FileInputStream(new File(splashFile));
                    } else {
                        stream = this.getAssets().open(splashFile);
                    }
                    Drawable d = Drawable.createFromStream(stream, null);
                    animationView.setImageDrawable(d);
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // WHITEOUT1_1 only fades its image and hides without the layout fade. Others spin the
            // image when it loaded or when the key contains "halfway".
            if (game.equals(GameManager.WHITEOUT1_1)) {
                success = true;
                // Just fade out
                animationView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_fade_out));
            } else if (success || game.contains("halfway")) {
                // Spin the loading image
                success = true;
                shouldFade = true;
                animationView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_rotation));
            }
        }

        fShouldFade = shouldFade;

        if (success) {
            // The Timer runs on its own thread, so the hide work is moved back to the UI thread.
            Timer timer = new Timer();
            final Activity activity = this;
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (fShouldFade) {
                                final Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        fLayout.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                fLayout.startAnimation(fadeOut);
                            } else {
                                fLayout.setVisibility(View.GONE);
                            }
                            String firstRunVar = ContentManager.getInstance().firstRunVariable(GameManager.getInstance().getGame(true));
                            // The first-run start runs here only if nothing else has cleared the
                            // flag yet, for example markFirstRunCompletedAndStart from onCreate.
                            if (PlayerSettings.readBoolean(getApplicationContext(), firstRunVar, true)) {
                                markFirstRunCompletedAndStart();
                            }

                            loading = false;
                        }
                    });
                }
            };
            timer.schedule(timerTask, 3000);
        } else {
            animationView.setVisibility(View.GONE);
            loadingImageView.setVisibility(View.GONE);
            fLayout.setVisibility(View.GONE);
            loading = false;
        }

        // Cleared so that a later onCreate does not show the loading screen again.
        EngineManager.getInstance(this).shouldShowLoadingScreen = false;
    }

    /**
     * Chooses the wo2 or wo1 layout from getGame(), which reflects any temporary game set in
     * onCreate or handleReset, and the generic layout otherwise.
     */
    private int getStoryLayoutForGame() {
        return (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT2)) ? R.layout.activity_story_wo2 :
                (GameManager.getInstance().getGame().equals(GameManager.WHITEOUT1)) ? R.layout.activity_story_wo1 : R.layout.activity_story;
    }

    /**
     * While visible, plays the bundled intro video from its raw resource URI. Otherwise it
     * recreates the activity instead. Both paths clear the temporary game so later layouts use the
     * real one.
     */
    public void playIntroVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LifeLineApplication.isActivityVisible() == true) {
                    FullscreenPortraitVideoDialog videoDialog = new FullscreenPortraitVideoDialog();
                    String video = "android.resource://" + getResources().getResourcePackageName(R.raw.wo2_intro) + "/" + R.raw.wo2_intro;
                    videoDialog.setVideoFilename(video);
                    videoDialog.show(getSupportFragmentManager(), "fullscreenVideoPlayerDialog");
                    GameManager.getInstance().setTempGame(null);
                } else {
                    // probably went to background while waiting
                    // turn off initial UI for rewind
                    GameManager.getInstance().setTempGame(null);
                    recreate();
                }
            }
        });
    }

    /**
     * For WHITEOUT2 with the initial-UI mode on, a reset switches to a temporary WHITEOUT1 and
     * recreates the activity, so the replay uses the wo1 layout.
     */
    private void handleReset() {
        EngineManager em = EngineManager.getInstance(this);
        if (em.useInitialUI() && GameManager.getInstance().getGame(true).equals(GameManager.WHITEOUT2)) {
            // play back the UI WO 1 style when we reset
            GameManager.getInstance().setTempGame(GameManager.WHITEOUT1);
            recreate();
        }
    }

    public void onShowCurrency(NSNotification notification) {
        showCurrencyFrame();
    }

    public void onHideCurrency(NSNotification notification) {
        hideCurrencyFrame();
    }

    /**
     * Requires a connection and allows one request at a time through performingPremiumChoice. It
     * POSTs the size derived from the choice's shorter flag, the chapter ID and the choice
     * identifier to choices/premium/. currentPremiumChoice is cleared so purchase callbacks do not
     * retry this choice.
     */
    @Override
    public void handlePremiumChoice(final Action premiumChoice, final String index) {
        if (isOnline() == false) {
            ConnectionUtil.showConnectionRequiredDialog(this);
            return;
        }

        if (performingPremiumChoice == false) {
            performingPremiumChoice = true;
            LLRequestQueue queue = LLRequestQueue.getInstance(this);
            String url = ServerInterface.createServerUrl("choices/premium/");
            String size = StoryButtonContainer.getPremiumSize(premiumChoice.shorter);
            final int chapterID = GameManager.getInstance().getCurrentChapterID();

            currentPremiumChoice = null;

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("size", size);
                jsonObject.put("chapterID", chapterID);
                jsonObject.put("choiceIdentifier", premiumChoice.identifier);

                // The listeners hold a WeakReference to this activity, so an in-flight request
                // does not keep a finished screen alive.
                WeakReference<StoryActivity> fActivity = new WeakReference<>(this);
                TextOnlyPremiumChoiceListener premiumChoiceListener = new TextOnlyPremiumChoiceListener(fActivity, size, Integer.toString(chapterID), premiumChoice, index);
                TextOnlyPremiumChoiceListener.ErrorListener premiumChoiceErrorListener = new TextOnlyPremiumChoiceListener.ErrorListener(fActivity);
                LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonObject,
                        premiumChoiceListener, premiumChoiceErrorListener);
                // The tag lets requests from this screen be cancelled together through the Volley
                // queue.
                jsObjRequest.setTag("StoryActivity");
                queue.addToRequestQueue(jsObjRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void premiumChoiceFailure() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Sorry. Something went wrong with trying to purchase this premium path. Please try again.")
                .setTitle("Premium Choice Failed");
        builder.setPositiveButton(bfgUtils.getStringFromRes("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A null cost becomes 0. A payload that is not an Integer makes the cast throw.
     */
    public void onShowCrystalHud(NSNotification notification) {
        Integer cost = (Integer)notification.getObject();
        if (cost == null) {
            cost = 0;
        }
        showCrystalPurchaseHUD(cost, null);
    }

    //--------------------------------------------------------------------------------------------
    // STAT TRACKING CODE
    //--------------------------------------------------------------------------------------------

    private void initializeStatTrackingVariables() throws JSONException {
        // Built once per null list, from the variable_ui entries whose value is an object with a
        // "name" icon. Each starts at the engine's current value, so values already held when the
        // list is built are not animated. Entry order follows the JSON key iterator.
        if (statTrackingVariables == null) {
            statTrackingVariables = new ArrayList<StatTrackingVariable>();

            EngineManager em = EngineManager.getInstance(this);

            JSONObject variables = GraphicStoryImageHelper.getInstance().get("variable_ui");
            if (variables != null) {
                Iterator<String> it = variables.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (variables.get(key) instanceof JSONObject) {
                        JSONObject value = variables.getJSONObject(key);
                        if (value.has("name")) {
                            // We have an icon to use
                            statTrackingVariables.add(new StatTrackingVariable(key, value.getString("name"), em.getGameDataVariable(key)));
                        }
                    }
                }
            }
        }
    }

    // Finds the tracked stat with the given name
    private StatTrackingVariable getStatVariable(String statName) {
        // Returns the first stat with a matching name, or null.
        StatTrackingVariable result = null;
        for (int i = 0; i < statTrackingVariables.size(); i++) {
            StatTrackingVariable cur = statTrackingVariables.get(i);
            if (statName.equals(cur.getVariableName())) {
                result = cur;
                break;
            }
        }
        return result;
    }

    /**
     * Updates every entry with the matching name. It is called once a stat starts rendering, so
     * later comparisons use the new value.
     */
    private void setStatVariable(String statName, Integer value) {
        for (int i = 0; i < statTrackingVariables.size(); i++) {
            StatTrackingVariable cur = statTrackingVariables.get(i);
            if (statName.equals(cur.getVariableName())) {
                cur.setValue(value);
            }
        }
    }

    /**
     * Builds the list if needed and queues each stat whose engine value differs from its last
     * rendered value. Null engine values are skipped, and equals rather than == compares the boxed
     * Integers. If anything was queued, the first change is rendered and true is returned.
     */
    private boolean checkUIStatVariables() {
        boolean renderingStats = false;

        try {
            initializeStatTrackingVariables();
        } catch (Exception e) {
            e.printStackTrace();
        }

        EngineManager em = EngineManager.getInstance(this);
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (em != null && nc != null) {
            for (int i = 0; i < statTrackingVariables.size(); i++) {
                StatTrackingVariable cur = statTrackingVariables.get(i);

                Integer currentGameDataValue = em.getGameDataVariable(cur.getVariableName());
                if (currentGameDataValue != null) {
                    // Only trigger update commands when the value actually changed
                    if (!currentGameDataValue.equals(cur.getValue())) {
                        onStatUpdated(cur, currentGameDataValue);
                    }
                }
            }

            if (statsToRender.size() > 0) {
                renderingStats = true;
                renderStats();
            }
        }
        return renderingStats;
    }

    /**
     * Queues the change without touching the stored value. This is safe only because canContinue
     * blocks re-checks until the queue drains.
     */
    public void onStatUpdated(StatTrackingVariable stat, Integer newValue) {
        statsToRender.add(new Pair<StatTrackingVariable, Integer>(stat, newValue));
    }

    /**
     * With an empty queue the story is released by calling onSequenceUpdate. Otherwise one pending
     * change is taken and animated.
     */
    private void renderStats() {
        if (statsToRender.size() <= 0) {
            // Nothing to render, trigger next UI sequence update to keep chapter moving
            onSequenceUpdate(null);
        } else {
            Pair<StatTrackingVariable, Integer> pair = statsToRender.poll();
            renderStatUI(pair.first, pair.second);
        }
    }

    /**
     * Shows an animated stat bank above the story text for a changed stat.
     * @param stat
     * @param newValue
     */
    public void renderStatUI(final StatTrackingVariable stat, final Integer newValue) {
        // Builds and animates one stat bank above the story text. Style colours get a '#' prefix
        // if they lack one, and colours that fail to parse are skipped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RpgStatBank statBank = new RpgStatBank(StoryActivity.this);

                HashMap<String, String> style = EngineManager.getInstance(StoryActivity.this).getStatStyle(stat.getVariableName());
                if (style != null) {
                    String textColor = style.get("text_color");
                    if (textColor.startsWith("#") == false) {
                        textColor = "#" + textColor;
                    }
                    try {
                        statBank.setTextColor(Color.parseColor(textColor));
                    } catch (IllegalArgumentException e) { }

                    String bgFillColor = style.get("bg_fill_color");
                    if (bgFillColor.startsWith("#") == false) {
                        bgFillColor = "#" + bgFillColor;
                    }
                    String bgShadeColor = style.get("bg_shade_color");
                    if (bgShadeColor.startsWith("#") == false) {
                        bgShadeColor = "#" + bgShadeColor;
                    }
                    String bgOutlineColor = style.get("bg_outline_color");
                    if (bgOutlineColor.startsWith("#") == false) {
                        bgOutlineColor = "#" + bgOutlineColor;
                    }
                    try {
                        statBank.setColors(Color.parseColor(bgFillColor),
                                Color.parseColor(bgShadeColor),
                                Color.parseColor(bgOutlineColor));
                    } catch (IllegalArgumentException e) { }

                    String alias = style.get("alias");
                    statBank.setAlias(alias);
                }

                // The bank animates from the stored value to the new one, labelled with the
                // difference: a stat going from 5 to 8 shows 3.
                int diff = newValue - stat.getValue();
                statBank.setStartValue(stat.getValue());
                statBank.setNewValue(newValue);
                statBank.setValueText(diff);
                statBank.setStatIcon(StoryActivity.this, stat.getVariableIconFilename());

                RelativeLayout storyContainer = (RelativeLayout) findViewById(R.id.story_frame_layout);
                // The bank is added before its layout params are adjusted, so it is placed at the
                // bottom centre of the story frame.
                storyContainer.addView(statBank);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)statBank.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                View linearLayout = findViewById(R.id.story_linear_layout);
                if (linearLayout != null) {
                    RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams)linearLayout.getLayoutParams();
                    // Placed 10 dp above the story text's bottom margin so it does not cover the
                    // text area.
                    params.bottomMargin = llParams.bottomMargin + (int) (10f * StoryActivity.this.getResources().getDisplayMetrics().density);
                }

                statBank.setLayoutParams(params);

                statBank.animateStat();

                // Setting the listener marks an animation as in flight for canContinue until it
                // ends or is cancelled.
                currentStatListener = new StatAnimatorListener(statBank);
                Log.d(TAG, "currentStatListener is now SET");
                statBank.setListener(currentStatListener);

                setStatVariable(stat.getVariableName(), newValue);
            }
        });
    }

    /**
     * The story may advance only when no stat change is queued and none is animating.
     */
    private boolean canContinue() {
        if ((statsToRender.size() > 0) || (currentStatListener != null)) {
            return false;
        }
        return true;
    }

    /**
     * Ends one stat animation and advances the queue. End and cancel are handled the same way.
     */
    private class StatAnimatorListener implements RpgStatBank.RpgStatAnimationListener {
        RpgStatBank statBank;

        public StatAnimatorListener(final RpgStatBank statBank) {
            this.statBank = statBank;
        }

        @Override
        public void onAnimationStart(RpgStatBank bank) {

        }

        @Override
        public void onAnimationEnd(RpgStatBank bank) {
            handleAnimationEnd();
        }

        @Override
        public void onAnimationCancel(RpgStatBank bank) {
            handleAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(RpgStatBank bank) {

        }

        /**
         * Clears the in-flight marker before renderStats, so canContinue passes once the queue is
         * empty. The finished bank is removed 150 later, and only if it is still attached.
         */
        private void handleAnimationEnd() {
            Log.d(TAG, "currentStatListener is now NULL");
            currentStatListener = null;
            renderStats();

            // delete the animation after a short delay
            new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        ViewGroup parent = (ViewGroup)statBank.getParent();
                        if (parent != null) {
                            parent.removeView(statBank);
                        }
                    }
                },
                150);
        }
    }

    //--------------------------------------------------------------------------------------------
    // END STAT TRACKING CODE
    //--------------------------------------------------------------------------------------------

    @Override
    public void onLowMemory() {
        // Frees Glide's memory cache and the cached dialog drawables. onTrimMemory does the same
        // at any trim level.
        super.onLowMemory();
        Glide.get(this).clearMemory();
        DialogUtil.getInstance().clearDrawablesList();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).clearMemory();
        DialogUtil.getInstance().clearDrawablesList();
    }

    /**
     * On each frame, sets the bottom margins of the foreground container and the story layout to
     * the HUD margin dimension minus the animated value, so both move together with the checkpoint
     * HUD.
     */
    private class CheckpointHudAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float value = (float) animation.getAnimatedValue();
            final float bottomMarginOffset = getResources().getDimension(R.dimen.story_hud_bottom_margin);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) foregroundContainer.getLayoutParams();
            params.bottomMargin = (int) (bottomMarginOffset - value);
            foregroundContainer.setLayoutParams(params);

            LinearLayout storyLayout = (LinearLayout) findViewById(R.id.story_linear_layout);
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) storyLayout.getLayoutParams();
            int prevMargin = params2.bottomMargin;
            params2.bottomMargin = (int) (bottomMarginOffset - value);
            storyLayout.setLayoutParams(params2);
            // A negative difference means the margin grew and the story area shrank. Going from 0
            // to 10 gives 0 - 10 = -10, which keeps the latest text in view.
            int elapsedMargin = prevMargin - params2.bottomMargin;
            if (elapsedMargin < 0) {
                tryScrollingToBottomCheckpoint(false);
            }
        }
    }

}
