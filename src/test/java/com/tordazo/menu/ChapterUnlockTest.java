package com.tordazo.menu;

import android.view.View;
import android.widget.TextView;

import com.tordazo.lifelinebase.FreeChapterManager;
import com.tordazo.lifelinebase.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Unlocking a chapter from its row on the book page (ProductDetailsPage, opened from a carousel page): with coins, as a
 * free chapter or with a free credit, the coin popup when coins are short, and the messages when offline or refused;
 * each checked on screen and on the server stand-in. Signal (book 1): chapter 1 (101) free,
 * chapter 2 (102) 2 coins; Ember (book 2): chapter 1 (201) 3 coins; a new player has 10 coins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ChapterUnlockTest {
    private MenuRun run;

    @Before
    public void start() {
        run = new MenuRun();
        run.start();
    }

    @After
    public void close() {
        run.close();
    }

    /** Ember chapter 1 for 3 of the 10 coins: the confirm dialog, the chapter starts, the server debits and lists it. */
    @Test
    public void unlockWithCoinsDebitsThemAndStartsTheChapter() {
        run.openBook(1, "Ember");
        assertEquals("3", run.button(1));
        run.tapButton(1);
        run.tap(null, "Yes");
        run.assertChapterStarts(201);
        assertEquals(7, run.serverCoins());
        assertTrue(run.serverHasChapter(201));
    }

    /** Signal chapter 1 is free: FREE on its row, no dialog, no coins spent; chapter 2 stays locked. */
    @Test
    public void freeChapterUnlocksWithoutCoins() {
        run.openBook(0, "Signal");
        assertEquals("FREE", run.button(1));
        assertFalse(run.locked(1));
        assertTrue(run.locked(2));
        run.tapButton(1);
        run.assertChapterStarts(101);
        assertEquals(10, run.serverCoins());
        assertTrue(run.serverHasChapter(101));
    }

    /** With a free chapter credit (fetched when the player comes back), Ember chapter 1 is FREE and takes the credit, not coins. */
    @Test
    public void freeCreditUnlocksAPaidChapter() {
        run.serverBalances("{\"free_chapter_credits\": 1}");
        run.leaveAndComeBack();
        assertTrue(run.host.runUntil(20000, () -> FreeChapterManager.getInstance().getFreeChapterCredits() == 1));
        run.openBook(1, "Ember");
        assertEquals("FREE", run.button(1));
        run.tapButton(1);
        run.tap(null, "Yes");
        run.assertChapterStarts(201);
        assertEquals(10, run.serverCoins());
        assertTrue(run.serverHasChapter(201));
        FreeChapterManager.getInstance().fetchFreeChapterCredits(run.app);
        assertTrue(run.host.runUntil(20000, () -> FreeChapterManager.getInstance().getFreeChapterCredits() == 0));
    }

    private String hud(int id) {
        return ((TextView) run.menu().findViewById(id)).getText().toString();
    }

    /** With 1 coin (spent elsewhere, seen when the player comes back), Ember's 3 bring the coin popup: the three smallest coin packs. */
    @Test
    public void tooFewCoinsBringTheCoinPopupWithTheSmallestPacks() {
        run.serverBalances("{\"coins\": 1}");
        run.leaveAndComeBack();
        run.waitFor(run.menu().findViewById(R.id.menu_currency_frame), "1");
        run.openBook(1, "Ember");
        run.tapButton(1);
        View popup = run.waitFor(null, "Looks like you're a little low. Grab some extra coins!");
        assertEquals("3 17 36", hud(R.id.coin_package_1_amount_text) + " " + hud(R.id.coin_package_2_amount_text) + " " + hud(R.id.coin_package_3_amount_text));
        assertEquals("0.99 4.99 9.99", hud(R.id.coin_package_1_cost_text) + " " + hud(R.id.coin_package_2_cost_text) + " " + hud(R.id.coin_package_3_cost_text));
        run.png("coin-popup");
        run.menu().findViewById(R.id.crystal_hud_close_button).performClick();
        run.host.run(0);
        assertTrue(MenuRun.all(run.menu().getWindow().getDecorView(), R.id.coin_package_1).isEmpty());
        assertEquals(1, run.serverCoins());
        assertFalse(run.serverHasChapter(201));
    }

    /** Offline, a buy shows the connection dialog; online again, a buy the server refuses (the coins went elsewhere) shows the failure. */
    @Test
    public void offlineOrRefusedUnlockShowsTheCodesMessage() {
        run.openBook(1, "Ember");
        run.host.setOnline(false);
        run.tapButton(1);
        run.waitFor(null, "Connection Required");
        run.tap(null, "OK");
        run.host.setOnline(true);
        run.serverBalances("{\"coins\": 0}");
        run.tapButton(1);
        run.tap(null, "Yes");
        run.waitFor(null, "Unlock Failed");
        run.waitFor(null, "The chapter could not be unlocked. Please try again.");
        assertFalse(run.serverHasChapter(201));
    }
}
