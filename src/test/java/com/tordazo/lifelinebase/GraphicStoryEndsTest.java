package com.tordazo.lifelinebase;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.utils.CheckpointHudHelper;
import com.tordazo.lifelineengine.EngineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The image chapter's checkpoints, milestone, game over and end; its menu, its rewinds and leaving for the library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GraphicStoryEndsTest extends GraphicStoryPlay {

    /**
     * A checkpoint shows its frame and the HUD, a milestone its toast; a game over offers the rewinds, and the rewind to the
     * checkpoint reopens the screen there; the chapter's end offers its summary.
     */
    @Test
    public void checkpointMilestoneGameOverRewindAndEnd() {
        openEmber();
        playToFirstChoice();
        choose("Take the forest trail", "Brave. Into the trees, then.");
        final View frame = story().findViewById(R.id.checkpoint_reached);
        final boolean[] framed = new boolean[1];
        frame.getViewTreeObserver().addOnGlobalLayoutListener(() -> framed[0] |= frame.getVisibility() == View.VISIBLE);
        next("Stay close. Something moves between the trees.");
        assertTrue("the checkpoint frame", framed[0]);
        assertEquals(CheckpointHudHelper.CheckpointHudState.SHOWN, CheckpointHudHelper.getState());
        assertEquals("Start and the forest, each with its segment", 4,
                ((RecyclerView) story().findViewById(R.id.checkpoint_recycler_view)).getAdapter().getItemCount());
        assertEquals("The forest", EngineManager.getInstance(app).getLatestCheckpoint().title);

        next("Who walks my forest at night?");
        next("We mean no harm. We only need fire.");
        next("Then answer me, Ash: will you guard the flame?");
        assertEquals("Met the keeper of the forest", DeviceHost.texts(ShadowToast.getLatestToast().getView()).replace("| ", "").trim());
        assertTrue(AchievementManager.getInstance().achievementForNodeExists("forest"));

        choose("Not my problem", "Then the dark takes you.");
        next("The fire goes out.");
        GraphicStoryActivity dead = story();
        choose("Rewind to the last checkpoint", "Stay close. Something moves between the trees.");
        assertNotSame("recreated", dead, story());
        assertEquals("{zone1=mira:null:null, zone2=oren:scared:null}", avatars().toString());

        next("Who walks my forest at night?");
        next("We mean no harm. We only need fire.");
        next("Then answer me, Ash: will you guard the flame?");
        choose("I will guard it", "Thank you, Ash. Let's light the beacon.");
        next("End of chapter.");
        choose("See the summary", "Congratulations!\nCHAPTER COMPLETE!");
    }

    /**
     * Back and the menu button open the checkpoint menu; replaying from the start goes through the splash screen to the
     * first line; the library button leads back to the main menu.
     */
    @Test
    public void theMenuReplaysFromTheStartAndTheLibraryButtonLeaves() {
        GraphicStoryActivity first = openEmber();
        next("Night falls over the camp. The fire is almost out.");
        host.back();
        assertTrue(shows("Replay Chapter"));
        host.back();
        assertTrue(shows(NEXT));
        assertTrue(host.tap("Menu", 5000));
        assertTrue(host.tap("Replay Chapter", 5000));
        assertTrue(host.tap("Replay", 5000));
        assertTrue("through the splash screen", host.runUntil(30000, () -> host.screens.get(host.screens.size() - 1).startsWith("SplashActivity")
                || host.current() instanceof SplashActivity));
        assertTrue("the first line again", host.runUntil(30000, () -> host.current() instanceof GraphicStoryActivity
                && host.current() != first && host.find("Night falls over the camp. The fire is almost out.") != null));
        assertTrue(host.tap("Library", 5000));
        assertTrue(host.runUntil(10000, () -> host.current() instanceof MainMenu));
    }
}
