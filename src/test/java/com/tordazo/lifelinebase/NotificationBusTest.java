/*
 * Registers an Observer with the app's NSNotificationCenter by method name, posts notifications
 * with delays, and runs the main looper through a DeviceHost to deliver them. It checks that
 * delivery waits for the delay, that only the matching name reaches onPing, that a repeated
 * registration gives one call, and that removing the observer stops delivery.
 */
package com.tordazo.lifelinebase;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's notification bus (NSNotificationCenter): a posted notification reaches an observer's named method. */
@RunWith(RobolectricTestRunner.class)
public class NotificationBusTest {

    public static class Observer {
        final List<Object> received = new ArrayList<>();

        public void onPing(NSNotification notification) {
            received.add(notification.getObject());
        }
    }

    @Test
    public void aPostedNotificationReachesTheNamedMethodUntilTheObserverIsRemoved() {
        // The host is created so that run() can advance the main looper that delivers posts.
        DeviceHost host = new DeviceHost();
        NSNotificationCenter bus = NSNotificationCenter.defaultCenter();
        Observer observer = new Observer();
        bus.addObserver(observer, "onPing", "PING", null);
        bus.addObserver(observer, "onPing", "PING", null); // the same registration is kept once

        // PING is held for 200 ms; OTHER has no observer.
        bus.postNotification(NSNotification.notificationWithName("PING", "first"), 200);
        bus.postNotification(NSNotification.notificationWithName("OTHER", "other"), 0);
        host.run(0);
        assertTrue(observer.received.isEmpty()); // delivered on the main looper after its delay
        host.run(400);
        // A single "first" shows the duplicate registration counted once and OTHER not delivered.
        assertEquals(Arrays.asList("first"), observer.received);

        bus.removeObserver(observer);
        bus.postNotification(NSNotification.notificationWithName("PING", "second"), 0);
        // Even a post with no delay is not delivered after the observer is removed.
        host.run(100);
        assertEquals(Arrays.asList("first"), observer.received);
    }
}
