/*
 * Runs the library's home screen. It builds a featured grid and carousel from a JSON layout
 * fetched from the server, a "continue playing" row from recent saves, and a genre browser, and it
 * routes jump-menu, deep-link and notification actions to store, freebie, account and
 * product-detail overlays. Other components reach it through named notifications; each
 * registration names a public method of this class as a string, so renaming a handler means
 * changing its string too. Starting a chapter goes through onStartGame, which checks lock state,
 * library ownership and coins before it shows purchase dialogs or calls the static startGame
 * launcher. The currentMenu string records which overlay is open, and removeMenus resets it.
 * Handlers, the carousel Timer and the periodic server refresh are set up in onResume and torn
 * down in onPause.
 */
package com.tordazo.lifelinebase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgpurchase.bfgPurchase;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.bigfishgames.bfglib.deeplinking.bfgDeferredDeepLinkListener;
import com.bumptech.glide.Glide;
import com.tordazo.lifelinebase.adapter.CircularViewPagerHandler;
import com.tordazo.lifelinebase.adapter.GridMenuAdapter;
import com.tordazo.lifelinebase.dialogs.AccountMenu;
import com.tordazo.lifelinebase.dialogs.AccountSettingsDialog;
import com.tordazo.lifelinebase.dialogs.DialogUtil;
import com.tordazo.lifelinebase.dialogs.FreebieMenu;
import com.tordazo.lifelinebase.dialogs.GalleryDialog;
import com.tordazo.lifelinebase.dialogs.GenericDialog;
import com.tordazo.lifelinebase.dialogs.JumpMenu;
import com.tordazo.lifelinebase.dialogs.ProductDetailsPage;
import com.tordazo.lifelinebase.dialogs.StoreMenu;
import com.tordazo.lifelinebase.dialogs.VideoPlayerDialog;
import com.tordazo.lifelinebase.dialogs.WebGameDialog;
import com.tordazo.lifelinebase.dialogs.YoutubeFragment;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.GridGroup;
import com.tordazo.lifelinebase.model.GridItem;
import com.tordazo.lifelinebase.model.GridListLayout;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelinebase.model.Product;
import com.tordazo.lifelinebase.model.SpacesItemDecoration;
import com.tordazo.lifelinebase.model.VerticalGridItemDecoration;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelinebase.utils.ConnectionUtil;
import com.tordazo.lifelinebase.utils.DebugUtil;
import com.tordazo.lifelinebase.utils.GenreOptionsListener;
import com.tordazo.lifelinebase.utils.GridLayoutFetchListener;
import com.tordazo.lifelinebase.utils.JumpMenuHandler;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelinebase.utils.LocalNotificationManager;
import com.tordazo.lifelinebase.utils.MainMenuPageListener;
import com.tordazo.lifelinebase.utils.MainMenuRemindTask;
import com.tordazo.lifelinebase.utils.RecentGamesListener;
import com.tordazo.lifelinebase.utils.ResetFtueListener;
import com.tordazo.lifelinebase.utils.TimedBonusHelper;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.ServerInterface;
import com.zendesk.util.StringUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home-screen activity. Purchase state such as purchasingChapter, purchasingProduct,
 * performingConversion, mBillingAvailable, isAppWentToBg and logger is not declared here and comes
 * from the bfgActivity superclass, so onStartGame, onProductPurchased and onStop share it with
 * that class.
 */
public class MainMenu extends bfgActivity implements MenuListener, bfgDeferredDeepLinkListener {
    RequestQueue queue;
    public static final int CAROUSEL_WIDTH = -1;
    public static final int CAROUSEL_HEIGHT = 180;

    /**
     * Replaced by handleCarouselGroup each time a carousel group is parsed, and null until the
     * first one. That is why enableCarouselInteractable and disableCarouselInteractable check it
     * before use.
     */
    private CustomPagerAdapter mCustomPagerAdapter;
    /**
     * Seconds between automatic carousel page changes. pageSwitcher multiplies it by 1000 for the
     * Timer, so 5 gives a first run and a period of 5000 ms.
     */
    private final int mCarouselTime = 5;
    private ViewPager mViewPager;
    private TabLayout tabLayout;

    /**
     * Key of the open overlay: "store", "freebie", "account" or "product_page", or null when the
     * home content shows. The show methods compare it to avoid rebuilding an overlay that is
     * already open, onBackPressed closes the overlay when it is set, and the genre prompt only
     * posts while it is null.
     */
    private String currentMenu = null;
    /**
     * The store, freebie and account overlays and the product page are created lazily on first use
     * and then reused; removeMenus dismisses them without discarding the objects.
     */
    private StoreMenu storeMenu = null;
    private FreebieMenu freebieMenu = null;
    private AccountMenu accountMenu = null;
    private ProductDetailsPage productPage = null;
    /**
     * onPlayerUpdated parses the current text of these counters back into numbers and uses them as
     * the start value of the roll-up animation, so they must hold numeric text.
     */
    private RollupTextview coinsTextView = null;
    private RollupTextview crystalsTextView = null;
    /**
     * Looked up again in showProgressBar and nulled in hideProgressBar, so a hide without a prior
     * show does nothing.
     */
    private FrameLayout progressBarHolder = null;
    private LinearLayout currencyContainer = null;
    /**
     * The inflated "not enough coins" overlay, attached to root_layout. It is null whenever it is
     * not attached, which createCoinPurchaseHUD and removeCoinPurchaseHUD keep true.
     */
    private RelativeLayout coinPurchaseHud = null;
    /**
     * The three cheapest-first coin products shown in the HUD. They are stored in fields so the
     * package click listeners read the product at click time.
     */
    private Product coinProduct1 = null;
    private Product coinProduct2 = null;
    private Product coinProduct3 = null;

    /**
     * Carousel actions, cleared and refilled by handleCarouselGroup and handed to the pager
     * adapter as an array; other classes reach it through getmResources.
     */
    private final ArrayList<MenuAction> mResources = new ArrayList<>();
    /**
     * One shared decoration instance, so the remove-then-add done before each rebind of the
     * recent-games list leaves exactly one spacing decoration instead of stacking them.
     */
    private final SpacesItemDecoration menuDecoration = new SpacesItemDecoration(20);
    /**
     * Shared for the same reason as menuDecoration: loadGenreOptions and handleGenreResponse both
     * remove it before adding it to the genre grid.
     */
    private final VerticalGridItemDecoration genresVerticalGridItemDecoration = new VerticalGridItemDecoration(20, 2);

    /**
     * The auto-advance task for the carousel. pageSwitcher cancels the old task and Timer before
     * it schedules new ones, and onPause cancels the Timer.
     */
    private MainMenuRemindTask remindTask;
    private Timer mTimer;

    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Titles the jump menu passes to handleMenuOption; the switch there matches them exactly and
     * case-sensitively.
     */
    public static final String MENU_HOME = "Home";
    public static final String MENU_STORE = "Store";
    public static final String MENU_FREE = "Free Chapters";
    public static final String MENU_SPECIALS = "Specials";
    public static final String MENU_LIFELINE_GALLERY = "Lifeline Gallery";
    public static final String MENU_SUPPORT = "Support";
    public static final String MENU_RATE = "Rate the Library";
    public static final String MENU_SHARE = "Share";
    public static final String MENU_MERCHANDISE = "Merchandise";
    public static final String MENU_PRIVACY = "Privacy Policy";
    public static final String MENU_ACCOUNT = "Account & Help";
    public static final String MENU_RESET_FTUE = "Reset FTUE";
    public static final String MENU_PRODUCT_TEST = "TEST PRODUCT PAGE";
    public static final String MENU_FTUE_DAILY_LOGIN = "FTUE Daily Login";
    public static final String MENU_TEST_DAILY = "Test Daily Login";

    /**
     * Notification names. registerEventListeners uses the same values as string literals, and
     * onChapterPurchased uses CHAPTER_PURCHASED and CHAPTER_PURCHASED_FAILED to unsubscribe, so a
     * changed value must be changed in both places.
     */
    public static final String SHOW_LOCK_DIALOG = "SHOW_LOCK_DIALOG";
    public static final String PURCHASE_CHAPTER = "PURCHASE_CHAPTER";
    public static final String PURCHASE_CHAPTER_PRODUCT = "PURCHASE_CHAPTER_PRODUCT";
    public static final String CHAPTER_PURCHASED = "CHAPTER_PURCHASED";
    public static final String CHAPTER_PURCHASED_FAILED = "CHAPTER_PURCHASED_FAILED";
    public static final String PLAY_SOUND = "PLAY_SOUND";
    public static final String PLAY_CHAPTER = "PLAY_CHAPTER";
    public static final String SHOW_REPLAY_DIALOG = "SHOW_REPLAY_DIALOG";
    public static final String SHOW_LOADING = "SHOW_LOADING";
    public static final String HIDE_LOADING = "HIDE_LOADING";
    public static final String REFRESH_GRID_LAYOUT = "REFRESH_GRID_LAYOUT";
    public static final String SHOW_COIN_PURCHASE_HUD = "SHOW_COIN_PURCHASE_HUD";
    public static final String HIDE_COIN_PURCHASE_HUD = "HIDE_COIN_PURCHASE_HUD";
    public static final String AUTH_SIGN_IN_ERROR = "AUTH_SIGN_IN_ERROR";
    public static final String AUTH_SIGN_IN_CANCEL = "AUTH_SIGN_IN_CANCEL";
    public static final String PLAYER_LOGIN_DIALOG_DISMISSED = "PLAYER_LOGIN_DIALOG_DISMISSED";
    public static final String START_THEME_MUSIC = "START_THEME_MUSIC";
    public static final String STOP_THEME_MUSIC = "STOP_THEME_MUSIC";
    public static final String SCROLL_TO_TOP = "SCROLL_TO_TOP";

    private JumpMenu jumpMenu;
    private TimedBonusHelper timedBonusHelper;

    public static final String TAG = "MainMenu";

    /**
     * Delay in milliseconds before scheduleGenresPrompt posts GENRES_PROMPT: 20 * 1000 = 20000.
     */
    private static final long GENRE_PROMPT_TIMEOUT = 20 * 1000; // 20 seconds.

    /**
     * Interval between refreshes from scheduleDataUpdate while the activity is resumed: 30 * 1000
     * = 30000 ms.
     */
    private static final long UPDATE_INTERVAL = 30 * (1000);

    /**
     * A Handler on the looper of the thread that builds the activity. clearHandlers nulls it in
     * onPause; reinitializeHandlers recreates it in onResume, and getRecentGamesInBackground also
     * recreates it on demand.
     */
    Handler genericHandler = new Handler();
    /**
     * Bound to the main looper, so showCoinPurchaseHUD can use it to retry on the UI thread.
     */
    Handler mainLoopHandler = new Handler(Looper.getMainLooper());

    /**
     * Lowercase genre keys. onOpenMenu lowercases its argument before checking the set, so
     * "Mystery" and "mystery" both match.
     */
    String[] genresArray = {"text only", "adventure", "mystery", "young adult", "fantasy", "science fiction", "thriller", "romance"};
    HashSet<String> genres = new HashSet<>(Arrays.asList(genresArray));
    /**
     * Title-case genre names with their brick images. The list order decides each brick's row and
     * column in loadGenreOptions.
     */
    ArrayList<Pair<String, Integer>> genreBrickMap = createGenreBrickMap();
    /**
     * The genre-prompt and data-refresh handlers are replaced on each schedule and set to null
     * when cleared, so null means nothing is pending.
     */
    Handler genrePromptHandler = null;
    Handler dataUpdateHandler = null;


    /**
     * Sets up the immersive window, the service singletons and the notification subscriptions,
     * then either launches a chapter passed in the intent or builds the menu UI and handles any
     * action, menu or product-details extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.setDebug(false);

        // Hides the navigation and status bars. The sticky immersive flag keeps them hidden again
        // after the user swipes them in.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);


        // Without an application context the method returns before setContentView, so none of the
        // views or listeners below exist.
        if(getApplicationContext() == null){
            Log.d(TAG, "No application context available");
            return;
        }
        // Initialises these singletons with a context before any later code asks for them.
        PurchaseManager.getInstance(this);
        AppStringsService.getInstance(getApplicationContext());

        if (bfgManager.sharedInstance() != null) {
            bfgManager.sharedInstance().setParentViewController(this);
        }
        // Product data is loaded only once per process; later instances of this activity skip the
        // load when isProductInfoFetched reports it as done.
        if (!ProductManager.getInstance().isProductInfoFetched()) {
            ProductManager.getInstance().loadStoreProducts(this);
            ProductManager.getInstance().loadStorePackages(this);
        }
        // Subscriptions are registered before the layout is inflated. onResume calls
        // registerEventListeners again as well.
        GameManager.getInstance().setCurrentGameScreen(GameManager.MAIN_MENU);
        registerEventListeners();
        setContentView(R.layout.activity_main_menu);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/tenby-five.otf");

        // Lifts StrictMode limits for this thread, so disk and network calls made on the main
        // thread are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Clears any game selection left from a previous chapter so that the menu starts with no
        // active game.
        GameManager.getInstance().setGame(null);
        // The chapterID extra defaults to -1 when absent. Any value of 0 or above goes straight to
        // playChapter and skips building the menu UI entirely; this is the path
        // SplashActivity-style intents carrying "chapterID" would take.
        int playChapterID = getIntent().getIntExtra("chapterID", -1);
        if (playChapterID > -1) {
            playChapter(playChapterID);
        } else {

            // Starts the counters at "0" so the first onPlayerUpdated call has a number to parse
            // and animate from.
            coinsTextView = (RollupTextview) findViewById(R.id.menu_currency1_text);
            coinsTextView.setText("0");
            crystalsTextView = (RollupTextview) findViewById(R.id.menu_currency2_text);
            crystalsTextView.setText("0");
            // Subscribes first and then calls the handler once, so the counters fill at once
            // instead of waiting for the next PLAYER_UPDATED.
            NSNotificationCenter.defaultCenter().addObserver(this, "onPlayerUpdated", "PLAYER_UPDATED", null);
            onPlayerUpdated(null);
            currencyContainer = (LinearLayout) findViewById(R.id.menu_currency_frame);

            currencyContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioEngine.playSoundHelper(R.raw.button_tap, null);
                    showStore();
                }
            });


            // Starts the asynchronous grid fetch; the response arrives in parseGridLayout through
            // GridLayoutFetchListener.
            getGridLayout();

            TextView continueTextView = (TextView) findViewById(R.id.app_continuetoolbar_textview);
            continueTextView.setTypeface(tf);
            continueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.grid_toolbar_textsize));
            continueTextView.setText("Continue Playing");

            // The recent-games request is asynchronous; its response reaches showRecentGames.
            getRecentGames();
            setupMenuButtons();
            VungleManager.getInstance(getApplicationContext());

            FtueManager.getInstance().setBFGActivityReference(this);

            //See if we have any intent that should be handled
            String action = getIntent().getStringExtra("action");
            // An "action" extra is turned into a MenuAction in the same way as a notification
            // payload in handleNotificationPlacementPayload.
            if (action != null) {
                handleAction(action, getIntent().getStringExtra("data"));
            }

            String extraData = getIntent().getStringExtra("run");
            int productDetails = getIntent().getIntExtra("product_details", -1);
            // A "run" extra takes priority over "product_details"; only one of the two is handled,
            // and -1 means no product page was requested.
            if (extraData != null) {
                handleMenuOption(extraData);
            } else if (productDetails != -1) {
                showProductPage(productDetails);
            }

            View featuredButton = findViewById(R.id.featured_button);
            if (featuredButton != null) {
                ButtonEffect.pressEffect(featuredButton);
                featuredButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioEngine.playSoundHelper(R.raw.button_tap, null);
                        onFeaturedButtonPressed();
                    }
                });
            }

            View genreButton = findViewById(R.id.genre_button);
            if (genreButton != null) {
                ButtonEffect.pressEffect(genreButton);
                genreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioEngine.playSoundHelper(R.raw.button_tap, null);
                        onGenreButtonPressed();
                    }
                });
            }

            // Builds the timed-refill widget. onPlayerUpdated calls setupTimedBonusHelper again so
            // the widget follows changes to the player.
            timedBonusHelper = new TimedBonusHelper(findViewById(R.id.timed_refill_container), this);
            TimedBonusHelper.setupTimedBonusHelper(timedBonusHelper, this);
        }
    }

    /**
     * Action strings that getActionTypeFromString does not map to a type give null and are ignored
     * without a message.
     */
    private void handleAction(String action, String data) {
        MenuAction.actionType type = MenuAction.getActionTypeFromString(action);
        if (type != null) {
            MenuAction menuAction = new MenuAction(type, data, null, this);
            menuAction.doAction();
        }
    }

    /**
     * A refill reminder is scheduled only when the app itself went to the background (the
     * inherited flag) and the player is eligible; the delay is the helper's remaining time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(isAppWentToBg && timedBonusHelper != null){
            if(TimedBonusHelper.isEligibleForTimedBonus()){
                LocalNotificationManager.scheduleTimedBonusNotification(this, timedBonusHelper.getTimeRemaining());
            }
        }
    }

    /**
     * Re-fetches the grid once the connection comes back, because getGridLayout returned early
     * while offline.
     */
    @Override
    public void onNetworkStateChange(NSNotification notification){
        super.onNetworkStateChange(notification);
        if(isOnline()){
            refreshGridLayout(null);
        }
    }

    /**
     * Maps each notification name to the handler method named by the string beside it. It is
     * called from both onCreate and onResume; onDestroy removes all of this activity's observers.
     */
    private void registerEventListeners() {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.addObserver(this, "onNetworkStateChange", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
            nc.addObserver(this, "onPurchaseInitializeSuccess", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
            nc.addObserver(this, "onShowLockDialog", "SHOW_LOCK_DIALOG", null);
            nc.addObserver(this, "onPurchaseChapter", "PURCHASE_CHAPTER", null);
            nc.addObserver(this, "onPurchaseChapterProduct", "PURCHASE_CHAPTER_PRODUCT", null);
            nc.addObserver(this, "onPlaySound", "PLAY_SOUND", null);
            nc.addObserver(this, "onPlayChapter", "PLAY_CHAPTER", null);
            nc.addObserver(this, "onShowReplayDialog", "SHOW_REPLAY_DIALOG", null);
            nc.addObserver(this, "showProgressBar", "SHOW_LOADING", null);
            nc.addObserver(this, "hideProgressBar", "HIDE_LOADING", null);
            nc.addObserver(this, "refreshGridLayout", "REFRESH_GRID_LAYOUT", null);
            nc.addObserver(this, "showCoinPurchaseHUD", "SHOW_COIN_PURCHASE_HUD", null);
            nc.addObserver(this, "hideCoinPurchaseHUD", "HIDE_COIN_PURCHASE_HUD", null);
            nc.addObserver(this, "onStartThemeMusic", "START_THEME_MUSIC", null);
            nc.addObserver(this, "onStopThemeMusic", "STOP_THEME_MUSIC", null);
            nc.addObserver(this, "onScrollToTop", "SCROLL_TO_TOP", null);
            nc.addObserver(this, "onShowCrystalHud", "SHOW_CRYSTAL_HUD", null);
        }
    }

    /**
     * The payload is expected to be a JSON string. When "action" is present, "data" must be
     * present too, because getString throws if it is missing; that exception, a non-string payload
     * and bad JSON are all caught and printed.
     */
    @Override
    public void handleNotificationPlacementPayload(NSNotification notification) {
        super.handleNotificationPlacementPayload(notification);
        try {
            String payload = (String) notification.getObject();
            JSONObject obj = new JSONObject(payload);
            if (obj.has("action")) {
                handleAction(obj.getString("action"), obj.getString("data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the inherited billing flag once the purchase service reports that it has initialised.
     */
    public void onPurchaseInitializeSuccess(NSNotification notification){
    	Log.d(TAG, "Purchase manager has been initialized successfully");
        mBillingAvailable = true;
    }
    
    /**
     * Animates both counters from the number on screen to the player's current value.
     * NumberFormat.getInstance uses the default locale, so grouped text such as "1,234" under an
     * English locale parses back to 1234. A parse failure is swallowed and leaves that counter
     * unchanged. Nothing happens while no player is loaded.
     */
    public void onPlayerUpdated(NSNotification notification){
        Player player = PlayerService.getInstance().getCurrentPlayer();
        if(player != null){
            NumberFormat nf = NumberFormat.getInstance();
            try {
                Number coins = nf.parse(coinsTextView.getText().toString());
                coinsTextView.animateText("%s", player.getCoins(), coins.intValue(), 300);
            } catch(Exception e) {}
            try {
                Number crystals = nf.parse(crystalsTextView.getText().toString());
                crystalsTextView.animateText("%s", player.getCrystals(), crystals.intValue(), 300);
            } catch(Exception e){}

            //Update the HUD if it's being shown
            if(timedBonusHelper != null){
                TimedBonusHelper.setupTimedBonusHelper(timedBonusHelper, this);
            }
        }
    }

    /**
     * The notification object must be an Integer sound resource; null is ignored.
     */
    public void onPlaySound(NSNotification notification){
        Integer soundID = (Integer)notification.getObject();
        if(soundID != null){
            AudioEngine.sharedInstance(this).playSound(soundID, this);
        }
    }

    public void onPlayChapter(NSNotification notification){
        Integer chapterID = (Integer)notification.getObject();
        playChapter(chapterID);
    }

    /**
     * Does nothing when the chapter id is unknown or the chapter is locked; otherwise it goes
     * through onStartGame's ownership and coin checks.
     */
    private void playChapter(Integer chapterID){
        GameBook book = GameBookService.getInstance().getGamebookByChapterID(chapterID);
        if(book != null && !isChapterLocked(book)){
            onStartGame(book.getName(), Integer.toString(book.getChapterIndex()), book.getChapterID());
        }
    }

    /**
     * Expects the object to be a "___"-separated string whose third piece is the chapter id; for
     * example "story___2___57" gives pieces[2] = "57". Fewer than three pieces, or a null object,
     * only logs an error. The purchase runs only after the player confirms.
     */
    public void onPurchaseChapter(NSNotification notification){
        if(!isOnline()){
            ConnectionUtil.showConnectionRequiredDialog(this);
            return;
        }
        //Hit the server to purchase the chapter
        Object notifObject = notification.getObject();
        if(notifObject == null){
            Log.e(TAG, "Notifcation object is null when trying to buy chapter");
        }else{
            String gameChapterString = (String)notification.getObject();
            String[] pieces = gameChapterString.split("___");
            if(pieces.length < 3){
                Log.e(TAG, "Game chapter string for purchasing chapter is invalid: " + gameChapterString);
            }else{
                final String chapterID = pieces[2];

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.chapter_purchase_no_details).setTitle(R.string.chapter_purchase_title);
                builder.setPositiveButton(R.string.chapter_purchase_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AudioEngine.playSoundHelper(R.raw.button_tap, null);
                        showProgressBar(null);
                        LibraryManager.getInstance().purchaseChapter(Integer.parseInt(chapterID), getApplicationContext());
                    }
                });
                builder.setNegativeButton(R.string.chapter_purchase_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AudioEngine.playSoundHelper(R.raw.button_tap, null);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Chooses how to buy in this order: free-chapter credits (only when the earlier chapters are
     * finished), then a direct request for a free chapter, then a coin confirmation showing the
     * server's cost for the book's type.
     */
    public void onPurchaseChapterProduct(NSNotification notification){
        if(!isOnline()){
            ConnectionUtil.showConnectionRequiredDialog(this);
            return;
        }
        //Hit the server to purchase the chapter
        Object notifObject = notification.getObject();
        if(notifObject == null){
            Log.e(TAG, "Notifcation object is null when trying to buy chapter");
        }else{
            final GameBook chapterBook = (GameBook)notification.getObject();

            if(FreeChapterManager.getInstance().getFreeChapterCredits() > 0 && LibraryManager.getInstance().arePreviousChaptersCompleted(chapterBook)){
                handlePurchaseWithCredits(chapterBook);
            }else if(GameBookService.getInstance().isChapterFree(chapterBook.getChapterID())){
                showProgressBar(null);
                LibraryManager.getInstance().purchaseChapter(chapterBook.getChapterID(), getApplicationContext());
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                //Calculate the cost of the chapter
                int cost = ServerConfigManager.getInstance().getChapterCost(chapterBook.getType());

                // The chapter_purchase string takes the chapter name and then the integer cost as
                // format arguments.
                String chapterPurchaseString = String.format(getString(R.string.chapter_purchase), chapterBook.getChapterName(), cost);
                builder.setMessage(chapterPurchaseString).setTitle(R.string.chapter_purchase_title);
                builder.setPositiveButton(R.string.chapter_purchase_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AudioEngine.playSoundHelper(R.raw.button_tap, null);
                        showProgressBar(null);
                        // A false return means the request did not start, so the spinner is hidden
                        // and the failure dialog shown here. A success is reported later through
                        // CHAPTER_PURCHASED, which onStartGame subscribes to before calling this
                        // method.
                        boolean result = LibraryManager.getInstance().purchaseChapter(chapterBook.getChapterID(), getApplicationContext());
                        if (!result) {
                            hideProgressBar(null);
                            onChapterPurchaseFailed(null);
                        }
                    }
                });
                builder.setNegativeButton(R.string.chapter_purchase_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AudioEngine.playSoundHelper(R.raw.button_tap, null);
                    }
                });
                // Not cancelable, so the dialog closes only through Yes or No.
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Confirms a purchase paid with free-chapter credits, handling a failed start the same way as
     * the coin path.
     */
    private void handlePurchaseWithCredits(final GameBook chapterBook){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String chapterPurchaseString = String.format(getString(R.string.chapter_purchase_free_credits), chapterBook.getChapterName());
        builder.setMessage(chapterPurchaseString).setTitle(R.string.chapter_purchase_title);
        builder.setPositiveButton(R.string.chapter_purchase_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
                showProgressBar(null);
                boolean result = LibraryManager.getInstance().purchaseChapterWithCredits(chapterBook.getChapterID(), getApplicationContext());
                if (!result) {
                    hideProgressBar(null);
                    onChapterPurchaseFailed(null);
                }
            }
        });
        builder.setNegativeButton(R.string.chapter_purchase_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
            }
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Static version for other activities. It checks connectivity and confirms the coin cost, but
     * shows no spinner and does not check the purchase result; free chapters are requested without
     * asking.
     */
    public static void purchaseChapterProduct(final GameBook chapterBook, final Activity activity){

        if(!GameManager.isOnline(activity)){
            ConnectionUtil.showConnectionRequiredDialog(activity);
            return;
        }
        if(GameBookService.getInstance().isChapterFree(chapterBook.getChapterID())) {
            LibraryManager.getInstance().purchaseChapter(chapterBook.getChapterID(), activity.getApplicationContext());
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            //Calculate the cost of the chapter
            int cost = ServerConfigManager.getInstance().getChapterCost(chapterBook.getType());

            String chapterPurchaseString = String.format(activity.getString(R.string.chapter_purchase), chapterBook.getChapterName(), cost);
            builder.setMessage(chapterPurchaseString).setTitle(R.string.chapter_purchase_title);
            builder.setPositiveButton(R.string.chapter_purchase_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            AudioEngine.playSoundHelper(R.raw.button_tap, null);
                            LibraryManager.getInstance().purchaseChapter(chapterBook.getChapterID(), activity.getApplicationContext());
                            }
                            });
            builder.setNegativeButton(R.string.chapter_purchase_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            AudioEngine.playSoundHelper(R.raw.button_tap, null);
                            }
                            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Locked means a previous chapter exists and is not completed. The debug unlock and a null
     * chapter both give false, and so does the first chapter of a series, which has no previous
     * chapter. For example, chapter 3 is locked while chapter 2 is incomplete.
     */
    private boolean isChapterLocked(GameBook chapter){
        boolean locked = false;
        if (chapter != null && !DebugUtil.areChaptersUnlocked()) {
            //See if this chapter is the first in the series, or we've previously
            //played the previous chapter
            GameBook prevChapter = GameBookService.getInstance().getPreviousChapter(GameManager.createGameChapterKey(chapter.getName(), Integer.toString(chapter.getChapterIndex())));
            if (prevChapter != null && !prevChapter.isCompleted()) {
                locked = true;
            }
        }
        return locked;
    }

    /**
     * Takes a notification parameter so it can be registered for REFRESH_GRID_LAYOUT; the argument
     * is ignored.
     */
    public void refreshGridLayout(NSNotification notification){
        getGridLayout();
    }

    /**
     * Refreshes the grid so the chapter no longer shows as purchasable, then unsubscribes from
     * both result notifications; onStartGame subscribes again on the next purchase. Pressing OK
     * reads purchased_book.chapter_id from the result JSON and starts that chapter if it is
     * unlocked.
     */
    public void onChapterPurchased(NSNotification notification){
        hideProgressBar(null);
        refreshGridLayout(null);
        final JSONObject result = (JSONObject)notification.getObject();
        NSNotificationCenter.defaultCenter().removeObserver(this, CHAPTER_PURCHASED, null);
        NSNotificationCenter.defaultCenter().removeObserver(this, CHAPTER_PURCHASED_FAILED, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.chapter_purchase_success).setTitle(R.string.chapter_purchase_success_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    AudioEngine.playSoundHelper(R.raw.button_tap, null);
                                    int chapterID = 0;
                                    try {
                                        chapterID = result.getJSONObject("purchased_book").getInt("chapter_id");
                                        GameBook book = GameBookService.getInstance().getGamebookByChapterID(chapterID);
                                        if(!isChapterLocked(book)){
                                            onStartGame(book.getName(), Integer.toString(book.getChapterIndex()), book.getChapterID());
                                        }
                                    } catch (JSONException e) {e.printStackTrace();}
                                    }
                                    });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unsubscribes from both result notifications just as the success path does, so a later
     * purchase starts with fresh subscriptions.
     */
    public void onChapterPurchaseFailed(NSNotification notification){
        hideProgressBar(null);
        NSNotificationCenter.defaultCenter().removeObserver(this, CHAPTER_PURCHASED, null);
        NSNotificationCenter.defaultCenter().removeObserver(this, CHAPTER_PURCHASED_FAILED, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.chapter_purchase_failure).setTitle(R.string.chapter_purchase_failure_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onShowLockDialog(NSNotification notification){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.lock_dialog).setTitle(R.string.lock_dialog_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks before replaying a chapter; the id comes from the notification object as an Integer.
     * The spinner is shown before PurchaseManager handles the replay with this activity.
     */
    public void onShowReplayDialog(NSNotification notification){
        if(!isOnline()){
            ConnectionUtil.showConnectionRequiredDialog(this);
            return;
        }

        final Integer chapterID = (Integer)notification.getObject();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.replay_chapter_text).setTitle(R.string.replay_chapter_title);

        builder.setPositiveButton(R.string.replay_chapter_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
                showProgressBar(null);
                PurchaseManager.getInstance(MainMenu.this).replayChapter(chapterID, MainMenu.this);
            }
        });
        builder.setNegativeButton(R.string.replay_chapter_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Frees Glide's in-memory image cache and the drawables kept by DialogUtil.
     */
    @Override
    public void onLowMemory(){
        Log.d(TAG, "********** On Low Memory triggered **********");
        super.onLowMemory();
        Glide.get(this).clearMemory();
        DialogUtil.getInstance().clearDrawablesList();
    }

    /**
     * Passes the trim level through to Glide so it can drop cached images for that level, and
     * clears DialogUtil's drawables.
     */
    @Override
    public void onTrimMemory(int level){
        Log.d(TAG, "********** On Trim Memory triggered **********");
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
        DialogUtil.getInstance().clearDrawablesList();
    }

    /**
     * Dispatches a jump-menu title to its screen or external link. The tap sound plays on every
     * call, including the one for the intent's "run" extra. Titles that match no case, and the
     * cases with empty bodies, do nothing beyond logging and the sound.
     */
    private void handleMenuOption(String title){
        Log.d(TAG, "Handling menu option: " + title);
        AudioEngine.sharedInstance(this).playSound(R.raw.button_tap, this);
        switch(title){
            case MENU_HOME:
                removeMenus();
                break;
            case MENU_STORE:
                Log.d(TAG, "Handle Store here");
                showStore();
                break;
            case MENU_FREE:
                Log.d(TAG, "Handle Free Chapters here");
                showFreebieStore();
                break;
            case MENU_SPECIALS:
                Log.d(TAG, "Handle specials here");
                break;
            case MENU_LIFELINE_GALLERY:
                onOpenMenu(null);
                break;
            case MENU_SUPPORT:
                onOpenURL("http://www.publisher.example/daily/library/support");
                break;
            case MENU_RATE:
                onRateGame();
                break;
            case MENU_SHARE:
                Log.d(TAG, "Handle Share here");
                // Shares from the freebie screen when that overlay is open, and from the jump-menu
                // context otherwise; nothing happens when sharing is unavailable.
                if(SharingManager.canShare()){
                    if (currentMenu != null && currentMenu.equals("freebie")) {
                        SharingManager.shareFromFreebies(this);
                    }else{
                        SharingManager.shareFromJump(this);
                    }
                }
                break;
            case MENU_RESET_FTUE:
                resetFtue();
                break;
            case MENU_ACCOUNT:
                showAccountMenu();
                break;
            case MENU_MERCHANDISE:
                onOpenURL("http://www.publisher.example/daily/library/merch");
                break;
            case MENU_PRIVACY:
                bfgManager.sharedInstance().showPrivacy();
                break;
            case MENU_PRODUCT_TEST:
                showProductPage(9);
                break;
            case MENU_FTUE_DAILY_LOGIN:
                break;
            case MENU_TEST_DAILY:
                break;

        }
    }

    /**
     * Back first closes an open overlay; only with no overlay open does it fall through to the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if(currentMenu != null) {
            removeMenus();
        }else{
            super.onBackPressed();
        }
    }

    public void showAccountDialog(){
        AccountSettingsDialog accountDialog = new AccountSettingsDialog();
        accountDialog.show(getSupportFragmentManager(), "Account Settings");
    }

    /**
     * Unlike the store, the product page re-renders even when it is already open, so opening
     * another book while on a product page updates it in place. An existing page is reused with
     * the new book id and has this menu set again.
     */
    public void showProductPage(int bookID){
        if(!isOnline()){
            ConnectionUtil.showConnectionRequiredDialog(this);
            return;
        }
        if(currentMenu == null || !currentMenu.equals("product_page")) {
            removeMenus();
            currentMenu = "product_page";
        }
        showProgressBar(null);
        if(productPage == null) {
            productPage = new ProductDetailsPage(this, bookID);
        }else{
            productPage.setBookID(bookID);
            productPage.setMenu(this);
        }
        productPage.loadAndRenderMenu();

        if (jumpMenu != null) {
            jumpMenu.setJumpMenuToDefault();
        }

        // While an overlay is up, carousel pages are made non-interactive. The pending genre
        // prompt is also cancelled because the user has just acted.
        disableCarouselInteractable();

        //Since the user interacted with the page, clear out the timer
        clearScheduledGenrePrompt();
    }

    private void scrollProductPageToChapter(int chapter){
        if(productPage != null){
            productPage.scrollToChapter(chapter);
        }
    }

    @Override
    public void onOpenChapterDetailsPage(Integer gamebookID) {
        showProductPage(gamebookID);
    }

    /**
     * Dismisses every open overlay and clears currentMenu. The product page is dismissed whenever
     * it exists, without a showing check, so the featured view is restored and the genre prompt
     * re-armed whenever a product page has ever been opened.
     */
    public void removeMenus(){
        boolean menuDismissed = false;
        if(storeMenu != null && storeMenu.isStoreShowing()){
            menuDismissed = true;
            storeMenu.dismissMenu();
        }
        if(productPage != null){
            menuDismissed = true;
            productPage.dismissMenu();
        }
        if(freebieMenu != null && freebieMenu.isStoreShowing()){
            menuDismissed = true;
            freebieMenu.dismissMenu();
        }
        if(accountMenu != null && accountMenu.isMenuShowing()){
            menuDismissed = true;
            accountMenu.dismissMenu();
        }
        currentMenu = null;
        enableCarouselInteractable();
        if (menuDismissed) {
            showFeatured();

            scheduleGenresPrompt();
        }
    }

    /**
     * Empties the container that overlays draw into.
     */
    public void removeMenuViews(){
        FrameLayout menuContainer = (FrameLayout) findViewById(R.id.menu_dialog_container);
        menuContainer.removeAllViews();
    }

    /**
     * Sends a request to reset the first-time experience on the server. It is skipped when the
     * configured server URL equals the fixed URL in the check. The response is handled by
     * ResetFtueListener, which holds this activity only through a weak reference.
     */
    private void resetFtue(){
        if (!ServerInterface.getServerUrl().equals("https://f2p.publisher.example/nodejs08/")) {
            LLRequestQueue queue = LLRequestQueue.getInstance(this);
            String url = ServerInterface.createServerUrl("ftue/reset/");
            WeakReference<MainMenu> mainMenuRef = new WeakReference<>(this);
            LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url, new ResetFtueListener(mainMenuRef), new ResetFtueListener.ErrorListener(mainMenuRef));
            stringRequest.setTag(TAG);
            queue.addToRequestQueue(stringRequest);
        }
    }

    /**
     * Opens the store overlay. It returns early with a connection dialog when offline, and does
     * nothing when the store is already the current menu.
     */
    public void showStore() {
        if (!isOnline()) {
            ConnectionUtil.showConnectionRequiredDialog(this);
            return;
        }
        if (currentMenu == null || !currentMenu.equals("store")) {
            removeMenus();
            currentMenu = "store";
            if (storeMenu == null) {
                storeMenu = new StoreMenu(this);
            }
            storeMenu.renderMenu();
            if (jumpMenu != null) {
                jumpMenu.setJumpMenuToDefault();
            }
            disableCarouselInteractable();

            //Clear out the timer
            clearScheduledGenrePrompt();
        }
    }

    /**
     * Same pattern as showStore. It also clears the freebie badge on the jump menu, and it
     * disables the carousel even when the freebie store is already open.
     */
    private void showFreebieStore(){
        if(!isOnline()){
            ConnectionUtil.showConnectionRequiredDialog(this);
            return;
        }
        if(currentMenu == null || !currentMenu.equals("freebie")) {
            removeMenus();
            currentMenu = "freebie";
            if(freebieMenu == null) {
                freebieMenu = new FreebieMenu(this);
            }
            freebieMenu.renderMenu();
            if (jumpMenu != null) {
                jumpMenu.setJumpMenuToDefault();
                jumpMenu.clearFreebieBadge(this);
            }
            clearScheduledGenrePrompt();
        }
        disableCarouselInteractable();
    }

    /**
     * Account overlay: unlike the store and freebie screens it does not check connectivity first.
     */
    private void showAccountMenu(){
        if(currentMenu == null || !currentMenu.equals("account")) {
            removeMenus();
            currentMenu = "account";
            if(accountMenu == null) {
                accountMenu = new AccountMenu(this);
            }
            accountMenu.renderMenu();
            clearScheduledGenrePrompt();
        }
        disableCarouselInteractable();
    }

    /**
     * notifyDataSetChanged makes the pager redraw its pages with the new interactable setting.
     */
    public void enableCarouselInteractable(){
        if(mCustomPagerAdapter != null){
            mCustomPagerAdapter.setInteractable(true);
            mCustomPagerAdapter.notifyDataSetChanged();
        }
    }

    private void disableCarouselInteractable(){
        if(mCustomPagerAdapter != null){
            mCustomPagerAdapter.setInteractable(false);
            mCustomPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the app's store listing. A store name of "google" (case-insensitive) uses the market
     * scheme and anything else uses the amzn scheme; a device with no handler for the scheme
     * swallows the ActivityNotFoundException and nothing happens.
     */
    public void onRateGame(){
        if(bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("google")) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {

            }
        }else{
            Uri uri = Uri.parse("amzn://apps/android?p=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    /**
     * Recreates only the handlers that clearHandlers has nulled.
     */
    private void reinitializeHandlers(){
        if(mainLoopHandler == null){
            mainLoopHandler = new Handler(Looper.getMainLooper());
        }
        if(genericHandler == null){
            genericHandler = new Handler();
        }
    }

    /**
     * Drops all pending callbacks and messages before nulling, so delayed runnables such as the
     * recent-games retry do not run after onPause.
     */
    private void clearHandlers(){
        if(mainLoopHandler != null){
            mainLoopHandler.removeCallbacksAndMessages(null);
            mainLoopHandler = null;
        }
        if(genericHandler != null){
            genericHandler.removeCallbacksAndMessages(null);
            genericHandler = null;
        }
    }

    /**
     * Recreates handlers and subscriptions, logs the placement, refreshes the server data, starts
     * the theme music once the first-time flow is done, shows any pending sign-up reward, posts
     * the opened notifications, and starts both timers.
     */
    @Override
    protected void onResume() {

        super.onResume();

        reinitializeHandlers();
        registerEventListeners();

        bfgGameReporting.sharedInstance().logCustomPlacement("main_menu");
        updateDataFromServer();

        if(FtueManager.getInstance().isPlayerHasCompletedFtue()){
            AudioEngine.sharedInstance(getApplicationContext()).playThemeMusic(getApplicationContext());
        }

        //If they have just signed up, display a dialog so they know what they got
        Player player = PlayerService.getInstance().getCurrentPlayer();
        if(player != null && player.shouldShowAuthRewardDialog()){
            showAuthRewardDialog();
        }

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.postNotification(NSNotification.notificationWithName("MAIN_MENU_OPENED", this), 0);
            nc.postNotification(NSNotification.notificationWithName("FREEBIES_INTERSTITIAL_SHOWN", this), 0);
        }

        scheduleGenresPrompt();
        scheduleDataUpdate();

    }

    /**
     * Refreshes server config, player info and gamebook data, then queues a recent-games fetch
     * after 2 s and re-fetches the grid. It runs on resume and again every UPDATE_INTERVAL.
     */
    private void updateDataFromServer(){
        ServerConfigManager.getInstance().fetchServerInfo(getApplicationContext());
        PlayerService.getInstance().updatePlayerInfo(getApplicationContext());
        PlayerService.getInstance().updatePlayerGamebookData(getApplicationContext());

        getRecentGamesInBackground();
        refreshGridLayout(null);
    }

    /**
     * Stops the carousel timer, cancels handler callbacks, and clears both scheduled timers so
     * nothing keeps posting while the activity is paused.
     */
    @Override
    protected void onPause(){
        super.onPause();
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        clearHandlers();

        //Cancel all queued requests
        cancelQueuedRequests();
        clearScheduledGenrePrompt();
        clearScheduledDataUpdate();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Removes every subscription this activity made, including those added during purchases.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    private void cancelQueuedRequests(){
    }

    /**
     * Resolves a game name and chapter index to a book through its chapter key, then continues
     * with the id-based overload; an unknown key only logs an error.
     */
    @Override
    public void onStartGame(String game, String chapter) {
        GameBook book = GameBookService.getInstance().getGamebookByChapterKey(GameManager.createGameChapterKey(game, chapter));
        if(book != null){
            onStartGame(game, chapter, book.getChapterID());
        }else{
            Log.e(TAG, String.format("No chapter found for gamebook %s and chapter %s", game, chapter));
        }
    }

    /**
     * Gate before a chapter launches: the book must exist, earlier chapters must be complete, and
     * the chapter must be in the library; otherwise it starts a purchase. A chapter that is
     * already owned goes straight to startGame.
     */
    @Override
    public void onStartGame(final String game, final String chapter, final int chapterID) {
        if (game == null) {
            Log.e(TAG, "Attempting to launch a game with a NULL string value");
            return;
        }else{
            GameBook book = GameBookService.getInstance().getGamebookByChapterID(chapterID);

            if(book == null){
                Log.e(TAG, "Attempting to launch a game with a non-existent gamebook. Chapter id: " + chapterID);
                return;
            }

            //See if this chapter is the first in the series, or we've previously
            //played the previous chapter
            if(!LibraryManager.getInstance().arePreviousChaptersCompleted(book)){
                displayChapterLockedDialog(book);
                return;
            }

            //See if chapter has been added to library
            if(!book.isInLibrary()){
                int coins = PlayerService.getInstance().getCurrentPlayer().getCoins();
                int chapterCost = ServerConfigManager.getInstance().getChapterCost(book.getType());
                // The coin HUD appears only when the player is short of coins, the cost is not
                // zero, the chapter is not free and no free credits remain. For example, 5 coins
                // against a cost of 10 shows the HUD, while a cost of 0 goes to the purchase path.
                if(coins < chapterCost && chapterCost != 0 && !book.isFree() && FreeChapterManager.getInstance().getFreeChapterCredits() <= 0){
                    //Show the notification for the HUD, bring up coin purchase dialog
                    NSNotificationCenter.defaultCenter().addObserver(this, "onProductPurchased", "PRODUCT_PURCHASED", null);
                    // Remembered so onProductPurchased can retry this launch once coins arrive.
                    purchasingChapter = book;
                    showCoinPurchaseHUD(NSNotification.notificationWithName("SHOW_COIN_PURCHASE_HUD", chapterID));
                }else {
                    NSNotification notification = NSNotification.notificationWithName("PURCHASE_CHAPTER_PRODUCT", book);
                    // Subscribes before the purchase starts so the result notification reaches
                    // onChapterPurchased or onChapterPurchaseFailed; both of those unsubscribe
                    // again.
                    NSNotificationCenter.defaultCenter().addObserver(this, "onChapterPurchased", "CHAPTER_PURCHASED", null);
                    NSNotificationCenter.defaultCenter().addObserver(this, "onChapterPurchaseFailed", "CHAPTER_PURCHASED_FAILED", null);
                    onPurchaseChapterProduct(notification);
                }
                return;
            }

            // Reached only for a chapter already in the library.
            startGame(book.getName(), book.getChapterIndexString(), book.getChapterID(), this, logger);
        }
    }

    /**
     * Handles a finished store purchase. It removes the HUD, the PRODUCT_PURCHASED subscription
     * and the spinner, and updates the currencies. A coin product leads on to the conversion
     * package and a crystal product closes the crystal HUD. A pending chapter is re-launched after
     * 250 ms, and the purchase state is reset last so the delayed launch works from a captured
     * copy.
     */
    public void onProductPurchased(NSNotification notification) {
        hideCoinPurchaseHUD(null);
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.removeObserver(this, "PRODUCT_PURCHASED", null);
        }
        hideLoadingBar();
        updatePlayerCurrencies();
        if (purchasingProduct != null) {
            String type = purchasingProduct.getType();
            if (type.equals("coins")) {
                showConversionPackage();
            }else if(type.equals("crystals")){
                hideCrystalPurchaseHUD();
            }
        }

        if(performingConversion){
            hideCrystalPurchaseHUD();
        }

        if(purchasingChapter != null){
            final GameBook fPurchasingChapter = purchasingChapter;
            genericHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onStartGame(fPurchasingChapter.getName(), fPurchasingChapter.getChapterIndexString(), fPurchasingChapter.getChapterID());
                }
            }, 250);
        }
        performingConversion = false;
        purchasingProduct = null;
        purchasingChapter = null;
    }

    /**
     * Static launcher that other activities can use. Offline shows a dialog. Otherwise it records
     * the game, chapter and id in GameManager and starts either the story activity directly or
     * SplashActivity, finishing the calling activity.
     */
    public static void startGame(final String game, final String chapter, final int chapterID, final Activity activity, final AnswersLogger logger) {
        if (game == null) {
            Log.e(TAG, "Attempting to launch a game with a NULL string value");
        }else{
            if (!GameManager.isOnline(activity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.no_connection_message).setTitle(R.string.no_connection_title);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AudioEngine.playSoundHelper(R.raw.button_tap, null);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                final GameManager gm = GameManager.getInstance();
                gm.setGame(game, chapter);
                gm.setCurrentChapterID(chapterID);

                //Calculate whether we need to launch the splash activity or the story activity
                final EngineManager em = EngineManager.getInstance(activity.getApplicationContext());
                // The story activity opens directly only when the engine is already running this
                // exact chapter key and is not replaying; any other case goes through
                // SplashActivity, which receives the chapter id.
                if (em.isEngineStarted() && em.getCurrentGame().equals(gm.getGameChapterKey()) && !em.isReplayingGame()) {
                    //Launch the story activity
                    Thread background = new Thread() {
                        public void run() {
                            try {
                                GameBook gameBook = GameBookService.getInstance().getGamebookByChapterKey(gm.getGameChapterKey());
                                gm.setGame(game, chapter);
                                String type = gameBook.getType();

                                Intent i;
                                // Bundled content with no type, and "text" or any unknown type,
                                // opens StoryActivity; only "image" opens GraphicStoryActivity.
                                if (ContentManager.getInstance().isGameBundled(gm.getGameChapterKey()) && type == null) {
                                    i = new Intent(activity.getBaseContext(), StoryActivity.class);
                                } else if (gameBook.getType().equals("image")) {
                                    i = new Intent(activity.getBaseContext(), GraphicStoryActivity.class);
                                } else if (gameBook.getType().equals("text")) {
                                    i = new Intent(activity.getBaseContext(), StoryActivity.class);
                                } else {
                                    i = new Intent(activity.getBaseContext(), StoryActivity.class);
                                }

                                // NEW_TASK lets the activity start from a context outside a task,
                                // and CLEAR_TOP with REORDER_TO_FRONT reuses an existing instance
                                // instead of stacking a new one.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                activity.startActivity(i);
                                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                activity.finish();
                            } catch (Exception e) {

                            }
                        }
                    };
                    background.start();
                } else {
                    Thread background = new Thread() {
                        public void run() {
                            try {
                                GameManager.getInstance().setTempGame(null);
                                Intent i = new Intent(activity.getBaseContext(), SplashActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                i.putExtra("chapterID", chapterID);
                                activity.startActivity(i);
                                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                activity.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    background.start();
                }
            }
        }
    }

    /**
     * The message names the chapter before the locked one: chapter index 4 shows 3, and the title
     * shows 4. OK opens the book's product page and scrolls it to the locked chapter.
     */
    private void displayChapterLockedDialog(final GameBook book) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.chapter_locked), book.getChapterIndex() - 1)).setTitle(String.format(getResources().getString(R.string.chapter_locked_title), book.getChapterIndex()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    onOpenChapterDetailsPage(book.getGameBookID());
                    scrollProductPageToChapter(book.getChapterIndex());
                    }
                    });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPlayVideo(String filename) {
        VideoPlayerDialog videoDialog = new VideoPlayerDialog();
        videoDialog.setFilename(filename);
        videoDialog.show(getSupportFragmentManager(), "videoPlayerDialog");
    }

    @Override
    public void onPlayWebGame(String game) {
        WebGameDialog webGameDialog = new WebGameDialog();
        webGameDialog.setWebUrl(game);
        webGameDialog.show(getSupportFragmentManager(), "webGamePlayerDialog");
    }

    /**
     * Links containing "youtu.be" play in an in-app fragment; every other URL is handed to
     * whatever app handles ACTION_VIEW for it.
     */
    @Override
    public void onOpenURL(String url) {
        if (url.contains("youtu.be")) {
            playYoutubeVideo(url);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    /**
     * Clears overlays first, then matches the argument case-insensitively: "store", "freebies",
     * "genre", or a genre key. Anything else, including null (treated as ""), opens the gallery.
     * For example, "Mystery" is lowercased to "mystery", found in genres, and shows that genre
     * with "Mystery" in the toolbar.
     */
    @Override
    public void onOpenMenu(String menu) {
        removeMenus(); // Make sure we don't have any dialogs up
        String menuString = (menu == null) ? "" : menu;
        if (menuString.toLowerCase().equals("store")) {
            showStore();
            if(jumpMenu != null){
                jumpMenu.transitionToStore();
            }
        } else if (menuString.toLowerCase().equals("freebies")) {
            showFreebieStore();
            if(jumpMenu != null) {
                jumpMenu.transitionToFreebie();
            }
        } else if (menuString.toLowerCase().equals("genre")) {
            onGenreButtonPressed();
        } else if (genres.contains(menuString.toLowerCase())){
            onGenreButtonPressed();
            showGenre(menuString);
        } else {
            GalleryDialog galleryDialog = new GalleryDialog();
            galleryDialog.setMainMenu(this);
            galleryDialog.show(getSupportFragmentManager(), "galleryPlayerDialog");
        }
    }

    /**
     * Offers to open another game: the dialog text depends on whether the package is installed.
     * Only button 0 ("Yes!") acts; the other choice just closes the dialog.
     */
    @Override
    public void onOpenGameLink(final String gamePackage) {

        HashMap params = new HashMap();
        params.put("text", isPackageInstalled(gamePackage, getApplicationContext().getPackageManager()) ?
                "This game is not included in the Lifeline Library, but has been detected on this device. Open the app?" :
                "This game is not included in the Library app. A separate download is required. Proceed to the App Store?");
        params.put("button0", "Yes!");
        params.put("button1", "Nevermind");

        GenericDialog.Callback callback = new GenericDialog.Callback() {
            @Override
            public void callback(int result) {
                switch (result) {
                    case 0:
                        openGamePackage(gamePackage);
                        break;
                }
            }
        };
        params.put("callback", callback);

        GenericDialog notificationSettingsDialog = GenericDialog.newInstance(params);
        notificationSettingsDialog.setCancelable(false);
        notificationSettingsDialog.show(getFragmentManager(), "game_package_dialog");
    }

    /**
     * Launches the installed app when it has a launch intent, and otherwise opens its store page,
     * choosing the URI scheme by store name as onRateGame does.
     */
    private void openGamePackage(String gamePackage) {

        if (isPackageInstalled(gamePackage, getApplicationContext().getPackageManager())) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(gamePackage);
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        } else {
            if(bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("google")) {
                String url = "market://details?id=" + gamePackage;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }else{
                Uri uri = Uri.parse("amzn://apps/android?p=" + gamePackage);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(uri);
                startActivity(goToMarket);
            }
        }
    }

    @Override
    public void closeSlideMenu(){
        return;
    }

    /**
     * Cancels any previous task and Timer before scheduling a new task at a fixed rate; for
     * example, 5 seconds gives a 5000 ms delay and period. It also adds a MainMenuPageListener;
     * handleCarouselGroup clears the pager's listeners first so these do not pile up.
     */
    private void pageSwitcher(int seconds){
        WeakReference<MainMenu> weakRef = new WeakReference<>(this);
        if(remindTask != null){
            remindTask.cancel();
        }
        remindTask = new MainMenuRemindTask(weakRef);

        if(mTimer != null){
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(remindTask, seconds * 1000, seconds * 1000);

        pageChangeListener = new MainMenuPageListener(weakRef, seconds);
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Installed means getPackageInfo finds the package; NameNotFoundException means it is not
     * installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packagename, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    private void playAd(){
    }

    /**
     * Requests recent saves for the player's id. The listeners hold the activity only weakly and
     * pass the JSON to showRecentGames. The TAG request tag groups these requests under this
     * activity.
     */
    private void getRecentGames(){
        LLRequestQueue queue = LLRequestQueue.getInstance(this);
        String url = ServerInterface.createServerUrl("save/recent/" + PlayerService.getInstance().getRaveID());
        WeakReference<MainMenu> fMainMenu = new WeakReference<>(this);
        LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url, new RecentGamesListener(fMainMenu), new RecentGamesListener.ErrorListener(fMainMenu));
        stringRequest.setTag(TAG);
        queue.addToRequestQueue(stringRequest);
    }

    /**
     * Offline shows the connection dialog and fetches nothing; onNetworkStateChange retries when
     * the connection returns.
     */
    private void getGridLayout(){
        if(!isOnline()){
            ConnectionUtil.showConnectionRequiredDialog(this);
            return;
        }

        LLRequestQueue queue = LLRequestQueue.getInstance(this);
        String url = ServerInterface.createServerUrl("grid/");
        WeakReference<MainMenu> mainMenuRef = new WeakReference<>(this);
        GridLayoutFetchListener gridLayoutFetchListener = new GridLayoutFetchListener(mainMenuRef);
        GridLayoutFetchListener.ErrorListener errorListener = new GridLayoutFetchListener.ErrorListener(mainMenuRef);
        LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url, gridLayoutFetchListener, errorListener);
        stringRequest.setTag(TAG);
        queue.addToRequestQueue(stringRequest);
    }

    /**
     * Rebuilds the home grid from a JSON array of rows. Rows that share a group_title merge into
     * one group, in order of first appearance. Each item's row is the index of the newest group
     * created so far, and its column is its position within its own group. For example, titles A,
     * B, A give groups A (2 items) and B (1 item), and the third row gets row 1, column 1. A
     * missing key throws JSONException to the caller.
     */
    public void parseGridLayout(String response) throws JSONException {
        LinearLayout root = (LinearLayout)findViewById(R.id.root_grid_layout);
        // Clears earlier views so repeated refreshes do not duplicate the grid.
        root.removeAllViews();
        ArrayList<GridGroup> gridGroups = new ArrayList<>();
        JSONArray array = new JSONArray(response);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        for(int i = 0; i < array.length(); i++){
            JSONObject obj = array.getJSONObject(i);
            String groupTitle = obj.getString("group_title");
            String groupData = obj.getString("group_data");
            String groupType = obj.getString("group_type");
            GridGroup group = null;
            List<GridItem> itemList = null;
            for(int j = 0; j < gridGroups.size(); j++){
                GridGroup cur = gridGroups.get(j);
                if(cur.getTitle().equals(groupTitle)){
                    group = cur;
                    itemList = group.getGridItems();
                    break;
                }
            }
            if(group == null){
                itemList = new ArrayList<>();
                group = new GridGroup(itemList, groupTitle, GridGroup.getTypeFromString(groupType), groupData);
                gridGroups.add(group);
            }
            int itemWidth = obj.getInt("width");
            int itemHeight = obj.getInt("height");
            String image = obj.getString("image");
            String itemTitle = obj.getString("item_title");
            String description = obj.getString("description");
            String itemType = obj.getString("item_type");
            String itemAction = obj.getString("item_action");
            String itemData = obj.getString("item_data");

            MenuAction action = new MenuAction(MenuAction.getActionTypeFromString(itemAction), itemData, image, this);
            GridItem item = new GridItem(itemWidth, itemHeight, itemData, GridItem.getTypeFromString(itemType), action);
            item.setImageURL(image);
            item.setTitle(itemTitle);
            item.setDescription(description);
            item.setDynamicSizing(true);
            item.setRow(gridGroups.size() - 1);
            item.setColumn(itemList.size());
            item.setMenu("home_screen");
            item.setGroup(groupTitle);

            // play_game items are checked for purchase state and cost; both play_game and
            // open_chapter_details items are checked for the "new" badge.
            if(itemAction.equals("play_game")){
                handlePlayGameActionItem(item, action, itemData);
            }

            if(itemAction.equals("play_game") || itemAction.equals("open_chapter_details")){
                handleNewTag(item, itemData, itemAction);
            }

            itemList.add(item);
        }

        // Carousel groups feed the ViewPager, and every other group becomes a GridListLayout under
        // the root, in group order.
        for(int i = 0; i < gridGroups.size(); i++){
            GridGroup group = gridGroups.get(i);
            if(group.getType() == GridGroup.Type.CAROUSEL){
                handleCarouselGroup(group);
            }else{
                GridListLayout listLayout = new GridListLayout(this, group.getGridItems(), group.getSpanSize(), group.getStaggeredListType());
                listLayout.setLayoutTitle(group.getTitle());
                root.addView(listLayout);
            }
        }


    }

    /**
     * Sets the "new" flags and the chapter id on an item. For play_game, the third "___" piece is
     * a chapter id and a new chapter sets isNew only. For open_chapter_details, itemData is a
     * gamebook id, and a book with a new chapter sets both flags. A bad number in that branch is
     * caught and printed.
     */
    private void handleNewTag(GridItem item, String itemData, String itemAction){
        if(itemAction.equals("play_game")) {
            String[] pieces = itemData.split("___");
            if (pieces.length >= 3) {
                String chapterIDString = pieces[2];
                int chapterID = Integer.parseInt(chapterIDString);
                GameBook chapter = GameBookService.getInstance().getGamebookByChapterID(chapterID);
                if (chapter == null) {
                    Log.d(TAG, "Chapter not found in gamebooks for chapter id -- " + chapterID);
                }else{
                    if(GameBookService.getInstance().isChapterNew(chapter)){
                        item.setNew(true);
                        item.setNewChapter(false);
                    }else{
                        item.setNew(false);
                        item.setNewChapter(false);
                    }
                    item.setChapterID(chapterID);
                }
            }
        }else if(itemAction.equals("open_chapter_details")){
            try {
                Integer gamebookID = Integer.parseInt(itemData);
                if(GameBookService.getInstance().hasNewChapter(gamebookID)){
                    item.setNew(true);
                    item.setNewChapter(true);
                }else{
                    item.setNew(false);
                    item.setNewChapter(false);
                }
                item.setChapterID(gamebookID);
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Only chapters that are not bundled and not already in the library become purchasable, with
     * cost 0 when free and the server cost for their type otherwise. Strings with fewer than three
     * pieces are left unchanged.
     */
    private void handlePlayGameActionItem(GridItem item, MenuAction action,  String itemData){
        String[] pieces = itemData.split("___");
        if(pieces.length > 2){
            String game = pieces[0], index = pieces[1];
            if(!ContentManager.getInstance().isGameBundled(game, index)) {
                String chapterIDString = pieces[2];
                int chapterID = Integer.parseInt(chapterIDString);
                GameBook chapter = GameBookService.getInstance().getGamebookByChapterID(chapterID);
                if (chapter == null) {
                    Log.d(TAG, "Chapter not found in gamebooks for chapter id -- " + chapterID);
                } else if (!LibraryManager.getInstance().isInLibrary(chapterID)) {

                    item.setPurchasable(true);
                    if (chapter.isFree()) {
                        item.setCost(0);
                    } else {
                        Integer cost = ServerConfigManager.getInstance().getChapterCost(chapter.getType());
                        item.setCost(cost);
                    }

                }
            }
        }
    }

    /**
     * Turns a carousel group into pager pages. Each call builds a new adapter and replaces all
     * page listeners with the circular-scroll handler, then pageSwitcher adds its own listener and
     * restarts auto-advance every mCarouselTime seconds.
     */
    private void handleCarouselGroup(GridGroup group){
        mResources.clear();
        List<GridItem> itemList = group.getGridItems();
        for(int i = 0; i < itemList.size(); i++){
            GridItem item = itemList.get(i);
            item.setRow(-5);
            item.setColumn(i);
            item.setMenu("carousel");
            mResources.add(item.getAction());
        }

        //Handle the data so we can move it over to our generic list layout
        mCustomPagerAdapter = new CustomPagerAdapter(getApplicationContext());
        mCustomPagerAdapter.setResources(mResources.toArray(new MenuAction[0]));

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mCustomPagerAdapter);

        mViewPager.clearOnPageChangeListeners();
        CircularViewPagerHandler handler = new CircularViewPagerHandler(mViewPager);
        mViewPager.addOnPageChangeListener(handler);
        tabLayout = (TabLayout) findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(mViewPager, true);
        pageSwitcher(mCarouselTime);

    }

    /**
     * On a parse error it queues another fetch in 2 s and hides the row. An empty array also hides
     * the row; otherwise the banner and list are shown and filled.
     */
    public void showRecentGames(final String jsonString){
        JSONArray arr = null;
        try {
            arr = new JSONArray(jsonString);
        }catch(Exception e){
            e.printStackTrace();
            //Guess we'll have to fetch the info from the server again
            getRecentGamesInBackground();
        }
        if(arr == null || arr.length() <= 0){
            hideRecentGames();
        }else {
            LinearLayout continueBannerLayout = (LinearLayout) findViewById(R.id.continue_banner);
            if (continueBannerLayout != null) {
                continueBannerLayout.setVisibility(View.VISIBLE);
            }
            RecyclerView recentGamesLayout = (RecyclerView) findViewById(R.id.recent_games_layout);
            if(recentGamesLayout != null){
                recentGamesLayout.setVisibility(View.VISIBLE);
            }
            parseRecentGames(arr, recentGamesLayout);
        }
    }

    /**
     * The chapter recorded under "last_game_played" goes first. Server entries follow, skipping
     * that same key so it does not appear twice. A bad entry hides the row and queues another
     * fetch, but the items gathered so far are still bound.
     */
    private void parseRecentGames(JSONArray array, RecyclerView parent){
        RecyclerView gridRecyclerView = (RecyclerView) findViewById(R.id.recent_games_layout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        gridRecyclerView.setLayoutManager(layoutManager);
        gridRecyclerView.removeItemDecoration(menuDecoration);
        gridRecyclerView.addItemDecoration(menuDecoration);

        List<GridItem> staggeredList = new ArrayList<>();


        //Read the last game the user played from the player settings
        String mostRecentlyPlayed = PlayerSettings.readString(getApplicationContext(), "last_game_played", "");
        if(!mostRecentlyPlayed.equals("")) {
            parseRecentGameIntoList(mostRecentlyPlayed, staggeredList);
        }

        try{
            for(int i = 0; i < array.length(); i++){
                JSONObject obj = (JSONObject) array.get(i);
                String chapter = obj.getString("chapter_key");
                if(!mostRecentlyPlayed.equals(chapter)) {
                    parseRecentGameIntoList(chapter, staggeredList);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            hideRecentGames();
            getRecentGamesInBackground();
        }
        GridMenuAdapter adapter = new GridMenuAdapter(this, staggeredList);
        gridRecyclerView.setAdapter(adapter);
    }

    /**
     * Adds a square tile for one chapter key. Keys containing "ftue" are skipped, and so are books
     * that are missing, completed or still locked. The image defaults to the
     * "assets/square/<key>/<size>" path for the screen density, and the book's own square image
     * overrides it. Bundled and non-bundled chapters produce the same tile.
     */
    private void parseRecentGameIntoList(String chapter, List<GridItem> staggeredList){
        if(!chapter.contains("ftue")) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;
            String size = ContentManager.getInstance().getSizeForDensity(density);
            GameBook book = GameBookService.getInstance().getGamebookByChapterKey(chapter);
            //If the chapter wasn't found, has been completed or is still locked, don't show it in recent games
            if (book == null || book.isCompleted() || !LibraryManager.getInstance().arePreviousChaptersCompleted(book)) {
                return;
            }else {
                String fullChapterKey = book.getFullChapterKey();

                String squareImageURL = "assets/square/" + book.getChapterKey() + "/" + size;
                if(book.getSquareImage() != null){
                    squareImageURL = book.getSquareImage();
                }

                if (ContentManager.getInstance().isGameBundled(chapter)) {
                    MenuAction action = new MenuAction(MenuAction.actionType.playGame, fullChapterKey, null, this);
                    GridItem gridItem = new GridItem(1, 1, chapter, GridItem.Type.SQUARE, action);
                    gridItem.setImageURL(squareImageURL);
                    gridItem.setTitle(book.getLocalizedName());
                    gridItem.setDescription("Chapter " + book.getChapterIndex());
                    if (GameBookService.getInstance().isChapterNew(book)) {
                        gridItem.setNew(true);
                    } else {
                        gridItem.setNew(false);
                    }
                    staggeredList.add(gridItem);
                } else {
                    GameBook gameBook = GameBookService.getInstance().getGamebookByChapterKey(chapter);
                    if (gameBook == null) {
                        Log.d(TAG, "Unable to find game book for chapter key: " + chapter);
                    } else {
                        MenuAction action = new MenuAction(MenuAction.actionType.playGame, fullChapterKey, null, this);
                        GridItem gridItem = new GridItem(1, 1, chapter, GridItem.Type.SQUARE, action);
                        gridItem.setImageURL(squareImageURL);
                        gridItem.setTitle(book.getLocalizedName());
                        gridItem.setDescription("Chapter " + book.getChapterIndex());
                        if (GameBookService.getInstance().isChapterNew(book)) {
                            gridItem.setNew(true);
                        } else {
                            gridItem.setNew(false);
                        }
                        staggeredList.add(gridItem);

                    }
                }
            }
        }
    }

    /**
     * Delays the recent-games request by 2000 ms; it creates the handler if onPause had cleared
     * it.
     */
    private void getRecentGamesInBackground(){
        if (genericHandler == null) {
            genericHandler = new Handler();
        }
        genericHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getRecentGames();
            }
        }, 2000);
    }

    public void hideRecentGames(){
        LinearLayout continueBannerLayout = (LinearLayout)findViewById(R.id.continue_banner);
        continueBannerLayout.setVisibility(View.GONE);
    }

    /**
     * Posts to the UI thread so it can be called from any thread, including from notifications. It
     * looks the view up again each time, because hideProgressBar nulls the field.
     */
    public void showProgressBar(NSNotification notification){
        MainMenu.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarHolder = (FrameLayout) findViewById(R.id.main_menu_progress_bar);
                if (progressBarHolder != null) {
                    progressBarHolder.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void hideProgressBar(NSNotification notification){
        MainMenu.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressBarHolder != null) {
                    progressBarHolder.setVisibility(View.GONE);
                    progressBarHolder = null;
                }
            }
        });
    }

    /**
     * Connects the base class's loading hooks to this screen's progress overlay.
     */
    @Override
    protected void showLoadingBar(){
        showProgressBar(null);
    }

    @Override
    protected void hideLoadingBar(){
        hideProgressBar(null);
    }

    /**
     * Removes any existing HUD first so only one is attached. It then inflates a full-screen,
     * centred overlay into root_layout and wires its close button to hideCoinPurchaseHUD.
     */
    private RelativeLayout createCoinPurchaseHUD(){
        removeCoinPurchaseHUD();
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        coinPurchaseHud = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.in_game_coin_purchase_menu, null);
        coinPurchaseHud.setTag("coin_purchase_hud");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        coinPurchaseHud.setLayoutParams(params);
        rootLayout.addView(coinPurchaseHud);

        ImageButton closeButton = (ImageButton) coinPurchaseHud.findViewById(R.id.crystal_hud_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioEngine.playSoundHelper(R.raw.button_tap, null);
                hideCoinPurchaseHUD(null);
            }
        });

        return coinPurchaseHud;
    }

    private void removeCoinPurchaseHUD(){
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        if(coinPurchaseHud != null){
            rootLayout.removeView(coinPurchaseHud);
            coinPurchaseHud = null;
        }
    }

    /**
     * Fills the HUD with the three smallest coin packages and their bonus badges. While products
     * are missing, billing has not started, or product info is not fetched, it retries every 500
     * ms on the main looper, posting a fresh attempt each time.
     */
    public void showCoinPurchaseHUD(final NSNotification notification){
        MainMenu.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bfgGameReporting.sharedInstance().logCustomPlacement("not_enough_coins");
                if(coinPurchaseHud == null){
                    coinPurchaseHud = createCoinPurchaseHUD();
                }
                if(coinPurchaseHud == null){
                    Log.e(TAG, "Coin purchase hud could not be instantiated");
                    return;
                }
                ArrayList<Product> coinProducts = ProductManager.getInstance().getCoinProducts();
                if(coinProducts.size() > 0 && bfgPurchase.sharedInstance().startUsingService() &&
                        ProductManager.getInstance().isProductInfoFetched()){

                    //Sort the product list from smallest to largest
                    Comparator<Product> comparator = new Comparator<Product>() {
                        // Sorts ascending by amount, so index 0 is the smallest package.
                        public int compare(Product productDetailsPageItem, Product t1) {
                            return t1.getAmount() < productDetailsPageItem.getAmount() ? 1 : -1;
                        }
                    };
                    Collections.sort(coinProducts, comparator);

                    //Update the text of the coin purchase page
                    TextView coinPurchaseText = (TextView)coinPurchaseHud.findViewById(R.id.coin_purchase_text);
                    SpannableString spanString = new SpannableString("Looks like you're a little low. Grab some extra coins!");
                    // Colours characters 48 to 52 of the message, which is the word "coins";
                    // changing the message text means changing these indices.
                    spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.coins)), 48, 53, 0);
                    coinPurchaseText.setText(spanString);


                    LinearLayout coinPackage;
                    TextView coinProduct, coinCost;
                    final Activity fActivity = MainMenu.this;

                    coinProduct1 = coinProducts.get(0);
                    coinProduct = (TextView)coinPurchaseHud.findViewById(R.id.coin_package_1_amount_text);
                    coinCost = (TextView)coinPurchaseHud.findViewById(R.id.coin_package_1_cost_text);
                    coinProduct.setText(Integer.toString(coinProduct1.getAmount()));
                    coinCost.setText(coinProduct1.getCost());


                    // The bonus compares the package with a 0.99-for-3 baseline. For example, a
                    // cost of 4.99 gives 4.99 / 0.99 × 3 ≈ 15.12 expected coins; an amount of 20
                    // gives (20 − 15.12) / 15.12 ≈ 0.3226, which rounds to 32 and shows "+ 32%
                    // EXTRA!". A cost of 0 makes the expected amount 0, and the badge is hidden.
                    float baseCost = 0.99f, baseAmt = 3;
                    float expectedAmount = (coinProduct1.getCostFloat() / baseCost) * baseAmt;
                    if(expectedAmount != 0) {
                        coinPurchaseHud.findViewById(R.id.savings_container_1).setVisibility(View.VISIBLE);
                        float percent = (coinProduct1.getAmount() - expectedAmount) / expectedAmount;
                        percent = (float) Math.round(percent * 100);
                        TextView savingsTextView = (TextView)coinPurchaseHud.findViewById(R.id.savings_text_1);
                        Spanned savingSpanString = Html.fromHtml(String.format("+ %d%% <b>EXTRA</b>!", (int)percent), null, null);
                        savingsTextView.setText(savingSpanString);
                    }else{
                        coinPurchaseHud.findViewById(R.id.savings_container_1).setVisibility(View.GONE);
                    }

                    coinPackage = (LinearLayout)coinPurchaseHud.findViewById(R.id.coin_package_1);
                    ButtonEffect.pressEffect(coinPackage);
                    coinPackage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AudioEngine.playSoundHelper(R.raw.button_tap, null);
                            PurchaseManager.getInstance(fActivity).purchaseProduct(coinProduct1.getProductID(), fActivity);
                        }
                    });

                    // The second and third packages repeat the same display and bonus calculation
                    // as the first.
                    coinProduct2 = coinProducts.get(1);
                    coinProduct = (TextView)coinPurchaseHud.findViewById(R.id.coin_package_2_amount_text);
                    coinCost = (TextView)coinPurchaseHud.findViewById(R.id.coin_package_2_cost_text);
                    coinProduct.setText(Integer.toString(coinProduct2.getAmount()));
                    coinCost.setText(coinProduct2.getCost());

                    baseCost = 0.99f;
                    baseAmt = 3;
                    expectedAmount = (coinProduct2.getCostFloat() / baseCost) * baseAmt;
                    if(expectedAmount != 0) {
                        coinPurchaseHud.findViewById(R.id.savings_container_2).setVisibility(View.VISIBLE);
                        float percent = (coinProduct2.getAmount() - expectedAmount) / expectedAmount;
                        percent = (float) Math.round(percent * 100);
                        TextView savingsTextView = (TextView)findViewById(R.id.savings_text_2);
                        Spanned savingSpanString = Html.fromHtml(String.format("+ %d%% <b>EXTRA</b>!", (int)percent), null, null);
                        savingsTextView.setText(savingSpanString);
                    }else{
                        coinPurchaseHud.findViewById(R.id.savings_container_2).setVisibility(View.GONE);
                    }

                    coinPackage = (LinearLayout)coinPurchaseHud.findViewById(R.id.coin_package_2);
                    ButtonEffect.pressEffect(coinPackage);
                    coinPackage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PurchaseManager.getInstance(fActivity).purchaseProduct(coinProduct2.getProductID(), fActivity);
                        }
                    });

                    coinProduct3 = coinProducts.get(2);
                    coinProduct = (TextView)coinPurchaseHud.findViewById(R.id.coin_package_3_amount_text);
                    coinCost = (TextView)coinPurchaseHud.findViewById(R.id.coin_package_3_cost_text);
                    coinProduct.setText(Integer.toString(coinProduct3.getAmount()));
                    coinCost.setText(coinProduct3.getCost());

                    baseCost = 0.99f;
                    baseAmt = 3;
                    expectedAmount = (coinProduct3.getCostFloat() / baseCost) * baseAmt;
                    if(expectedAmount != 0) {
                        coinPurchaseHud.findViewById(R.id.savings_container_3).setVisibility(View.VISIBLE);
                        float percent = (coinProduct3.getAmount() - expectedAmount) / expectedAmount;
                        percent = (float) Math.round(percent * 100);
                        TextView savingsTextView = (TextView)findViewById(R.id.savings_text_3);
                        Spanned savingSpanString = Html.fromHtml(String.format("+ %d%% <b>EXTRA</b>!", (int)percent), null, null);
                        savingsTextView.setText(savingSpanString);
                    }else{
                        coinPurchaseHud.findViewById(R.id.savings_container_3).setVisibility(View.GONE);
                    }

                    coinPackage = (LinearLayout)coinPurchaseHud.findViewById(R.id.coin_package_3);
                    ButtonEffect.pressEffect(coinPackage);
                    coinPackage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AudioEngine.playSoundHelper(R.raw.button_tap, null);
                            PurchaseManager.getInstance(fActivity).purchaseProduct(coinProduct3.getProductID(), fActivity);
                        }
                    });

                    // Closes the HUD before opening the full store, so the two do not overlap.
                    final LinearLayout storeButton = (LinearLayout)coinPurchaseHud.findViewById(R.id.store_button);
                    storeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AudioEngine.playSoundHelper(R.raw.button_tap, null);
                            hideCoinPurchaseHUD(null);
                            showStore();
                        }
                    });

                    coinPurchaseHud.setVisibility(View.VISIBLE);

                }else{
                    Log.e(TAG, "Coin packages have not been initialized yet, open the coin purchase hud after they have been");

                    mainLoopHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Show coin purchase hud");
                            showCoinPurchaseHUD(notification);
                        }
                    }, 500);
                }

            }
        });
    }

    /**
     * Hides the HUD and detaches it, leaving coinPurchaseHud null so the next show inflates a
     * fresh one.
     */
    public void hideCoinPurchaseHUD(NSNotification notification){
        if(coinPurchaseHud != null){
            coinPurchaseHud.setVisibility(View.GONE);
        }
        removeCoinPurchaseHUD();
    }

    /**
     * Animates the jump menu's home icon, background and bump back to the featured state.
     */
    public void transitionBackToHome(){
        if(jumpMenu != null) {
            jumpMenu.transitionIcon(R.id.home_icon, R.drawable.icon_featured_lg, R.drawable.icon_featured);
            jumpMenu.transitionIconBackground(R.id.home_icon_background);
            jumpMenu.transitionJumpMenuBump(R.id.menu_cap_home);
        }
    }

    @Override
    public void didReceiveDeferredDeepLink(String mostRecentDomain, String originalDomain, int statusCode, long millis) {
    }

    /**
     * Each jump-menu press is logged with the menu layout data and then sent to handleMenuOption.
     * The freebie badge is refreshed once at setup.
     */
    private void setupMenuButtons(){
        RelativeLayout jumpMenuLayout = (RelativeLayout)findViewById(R.id.jump_menu);
        if(jumpMenuLayout != null) {
            jumpMenu = new JumpMenu(jumpMenuLayout);
            jumpMenu.setHandler(new JumpMenuHandler() {
                @Override
                public void handleMenuOption(String menuOption) {
                    TaxonomyService.logJumpMenuButtonPress(MainMenu.this, menuOption, jumpMenu.getJumpMenuLayoutData());
                    MainMenu.this.handleMenuOption(menuOption);
                }
            });
            jumpMenu.updateFreebieBadge(this);
        }
    }

    /**
     * Featured and genre views act as tabs: this shows featured if it is hidden and hides genres
     * if they are visible.
     */
    private void onFeaturedButtonPressed() {
        if (!isFeaturedVisible()) {
            showFeatured();
        }

        if (isGenresVisible()) {
            hideGenres();
        }
    }

    private void onGenreButtonPressed() {
        if (isFeaturedVisible()) {
            hideFeatured();
        }

        showGenres();
    }

    private boolean isFeaturedVisible() {
        View featuredMenu = findViewById(R.id.featured_menu);
        return featuredMenu.getVisibility() == View.VISIBLE;
    }

    private boolean isGenresVisible() {
        View featuredMenu = findViewById(R.id.genre_menu);
        return featuredMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * Showing the featured view triggers a grid fetch and a delayed recent-games fetch so the
     * lists are bound to fresh data.
     */
    private void showFeatured() {
        View featuredMenu = findViewById(R.id.featured_menu);
        findViewById(R.id.featured_button).setBackgroundResource(R.drawable.rounded_corner_button_blue);
        featuredMenu.setVisibility(View.VISIBLE);

        // Need to rebind data to RecycleView when showing!
        refreshGridLayout(null);
        getRecentGamesInBackground();
    }

    private void hideFeatured() {
        View featuredMenu = findViewById(R.id.featured_menu);
        findViewById(R.id.featured_button).setBackgroundResource(R.drawable.rounded_corner_button_grey);
        featuredMenu.setVisibility(View.GONE);
    }

    /**
     * Always shows the genre brick list and resets the toolbar to "Genres", even when a specific
     * genre was shown before.
     */
    private void showGenres() {
        findViewById(R.id.genre_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.genre_button).setBackgroundResource(R.drawable.rounded_corner_button_blue);

        TextView genreToolbarTextView = (TextView) findViewById(R.id.genre_toolbar_textview);
        genreToolbarTextView.setText("Genres");

        loadGenreOptions();
    }

    /**
     * Capitalises the genre for the toolbar and loads the books for that genre.
     */
    private void showGenre(String genre) {
        TextView genreToolbarTextView = (TextView) findViewById(R.id.genre_toolbar_textview);
        genreToolbarTextView.setText(StringUtils.capitalize(genre));

        loadGenreSpecificOptions(genre);
    }

    private void hideGenres() {
        View genreMenu = findViewById(R.id.genre_menu);
        findViewById(R.id.genre_button).setBackgroundResource(R.drawable.rounded_corner_button_grey);
        genreMenu.setVisibility(View.GONE);
    }

    private static ArrayList<Pair<String, Integer>> createGenreBrickMap() {
        ArrayList<Pair<String, Integer>> books = new ArrayList<>();
        books.add(new Pair<>("Text Only", R.drawable.brick_text_only_genre));
        books.add(new Pair<>("Adventure", R.drawable.brick_adventure_genre));
        books.add(new Pair<>("Mystery", R.drawable.brick_mystery_genre));
        books.add(new Pair<>("Young Adult", R.drawable.brick_young_adult_genre));
        books.add(new Pair<>("Fantasy", R.drawable.brick_fantasy_genre));
        books.add(new Pair<>("Science Fiction", R.drawable.brick_science_fiction_genre));
        books.add(new Pair<>("Thriller", R.drawable.brick_thriller_genre));
        books.add(new Pair<>("Romance", R.drawable.brick_romance_genre));
        return books;
    }

    /**
     * Fills the genre grid with bricks in two columns: row is i / 2 and column is i % 2, so i = 5
     * gives row 2, column 1. The scroll to the top is posted with no delay so it runs after the
     * current message, once the new adapter has been set.
     */
    private void loadGenreOptions() {

        RecyclerView gridRecyclerView = (RecyclerView) findViewById(R.id.genre_grid);

        gridRecyclerView.removeItemDecoration(genresVerticalGridItemDecoration);
        gridRecyclerView.addItemDecoration(genresVerticalGridItemDecoration);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2, GridLayoutManager.VERTICAL, false);
        gridRecyclerView.setLayoutManager(gridLayoutManager);

        List<GridItem> staggeredList = new ArrayList<>();
        for (int i = 0; i < genreBrickMap.size(); i++) {
            Pair<String, Integer> pair = genreBrickMap.get(i);
            String book = pair.first;
            Integer resID = pair.second;

            MenuAction action = new MenuAction(MenuAction.actionType.showGenre, book, null, this);

            GridItem gridItem = new GridItem(1, 1, book, GridItem.Type.RECT, action);
            gridItem.setImageResource(resID);
            gridItem.setTitleOverlay(book);
            gridItem.setUseSpanWidth(true);

            gridItem.setRow((int)Math.floor(i / 2));
            gridItem.setColumn(i % 2);
            gridItem.setMenu("genres_screen");
            staggeredList.add(gridItem);
        }
        GridMenuAdapter adapter = new GridMenuAdapter(getApplicationContext(), staggeredList);
        gridRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        genericHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
                scrollView.scrollTo(0, 0);
            }
        }, 0);
    }

    @Override
    public void onShowGenre(String genre) {
        onGenreButtonPressed();
        showGenre(genre);
    }

    /**
     * "text only" is served locally from the gamebook list. Other genres are requested from the
     * tags endpoint in lowercase with spaces encoded, so "Science Fiction" becomes
     * "science%20fiction". A null genre does nothing, and request-building errors are swallowed.
     */
    private void loadGenreSpecificOptions(String genre) {
        if (genre != null) {
            if (!isOnline()) {
                ConnectionUtil.showConnectionRequiredDialog(this);
                return;
            }

            String textOnly = "text only";
            if (textOnly.equals(genre.toLowerCase())) {
                JSONArray textOnlyBooks = GameBookService.getInstance().getJSONArrayOfTextOnlyBooks();
                handleGenreResponse(textOnlyBooks.toString(), genre);
            } else {
                LLRequestQueue queue = LLRequestQueue.getInstance(this);
                try {
                    String url = ServerInterface.createServerUrl("tags/" + genre.toLowerCase().replace(" ", "%20"));
                    WeakReference<MainMenu> mainMenuRef = new WeakReference<>(this);
                    LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url, new GenreOptionsListener(mainMenuRef, genre), new GenreOptionsListener.ErrorListener(mainMenuRef));
                    stringRequest.setTag(TAG);
                    queue.addToRequestQueue(stringRequest);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds a two-column grid of hero tiles from gamebook ids; ids unknown to GameBookService are
     * skipped. Position uses the array index i, so a skipped entry leaves its slot index unused.
     * Any parse or view error is caught and printed, leaving the grid unchanged.
     */
    public void handleGenreResponse(final String response, final String genre) {
        try {
            JSONArray genreArray = new JSONArray(response);
            RecyclerView gridRecyclerView = (RecyclerView) findViewById(R.id.genre_grid);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2, GridLayoutManager.VERTICAL, false);
            gridRecyclerView.setLayoutManager(gridLayoutManager);
            gridRecyclerView.removeItemDecoration(genresVerticalGridItemDecoration);
            gridRecyclerView.addItemDecoration(genresVerticalGridItemDecoration);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;
            String size = ContentManager.getInstance().getSizeForDensity(density);
            GameBookService gameBookService = GameBookService.getInstance();
            List<GridItem> staggeredList = new ArrayList<>();

            for (int i = 0; i < genreArray.length(); i++) {
                JSONObject bookObj = genreArray.getJSONObject(i);
                if (bookObj != null) {
                    Integer bookID = bookObj.getInt("gamebook_id");
                    GameBook book = gameBookService.getGamebookForGamebookID(bookID);
                    if (book != null) {
                        // The default hero image path comes from the chapter key and the density
                        // size; the book's own hero image replaces it when set.
                        String heroImageURL = "assets/hero/" + book.getChapterKey() + "/" + size;
                        if (book.getHeroImage() != null) {
                            heroImageURL = book.getHeroImage();
                        }

                        MenuAction action = new MenuAction(MenuAction.actionType.openChapterDetails, Integer.toString(book.getGameBookID()), null, this);

                        GridItem gridItem = new GridItem(1, 1, book.getChapterKey(), GridItem.Type.RECT, action);
                        gridItem.setImageURL(heroImageURL);
                        gridItem.setChapterID(bookID);

                        gridItem.setRow((int)Math.floor(i / 2));
                        gridItem.setColumn(i % 2);
                        gridItem.setMenu("selected_genre");
                        gridItem.setGroup(genre);
                        gridItem.setUseSpanWidth(true);

                        staggeredList.add(gridItem);
                    }
                }
            }

            GridMenuAdapter adapter = new GridMenuAdapter(getApplicationContext(), staggeredList);
            gridRecyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
            scrollView.scrollTo(0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CustomPagerAdapter getmCustomPagerAdapter() { return mCustomPagerAdapter; }

    public ViewPager getmViewPager() { return mViewPager; }

    public TabLayout getTabLayout() { return tabLayout; }

    public ArrayList<MenuAction> getmResources() { return mResources; }

    public Timer getTimer() {
        return mTimer;
    }

    public void setTimer(Timer timer) {
        this.mTimer = timer;
    }

    /**
     * Reads the reward amount and clears it from the player before showing the dialog, so a later
     * resume does not show it again.
     */
    private void showAuthRewardDialog(){
        Player player = PlayerService.getInstance().getCurrentPlayer();
        int crystalsRewarded = player.getAuthCrystalReward();
        player.clearAuthRewardCrystals();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.auth_success), crystalsRewarded)).setTitle(R.string.auth_success_title);
        builder.setPositiveButton(R.string.nice, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    //Do Nothing
                                    }
                                    });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public void youtubeTest() {
        Bundle args = new Bundle();
        args.putString("videoID", "OtEmfdjUYWQ");

        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragMan.beginTransaction();
        YoutubeFragment youtubeFragment = new YoutubeFragment();
        youtubeFragment.setArguments(args);
        fragTransaction.add(youtubeFragment, "youtube");

        fragTransaction.commit();

    }

    /**
     * Takes the text after the final "/" as the video id. The fragment goes on the back stack so
     * Back removes it; a URL with no "/" only logs.
     */
    public void playYoutubeVideo(String url) {

        int index = url.lastIndexOf("/");
        if (index == -1) {
            Log.d(TAG, "Youtube url is invalid: " + url);
        } else {
            String videoID = url.substring(index + 1);
            Bundle args = new Bundle();
            args.putString("videoID", videoID);

            FragmentManager fragMan = getSupportFragmentManager();
            FragmentTransaction fragTransaction = fragMan.beginTransaction();
            YoutubeFragment youtubeFragment = new YoutubeFragment();
            youtubeFragment.setArguments(args);
            fragTransaction.add(youtubeFragment, "youtube");
            fragTransaction.addToBackStack("youtube");
            fragTransaction.commit();
        }
    }


    /**
     * Music starts or stops only while music is enabled in settings.
     */
    public void onStartThemeMusic(NSNotification notification){
        if(AudioEngine.musicEnabled(this))
            AudioEngine.sharedInstance(this).playThemeMusic(this);
    }

    public void onStopThemeMusic(NSNotification notification){
        if(AudioEngine.musicEnabled(this))
            AudioEngine.sharedInstance(this).stopThemeMusic(this);
    }

    /**
     * Replaces any pending prompt and posts GENRES_PROMPT after 20000 ms, but only if the activity
     * is not finishing and no overlay is open at that moment.
     */
    private void scheduleGenresPrompt() {
        if (genrePromptHandler != null) {
            genrePromptHandler.removeCallbacksAndMessages(null);
        }
        genrePromptHandler = new Handler();
        genrePromptHandler.postDelayed(new Runnable() {
            public void run() {
                if (isFinishing()) return;
                if (currentMenu == null) {
                    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                    if (nc != null) {
                        nc.postNotification(NSNotification.notificationWithName("GENRES_PROMPT", MainMenu.this), 0);
                    }
                }
            }
        }, GENRE_PROMPT_TIMEOUT);
    }

    private void clearScheduledGenrePrompt() {
        if (genrePromptHandler != null) {
            genrePromptHandler.removeCallbacksAndMessages(null);
            genrePromptHandler = null;
        }
    }

    /*
     * NSNotification Handler
     */

    public void onScrollToTop(NSNotification notification) {
        // Brings the shared scroll view back to the top when SCROLL_TO_TOP arrives.
        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        scrollView.scrollTo(0, 0);
    }

    /**
     * Each run refreshes from the server and then schedules the next one, so it repeats every
     * 30000 ms until clearScheduledDataUpdate runs in onPause.
     */
    private void scheduleDataUpdate() {
        if (dataUpdateHandler != null) {
            dataUpdateHandler.removeCallbacksAndMessages(null);
        }
        dataUpdateHandler = new Handler();
        dataUpdateHandler.postDelayed(new Runnable() {
            public void run() {
                updateDataFromServer();
                scheduleDataUpdate();
            }
        }, UPDATE_INTERVAL);
    }

    private void clearScheduledDataUpdate() {
        if (dataUpdateHandler != null) {
            dataUpdateHandler.removeCallbacksAndMessages(null);
            dataUpdateHandler = null;
        }
    }

    /**
     * A null cost is treated as 0. It subscribes to PRODUCT_PURCHASED so onProductPurchased can
     * close the crystal HUD after a purchase.
     */
    public void onShowCrystalHud(NSNotification notification){

        Integer cost = (Integer)notification.getObject();
        if(cost == null){ cost = 0;}
        showCrystalPurchaseHUD(cost, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "onProductPurchased", "PRODUCT_PURCHASED", null);

    }

}
