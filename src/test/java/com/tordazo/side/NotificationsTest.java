/*
 * Sets up the alarm state an earlier session would leave behind, launches the app with
 * Side.mainMenu, and then inspects Robolectric's shadow AlarmManager and NotificationManager. The
 * timed-bonus alarm and the saved ad delay must exist before the launch, because the launch is the
 * step that cancels and re-arms alarms. The test then fires the one remaining alarm and idles the
 * main looper. After that it checks the posted notification and the activity its content intent
 * opens.
 */
package com.tordazo.side;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tordazo.lifelinebase.LibrarySplashActivity;
import com.tordazo.lifelinebase.NotificationBroadcastReciever;
import com.tordazo.lifelinebase.dialogs.DelayAdSkipDialog;
import com.tordazo.lifelinebase.utils.LocalNotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local notifications (NotificationSchedulerPhoneImpl, NotificationBroadcastReciever): the app's start cancels
 * what an earlier session armed and arms again the ad delays still running; the alarm posts the notification,
 * which opens the chapter.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @After
    public void forgetTheDelay() {
        // Empties the delay map this test filled, so chapter 101's delay is not found by a later
        // test in the same process.
        DelayAdSkipDialog.getAdDelaysInProgress(Side.app).clear();
    }

    @Test
    public void startCancelsOldAlarmsAndArmsTheAdDelayWhoseNotificationOpensItsChapter() {
        // An earlier session armed the timed-bonus alarm and left chapter 101 in an ad delay ending in 5 minutes.
        LocalNotificationManager.scheduleTimedBonusNotification(Side.app, 3600000);
        // The delay ends 300000 ms (5 minutes) ahead. The check on the trigger time allows 60000
        // ms of slack for the time the launch takes.
        long end = System.currentTimeMillis() + 300000;
        DelayAdSkipDialog.getAdDelaysInProgress(Side.app).put(101, end);
        // The delay is saved before launching, because the start of the app is what arms alarms
        // for running delays.
        DelayAdSkipDialog.saveAdDelaysInProgress(Side.app);
        AlarmManager alarms = (AlarmManager) Side.app.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm (the timed bonus) exists before the launch. One alarm afterwards, due
        // near the delay's end, shows the old alarm was cancelled and the delay's alarm armed.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        Side.mainMenu();

        List<ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, armed.size());
        ScheduledAlarm alarm = armed.get(0);
        assertTrue(Math.abs(alarm.getTriggerAtMs() - end) < 60000);
        assertTrue("a device at targetSdk 34 takes only immutable or mutable ones", shadowOf(alarm.operation).isImmutable());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationBroadcastReciever.class.getName(), fired.getComponent().getClassName());
        // The chapter travels as the "chapterID" extra, from the alarm's intent through the
        // receiver into the notification's content intent (checked below).
        assertEquals(101, fired.getIntExtra("chapterID", -1));

        shadowOf(alarms).fireAlarm(alarm);
        // Firing the alarm only queues the broadcast; idling the main looper runs the receiver
        // before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) Side.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Lifeline Universe", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New messages are waiting in your story.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LibrarySplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(101, opens.getIntExtra("chapterID", -1));
    }
}
