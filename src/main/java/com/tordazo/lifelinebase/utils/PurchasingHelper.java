package com.tordazo.lifelinebase.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.ServerConfigManager;
import com.tordazo.lifelinebase.TaxonomyService;
import com.tordazo.lifelinebase.model.Player;

/**
 * Chapter replays cost ServerConfigManager's replay cost in its replay currency (coins unless the
 * server says crystals). These helpers check, show and log that cost.
 */
public class PurchasingHelper {

    private static boolean isReplayPaidInCrystals() {
        return ServerConfigManager.CRYSTALS.equals(ServerConfigManager.getInstance().getChapterReplayType());
    }

    /**
     * False while no player is loaded.
     */
    public static boolean hasEnoughCurrencyForReplay() {
        Player player = PlayerService.getInstance().getCurrentPlayer();
        if (player == null) {
            return false;
        }
        int balance = isReplayPaidInCrystals() ? player.getCrystals() : player.getCoins();
        return balance >= ServerConfigManager.getInstance().getChapterReplayCost();
    }

    /**
     * Logs the currency spent on a replay the server has charged: coins as premium currency,
     * crystals as soft currency.
     */
    public static void recordReplayPurchased(Activity activity, int chapterID) {
        int cost = ServerConfigManager.getInstance().getChapterReplayCost();
        if (isReplayPaidInCrystals()) {
            TaxonomyService.logSoftCurrencySpent(activity, cost, chapterID, "replay_chapter");
        } else {
            TaxonomyService.logPremiumCurrencySpent(activity, cost, chapterID, "replay_chapter");
        }
    }

    /**
     * Offers the missing currency: the coin purchase HUD, or the crystal HUD for the replay cost.
     * Both are shown by the screen observing the notification; nothing is shown when the calling
     * screen is gone.
     */
    public static void showInsufficientFundsReplay(Context context) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (context == null || nc == null) {
            return;
        }
        NSNotification notification;
        if (isReplayPaidInCrystals()) {
            notification = NSNotification.notificationWithName("SHOW_CRYSTAL_HUD", ServerConfigManager.getInstance().getChapterReplayCost());
        } else {
            notification = NSNotification.notificationWithName("SHOW_COIN_PURCHASE_HUD", null);
        }
        nc.postNotification(notification, 0);
    }

    /**
     * Shows the replay currency's icon: the coin or the crystal.
     */
    public static void updateReplayIcon(ImageView icon) {
        icon.setImageResource(isReplayPaidInCrystals() ? R.drawable.icon_currency2 : R.drawable.icon_currency1);
    }
}
