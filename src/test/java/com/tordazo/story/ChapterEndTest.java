/*
 * Plays Signal's first chapter from its first message to the chapter's end, then checks the score
 * screen, the step to the book's page in the main menu and what the server records. The inherited
 * openSignal and toTheMast bring the story to the mast's choice. The inherited tap and see fail
 * with the screen's texts if a text cannot be tapped or shown in time. The nested Library listens
 * for the app's library-fetched notification, so the test can read the chapters the server
 * returned.
 */
package com.tordazo.story;

import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.LibraryManager;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The milestone shown as an achievement and posted to the server, and the chapter's end: its dialogs, the book page, the chapter completed on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ChapterEndTest extends TextStoryHost {

    @Test
    public void theEndOfTheChapterLeadsThroughItsSummaryToTheBookPageAndIsCompletedOnTheServer() throws Exception {
        openSignal();
        toTheMast();
        // The milestone appears as a toast whose custom view holds its name in game_name.
        // getLatestToast takes the most recent toast, so no other toast may come between the mast
        // and this line.
        Toast achievement = ShadowToast.getLatestToast();
        assertEquals("Reached the mast", ((TextView) achievement.getView().findViewById(R.id.game_name)).getText().toString());

        tap("Wait for sun");
        see("Want news when I'm safe? Give me an email address.");
        // type returns false when there is no text input to fill, so this also checks that the
        // email prompt offers a field. The address is typed, then declined with No thanks.
        assertTrue(host.type("sam@example.com"));
        tap("No thanks");
        see("End of chapter.");
        tap("Next chapter");
        tap("VIEW SCORE");
        see("Chapter 1 Complete!");
        assertEquals("1/1", ((TextView) host.topRoot().findViewById(R.id.achievements_progress_text)).getText().toString());
        assertTrue(DeviceHost.texts(host.topRoot()).contains("Reached the mast"));
        tap("Next"); // chapter 2 is not in the library yet: its book's page
        assertTrue(host.runUntil(30000, () -> host.current() instanceof MainMenu));
        // The main menu opened on the book's page carries the product_details extra. The default
        // of 0 makes a missing extra fail the comparison with 1.
        assertEquals(1, host.current().getIntent().getIntExtra("product_details", 0));

        Library library = new Library();
        NSNotificationCenter.defaultCenter().addObserver(library, "fetched", "LIFELINE_DATA_FETCHED", null);
        boolean completed = false; // the app's post to the server may still be on its way: the library is asked again
        for (int i = 0; i < 5 && !completed; i++) {
            // Cleared each round so runUntil waits for the notification of this fetch, not the
            // list left from the one before.
            library.books = null;
            LibraryManager.getInstance().fetchLibrary(app);
            assertTrue(host.runUntil(10000, () -> library.books != null));
            // 101 is the id the other tests also see for this chapter. optInt turns a missing
            // completed field into 0, which counts as not completed.
            completed = library.chapter(101) != null && library.chapter(101).optInt("completed") == 1;
            // Five rounds of up to 10 s for the fetch plus a 1 s pause bound the wait to about 55
            // s. After success, run(0) only lets pending work run.
            host.run(completed ? 0 : 1000);
        }
        assertTrue("chapter 1 completed on the server", completed);
        assertEquals("the milestone on the server", 1, new JSONObject(server(Request.Method.GET, "achievements/count/101", null)).getInt("num_achievements"));
    }

    /** The player's library as the server gives it to the app. */
    public static class Library {
        JSONArray books;

        /**
         * Reached through the notification center by the method name given to addObserver. A
         * payload that is not a JSONArray leaves books as it was.
         */
        public void fetched(NSNotification notification) {
            if (notification.getObject() instanceof JSONArray) books = (JSONArray) notification.getObject();
        }

        /**
         * Linear search by chapter_id. Returns null while books is null or when no entry matches.
         */
        JSONObject chapter(int id) {
            for (int i = 0; books != null && i < books.length(); i++) {
                if (books.optJSONObject(i).optInt("chapter_id") == id) return books.optJSONObject(i);
            }
            return null;
        }
    }
}
