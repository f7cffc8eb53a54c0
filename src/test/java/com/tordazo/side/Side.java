package com.tordazo.side;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.MainMenu;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the side jobs' tests do on the device host beyond its own steps. */
final class Side {
    static final Application app = RuntimeEnvironment.getApplication();

    private Side() {
    }

    /** Starts the app as its launcher does and waits for the main menu with its grid. */
    static DeviceHost mainMenu() {
        DeviceHost host = new DeviceHost();
        host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue("main menu, on " + host.screens, host.runUntil(90000,
                () -> host.current() instanceof MainMenu && host.find("Extras") != null));
        return host;
    }

    static MainMenu menu(DeviceHost host) {
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            Activity a = host.activities.get(i).get();
            if (a instanceof MainMenu) return (MainMenu) a;
        }
        throw new AssertionError("no main menu");
    }

    /** Taps an entry of a list on top (a list's entries take taps through the list). */
    static void tapItem(DeviceHost host, String text) {
        View v = host.find(text);
        assertNotNull(text + " on " + host.screens.get(host.screens.size() - 1), v);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
    }

    /** The intent the app hands to another app (browser, share sheet) after a tap; the host would start only its own. */
    static Intent toOtherApp() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("an intent for another app", intent);
        return intent;
    }

    /** The view with that text in a window, or its clickable parent. */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            while (!v.isClickable()) v = (View) v.getParent();
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
