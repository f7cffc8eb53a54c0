/*
 * Drives the store menu drawn over the main menu that MenusHost opens before each test. Each test
 * reads the player's balance first, taps through the store's dialogs, and polls with runUntil
 * until the Player model and then the menu's currency labels show the expected amounts. The first
 * test covers a coin pack the billing flow refuses, a crystal pack paid in coins, a pack the
 * remaining coins cannot cover, and reopening the store while offline. The second test repeats the
 * rewarded ad until the daily limit removes its button.
 */
package com.tordazo.menus;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The store (Store jump button): coin packs through the billing stand-in, crystal packs for coins, the rewarded ad and its crystals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StoreMenuTest extends MenusHost {

    @Test
    public void coinsFailUnpaidCrystalsAreBoughtWithCoins() {
        // The expected values are relative to these starting balances. With the 10 starting coins
        // implied at the Heap check, buying Pile leaves 10 - 5 = 5 coins.
        int coins = player().getCoins(), crystals = player().getCrystals();
        assertTrue(host.tap("Store", 5000));
        tapInMenu("Pouch of Coins");
        assertNotNull(host.find("Buy Pouch of Coins for 0.99?"));
        assertTrue(host.tap("YES!", 5000));
        assertNotNull("billing answers unpaid", host.find("The purchase could not be completed. Please try again."));
        assertTrue(host.tap("OK", 5000));
        // Once the failure is dismissed, the loading bar must be hidden again, so a refused
        // purchase does not leave the menu looking busy.
        assertFalse("loading hidden", menu.findViewById(R.id.main_menu_progress_bar).isShown());

        tapInMenu("Pile of Crystals");
        assertNotNull(host.find("Get Pile of Crystals for 5 coins?"));
        assertTrue(host.tap("YES!", 5000));
        // The model and the labels are checked in two separate waits, so a failure shows which of
        // them did not update.
        assertTrue("server debits 5 coins, adds 55 crystals",
                host.runUntil(10000, () -> player().getCoins() == coins - 5 && player().getCrystals() == crystals + 55));
        assertTrue(host.runUntil(3000, () -> text(R.id.menu_currency1_text).equals("" + (coins - 5))
                && text(R.id.menu_currency2_text).equals("" + (crystals + 55))));

        // Heap costs 10 coins and only coins - 5 are left (5 from a start of 10), so the refusal
        // dialog comes up instead of a confirmation.
        tapInMenu("Heap of Crystals");
        assertNotNull("10 coins needed, 5 left", host.find("You do not have enough coins."));
        assertTrue(host.tap("OK", 5000));

        assertTrue(host.tap("Home", 5000));
        // The store is closed before going offline, so reopening it runs the connection check
        // again; the unchanged balance shows nothing further was charged.
        host.setOnline(false);
        assertTrue(host.tap("Store", 5000));
        assertNotNull(host.find("An internet connection is required. Please connect and try again."));
        assertEquals(coins - 5, player().getCoins());
    }

    @Test
    public void rewardedAdThreeTimesADay() {
        int crystals = player().getCrystals();
        // The store is reopened from Home on every pass, so the limit holds across separate
        // openings, not just within one.
        for (int i = 0; i < 3; i++) {
            assertTrue(host.tap("Store", 5000));
            tapInMenu("Watch a video");
            assertTrue("ad " + i, host.runUntil(5000, () -> host.find("Thanks for watching! You earned 2 crystals.") != null));
            assertTrue(host.tap("Awesome", 5000));
            // The label grows by 2 crystals per ad. Starting from 20, the expected labels are
            // "22", "24" and "26" for i = 0, 1 and 2.
            String earned = "" + (crystals + 2 * (i + 1));
            assertTrue("crystals after ad " + i, host.runUntil(5000, () -> text(R.id.menu_currency2_text).equals(earned)));
            assertTrue(host.tap("Home", 5000));
        }
        assertTrue(host.tap("Store", 5000));
        // This waits for the store's content to render before checking for absence; otherwise the
        // null check could pass only because nothing was drawn yet.
        assertTrue(host.runUntil(5000, () -> DeviceHost.findText(overlay(), "Coins") != null));
        assertNull("no fourth ad today", DeviceHost.findText(overlay(), "Watch a video"));
    }
}
