/*
 * Plays Signal's first chapter at fast speed and checks its messages, the name typed into the
 * story, the spinner, a choice and the saves on the device and the server. A second test lowers
 * the new player's crystals on the server, then buys a premium choice through the crystal HUD and
 * checks the counts the server ends with. The server helper sends the app's own requests, so each
 * check sees the same player as the app.
 */
package com.tordazo.story;

import com.android.volley.Request;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.PremiumChoiceManager;
import com.tordazo.lifelinebase.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Playing chapter 1 of the text book: messages in their time, titles, the text input, choices and saves; a premium choice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TextStoryTest extends TextStoryHost {

    @Test
    public void messagesTextInputChoiceAndSaves() throws Exception {
        startSignal();
        assertTrue(waitFor("Hello? Is anyone on this channel?"));
        assertNotNull("speaker title", host.find("Ash"));
        assertTrue(host.runUntil(15000, () -> host.type("Kim")));
        // Checked within 5 s of typing, before the reply replaces the spinner as the last row.
        assertTrue("spinner while the next message is near", host.runUntil(5000, () -> lastRowType() == 10));
        assertTrue("the name in the story", waitFor("Kim. Good. A real name helps."));

        assertTrue(host.tap("Head north", 15000));
        assertTrue("past choice", waitFor("Head north, to the mast."));
        assertNotNull("player title", host.find("You"));
        // Once Head north is chosen, the other option is gone and the choice shows under the
        // player's title.
        assertNull(host.find("Stay put"));
        assertTrue(waitFor("North it is. Walking now."));

        // The device save is named from the chapter bundle and the player id and ends in
        // _save.bin, the ending OpenChapterTest deletes.
        File save = new File(app.getFilesDir(), "signal___1_" + PlayerService.getInstance().getPlayerID() + "_save.bin");
        assertTrue("device save", host.runUntil(5000, save::exists));
        String raveID = PlayerService.getInstance().getRaveID();
        // The save timestamp request is keyed by the rave id and the chapter bundle, and its reply
        // must contain a timestamp field.
        assertTrue("server save", new JSONObject(server(Request.Method.GET, "save/timestamp/" + raveID + "/signal___1", null)).has("timestamp"));
    }

    /** Too few crystals: the crystal HUD sells some for a coin, then the choice is paid and played. */
    @Test
    public void premiumChoicePaidInCrystals() throws Exception {
        startSignal();
        // 16 of the new player's 20 crystals spent on rewinds
        server(Request.Method.POST, "purchases/rewind/", new JSONObject("{\"chapterID\": 101, \"waypointCount\": 8}"));
        PlayerService.getInstance().updatePlayerInfo(app);
        // updatePlayerInfo completes asynchronously, so the local count is polled until it reads
        // 20 - 16 = 4, one short of the choice's 5.
        assertTrue(host.runUntil(10000, () -> PlayerService.getInstance().getCurrentPlayer().getCrystals() == 4));
        assertTrue(host.runUntil(15000, () -> host.type("Kim")));
        assertTrue(host.tap("Check the map", 15000));
        assertTrue(host.runUntil(5000, () -> host.find("Unlock this choice for 5 crystals?") != null));
        assertTrue(host.tap("OK", 5000));
        assertTrue("crystal HUD", waitFor("Not enough crystals! You need 5 crystals."));
        // After coin_package_1 is bought, the choice is paid and played with no further tap.
        tapView(R.id.coin_package_1);
        assertTrue("choice played", waitFor("The map shows a ridge path with shelter. Smart."));
        assertNotNull(host.find("Check the map first."));
        assertNull(host.find("Not enough crystals! You need 5 crystals."));
        assertTrue(PremiumChoiceManager.getInstance().alreadyPurchased("map_check"));
        JSONObject player = new JSONObject(server(Request.Method.GET, "player/", null)).getJSONObject("player_data");
        // 20 at the start, minus 16 for rewinds, plus 10 bought, minus 5 for the choice, gives 9
        // crystals. Coins go from 10 to 9 for the one package.
        assertEquals(20 - 16 + 10 - 5, player.getInt("crystals"));
        assertEquals(10 - 1, player.getInt("coins"));
    }
}
