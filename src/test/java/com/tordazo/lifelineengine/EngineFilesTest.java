package com.tordazo.lifelineengine;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The engine's file jobs: a downloaded bundle unzipped where ContentManager looks for it, the
 * small caches, and the helpers the launcher relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EngineFilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUnzippedBundleIsWhereContentManagerLooks() throws Exception {
        // the zip StoryBundleService downloads for chapter signal___1, version v1
        File zip = new File(app.getCacheDir(), "signal___1___v1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : new File("stubs/server/data/bundles/signal___1___v1").listFiles()) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        String dir = app.getCacheDir() + "/ll_unzipped/signal___1/v1/";
        new Decompress(zip.getPath(), dir).unzip();
        assertNull(BundleVersionManager.getBundleVersionFromCache("signal___1", app));
        BundleVersionManager.getInstance(app).setVersionForGame("signal___1", "v1");

        ContentManager content = ContentManager.getInstance();
        assertEquals(dir + "waypoints_en.json", content.waypointsPath("signal___1", "en", app));
        assertTrue(new File(content.waypointsPath("signal___1", "en", app)).exists());
        assertTrue(new File(content.categoriesPath("signal___1", "en", app)).exists());
        assertTrue(new File(content.stringsPath("signal___1", "en", app)).exists());
        // book files come from the book's bundle
        BundleVersionManager.getInstance(app).setVersionForGame("signal", "v1");
        assertEquals(app.getCacheDir() + "/ll_unzipped/signal/v1/styles.json", content.stylesPath("signal___1", app));
        assertFalse(content.isGameBundled("signal___1"));
        assertEquals("signal___1_42_", content.savePath(GameManager.createGameChapterKey("signal", "1"), "42"));
        assertEquals(content.firstRunVariable("signal"), content.firstRunVariable("signal___2"));

        BundleVersionManager.getInstance(app).clearVersionForGame("signal___1");
        assertNull(BundleVersionManager.getBundleVersionFromCache("signal___1", app));
    }

    @Test
    public void cachesAndHelpersWork() throws Exception {
        FileCache.writeObject(app, "freebies.json", "[{\"chapter_id\":101}]");
        assertEquals("[{\"chapter_id\":101}]", FileCache.readObject(app, "freebies.json"));

        assertEquals("{\"a\":1}", Utils.decompress(Utils.compress("{\"a\":1}")));
        assertEquals(-1, Utils.compareVersions("1.2.1", "1.10.0"));
        assertEquals(0, Utils.compareVersions("1.2.1", null));
        assertFalse(Utils.isEmulator());
        assertEquals("en", Utils.getDefaultLanguage(app));
        assertEquals("Sci-fi Thriller", Utils.getTitleCase("sci-fi THRILLER"));

        PlayerSettings.writeBoolean(app, "inbox_notifications", true);
        assertTrue(app.getSharedPreferences("lifeline preferences", 0).getBoolean("inbox_notifications", false));
    }
}
