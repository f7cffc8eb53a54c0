package com.tordazo.lifelinebase;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.deeplinking.bfgDeferredDeepLinkListener;
import com.bigfishgames.bfglib.bfgreporting.bfgRave;
import com.tordazo.lifelinebase.adapter.CheckpointHUDAdapter;
import com.tordazo.lifelinebase.dialogs.DelayAdSkipDialog;
import com.tordazo.lifelinebase.dialogs.DialogUtil;
import com.tordazo.lifelinebase.dialogs.EocDialog;
import com.tordazo.lifelinebase.dialogs.GenericEocDialog;
import com.tordazo.lifelinebase.model.CheckpointItem;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.LifelineRaveDelegate;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelinebase.model.Product;
import com.tordazo.lifelinebase.model.StoryButtonContainer;
import com.tordazo.lifelinebase.utils.CheckpointHudHelper;
import com.tordazo.lifelinebase.utils.ConnectionUtil;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.data.Action;
import com.tordazo.lifelineengine.data.Checkpoint;
import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.topics.SequenceTopic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen. It starts the platform services for the activity, and carries what the
 * story screens share: the asset maps, the checkpoint HUD, the currency frame and the crystal
 * purchase HUD, music, premium choices, rewinds, the end-of-chapter and ad-delay dialogs. Views
 * are bound by the subclass's ButterKnife binding; on screens without them the fields stay null.
 */
public class bfgActivity extends AppCompatActivity implements bfgDeferredDeepLinkListener {
    private static final String TAG = "bfgActivity";
    private static final String DELAY_AD_SKIP_TAG = "delayAdSkipDialog";
    private static final String EOC_TAG = "eocDialog";
    private static final long FRAME_SHOW_TIME = 3000;
    private static final long FINGER_TAP_DELAY = 5000;

    /**
     * True while no activity of the app is started; LifeLineApplication keeps it.
     */
    public static boolean isAppWentToBg = false;

    @BindView(R.id.checkpoint_recycler_view) RecyclerView checkpointRecyclerView;
    @BindView(R.id.checkpoint_hud_background) RelativeLayout checkpointHudBackground;
    @Nullable @BindView(R.id.currency_frame) LinearLayout currencyFrame;
    @Nullable @BindView(R.id.coins_amount) RollupTextview coinsAmount;
    @Nullable @BindView(R.id.crystals_amount) RollupTextview crystalsAmount;
    @Nullable @BindView(R.id.checkpoint_reached) LinearLayout checkpointFrame;
    @Nullable @BindView(R.id.finger_tap_anim_view) LottieAnimationView fingerTapAnimView;
    @BindView(R.id.graphic_store_progress_bar) FrameLayout graphicStoreProgressBar;

    /**
     * Set before onCreate by a screen that calls initialize itself.
     */
    protected boolean noInitialization = false;
    protected boolean shuttingDown = false;
    protected boolean shownInternetConnectionDialog = false;
    protected boolean settingsShown = false;
    /**
     * True while the platform's privacy notice is on screen (the launcher waits for it); the
     * stand-in platform shows none.
     */
    protected boolean policyShowing = false;
    protected boolean paused = false;
    protected boolean firstSequence = false;
    protected boolean showStartGamebookButtons = false;

    protected boolean mBillingAvailable = false;
    protected boolean performingConversion = false;
    protected boolean performingPremiumChoice = false;
    protected GameBook purchasingChapter = null;
    protected Product purchasingProduct = null;
    /**
     * The premium choice waiting for crystals, with its choice index; retried after a purchase.
     */
    protected Action currentPremiumChoice = null;
    private String currentPremiumChoiceIndex = "1";
    private ImageView currentPremiumChoiceIcon = null;

    protected AnswersLogger logger = new AnswersLogger();
    protected JSONObject assetsJson = null;
    /**
     * Optional views above and below the story list; their heights pad the first and last rows.
     */
    protected View spongeTop = null;
    protected View spongeBottom = null;
    protected ValueAnimator.AnimatorUpdateListener checkpointAnimatorListener = null;

    private List<CheckpointItem> checkpointItems = new ArrayList<>();
    private View crystalPurchaseHud = null;
    private int crystalHudCost = 0;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final Runnable hideHudRunnable = new Runnable() {
        @Override
        public void run() {
            hideCheckpointHud();
        }
    };

    private final Runnable fingerTapRunnable = new Runnable() {
        @Override
        public void run() {
            if (fingerTapAnimView != null) {
                fingerTapAnimView.setVisibility(View.VISIBLE);
                fingerTapAnimView.loop(true);
                fingerTapAnimView.playAnimation();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!noInitialization) {
            initialize(savedInstanceState);
        }
        NSNotificationCenter.defaultCenter().addObserver(this, "onSettingsClosed", "SETTINGS_CLOSED", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        NSNotificationCenter.defaultCenter().removeObserver(this, "SETTINGS_CLOSED", null);
    }

    /**
     * A Facebook share answers through this screen's activity result; its callback manager turns
     * it into the share callback (SharingManager).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (SharingManager.getCallbackManager() != null) {
            SharingManager.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the platform services for this screen: it becomes the parent for their pages, and the
     * player is signed in to the sign-in service (a new player gets an id here).
     */
    protected void initialize(Bundle savedInstanceState) {
        bfgManager.sharedInstance().setParentViewController(this);
        bfgRave rave = bfgRave.sharedInstance();
        rave.setDelegate(new LifelineRaveDelegate(this));
        if (rave.currentRaveId() == null) {
            rave.signIn(this);
        }
    }

    public void onSettingsClosed(NSNotification notification) {
        settingsShown = false;
    }

    //--------------------------------------------------------------------------------------------
    // Platform
    //--------------------------------------------------------------------------------------------

    public boolean isOnline() {
        return GameManager.isOnline(this);
    }

    /**
     * Going offline shows the connection dialog once; coming back online allows it again.
     */
    public void onNetworkStateChange(NSNotification notification) {
        if (isOnline()) {
            shownInternetConnectionDialog = false;
        } else if (!shownInternetConnectionDialog && !isFinishing()) {
            shownInternetConnectionDialog = true;
            ConnectionUtil.showConnectionRequiredDialog(this);
        }
    }

    /**
     * Hooks for payloads delivered by the platform; screens that act on them override these.
     */
    public void handlePushNotificationPayload(NSNotification notification) {
        Log.d(TAG, "Push notification payload: " + notification.getObject());
    }

    public void handleNotificationPlacementPayload(NSNotification notification) {
        Log.d(TAG, "Placement payload: " + notification.getObject());
    }

    @Override
    public void didReceiveDeferredDeepLink(String deepLink, String error, int providerId, long timeSinceLaunchInMillis) {
        Log.d(TAG, "Deferred deep link: " + deepLink + " error: " + error);
    }

    /**
     * The app's string resource named by the server's error code, or null when there is none.
     */
    public static String getStringForError(String error, Context context) {
        if (error == null || context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(error, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Full screen: status and navigation bars hidden, back after a swipe only for a while.
     */
    protected void setScreenOptions() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public AnswersLogger getLogger() {
        return logger;
    }

    public void backToMainMenu(View view) {
        Intent i = new Intent(this, MainMenu.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    protected void showLoadingBar() {
        if (graphicStoreProgressBar != null) {
            graphicStoreProgressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoadingBar() {
        if (graphicStoreProgressBar != null) {
            graphicStoreProgressBar.setVisibility(View.GONE);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Game assets
    //--------------------------------------------------------------------------------------------

    /**
     * Reads the game's assets.json into assetsJson and the image and animation maps, then lets the
     * screen style itself from them. Without the file the maps stay empty and the screen keeps its
     * layout defaults.
     */
    protected void loadAssetsFile() {
        GraphicStoryImageHelper images = GraphicStoryImageHelper.getInstance();
        GraphicStoryAnimationHelper animations = GraphicStoryAnimationHelper.getInstance();
        images.clear();
        animations.clear();
        try {
            String game = GameManager.getInstance().getGameChapterKey();
            assetsJson = new JSONObject(loadTextFromAsset(ContentManager.getInstance().getMediaAsset(game, "assets.json", this)));
            JSONObject map = assetsJson.optJSONObject("images");
            for (Iterator<String> keys = map != null ? map.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                images.put(key, map.getJSONObject(key));
            }
            map = assetsJson.optJSONObject("animations");
            for (Iterator<String> keys = map != null ? map.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                animations.put(key, map.getJSONObject(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load the game's assets file", e);
        }
        try {
            initializeUI();
        } catch (JSONException e) {
            Log.e(TAG, "Bad entry in the game's assets file", e);
        }
    }

    /**
     * Styles the screen from the asset maps; called by loadAssetsFile once they are filled.
     */
    protected void initializeUI() throws JSONException {
    }

    /**
     * Reads a downloaded file (a path in ll_unzipped) or an APK asset as UTF-8 text.
     */
    protected String loadTextFromAsset(String file) throws IOException {
        InputStream in = file.contains("ll_unzipped") ? new FileInputStream(new File(file)) : getAssets().open(file);
        try {
            return Okio.buffer(Okio.source(in)).readUtf8();
        } finally {
            in.close();
        }
    }

    public void setBackgroundDrawableForView(View view, String filename) {
        DialogUtil.getInstance().setBackgroundImage(view, filename, this);
    }

    /**
     * Shows the image at the given size in pixels; a missing image leaves the view as it is.
     */
    public void setDrawableForImageView(ImageView view, String filename, int width, int height) {
        Drawable drawable = DialogUtil.getInstance().getDrawableFromAssets(filename, this, width, height);
        if (drawable != null) {
            view.setImageDrawable(drawable);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.width = width;
                params.height = height;
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Throws when the image cannot be loaded, so callers can fall back to another way.
     */
    public void setNinePatchDrawableForView(View view, String filename) {
        Drawable drawable = DialogUtil.getInstance().getNinePartDrawable(filename, this);
        if (drawable == null) {
            throw new IllegalArgumentException("No nine-part image " + filename);
        }
        view.setBackground(drawable);
    }

    /**
     * Like the two-argument form with the given insets, but a missing image leaves the view as it
     * is.
     */
    public void setNinePatchDrawableForView(View view, String filename, JSONObject ninepatch) {
        Drawable drawable = DialogUtil.getInstance().getNinePartDrawable(filename, this, ninepatch);
        if (drawable != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * The avatar's "rect" from the image map, as fractions of the avatar; null when it has none.
     */
    public RectF getAvatarRect(String avatar) {
        JSONObject entry = avatar == null ? null : GraphicStoryImageHelper.getInstance().get(avatar.toLowerCase());
        JSONObject rect = entry == null ? null : entry.optJSONObject("rect");
        if (rect == null) {
            return null;
        }
        return new RectF((float) rect.optDouble("left", 0), (float) rect.optDouble("top", 0),
                (float) rect.optDouble("right", 1), (float) rect.optDouble("bottom", 1));
    }

    public int getTopSpongeOffset() {
        return spongeTop != null ? spongeTop.getHeight() : 0;
    }

    public int getBottomSpongeOffset() {
        return spongeBottom != null ? spongeBottom.getHeight() : 0;
    }

    //--------------------------------------------------------------------------------------------
    // Story
    //--------------------------------------------------------------------------------------------

    /**
     * Called with a new sequence, or with null to reread the engine; story screens override it.
     */
    public void onSequenceUpdate(SequenceTopic sequenceTopic) {
    }

    public boolean isFirstSequence() {
        return firstSequence;
    }

    public boolean isShowStartGamebookButtons() {
        return showStartGamebookButtons;
    }

    public void setShowStartGamebookButtons(boolean show) {
        showStartGamebookButtons = show;
    }

    /**
     * The "start of gamebook" line shown before a first chapter begins.
     */
    public SequenceNode createStartNode() {
        String text = EngineManager.getInstance(this).lookUpWord("start_of_gamebook");
        SequenceNode node = SequenceNode.createTextNode(text != null ? text : "Start of Gamebook");
        node.setStyle("system");
        return node;
    }

    /**
     * The row with the button that starts the gamebook.
     */
    public SequenceNode createStartChoiceNode() {
        return SequenceNode.createGamebookStartNode();
    }

    /**
     * The stored size is read by the story screens and dialogs as "text_size".
     */
    public void setTextSize(int size) {
        PlayerSettings.writeString(getApplicationContext(), "text_size", Integer.toString(size));
    }

    /**
     * Restores the achievements saved in the game's "achievements" variable.
     */
    public void initializeAchievements(EngineManager em) {
        Object saved = em.getVariable("achievements");
        if (saved != null) {
            try {
                JSONArray achievements = saved instanceof JSONArray ? (JSONArray) saved : new JSONArray(saved.toString());
                AchievementManager.getInstance().loadSavedAchievements(achievements, this);
            } catch (Exception e) {
                Log.e(TAG, "Could not read the saved achievements", e);
            }
        }
    }

    /**
     * The current book is free to play.
     */
    public boolean isGameFree() {
        GameBook book = GameBookService.getInstance().getCurrentGamebook();
        return book != null && book.isFree();
    }

    /**
     * Offers to skip the wait of the given length with an ad; one dialog at a time.
     */
    public void displayDelayAdSkip(SequenceTopic sequenceTopic, final long delay) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || getSupportFragmentManager().isStateSaved()
                        || getSupportFragmentManager().findFragmentByTag(DELAY_AD_SKIP_TAG) != null) {
                    return;
                }
                DelayAdSkipDialog dialog = new DelayAdSkipDialog();
                dialog.setActivity(bfgActivity.this);
                dialog.setDelayLength(delay);
                dialog.setDelayGame(GameManager.getInstance().getGame());
                dialog.show(getSupportFragmentManager(), DELAY_AD_SKIP_TAG);
            }
        });
    }

    /**
     * Marks the chapter completed (here and on the server) and opens the end-of-chapter (or
     * end-of-gamebook) screen: the Whiteout screen in the Whiteout text games, else the generic one
     * leading to the chapter summary.
     */
    public void goToEOC(boolean gamebookEnd) {
        if (getSupportFragmentManager().findFragmentByTag(EOC_TAG) != null) {
            return;
        }
        LibraryManager.getInstance().markCompleted(GameManager.getInstance().getCurrentChapterID(), this);
        String game = GameManager.getInstance().getGame();
        if (this instanceof StoryActivity && (GameManager.WHITEOUT1.equals(game) || GameManager.WHITEOUT2.equals(game))) {
            EocDialog dialog = new EocDialog();
            dialog.setGamebookEnd(gamebookEnd);
            dialog.show(getSupportFragmentManager(), EOC_TAG);
        } else {
            GenericEocDialog dialog = new GenericEocDialog();
            dialog.setGamebookEnd(gamebookEnd);
            dialog.setEocText(EngineManager.getInstance(this).lookUpWord(gamebookEnd ? "dialog_gamebook_end" : "dialog_chapter_end"));
            dialog.setEocTitle("Congratulations!\nCHAPTER COMPLETE!");
            DialogUtil util = DialogUtil.getInstance();
            dialog.setFrameBackground(util.getNinePartDrawable("ui/dialogs/branded_frame.png", this));
            dialog.setButtonBackground(util.getNinePartDrawable("ui/dialogs/btn_action.png", this));
            dialog.setButtonText("VIEW SCORE");
            dialog.show(getSupportFragmentManager(), EOC_TAG);
        }
    }

    public void rewindToLastWaypoint() {
        Checkpoint last = EngineManager.getInstance(this).getLatestCheckpoint();
        triggerWaypoint(last != null ? last.node : "Start");
    }

    public void rewindToStart() {
        triggerWaypoint("Start");
    }

    /**
     * The story screen rewinds on TRIGGER_WAYPOINT, as after a confirmed rewind.
     */
    private void triggerWaypoint(String waypoint) {
        JSONObject json = new JSONObject();
        try {
            json.put("waypoint", waypoint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("TRIGGER_WAYPOINT", json), 0);
    }

    //--------------------------------------------------------------------------------------------
    // Music
    //--------------------------------------------------------------------------------------------

    /**
     * Plays the track a music node names; a track the app does not carry comes from the game's
     * music/<track>.mp3.
     */
    public void playMusicForNode(SequenceNode node) {
        String track = node.getProcessedValue();
        AudioEngine audio = AudioEngine.sharedInstance(getApplicationContext());
        if (track != null && audio != null) {
            audio.playMusicForWaypoint(track, musicUri(track, audio), getApplicationContext());
        }
    }

    /**
     * Starts the track again when music is on.
     */
    public void resumeMusic(String track) {
        Context context = getApplicationContext();
        AudioEngine audio = AudioEngine.sharedInstance(context);
        if (track == null || audio == null || !AudioEngine.musicEnabled(context)) {
            return;
        }
        if (audio.containsMusic(track)) {
            audio.playMusic(context, track);
        } else {
            audio.playMusicForWaypoint(track, musicUri(track, audio), context);
        }
    }

    private Uri musicUri(String track, AudioEngine audio) {
        if (audio.containsMusic(track)) {
            return null;
        }
        String game = GameManager.getInstance().getGameChapterKey();
        return new Uri.Builder().path(ContentManager.getInstance().getAudioAsset(game, "music/" + track + ".mp3", this)).build();
    }

    //--------------------------------------------------------------------------------------------
    // Checkpoint HUD and frames
    //--------------------------------------------------------------------------------------------

    protected void updateCheckpointHUD() {
        updateCheckpointHUD(false);
    }

    /**
     * Lists the checkpoints reached, each followed by an arrow; the last arrow marks where the
     * player is. At a chapter end a "Finish" checkpoint closes the list instead.
     */
    protected void updateCheckpointHUD(final boolean chapterEnd) {
        final List<CheckpointItem> items = new ArrayList<>();
        for (Checkpoint checkpoint : EngineManager.getInstance(this).getCheckpoints()) {
            CheckpointItem item = new CheckpointItem(checkpoint.node, checkpoint.title);
            item.setAchievement(AchievementManager.getInstance().achievementForNodeExists(checkpoint.node));
            items.add(item);
            items.add(new CheckpointItem(true));
        }
        if (chapterEnd) {
            items.add(new CheckpointItem("Finish", "Finish"));
        }
        checkpointItems = items;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkpointRecyclerView != null) {
                    checkpointRecyclerView.setLayoutManager(new LinearLayoutManager(bfgActivity.this, LinearLayoutManager.HORIZONTAL, false));
                    checkpointRecyclerView.setAdapter(new CheckpointHUDAdapter(bfgActivity.this, items));
                    checkpointRecyclerView.scrollToPosition(items.size() - 1);
                }
            }
        });
    }

    /**
     * The checkpoint (its waypoint) is already listed in the HUD.
     */
    public boolean isCheckpointShown(String checkpoint) {
        for (CheckpointItem item : checkpointItems) {
            if (!item.isSegment() && item.getWaypoint().equals(checkpoint)) {
                return true;
            }
        }
        return false;
    }

    @OnClick(R.id.checkpoint_toggle)
    public void toggleCheckpointHud(View view) {
        uiHandler.removeCallbacks(hideHudRunnable);
        if (CheckpointHudHelper.getState() == CheckpointHudHelper.CheckpointHudState.HIDDEN) {
            showCheckpointHud();
        } else {
            hideCheckpointHud();
        }
    }

    public void showCheckpointHud() {
        if (checkpointHudBackground != null) {
            CheckpointHudHelper.showCheckpointHud(checkpointHudBackground, findViewById(R.id.checkpoint_toggle), checkpointAnimatorListener);
        }
    }

    private void hideCheckpointHud() {
        if (checkpointHudBackground != null) {
            CheckpointHudHelper.hideCheckpointHud(checkpointHudBackground, findViewById(R.id.checkpoint_toggle), this, checkpointAnimatorListener);
        }
    }

    /**
     * Hides the HUD after the delay; a later call replaces an earlier one.
     */
    public void scheduleCheckpointHide(long delay) {
        uiHandler.removeCallbacks(hideHudRunnable);
        uiHandler.postDelayed(hideHudRunnable, delay);
    }

    /**
     * Fades the "checkpoint reached" frame in for a few seconds.
     */
    public void showCheckpointFrame() {
        final View frame = checkpointFrame;
        if (frame != null) {
            frame.setVisibility(View.VISIBLE);
            frame.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    frame.startAnimation(AnimationUtils.loadAnimation(bfgActivity.this, android.R.anim.fade_out));
                    frame.setVisibility(View.GONE);
                }
            }, FRAME_SHOW_TIME);
        }
    }

    /**
     * Shows the achievement's text ("id|text") at the top of the screen.
     */
    public void showAchievementFrame(String achievement) {
        if (achievement == null || isFinishing()) {
            return;
        }
        String[] parts = achievement.split("\\|");
        View view = LayoutInflater.from(this).inflate(R.layout.game_toast, null);
        ((TextView) view.findViewById(R.id.game_name)).setText(parts.length > 1 ? parts[1] : parts[0]);
        Toast toast = new Toast(getApplicationContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Shows the finger hint when the player has not tapped on for a while.
     */
    protected void startTapTimer() {
        uiHandler.removeCallbacks(fingerTapRunnable);
        uiHandler.postDelayed(fingerTapRunnable, FINGER_TAP_DELAY);
    }

    protected void hideFingerTap() {
        uiHandler.removeCallbacks(fingerTapRunnable);
        if (fingerTapAnimView != null) {
            fingerTapAnimView.cancelAnimation();
            fingerTapAnimView.setVisibility(View.GONE);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Currency, premium choices and the crystal purchase HUD
    //--------------------------------------------------------------------------------------------

    public void showCurrencyFrame() {
        if (currencyFrame != null) {
            updatePlayerCurrencies();
            currencyFrame.setVisibility(View.VISIBLE);
        }
    }

    public void hideCurrencyFrame() {
        if (currencyFrame != null) {
            currencyFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the player's coins and crystals in the currency frame.
     */
    public void updatePlayerCurrencies() {
        Player player = PlayerService.getInstance().getCurrentPlayer();
        if (player != null) {
            if (coinsAmount != null) {
                coinsAmount.animateText("%s", player.getCoins(), 0, 300);
            }
            if (crystalsAmount != null) {
                crystalsAmount.animateText("%s", player.getCrystals(), 0, 300);
            }
        }
    }

    public ImageView getCurrentPremiumChoiceIcon() {
        return currentPremiumChoiceIcon;
    }

    public void setCurrentPremiumChoiceIcon(ImageView icon) {
        currentPremiumChoiceIcon = icon;
    }

    public boolean isPerformingPremiumChoice() {
        return performingPremiumChoice;
    }

    public void setPerformingPremiumChoice(boolean performing) {
        performingPremiumChoice = performing;
    }

    /**
     * Asks the player to pay the choice's crystals (may be called off the UI thread). With enough
     * crystals the choice is bought; else the crystal purchase HUD opens and the choice waits for
     * the purchase.
     */
    public void premiumChoicePrompt(final Action action, final String index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                int price = ServerConfigManager.getInstance().getPremiumChoiceCost(StoryButtonContainer.getPremiumSize(action.shorter));
                final int cost = price == 0 ? 10 : price;
                new AlertDialog.Builder(bfgActivity.this)
                        .setMessage("Unlock this choice for " + cost + " crystals?")
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                premiumChoiceDropped();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                premiumChoiceDropped();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Player player = PlayerService.getInstance().getCurrentPlayer();
                                if (player != null && player.getCrystals() < cost) {
                                    currentPremiumChoice = action;
                                    currentPremiumChoiceIndex = index;
                                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("SHOW_CRYSTAL_HUD", cost), 0);
                                } else {
                                    handlePremiumChoice(action, index);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The text story fades a choice row out when it is tapped; redrawing the story brings it back.
     */
    private void premiumChoiceDropped() {
        currentPremiumChoice = null;
        if (this instanceof StoryActivity) {
            onSequenceUpdate(null);
        }
    }

    /**
     * Buys the premium choice with the index it was waiting with.
     */
    public void handlePremiumChoice(Action premiumChoice) {
        handlePremiumChoice(premiumChoice, currentPremiumChoiceIndex);
    }

    /**
     * Buys the premium choice; screens with premium choices override it.
     */
    public void handlePremiumChoice(Action premiumChoice, String index) {
    }

    /**
     * Offers the crystal package that covers the cost, bought with coins; without enough coins the
     * tap buys the coin package for it first (then showConversionPackage follows).
     */
    protected void showCrystalPurchaseHUD(final int cost, @Nullable ViewGroup container) {
        hideCrystalPurchaseHUD();
        ViewGroup parent = container != null ? container : (ViewGroup) findViewById(android.R.id.content);
        crystalPurchaseHud = LayoutInflater.from(this).inflate(R.layout.in_game_coin_purchase_menu, parent, false);
        parent.addView(crystalPurchaseHud, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        crystalHudCost = cost;
        for (int id : new int[]{R.id.coin_package_2, R.id.coin_package_3, R.id.savings_container_1, R.id.store_button}) {
            crystalPurchaseHud.findViewById(id).setVisibility(View.GONE);
        }
        crystalPurchaseHud.findViewById(R.id.crystal_hud_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
                hideCrystalPurchaseHUD();
                premiumChoiceDropped();
            }
        });
        ((TextView) crystalPurchaseHud.findViewById(R.id.coin_purchase_text)).setText("Not enough crystals! You need " + cost + " crystals.");

        final Product crystals = ProductManager.getInstance().getCrystalPackageForCrystalAmount(cost);
        if (crystals == null) {
            crystalPurchaseHud.findViewById(R.id.coin_package_1).setVisibility(View.GONE);
            return;
        }
        setHudPackage(crystals.getAmount(), crystals.getCost() + " coins", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
                Player player = PlayerService.getInstance().getCurrentPlayer();
                Product product = player != null && player.getCoins() >= crystals.getCostInteger()
                        ? crystals : ProductManager.getInstance().getCoinPackageForCrystalAmount(cost);
                if (product != null) {
                    purchasingProduct = product;
                    showLoadingBar();
                    if (product == crystals) {
                        PurchaseManager.getInstance(bfgActivity.this).purchaseCrystals(product.getProductID(), bfgActivity.this);
                    } else {
                        PurchaseManager.getInstance(bfgActivity.this).purchaseProduct(product.getProductID(), bfgActivity.this);
                    }
                }
            }
        });
    }

    /**
     * After coins were bought for the crystal HUD, offers converting just enough of them into the
     * crystals needed.
     */
    protected void showConversionPackage() {
        if (crystalPurchaseHud == null) {
            return;
        }
        int rate = Math.max(1, ServerConfigManager.getInstance().getCoinToCrystalCost());
        final int coins = (crystalHudCost + rate - 1) / rate;
        setHudPackage(coins * rate, coins + " coins", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
                performingConversion = true;
                showLoadingBar();
                PurchaseManager.getInstance(bfgActivity.this).convertCoinsToCrystals(coins, bfgActivity.this);
            }
        });
    }

    private void setHudPackage(int crystals, String cost, View.OnClickListener listener) {
        ((TextView) crystalPurchaseHud.findViewById(R.id.coin_package_1_amount_text)).setText(Integer.toString(crystals));
        ((TextView) crystalPurchaseHud.findViewById(R.id.coin_package_1_cost_text)).setText(cost);
        crystalPurchaseHud.findViewById(R.id.coin_package_1).setOnClickListener(listener);
    }

    protected void hideCrystalPurchaseHUD() {
        if (crystalPurchaseHud != null) {
            ((ViewGroup) crystalPurchaseHud.getParent()).removeView(crystalPurchaseHud);
            crystalPurchaseHud = null;
        }
    }
}
