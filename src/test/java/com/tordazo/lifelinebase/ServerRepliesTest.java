/*
 * Robolectric tests that run the real app against a server stub and check what it reads from each
 * reply. Before each test the instance registers on the Otto bus and launches the app through
 * DeviceHost until MainMenu is the current activity, so sign-in and the launcher's fetches have
 * already run; after each test it unregisters. openChapter downloads the chapter and book bundles
 * through StoryBundleService, with completions and failures collected in bundlesDone by the shared
 * listener, then starts the engine and waits for one EngineStartedTopic. The bus handlers count
 * first launches and engine starts, and answer a first launch by handing the engine its own save
 * data.
 */
package com.tordazo.lifelinebase;

import android.app.Application;

import com.squareup.otto.Subscribe;
import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelineengine.BundleVersionManager;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.StoryBundleInterface;
import com.tordazo.lifelineengine.StoryBundleService;
import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.topics.EngineStartedTopic;
import com.tordazo.lifelineengine.topics.FirstLaunchTopic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each reply of the server stand-in that the app parses, fetched by the app's own request code:
 * the launcher signs in and fetches server_info, the catalog and the library; a chapter's bundles
 * are downloaded and unzipped by StoryBundleService and loaded by the engine, as SplashActivity
 * does; a forced save goes to the server and comes back through StorySaverService's server load.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {
    /**
     * Key of chapter 1 of the text book, used as the chapter bundle key, as the engine's game key
     * and in the save file path.
     */
    private static final String CHAPTER = "signal___1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceHost host = new DeviceHost();
    /**
     * Each completed download adds the type string the service reports, and each failure adds
     * "error". Tests wait on the size of this list, so it keeps counting across openChapter and
     * any later download in the same test.
     */
    private final List<String> bundlesDone = new ArrayList<>();
    /**
     * Bumped only by the bus handlers below; JUnit creates a new instance for each test, so both
     * start at zero.
     */
    private int firstLaunches, engineStarts;

    @Before
    public void signIn() {
        // Registered before the launch, so any FirstLaunchTopic or EngineStartedTopic posted from
        // here on is counted.
        BusProvider.getInstance().register(this);
        host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // runUntil returns false on timeout, so the test fails here if the menu never appears.
        assertTrue(host.runUntil(60000, () -> host.current() instanceof MainMenu));
    }

    @After
    public void tearDown() {
        // The bus is a shared singleton, so an instance left registered would keep receiving
        // topics posted in later tests.
        BusProvider.getInstance().unregister(this);
    }

    @Test
    public void theLauncherReadsServerInfoTheCatalogAndTheLibrary() {
        // Base address of the stub; the CDN and cloud URLs read from server_info are expected to
        // be this value followed by cdn/ and cloud/.
        String server = System.getProperty("lifeline.server");
        ServerConfigManager config = ServerConfigManager.getInstance();
        assertEquals(server + "cdn/", config.getCDNUrl());
        assertEquals(server + "cloud/", config.getCloudURL());
        // Chapter costs are looked up by chapter type, the same text and image strings the
        // GameBook types checked below use.
        assertEquals(2, config.getChapterCost("text"));
        assertEquals(3, config.getChapterCost("image"));
        assertEquals(2, config.getWaypointRewindCost());
        assertEquals("1.2.1", config.getCurrentAppVersion());

        GameBookService books = GameBookService.getInstance();
        // Chapters 101, 102 and 201 are looked up below; each is fetched by its chapter ID.
        assertEquals(3, books.getAvailableBooks().size());
        GameBook first = books.getGamebookByChapterID(101);
        assertEquals("signal", first.getName());
        assertEquals("Signal", first.getLocalizedName());
        assertEquals(1, first.getGameBookID());
        assertEquals(1, first.getChapterIndex());
        assertEquals("text", first.getType());
        assertTrue(first.isFree() && first.isChapterPublished());
        // The square image URL is the cloud URL asserted above, followed by square/, the chapter
        // key and .png.
        assertEquals(server + "cloud/square/signal___1.png", first.getSquareImage());
        assertFalse(books.getGamebookByChapterID(102).isFree());
        assertEquals("image", books.getGamebookByChapterID(201).getType());

        // a new player owns nothing; the free chapter is taken, then the library is fetched again
        LibraryManager library = LibraryManager.getInstance();
        assertFalse(library.isInLibrary(101));
        // A true result does not make the chapter owned at once: isInLibrary turns true only
        // later, so the next line polls for it.
        assertTrue(library.purchaseChapter(101, app));
        assertTrue(host.runUntil(10000, () -> library.isInLibrary(101)));
        library.markCompleted(102, app); // not owned: only the local copy takes it, the server refuses
        assertTrue(library.isInLibrary(102));
        // The refetch is asynchronous as well; the wait below ends once the locally marked 102 has
        // gone.
        library.fetchLibrary(app);
        // the fetched library replaces the local one
        assertTrue(host.runUntil(10000, () -> !library.isInLibrary(102)));
        assertTrue(library.isInLibrary(101));
        // Chapter 101 comes back as free and not completed, since it was only taken, never
        // finished.
        assertTrue(library.isFree(101));
        assertFalse(library.isCompleted(101));
    }

    @Test
    public void aChapterBundleIsDownloadedUnzippedAndLoadedByTheEngine() {
        // openChapter has already checked that both downloads finished without an error and that
        // the engine started once.
        EngineManager em = openChapter();
        // The version is recorded under both the chapter key and the book key, and each bundle is
        // unzipped under ll_unzipped/<key>/<version>.
        assertEquals("v1", BundleVersionManager.getBundleVersionFromCache(CHAPTER, app));
        assertEquals("v1", BundleVersionManager.getBundleVersionFromCache("signal", app));
        assertTrue(new File(app.getCacheDir(), "ll_unzipped/signal___1/v1/waypoints_en.json").exists());
        assertTrue(new File(app.getCacheDir(), "ll_unzipped/signal/v1/styles.json").exists());
        assertEquals(0, new File(app.getCacheDir(), StoryBundleService.TEMP_DIR).list().length); // the zips are gone
        // with no cloud URL a changed bundle comes from the game server
        BundleVersionManager.getInstance(app).clearVersionForGame("signal");
        String size = ContentManager.getInstance().getSizeForDensity(app.getResources().getDisplayMetrics().density);
        // Unlike the calls in openChapter, this overload is given no CDN URL.
        StoryBundleService.getInstance(app).checkCacheVersion(1, "signal", size, PlayerService.getInstance().getLoginToken(), "book", listener);
        // The two completions from openChapter plus this one make three, and the third entry is
        // the one this download reports.
        assertTrue(host.runUntil(20000, () -> bundlesDone.size() == 3));
        assertEquals("signal", bundlesDone.get(2));
        // After the second download the version is recorded again, with the same value.
        assertEquals("v1", BundleVersionManager.getBundleVersionFromCache("signal", app));

        // Only the first engine start posted FirstLaunchTopic, and onFirstLaunch answered it.
        assertEquals(1, firstLaunches);
        assertTrue(em.isEngineStarted());
        // Start yields four nodes at once; the node at index 1 is the first line of text.
        em.triggerWaypoint("Start");
        assertEquals(4, em.sequence.size());
        assertEquals("Hello? Is anyone on this channel?", em.sequence.get(1).getProcessedValue());
    }

    @Test
    public void aForcedSaveComesBackFromTheServerOnANewDevice() {
        EngineManager em = openChapter();
        em.triggerWaypoint("Start");
        // Answering the name input gives the save a node carrying a player input to compare after
        // the reload.
        em.setTextInput("Kim", "got_name");
        // Snapshot taken before the save, compared node by node with what the server's copy
        // restores.
        ArrayList<SequenceNode> saved = em.getSequence();
        em.save(true);
        // The file the engine writes for this chapter and player: savePath under the app's files
        // directory, plus save.bin.
        File local = new File(app.getFilesDir(),
                ContentManager.getInstance().savePath(CHAPTER, PlayerService.getInstance().getPlayerID()) + "save.bin");
        // the engine writes its saves in turn on its own thread: this one comes after those of the steps before
        AtomicBoolean written = new AtomicBoolean();
        ((Executor) ReflectionHelpers.getField(em, "executor")).execute(() -> written.set(true));
        // Both conditions are needed: the marker task has run, so the save queued before it has
        // run too, and the file is on disk.
        assertTrue(host.runUntil(10000, () -> written.get() && local.exists()));
        assertTrue(host.runUntilServicesDone(10000)); // the save's POST to the server

        // another device: no save on it, the engine starts again and loads the server's save
        assertTrue(local.delete());
        // With the local file deleted and the in-memory game cleared, the restart has only the
        // server's copy to load from.
        em.clearCurrentGame();
        // Baseline, so the wait below needs a new EngineStartedTopic rather than the one counted
        // in openChapter.
        int starts = engineStarts;
        em.initializeGame(CHAPTER);
        // The restored sequence has the same length as the snapshot; the values are compared in
        // the loop below.
        assertTrue(host.runUntil(20000, () -> engineStarts > starts && em.getSequence().size() == saved.size()));
        // Still one, because the restart loads a save and does not post a second first launch.
        assertEquals(1, firstLaunches);
        ArrayList<SequenceNode> loaded = em.getSequence();
        // Text and player input are compared for each node; available times are not compared here.
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.get(i).getProcessedValue(), loaded.get(i).getProcessedValue());
            assertEquals(saved.get(i).getInputValue(), loaded.get(i).getInputValue());
        }
    }

    /** What SplashActivity does for chapter 1 of the text book: its bundles, then the engine. */
    private EngineManager openChapter() {
        // The login token and the CDN URL both come from the sign-in and the server_info fetch
        // that ran in signIn.
        String token = PlayerService.getInstance().getLoginToken();
        String cdn = ServerConfigManager.getInstance().getCDNUrl();
        // The bundle size variant is chosen from the screen density.
        String size = ContentManager.getInstance().getSizeForDensity(app.getResources().getDisplayMetrics().density);
        StoryBundleService bundles = StoryBundleService.getInstance(app);
        // The chapter bundle is requested by chapter ID 101 and its key, the book bundle by book
        // ID 1 and the key "signal"; both report to the same listener and run asynchronously.
        bundles.checkCacheVersion(101, CHAPTER, size, token, "chapter", listener, cdn);
        bundles.checkCacheVersion(1, "signal", size, token, "book", listener, cdn);
        // A failure also adds an entry, so a size of two can include "error"; the next line rules
        // that out.
        assertTrue(host.runUntil(20000, () -> bundlesDone.size() == 2));
        assertFalse(bundlesDone.contains("error"));

        // The game name and chapter index are passed as strings, then the chapter ID is set on the
        // same GameManager singleton.
        GameManager.getInstance().setGame("signal", "1");
        GameManager.getInstance().setCurrentChapterID(101);
        EngineManager em = EngineManager.getInstance(app);
        // Player IDs, chapter ID, chapter key and login token are set before initializeGame; the
        // forced-save test builds its save path from the same chapter key and player ID.
        em.setMetaData(PlayerService.getInstance().getRaveID(), PlayerService.getInstance().getPlayerID(), 101, CHAPTER, token);
        // EngineManager is a singleton, so any game it still holds is cleared before the chapter
        // is initialised.
        em.clearCurrentGame();
        em.initializeGame(CHAPTER);
        // Counts from zero in each test, so exactly one start means this chapter's engine is
        // running.
        assertTrue(host.runUntil(20000, () -> engineStarts == 1));
        return em;
    }

    /**
     * Shared by every download in a test; the start and progress callbacks are ignored.
     */
    private final StoryBundleInterface listener = new StoryBundleInterface() {
        public void bundleDownloadStarted(String type) {}
        public void bundleDownloadProgress(int progress) {}
        // A failure still adds an entry, so waits on the list's size end instead of timing out.
        public void bundleDownloadError(String type) { bundlesDone.add("error"); }
        public void bundleDownloadCompleted(String type) { bundlesDone.add(type); }
    };

    /** SplashActivity's answer to a first launch. */
    @Subscribe
    public void onFirstLaunch(FirstLaunchTopic topic) {
        firstLaunches++;
        // Hands the engine's current save data back to it through updateGameData.
        EngineManager.getInstance(app).updateGameData(EngineManager.getInstance(app).getSaveData());
    }

    @Subscribe
    public void onEngineStarted(EngineStartedTopic topic) {
        engineStarts++;
    }
}
