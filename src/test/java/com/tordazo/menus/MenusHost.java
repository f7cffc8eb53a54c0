package com.tordazo.menus;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgreporting.bfgRave;
import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.model.Player;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;

/** The start command's run up to the main menu, for the menus drawn over it (store, freebies, account). */
abstract class MenusHost {

    protected DeviceHost host;
    protected MainMenu menu;

    @Before
    public void startAtMainMenu() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the test JVM keeps the last test's player and sign-in store, so drop them; the launch signs a new player in.
        ReflectionHelpers.setStaticField(PlayerService.class, "instance", null);
        ReflectionHelpers.setField(bfgRave.sharedInstance(), "context", null);
        bfgManager.sharedInstance().setParentViewController(null);
        host = new DeviceHost();
        host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue("main menu with a player", host.runUntil(30000, () -> host.current() instanceof MainMenu
                && PlayerService.getInstance().getCurrentPlayer() != null && host.find("Store") != null));
        menu = (MainMenu) host.current();
        host.run(1000);
    }

    /** Ends the activities, so their observers leave the app's notification bus before the next test. */
    @After
    public void endActivities() {
        for (ActivityController<? extends Activity> c : host.activities) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    protected Player player() {
        return PlayerService.getInstance().getCurrentPlayer();
    }

    /** The open menu (store, freebies, account) drawn over the home screen. */
    protected View overlay() {
        return menu.findViewById(R.id.menu_dialog_container);
    }

    /** Taps the view with that text inside the open menu (the home screen beneath shows the same titles). */
    protected void tapInMenu(String text) {
        View[] found = new View[1];
        assertTrue("'" + text + "' in the menu", host.runUntil(10000, () -> (found[0] = find(overlay(), text)) != null));
        View v = found[0];
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        host.run(0);
    }

    protected String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    protected static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
