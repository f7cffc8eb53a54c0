/*
 * Sets up the story engine's surroundings for the engine tests with no network. The constructor
 * copies three unzipped bundles from the stub data into the app cache, records their versions,
 * turns the active network off and registers on the Otto bus; close unregisters. Tests call
 * freshEngine first, so startChapter builds a new EngineManager, sets the game, starts the engine,
 * runs any queued StorySaverService intents and answers a first launch. runServices and saveFile
 * let tests write saves and find the resulting file.
 */
package com.tordazo.lifelineengine;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.squareup.otto.Subscribe;
import com.tordazo.lifelineengine.topics.EngineStartedTopic;
import com.tordazo.lifelineengine.topics.FirstLaunchTopic;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of the app around the engine the way Android and SplashActivity would: puts the
 * text book's bundles where ContentManager looks (as StoryBundleService leaves them), runs the
 * IntentServices the engine starts, and answers FirstLaunchTopic with updateGameData.
 */
class EngineHost {
    static final String GAME = "signal";
    static final String CHAPTER_1 = "signal___1";
    static final String PLAYER = "42";
    /**
     * Relative path, resolved against the working directory of the test run.
     */
    private static final File BUNDLES = new File("stubs/server/data/bundles");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bumped by the bus handlers; startChapter compares firstLaunches before and after a start.
     */
    int firstLaunches;
    int engineStarts;

    EngineHost() throws Exception {
        install("signal___v1");
        install("signal___1___v1");
        install("signal___2___v1");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null); // offline: saves stay on the device
        BusProvider.getInstance().register(this);
    }

    void close() {
        BusProvider.getInstance().unregister(this);
    }

    /** Unzipped bundle <key>___<version> as StoryBundleService leaves it. */
    private void install(String zipBase) throws IOException {
        // Splits at the last "___": "signal___1___v1" has it at index 10, giving key "signal___1"
        // and version "v1", while "signal___v1" gives key "signal".
        int i = zipBase.lastIndexOf("___");
        String key = zipBase.substring(0, i), version = zipBase.substring(i + 3);
        Path from = new File(BUNDLES, zipBase).toPath();
        Path to = new File(app.getCacheDir(), "ll_unzipped/" + key + "/" + version).toPath();
        // Creates the whole directory path; REPLACE_EXISTING lets a later test's host copy over
        // files left by an earlier one.
        Files.createDirectories(to);
        try (Stream<Path> files = Files.list(from)) {
            // The cast turns the stream's iterator into an Iterable for the for-each loop;
            // Files.list is not recursive, so only top-level entries are copied.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, to.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Records the version, as a completed download would, so lookups find this copy.
        BundleVersionManager.getInstance(app).setVersionForGame(key, version);
    }

    /** A new process: no engine, no script bridge. */
    static void freshEngine() throws Exception {
        // Clears the private static singleton by reflection, so the next getInstance builds a new
        // engine.
        Field f = EngineManager.class.getDeclaredField("ourInstance");
        f.setAccessible(true);
        f.set(null, null);
        RhinoJSBridge.removeInstance();
    }

    /** SplashActivity.startEngine and what follows until the engine runs. */
    EngineManager startChapter(int index, int chapterID) throws Exception {
        GameManager.getInstance().setGame(GAME, String.valueOf(index));
        GameManager.getInstance().setCurrentChapterID(chapterID);
        // The key is whatever GameManager derives from the game and index just set.
        String key = GameManager.getInstance().getGameChapterKey();
        EngineManager em = EngineManager.getInstance(app);
        // Fixed player "42" and token; saveFile builds its path from the same player ID.
        em.setMetaData("rave-1", PLAYER, chapterID, key, "token-1");
        // Snapshot, so a FirstLaunchTopic posted by this start can be told apart from earlier
        // ones.
        int launches = firstLaunches;
        em.initializeGame(key);
        runServices(em);
        if (firstLaunches > launches) {
            em.updateGameData(em.getSaveData()); // SplashActivity.FirstLaunch
        }
        return em;
    }

    /** Waits for queued saves, then runs every StorySaverService intent as Android would. */
    void runServices(EngineManager em) throws Exception {
        // The latch is counted down by a task queued behind the engine's earlier tasks. await
        // gives up after 10 seconds and its result is ignored, so a slow save lets the method
        // continue rather than fail.
        CountDownLatch done = new CountDownLatch(1);
        em.executor.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Takes started-service intents one at a time until none are left; intents for any other
        // service are taken and dropped.
        while ((intent = shadow.getNextStartedService()) != null) {
            if (StorySaverService.class.getName().equals(intent.getComponent().getClassName())) {
                // The service is built and created through Robolectric, then handled directly on
                // this thread, so its work is done before the loop moves on.
                StorySaverService service = Robolectric.buildService(StorySaverService.class, intent).create().get();
                service.onHandleIntent(intent);
            }
        }
    }

    File saveFile() {
        // The save file of chapter 1 for player "42", under the same savePath the engine uses.
        return new File(app.getFilesDir(), ContentManager.getInstance().savePath(CHAPTER_1, PLAYER) + "save.bin");
    }

    @Subscribe
    public void onFirstLaunch(FirstLaunchTopic topic) {
        firstLaunches++;
    }

    @Subscribe
    public void onEngineStarted(EngineStartedTopic topic) {
        engineStarts++;
    }
}
