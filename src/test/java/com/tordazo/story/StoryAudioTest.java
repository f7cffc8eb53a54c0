/*
 * Opens Signal for the first time and checks that the loading layout and its Lottie view show and
 * then go. It then checks that the first message plays the incoming-message sound, that the storm
 * track starts and that the settings icon plays the tap sound. The AudioEngine's private SoundPool
 * and MediaPlayer are read by reflection and inspected through Robolectric shadows.
 */
package com.tordazo.story;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.StoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loading screen of a chapter just opened, its music (a track of the book's bundle) and the sound effects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StoryAudioTest extends TextStoryHost {

    @Test
    public void theChapterOpensOnItsLoadingScreenThenPlaysItsMusicAndSounds() {
        tapSignal(true);
        assertTrue(host.runUntil(60000, () -> host.current() instanceof StoryActivity));
        StoryActivity story = (StoryActivity) host.current();
        View loading = story.findViewById(R.id.loading_layout);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, story.findViewById(R.id.lottie_loading_view).getVisibility());
        assertTrue(host.runUntil(10000, () -> loading.getVisibility() == View.GONE));

        AudioEngine audio = AudioEngine.sharedInstance(story);
        // The pool is read once. The player is read inside the loop below, because the field can
        // still be null before the music starts.
        SoundPool sounds = ReflectionHelpers.getField(audio, "mSoundPool");
        tap("Start!");
        see("Hello? Is anyone on this channel?");
        assertTrue(host.runUntil(5000, () -> shadowOf(sounds).wasResourcePlayed(R.raw.messageincoming)));
        assertTrue(host.runUntil(20000, () -> {
            MediaPlayer music = ReflectionHelpers.getField(audio, "mMediaPlayer");
            // The shadow's data source keeps the path in its dataSource field. Only the path's
            // ending is compared, since the folder before it lies in the app's cache.
            return music != null && music.isPlaying()
                    && String.valueOf(ReflectionHelpers.<Object>getField(shadowOf(music).getDataSource(), "dataSource")).endsWith("music/storm.mp3");
        }));
        tapView(R.id.settings_icon);
        // No wait is needed, because tapView already ran the looper once after the click.
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.button_tap));
    }
}
