/*
 * Shows the in-app store as a full-screen panel inside the main menu's dialog container: a
 * three-column grid of coin products, a grid of crystal products and a rewarded-ad button limited
 * to three plays a day. renderMenu polls the shared ProductManager every 300 ms until product info
 * is fetched, then builds or reuses the panel and registers for AD_FINISHED. dismissMenu stops the
 * polling, slides the panel out and unregisters. Playing an ad installs this class's ad listener,
 * whose rewarded end posts AD_FINISHED, and onAdFinished then shows the reward dialog.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.bigfishgames.bfglib.bfgutils.bfgUtils;
import com.tordazo.lifelinebase.AnswersLogger;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.ProductManager;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.ServerConfigManager;
import com.tordazo.lifelinebase.VungleManager;
import com.tordazo.lifelinebase.adapter.StoreMenuAdapter;
import com.tordazo.lifelinebase.model.Product;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.PlayerSettings;
import com.vungle.publisher.VungleAdEventListener;

import java.util.ArrayList;
import java.util.Calendar;

public class StoreMenu extends SubMenu {

    final String TAG = StoreMenu.class.getSimpleName();
    final String productEndpoint = "product/all_packages/";

    /**
     * Parent Activity
     */
    private final MainMenu menu;

    /**
     * True from the moment product loads are requested until they arrive, the wait times out or
     * the menu is dismissed, so that repeated polls do not request the products again.
     */
    private boolean waitingForProducts = false;
    /**
     * Milliseconds counted by the polling loop, advanced by 300 on each retry rather than read
     * from the clock.
     */
    private long timeWaiting = 0;
    /**
     * The wait fails once timeWaiting exceeds this; with 300 ms steps that first happens at 5100,
     * on the 17th retry.
     */
    private final long maxWaitTime = 5000; // 5 seconds

    /**
     * Set when the panel becomes visible and cleared as soon as dismissal starts; read through
     * isStoreShowing.
     */
    private boolean storeShowing;

    /**
     * Main-thread handler that carries the polling retries; dismissMenu clears every callback on
     * it to stop a pending poll.
     */
    private Handler mainLooper = new Handler(Looper.getMainLooper());

    private final MenuSlideOutListener menuSlideOutListener;

    /**
     * Adapters are created on the first render and kept, so later renders only swap in the current
     * product lists.
     */
    private StoreMenuAdapter coinsAdapter;
    private StoreMenuAdapter crystalsAdapter;

    /**
     * Inflated panel attached to the activity's menu_dialog_container; null before the first
     * render and again after the slide-out removes it.
     */
    private View menuView;

    private final Logger logger = new AnswersLogger();

    public StoreMenu(MainMenu menu) {
        this.menu = menu;
        this.storeShowing = false;
        menuSlideOutListener = new MenuSlideOutListener(this);

        coinsAdapter = null;
        crystalsAdapter = null;
    }



    /**
     * Re-enters itself every 300 ms with the progress bar shown while products are missing. On
     * timeout it shows an error, hides the bar and removes the menus. Once products are available
     * it builds the panel, so a caller only needs to call it once.
     */
    public void renderMenu() {
        if (!ProductManager.getInstance().isProductInfoFetched()) {
            if(!waitingForProducts) {
                // Both loads start only on the first pass of a wait; later passes just check
                // isProductInfoFetched.
                ProductManager.getInstance().loadStoreProducts(menu);
                ProductManager.getInstance().loadStorePackages(menu);
                waitingForProducts = true;
                timeWaiting = 0;
            }

            // Clearing the flag on timeout makes the next renderMenu call send fresh requests and
            // restart the count from 0.
            if(timeWaiting > maxWaitTime) {
                showErrorDialog();
                waitingForProducts = false;
                menu.hideProgressBar(null);
                menu.removeMenus();
            } else {
                menu.showProgressBar(null);

                // Each retry adds its own delay to timeWaiting before re-entering, so the timeout
                // counts posted delays, not elapsed time.
                mainLooper.postDelayed(new Runnable() {
                    public void run() {
                        timeWaiting += 300;
                        renderMenu();
                    }
                }, 300);
            }
        } else {
            waitingForProducts = false;
            menu.hideProgressBar(null);

            AudioEngine.sharedInstance(menu.getApplicationContext()).playThemeMusic(menu.getApplicationContext());

            FrameLayout menuContainer = (FrameLayout) menu.findViewById(R.id.menu_dialog_container);

            // The panel is reused while it is still attached, so a render during display does not
            // add a second copy to the container.
            if (menuView == null) {
                menuView = LayoutInflater.from(menu).inflate(R.layout.store_layout, menuContainer, false);
                menuContainer.addView(menuView);
            }

            Animation animIn = AnimationUtils.loadAnimation(menu, R.anim.fullscreen_slide_in_up);
            menuView.startAnimation(animIn);

            // init coin row
            handleCoinRow();

            // handle crystal row
            handleCrystalRow();

            menuView.setVisibility(View.VISIBLE);
            storeShowing = true;

            // preload the store ad
            VungleManager.getInstance(menu).loadAd("STORE_CRYSTALS-2177013");

            // Runs after the preload request, so the button appears only if an ad is already
            // playable and the daily limit allows it.
            updateAdUI();

            TextView storeAdRewardAmount = (TextView) menuView.findViewById(R.id.store_ad_reward_text);
            storeAdRewardAmount.setText("+" + ServerConfigManager.getInstance().getRewardedVideoAmount());

            bfgGameReporting.sharedInstance().logCustomPlacement("store_enter");

            // Removing before adding keeps at most one registration of this object for AD_FINISHED
            // across repeat renders. The second argument of addObserver names onAdFinished, so the
            // two must stay in step.
            NSNotificationCenter.defaultCenter().removeObserver(this, "AD_FINISHED", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "onAdFinished", "AD_FINISHED", null);
        }
    }

    private void hideLoadingScreen() {

    }

    /**
     * Shows the watch-ad button and wires its click to playAd only when the daily limit allows and
     * the placement reports a playable ad; otherwise it hides the button. Does nothing before the
     * panel exists.
     */
    private void updateAdUI() {
        if(menuView != null) {
            RelativeLayout watchAdButton = (RelativeLayout) menuView.findViewById(R.id.store_watch_ad_button);

            if(canWatchAds() && VungleManager.getInstance(menu).isAdPlayable("STORE_CRYSTALS-2177013")) {
                watchAdButton.setVisibility(View.VISIBLE);
                watchAdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAd();
                    }
                });
            } else {
                watchAdButton.setVisibility(View.GONE);
            }
        }
    }

    private void handleCoinRow() {
        ArrayList<Product> coinProducts = ProductManager.getInstance().getCoinProducts();

        RecyclerView coinRow = (RecyclerView) menuView.findViewById(R.id.coin_row1);

        // add coins
        if(coinsAdapter == null) {
            coinsAdapter = new StoreMenuAdapter(menu, coinProducts);
        } else {
            coinsAdapter.setItemList(coinProducts);
        }

        // Three columns: the lookup below makes items of view type 1 span the whole row, and every
        // other type takes one column.
        GridLayoutManager manager = new GridLayoutManager(menu, 3);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(coinsAdapter.getItemViewType(position)) {
                    case 1:
                        return 3;
                    default:
                        return 1;
                }
            }
        });

        coinRow.setLayoutManager(manager);
        coinRow.setAdapter(coinsAdapter);
    }

    /**
     * Same grid and span rules as the coin row, filled from the crystal products into
     * crystal_row1.
     */
    private void handleCrystalRow() {
        ArrayList<Product> crystalProducts = ProductManager.getInstance().getCrystalProducts();

        RecyclerView coinRow = (RecyclerView) menuView.findViewById(R.id.crystal_row1);

        // add crystals
        if(crystalsAdapter == null) {
            crystalsAdapter = new StoreMenuAdapter(menu, crystalProducts);
        } else {
            crystalsAdapter.setItemList(crystalProducts);
        }

        GridLayoutManager manager = new GridLayoutManager(menu, 3);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(crystalsAdapter.getItemViewType(position)) {
                    case 1:
                        return 3;
                    default:
                        return 1;
                }
            }
        });

        coinRow.setLayoutManager(manager);
        coinRow.setAdapter(crystalsAdapter);
    }

    /**
     * Clearing the handler and the flag runs even when no panel exists, which also cancels a
     * product wait that is still in progress.
     */
    public void dismissMenu() {
        assert menu != null;
        assert menuView != null;

        mainLooper.removeCallbacksAndMessages(null);
        waitingForProducts = false;

        if (menu != null && menuView != null) {
            Animation animOut = AnimationUtils.loadAnimation(menu, R.anim.fullscreen_slide_out_down);
            animOut.setAnimationListener(menuSlideOutListener);
            menuView.startAnimation(animOut);
            // The view is hidden at once; the slide-out listener removes it from the container
            // later, so the next render inflates a fresh panel.
            menuView.setVisibility(View.GONE);
            storeShowing = false;

            NSNotificationCenter.defaultCenter().removeObserver(this, "AD_FINISHED", null);

            bfgGameReporting.sharedInstance().logCustomPlacement("store_close");
        }
    }

    /**
     * Detaches the panel and nulls menuView only if the container is found; otherwise the view
     * stays attached but hidden.
     */
    private void removeMenuView() {
        // remove the menu view
        if (menuView != null) {
            menuView.setVisibility(View.GONE);
            FrameLayout menuContainer = (FrameLayout) menu.findViewById(R.id.menu_dialog_container);
            if (menuContainer != null) {
                menuContainer.removeView(menuView);
                menuView = null;
            }
        }
    }

    /**
     * Removes the panel 10 ms after the slide-out animation ends, posting to the main thread
     * rather than removing it inside the animation callback.
     */
    private class MenuSlideOutListener implements Animation.AnimationListener {

        final StoreMenu menu;

        public MenuSlideOutListener(StoreMenu storeMenu) {
            menu = storeMenu;
        }

        public void onAnimationStart(Animation animation) {}

        public void onAnimationEnd(Animation animation) {
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.removeMenuView();
                }
            }, 10);
        }

        public void onAnimationRepeat(Animation animation) {}
    }

    public boolean isStoreShowing() {
        return storeShowing;
    }

    /**
     * playAd installs this as the only ad listener. It marks the ad as playing on start and as
     * stopped on end. After a completed view or a call-to-action click, it logs the rewarded view
     * and posts AD_FINISHED, which reaches onAdFinished while the store is registered.
     */
    private final VungleAdEventListener vungleListener = new VungleAdEventListener() {
        @Override
        public void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            Log.d("Vungle", "Ad ended. Was successful view? " + wasSuccessfulView + " - Was call to action clicked? " + wasCallToActionClicked);
            VungleManager.getInstance(menu).setIsAdPlaying(false);

            if(wasSuccessfulView || wasCallToActionClicked) {
                bfgGameReporting.sharedInstance().logRewardedVideoSeenWithProvider("vungle", "store");

                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

                if(nc != null){
                    NSNotification notification = NSNotification.notificationWithName("AD_FINISHED", null);
                    nc.postNotification(notification, 0);
                }            }
        }

        @Override
        public void onAdStart(@NonNull String placementReferenceId) {
            Log.d("Vungle", "Ad started");
            VungleManager.getInstance(menu).setIsAdPlaying(true);
        }

        @Override
        public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {

        }

        @Override
        public void onAdAvailabilityUpdate(@NonNull String placementId, boolean isAdAvailable) {

        }
    };

    /**
     * The ad is counted when play is requested, not when it ends. The button is then refreshed, so
     * the third play of a day hides it.
     */
    private void playAd() {
        VungleManager vm = VungleManager.getInstance(menu);

        vm.clearListeners();
        vm.addListener(vungleListener);
        vm.playAd("STORE_CRYSTALS-2177013");

        incrementAdWatch();
        updateAdUI();
    }

    /**
     * Shown only while the activity is not finishing; its OK button only dismisses it.
     */
    private void showErrorDialog() {
        if (!menu.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(menu);
            builder.setMessage("Sorry. Something went wrong with fetching the product data from the store.")
                    .setTitle("Store Load Failed");

            // Add the buttons
            builder.setPositiveButton(bfgUtils.getStringFromRes("ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Fills the watch_ad_reward_text format with the reward amount from the server config. Closing
     * the dialog in any way asks PlayerService to refresh the player info.
     */
    private void showAdCrystalsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(menu);
        builder.setMessage(String.format(menu.getResources().getString(R.string.watch_ad_reward_text), ServerConfigManager.getInstance().getRewardedVideoAmount()));

        // Add the buttons
        builder.setPositiveButton("Awesome", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PlayerService.getInstance().updatePlayerInfo(menu);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // fired when user finishes viewing an ad
    public void onAdFinished(NSNotification notification) {
        // give user some crystals
        showAdCrystalsDialog();
    }

    /**
     * PlayerSettings keys: the time in ms of the last store ad, and how many ads were played on
     * that day.
     */
    private static final String LAST_STORE_AD = "LAST_STORE_AD";
    private static final String NUM_STORE_ADS_WATCHED = "NUM_STORE_ADS_WATCHED";

    /**
     * Compares the day of year and the year of now against those of the last watch. Example: last
     * watch on day 40 and today day 41, so the count resets to 0 and the result is true; the same
     * day with a count of 3 gives false. A time that was never written reads as 0, which falls in
     * 1970, so the year check resets the count and allows an ad.
     */
    private boolean canWatchAds() {
        // allow up to three store ads per day; the count resets on a new day
        long lastAdWatch = PlayerSettings.readLong(menu, LAST_STORE_AD, 0);

        long current = System.currentTimeMillis();

        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(current);

        Calendar lastTime = Calendar.getInstance();
        lastTime.setTimeInMillis(lastAdWatch);

        // The day is checked before the year, so a last watch on day 365 of the previous year
        // against day 2 now falls through to the year branch and still resets.
        if(lastTime.get(Calendar.DAY_OF_YEAR) < time.get(Calendar.DAY_OF_YEAR)) {
            clearAdWatch();
        } else if(lastTime.get(Calendar.YEAR) < time.get(Calendar.YEAR)) {
            clearAdWatch();
        } else {
            int numAdsWatched = PlayerSettings.readInt(menu, NUM_STORE_ADS_WATCHED, 0);

            return numAdsWatched < 3;
        }

        return true;
    }

    /**
     * Resets only the count; the last-watch time is written only by incrementAdWatch.
     */
    private void clearAdWatch() {
        PlayerSettings.writeInt(menu, NUM_STORE_ADS_WATCHED, 0);
    }


    /**
     * Stores the new count and the current time as the last watch; canWatchAds reads both on its
     * next check.
     */
    private void incrementAdWatch() {
        int numAdsWatched = PlayerSettings.readInt(menu, NUM_STORE_ADS_WATCHED, 0);

        numAdsWatched++;

        PlayerSettings.writeInt(menu, NUM_STORE_ADS_WATCHED, numAdsWatched);
        PlayerSettings.writeLong(menu, LAST_STORE_AD, System.currentTimeMillis());
    }
}
