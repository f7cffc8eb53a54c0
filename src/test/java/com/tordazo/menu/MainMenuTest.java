package com.tordazo.menu;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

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
import static org.junit.Assert.assertTrue;

/**
 * The main menu's home screen as the launcher brings a new player to it: the server's grid (an advancing carousel and
 * rows of items with their costs), the coin and crystal counters, the continue-playing row and the refresh when the
 * player comes back, and the bottom jump menu opening each of its screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainMenuTest {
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

    private String text(int id) {
        return ((TextView) run.menu().findViewById(id)).getText().toString();
    }

    private View featured() {
        return run.menu().findViewById(R.id.featured_menu);
    }

    /** grid/: a two-page carousel that moves on by itself, the rows with their titles and costs; 10 coins, 20 crystals. */
    @Test
    public void homeScreenShowsTheServersGridAndThePlayersCounters() {
        assertTrue(run.host.runUntil(5000, () -> text(R.id.menu_currency1_text).equals("10") && text(R.id.menu_currency2_text).equals("20")));
        assertTrue(run.texts(featured()), run.texts(featured()).contains(
                "Start Reading | FREE | Signal | Chapter 1 | 2 | Signal | Chapter 2 | 3 | Ember | Chapter 1 | Discover | Mysteries | Genre | About | On the web"));
        assertEquals(View.GONE, run.menu().findViewById(R.id.continue_banner).getVisibility());
        ViewPager pager = run.menu().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        int first = pager.getCurrentItem();
        run.png("home");
        assertTrue("the carousel moves on", run.host.runUntil(8000, () -> pager.getCurrentItem() != first));
    }

    /** Coins given and a chapter saved elsewhere show when the player comes back: the counter and the continue-playing row. */
    @Test
    public void comingBackRefreshesCountersAndContinuePlaying() {
        run.serverBalances("{\"coins\": 25}");
        run.serverSetUp("save/save", "{\"playerID\": \"" + PlayerService.getInstance().getRaveID() + "\", \"chapterKey\": \"signal___1\", \"data\": \"x\"}");
        run.leaveAndComeBack();
        run.waitFor(run.menu().findViewById(R.id.menu_currency_frame), "25");
        View recent = run.menu().findViewById(R.id.recent_games_layout);
        assertTrue(run.host.runUntil(10000, () -> recent.isShown() && run.texts(recent).equals("| Signal | Chapter 1")));
        assertEquals("Continue Playing", text(R.id.app_continuetoolbar_textview));
        run.png("home-continue");
    }

    /** Each jump button opens its screen over the home screen (the store, freebies, account menus), Share its dialog; Home closes them. */
    @Test
    public void jumpMenuOpensEachScreen() {
        View jump = run.menu().findViewById(R.id.jump_menu);
        run.tap(jump, "Store");
        assertTrue(run.host.runUntil(5000, () -> !MenuRun.all(run.overlay(), R.id.coin_row1).isEmpty()));
        run.tap(jump, "Freebies");
        assertTrue(run.host.runUntil(5000, () -> !MenuRun.all(run.overlay(), R.id.freebie_chapter_row).isEmpty()
                && MenuRun.all(run.overlay(), R.id.coin_row1).isEmpty()));
        run.tap(jump, "Profile");
        assertTrue(run.host.runUntil(5000, () -> !MenuRun.all(run.overlay(), R.id.sign_in_button).isEmpty()
                && MenuRun.all(run.overlay(), R.id.freebie_chapter_row).isEmpty()));
        run.tap(jump, "Home");
        assertTrue(run.host.runUntil(5000, () -> run.texts(run.overlay()).isEmpty() && featured().isShown()));
        run.tap(jump, "Share");
        run.waitFor(null, "Other");
    }
}
