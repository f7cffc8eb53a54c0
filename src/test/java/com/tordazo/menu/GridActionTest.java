package com.tordazo.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelineengine.ServerInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What a tap on the home screen's grid does, by each item's action (play a chapter, a locked chapter, open a book page,
 * show a genre, open a web link), the genre bricks and a genre's books from tags/, and the code's messages offline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GridActionTest {
    private MenuRun run;

    @Before
    public void start() {
        run = new MenuRun();
        run.start();
    }

    @After
    public void close() {
        run.close();
    }

    private View featured() {
        return run.menu().findViewById(R.id.featured_menu);
    }

    private View genres() {
        return run.menu().findViewById(R.id.genre_menu);
    }

    /** The genre screen's tiles once its title reads the genre. */
    private List<View> genreTiles(String genre) {
        assertTrue(run.host.runUntil(10000, () -> genres().isShown()
                && ((TextView) run.menu().findViewById(R.id.genre_toolbar_textview)).getText().toString().equals(genre)));
        run.host.run(1000);
        return MenuRun.all(run.menu().findViewById(R.id.genre_grid), R.id.grid_item_image);
    }

    /** A locked chapter's message, then its book page scrolled to it; a carousel page's book; a genre; a web link; a free chapter. */
    @Test
    public void gridItemsRunTheirActions() {
        run.tap(featured(), "2");
        run.waitFor(null, "Finish chapter 1 first to unlock this one.");
        run.tap(null, "OK");
        run.waitFor(run.overlay(), "Static");
        View page = run.overlay().findViewById(R.id.scroll_view);
        Canvas frame = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        assertTrue("the book page scrolls to chapter 2", run.host.runUntil(5000, () -> {
            run.overlay().draw(frame); // frames on screen move a smooth scroll on
            return page.getScrollY() > 0;
        }));
        run.tap(run.menu().findViewById(R.id.jump_menu), "Home");

        run.openBook(1, "Ember");
        run.tap(run.menu().findViewById(R.id.jump_menu), "Home");

        run.tap(featured(), "Mysteries");
        assertEquals(1, genreTiles("Mystery").size());
        run.tap(run.menu().findViewById(R.id.featured_button), "Featured");

        run.tap(featured(), "About");
        assertTrue(run.host.runUntil(5000, () -> run.host.screens.contains(
                "another app: android.intent.action.VIEW " + ServerInterface.createServerUrl("cloud/about.png"))));

        run.tap(featured(), "FREE");
        run.waitFor(null, "Chapter Unlocked");
        run.tap(null, "OK");
        run.assertChapterStarts(101);
        assertTrue(run.serverHasChapter(101));
    }

    /** The bricks, a genre's books from tags/ (a tile opens its book page), a genre with no books, and text only from the catalogue. */
    @Test
    public void genreBricksShowEachGenresBooks() {
        run.tap(null, "Genres");
        run.waitFor(genres(), "Romance");
        assertTrue(run.texts(genres()), run.texts(genres()).endsWith(
                "| Text Only | Adventure | Mystery | Young Adult | Fantasy | Science Fiction | Thriller | Romance"));
        run.png("genres");
        run.tap(genres(), "Thriller");
        assertEquals(0, genreTiles("Thriller").size());
        run.tap(null, "Genres");
        run.tap(genres(), "Text Only");
        assertEquals(1, genreTiles("Text Only").size());
        run.tap(null, "Genres");
        run.tap(genres(), "Adventure");
        List<View> books = genreTiles("Adventure");
        assertEquals(2, books.size());
        run.png("genre-adventure");
        DeviceHost.click(books.get(1));
        run.waitFor(run.overlay(), "Ember");
    }

    /** Offline, each tap that needs the server shows the connection dialog instead. */
    @Test
    public void offlineTapsShowTheConnectionDialog() {
        run.host.setOnline(false);
        for (String tap : new String[]{"Store", "Freebies", "FREE"}) {
            run.tap(run.menu().getWindow().getDecorView(), tap);
            run.waitFor(null, "An internet connection is required. Please connect and try again.");
            run.tap(null, "OK");
        }
        run.tap(null, "Genres");
        run.tap(genres(), "Adventure");
        run.waitFor(null, "Connection Required");
    }
}
