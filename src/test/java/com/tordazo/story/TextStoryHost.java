package com.tordazo.story;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.StoryActivity;
import com.tordazo.lifelineengine.EngineManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The start command's run up to the main menu, and from there into chapter 1 of the text book
 * "Signal" (free), for the tests of opening and playing a text chapter.
 */
abstract class TextStoryHost {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected DeviceHost host;

    @Before
    public void startAtMainMenu() {
        startApp();
    }

    /**
     * Ends the activities, so their observers leave the app's notification bus before the next test. A story screen's
     * loading screen is let run out first: its timer would else start the next test's story.
     */
    @After
    public void endActivities() {
        for (ActivityController<? extends Activity> c : host.activities) {
            View loading = c.get().findViewById(R.id.loading_layout);
            if (loading != null && !c.get().isDestroyed()) host.runUntil(5000, () -> loading.getVisibility() != View.VISIBLE);
        }
        for (ActivityController<? extends Activity> c : host.activities) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /**
     * The app's process starts (again): the singletons of the last one (player, sign-in, engine, music, ads) are gone; the
     * device keeps its files and settings, so the same player signs in.
     */
    protected void startApp() {
        if (host != null) endActivities();
        DeviceHost.newProcess();
        host = new DeviceHost();
        host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue("main menu with a player", host.runUntil(30000, () -> host.current() instanceof MainMenu
                && PlayerService.getInstance().getCurrentPlayer() != null && host.find("Store") != null));
    }

    /** Taps chapter 1 of Signal in the main menu; the first time, the free chapter is unlocked (a dialog to confirm). */
    protected void tapSignal(boolean firstTime) {
        assertTrue(host.tap("Signal", 10000));
        if (firstTime) assertTrue("chapter unlocked", host.tap("OK", 10000));
    }

    /** Waits for the engine (started by the chapter's splash) and sets its fast game speed, as the story's menu does. */
    protected void fastEngine() {
        EngineManager em = EngineManager.getInstance(app);
        assertTrue("engine started", host.runUntil(30000, em::isBridgeStarted));
        em.setGameSpeed("Fast");
    }

    /** Opens chapter 1 for the first time, at the fast speed, and taps "Start!" on the story screen. */
    protected StoryActivity startSignal() {
        StoryActivity story = openSignal();
        fastEngine();
        tap("Start!");
        return story;
    }

    /** Opens chapter 1 for the first time, at the story's own speed, up to its "Start!" when the loading screen is over. */
    protected StoryActivity openSignal() {
        tapSignal(true);
        assertTrue(host.runUntil(60000, () -> host.current() instanceof StoryActivity && host.find("Start!") != null
                && host.current().findViewById(R.id.loading_layout).getVisibility() == View.GONE));
        return (StoryActivity) host.current();
    }

    /** Start, fast mode from the settings menu, the name, "Head north": on at the mast's choice. */
    protected void toTheMast() {
        tap("Start!");
        tapView(R.id.settings_icon);
        tap("Fast mode");
        tap("Back");
        see("Who am I talking to?");
        assertTrue(host.type("Sam"));
        tap("Head north");
        see("Climb now");
    }

    protected void tap(String text) {
        if (!host.tap(text, 30000)) fail("cannot tap " + text + " on " + DeviceHost.texts(host.topRoot()));
    }

    protected void see(String text) {
        if (!host.runUntil(30000, () -> host.find(text) != null)) fail("not shown: " + text + " on " + DeviceHost.texts(host.topRoot()));
    }

    protected boolean waitFor(String text) {
        return host.runUntil(15000, () -> host.find(text) != null);
    }

    /** The view type of the story's last row (10 = the spinner). */
    protected int lastRowType() {
        RecyclerView list = host.current().findViewById(R.id.my_recycler_view);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        return adapter.getItemCount() == 0 ? -1 : adapter.getItemViewType(adapter.getItemCount() - 1);
    }

    /** The server's reply to the app's own request (LLStringRequest / LLJsonObjectRequest: the player's token and handshake). */
    protected String server(int method, String path, org.json.JSONObject body) {
        final String[] reply = new String[1];
        com.android.volley.Response.ErrorListener error = e -> reply[0] = "error " + (e.networkResponse == null ? "" : e.networkResponse.statusCode);
        String url = com.tordazo.lifelineengine.ServerInterface.createServerUrl(path);
        com.tordazo.lifelineengine.LLRequestQueue queue = com.tordazo.lifelineengine.LLRequestQueue.getInstance(app);
        if (body == null) queue.addToRequestQueue(new com.tordazo.lifelinebase.utils.LLStringRequest(method, url, r -> reply[0] = r, error));
        else queue.addToRequestQueue(new com.tordazo.lifelinebase.utils.LLJsonObjectRequest(method, url, body, r -> reply[0] = r.toString(), error));
        assertTrue("server reply to " + path, host.runUntil(10000, () -> reply[0] != null));
        return reply[0];
    }

    protected void tapView(int id) {
        View v = host.current().findViewById(id);
        v.performClick();
        host.run(0);
    }

    /** The device's Home key and back to the app, as the activity on top sees it. */
    protected void homeAndBack() {
        for (ActivityController<? extends Activity> c : host.activities) {
            if (c.get() == host.current()) {
                c.pause().stop();
                host.run(0);
                c.restart().start().resume();
                host.run(0);
                return;
            }
        }
    }
}
