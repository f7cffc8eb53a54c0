package com.tordazo.side;

import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The gallery (GalleryDialog from gallery/images, GalleryListAdapter) and its image viewer (ImageDialog): an
 * image of the Backgrounds page is saved to the device's pictures, one of another page can only be looked at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GalleryTest {

    @Test
    public void opensTheServersPagesAndSavesABackground() {
        DeviceHost host = Side.mainMenu();
        assertTrue(host.tap("Gallery", 5000));
        assertTrue(host.runUntil(20000, () -> host.find("The Engineer") != null));
        assertTrue(host.screens.get(host.screens.size() - 1).contains("| Backgrounds | Radio Room | Town Square | Characters | The Engineer |"));
        host.run(1000);
        DeviceHost.savePng(host.topRoot(), "gallery");

        assertTrue(host.tap("Radio Room", 1000));
        host.run(1000);
        View save = host.topRoot().findViewById(R.id.dialog_image_download_button);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The system asks for the storage permission (its answer does not hold the save: the app's own pictures folder).
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Side.toOtherApp().getAction());
        assertTrue(host.runUntil(20000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Image saved!", ShadowToast.getTextOfLatestToast());
        File saved = new File(Side.app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "lifeline_gallery/radio_room.png");
        assertTrue(saved.length() > 0);

        host.topRoot().findViewById(R.id.dialog_image_close_button).performClick();
        host.run(500);
        // Back on the gallery (the host sees only the newest dialog): an image of the Characters page.
        DialogFragment gallery = (DialogFragment) Side.menu(host).getSupportFragmentManager().findFragmentByTag("galleryPlayerDialog");
        assertTrue(gallery.getDialog().isShowing());
        Side.find(gallery.getDialog().getWindow().getDecorView(), "The Engineer").performClick();
        host.run(1000);
        assertEquals(View.INVISIBLE, host.topRoot().findViewById(R.id.dialog_image_download_button).getVisibility());
    }
}
