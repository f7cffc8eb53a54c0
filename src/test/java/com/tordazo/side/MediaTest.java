package com.tordazo.side;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media actions of the menu's grid (MenuAction): a video plays in VideoPlayerDialog, a web game in
 * WebGameDialog, a link opens in the browser, a YouTube link in YoutubeFragment (whose player is missing here).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Test
    public void playsTheVideoAndTheWebGameOpensTheLinkAndTriesYouTube() {
        DeviceHost host = Side.mainMenu();
        MainMenu menu = Side.menu(host);

        assertTrue(host.tap("Trailer", 5000));
        VideoView video = (VideoView) host.topRoot().findViewById(R.id.video_view);
        assertEquals("android.resource://com.tordazo.lifelinebase/raw/wo2_intro", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        host.topRoot().findViewById(R.id.video_close_button).performClick();
        host.run(500);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());

        assertTrue(host.tap("Arcade", 5000));
        WebView game = (WebView) host.topRoot().findViewById(R.id.web_game_view);
        assertEquals(System.getProperty("lifeline.server") + "cloud/arcade/index.html", shadowOf(game).getLastLoadedUrl());
        assertTrue(game.getSettings().getJavaScriptEnabled());
        host.topRoot().findViewById(R.id.web_game_close_button).performClick();
        host.run(500);

        // The row's last items come into view as the player swipes along it.
        View row = host.find("Arcade");
        while (!(row instanceof RecyclerView)) row = (View) row.getParent();
        ((RecyclerView) row).scrollToPosition(((RecyclerView) row).getAdapter().getItemCount() - 1);
        host.run(500);
        Side.find(menu.getWindow().getDecorView(), "News").performClick();
        Intent browser = Side.toOtherApp();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(System.getProperty("lifeline.server") + "cloud/news/latest.png", browser.getDataString());

        // YouTube's player is not on this device: its fragment comes up, reports the failure and shows nothing.
        assertTrue(host.tap("Video", 5000));
        host.run(1000);
        Fragment youtube = menu.getSupportFragmentManager().findFragmentByTag("youtube");
        assertNotNull(youtube);
        assertEquals("OtEmfdjUYWQ", youtube.getArguments().getString("videoID"));
        assertFalse(menu.isFinishing());
    }
}
