/*
 * Brings Signal's free chapter to a wait of more than a minute at normal speed. It checks the
 * ad-skip dialog, its behaviour offline, the notification scheduled for the wait's end and the
 * skip itself. Going home and back leaves the app with an alarm, and its saved intent is then
 * handed to the broadcast receiver directly.
 */
package com.tordazo.story;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tordazo.lifelinebase.NotificationBroadcastReciever;
import com.tordazo.lifelinebase.dialogs.DelayAdSkipDialog;
import com.tordazo.lifelineengine.EngineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A wait of 60 s and more in a free chapter: the ad-skip dialog, its notification, and the stand-in ad that skips the wait. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LongWaitTest extends TextStoryHost {

    @Test
    public void adSkipDialogNotificationAndAd() {
        startSignal();
        assertTrue(host.runUntil(15000, () -> host.type("Kim")));
        assertTrue(waitFor("Stay put"));
        // startSignal set the speed to Fast. Normal is set after the name and before the choice,
        // so the wait after Stay put runs at full length, which the alarm check below expects to
        // be over 60 s.
        EngineManager.getInstance(app).setGameSpeed("Normal");
        assertTrue(host.tap("Stay put", 5000));
        assertTrue("ad-skip dialog", host.runUntil(10000, () -> host.find("Skip the wait!") != null));
        assertNotNull(host.find("Your story will return after the break."));
        assertNotNull(host.find("Wait"));
        assertTrue("recommended book", host.runUntil(5000, () -> host.find("Try another story") != null));
        // For 1.5 s of app time without a connection, the dialog's text must stay, so the wait
        // neither ends nor is skipped offline.
        host.setOnline(false);
        host.run(1500);
        assertNotNull("offline, the wait goes on", host.find("Your story will return after the break."));
        host.setOnline(true);

        homeAndBack();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Several alarms may be scheduled. The one whose saved intent has a chapterID extra is
        // kept, and the last one wins if there are more.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().hasExtra("chapterID")) alarm = a;
        }
        assertNotNull("notification scheduled", alarm);
        // Measured against the real clock. More than 60 s must remain, and at most 90 s, to allow
        // for the time the test has already run.
        long left = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("at the end of the wait: " + left, left > 60000 && left <= 90000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(101, fired.getIntExtra("chapterID", 0));
        // getAdDelaysInProgress is keyed by chapter id, and chapter 101 must have an entry.
        assertNotNull("kept for the next start", DelayAdSkipDialog.getAdDelaysInProgress(app).get(101));
        // Delivering the alarm's intent by hand stands for the alarm firing. The notification's
        // body is then read from its android.text extra.
        new NotificationBroadcastReciever().onReceive(app, fired);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("New messages are waiting in your story.",
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));

        // After the skip, the message that follows the wait must show and the dialog must be gone.
        assertTrue(host.tap("Skip the wait!", 5000));
        assertTrue("wait skipped", waitFor("I'm back. The wind dropped. Heading north."));
        assertNull(host.find("Skip the wait!"));
    }
}
