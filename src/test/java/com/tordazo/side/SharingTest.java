package com.tordazo.side;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.StoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing (SharingManager): the jump menu's Share through the Facebook SDK earns the day's crystals, the menu's
 * Share buttons then wait a minute, and the story's settings menu shares at once (Twitter, through its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SharingTest {

    @Test
    public void sharesThroughFacebookAndTwitterWithAMinuteBetweenMenuShares() {
        DeviceHost host = Side.mainMenu();
        // What a device does at install and start: normal permissions granted, the libraries' content providers up.
        shadowOf(Side.app).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.tordazo.lifelinebase.FacebookInitProvider");
        MainMenu menu = Side.menu(host);

        assertTrue(host.tap("Share", 5000));
        assertTrue(host.screens.get(host.screens.size() - 1).endsWith("| Share | Facebook | Twitter | Other"));
        Side.tapItem(host, "Facebook");
        host.run(500);
        Activity facebook = host.current();
        assertEquals(FacebookActivity.class, facebook.getClass());
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("/dialog/feed?") && url.contains("link=http%3A%2F%2Flinks.example%2FLifelineUniverse-ShareButton"));
        // The player posts: Facebook's page ends on its redirect, and the device hands the result to the menu.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?post_id=1_2");
        host.run(500);
        assertTrue(facebook.isFinishing());
        shadowOf(menu).receiveResult(facebook.getIntent(), shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertTrue(host.runUntil(10000, () -> host.find("Nice!") != null));
        assertTrue(host.screens.get(host.screens.size() - 1).contains("Thanks for sharing! You earned 1 crystals."));
        assertTrue(host.tap("Nice!", 1000));
        assertTrue(host.runUntil(10000, () -> "21".equals(Side.text(menu, R.id.menu_currency2_text))));

        // Within the minute the main menu's Share buttons open nothing: the jump menu's, and the freebies menu's.
        assertTrue(host.tap("Share", 1000));
        assertNull(host.find("Facebook"));
        assertTrue(host.tap("Freebies", 1000));
        assertTrue(host.tap("Share", 1000));
        assertNull(host.find("Twitter"));

        // The story's settings menu shares at once; Twitter's composer gets the chapter's link.
        assertTrue(host.tap("Home", 1000));
        assertTrue(host.tap("Signal", 10000));
        assertTrue(host.tap("OK", 10000));
        assertTrue(host.runUntil(120000, () -> host.current() instanceof StoryActivity
                && host.screens.get(host.screens.size() - 1).startsWith("StoryActivity")));
        host.back();
        assertTrue(host.tap("Share", 5000));
        Side.tapItem(host, "Twitter");
        Intent tweet = Side.toOtherApp();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("http://links.example/Lifelineuniverse-ChapterMenu - So many different endings. How do you CHOOSE?",
                tweet.getStringExtra(Intent.EXTRA_TEXT));
        // Counted as shared at once; sharing/ awards the crystals once a day, so no second reward shows.
        host.run(3000);
        assertNull(host.find("Nice!"));
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
