package com.tordazo.lifelinebase;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.bigfishgames.bfglib.bfgreporting.bfgRave;
import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.model.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The manifest's launcher as a user starts it: to the main menu, or to the connection dialog when offline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceHost host = new DeviceHost();

    private Activity launch() {
        return host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    @Test
    public void aNewPlayerReachesTheMainMenuWithTheFeaturedGridAndTheirCurrencies() {
        long start = System.currentTimeMillis();
        launch();
        // Waiting for the crystal count, not just the menu, ensures the player's currencies have
        // arrived; the extra 500 ms lets the screen settle.
        assertTrue(host.runUntil(60000, () -> host.current() instanceof MainMenu && "20".equals(text(R.id.menu_currency2_text))));
        host.run(500);

        // signed in as a new player: the stand-in's starting coins and crystals, on screen
        Player player = PlayerService.getInstance().getCurrentPlayer();
        assertEquals(bfgRave.sharedInstance().currentRaveId(), player.getRaveID());
        // isAuthenticated returns an int, and 1 means signed in.
        assertEquals(1, PlayerService.getInstance().isAuthenticated());
        assertEquals(10, player.getCoins());
        assertEquals(20, player.getCrystals());
        assertEquals("10", text(R.id.menu_currency1_text));
        assertEquals("20", text(R.id.menu_currency2_text));
        // the featured grid: its row of chapters
        assertNotNull(host.find("Start Reading"));
        assertNotNull(host.find("Chapter 2"));
        assertNotNull(host.find("Ember"));
        // Screens are saved as their count plus the activity's name, so the newest main menu image
        // is checked.
        File png = new File("target/screens/" + host.screens.size() + "-MainMenu.png");
        // The one-second margin allows for coarse file times.
        assertTrue(png.lastModified() >= start - 1000); // saved by this run
    }

    @Test
    public void offlineTheLauncherAsksForAConnectionAndTryAgainRetries() {
        // Set before the launch so the very first screen already sees no network.
        host.setOnline(false);
        Activity first = launch();
        assertNotNull(host.find("Connection Required"));
        assertTrue(host.tap("Try Again", 1000));
        // Try Again starts a new activity rather than reusing the first one.
        assertNotSame(first, host.current()); // started over, and still offline
        assertNotNull(host.find("Connection Required"));

        host.setOnline(true);
        // With the network back, the same button leads on to the main menu.
        assertTrue(host.tap("Try Again", 1000));
        assertTrue(host.runUntil(60000, () -> host.current() instanceof MainMenu));
    }
}
