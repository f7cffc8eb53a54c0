/*
 * Tests of the story engine's jobs, each starting from a new EngineManager and script bridge, a
 * host with bundles installed offline, and chapter 1 (ID 101) already started. Tests drive the
 * engine with waypoints and text inputs, then read em.sequence, the choice categories, checkpoints
 * and the story variables held in the bridge's game data JSON. Tests about saves run the host's
 * services to write them, then call freshEngine and startChapter again to read them back into a
 * new engine.
 */
package com.tordazo.lifelineengine;

import com.tordazo.lifelineengine.data.Category;
import com.tordazo.lifelineengine.data.Checkpoint;
import com.tordazo.lifelineengine.data.SequenceNode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One test per job of the story engine, through the app's own classes (EngineManager,
 * RhinoJSBridge, engine.js, StorySaverService, ContentManager) on the text book "signal".
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    private EngineHost host;
    private EngineManager em;

    @Before
    public void setUp() throws Exception {
        // Cleared before the host is built, so startChapter gets a new engine rather than the
        // previous test's.
        EngineHost.freshEngine();
        host = new EngineHost();
        em = host.startChapter(1, 101);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Throws on an empty sequence, since get(-1) is out of range.
     */
    private SequenceNode last() {
        return em.sequence.get(em.sequence.size() - 1);
    }

    private JSONObject story() throws Exception {
        // The full game data JSON holds script variables such as name, death and e_trust under
        // "story".
        return new JSONObject(em.jsBridge.getGameDataFull()).getJSONObject("story");
    }

    /** Start, name, first choice answered with go_north: the story waits at the ladder. */
    private void playToLadder() {
        // After these three steps the last node is the unanswered c_ladder choice.
        em.triggerWaypoint("Start");
        em.setTextInput("Kim", "got_name");
        em.triggerWaypoint("go_north", "1");
    }

    @Test
    public void startYieldsTheFirstNodesWithTheirDelays() {
        // Starting the chapter counted one first launch; no nodes exist until Start is triggered.
        assertEquals(1, host.firstLaunches);
        assertTrue(em.isEngineStarted());
        assertEquals(0, em.getSequence().size());

        // Taken before the trigger, so the first node's available time can be checked not to lie
        // before it.
        long before = System.currentTimeMillis();
        em.triggerWaypoint("Start");
        ArrayList<SequenceNode> s = em.sequence;

        assertEquals(4, s.size());
        assertEquals(SequenceNode.NodeTypeMusicStart, s.get(0).getType());
        assertEquals("storm", s.get(0).getProcessedValue());
        assertEquals("Hello? Is anyone on this channel?", s.get(1).getProcessedValue());
        assertEquals("ash", s.get(1).getStyle());
        assertTrue(s.get(0).getAvailableTime() >= before);
        // Available times are absolute timestamps: 1000 ms between the first two nodes and 3000 ms
        // between the next two.
        assertEquals(1000, s.get(1).getAvailableTime() - s.get(0).getAvailableTime());
        assertEquals(3000, s.get(2).getAvailableTime() - s.get(1).getAvailableTime());
        assertEquals(SequenceNode.NodeTypeTextInput, s.get(3).getType());
        assertEquals("got_name", s.get(3).getWaypoint());
        // The input node is waiting, so it has no input value yet.
        assertNull(s.get(3).getInputValue());
        // what the story screens read: the whole list, and a posted list re-read up to its size
        assertEquals(4, em.getSequence().size());
        // Reading a prefix of two nodes leaves em.sequence at its full size.
        assertEquals(2, em.getSequenceIndex(2).size());
        assertEquals(4, em.sequence.size());
    }

    @Test
    public void aTextInputReachesTheEngine() throws Exception {
        em.triggerWaypoint("Start");
        em.setTextInput("Kim", "got_name");

        // The answer is stored on the input node itself at index 3, and the reply follows at index
        // 4.
        assertEquals("Kim", em.sequence.get(3).getInputValue());
        assertEquals("Kim. Good. A real name helps.", em.sequence.get(4).getProcessedValue());
        // The name is also stored as the story variable "name".
        assertEquals("Kim", story().getString("name"));
        assertEquals(SequenceNode.NodeTypeChoice, last().getType());
    }

    @Test
    public void aChoiceLeadsToTheWaypointItsActionNames() {
        em.triggerWaypoint("Start");
        em.setTextInput("Kim", "got_name");
        SequenceNode choice = last();
        // A choice node's processed value is the key of its category in em.categories.
        Category category = em.categories.get(choice.getProcessedValue());
        assertEquals(3, category.array.length);
        assertEquals("go_north", category.getActionOne().identifier);
        assertEquals("Head north", category.getActionOne().shorter);
        assertTrue(category.getActionThree().shorter.startsWith("*")); // the premium answer

        int size = em.sequence.size();
        // A waypoint that is not among this choice's answers adds no nodes.
        em.triggerWaypoint("climb", "1"); // not an answer of this choice
        assertEquals(size, em.sequence.size());

        em.triggerWaypoint("go_north", "1");
        // The choice node was last before the answer, at index size - 1; it takes the answer's
        // identifier and the index string as passed.
        SequenceNode answered = em.sequence.get(size - 1);
        assertEquals("go_north", answered.getInputValue());
        assertEquals("1", answered.getChoiceIndex());
        assertEquals("North it is. Walking now.", em.sequence.get(size).getProcessedValue());
        // The reply text is at index size and a checkpoint node follows it.
        assertEquals(SequenceNode.NodeTypeCheckpoint, em.sequence.get(size + 1).getType());
        assertEquals("c_ladder", last().getProcessedValue());
        assertEquals(em.sequence.size(), em.getSequence().size());
    }

    @Test
    public void aLongDelayWaitsAndCollapses() {
        em.triggerWaypoint("Start");
        em.setTextInput("Kim", "got_name");
        // Answers with the second option, stay_put.
        em.triggerWaypoint("stay_put", "2");
        int back = -1;
        // Keeps the last index holding that text; if none does, back stays -1 and the next get
        // throws.
        for (int i = 0; i < em.sequence.size(); i++) {
            if ("I'm back. The wind dropped. Heading north.".equals(em.sequence.get(i).getProcessedValue())) back = i;
        }
        // A 90000 ms (90 s) wait comes before that node.
        assertEquals(90000, em.sequence.get(back).getAvailableTime() - em.sequence.get(back - 1).getAvailableTime());

        // each collapse makes the node waited for due now, and the nodes after it move up with it
        int collapses = 0;
        while (em.collapseLastDelay()) collapses++;
        // At least as many collapses as there are nodes before the one after the long wait.
        assertTrue(collapses >= back);
        long now = System.currentTimeMillis();
        // Once nothing is left to collapse, no node lies in the future.
        for (SequenceNode n : em.getSequence()) {
            assertTrue(n.getAvailableTime() <= now);
        }
    }

    @Test
    public void aCheckpointAndAMilestoneAreRecorded() {
        playToLadder();
        ArrayList<Checkpoint> checkpoints = em.getCheckpoints();
        // Start and north_path, the second with the title "The mast".
        assertEquals(2, checkpoints.size());
        assertEquals("Start", checkpoints.get(0).node);
        assertEquals("north_path", checkpoints.get(1).node);
        assertEquals("The mast", checkpoints.get(1).title);
        // getChapters begins with north_path, not with Start.
        assertEquals("north_path", em.getChapters().get(0));
        assertEquals("The mast", em.getAllCheckpoints().get(1).title);

        // The milestone is checked only after this save.
        em.save();
        assertEquals("Reached the mast", em.getAllMilestones().get("reached_mast"));
    }

    @Test
    public void rewindsToACheckpointAndToTheBeginningShortenTheSequence() throws Exception {
        playToLadder();
        // Climbing ends the story: a game-over node, with story variable death set to 1.
        em.triggerWaypoint("climb", "1");
        assertEquals(SequenceNode.NodeTypeGameOver, last().getType());
        assertEquals(1, story().getInt("death"));
        int atGameOver = em.sequence.size();

        // The sequence is cut back to the unanswered c_ladder choice; death is gone while the name
        // set earlier is kept.
        assertTrue(em.rewindToChapter("north_path"));
        ArrayList<SequenceNode> s = em.getSequence();
        assertTrue(s.size() < atGameOver);
        assertEquals("c_ladder", s.get(s.size() - 1).getProcessedValue());
        assertNull(s.get(s.size() - 1).getInputValue());
        assertFalse(story().has("death"));
        assertEquals("Kim", story().getString("name"));

        // Back to the four nodes Start produces, with the name variable gone.
        assertTrue(em.rewindToBeginning(true));
        assertEquals(4, em.getSequence().size());
        assertFalse(story().has("name"));
    }

    @Test
    public void aChoiceCanBeTakenBack() {
        playToLadder();
        em.triggerWaypoint("climb", "1");
        // After the climb answer the choice node is third from the end.
        SequenceNode choice = em.sequence.get(em.sequence.size() - 3);
        assertEquals("climb", choice.getInputValue());

        // The rewind key passed is the node's input value followed by its rewind key.
        assertTrue(em.rewindToChoice(choice.getInputValue() + choice.getRewindKey()));
        // The result is ignored; last() then reads em.sequence.
        em.getSequence();
        assertEquals("c_ladder", last().getProcessedValue());
        assertNull(last().getInputValue());
    }

    @Test
    public void gameOverIsSetAndReadBack() throws Exception {
        assertFalse(em.getGameOverState());
        em.setGameOverState(true);
        assertTrue(em.getGameOverState());
        assertTrue(em.jsBridge.getGameOverState());
        // Setting game over also writes the "rewind" player setting.
        assertTrue(PlayerSettings.readBoolean(host.app, "rewind", false));

        // Writes the saves before the engine is replaced, so the new one reads game over back from
        // them.
        host.runServices(em);
        EngineHost.freshEngine();
        em = host.startChapter(1, 101);
        assertTrue(em.getGameOverState());
    }

    @Test
    public void theEmailSignUpLeadsOnToTheChapterEnd() throws Exception {
        playToLadder();
        em.triggerWaypoint("wait_sun", "2");
        // The address typed into this input is kept as the story variable emailAddress in the save
        // data.
        em.setTextInput("kim@example.org", "confirm_email");
        assertEquals("kim@example.org", new JSONObject(em.getSaveData().gameData).getJSONObject("story").getString("emailAddress"));
        em.triggerWaypoint("send_email", "1");
        assertEquals("Sending...", last().getProcessedValue());

        // The success waypoint is triggered with triggerWaypointForce, not as the answer to a
        // choice.
        em.triggerWaypointForce("email_successful");
        assertEquals(SequenceNode.NodeTypeChapterEnd, last().getType());
        // The chapter end sets e_signal, and the closing text is the node before it.
        assertEquals(1, story().getInt("e_signal"));
        assertEquals("That's enough for tonight. Thank you, Kim.", em.sequence.get(em.sequence.size() - 2).getProcessedValue());
    }

    @Test
    public void aSaveLoadsBackIntoAFreshEngine() throws Exception {
        playToLadder();
        // The game speed is saved as well and checked after the reload.
        em.setGameSpeed("Fast");
        em.save(true);
        host.runServices(em);
        // The host is offline, so the save stays on the device.
        assertTrue(host.saveFile().exists());
        ArrayList<SequenceNode> saved = em.getSequence();

        EngineHost.freshEngine();
        int starts = host.engineStarts;
        em = host.startChapter(1, 101);
        // Exactly one new start from loading the save.
        assertEquals(starts + 1, host.engineStarts);
        ArrayList<SequenceNode> loaded = em.getSequence();
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.get(i).getType(), loaded.get(i).getType());
            assertEquals(saved.get(i).getProcessedValue(), loaded.get(i).getProcessedValue());
            assertEquals(saved.get(i).getInputValue(), loaded.get(i).getInputValue());
            // Available times come back equal, so the absolute timestamps are saved as they were.
            assertEquals(saved.get(i).getAvailableTime(), loaded.get(i).getAvailableTime());
        }
        assertEquals("Fast", em.getGameSpeed());
        // the story goes on from where it was saved
        em.triggerWaypoint("wait_sun", "2");
        assertEquals(SequenceNode.NodeTypeTextInput, last().getType());
    }

    @Test
    public void theNextChapterReadsItsOwnBundleAndCarriesVariables() throws Exception {
        em.triggerWaypoint("Start");
        em.setTextInput("Kim", "got_name");
        // The third answer, map_check, sets e_trust to 1.
        em.triggerWaypoint("map_check", "3");
        assertEquals(1, story().getInt("e_trust"));
        host.runServices(em); // the chapter's last saves are written before the next chapter opens

        EngineHost.freshEngine();
        em = host.startChapter(2, 102);
        em.setGameDataVariable("e_trust", 1); // what SplashActivity carries over from chapter 1
        em.triggerWaypoint("Start");
        // Chapter 2's text comes from its own bundle; the second line is checked with e_trust set
        // to 1.
        assertEquals("It's Ash again. New day, same station.", em.sequence.get(0).getProcessedValue());
        assertEquals("You were right about that ridge path.", em.sequence.get(1).getProcessedValue());
        assertEquals("c_day", last().getProcessedValue());
    }
}
