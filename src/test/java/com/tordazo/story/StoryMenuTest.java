/*
 * Checks the story screen's settings menu on a running chapter: the switches for music, sound
 * effects, text size and fast mode, what each changes in AudioEngine, PlayerSettings and the
 * engine, and that the device's Back toggles the menu. A second test goes through Replay Chapter
 * to a new StoryActivity, then the credits, the share dialog's last option and Home. Sound effects
 * are checked on the AudioEngine's SoundPool, read by reflection, through its Robolectric shadow.
 */
package com.tordazo.story;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.StoryActivity;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.PlayerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The story screen's settings menu (CheckpointMenuDialog), opened by the settings icon or the device's Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StoryMenuTest extends TextStoryHost {

    @Test
    public void theMenuSwitchesMusicSoundTextSizeAndFastModeAndBackReopensIt() {
        StoryActivity story = openSignal();
        tap("Start!");
        see("Hello? Is anyone on this channel?");
        // The first message's text size is kept so the change from the size setting can be
        // measured.
        float size = ((TextView) host.find("Hello? Is anyone on this channel?")).getTextSize();
        AudioEngine audio = AudioEngine.sharedInstance(story);
        MediaPlayer music = ReflectionHelpers.getField(audio, "mMediaPlayer");
        SoundPool sounds = ReflectionHelpers.getField(audio, "mSoundPool");
        // Music must be playing first, so that its stopping below comes from the Music switch.
        assertTrue(host.runUntil(10000, music::isPlaying));

        tapView(R.id.settings_icon);
        tap("Music");
        assertFalse(AudioEngine.musicEnabled(story));
        assertTrue(host.runUntil(10000, () -> !music.isPlaying()));
        tap("Sound");
        assertFalse(AudioEngine.soundEffectsEnabled(story));
        ((SeekBar) host.topRoot().findViewById(R.id.font_size_bar)).setProgress(2);
        host.run(0);
        // Progress 2 on the font bar must be stored as text_size 4. The 2 passed here is only what
        // readString returns when nothing is stored.
        assertEquals("4", PlayerSettings.readString(story, "text_size", "2"));
        tap("Fast mode");
        assertEquals("Fast", EngineManager.getInstance(app).getGameSpeed());
        // Cleared so the check below sees only what the Back tap plays.
        shadowOf(sounds).clearPlayed();
        tap("Back");
        assertNull(host.find("Fast mode"));
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.button_tap)); // sound is off
        // With text_size 4, the message's view must be larger than before once the menu is closed.
        assertTrue(((TextView) host.find("Hello? Is anyone on this channel?")).getTextSize() > size);

        host.back(); // the device's Back opens the menu again, and closes it
        see("Fast mode");
        host.back();
        assertNull(host.find("Fast mode"));
    }

    @Test
    public void replayChapterStartsItOverAndTheJumpMenuShowsCreditsSharesAndGoesHome() {
        StoryActivity story = startSignal();
        assertTrue(host.runUntil(15000, () -> host.type("Sam")));
        see("Sam. Good. A real name helps.");

        tapView(R.id.settings_icon);
        tap("Replay Chapter");
        tap("Replay");
        // The old activity is kept to tell the replayed one apart. The new one must start at the
        // name question, without the typed name's reply.
        assertTrue(host.runUntil(60000, () -> host.current() instanceof StoryActivity && host.current() != story
                && host.find("Who am I talking to?") != null));
        assertNull(host.find("Sam. Good. A real name helps."));

        tapView(R.id.settings_icon);
        tap("Credits");
        assertTrue(host.runUntil(5000, () -> DeviceHost.texts(host.topRoot()).contains("Story Signal, a stand-in story  Voice of Ash The radio")));
        assertTrue(host.topRoot().findViewById(R.id.close_credits).performClick());

        tap("Share");
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = share.getListView();
        // Other is the last entry, so its index comes from the count and serves as both position
        // and row id.
        int other = options.getCount() - 1;
        assertEquals("Other", options.getItemAtPosition(other));
        options.performItemClick(options.getChildAt(other), other, other);
        // Other starts a chooser, and the send intent it offers is wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        tap("Nice!"); // the crystal the share earned

        Activity before = host.current();
        tap("Home");
        assertTrue(host.runUntil(30000, () -> host.current() instanceof MainMenu));
        // assertNotSame requires a new main menu activity rather than the screen that was on top.
        assertNotSame(before, host.current());
    }
}
