package com.tordazo.menu;

import android.view.View;
import android.widget.ImageView;

import com.tordazo.lifelinebase.LibraryManager;
import com.tordazo.lifelinebase.PlayerService;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * The book page (ProductDetailsPage) the main menu opens from a carousel page: the chapter rows in their states as the
 * player goes on, with the achievements count, and replaying a finished chapter. Signal (book 1): chapter 1 (101) free,
 * chapter 2 (102) 2 coins; a replay costs 1 coin; a new player has 10 coins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BookPageTest {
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

    private String achievements(int index) {
        return ((android.widget.TextView) run.row(index).findViewById(R.id.chapter_achievements)).getText().toString();
    }

    private int buttonIcon(int index) {
        ImageView icon = run.row(index).findViewById(R.id.chapter_button_icon);
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /** Chapter 1 finished on the server (with one achievement), seen when the player comes back to the menu. */
    private void finishChapterOne() {
        run.serverSetUp("library/", "{\"chapter_id\": 101}");
        run.serverSetUp("library/completed/", "{\"chapter_id\": 101, \"completed\": true}");
        run.serverSetUp("achievements/", "{\"chapterID\": 101, \"achievementID\": \"first\", \"node\": \"Start\", \"playsNeeded\": 1}");
        run.leaveAndComeBack();
        assertTrue(run.host.runUntil(20000, () -> LibraryManager.getInstance().isCompleted(101)));
    }

    /** Signal's rows each time the page opens: a new player; both chapters owned, chapter 1 unfinished; chapter 1 finished. */
    @Test
    public void chapterRowsFollowThePlayersProgress() {
        run.openBook(0, "Signal");
        assertEquals("FREE", run.button(1));
        assertFalse(run.locked(1));
        assertEquals("2", run.button(2));
        assertTrue(run.locked(2));
        assertEquals("Achievements: 0 / 7", achievements(1));

        run.tap(run.menu().findViewById(R.id.jump_menu), "Home");
        run.serverSetUp("library/", "{\"chapter_id\": 101}");
        run.serverSetUp("library/", "{\"chapter_id\": 102}");
        run.leaveAndComeBack();
        run.openBook(0, "Signal");
        assertEquals("PLAY", run.button(1));
        assertEquals(R.drawable.icon_play_light, buttonIcon(1));
        assertEquals("PLAY", run.button(2));
        run.tapButton(2);
        run.waitFor(null, "This chapter is locked.");
        run.tap(null, "OK");

        run.tap(run.menu().findViewById(R.id.jump_menu), "Home");
        finishChapterOne();
        run.openBook(0, "Signal");
        assertEquals("1", run.button(1));
        assertEquals(R.drawable.icon_replay_light, buttonIcon(1));
        assertEquals("Achievements: 1 / 7", achievements(1));
        assertEquals("PLAY", run.button(2));
        run.overlay().findViewById(R.id.scroll_view).scrollTo(0, 10000);
        run.png("book-signal-rows");
    }

    /** The page's own play button buys the book's current chapter, also when the page is opened a second time. */
    @Test
    public void playButtonOfAReopenedPageUnlocksTheCurrentChapter() {
        run.openBook(1, "Ember");
        run.tap(run.menu().findViewById(R.id.jump_menu), "Home");
        run.openBook(1, "Ember");
        run.tap(run.overlay(), "Play");
        run.tap(null, "Yes");
        assertTrue(run.texts(run.overlay()), run.host.runUntil(20000, () -> run.button(1).equals("PLAY")));
        assertEquals(View.GONE, run.menu().findViewById(R.id.main_menu_progress_bar).getVisibility());
        assertEquals(7, run.serverCoins());
    }

    /** A finished chapter's replay: the dialog, 1 coin on the server, the row turns to PLAY, which starts it again. */
    @Test
    public void replayChargesItsCostAndPlaysTheChapterAgain() {
        finishChapterOne();
        run.openBook(0, "Signal");
        run.tapButton(1);
        run.tap(null, "Replay");
        assertTrue(run.host.runUntil(20000, () -> run.button(1).equals("PLAY")));
        assertEquals(9, run.serverCoins());
        assertEquals(1, PlayerService.getInstance().getCurrentPlayer().getNumReplays());
        run.tapButton(1);
        run.assertChapterStarts(101);
    }
}
