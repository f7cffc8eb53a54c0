/*
 * Builds and sends the app's analytics events. Each public log method creates a MetricsObj with an
 * event name and its own fields, then hands it to send. send attaches location, user stats,
 * inventory, A/B test and standard sections before passing the event to the shared logger. The
 * static get*Data methods build JSON sections from the current state of GameManager,
 * PlayerService, LibraryManager, FreeChapterManager and ContextualFtueManager. Their values are
 * read at the moment they are called.
 */
package com.tordazo.lifelinebase;

import android.content.Context;

import com.tordazo.lifelinebase.model.MetricsObj;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelinebase.model.Product;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics events of the app. Each event is a MetricsObj handed to AnswersLogger, which reports it
 * through bfgGameReporting. Coins are the premium currency, crystals the soft one.
 */
public class TaxonomyService {

    /**
     * One logger instance, created when the class loads, is shared by every event.
     */
    private static final AnswersLogger logger = new AnswersLogger();

    /**
     * Adds the sections every event carries and sends it.
     */
    private static void send(MetricsObj metrics, Context context) {
        // Every event passes through this chain, so a section added here reaches all events; the
        // context is used only by the location and A/B test steps.
        metrics.withLocationData(context).withUserStatsData().withInventoryData().withABTestData(context).withStandardData().send(logger);
    }

    private static void logEvent(Context context, String name, String details1) {
        // Common shape of the simple events: a name plus one detail string. For example,
        // logChapterBegin(ctx, "12") sends chapter_begin with details1 "12".
        send(new MetricsObj(name).withDetails1(details1), context);
    }

    public static void logChapterBegin(Context context, String chapterID) {
        logEvent(context, "chapter_begin", chapterID);
    }

    public static void logChapterResume(Context context, String chapterID) {
        logEvent(context, "chapter_resume", chapterID);
    }

    public static void logChapterRewind(Context context, String chapterID) {
        logEvent(context, "chapter_rewind", chapterID);
    }

    public static void logCheckpointRewind(Context context, String chapterID) {
        logEvent(context, "checkpoint_rewind", chapterID);
    }

    public static void logChapterComplete(Context context, String result) {
        // Unlike the other chapter events, this one puts the result rather than a chapter ID in
        // details1 and adds chapter reward data.
        send(new MetricsObj("chapter_complete").withDetails1(result).withChapterRewardData(), context);
    }

    public static void logGamebookBegin(Context context, String gamebookID) {
        logEvent(context, "gamebook_begin", gamebookID);
    }

    public static void logGamebookComplete(Context context, String gamebookID) {
        logEvent(context, "gamebook_complete", gamebookID);
    }

    public static void logSocialAction(Context context, String target) {
        logEvent(context, "social_share", target);
    }

    public static void logAdDelay(Context context, String choice) {
        logEvent(context, "ad_delay", choice);
    }

    public static void logABTestAdded(Context context) {
        send(new MetricsObj("ab_test_added"), context);
    }

    public static void logCarouselNavigation(Context context, int position, JSONObject item) {
        // The tapped item is attached whole under item_tapped, and its carousel position becomes
        // the event value.
        send(new MetricsObj("carousel_navigation").withValue(position).withExtraData("item_tapped", item), context);
    }

    public static void logJumpMenuButtonPress(Context context, String option, JSONObject layout) {
        send(new MetricsObj("jump_menu").withDetails1(option).withExtraData("jump_menu_layout", layout), context);
    }

    public static void logPurchaseBegin(Context context, int cost, Product product) {
        // product must be non-null, because getProductID is called on it directly.
        send(new MetricsObj("purchase_begin").withValue(cost).withDetails1(product.getProductID()).withTransactionData(product), context);
    }

    public static void logPurchaseComplete(Context context, int cost, boolean success, Product product) {
        // Success is flattened into details2 as "success" or "failure", the same encoding
        // logDownloadEnded uses.
        send(new MetricsObj("purchase_complete").withValue(cost).withDetails1(product.getProductID())
                .withDetails2(success ? "success" : "failure").withTransactionData(product), context);
    }

    public static void logPremiumCurrencySpent(Context context, int amount, String reason) {
        send(new MetricsObj("premium_currency_spent").withValue(amount).withReason(reason), context);
    }

    /**
     * Of the two overloads with this event name, only this one records the chapter, as a decimal
     * string in details1.
     */
    public static void logPremiumCurrencySpent(Context context, int amount, int chapterID, String reason) {
        send(new MetricsObj("premium_currency_spent").withValue(amount).withDetails1(Integer.toString(chapterID)).withReason(reason), context);
    }

    public static void logPremiumCurrencyCollected(Context context, int amount) {
        // This overload attaches reward data where the other overload attaches a reason.
        send(new MetricsObj("premium_currency_collected").withValue(amount).withRewardData(), context);
    }

    public static void logPremiumCurrencyCollected(Context context, int amount, String reason) {
        send(new MetricsObj("premium_currency_collected").withValue(amount).withReason(reason), context);
    }

    public static void logSoftCurrencyCollected(Context context, int amount) {
        send(new MetricsObj("soft_currency_collected").withValue(amount).withRewardData(), context);
    }

    public static void logSoftCurrencyCollected(Context context, int amount, String reason) {
        send(new MetricsObj("soft_currency_collected").withValue(amount).withReason(reason), context);
    }

    public static void logSoftCurrencySpent(Context context, int amount, int chapterID, String reason) {
        send(new MetricsObj("soft_currency_spent").withValue(amount).withDetails1(Integer.toString(chapterID)).withReason(reason), context);
    }

    public static void logDownloadStarted(Context context, String type, String name, boolean isChapter) {
        // The start event always reports zero seconds in its download data.
        send(new MetricsObj("download_begin").withDetails1(type).withDownloadData(name, isChapter, 0), context);
    }

    public static void logDownloadEnded(Context context, String type, boolean success, String name, boolean isChapter, int seconds) {
        send(new MetricsObj("download_end").withValue(seconds).withDetails1(type).withDetails2(success ? "success" : "failure")
                .withDownloadData(name, isChapter, seconds), context);
    }

    public static JSONObject getLocationData(Context context) throws JSONException {
        GameManager gm = GameManager.getInstance();
        JSONObject data = new JSONObject();
        // Both values are read from GameManager at call time; JSONObject.put with a null value
        // removes the key instead of storing it.
        data.put("screen", gm.getCurrentGameScreen());
        data.put("chapter_key", gm.getGameChapterKey());
        return data;
    }

    public static JSONObject getUserStatsData() throws JSONException {
        JSONObject data = new JSONObject();
        // getPlayerID is null before the first login, so player_id is then absent from this
        // section.
        data.put("player_id", PlayerService.getInstance().getPlayerID());
        data.put("sessions", Utils.numberOfSessions);
        data.put("library_size", LibraryManager.getInstance().getLibrarySize());
        return data;
    }

    public static JSONObject getInventoryData() throws JSONException {
        JSONObject data = new JSONObject();
        Player player = PlayerService.getInstance().getCurrentPlayer();
        // Coins and crystals are present only once a player record exists, while
        // free_chapter_credits is always written.
        if (player != null) {
            data.put("coins", player.getCoins());
            data.put("crystals", player.getCrystals());
        }
        data.put("free_chapter_credits", FreeChapterManager.getInstance().getFreeChapterCredits());
        return data;
    }

    public static JSONObject getABTestData(Context context) throws JSONException {
        JSONObject data = new JSONObject();
        // A value of -1 here means the FTUE group has not been received yet.
        data.put("ftue", ContextualFtueManager.getABTestResult(context));
        return data;
    }

    public static JSONObject getRewardData() throws JSONException {
        JSONObject data = new JSONObject();
        // The source is fixed, so this section always labels the reward as daily_login.
        data.put("source", "daily_login");
        return data;
    }

    public static JSONObject getChapterEndRewardData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("source", "chapter_end");
        data.put("chapter_id", GameManager.getInstance().getCurrentChapterID());
        return data;
    }

    /**
     * product must be non-null. Unlike the other builders, this one catches JSONException itself,
     * so a failing put keeps the fields added before it and the caller still gets an object.
     */
    public static JSONObject getTransactionData(Product product) {
        JSONObject data = new JSONObject();
        try {
            data.put("product_id", product.getProductID());
            data.put("type", product.getType());
            data.put("amount", product.getAmount());
            data.put("cost", product.getCost());
            data.put("currency", product.getCurrencyType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static JSONObject getStandardData() throws JSONException {
        JSONObject data = new JSONObject();
        // Milliseconds since the epoch, taken when the section is built rather than when the event
        // was triggered.
        data.put("timestamp", System.currentTimeMillis());
        data.put("app_version", BuildConfig.VERSION_NAME);
        data.put("platform", BuildConfig.FLAVOR_platform);
        return data;
    }

    /**
     * seconds is an Integer, so passing null leaves the key out; isChapter picks "chapter" or
     * "book" for the type.
     */
    public static JSONObject getDownloadData(String name, boolean isChapter, Integer seconds) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("name", name);
        data.put("type", isChapter ? "chapter" : "book");
        data.put("seconds", seconds);
        return data;
    }
}
