/*
 * Runs one story chapter as a scene of background art, avatars, a story text box, a tap button and
 * choice buttons, driven by the story engine. Node lists arrive over the Otto bus in
 * onSequenceUpdate and are filtered by getCurrentSequence; updateUI then appends the unseen ones
 * to nodeQueue. processNodeQueue polls nodes one at a time, and processNode handles each by type:
 * it chains straight on for bookkeeping nodes and stops on text, choices and input until the
 * player taps. On a fresh screen processFirstSequence replays the first batch without effects to
 * rebuild where the player left off. Scene changes run through paired fade-out and fade-in
 * animator sets, and fadeOutAction decides what a finished fade-out leads to, while canContinue
 * blocks player input until every animation and queued stat banner has finished.
 */
package com.tordazo.lifelinebase;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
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
import com.tordazo.lifelinebase.model.AvatarManager2;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.RpgStatBank;
import com.tordazo.lifelinebase.model.StatTrackingVariable;
import com.tordazo.lifelinebase.model.StoryButtonContainer;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelinebase.utils.CheckpointHudHelper;
import com.tordazo.lifelinebase.utils.ConnectionUtil;
import com.tordazo.lifelinebase.utils.GameOverRunnable;
import com.tordazo.lifelinebase.utils.LLJsonObjectRequest;
import com.tordazo.lifelinebase.utils.LocalNotificationManager;
import com.tordazo.lifelinebase.utils.PremiumChoiceListener;
import com.tordazo.lifelinebase.utils.TapButtonTransitionRunnable;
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
import com.tordazo.lifelineengine.data.Category;
import com.tordazo.lifelineengine.data.Checkpoint;
import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.topics.EngineStartedTopic;
import com.tordazo.lifelineengine.topics.GameStateChangeTopic;
import com.tordazo.lifelineengine.topics.SequenceTopic;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Screen state is split between this activity's fields, the engine singleton (which holds the node
 * sequence, the saved waypoint index and variables) and flags inherited from bfgActivity such as
 * firstSequence, shuttingDown, paused and settingsShown.
 */
public class GraphicStoryActivity extends bfgActivity {

    private static final String TAG = "GraphicStoryActivity";
    /**
     * The FADE_ values are stored in fadeOutAction before a fade-out starts, and onSceneFadeOut
     * reads them when the fade finishes. A value of -1 means no pending action, and in that case
     * the fade-out is treated as a background change that loads the next image and fades the scene
     * back in.
     */
    private static final int FADE_SHUTDOWN = 0;
    private static final int FADE_REWIND_RECREATE = 1;
    private static final int FADE_REWIND_SPLASH = 2;

    /**
     * The gameState end markers. A non-empty gameState makes continueStory and
     * showGameStateAfterLoading re-open the matching end screen instead of advancing the queue.
     * updateUI resets gameState to the empty string whenever new nodes are queued.
     */
    public static final String GAMEOVER = "gameover";
    public static final String CHAPTER_END = "chapterend";
    public static final String GAMEBOOK_END = "gamebookend";

    /**
     * Set in onCreate and cleared in onDestroy; it is weak so the static field does not keep a
     * finished activity in memory.
     */
    private static WeakReference<Activity> activityReference;
    private static boolean debug = false;
    public static boolean active = false;
    /**
     * Static so it survives the recreate() or splash relaunch that follows a rewind. The next
     * instance's updateUI and processFirstSequence read it to decide how far to replay, and then
     * reset it to empty.
     */
    private static String rewindWaypoint = "";

    private String gameState = "";
    /**
     * Tracks bus registration so that onResume registers only once; onPause unregisters and clears
     * it.
     */
    private boolean registered = false;
    /**
     * Set in onDestroy so that bus or handler callbacks arriving after destruction are only logged
     * by onSequenceUpdate and touch no views.
     */
    private boolean destroyed = false;
    /**
     * Keeps onResume from starting the engine a second time while an earlier startEngine call is
     * still waiting for the engine; shutdownGame clears it.
     */
    private boolean startEngineCalled = false;

    @BindView(R.id.root_layout)
    FrameLayout rootLayout;
    @BindView(R.id.avatar_container)
    FrameLayout avatarContainer;
    @BindView(R.id.graphical_background)
    ImageView mainBackground;
    @BindView(R.id.story_text_container)
    RelativeLayout storyTextContainer;
    @BindView(R.id.story_text_background)
    RelativeLayout storyTextBackground;
    @BindView(R.id.story_text_view)
    TextView storyTextView;
    @BindView(R.id.story_text_avatar_label)
    TextView storyTextAvatarLabel;
    @BindView(R.id.tap_button)
    Button tapButton;
    @BindView(R.id.main_button_container)
    StoryButtonContainer mainButtonContainer;
    @BindView(R.id.story_spacer)
    Space storySpacer;

    @BindView(R.id.settings_icon)
    ImageButton settingsButton;
    @BindView(R.id.library_btn)
    ImageButton libraryButton;

    RequestQueue queue;

    /**
     * Only one spacer animation runs at a time. animateSpacer ends the previous one, which snaps
     * it to its final margin, before starting a new one.
     */
    private ValueAnimator spacerAnimator;
    /**
     * Dialogs queued for display once the layout exists; showDialogsAfterLoading shows them in
     * order and then empties the list.
     */
    private final ArrayList<DialogFragment> dialogsToShow = new ArrayList<>();

    private AvatarManager2 avatarLayoutManager;

    /**
     * Nodes waiting to be shown, in story order. updateUI fills it, and processNodeQueue or
     * processFirstSequence poll from it.
     */
    private Queue<SequenceNode> nodeQueue;
    /**
     * Holds the indices 0..n-1 of the filtered nodes already queued, so its size is the count
     * already seen. For example, with 3 entries and an engine list of 5 nodes, updateUI queues
     * only nodes 3 and 4.
     */
    private List<Integer> uiSequence;
    /**
     * The unfiltered topic last built by getCurrentSequence. When the queue runs dry,
     * processNodeQueue hands it back to onSequenceUpdate so that the engine is asked for nodes
     * using that topic's length.
     */
    private SequenceTopic currentSequence = null;

    private boolean hidingUIForFtue = false;
    private boolean choicesWaitingOnIntro = false;
    private Toast mytoast = null;
    /**
     * Milliseconds to wait after text appears before TapButtonTransitionRunnable swaps the tap
     * button for the choice buttons.
     */
    private final long CHOICE_BUTTON_DELAY = 1200;
    /**
     * While the first sequence is replayed, playMusicForNode only remembers the node instead of
     * playing it. Each later music node replaces the earlier one, so onResume plays just the last
     * one and then clears this field.
     */
    private SequenceNode firstSequenceMusicNode = null;
    /**
     * currentBackground is the background key taken from the latest background node.
     * previousBackground is the key last applied, so updateBackgroundImage skips reloading an
     * image that is already shown.
     */
    private String currentBackground = "";
    private String previousBackground = "";
    /**
     * Set together by shutdownGame or onTriggerWaypoint before fadeOutScene, and consumed by
     * onSequenceFadeOut's caller onSceneFadeOut. The extra data and product details are forwarded
     * to the main menu intent only for FADE_SHUTDOWN.
     */
    private int fadeOutAction = -1;
    private String fadeOutExtraData = null;
    private Integer fadeOutProductDetails = null;
    private GameBook currentBook = null;
    private TimedBonusHelper timedBonusHelper = null;
    /**
     * Set by handleAdDelay while an unexpired, skippable ad delay is on screen, so that
     * enableTapButton refuses to re-enable the tap button. processNodeQueue clears it at the start
     * of every step.
     */
    private boolean adDelayDisablingButtons = false;

    /**
     * Null until checkUIStatVariables first builds it from the "variable_ui" asset entry.
     * handleRewind sets it back to null so that the next check rebuilds it from the rewound engine
     * values.
     */
    private ArrayList<StatTrackingVariable> statTrackingVariables = null;

    /**
     * Created during field initialisation, before ButterKnife binds the views, so the background
     * view passed here is whatever mainBackground holds at construction time.
     */
    private final BackgroundFadeInListener backgroundFadeInListener = new BackgroundFadeInListener(this);
    public BackgroundFadeOutListener backgroundFadeOutListener = new BackgroundFadeOutListener(this, mainBackground);

    /**
     * Each fade helper replaces its set with a new AnimatorSet on every run. canContinue checks
     * all six sets, so no player input is accepted while any of them is running.
     */
    private AnimatorSet rootLayoutAnimatorSet = new AnimatorSet();
    private AnimatorSet rootOutLayoutAnimatorSet = new AnimatorSet();
    private AnimatorSet backgroundAnimatorSet = new AnimatorSet();
    private AnimatorSet backgroundOutAnimatorSet = new AnimatorSet();
    private AnimatorSet textAnimatorSet = new AnimatorSet();
    private AnimatorSet textOutAnimatorSet = new AnimatorSet();

    /**
     * Stat changes waiting to be animated as (variable, new value) pairs. They are shown one at a
     * time, and a non-empty queue makes canContinue false.
     */
    Queue<Pair<StatTrackingVariable, Integer>> statsToRender = new LinkedList<Pair<StatTrackingVariable, Integer>>();
    /**
     * Non-null while a stat banner animates; the listener clears it when its animation ends or is
     * cancelled.
     */
    StatAnimatorListener currentStatListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops drawables cached by DialogUtil from an earlier screen before this one loads its
        // own.
        DialogUtil.getInstance().clearDrawablesList();

        if (bfgManager.sharedInstance() != null) {
            bfgManager.sharedInstance().setParentViewController(this);
        }

        int currentUILayout = R.layout.activity_graphic_story;

        // Phones are locked to sensor portrait, while tablets keep the default orientation
        // handling.
        if(!isTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setScreenOptions();

        View decorView = getWindow().getDecorView();
        decorView.setBackgroundColor(Color.BLACK);
        // Whenever the system bars come back (the fullscreen flag is cleared), the immersive
        // screen options are applied again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setScreenOptions();
                }
            }
        });

        EngineManager em = EngineManager.getInstance(this);
        GameManager gm = GameManager.getInstance();

        GameManager.getInstance().setCurrentGameScreen(GameManager.GRAPHIC_GAME);
        currentBook = GameBookService.getInstance().getCurrentGamebook();
        // Only logged. Later steps that need the book either check for null themselves or use it
        // directly.
        if (currentBook == null) {
            Log.e(TAG, "CURRENT BOOK IS NULL! THIS IS BAD! Info: " + GameManager.getInstance().getGameChapterKey());
        }

        // setContentView must run before ButterKnife.bind, because the bind looks up the layout's
        // views; every bound field stays null until then.
        setContentView(currentUILayout);

        PlayerSettings.writeString(getApplicationContext(), "last_game_played", GameManager.getInstance().getGameChapterKey());

        ButterKnife.bind(this);

        // A fresh engine is started through startEngine. If the engine is already running from an
        // earlier screen, it is only re-initialised for this chapter key, and EngineStarted is
        // called by hand further down because the bus start event has already passed.
        Boolean engineStarted = em.isEngineStarted();
        if(engineStarted == false) {
            startEngine();
        }
        else {
            EngineManager.getInstance(this).initializeGame(GameManager.getInstance().getGameChapterKey());
        }

        // Listener implementations from engine
        em.setNotificationSchedulerImplementation(NotificationSchedulerPhoneImpl.sharedInstance(this.getApplicationContext()));

        // Per-instance playback state is reset. firstSequence set to true means the first batch of
        // nodes is replayed silently to rebuild the screen, and no music is pending yet.
        uiSequence = new ArrayList<>();

        nodeQueue = new LinkedList<>();
        firstSequence = true;
        firstSequenceMusicNode = null;
        avatarLayoutManager = new AvatarManager2();

        updatePlayerCurrencies();

        shownInternetConnectionDialog = false;

        // Choice buttons start hidden, so the first text node shows the tap button instead of
        // running a choice-to-tap transition.
        mainButtonContainer.setChoiceButtonsHidden(true);

        shuttingDown = false;
        activityReference = new WeakReference<Activity>(this);

        // On the first playthrough, chapter begin is logged, and in chapter 1 gamebook begin is
        // logged as well. markFirstRunCompletedAndStart then waits for the engine bridge and
        // triggers the "Start" waypoint.
        if(em.isFirstPlaythrough() == true) {
            TaxonomyService.logChapterBegin(getApplicationContext(), gm.getCurrentChapterID().toString());

            if (gm.getCurrentChapterInteger().intValue() == 1) {
                bfgGameReporting.sharedInstance().logCustomPlacement("gamebook_start");
                if (currentBook != null) {
                    TaxonomyService.logGamebookBegin(getApplicationContext(), currentBook.getGameBookIDString());
                }
            }
            markFirstRunCompletedAndStart();
        }

        CheckpointHudHelper.reset();

        loadAssetsFile();

        updateTextSize();

        // A failure while initialising the button container is logged and swallowed, so the screen
        // still opens.
        try {
            mainButtonContainer.initialize(this);
        }
        catch (Exception e) {
            Log.d(TAG,"Error when initializing button container");
            e.printStackTrace();
        }


        // fingerTapAnimView may not exist in this layout; the NullPointerException is deliberately
        // ignored.
        try {
            fingerTapAnimView.setImageAssetsFolder("finger_tap");
        }catch (NullPointerException ignored){}

        // Containers are set to alpha 0 so that the later fade-in starts from an invisible scene.
        prepareIntro();

        // During the first-time user experience, FtueManager gets a reference to this activity,
        // and the automatic fade-in below is skipped because showUIForFtue fades the scene in
        // later.
        boolean inFtue = false;
        if(FtueManager.getInstance().isInFtue() == true) {
            inFtue = true;
            FtueManager.getInstance().setBFGActivityReference(this);
        }

        // GAME_STARTED is posted before the engine start is replayed, so observers know the screen
        // exists before any node is shown.
        triggerGameStarted();
        if(engineStarted == true) {
            EngineStarted(null);
        }

        // Queued dialogs and any stored end state are shown only after the layout and engine are
        // ready.
        showDialogsAfterLoading();
        showGameStateAfterLoading();

        if(engineStarted == true) {
            updateCheckpointHUD();
        }

        // The scene is not faded in while a fade-out is already running, for example when a
        // shutdown began during creation, because the fade-out's completion handler decides what
        // follows.
        if(inFtue == false && isSceneFadingOut() == false) {
            fadeInScene();
        }

        // Observers are registered by method name, so each name must match a public method on this
        // class taking an NSNotification. onDestroy removes all of them at once.
        NSNotificationCenter.defaultCenter().addObserver(this, "onNetworkStateChange", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onShutdownGame", "SHUTDOWN_GAME", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "onTextSizeChanged", "TEXT_SIZE_CHANGED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onTriggerWaypoint", "TRIGGER_WAYPOINT", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPlayerUpdated", "PLAYER_UPDATED", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "onProductPurchased", "PRODUCT_PURCHASED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onProductPurchaseFailure", "PRODUCT_PURCHASE_FAIL", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "onUpdateCheckpointHUD", "UPDATE_CHECKPOINT_HUD", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "onDisableButtons", "DISABLE_BUTTONS", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onEnableButtons", "ENABLE_BUTTONS", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onPlayNewGame", "PLAY_NEW_GAME", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "onShowCurrency", "SHOW_CURRENCY", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onHideCurrency", "HIDE_CURRENCY", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onShowCrystalHud", "SHOW_CRYSTAL_HUD", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "onAvatarTransitionsFinished", "TRANSITIONS_ENDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onAvatarFadedOut", "AVATAR_FADED_OUT", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onSwapAvatar", "SWAP_AVATAR", null);
    }


    /**
     * The SHUTDOWN_GAME payload may be a String, which is passed to the main menu as the "run"
     * extra, or an Integer product-details value. A failed cast falls through to the next form. A
     * null payload passes the String cast, giving shutdownGame(null, true), which behaves like the
     * plain shutdown.
     */
    public void onShutdownGame(NSNotification notification) {
        boolean success = false;
        try {
            String obj = (String) notification.getObject();
            shutdownGame(obj, true);
            success = true;
        }
        catch (Exception ignored){}
        if(success == false) {
            try {
                Integer productDetails = (Integer) notification.getObject();
                shutdownGame(productDetails, true);
                success = true;
            }
            catch (Exception ignored){}
        }
        if(success == false) {
            shutdownGame();
        }
    }

    public void onDisableButtons( NSNotification notification ) {
        disableTapButton();
    }

    public void onEnableButtons( NSNotification notification ) {
        enableTapButton();
    }

    /**
     * When the app goes to the background and a timed bonus is still available, a local
     * notification is scheduled for the bonus's remaining time.
     */
    @Override
    protected void onStop() {
        super.onStop();

        active = false;
        if (isAppWentToBg && timedBonusHelper != null) {
            if(TimedBonusHelper.isEligibleForTimedBonus() == true) {
                LocalNotificationManager.scheduleTimedBonusNotification(this, timedBonusHelper.getTimeRemaining());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        active = true;
        // The checkpoint HUD is hidden 10000 ms (10 s) after the screen becomes visible again.
        scheduleCheckpointHide(10000);
    }


    /**
     * The back key opens the checkpoint menu instead of leaving the story, and does nothing during
     * the first-time user experience.
     */
    @Override
    public void onBackPressed() {
        if(FtueManager.getInstance().isInFtue() == false) {
            showCheckpointDialogGraphicStory();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "On resume called for GraphicStoryActivity");
        super.onResume();

        // Otto only delivers events to registered objects. Registering here and unregistering in
        // onPause means sequence and engine events are handled only while the screen is in the
        // foreground.
        if (registered == false) {
            BusProvider.getInstance().register(this);
            registered = true;
        }

        EngineManager em = EngineManager.getInstance(this);
        Boolean engineStarted = em.isEngineStarted();
        // Covers the case where onCreate ran while the engine was not yet started and startEngine
        // was not called, such as after shutdownGame cleared startEngineCalled.
        if(engineStarted == false && startEngineCalled == false) {
            startEngine();
        }

        // Theme music from the menus is stopped. Music deferred during the first-sequence replay
        // is played if there is any; otherwise the game's default track is restarted from a
        // stopped state.
        AudioEngine audioInstance = AudioEngine.sharedInstance(this.getApplicationContext());
        if(audioInstance != null) {
            audioInstance.stopThemeMusic(this);

            if (firstSequenceMusicNode != null) {
                playMusicForNode(firstSequenceMusicNode);
                firstSequenceMusicNode = null;
            }
            else {
                String defaultMusic = audioInstance.getDefaultMusic(GameManager.getInstance().getGame(true));
                audioInstance.stopMusic( this.getApplicationContext() );
                resumeMusic(defaultMusic);
            }
        }

        if (debug) {
            ImageView iv = (ImageView)this.findViewById(R.id.debug_btn);
            iv.setVisibility(View.VISIBLE);
        }

        // Local notifications are cancelled once the player is looking at the game.
        if (LifeLineApplication.isActivityVisible() == true) {
            NotificationSchedulerPhoneImpl.sharedInstance(this.getApplicationContext()).cancelAllNotifications();
        }

        if (currentBook != null) {
            TaxonomyService.logChapterResume(this, currentBook.getChapterIDString());
        }

        VungleManager.getInstance(this).onResume();

        // When returning from a pause, show a toast with the current game name
        if ( this.paused && LifeLineApplication.isActivityVisible() && !this.isFinishing() ) {
            if ( this.mytoast == null ) {
                this.mytoast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
            }
            else {
                this.mytoast.cancel();
            }
            View toastLayout = LayoutInflater.from(this).inflate(R.layout.game_toast, null);
            GameBook book = GameBookService.getInstance().getGamebookByChapterID(GameManager.getInstance().getCurrentChapterID());
            if(book != null) {
                AppCompatTextView textView = (AppCompatTextView) toastLayout.findViewById(R.id.game_name);
                textView.setText(book.getLocalizedName());
                // Uniform auto-size lets long localised game names shrink to fit the toast.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            }

            this.mytoast.setDuration(Toast.LENGTH_SHORT);
            this.mytoast.setView(toastLayout);
            this.mytoast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
            this.mytoast.show();
        }
        this.paused = false;

        setScreenOptions();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first-run permissions flag is cleared 10000 ms (10 s) after the first creation, so
        // it stays true only during that window.
        if (PlayerSettings.readBoolean(this.getApplicationContext(), "first_run_permissions", true)) {
            Handler hanlder = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    PlayerSettings.writeBoolean(getApplicationContext(), "first_run_permissions", false);
                }
            };
            hanlder.postDelayed(runnable, 10000);
        }
    }

    /**
     * A null payload is ignored. Otherwise shuttingDown is set first, so that a later shutdownGame
     * call does nothing, and the next book is started through MainMenu.
     */
    public void onPlayNewGame( NSNotification notification ) {
        if (notification.getObject() != null) {
            shuttingDown = true;
            GameBook nextBook = (GameBook) notification.getObject();
            MainMenu.startGame(nextBook.getName(), nextBook.getChapterIndexString(), nextBook.getChapterID(), this, this.logger);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "On pause called for GraphicStoryActivity");
        super.onPause();

        // The toast is hidden and dropped so it cannot linger over another screen; onResume builds
        // a new one.
        if ( mytoast != null ) {
            mytoast.getView().setVisibility(View.GONE);
            mytoast.cancel();
            mytoast = null;
        }

        BusProvider.getInstance().unregister(this);
        registered = false;

        AudioEngine.sharedInstance(this.getApplicationContext()).pauseMusic(this.getApplicationContext(), false);

        VungleManager.getInstance(this).onPause();

        // Read by onResume to decide whether to show the game-name toast.
        this.paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Running in-animations are cancelled and avatar zones emptied before the observers are
        // removed, so no callback refers to the torn-down views.
        clearAnimators();
        clearAvatars();

        if(activityReference != null) {
            activityReference.clear();
        }
        activityReference = null;

        NSNotificationCenter.defaultCenter().removeObserver(this);

        destroyed = true;
    }

    /**
     * True only when no avatar transition, no background, text or root animation in either
     * direction, and no stat banner is running or queued. The tap, settings and library buttons
     * and onSequenceUpdate all check it before acting.
     */
    private boolean canContinue() {
        return !avatarLayoutManager.areTransitionsRunning() &&
                !backgroundAnimatorSet.isRunning() &&
                !textAnimatorSet.isRunning() &&
                !backgroundOutAnimatorSet.isRunning() &&
                !textOutAnimatorSet.isRunning() &&
                !rootLayoutAnimatorSet.isRunning() &&
                !rootOutLayoutAnimatorSet.isRunning() &&
                statsToRender.size() <= 0 &&
                currentStatListener == null;
    }

    @OnClick(R.id.settings_icon)
    public void displaySettings(View view) {
        if(canContinue() == false) {
            Log.d(TAG, "Not going showing settings menu while something else is going on");
        }
        else {
            showCheckpointDialogGraphicStory();
        }
    }

    /**
     * settingsShown prevents a second menu from opening; while it is set, a further request is
     * only logged. Stat variables are passed to the dialog only once they have been built.
     */
    void showCheckpointDialogGraphicStory() {
        if(settingsShown == true) {
            Log.d(TAG, "Checkpoint dialog already showing, don't show another");
        }
        else {
            settingsShown = true;

            int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
            AudioEngine.sharedInstance(this.getApplicationContext()).playSound(buttonTapID, this.getApplicationContext());

            CheckpointMenuDialog checkpointMenuDialog = new CheckpointMenuDialog();
            Bundle args = new Bundle();
            if(statTrackingVariables != null) {
                args.putParcelableArrayList("stats", statTrackingVariables);
            }
            checkpointMenuDialog.setArguments(args);
            checkpointMenuDialog.show(getSupportFragmentManager(), "checkpointMenuDialog");
        }
    }

    @OnClick(R.id.debug_btn)
    public void displayDebug(View view) {
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.sharedInstance(this.getApplicationContext()).playSound(buttonTapID, this.getApplicationContext());

        DebugDialog debugDialog = new DebugDialog();
        debugDialog.show(getSupportFragmentManager(), "debugDialog");
    }

    /**
     * Leaving for the main menu is blocked while anything is animating and until the first-time
     * user experience is complete.
     */
    @Override
    @OnClick(R.id.library_btn)
    public void backToMainMenu(View view) {
        if(canContinue() == false) {
            Log.d(TAG, "Not going back to main menu while something else is going on");
        }
        else if (!FtueManager.getInstance().isHasCompletedFtue()) {
            Log.d(TAG, "Back to main menu disabled during FTUE");
        }
        else {
            int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
            AudioEngine.sharedInstance(this.getApplicationContext()).playSound(buttonTapID, this.getApplicationContext());

            shutdownGame();
        }
    }

    /**
     * A tap during an end state re-opens that state's screen instead of advancing. Otherwise the
     * tap button is disabled before the queue advances, so that a second tap cannot skip a node;
     * updateStoryText or onTextFadeIn enables it again.
     */
    @OnClick({R.id.tap_button})
    public void continueStory(View view) {
        if(canContinue() == false) {
            Log.d(TAG, "Not continuing story while something else is going on");
        }
        else if (gameState.equals(GAMEOVER)) {
            showGameOverDialog();
        } else if (gameState.equals(CHAPTER_END)) {
            showChapterEnd(false);
        } else if (gameState.equals(GAMEBOOK_END)) {
            showChapterEnd(true);
        } else {
            disableTapButton();
            processNodeQueue();
        }
    }

    public void onPlayerUpdated(NSNotification notification) {
        updatePlayerCurrencies();
    }

    /**
     * A missing or invalid "size" leaves size at 0. Twice the requested value is stored, then the
     * text sizes and the spacer are recomputed.
     */
    public void onTextSizeChanged(NSNotification notification) {
        JSONObject obj = (JSONObject)notification.getObject();
        int size = 0;
        try {
            size = obj.getInt("size");
        } catch(Exception e) {
            e.printStackTrace();
        }
        setTextSize(size*2);
        updateTextSize();
        updateSpacerMargins();
    }

    /**
     * A rewind to "Start" ends with the splash screen being relaunched, and any other waypoint
     * ends with this activity being recreated. The engine is rewound first, and the fade-out only
     * starts if none is already running, in which case the running fade's end reads the new
     * fadeOutAction.
     */
    public void onTriggerWaypoint(NSNotification notification) {
        JSONObject obj = (JSONObject)notification.getObject();

        try {
            String waypoint = obj.getString("waypoint");

            boolean force = false;
            if(obj.has("force") == true) {
                force = obj.getBoolean("force");
            }

            if(waypoint.equals("Start")) {
                fadeOutAction = FADE_REWIND_SPLASH;
            }
            else {
                fadeOutAction = FADE_REWIND_RECREATE;
            }
            handleRewind(waypoint, force, false);
            if(isSceneFadingOut() == false) {
                fadeOutScene();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The splash screen is started from a new thread, with the chapter ID and initialize_save set
     * to true. The clear-top and reorder flags bring an existing splash instance forward, and this
     * activity finishes with a crossfade.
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
                } catch (Exception ignored) {
                }
            }
        };
        background.start();
    }


    public void onShowCurrency(NSNotification notification) {
        showCurrencyFrame();
    }


    public void onHideCurrency(NSNotification notification) {
        hideCurrencyFrame();
    }

    /**
     * Saved avatar placement is wiped in chapter 1 or on a rewind to "Start". A forced waypoint
     * jumps directly. "Start" rewinds to the beginning but triggers the Start waypoint only when
     * the book is unknown or its chapter index is at most 1. Any other name rewinds to that
     * checkpoint. In every case the stat list is dropped, the waypoint index is set to -1 so the
     * next replay runs to the end, and the engine saves.
     */
    private void handleRewind(String waypoint, boolean force, boolean saveToServer) {
        rewindWaypoint = waypoint;
        if(GameManager.getInstance().getCurrentChapterInteger().intValue() == 1 || waypoint.equals("Start") == true) {
            clearAvatarStates();
        }

        if(force == true) {
            EngineManager.getInstance(this).triggerWaypointForce(waypoint);
        }
        else if (waypoint.equals("Start")) {
            boolean triggerStart = true;
            if(currentBook != null) {
                if (currentBook.getChapterIndex() > 1) {
                    triggerStart = false;
                }
            }
            EngineManager.getInstance(this).rewindToBeginning(triggerStart);

            if (currentBook != null) {
                TaxonomyService.logChapterRewind(this, currentBook.getChapterIDString());
            }
        }
        else {
            EngineManager.getInstance(this).rewindToChapter(waypoint);
            TaxonomyService.logCheckpointRewind(this, currentBook.getChapterIDString());
        }

        statTrackingVariables = null;

        EngineManager.getInstance(this).setWaypointIndex(-1);
        EngineManager.getInstance(this).save(saveToServer);
    }

    /**
     * The "text_size" setting (default "2") is scaled by screen density and added to each base
     * dimension. For example, setting 2 at density 3.0 adds 6 px to the story text, the avatar
     * label and the choice buttons.
     */
    private void updateTextSize() {
        String size = PlayerSettings.readString(getApplicationContext(), "text_size", "2");
        float sizeInt = (float) Integer.parseInt(size) * getResources().getDisplayMetrics().density;
        storyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.story_text_size) + sizeInt);
        storyTextAvatarLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.avatar_label_text_size) + sizeInt);
        mainButtonContainer.updateTextSize(getResources().getDimension(R.dimen.choice_button_text_size) + sizeInt);
    }

    private void shutdownGame() {
        shutdownGame(null, true, null);
    }

    private void shutdownGame(String extraData, boolean openMainMenu) {
        shutdownGame(extraData, true, null);
    }

    private void shutdownGame(Integer productDetails, boolean openMainMenu) {
        shutdownGame(null, true, productDetails);
    }

    /**
     * Only the first call acts, because shuttingDown stays set. Image and animation helper caches
     * are cleared and the fade action is recorded, and the main menu opens from onSceneFadeOut
     * once the root fade-out finishes.
     */
    private void shutdownGame(String extraData, boolean openMainMenu, Integer productDetails) {
        if(shuttingDown == false) {
            shuttingDown = true;
            startEngineCalled = false;

            GraphicStoryImageHelper.getInstance().clear();
            GraphicStoryAnimationHelper.getInstance().clear();

            if (openMainMenu == true) {
                fadeOutAction = FADE_SHUTDOWN;
                fadeOutExtraData = extraData;
                fadeOutProductDetails = productDetails;
            }

            fadeOutScene();
        }
    }

    /**
     * The main menu is started from a new thread. "run" and "product_details" extras are added
     * only when non-null, and this activity then finishes with a crossfade.
     */
    private void startMainMenuIntent(final String extraData, final Integer productDetails) {
        final Activity activity = this;
        Thread background = new Thread() {
            public void run() {
                try {
                    // Start main screen.
                    Intent i = new Intent(activity.getBaseContext(), MainMenu.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if (extraData != null) {
                        i.putExtra("run", extraData);
                    }
                    if(productDetails != null) {
                        i.putExtra("product_details", productDetails);
                    }
                    activity.startActivity(i);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    activity.finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        background.start();
    }

    private void clearAvatars() {
        avatarLayoutManager.clearZones();
    }




    /**
     * Marks the start as requested before anything else, so that onResume does not repeat it. A
     * missing chapter ID or -1 is only logged and the engine stays unstarted. Otherwise player
     * metadata is set before initializeGame, which needs it.
     */
    private void startEngine() {
        startEngineCalled = true;
        String gameChapterKey = GameManager.getInstance().getGameChapterKey();
        Integer chapterID = GameManager.getInstance().getCurrentChapterID();

        if(chapterID != null && chapterID != -1) {
            EngineManager em = EngineManager.getInstance(this);
            em.setMetaData(PlayerService.getInstance().getRaveID(),
                    PlayerService.getInstance().getPlayerID(),
                    chapterID,
                    gameChapterKey,
                    PlayerService.getInstance().getLoginToken());

            em.initializeGame(gameChapterKey);
        }
        else {
            Log.e(TAG, "Chapter id is null for some reason when start engine is called");
        }
    }

    /**
     * Called by the bus and also directly: with null from EngineStarted and renderStats, and with
     * currentSequence from processNodeQueue. Stat changes are checked first; if any are queued,
     * canContinue turns false and this update is skipped, and renderStats calls back with null
     * once all banners have played.
     */
    @Override
    @Subscribe
    public void onSequenceUpdate(SequenceTopic sequenceTopic) {
        if(destroyed == true) {
            Log.d(TAG, "onSequenceUpdate called after activity was destroyed");
        }
        else {
            checkUIStatVariables();
            if (canContinue() == true) {
                ArrayList<SequenceNode> currentSequence;
                if (sequenceTopic != null) {
                    currentSequence = getCurrentSequence(sequenceTopic.sequenceNodes);
                } else {
                    currentSequence = getCurrentSequence(null);
                }
                updateUI(currentSequence, sequenceTopic != null && sequenceTopic.resetAll == true);
            }

            // Cleared even when the update was skipped, so that only the first delivered batch is
            // treated as a silent replay.
            firstSequence = false;
        }
    }

    /**
     * Runs from the bus when the engine starts, or directly from onCreate when the engine was
     * already running. Achievements, the checkpoint HUD and the avatar states are loaded before
     * the full sequence is pulled through onSequenceUpdate(null).
     */
    @Subscribe
    public void EngineStarted(EngineStartedTopic engineStartedTopic) {
        Timber.d("Engine has started");
        EngineManager em = EngineManager.getInstance(this);

        // Initialize achievements when the engine starts
        initializeAchievements(em);

        updateCheckpointHUD();
        avatarLayoutManager.getAvatarStates(this);

        String firstRunVar = ContentManager.getInstance().firstRunVariable(GameManager.getInstance().getGame(true));
        boolean firstRun = PlayerSettings.readBoolean(getApplicationContext(), firstRunVar, true);

        // On a first run where the engine already holds nodes, the player has started before, so
        // inbox notifications are switched on and the first-run flag is cleared. In chapter 1
        // outside the first-time user experience, the start-of-gamebook node is queued by the next
        // updateUI.
        if (firstRun) {
            List<SequenceNode> testSequence = em.getSequence();
            if (testSequence != null && testSequence.size() != 0) {
                // User that may have already started game, update notifications
                PlayerSettings.writeBoolean(getApplicationContext(), "inbox_notifications", true);
                PlayerSettings.writeBoolean(getApplicationContext(), firstRunVar, false);
            }
            if(currentBook.getChapterIndex() == 1 && FtueManager.getInstance().isInFtue() == false) {
                // First chapter of a gamebook: queue the client-side start node
                showStartGamebookButtons = true;
            }
        }
        onSequenceUpdate(null);
    }

    /**
     * Custom-placement events are not logged during the first-sequence replay, so replayed events
     * are not reported a second time.
     */
    @Subscribe
    public void gameStateChange(GameStateChangeTopic topic) {
        // topic.type is 5 means custom log event
        if(topic.type == 5 && firstSequence == false) {
            Log.d(TAG, "Logging custom placement: " + topic.sval);
            bfgGameReporting.sharedInstance().logCustomPlacement(topic.sval);
            Timber.d("logged placement event for %s", topic.sval );
        }
    }

    /**
     * Polls every 500 ms, through a Handler on this thread, until the engine bridge reports it has
     * started, with no limit on retries. It then clears the first-run flags and triggers "Start".
     * In chapter 1 the start-of-gamebook node is requested; otherwise the root is hidden at alpha
     * 0 until the scene fades in.
     */
    private void markFirstRunCompletedAndStart(){
        EngineManager em = EngineManager.getInstance(this);
        boolean engineStarted = em.isBridgeStarted();
        if(engineStarted == false) {
            Log.d(TAG, "Engine hasn't started yet, wait to trigger Start waypoint");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    markFirstRunCompletedAndStart();
                }
            }, 500);
        }
        else {
            firstSequence = false;

            String firstRunVar = ContentManager.getInstance().firstRunVariable(GameManager.getInstance().getGame(true));
            PlayerSettings.writeBoolean(getApplicationContext(), firstRunVar, false);

            em.triggerWaypoint("Start");
            em.setFirstPlaythrough(false);

            if(GameManager.getInstance().getCurrentChapterInteger().intValue() == 1) {
                setShowStartGamebookButtons(true);
            }
            else {
                immediatelyHideRoot();
            }
        }
    }


    /**
     * Runs on the UI thread because bus events may arrive on another thread. In the append case,
     * unseen nodes from index uiSequence.size() onward are queued. A reset, or an engine list
     * shorter than what was already seen, means the timeline changed: the queue is rebuilt from
     * all nodes and gameState is cleared.
     */
    private void updateUI(final ArrayList<SequenceNode> nodes, final boolean resetAll) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int viewableNodes = uiSequence.size();
                int actualNodes = nodes.size();

                if (!resetAll && viewableNodes <= actualNodes) {
                    // The client-side start node goes in front of the story nodes and is queued
                    // only once, because the flag is cleared right after.
                    if(isShowStartGamebookButtons() == true) {
                        nodeQueue.add(createStartNode());
                        showStartGamebookButtons = false;
                    }

                    for (int i = uiSequence.size(); i < nodes.size(); i++) {
                        uiSequence.add(i);
                        nodeQueue.add(nodes.get(i));
                    }
                } else {
                    uiSequence.clear();
                    for (int i = 0; i < nodes.size(); i++) {
                        uiSequence.add(i);
                    }

                    nodeQueue.clear();

                    if(isShowStartGamebookButtons() == true) {
                        nodeQueue.add(createStartNode());
                        showStartGamebookButtons = false;
                    }
                    nodeQueue.addAll(nodes);
                    gameState = "";
                }

                if (nodeQueue.size() > 0) {
                    gameState = "";

                    // A fresh screen after a rewind to "Start" plays normally from the top. Any
                    // other fresh screen replays silently with processFirstSequence and then shows
                    // the background recorded during that replay.
                    if (firstSequence) {
                        if (rewindWaypoint.equals("Start")) {
                            rewindWaypoint = "";
                            firstSequence = false;
                            processNodeQueue();
                        } else {
                            processFirstSequence();
                            updateBackgroundImage(currentBackground);
                            firstSequence = false;
                        }
                    } else {
                        processNodeQueue();
                    }

                }
            }
        });
    }

    /**
     * Returns an empty list until the engine bridge has started. With no previous topic, the whole
     * engine sequence is fetched; otherwise the engine is asked with the previous topic's node
     * count. The unfiltered list is stored in currentSequence, and the nodes returned are those
     * not dropped by shouldIgnoreSequenceNode.
     */
    private ArrayList<SequenceNode> getCurrentSequence(ArrayList<SequenceNode> list) {
        ArrayList<SequenceNode> sequence;
        ArrayList<SequenceNode> validSequence = new ArrayList<>();
        if (EngineManager.getInstance(this).isBridgeStarted()) {
            if (list == null) {
                sequence = new ArrayList<SequenceNode>(EngineManager.getInstance(this).getSequence());
            } else {
                sequence = new ArrayList<SequenceNode>(EngineManager.getInstance(this).getSequenceIndex(list.size()));
            }
        } else {
            sequence = new ArrayList<SequenceNode>();
        }
        currentSequence = new SequenceTopic(sequence);

        int index = 0;
        for (SequenceNode item : sequence) {
            item.getType();
            if (!shouldIgnoreSequenceNode(item)) {
                validSequence.add(item);
            }
            index++;
        }

        return validSequence;
    }

    /**
     * Types 0, 1, 6 and 15 to 19 are dropped. Type 2 and every other type, for example type 5
     * music or 23 backgrounds, are kept for processNode.
     */
    private boolean shouldIgnoreSequenceNode(SequenceNode node) {
        switch (node.getType()) {

            case 2: // Text
                return false;

            case 0:
            case 1:
            case 6:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                return true;
        }
        return false;
    }

    private void showDialogsAfterLoading() {
        for(int i = 0; i < dialogsToShow.size(); i++) {
            DialogFragment dialog = dialogsToShow.get(i);
            dialog.show(getSupportFragmentManager(), "Dialog");
        }
        dialogsToShow.clear();
    }

    /**
     * Re-opens the end screen for a stored end state. An empty gameState does nothing.
     */
    private void showGameStateAfterLoading() {
        if(gameState != null) {
            if (gameState.equals(GAMEOVER)) {
                showGameOverDialog();
            } else if (gameState.equals(CHAPTER_END)) {
                showChapterEnd(false);
            } else if (gameState.equals(GAMEBOOK_END)) {
                showChapterEnd(true);
            }
        }
    }

    /**
     * Styles the screen from the image and animation helper entries, each of which may be missing.
     * A missing entry leaves that view's layout default in place, except for the avatar label,
     * which gets built-in padding and margins.
     */
    @Override
    protected void initializeUI() throws JSONException {
        Log.d(TAG, "Initializing Graphical UI");

        GraphicStoryImageHelper imageAssetMap = GraphicStoryImageHelper.getInstance();

        JSONObject imageJsonObj = imageAssetMap.get("text_background");
        if(imageJsonObj != null) {
            String filename = imageJsonObj.getString("name");

            // The text background is first tried as a plain nine-patch. If that throws, the
            // asset's "padding" object, when present, is passed on to a second attempt. Failures
            // in both attempts are swallowed.
            boolean success = false;
            try {
                setNinePatchDrawableForView(storyTextBackground, filename + ".png");
                success = true;
            }
            catch (Exception ignored){}
            if(success == false) {

                JSONObject ninepatch = null;
                if(imageJsonObj.has("padding") == true) {
                    ninepatch = imageJsonObj.getJSONObject("padding");
                }

                try {
                    setNinePatchDrawableForView(storyTextBackground, filename + ".png", ninepatch);
                }
                catch (Exception ignored){}
            }
        }

        imageJsonObj = imageAssetMap.get("settings");
        if(imageJsonObj != null) {
            String filename = imageJsonObj.getString("name");
            // Both top icons are loaded at 134 by 134.
            setDrawableForImageView(settingsButton, filename + ".png", 134, 134);
        }

        imageJsonObj = imageAssetMap.get("back");
        if(imageJsonObj != null) {
            String filename = imageJsonObj.getString("name");
            setDrawableForImageView(libraryButton, filename + ".png", 134, 134);
        }
        imageJsonObj = imageAssetMap.get("timeline");
        if(imageJsonObj != null) {
            String filename = imageJsonObj.getString("name");
            // Both the .png and the .jpg name are applied in that order, so either file type can
            // supply the timeline background.
            setBackgroundDrawableForView(checkpointHudBackground, filename + ".png");
            setBackgroundDrawableForView(checkpointHudBackground, filename + ".jpg");
        }

        ButtonEffect.pressEffect(settingsButton);
        ButtonEffect.pressEffect(libraryButton);

        imageJsonObj = imageAssetMap.get("avatar_label");
        // When the image map has no "avatar_label" entry, the animation helper's entry of the same
        // name is used.
        if(imageJsonObj == null) {
            imageJsonObj = GraphicStoryAnimationHelper.getInstance().get("avatar_label");
        }

        float density = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        LinearLayout labelContainer = (LinearLayout) findViewById(R.id.story_text_avatar_label_container);

        int left = 0;
        int right = 0;
        int top = 0;

        storyTextAvatarLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);


        if(imageJsonObj != null) {
            if(imageJsonObj.has("name") == true) {
                String filename = imageJsonObj.getString("name");

                // The label background is tried as a nine-patch, and falls back to a plain
                // background drawable if that throws.
                if(filename != null) {
                    try {
                        setNinePatchDrawableForView(labelContainer, filename + ".png");
                    }
                    catch (Exception ignored) {
                        setBackgroundDrawableForView(labelContainer, filename + ".png");
                    }
                }
                else {
                    labelContainer.setBackground(null);
                }
            }
            int padLeft;
            int padRight;
            int padBot;
            int padTop;

            if(imageJsonObj.has("alignment") == true) {
                String textAlignment = imageJsonObj.getString("alignment");
                // "center" centres both the text and the label box. "right" aligns the box's end
                // with the story background, and any other value, or no value, aligns its start.
                if (textAlignment.equals("center") == true) {
                    storyTextAvatarLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else if (textAlignment.equals("right") == true) {
                    params.addRule(RelativeLayout.ALIGN_END, R.id.story_text_background);
                } else {
                    params.addRule(RelativeLayout.ALIGN_START, R.id.story_text_background);
                }
            }
            else {
                params.addRule(RelativeLayout.ALIGN_START, R.id.story_text_background);
            }

            // Handle text padding
            if (imageJsonObj.has("padding") == true) {
                JSONObject padding = imageJsonObj.getJSONObject("padding");

                padLeft = 0;
                if (padding.has("left_px") == true) {
                    // Padding values are given in px at mdpi and scaled by density. For example,
                    // left_px 10 at density 3.0 gives 30 px.
                    padLeft = (int) ((float) padding.getInt("left_px") * density);
                }
                padRight = 0;
                if (padding.has("right_px") == true) {
                    padRight = (int) ((float) padding.getInt("right_px") * density);
                }
                padTop = 0;
                if (padding.has("top_px") == true) {
                    padTop = (int) ((float) padding.getInt("top_px") * density);
                }
                padBot = 0;
                if (padding.has("bottom_px") == true) {
                    padBot = (int) ((float) padding.getInt("bottom_px") * density);
                }
                storyTextAvatarLabel.setPadding(padLeft, padTop, padRight, padBot);
            }

            //Handle rect
            if(imageJsonObj.has("rect") == true) {
                JSONObject labelRect = imageJsonObj.getJSONObject("rect");
                if (labelRect.has("left_px") == true) {
                    // Rect offsets are summed raw here and multiplied by density only once, in the
                    // setMargins call below.
                    left += (float) labelRect.getInt("left_px");
                }
                if (labelRect.has("right_px") == true) {
                    right += (float) labelRect.getInt("right_px");
                }
                if (labelRect.has("top_px") == true) {
                    top += (float) labelRect.getInt("top_px");
                }
            }

        }
        else {
            // Without any label configuration, the label has no background, 25 dp of left padding
            // and 20 dp side margins.
            labelContainer.setBackground(null);

            int padLeft = (int) (25 * density);
            int padRight = 0;
            int padBot = 0;
            int padTop = (int) (0 * density);
            storyTextAvatarLabel.setPadding(padLeft, padTop, padRight, padBot);

            left = 20;
            right = 20;
        }

        params.setMargins((int)((float)left * density), (int)((float)top * density), (int)((float)right * density), 0);
        labelContainer.setLayoutParams(params);


        GraphicStoryAnimationHelper animationHelper = GraphicStoryAnimationHelper.getInstance();
        JSONObject fonts = animationHelper.get("fonts");
        if(fonts != null && fonts.has("regular") == true) {

            String fontFilename = fonts.getString("regular");
            setCustomFont(fontFilename, Typeface.NORMAL);
        }

        JSONObject general = animationHelper.get("general");
        // "uncropped_characters" tells the avatar manager to lay out full-body character art.
        if(general != null && general.has("uncropped_characters")) {
            boolean uncropped = general.getBoolean("uncropped_characters");
            avatarLayoutManager.setFullBodyCharacters(uncropped);
        }
    }

    /**
     * An embedded .ttf under fonts/ is preferred, then an embedded .otf, then the font file
     * ContentManager reports for this game. Any failure is logged, and both text views keep their
     * current typeface.
     */
    private void setCustomFont(String fontFilename, int style) {
        try {

            String game = GameManager.getInstance().getGameChapterKey();

            Typeface typeface;
            if (ContentManager.getInstance().isFontEmbedded(fontFilename + ".ttf")) {
                typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFilename + ".ttf");
            } else if (ContentManager.getInstance().isFontEmbedded(fontFilename + ".otf")) {
                typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFilename + ".otf");
            } else {
                String assetFilename = ContentManager.getInstance().getFontAsset(game, fontFilename, this);
                typeface = Typeface.createFromFile(new File(assetFilename));
            }

            storyTextView.setTypeface(typeface, style);
            storyTextAvatarLabel.setTypeface(typeface, style);
        }
        catch(Exception e) {
            Log.e(TAG, "Error loading custom font: " + fontFilename);
            e.printStackTrace();
        }
    }

    /**
     * Falls back to English text when the "start_of_gamebook" word is missing. The tap button is
     * enabled after the text swap so the player can continue.
     */
    public void handleStartGamebookText() {
        String option1 = EngineManager.getInstance(this).lookUpWord("start_of_gamebook");
        if(option1 == null){
            option1 = "Start of Gamebook";
        }

        updateStoryText(option1, true);
        showStartGamebookButtons = false;
    }

    /**
     * The ad-delay block is lifted for this step; handleAdDelay sets it again if needed. While the
     * first-time user experience has gameplay paused, nothing is polled.
     */
    private void processNodeQueue() {
        adDelayDisablingButtons = false;
        if(FtueManager.getInstance().isInFtue() && FtueManager.getInstance().isGameplayPaused()){
            return ;
        }

        // The queue length before polling is saved as the waypoint index, so the saved value
        // identifies the node now on screen. For example, with 4 nodes queued the index is 4, and
        // processFirstSequence later stops when the remaining count drops below 4.
        EngineManager.getInstance(this).setWaypointIndex(nodeQueue.size());
        SequenceNode node = nodeQueue.poll();
        // An empty queue asks the engine for more nodes through onSequenceUpdate with the last
        // topic.
        if(node == null) {
            onSequenceUpdate(currentSequence);
        }
        else {
            boolean goToNextNode = processNode(node);
            // Auto-advancing nodes, and any node followed by a choice, run straight into the next
            // node, so text and its choices appear together. Otherwise play stops here, and the
            // avatar layout is drawn for the waiting node.
            if(goToNextNode == true || shouldProcessNextNode() == true) {
                processNodeQueue();
            }
            else {
                avatarLayoutManager.renderAvatars(this, avatarContainer);
            }

            EngineManager.getInstance(this).save();
        }
    }

    /**
     * Fast-forwards a fresh screen to where the player stopped. Runs of auto-advancing nodes are
     * processed at once, and at each node that would wait, the replay continues only while the
     * remaining queue is at least the saved waypoint index and no rewind waypoint has been passed.
     * With an index of -1 the size test always passes, so the replay runs until the queue empties,
     * a rewind waypoint is hit or an unexpired ad delay is reached.
     */
    private void processFirstSequence() {
        SequenceNode node = nodeQueue.poll();

        int waypointIndex = EngineManager.getInstance(this).getWaypointIndex();
        SequenceNode prev = null;
        boolean rewindWaypointFound = false;

        while (node != null) {
            mainButtonContainer.resetChoiceWaypoints();

            while (node != null && processNode(node)) {
                if (isRewindWaypoint(node) == true) {
                    rewindWaypointFound = true;
                }
                node = nodeQueue.poll();
            }

            // A waiting node that is an unexpired ad delay stops the replay there, so the delay is
            // not skipped.
            if (nodeQueue.size() >= waypointIndex && !rewindWaypointFound && isRewindWaypoint(prev) != true) {
                if(isAdDelayActive(node) == true) {
                    Log.d(TAG, "Breaking because of ad delay");
                    break;
                }
                prev = node;
                node = nodeQueue.poll();
            }
            else {
                break;
            }

        }
        // set the rewind waypoint back to empty
        rewindWaypoint = "";
        EngineManager.getInstance(this).setWaypointIndex(waypointIndex);
    }

    /**
     * Matches a node whose processed or input value equals the pending rewind waypoint. An empty
     * rewindWaypoint or a null node never matches.
     */
    private boolean isRewindWaypoint(SequenceNode node) {
        boolean result = false;
        if(rewindWaypoint.equals("") == false && node != null) {
            if(node.getProcessedValue() != null && node.getProcessedValue().equals(rewindWaypoint) == true) {
                result = true;
            }
            else if(node.getInputValue() != null && node.getInputValue().equals(rewindWaypoint) == true) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only when the next queued node is a choice (type 3).
     */
    private boolean shouldProcessNextNode() {
        SequenceNode node = nodeQueue.peek();
        if(node != null) {
            if(node.getType() == 3) { // Choice
                return true;
            }
        }
        return false;
    }


    /**
     * Leftover overlays (currency, finger tap, the checkpoint animation, text entry) are cleared
     * and the spacer is reset before each node. The return value tells processNodeQueue whether to
     * move on without a tap. The node's style, when present, is applied after any type, including
     * unhandled ones.
     */
    private boolean processNode(SequenceNode node)
    {
        boolean shouldGoToNextNode = false;

        hideCurrencyFrame();
        hideFingerTap();
        hideCheckpointAnimation();
        mainButtonContainer.hideEditText();
        animateSpacer(0);
        int nodeType = node.getType();
        Log.d("GraphicStory", "Node type: " + nodeType);
        switch (nodeType) {
            case 2: // TEXT
                tapButton.setVisibility(View.VISIBLE);
                startTapTimer();
                handleTextNode(node);
                break;

            case 3: // CHOICE
                handleChoiceNode(node);
                break;

            case 5: // MUSIC START
                shouldGoToNextNode = handleMusicStartNode(node);
                break;

            case 8: // INPUT
                handleInputNode(node);
                break;

            case 11: // DEAD_END
                showGameOverDialog();
                break;

            case 20: // CHAPTER_END
                showChapterEnd(false);

                // End nodes force a save to the server so completion is recorded.
                EngineManager.getInstance(this).save(true);
                break;

            case 22: // GAMEBOOK_END
                showChapterEnd(true);

                EngineManager.getInstance(this).save(true);
                break;

            case 23:
                shouldGoToNextNode = handleBackgroundNode(node);
                break;

            case 24:
                Log.d(TAG, "Milestone hit: " + node.getProcessedValue());
                // Achievements are granted only outside the replay, tagged with the latest
                // checkpoint node or "Start". A newly added achievement is saved into the engine
                // variables and announced.
                if(node.getProcessedValue() != null && firstSequence == false) {

                    Checkpoint lastCheckpoint = EngineManager.getInstance(this).getLatestCheckpoint();
                    if (AchievementManager.getInstance().addAchievement(node.getProcessedValue(), 0, (lastCheckpoint != null ? lastCheckpoint.node : "Start"), this.getApplicationContext()) == true) {
                        EngineManager.getInstance(this).setVariable("achievements", AchievementManager.getInstance().getAchievementsAsServerData());
                        showAchievementFrame(node.getProcessedValue());
                    }
                }
                shouldGoToNextNode = true;
                break;

            case 25: // CHECKPOINT
                handleCheckpointNode(node);
                shouldGoToNextNode = true;
                break;

            case 26: // PUSH
                handlePushNode(node);
                shouldGoToNextNode = true;
                break;

            case 27: // POP
                handlePopNode(node);
                shouldGoToNextNode = true;
                break;

            case 28:
                shouldGoToNextNode = true;
                break;

            case 29:
                shouldGoToNextNode = handleAdDelay(node);
                break;

            default:
                break;
        }

        if(node.getStyle() != null) {
            handleStyleUpdate(node.getStyle());
        }

        return shouldGoToNextNode;
    }

    private boolean handleMusicStartNode(SequenceNode node) {
        playMusicForNode(node);
        return true;
    }

    private boolean handleMusicEndNode(SequenceNode node) {
        return true;
    }

    /**
     * True only for a type 29 node whose available time is still in the future. For example, an
     * available time 30000 ms ahead leaves 30000 > 0, so the delay is active.
     */
    private boolean isAdDelayActive(SequenceNode node) {
        boolean result = false;

        if(node != null && node.getType() == 29) {
            long availableTime = node.getAvailableTime();
            long currentTime = System.currentTimeMillis();
            long nodeTime = availableTime - currentTime;

            if(nodeTime > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * An unexpired delay in a game that is ad-skippable or free blocks the tap button, shows the
     * skip prompt with the remaining milliseconds, saves and stops the queue. Any other case
     * collapses the delay in the engine and moves on.
     */
    private boolean handleAdDelay(SequenceNode node) {
        boolean result = true;

        long availableTime = node.getAvailableTime();
        long currentTime = System.currentTimeMillis();
        long nodeTime = availableTime -  currentTime;


        if(isAdDelayActive(node) == true && (GameManager.getInstance().isGameAdSkippable() == true || isGameFree() == true)) {

            adDelayDisablingButtons = true;

            result = false;
            SequenceTopic topic = new SequenceTopic(null);

            displayDelayAdSkip(topic, nodeTime);

            EngineManager.getInstance(this).save();
        }
        else {
            EngineManager.getInstance(this).collapseLastDelay();
        }

        return result;
    }

    /**
     * The style's first ":" piece names the avatar and sets the text and title colours. The
     * narrator gets no label. Other avatars show their alias, or the name with its first letter
     * capitalised, so "guard" becomes "Guard". The full style string goes on to the avatar
     * manager.
     */
    private void handleStyleUpdate(String style) {
         String[] pieces = style.split(":");
         String avatar = pieces[0];

         storyTextView.setTextColor(EngineManager.getInstance(this).getAvatarColor(avatar));

         if("_narrator_".equals(avatar)) {
             storyTextAvatarLabel.setText("");
         }
         else {
             // Use the avatar alias, falling back to the capitalized avatar name
             String alias = EngineManager.getInstance(this).getAvatarAlias(avatar);
             if(alias.length() > 0) {
                 storyTextAvatarLabel.setText(alias);
             }
             else {
                 if(avatar.length() > 0) {
                     storyTextAvatarLabel.setText(avatar.substring(0, 1).toUpperCase() + avatar.substring(1));
                 }
                 else {
                     storyTextAvatarLabel.setText("");
                 }
             }
         }
         storyTextAvatarLabel.setTextColor(EngineManager.getInstance(this).getTitleColor(avatar));

        persistAvatarStates();

        avatarLayoutManager.avatarSpeaking(style);
    }



    /**
     * The current avatar layout is saved before the push changes it.
     */
    private void handlePushNode(SequenceNode node) {
        String processedValue = node.getProcessedValue();

        persistAvatarStates();

        avatarLayoutManager.push(processedValue);
    }

    /**
     * Skipped during the first-sequence replay, so that replaying old nodes does not overwrite the
     * saved layout.
     */
    private void persistAvatarStates() {
        if(firstSequence == false) {
            EngineManager.getInstance(this).setVariable("avatar_states", avatarLayoutManager.getAvatarStates(this));
        }
    }

    private void clearAvatarStates() {
        EngineManager.getInstance(this).setVariable("avatar_states", new JSONObject());
    }

    private void handlePopNode(SequenceNode node) {
        String processedValue = node.getProcessedValue();

        avatarLayoutManager.pop(processedValue);
    }

    private void resetAvatars() {
        avatarLayoutManager.resetAvatars(this);
    }

    /**
     * During the replay, the tap button is shown at once with the choices hidden. Later, visible
     * choices are transitioned out; otherwise the tap button is made visible.
     */
    private void handleTextNode(SequenceNode node) {
        updateStoryText(node.getProcessedValue(), true);

        if (firstSequence) {
            tapButton.setVisibility(View.VISIBLE);
            mainButtonContainer.hideChoiceButtons(firstSequence);
        }
        else if (!mainButtonContainer.areChoiceButtonsHidden()) {
            choiceToTapButtonTransition();
        }
        else {
            scaleInVerticalView(tapButton, true);
        }
    }

    /**
     * The text fades out fast, and is swapped and faded back in when that animation ends. A null
     * text keeps the old text. A trailing non-breaking space is appended to the HTML. enableTap
     * re-enables the tap button after the swap, subject to the ad-delay block.
     */
    private void updateStoryText(final String text, final boolean enableTap) {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_fast);
        storyTextView.startAnimation(fadeOut);

        final Activity activity = this;
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in_fast);

                if (text != null) {
                    Spanned spanString = Html.fromHtml(text+"\u00a0", null, null);
                    storyTextView.setText(spanString);
                }

                storyTextView.startAnimation(fadeIn);

                if(enableTap == true) {
                    enableTapButton();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The choice's processed value keys into the engine's categories. An unknown key is logged,
     * and no choices are shown for that node.
     */
    private void handleChoiceNode(SequenceNode node) {
        mainButtonContainer.resetChoiceWaypoints();
        String identifier = node.getProcessedValue();
        Category category = EngineManager.getInstance(this).categories.get(identifier);
        if(category == null) {
            Log.e(TAG, "Category is null for identifier: " + identifier);
        }
        else {
            mainButtonContainer.updateChoiceActions(category);
            tapButtonToChoiceTransition();
        }
    }

    /**
     * The prompt is set without the fade used by text nodes, and the text entry is tied to the
     * node's waypoint.
     */
    private void handleInputNode(SequenceNode node) {
        tapButton.setVisibility(View.GONE);

        if (!mainButtonContainer.areChoiceButtonsHidden()) {
            choiceToTapButtonTransition();
        }

        storyTextView.setText(node.getProcessedValue());
        mainButtonContainer.handleEditTextNode(node.getWaypoint());
    }

    /**
     * Avatars are reset, the text is cleared and tapping is disabled for the change. During the
     * replay only the key is recorded and play continues, because updateUI applies the background
     * after the replay.
     */
    private boolean handleBackgroundNode(SequenceNode node) {
        resetAvatars();
        storyTextView.setText("");
        disableTapButton();

        currentBackground = node.getProcessedValue();
        if(firstSequence == true) {
            return true;
        }
        else {
            return handleBackgroundTransition();
        }
    }

    /**
     * With no current background there is nothing to fade out, so the background is set, the
     * scene fades straight in and play goes on.
     */
    private boolean handleBackgroundTransition() {
        // With an existing background, the scene fades out and false stops the queue.
        // onSceneFadeOut then loads currentBackground, processes the next node and fades back in.
        if(mainBackground.getDrawable() != null) {
            fadeOutScene();
        }
        else {
            updateBackgroundImage(currentBackground);
            fadeInScene();
            return true;
        }
        return false;
    }

    /**
     * The key has the form name[:tint[:alpha]]. For example, "forest:336699:0.5" loads
     * backgrounds/forest.jpg tinted #336699 with alpha (int)(255 * 0.5) = 127 in ADD mode. A key
     * equal to the last one is skipped, and this method returns true in every case.
     */
    private boolean updateBackgroundImage(String filename) {
        if(previousBackground.equals(filename) == false) {
            previousBackground = filename;

            String tint = null;
            String alpha = null;

            String[] pieces = filename.split(":");
            filename = pieces[0];

            if(pieces.length >= 2) {
                tint = pieces[1];
                if(tint.contains("#") == false) {
                    tint = "#" + tint;
                }
            }

            if(pieces.length >= 3) {
                alpha = pieces[2];
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The image is decoded at the window size converted to dp.
            int windowHeight = (int) Utils.convertPixelsToDp( metrics.heightPixels, this);
            int windowWidth = (int) Utils.convertPixelsToDp( metrics.widthPixels, this);

            Log.d(TAG, "Background filename: " + filename);
            Drawable d1 = DialogUtil.getInstance().getDrawableFromAssets("backgrounds/" + filename + ".jpg", this, windowWidth, windowHeight);

            if(d1 != null) {
                if (tint != null) {
                    float alphaValue = 1.0f;
                    try {
                        if (alpha != null) {
                            alphaValue = Float.parseFloat(alpha);
                        }
                        int colorValue = Color.parseColor(tint);
                        colorValue = ColorUtils.setAlphaComponent(colorValue, (int) (255.0f * alphaValue));
                        DrawableCompat.setTint(d1, colorValue);
                        DrawableCompat.setTintMode(d1, PorterDuff.Mode.ADD);
                    } catch (Exception e) {
                        Log.e(TAG, "The tint value is invalid: " + tint);
                        e.printStackTrace();
                    }
                }
                else {
                    // Without a tint, any tint left on a reused drawable is cleared.
                    DrawableCompat.setTint(d1, 0x00000000);
                    DrawableCompat.setTintMode(d1, null);
                }

                mainBackground.setImageDrawable(d1);
            }
        }

        return true;
    }

    private void handleTint(View view) {
    }

    /**
     * Outside the replay, CHECKPOINT_REACHED is posted, the event is logged, the checkpoint toast
     * and HUD are shown, and the HUD is hidden after 30000 ms.
     */
    private void handleCheckpointNode(SequenceNode node) {
        if(firstSequence == false) {
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if (nc != null) {
                NSNotification notification = NSNotification.notificationWithName("CHECKPOINT_REACHED", this);
                nc.postNotification(notification, 0);
            }
            bfgGameReporting.sharedInstance().logCustomPlacement("checkpoint_reached");

            showCheckpointToast();
            updateCheckpointHUD();
            showCheckpointHud();

            scheduleCheckpointHide(30000);
        }
    }

    @Override
    protected void updateCheckpointHUD() {
        if(gameState.equals(CHAPTER_END) || gameState.equals(GAMEBOOK_END)) {
            super.updateCheckpointHUD(true);
        }
        else {
            super.updateCheckpointHUD();
        }
    }

    private void showCheckpointToast() {
        showCheckpointFrame();
    }

    /**
     * The view ends up VISIBLE in every case; the check only skips a redundant visibility change.
     */
    private void scaleInVerticalView(View v, boolean show) {
        if (!show || v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void scaleOutVerticalView(View v, boolean hide) {
        if (!hide || v.getVisibility() != View.GONE) {
            v.setVisibility(View.GONE);
        }
    }

    private void disableTapButton() {
        tapButton.setClickable(false);
        tapButton.setEnabled(false);
    }

    /**
     * While an ad delay is on screen, the tap button stays disabled so the delay cannot be
     * skipped.
     */
    private void enableTapButton() {
        if(adDelayDisablingButtons == true) {
            Log.d(TAG, "Not enabling tap button because we are showing the ad delay and we don't want it to be skipped");
        }
        else {
            tapButton.setClickable(true);
            tapButton.setEnabled(true);
        }
    }

    /**
     * During the replay, choices appear at once, and a visible premium choice gets its icon's
     * offset reset and the currency frame shown. Later, the tap button is disabled and the swap is
     * posted after CHOICE_BUTTON_DELAY through a weak reference, so the delayed task does not keep
     * this activity alive.
     */
    private void tapButtonToChoiceTransition() {
        if (firstSequence) {

            tapButton.setVisibility(View.GONE);

            mainButtonContainer.updateChoiceButtons();

            if(mainButtonContainer.isPremiumChoiceShowing() == true) {

                if (mainButtonContainer.getCurrentPremiumChoiceIcon() != null) {
                    mainButtonContainer.getCurrentPremiumChoiceIcon().setTranslationX(0);
                }
                showCurrencyFrame();

            }
        }
        else {
            disableTapButton();
            
            Handler handler = new Handler();
            handler.postDelayed(new TapButtonTransitionRunnable(new WeakReference<GraphicStoryActivity>(this)), CHOICE_BUTTON_DELAY);
        }
    }

    private void choiceToTapButtonTransition() {
        mainButtonContainer.hideChoiceButtons(firstSequence);
        tapButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void handlePremiumChoice(Action premiumChoice, String index) {
        handlePremiumChoice(premiumChoice);
    }

    /**
     * Offline players get the connection dialog. performingPremiumChoice blocks further requests
     * while it is set. The POST to choices/premium/ sends size, chapterID and the choice
     * identifier, and its listeners hold this activity only weakly. currentPremiumChoice is
     * cleared here; onProductPurchased re-runs the request when that field has been set.
     */
    @Override
    public void handlePremiumChoice(final Action premiumChoice) {
        if (!isOnline()) {
            ConnectionUtil.showConnectionRequiredDialog(this);
        }
        else if(performingPremiumChoice == false) {

            performingPremiumChoice = true;
            LLRequestQueue queue = LLRequestQueue.getInstance(this);
            String url = ServerInterface.createServerUrl("choices/premium/");

            final String size = mainButtonContainer.getPremiumChoiceSize(premiumChoice.shorter);
            final int chapterID = GameManager.getInstance().getCurrentChapterID();
            currentPremiumChoice = null;

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("size", size);
                jsonObject.put("chapterID", chapterID);
                jsonObject.put("choiceIdentifier", premiumChoice.identifier);

                WeakReference<GraphicStoryActivity> fActivity = new WeakReference<>(this);

                PremiumChoiceListener premiumChoiceListener = new PremiumChoiceListener(fActivity, size, Integer.toString(chapterID), premiumChoice);
                PremiumChoiceListener.ErrorListener premiumChoiceErrorListener = new PremiumChoiceListener.ErrorListener(fActivity);

                LLJsonObjectRequest jsObjRequest = new LLJsonObjectRequest(Request.Method.POST, url, jsonObject, premiumChoiceListener, premiumChoiceErrorListener);
                jsObjRequest.setTag(TAG);

                queue.addToRequestQueue(jsObjRequest);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The state is recorded even during the replay, so a later tap or showGameStateAfterLoading
     * re-opens it. The text, logging, delayed GameOverRunnable (250 ms) and DEAD_END notification
     * happen only outside the replay.
     */
    private void showGameOverDialog() {

        gameState = GAMEOVER;

        if(!firstSequence) {
            disableTapButton();
            storyTextAvatarLabel.setText("");

            bfgGameReporting.sharedInstance().logCustomPlacement("gameover");

            String gameoverText = EngineManager.getInstance(this).lookUpWord("dialog_game_over");
            if(gameoverText == null){
                gameoverText = "Game Over";
            }
            updateStoryText(gameoverText, false);

            Handler handler = new Handler();
            handler.postDelayed(new GameOverRunnable( new WeakReference<>(this)), 250);

            showCheckpointHud();

            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if (nc != null) {
                NSNotification notification = NSNotification.notificationWithName("DEAD_END", this);
                nc.postNotification(notification, 0);
            }
        }
    }

    /**
     * Offline, only the connection dialog appears, and the stored end state lets the next tap try
     * again. Online, the HUD is shown in end mode, completion is logged, CHAPTER_END_V2 is posted
     * and the end text is shown, and ChapterEndRunnable runs 250 ms later.
     */
    private void showChapterEnd(boolean gamebookEnd) {
        if (gamebookEnd) {
            gameState = GAMEBOOK_END;
        }
        else {
            gameState = CHAPTER_END;
        }

        if (!firstSequence) {
            if (!isOnline()) {
                ConnectionUtil.showConnectionRequiredDialog(this);
            }
            else {
                updateCheckpointHUD(true);
                showCheckpointHud();

                disableTapButton();
                storyTextAvatarLabel.setText("");

                TaxonomyService.logChapterComplete(getApplicationContext(), "complete");

                if (gamebookEnd) {
                    bfgGameReporting.sharedInstance().logCustomPlacement("gamebook_end");
                    TaxonomyService.logGamebookComplete(getApplicationContext(), currentBook.getGameBookIDString());
                }
                else {
                    bfgGameReporting.sharedInstance().logCustomPlacement("chapter_end");
                }

                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if (nc != null) {
                    NSNotification notification = NSNotification.notificationWithName("CHAPTER_END_V2", this);
                    nc.postNotification(notification, 0);
                }

                String chapterEndText = EngineManager.getInstance(this).lookUpWord("dialog_chapter_end");
                updateStoryText(chapterEndText, false);

                Handler handler = new Handler();
                handler.postDelayed(new StoryButtonContainer.ChapterEndRunnable( new WeakReference<>(this), gamebookEnd), 250);
            }
        }
    }

    public void premiumChoiceFailure() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Sorry. Something went wrong with trying to purchase this premium path. Please try again.").setTitle("Premium Choice Failed");
        builder.setPositiveButton(bfgUtils.getStringFromRes("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The avatar, text and button containers are hidden at alpha 0, and the choice buttons are
     * forced off screen so they can animate back in.
     */
    private void prepareIntro() {
        avatarContainer.setAlpha(0);
        storyTextContainer.setAlpha(0);
        mainButtonContainer.setAlpha(0);
        mainButtonContainer.forceChoiceButtonsOut();
    }

    private void runIntro() {
        fadeInScene();
    }

    /**
     * The containers are revealed one after another: avatars slide in, then the text box, then the
     * buttons, each starting when the previous animation ends. Nothing runs while the UI is hidden
     * for the first-time user experience.
     */
    private void runIntro(final boolean processQueueAfter) {
        if(hidingUIForFtue == false) {

            avatarContainer.setAlpha(0);
            storyTextContainer.setAlpha(0);
            mainButtonContainer.setAlpha(0);

            if (mainButtonContainer.areChoiceButtonsHidden()) {
                mainButtonContainer.setChoiceButtonsHidden(true);
            }
            else {
                mainButtonContainer.setChoiceButtonsHidden(false);
            }

            final Activity activity = this;

            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.slide_fade_in_up);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    avatarContainer.setAlpha(1);
                }
                public void onAnimationEnd(Animation animation) {
                    avatarContainer.setAlpha(1);
                    Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.slide_fade_in_up_fast);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            storyTextContainer.setAlpha(1);
                        }
                        public void onAnimationEnd(Animation animation) {
                            storyTextContainer.setAlpha(1);
                            updateSpacerMargins();
                            mainButtonContainer.resetTranslationIfButtonsShowing();
                            Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.slide_fade_in_up_fast);
                            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {
                                    mainButtonContainer.setAlpha(1);
                                }
                                public void onAnimationEnd(Animation animation) {
                                    mainButtonContainer.setAlpha(1);
                                }
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            mainButtonContainer.startAnimation(fadeIn);
                        }
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    storyTextContainer.startAnimation(fadeIn);
                }
                public void onAnimationRepeat(Animation animation) { }
            });
            avatarContainer.startAnimation(fadeIn);

            DialogUtil.getInstance().printDebugInfo();
        }
    }

    private void triggerGameStarted() {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName("GAME_STARTED", this);
            nc.postNotification(notification, 0);
        }
    }

    /**
     * The spacer's bottom margin becomes negative only when buttons, text and HUD are taller than
     * the space from the HUD to mid-screen. For example, with a decor height of 2000 and a HUD of
     * 200, spacerHeight is 800. Buttons of 500 plus an offset of 20, with text of 300, give 1020,
     * so the margin is -220. Content of 600 gives 0.
     */
    public void updateSpacerMargins() {
        int offset = (int)getResources().getDimension(R.dimen.spacer_margins_offset);
        int buttonContainerHeight = mainButtonContainer.getChoiceButtonContainerHeight() + offset;

        int storyContainerHeight =  storyTextContainer.getHeight();

        int checkpointHudHeight = checkpointHudBackground.getHeight();

        int center = this.getWindow().getDecorView().getHeight() / 2;
        int spacerHeight = center - checkpointHudHeight;

        int contentHeight = buttonContainerHeight + storyContainerHeight + checkpointHudHeight;
        int containerHeight = contentHeight - spacerHeight;

        int newBottomMargin = Math.min(containerHeight * -1, 0);

        animateSpacer(newBottomMargin);
    }

    /**
     * Animates the bottom margin linearly over 250 ms from its current value. Reaching a margin
     * already set is skipped.
     */
    private void animateSpacer(int margin) {
        final ViewGroup.MarginLayoutParams spacerParams = (ViewGroup.MarginLayoutParams) storySpacer.getLayoutParams();
        if(spacerParams.bottomMargin == margin) {
            Log.d(TAG, "Spacer margin already reached");
        }
        else {
            if (spacerAnimator != null) {
                spacerAnimator.end();
            }

            spacerAnimator = ValueAnimator.ofInt(spacerParams.bottomMargin, margin);
            spacerAnimator.setRepeatCount(0);
            spacerAnimator.setInterpolator(new LinearInterpolator());
            spacerAnimator.setDuration(250);
            spacerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.MarginLayoutParams spacerParams = (ViewGroup.MarginLayoutParams) storySpacer.getLayoutParams();
                    spacerParams.bottomMargin = (int) animation.getAnimatedValue();
                    storySpacer.setLayoutParams(spacerParams);
                }
            });
            spacerAnimator.start();
        }
    }

    /**
     * Coin purchases lead on to the conversion offer. Crystal purchases, and finished conversions,
     * hide the crystal HUD and resume the pending premium choice if one is set. Both purchase
     * flags are then reset.
     */
    public void onProductPurchased(NSNotification notification) {
        hideLoadingBar();

        updatePlayerCurrencies();

        if(purchasingProduct != null) {

            String type = purchasingProduct.getType();

            if (type.equals("coins")) {
                showConversionPackage();
            }
            else if (type.equals("crystals")) {
                // If they purchased crystals, we continue with the crystal purchase for the premium choice.
                hideCrystalPurchaseHUD();

                if(currentPremiumChoice != null) {
                    handlePremiumChoice(currentPremiumChoice);
                }
            }
        }

        if(performingConversion) {
            hideCrystalPurchaseHUD();
            if(currentPremiumChoice != null) {
                handlePremiumChoice(currentPremiumChoice);
            }
        }

        performingConversion = false;
        purchasingProduct = null;
    }

    public void onProductPurchaseFailure(NSNotification notification) {
        hideLoadingBar();
        performingConversion = false;
        purchasingProduct = null;
    }

    public void onUpdateCheckpointHUD(NSNotification notification) {
        updateCheckpointHUD();
    }

    /**
     * Only during the first-time user experience: a 60 dp square animation is added above the HUD
     * background and the checkpoint list is scrolled to its start. On Lollipop and newer, z 10
     * raises it over views with elevation.
     */
    public void showCheckpointAnimation() {
        ViewGroup ftueContainer = FtueManager.getInstance().getFtueContainer();
        if(ftueContainer != null) {
            LayoutInflater myInflater = LayoutInflater.from(this);

            ViewGroup checkpointHud = (ViewGroup) findViewById(R.id.checkpoint_hud);
            View ftueCheckpointAnimation = myInflater.inflate(R.layout.ftue_checkpoint_animation, null);

            float density = getResources().getDisplayMetrics().density;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(60.0f * density), (int)(60.0f * density));
            params.addRule(RelativeLayout.ABOVE, R.id.checkpoint_hud_background);
            ftueCheckpointAnimation.setLayoutParams(params);

            ftueCheckpointAnimation.setVisibility(View.VISIBLE);
            checkpointHud.addView(ftueCheckpointAnimation);

            RecyclerView checkpointRecyclerView = (RecyclerView)findViewById(R.id.checkpoint_recycler_view);
            checkpointRecyclerView.scrollToPosition(0);

            ftueCheckpointAnimation.bringToFront();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                ftueCheckpointAnimation.setZ(10.0f);
            }
        }
    }

    /**
     * Runs before every node, so the first-time checkpoint animation lasts only until the story
     * moves on.
     */
    private void hideCheckpointAnimation() {
        ViewGroup checkpointHud = (ViewGroup) findViewById(R.id.checkpoint_hud);
        if(checkpointHud != null) {
            LottieAnimationView ftueCheckpointAnimation = (LottieAnimationView) checkpointHud.findViewById(R.id.ftue_checkpoint_animation);
            if(ftueCheckpointAnimation != null) {
                ftueCheckpointAnimation.setVisibility(View.GONE);
                checkpointHud.removeView(ftueCheckpointAnimation);
            }
        }
    }

    /**
     * hidingUIForFtue makes runIntro do nothing until showUIForFtue clears it and fades the scene
     * in.
     */
    public void hideUIForFtue() {
        this.hidingUIForFtue = true;
        this.storyTextContainer.clearAnimation();
        this.storyTextContainer.setVisibility(View.INVISIBLE);
        this.mainButtonContainer.clearAnimation();
        this.mainButtonContainer.setVisibility(View.INVISIBLE);
    }

    public void hideButtonUIForFtue() {
        this.mainButtonContainer.setVisibility(View.INVISIBLE);
        this.mainButtonContainer.clearAnimation();
    }

    public void showUIForFtue() {
        hidingUIForFtue = false;
        storyTextContainer.setVisibility(View.VISIBLE);
        mainButtonContainer.setVisibility(View.VISIBLE);
        fadeInScene();
    }

    @Override
    public void playMusicForNode(SequenceNode node) {
        if(firstSequence) {
            firstSequenceMusicNode = node;
        }
        else {
            super.playMusicForNode(node);
        }
    }

    @Override
    public AnswersLogger getLogger() {
        return logger;
    }

    public StoryButtonContainer getMainButtonContainer() {
        return mainButtonContainer;
    }

    public Button getTapButton() {
        return tapButton;
    }

    public boolean isChoicesWaitingOnIntro() {
        return choicesWaitingOnIntro;
    }

    public void setChoicesWaitingOnIntro(boolean choicesWaitingOnIntro) {
        this.choicesWaitingOnIntro = choicesWaitingOnIntro;
    }

    public AvatarManager2 getAvatarManager() {
        return avatarLayoutManager;
    }


    /**
     * Chains the end of a background fade-in into the next queued node and the staged container
     * intro.
     */
    private class BackgroundFadeInListener implements Animation.AnimationListener {
        final GraphicStoryActivity activity;

        public BackgroundFadeInListener(GraphicStoryActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationStart(Animation animation)   {
        }

        @Override
        public void onAnimationEnd(Animation animation)     {
            activity.processNodeQueue();
            runIntro(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation)  {
        }
    }

    /**
     * Holds the next drawable and its tint and alpha. When a fade-out ends, it tints the drawable
     * the same way updateBackgroundImage does, sets it, starts the fade-in that leads to
     * BackgroundFadeInListener, and hides the containers for the intro.
     */
    private class BackgroundFadeOutListener implements Animation.AnimationListener {
        Drawable drawable;
        ImageView background;
        String tint = null;
        String alpha = null;

        final GraphicStoryActivity activity;

        public BackgroundFadeOutListener(GraphicStoryActivity activity, ImageView backgroundView) {
            this.activity = activity;
            this.background = backgroundView;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public void setDrawable(Drawable d) {
            this.drawable = d;
        }

        public ImageView getBackground() {
            return background;
        }

        public void setBackground(ImageView v) {
            this.background = v;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            fadeIn.setAnimationListener(backgroundFadeInListener);

            if(tint != null) {
                float alphaValue = 1.0f;
                if(alpha != null) {
                    alphaValue = Float.parseFloat(alpha);
                }
                int colorValue = Color.parseColor(tint);
                colorValue = ColorUtils.setAlphaComponent(colorValue, (int)(255.0f * alphaValue));
                DrawableCompat.setTint(drawable, colorValue);
                DrawableCompat.setTintMode(drawable, PorterDuff.Mode.ADD);
            }
            else {
                DrawableCompat.setTint(drawable, 0x00000000);
                DrawableCompat.setTintMode(drawable, null);
            }

            background.setImageDrawable(drawable);
            background.startAnimation(fadeIn);

            GraphicStoryActivity.this.prepareIntro();
        }

        @Override
        public void onAnimationRepeat(Animation animation)  {
        }


        public String getTint() {
            return tint;
        }

        public void setTint(String tint) {
            this.tint = tint;
        }

        public String getAlpha() {
            return alpha;
        }

        public void setAlpha(String alpha) {
            this.alpha = alpha;
        }
    }

    /**
     * fadeOutAction is reset to -1 before each action, so a later fade is not misread. Rewinds set
     * the waypoint index to -1, save to the server, and then recreate the activity or relaunch the
     * splash screen. With no action, the fade was a background change: the scene is hidden, the
     * new background is loaded, the next node is processed and the scene fades in.
     */
    private void onSceneFadeOut() {
        if(fadeOutAction == FADE_SHUTDOWN) {
            fadeOutAction = -1;
            startMainMenuIntent(fadeOutExtraData, fadeOutProductDetails);
        }
        else {
            if(fadeOutAction == FADE_REWIND_RECREATE || fadeOutAction == FADE_REWIND_SPLASH) {
                EngineManager.getInstance(this).setWaypointIndex(-1);
                EngineManager.getInstance(this).save(true);

                this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            if(fadeOutAction == FADE_REWIND_RECREATE) {
                fadeOutAction = -1;

                this.runOnUiThread(new Runnable() {
                    public void run() {
                        GraphicStoryActivity.this.recreate();
                    }
                });
            }
            else if(fadeOutAction == FADE_REWIND_SPLASH) {
                fadeOutAction = -1;

                launchSplashActivity();
            }
            else {

                rootLayout.setAlpha(0);
                mainButtonContainer.setAlpha(0);
                avatarContainer.setAlpha(0);
                avatarLayoutManager.clearZones();
                disableTapButton();

                updateBackgroundImage(currentBackground);
                processNodeQueue();
                fadeInScene();
            }
        }
    }

    /**
     * Restores the container alphas, redraws the avatars and fades them in, then starts the text
     * container fade.
     */
    private void onSceneFadeIn() {
        rootLayout.setAlpha(1);
        mainButtonContainer.setAlpha(1);
        avatarContainer.setAlpha(1);

        avatarLayoutManager.renderAvatars(this, avatarContainer);
        avatarLayoutManager.fadeInAvatars(this, avatarContainer);

        fadeInTextContainer();
    }

    public void onAvatarsFadeIn() {
        fadeInTextContainer();
    }

    public void onAvatarsFadeOut() {
    }

    /**
     * A visible tap button is enabled once the text is in. Otherwise the choices are brought in
     * after CHOICE_BUTTON_DELAY.
     */
    private void onTextFadeIn() {
        if(tapButton.getVisibility() == View.VISIBLE) {
            enableTapButton();
        }
        else {
            Handler handler = new Handler();
            handler.postDelayed(new TapButtonTransitionRunnable(new WeakReference<GraphicStoryActivity>(this)), CHOICE_BUTTON_DELAY);
        }


    }

    private void onTextFadeOut() {
    }

    /**
     * Cancels only the fade-in and text sets; an out-fade already running is left to finish.
     */
    private void clearAnimators() {
        rootLayoutAnimatorSet.cancel();
        backgroundAnimatorSet.cancel();
        textAnimatorSet.cancel();
    }

    /**
     * Disables tapping and starts the root, avatar, background and text fades together. The root
     * fade's end or cancel leads to onSceneFadeOut.
     */
    private void fadeOutScene() {
        disableTapButton();

        fadeOutRootLayout();
        avatarLayoutManager.fadeOutAvatars(this, avatarContainer);

        animateOutBackground();
        fadeOutTextContainer();
    }

    /**
     * The tap button stays disabled until onTextFadeIn re-enables it at the end of the fade-in
     * chain.
     */
    private void fadeInScene() {
        updateCheckpointHUD();

        prepareIntro();
        disableTapButton();
        fadeInRootLayout();
        animateInBackground();
    }

    private boolean isSceneFadingOut() {
        return rootOutLayoutAnimatorSet.isRunning();
    }

    private void immediatelyHideRoot() {
        rootLayout.setAlpha(0);
    }

    /**
     * Fades the root to alpha 0 over 1000 ms in a new set. The end and cancel callbacks both run
     * onSceneFadeOut, so the pending action still happens if the fade is interrupted.
     */
    private void fadeOutRootLayout() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(rootLayout, "alpha", 0f);
        animator.setDuration(1000);

        if(rootOutLayoutAnimatorSet.isRunning() == true) {
            rootOutLayoutAnimatorSet.cancel();
        }
        rootOutLayoutAnimatorSet.removeAllListeners();
        rootOutLayoutAnimatorSet = new AnimatorSet();
        rootOutLayoutAnimatorSet.play(animator);
        rootOutLayoutAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                onSceneFadeOut();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                onSceneFadeOut();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        rootOutLayoutAnimatorSet.start();
    }

    /**
     * Starts the root at alpha 0 and fades it to 1 over 1000 ms after a 300 ms delay. The end and
     * cancel callbacks both run onSceneFadeIn.
     */
    private void fadeInRootLayout() {
        rootLayout.setAlpha(0);
        ObjectAnimator animator = ObjectAnimator.ofFloat(rootLayout, "alpha", 1f);
        animator.setDuration(1000);

        if(rootLayoutAnimatorSet.isRunning() == true) {
            rootLayoutAnimatorSet.cancel();
        }
        rootLayoutAnimatorSet.removeAllListeners();
        rootLayoutAnimatorSet = new AnimatorSet();
        rootLayoutAnimatorSet.play(animator).after(300);
        rootLayoutAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                onSceneFadeIn();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                onSceneFadeIn();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        rootLayoutAnimatorSet.start();
    }

    /**
     * Slides the background in from 50 dp to the right, for example 150 px at density 3.0, after
     * 300 ms, and pins it at 0 on end or cancel.
     */
    private void animateInBackground() {

        float density = getResources().getDisplayMetrics().density;
        float translationX = 50.0f * density;
        float translationXStart = translationX;


        if(backgroundAnimatorSet.isRunning() == true) {
            backgroundAnimatorSet.cancel();
        }
        mainBackground.setTranslationX(translationXStart);
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofFloat(mainBackground, "translationX", 0);
        backgroundAnimator.setDuration(1000);

        backgroundAnimatorSet.removeAllListeners();
        backgroundAnimatorSet = new AnimatorSet();
        backgroundAnimatorSet.play(backgroundAnimator).after(300);
        backgroundAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mainBackground.setTranslationX(0);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mainBackground.setTranslationX(0);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        backgroundAnimatorSet.start();
    }

    /**
     * Slides the background 50 dp to the left over 1000 ms, and pins that offset on end or cancel
     * so the image does not jump back.
     */
    private void animateOutBackground() {

        float density = getResources().getDisplayMetrics().density;
        final float translationX = -50.0f * density;
        float translationXStart = 0;

        if(backgroundOutAnimatorSet.isRunning() == true) {
            backgroundOutAnimatorSet.cancel();
        }
        mainBackground.setTranslationX(translationXStart);
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofFloat(mainBackground, "translationX", translationX);
        backgroundAnimator.setDuration(1000);

        backgroundOutAnimatorSet.removeAllListeners();
        backgroundOutAnimatorSet = new AnimatorSet();
        backgroundOutAnimatorSet.play(backgroundAnimator);
        backgroundOutAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mainBackground.setTranslationX(translationX);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mainBackground.setTranslationX(translationX);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        backgroundOutAnimatorSet.start();
    }

    /**
     * Fades the story text out over 500 ms; end and cancel both leave it at alpha 0.
     */
    private void fadeOutTextContainer() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(storyTextContainer, "alpha", 0f);
        animator.setDuration(500);

        if(textOutAnimatorSet.isRunning() == true) {
            textOutAnimatorSet.cancel();
        }
        textOutAnimatorSet.removeAllListeners();
        textOutAnimatorSet = new AnimatorSet();
        textOutAnimatorSet.play(animator);
        textOutAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                storyTextContainer.setAlpha(0);
                onTextFadeOut();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                storyTextContainer.setAlpha(0);
                onTextFadeOut();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        textOutAnimatorSet.start();

    }

    /**
     * Fades the story text in from 0 over 500 ms. End and cancel both set full alpha and run
     * onTextFadeIn, so the tap or choice step follows either way.
     */
    private void fadeInTextContainer() {
        storyTextContainer.setAlpha(0);
        ObjectAnimator animator = ObjectAnimator.ofFloat(storyTextContainer, "alpha", 1f);
        animator.setDuration(500);

        if(textAnimatorSet.isRunning() == true) {
            textAnimatorSet.cancel();
        }
        textAnimatorSet.removeAllListeners();
        textAnimatorSet = new AnimatorSet();
        textAnimatorSet.play(animator);
        textAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                storyTextContainer.setAlpha(1);
                onTextFadeIn();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                storyTextContainer.setAlpha(1);
                onTextFadeIn();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        textAnimatorSet.start();

    }

    /**
     * The payload is the crystal cost; a null payload is treated as 0.
     */
    public void onShowCrystalHud(NSNotification notification) {
        Integer cost = (Integer)notification.getObject();
        if(cost == null) {
            cost = 0;
        }

        showCrystalPurchaseHUD(cost, null);
    }

    private void removeFtueContainer() {
        ViewGroup storyContainer = (ViewGroup) findViewById(R.id.story_container);
        View view = storyContainer.findViewWithTag("ftue_container");
        if(view != null) {
            storyContainer.removeView(view);
        }
    }

    public void onAvatarTransitionsFinished(NSNotification notification) {
        Log.d(TAG, "Avatar transitions have finished");
    }

    /**
     * The payload is the avatar view that finished fading out, which is removed from the avatar
     * container.
     */
    public void onAvatarFadedOut(NSNotification notification) {
        Object item = notification.getObject();
        if(item != null && avatarContainer != null) {
            View transition = (View) item;
            avatarContainer.removeView(transition);
        }
    }

    public void onSwapAvatar(NSNotification notification) {
        avatarLayoutManager.renderAvatars(this, avatarContainer);
    }

    public void onStatUpdated(NSNotification notification) {
    }

    /**
     * Built only while the list is null. Each "variable_ui" key whose value is an object with a
     * "name" becomes a stat holding the engine's current value; other entries are skipped.
     */
    private void initializeStatTrackingVariables() throws JSONException {
        if(statTrackingVariables == null) {
            statTrackingVariables = new ArrayList<>();
            EngineManager em = EngineManager.getInstance(this);

            JSONObject variables = GraphicStoryImageHelper.getInstance().get("variable_ui");
            if (variables != null) {
                Iterator<String> it = variables.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object item = variables.get(key);
                    if (item instanceof JSONObject) {
                        JSONObject value = variables.getJSONObject(key);
                        if (value.has("name") == true) {
                            statTrackingVariables.add(new StatTrackingVariable(key, value.getString("name"), em.getGameDataVariable(key)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first stat with that variable name, or null.
     */
    private StatTrackingVariable getStatVariable(String statName) {
        StatTrackingVariable result = null;
        for(int i = 0; i < statTrackingVariables.size(); i++) {
            StatTrackingVariable cur = statTrackingVariables.get(i);
            if(statName.equals(cur.getVariableName())) {
                result = cur;
                break;
            }
        }
        return result;
    }

    /**
     * Updates every stat with that variable name, not just the first.
     */
    private void setStatVariable(String statName, Integer value) {
        for(int i = 0; i < statTrackingVariables.size(); i++) {
            StatTrackingVariable cur = statTrackingVariables.get(i);
            if(statName.equals(cur.getVariableName())) {
                cur.setValue(value);
            }
        }
    }

    /**
     * Each stat's stored value is compared with the engine, and changed ones are queued. For
     * example, stored 3 and engine 5 queues (stat, 5). Rendering starts with the first queued
     * stat, and the rest follow as each banner ends.
     */
    private void checkUIStatVariables() {
        try {
            initializeStatTrackingVariables();
        }catch (Exception e){
            e.printStackTrace();
        }
        EngineManager em = EngineManager.getInstance(this);
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (em != null && nc != null) {
            for(int i = 0; i < statTrackingVariables.size(); i++) {
                StatTrackingVariable cur = statTrackingVariables.get(i);
                Integer currentGameDataValue = em.getGameDataVariable(cur.getVariableName());
                if(currentGameDataValue != null && !currentGameDataValue.equals(cur.getValue())) {
                    onStatUpdated(cur, currentGameDataValue);
                }
            }

            if(statsToRender.size() > 0) {
                renderStats();
            }
        }
    }

    public void onStatUpdated(StatTrackingVariable stat, Integer newValue) {
        statsToRender.add(new Pair<StatTrackingVariable, Integer>(stat, newValue));
    }

    /**
     * Glide's memory cache and DialogUtil's cached drawables are released under memory pressure;
     * both reload on demand.
     */
    @Override
    public void onLowMemory() {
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
     * With nothing left, the story resumes through onSequenceUpdate(null). Otherwise one stat is
     * shown and its new value is stored at once, so the next check does not queue it again.
     */
    private void renderStats() {
        if(statsToRender.size() <= 0) {
            onSequenceUpdate(null);
        }
        else {
            Pair<StatTrackingVariable, Integer> pair = statsToRender.poll();
            renderStatUI(pair.first, pair.second);
            setStatVariable(pair.first.getVariableName(), pair.second);
        }
    }

    /**
     * Built on the UI thread. Style colours get a leading "#" when missing, and unparsable colours
     * are ignored. The banner shows the difference, for example 3 to 5 shows +2. It is placed
     * centred 5 dp below the story text, and setting currentStatListener keeps canContinue false
     * until it finishes.
     */
    public void renderStatUI(final StatTrackingVariable stat, final Integer newValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RpgStatBank statBank = new RpgStatBank(GraphicStoryActivity.this);

                HashMap<String, String> style = EngineManager.getInstance(GraphicStoryActivity.this).getStatStyle(stat.getVariableName());

                if(style != null) {

                    String textColor = style.get("text_color");
                    if (textColor.startsWith("#") == false) {
                        textColor = "#" + textColor;
                    }

                    try {
                        statBank.setTextColor(Color.parseColor(textColor));
                    }
                    catch (IllegalArgumentException ignored){}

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
                        statBank.setColors(Color.parseColor(bgFillColor), Color.parseColor(bgShadeColor), Color.parseColor(bgOutlineColor));
                    }
                    catch (IllegalArgumentException ignored){}

                    String alias = style.get("alias");
                    statBank.setAlias(alias);
                }

                int diff = newValue - stat.getValue();

                statBank.setStartValue(stat.getValue());
                statBank.setNewValue(newValue);
                statBank.setValueText(diff);

                statBank.setStatIcon(GraphicStoryActivity.this, stat.getVariableIconFilename());

                RelativeLayout storyContainer = (RelativeLayout) findViewById(R.id.story_container);
                storyContainer.addView(statBank);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)statBank.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.story_text_container);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                float density = getResources().getDisplayMetrics().density;
                params.topMargin = (int)(5.0f * density);
                statBank.setLayoutParams(params);

                statBank.animateStat();

                currentStatListener = new StatAnimatorListener(statBank);
                statBank.setListener(currentStatListener);
            }
        });
    }

    /**
     * Ends or cancels a stat banner by clearing currentStatListener and rendering the next stat.
     * The banner view is removed 350 ms later, giving its exit time to finish.
     */
    private class StatAnimatorListener implements RpgStatBank.RpgStatAnimationListener {

        RpgStatBank statBank;

        public StatAnimatorListener(RpgStatBank statBank) {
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

        private void handleAnimationEnd() {
            currentStatListener = null;
            renderStats();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = (ViewGroup)statBank.getParent();
                    if(parent != null) {
                        parent.removeView(statBank);
                    }
                }
            }, 350);
        }
    }
}
