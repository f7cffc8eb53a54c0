/*
 * Tests the account menu opened from the home screen's Profile button, starting from the signed-in
 * main menu that MenusHost sets up. Each test reaches the menu through openAccount and taps its
 * entries with tapInMenu. Results are checked in several places: the app's singletons
 * (PlayerService, AudioEngine), Robolectric's toast, dialog and clipboard shadows, the host's list
 * of screens, and the file cache. Sign-out installs a delegate first, so the test survives the
 * logout and can sign back in.
 */
package com.tordazo.menus;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bigfishgames.bfglib.bfgreporting.bfgRave;
import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.model.LifelineRaveDelegate;
import com.tordazo.lifelineengine.FileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The account menu (Profile jump button): sign out and in, settings, player id, credits, links, restore purchases, cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AccountMenuTest extends MenusHost {

    /** The app's Rave delegate, up to its logout callback: that one restarts the process with System.exit. */
    private static class StopsAtLogout extends LifelineRaveDelegate {
        /**
         * Starts false and is set only by the logout callback; signOutThenIn polls it through
         * host.runUntil after confirming OK.
         */
        boolean loggedOut;

        StopsAtLogout(MainMenu menu) {
            super(menu);
        }

        /**
         * Leaves out the super call, so the flag is the callback's only effect and the test
         * process keeps running.
         */
        @Override
        public void bfgRaveUserDidLogout() {
            loggedOut = true;
        }
    }

    /**
     * Goes through Home first, so Profile is tapped from the home screen even after an earlier
     * step changed what is shown; either tap failing within 5000 ms fails the test.
     */
    private void openAccount() {
        assertTrue(host.tap("Home", 5000));
        assertTrue(host.tap("Profile", 5000));
    }

    @Test
    public void signOutThenIn() {
        StopsAtLogout delegate = new StopsAtLogout(menu);
        // Must be installed before the tap, or the logout would reach the app's own delegate.
        bfgRave.sharedInstance().setDelegate(delegate);
        openAccount();
        tapInMenu("Log Out");
        assertNotNull(host.find("Are you sure you want to log out?"));
        assertTrue(host.tap("OK", 5000));
        assertTrue("Rave delegate told", host.runUntil(5000, () -> delegate.loggedOut));
        // isAuthenticated returns an int: 0 after logout here, and 1 after Log In below.
        assertEquals(0, PlayerService.getInstance().isAuthenticated());

        openAccount();
        tapInMenu("Log In");
        assertEquals(1, PlayerService.getInstance().isAuthenticated());
        openAccount();
        // The menu is reopened because the label is read when it opens; after signing in, the
        // entry reads Log Out again.
        assertNotNull(DeviceHost.findText(overlay(), "Log Out"));
    }

    @Test
    public void settingsPlayerIdCreditsAndLinks() {
        openAccount();
        tapInMenu("Music");
        tapInMenu("Sound");
        // Both start on, so one tap each turns them off; the second Music tap turns music back on
        // and leaves sound off.
        assertFalse(AudioEngine.musicEnabled(menu));
        assertFalse(AudioEngine.soundEffectsEnabled(menu));
        tapInMenu("Music");
        assertTrue(AudioEngine.musicEnabled(menu));

        String shown = text(R.id.player_id_text);
        assertEquals(PlayerService.getInstance().getPlayerID(), shown);
        tapInMenu("Copy ID");
        ClipboardManager clipboard = (ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copies the id shown", shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to Clipboard!", ShadowToast.getTextOfLatestToast());

        tapInMenu("Credits");
        Dialog credits = ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        assertEquals("Credits\nPlaceholder credits text.",
                ((TextView) credits.findViewById(R.id.credits_text_view)).getText().toString().trim());
        credits.findViewById(R.id.close_credits).performClick();
        // Runs the posted work so the dismiss takes effect before isShowing is checked.
        host.run(0);
        assertFalse(credits.isShowing());

        tapInMenu("FAQ");
        tapInMenu("Terms of Service");
        tapInMenu("Privacy Policy");
        overlay().findViewById(R.id.twitter).performClick();
        host.run(0);
        // The host records each link as a VIEW hand-off to another app in host.screens; the loop
        // checks that all four pages were sent.
        for (String page : new String[] {"support", "terms", "privacy", "twitter"}) {
            assertTrue(page, host.screens.contains("another app: android.intent.action.VIEW https://www.example.com/" + page));
        }
    }

    @Test
    public void restorePurchasesAndClearCache() throws Exception {
        // Recorded before the restore, so the check at the end proves the refused receipt paid
        // nothing.
        int coins = player().getCoins();
        // Left by an earlier run: a store purchase whose receipt the server refused (the billing stand-in itself never pays).
        String body = "{\"productID\":\"coins_3\",\"receipt\":{\"orderId\":\"order-1\"},\"signature\":\"sig\"}";
        // Stored as the JSON of a one-element list of purchase bodies, the form the restore reads
        // back.
        FileCache.writeObject(menu, "incomplete_purchases.json", new Gson().toJson(Collections.singletonList(body)));

        openAccount();
        tapInMenu("Restore Purchases");
        assertEquals("Purchases Restored!", ShadowToast.getTextOfLatestToast());
        // Polls because the repost is asynchronous; the order staying in the file shows that the
        // refusal kept the purchase.
        assertTrue("posted again, refused again, kept", host.runUntil(5000, () -> incomplete().contains("order-1")));
        assertEquals(coins, player().getCoins());

        File unzipped = new File(menu.getCacheDir(), "ll_unzipped/book");
        assertTrue(unzipped.mkdirs());
        tapInMenu("Clear Cache");
        assertTrue(host.tap("OK", 5000));
        // Checks the parent ll_unzipped, so the whole folder must be gone, not only book.
        assertFalse(unzipped.getParentFile().exists());
        assertEquals("Cache Cleared!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns "" on any read failure, so runUntil keeps polling instead of throwing; "" never
     * contains the order id.
     */
    private String incomplete() {
        try {
            return (String) FileCache.readObject(menu, "incomplete_purchases.json");
        } catch (Exception none) {
            return "";
        }
    }
}
