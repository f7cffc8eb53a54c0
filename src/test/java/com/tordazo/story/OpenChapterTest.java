/*
 * Follows the main menu's Signal entry through the splash into the story screen and checks the
 * bundles left on the device. A second test reopens the chapter in fresh processes, first with the
 * device's save file and then after deleting it, to see which save is loaded. A third points the
 * server address at a loopback address and expects the splash to report the failed download and
 * return to the main menu.
 */
package com.tordazo.story;

import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.SplashActivity;
import com.tordazo.lifelinebase.StoryActivity;
import com.tordazo.lifelineengine.BundleVersionManager;
import com.tordazo.lifelineengine.ServerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Opening a chapter from the main menu: SplashActivity's splash, bundles, save and engine, then the story screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class OpenChapterTest extends TextStoryHost {

    @Test
    public void splashDownloadsTheBundlesAndStartsTheStory() {
        tapSignal(true);
        assertTrue("splash", host.runUntil(10000, () -> host.current() instanceof SplashActivity));
        SplashActivity splash = (SplashActivity) host.current();
        ImageView image = splash.findViewById(R.id.splash_image_view);
        LottieAnimationView bar = splash.findViewById(R.id.lottie_anim_view);
        // The splash image and the Lottie bar fill in asynchronously. Progress above 0.9 counts as
        // full.
        assertTrue("splash image from the server", host.runUntil(10000, () -> image.getDrawable() != null));
        assertTrue("progress bar full", host.runUntil(20000, () -> bar.getComposition() != null && bar.getProgress() > 0.9f));

        assertTrue("story screen", host.runUntil(20000, () -> host.current() instanceof StoryActivity && host.find("Start!") != null));
        // Bundles are unzipped under ll_unzipped in the cache: the chapter's bundle signal___1 and
        // the book's bundle signal, each in its version folder v1. v1 is also the version
        // BundleVersionManager reads back for the chapter.
        File unzipped = new File(app.getCacheDir(), "ll_unzipped");
        assertTrue(new File(unzipped, "signal___1/v1/waypoints_en.json").exists());
        assertTrue(new File(unzipped, "signal/v1/styles.json").exists());
        assertEquals("v1", BundleVersionManager.getBundleVersionFromCache("signal___1", app));

        assertTrue(host.tap("Start!", 5000));
        assertTrue("first message", waitFor("Hello? Is anyone on this channel?"));
        assertNotNull("speaker title", host.find("Ash"));
        assertNull(host.find("Start!"));
    }

    /** The save of the device when it is the newer one, else the server's (which gets at most one save a minute). */
    @Test
    public void reopensFromTheDeviceSaveThenFromTheServerSave() {
        startSignal();
        assertTrue(host.runUntil(15000, () -> host.type("Kim")));
        assertTrue(host.tap("Head north", 15000));
        assertTrue("saved on the device", waitFor("North it is. Walking now."));
        // A second of app time lets pending work such as the save run before startApp ends the
        // activities.
        host.run(1000);

        // startApp ends the activities and begins a new process with the same files. The chapter
        // is already unlocked, so tapSignal(false) expects no dialog.
        startApp();
        tapSignal(false);
        assertTrue("device save", host.runUntil(30000, () -> host.current() instanceof StoryActivity
                && host.find("North it is. Walking now.") != null));

        // With every file ending in save.bin deleted, only the server's save is left. The story
        // must then stop at the reply to the name, with Head north still offered and the walk
        // after it absent.
        for (File f : app.getFilesDir().listFiles()) if (f.getName().endsWith("save.bin")) assertTrue(f.delete());
        startApp();
        tapSignal(false);
        assertTrue("server save: before the choice", host.runUntil(30000, () -> host.current() instanceof StoryActivity
                && host.find("Kim. Good. A real name helps.") != null && host.find("Head north") != null));
        assertNull(host.find("North it is. Walking now."));
    }

    @Test
    public void unreachableServerLeadsBackToTheMainMenu() {
        // tapSignal is not used here, so the server address can be changed between the unlock
        // dialog and its OK.
        assertTrue(host.tap("Signal", 10000));
        assertTrue(host.runUntil(10000, () -> host.find("Chapter Unlocked") != null));
        String server = ServerInterface.getServerUrl();
        // currentServer is a static field set by reflection to a loopback address from which the
        // download fails. finally restores the earlier URL even if an assertion fails, so later
        // tests reach the server.
        ReflectionHelpers.setStaticField(ServerInterface.class, "currentServer", "http://127.0.0.1:9/");
        try {
            assertTrue(host.tap("OK", 5000));
            assertTrue("download error", host.runUntil(20000, () -> host.current() instanceof SplashActivity
                    && host.find("The story could not be downloaded. Please try again.") != null));
            assertTrue(host.tap("OK", 5000));
            assertTrue("main menu", host.runUntil(10000, () -> host.current() instanceof MainMenu));
        } finally {
            ReflectionHelpers.setStaticField(ServerInterface.class, "currentServer", server);
        }
    }
}
