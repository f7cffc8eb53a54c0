package com.tordazo.side;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The timed bonus of the main menu (TimedBonusHelper): collected from its box, it counts down to the next one,
 * and when the app goes to the background a notification is armed for the moment it is ready.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedBonusTest {

    @Test
    public void collectsTheBonusAndNotifiesWhenTheNextIsReady() {
        DeviceHost host = Side.mainMenu();
        MainMenu menu = Side.menu(host);
        assertTrue(host.tap("Collect 1 coins!", 10000));
        assertTrue(host.runUntil(10000, () -> "11".equals(Side.text(menu, R.id.menu_currency1_text))
                && Side.text(menu, R.id.timed_refill_text).startsWith("Free coins in 03:59:")));
        // Tapped again while counting down, it collects nothing.
        assertTrue(host.tap(Side.text(menu, R.id.timed_refill_text), 1000));
        host.run(2000);
        assertEquals("11", Side.text(menu, R.id.menu_currency1_text));

        // The player leaves the app: the menu stops with nothing of the app in front.
        for (ActivityController<?> c : host.activities) if (c.get() == menu) c.pause().stop();
        AlarmManager alarms = (AlarmManager) Side.app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, armed.size());
        long inFourHours = System.currentTimeMillis() + 4 * 3600000L;
        assertTrue(Math.abs(armed.get(0).getTriggerAtMs() - inFourHours) < 60000);

        shadowOf(alarms).fireAlarm(armed.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) Side.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Your free bonus is ready to collect!", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
