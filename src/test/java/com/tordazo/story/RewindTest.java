/*
 * Plays Signal to the mast's choice and tests rewinding. One test rewinds from the checkpoint HUD
 * after a later message. The other rewinds from game over, either to the last checkpoint or to the
 * chapter's start. The HUD row is clicked through its view holder, and the header's pulse label is
 * compared as text.
 */
package com.tordazo.story;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.StoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Checkpoints (their frame and HUD), the rewind to one after confirmation, and game over (with the flatline header) and its two ways back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RewindTest extends TextStoryHost {

    @Test
    public void theCheckpointHudRewindsToTheMastAfterConfirmation() {
        openSignal();
        toTheMast();
        // host.screens holds the screens seen so far as text, so the checkpoint frame is found
        // even after later messages have replaced it.
        assertTrue("the checkpoint frame", host.screens.stream().anyMatch(screen -> screen.contains("| Checkpoint reached |")));
        tap("Wait for sun");
        see("Sun's up. The ice is gone. Climbing.");

        RecyclerView hud = host.current().findViewById(R.id.checkpoint_recycler_view);
        // The mast is the next-to-last row. With the four rows listed, that is position 4 - 2 = 2.
        int mast = hud.getAdapter().getItemCount() - 2; // Start, arrow, the mast, arrow
        // A RecyclerView has a view holder only for a bound row, so the test waits for the mast's
        // row before clicking it.
        assertTrue(host.runUntil(5000, () -> hud.findViewHolderForAdapterPosition(mast) != null));
        hud.findViewHolderForAdapterPosition(mast).itemView.performClick();
        tap("Yes, Rewind to The mast!");
        see("Climb now");
        // Both the message after the mast and the choice taken there must be gone, so the story
        // was cut back to before Wait for sun.
        assertNull(host.find("Sun's up. The ice is gone. Climbing."));
        assertNull(host.find("Wait for the sun to melt the ice."));
    }

    @Test
    public void gameOverFlatlinesAndLeadsBackToTheLastCheckpointOrTheStart() {
        openSignal();
        toTheMast();
        TextView pulse = host.current().findViewById(R.id.header_pulse_label);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.flatline_header).getVisibility());
        assertTrue(host.runUntil(5000, () -> "102".equals(pulse.getText().toString()))); // panic 3

        tap("Climb now");
        see("Signal lost.");
        see("Start over");
        assertTrue(host.runUntil(5000, () -> "0".equals(pulse.getText().toString()))); // flatline
        // After the rewind the pulse must show its value at the mast again. The label is looked up
        // anew, since the earlier view may have been replaced.
        tap("Rewind to the last checkpoint");
        see("Climb now");
        assertNull(host.find("Signal lost."));
        TextView pulseAgain = host.current().findViewById(R.id.header_pulse_label);
        assertTrue(host.runUntil(5000, () -> "102".equals(pulseAgain.getText().toString())));

        // The old activity is kept, so Start over can be shown to open a new StoryActivity at the
        // first message. The 60 s wait allows for a full reload.
        StoryActivity before = (StoryActivity) host.current();
        tap("Climb now");
        tap("Start over");
        assertTrue(host.runUntil(60000, () -> host.current() instanceof StoryActivity && host.current() != before
                && host.find("Hello? Is anyone on this channel?") != null));
        // No text from the game-over run may remain in the restarted story.
        assertNull(host.find("Climb it now."));
    }
}
