package com.tordazo.menus;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.model.Player;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

/** The start command's run up to the main menu, for the menus drawn over it (store, freebies, account). */
abstract class MenusHost {

    protected DeviceHost host;
    protected MainMenu menu;

    @Before
    public void startAtMainMenu() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the launch signs a new player in.
        DeviceHost.newProcess();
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
        assertTrue("'" + text + "' in the menu", host.runUntil(10000, () -> (found[0] = DeviceHost.findText(overlay(), text)) != null));
        DeviceHost.click(found[0]);
        host.run(0);
    }

    protected String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }
}
