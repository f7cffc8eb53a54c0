/*
 * Couples a menu item's action kind with a data string and an image source (a resource ID or a
 * URL), and turns a tap into a callback on a MenuListener or a posted notification. Static maps
 * translate between snake_case codes and actionType values, so actions can be built from text.
 * doAction reads mAction and hands mData to one private handler. Extra data set after construction
 * decides which purchase notification is sent and rides along with the lock dialog notification.
 */
package com.tordazo.lifelinebase;

import android.util.Log;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;

import java.util.HashMap;

public class MenuAction {
    private final String TAG = "MenuAction";
    /**
     * Only ten of the twelve values have string codes; purchaseChapter and lockDialog are reached
     * only through a constructor or setActionType.
     */
    public enum actionType {
        none, playGame, openGallery, playWebGame, openUrl, openGameLink, watchAd, playVideo, openChapterDetails, purchaseChapter, lockDialog, showGenre
    }

    /**
     * Not final, unlike the other fields, because setActionType can change the action after
     * construction.
     */
    private actionType mAction = actionType.none;

    /**
     * Built once, when the class loads, so getActionTypeFromString can use it right away.
     */
    private final static HashMap<String, actionType> stringToActionMap = createStringToActionMap();
    public final static HashMap<actionType, String> actionToStringMap = createActionToStringMap();
    private static HashMap<String, actionType> createStringToActionMap(){
        HashMap<String, actionType> myMap = new HashMap<String, actionType>();
        myMap.put("none", actionType.none);
        myMap.put("play_game",      actionType.playGame);
        myMap.put("open_gallery",   actionType.openGallery);
        myMap.put("play_web_game",  actionType.playWebGame);
        myMap.put("open_url",       actionType.openUrl);
        myMap.put("open_game_link", actionType.openGameLink);
        myMap.put("watch_ad",       actionType.watchAd);
        myMap.put("play_video",     actionType.playVideo);
        myMap.put("open_chapter_details", actionType.openChapterDetails);
        myMap.put("show_genre", actionType.showGenre);

        return myMap;
    }

    /**
     * Public, so callers can build their own copy; the result mirrors createStringToActionMap
     * entry for entry.
     */
    public static HashMap<actionType, String> createActionToStringMap(){
        HashMap<actionType, String> myMap = new HashMap<actionType, String>();
        myMap.put(actionType.none,                  "none");
        myMap.put(actionType.playGame,              "play_game");
        myMap.put(actionType.openGallery,           "open_gallery");
        myMap.put(actionType.playWebGame,           "play_web_game");
        myMap.put(actionType.openUrl,               "open_url");
        myMap.put(actionType.openGameLink,          "open_game_link");
        myMap.put(actionType.watchAd,               "watch_ad");
        myMap.put(actionType.playVideo,             "play_video");
        myMap.put(actionType.openChapterDetails,    "open_chapter_details");
        myMap.put(actionType.showGenre,              "show_genre");

        return myMap;
    }

    /**
     * Lookup is case-sensitive, so "PLAY_GAME" gives null, the same as a null or unknown code.
     */
    public static actionType getActionTypeFromString(String action){
        if (action == null)
            return null;
        return stringToActionMap.get(action);
    }


    private final MenuListener mListener;

    private final String mData;
    private final int mResourceID;
    private final String resourceURL;

    /**
     * Read only by the purchase and lock-dialog handlers, so setExtraData must run before doAction
     * for it to matter.
     */
    private Object mExtraData; // extra data depending on the context

    /**
     * resourceURL is null here, which marks this as a resource-ID item.
     */
    public MenuAction(actionType _action, final String _data, final int _resourceID, final MenuListener listener) {
        mAction = _action;
        mData = _data;
        mResourceID = _resourceID;
        resourceURL = null;
        mListener = listener;
        mExtraData = null;
    }

    /**
     * mResourceID is -1 here, which marks this as a URL item.
     */
    public MenuAction(actionType _action, final String _data, final String _resourceURL, final MenuListener listener) {
        mAction = _action;
        mData = _data;
        mResourceID = -1;
        resourceURL = _resourceURL;
        mListener = listener;
        mExtraData = null;
    }

    public int getResourceID() {
        return mResourceID;
    }

    public String getResourceURL() {
        return resourceURL;
    }

    public actionType getActionType() {
        return mAction;
    }

    public void setActionType(actionType mAction) {
        this.mAction = mAction;
    }

    public String getData() {
        return mData;
    }

    /**
     * Each case calls one handler; none only logs, and a null mAction would throw when the switch
     * reads it.
     */
    public void doAction() {

        Log.d(this.TAG, "BUTTON TAP SOUND TRIGGERED");
        switch (mAction) {
            case playGame :
                playGame();
                break;
            case openGallery :
                openGallery();
                break;
            case playWebGame  :
                playWebGame();
                break;
            case openUrl       :
                openUrl();
                break;
            case openGameLink :
                openGameLink();
                break;
            case watchAd       :
                watchAd();
                break;
            case playVideo     :
                playVideo();
                break;
            case openChapterDetails :
                openChapterDetailsPage();
                break;
            case none          :
                Log.d(TAG, "Action of type NONE being performed");
                break;
            case purchaseChapter :
                purchaseChapter();
                break;
            case lockDialog :
                showLockDialog();
                break;
            case showGenre:
                showGenre();
                break;

            default: break;
        }
    }

    private void playGame() {
        Log.d(TAG, "Playing game with data: " + mData);
        // The "___" separator gives game name, links and mode. For example, "a___b___2" calls
        // onStartGame("a", "b", 2), "a___b" calls the two-argument form, and "a" gives ("a",
        // null). split drops trailing empty strings, so "a___b___" also takes the two-argument
        // branch. Four or more pieces fall to the last branch and lose everything after the name.
        String[] pieces = mData.split("___");
        if (pieces.length == 3){
            // Throws NumberFormatException if the third piece is not an integer.
            int mode = Integer.parseInt(pieces[2]);
            mListener.onStartGame(pieces[0], pieces[1], mode);
        }
        else if (pieces.length == 2) {
            mListener.onStartGame(pieces[0], pieces[1]);
        }
        else {
            mListener.onStartGame(pieces[0], null);
        }
    }

    private void openGallery() {
        Log.d(TAG, "Open gallery with data: " + mData);
        mListener.onOpenMenu(mData);
    }

    private void playWebGame() {
        Log.d(TAG, "Playing web game with data: " + mData);
        mListener.onPlayWebGame(mData);
    }

    private void openUrl() {
        Log.d(TAG, "Opening Url with data: " + mData);
        mListener.onOpenURL(mData);
    }

    private void openGameLink() {
        Log.d(TAG, "Opening game link with data: " + mData);
        mListener.onOpenGameLink(mData);
    }

    private void showGenre() {
        Log.d(TAG, "showGenre link with data: " + mData);
        mListener.onShowGenre(mData);
    }

    private void watchAd() {
        Log.d(TAG, "Watching ad with data: " + mData);
    }

    private void playVideo() {
        Log.d(TAG, "Playing video with data: " + mData);
        mListener.onPlayVideo(mData);
    }

    private void openChapterDetailsPage() {
        // mData must hold an integer, for example "3" becomes index 3; anything else throws
        // NumberFormatException.
        mListener.onOpenChapterDetailsPage(Integer.parseInt(mData));
    }

    private void purchaseChapter() {
        // Nothing is posted if no default notification center exists.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification;
            // With no extra data a bare PURCHASE_CHAPTER is sent; otherwise
            // PURCHASE_CHAPTER_PRODUCT carries the extra data as its payload.
            if(mExtraData == null)
                notification = NSNotification.notificationWithName("PURCHASE_CHAPTER", null);
            else
                notification = NSNotification.notificationWithName("PURCHASE_CHAPTER_PRODUCT", mExtraData);
            nc.postNotification(notification, 0l);
        }
    }

    private void showLockDialog(){
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            // Unlike purchaseChapter, there is one notification name here, and mExtraData is
            // passed even when it is null.
            NSNotification notification = NSNotification.notificationWithName("SHOW_LOCK_DIALOG", mExtraData);
            nc.postNotification(notification, 0l);
        }
    }

    public Object getExtraData() {
        return mExtraData;
    }

    public void setExtraData(Object mExtraData) {
        this.mExtraData = mExtraData;
    }
}
