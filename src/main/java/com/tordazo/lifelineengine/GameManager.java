package com.tordazo.lifelineengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Which game book and chapter is being played, and on which screen the player is.
 */
public class GameManager {
    public static final String WHITEOUT1 = "whiteout1";
    public static final String WHITEOUT2 = "whiteout2";
    public static final String SILENT_NIGHT = "silent_night";
    public static final String CHAPTER_2 = "2";
    public static final String CHAPTER_3 = "3";
    public static final String CHAPTER_4 = "4";
    public static final String WHITEOUT1_1 = createGameChapterKey(WHITEOUT1, "1");
    public static final String WHITEOUT2_1 = createGameChapterKey(WHITEOUT2, "1");
    public static final String SILENT_NIGHT_1 = createGameChapterKey(SILENT_NIGHT, "1");

    public static final String LIBRARY_SPLASH = "library_splash";
    public static final String MAIN_MENU = "main_menu";
    public static final String TEXT_GAME = "text_game";
    public static final String GRAPHIC_GAME = "graphic_game";

    private static final GameManager instance = new GameManager();

    private String game;
    private String chapter;
    private String tempGame;
    private int chapterID = -1;
    private String currentGameScreen = "";

    public static GameManager getInstance() {
        return instance;
    }

    /**
     * "name___index", the key of a chapter everywhere (bundles, saves, engine).
     */
    public static String createGameChapterKey(String game, String chapter) {
        return game + "___" + chapter;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void setGame(String game, String chapter) {
        this.game = game;
        this.chapter = chapter;
    }

    public void setGame(String game) {
        this.game = game;
    }

    /**
     * The game whose look is shown: a temporary stand-in game when one is set, else the game.
     */
    public String getGame() {
        return tempGame != null ? tempGame : game;
    }

    /**
     * With ignoreTempGame true, the game being played whatever look is shown.
     */
    public String getGame(boolean ignoreTempGame) {
        return ignoreTempGame ? game : getGame();
    }

    public void setTempGame(String tempGame) {
        this.tempGame = tempGame;
    }

    /**
     * The chapter index as text; null before a chapter is chosen.
     */
    public String getCurrentChapter() {
        return chapter;
    }

    /**
     * The chapter index as a number; a chapter that is not set counts as the first.
     */
    public Integer getCurrentChapterInteger() {
        try {
            return chapter == null ? 1 : Integer.parseInt(chapter);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public String getGameChapterKey() {
        return game == null ? null : createGameChapterKey(game, chapter == null ? "1" : chapter);
    }

    public Integer getCurrentChapterID() {
        return chapterID;
    }

    public void setCurrentChapterID(int chapterID) {
        this.chapterID = chapterID;
    }

    public String getCurrentGameScreen() {
        return currentGameScreen;
    }

    public void setCurrentGameScreen(String screen) {
        currentGameScreen = screen;
    }

    /**
     * Whether long waits of a paid chapter offer the ad skip too (free chapters always do). No game
     * book carries such a flag in this version's data, so none does.
     */
    public boolean isGameAdSkippable() {
        return false;
    }
}
