package com.tordazo.side;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.ContextualFtueManager;
import com.tordazo.lifelinebase.FtueManager;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelineengine.PlayerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The first-time experience (FtueManager, ContextualFtueManager): the start asks ftue/completed; a new player
 * gets the contextual FTUE with the A/B group the server gives, a player whose FTUE the server has as
 * completed goes straight to the library.
 */
@RunWith(RobolectricTestRunner.class)
public class FtueTest {

    @Test
    public void aNewPlayerGetsTheContextualFtueAndAPlayerWhoCompletedItDoesNot() {
        DeviceHost host = Side.mainMenu();
        MainMenu first = Side.menu(host);
        int group = (int) (Long.parseLong(PlayerService.getInstance().getPlayerID()) % 2); // the stand-in's A/B split
        assertTrue(host.runUntil(10000, () -> ContextualFtueManager.getABTestResult(Side.app) == group));
        assertTrue(PlayerSettings.readBoolean(Side.app, "contextual_ftue_done", false));
        assertFalse(FtueManager.getInstance().isPlayerHasCompletedFtue());
        assertFalse(FtueManager.getInstance().isCompletedFtueFlagSet(Side.app));

        // The server records the FTUE as completed; the next start finds it there and keeps it on the device.
        FtueManager.getInstance().markCompletedOnServer(Side.app);
        host.run(2000);
        ContextualFtueManager.getInstance().resetFtueVariables(Side.app);
        host.launch(Side.app.getPackageManager().getLaunchIntentForPackage(Side.app.getPackageName()));
        assertTrue(host.runUntil(90000, () -> host.current() instanceof MainMenu && host.current() != first
                && host.find("Extras") != null));
        assertTrue(FtueManager.getInstance().isPlayerHasCompletedFtue());
        assertTrue(FtueManager.getInstance().isCompletedFtueFlagSet(Side.app));
        assertFalse(PlayerSettings.readBoolean(Side.app, "contextual_ftue_done", false));
        assertEquals(-1, ContextualFtueManager.getABTestResult(Side.app));
    }
}
