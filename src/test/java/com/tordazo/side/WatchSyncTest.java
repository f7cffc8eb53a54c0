package com.tordazo.side;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.tordazo.lifelineengine.StoryEngineListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Watch sync (StoryEngineListenerService on play-services-wearable): Play services find the listener for a
 * change of the watch's save and bind it. No watch and no Play services exist here, so no change ever comes.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {

    @Test
    public void playServicesFindAndBindTheListenerForTheWatchsSave() {
        Intent saveChanged = new Intent("com.google.android.gms.wearable.DATA_CHANGED", Uri.parse("wear://watch-1/saveData"))
                .setPackage(Side.app.getPackageName());
        List<ResolveInfo> found = Side.app.getPackageManager().queryIntentServices(saveChanged, 0);
        assertEquals(1, found.size());
        assertEquals(StoryEngineListenerService.class.getName(), found.get(0).serviceInfo.name);
        assertTrue(found.get(0).serviceInfo.exported);

        Intent bind = new Intent("com.google.android.gms.wearable.BIND_LISTENER");
        StoryEngineListenerService service = Robolectric.buildService(StoryEngineListenerService.class, bind).create().get();
        assertNotNull(service.onBind(bind));
    }
}
