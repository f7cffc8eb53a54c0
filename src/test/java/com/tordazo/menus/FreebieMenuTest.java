/*
 * Tests the Freebies jump button first offline, where only the connection message shows and OK
 * closes it, and then online. Online, opening the menu clears its badge and the freebie count
 * reads "0". Tapping the free chapter then starts it without spending coins. The library is
 * fetched from the server afterwards to show that the unlock was recorded there.
 */
package com.tordazo.menus;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.LibraryManager;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.dialogs.FreebieMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The freebies menu (Freebies jump button): a free chapter is unlocked without coins and starts; offline, the code's message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FreebieMenuTest extends MenusHost {

    /**
     * Checked to be absent before the tap and present after the fetch.
     */
    private static final int FREE_CHAPTER = 101; // Signal, chapter 1 (stubs/server/data/catalog.json)

    @Test
    public void freeChapterUnlocksWithoutCoinsAndPlays() {
        int coins = player().getCoins();
        host.setOnline(false);
        assertTrue(host.tap("Freebies", 5000));
        assertNotNull(host.find("An internet connection is required. Please connect and try again."));
        assertTrue(host.tap("OK", 5000));
        host.setOnline(true);

        // The badge must be showing before opening, or the cleared check below would prove
        // nothing.
        assertTrue(menu.findViewById(R.id.freebies_badge).isShown());
        assertTrue(host.tap("Freebies", 5000));
        assertNotNull(DeviceHost.findText(overlay(), "Free Chapters"));
        assertFalse("badge cleared", menu.findViewById(R.id.freebies_badge).isShown());
        assertEquals("0", FreebieMenu.getFreebieCount(menu));
        assertFalse(LibraryManager.getInstance().isInLibrary(FREE_CHAPTER));

        tapInMenu("Signal");
        // Any activity other than MainMenu in front counts as the chapter starting, within 15
        // seconds.
        assertTrue("chapter starts", host.runUntil(15000, () -> !(host.current() instanceof MainMenu)));
        // Asked for explicitly, with the chapter's activity as context; the unlock is then awaited
        // from the server's copy.
        LibraryManager.getInstance().fetchLibrary(host.current());
        assertTrue("in the server's library", host.runUntil(5000, () -> LibraryManager.getInstance().isInLibrary(FREE_CHAPTER)));
        assertEquals("no coins spent", coins, player().getCoins());
    }
}
