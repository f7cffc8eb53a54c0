package com.tordazo.lifelinebase;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordazo.host.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.TreeMap;

import static org.junit.Assert.assertTrue;

/**
 * The start command's run into the image book "Ember" (book 2, chapter 201 "Sparks"): main menu, unlock with coins, play on
 * GraphicStoryActivity, with the steps a player takes there.
 */
abstract class GraphicStoryPlay {

    static final String NEXT = "Tap to continue";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected DeviceHost host;

    /** The app's process starts with a new player: the singletons of the last test's process are gone. */
    @Before
    public void startAtMainMenu() {
        DeviceHost.newProcess();
        ReflectionHelpers.setStaticField(AchievementManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PremiumChoiceManager.class, "instance", null);
        host = new DeviceHost();
        host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue("main menu", host.runUntil(30000, () -> host.current() instanceof MainMenu
                && PlayerService.getInstance().getCurrentPlayer() != null && host.find("Ember") != null));
    }

    /** Ends the activities, so their observers leave the app's notification bus before the next test. */
    @After
    public void endActivities() {
        for (ActivityController<? extends Activity> c : host.activities) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /** Main menu -> Ember -> unlock with 3 coins -> play: the story screen shows its first line. */
    protected GraphicStoryActivity openEmber() {
        assertTrue(host.tap("Ember", 10000));
        assertTrue(host.tap("Yes", 10000));
        assertTrue(host.tap("OK", 10000));
        assertTrue("story screen", host.runUntil(60000, () -> host.current() instanceof GraphicStoryActivity && host.find("Tap to begin") != null));
        return story();
    }

    protected GraphicStoryActivity story() {
        return (GraphicStoryActivity) host.current();
    }

    protected boolean shows(String text) {
        return host.runUntil(10000, () -> host.find(text) != null);
    }

    /** Taps on; the story shows the given line. */
    protected void next(String line) {
        assertTrue(host.tap(NEXT, 10000));
        assertTrue(line, shows(line));
    }

    /** Taps the answer once its button takes taps; the story shows the given line. */
    protected void choose(String answer, String line) {
        assertTrue(answer, host.runUntil(10000, () -> host.find(answer) != null && ((View) host.find(answer).getParent()).isEnabled()));
        assertTrue(host.tap(answer, 0));
        assertTrue(line, shows(line));
    }

    /** From the first line to Mira's question, typing the name; the three ways on show. */
    protected void playToFirstChoice() {
        next("Night falls over the camp. The fire is almost out.");
        next("There you are! I thought the wolves got you.");
        next("I'm Mira. And you are?");
        assertTrue(host.type("Ash"));
        assertTrue(shows("Ash. Good to meet you."));
        next("Mira! The embers are failing. We have to move.");
        next("Already? Which way?");
        assertTrue(shows("Take the forest trail"));
    }

    /** The server's reply to the app's own request for that path (with the player's token). */
    protected String server(String path) {
        final String[] reply = new String[1];
        com.tordazo.lifelineengine.LLRequestQueue.getInstance(app).addToRequestQueue(new com.tordazo.lifelinebase.utils.LLStringRequest(
                com.android.volley.Request.Method.GET, com.tordazo.lifelineengine.ServerInterface.createServerUrl(path),
                r -> reply[0] = r, e -> reply[0] = "error " + e));
        assertTrue("server reply to " + path, host.runUntil(10000, () -> reply[0] != null));
        return reply[0];
    }

    /** The avatars on the scene: zone -> "name:expression:outfit" (the tags of its images), for the zones shown. */
    protected TreeMap<String, String> avatars() {
        TreeMap<String, String> result = new TreeMap<>();
        ViewGroup container = story().findViewById(R.id.avatar_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View zone = container.getChildAt(i);
            if (zone.getVisibility() == View.VISIBLE && zone.getAlpha() > 0) {
                result.put((String) zone.getTag(), shown(zone, R.id.avatar_background) + ":" + shown(zone, R.id.avatar_expression)
                        + ":" + shown(zone, R.id.avatar_outfit));
            }
        }
        return result;
    }

    /** The name of the picture the zone's image shows (its tag), or null when it shows none. */
    private static Object shown(View zone, int image) {
        ImageView view = zone.findViewById(image);
        return view.getDrawable() == null ? null : view.getTag();
    }

    protected String label() {
        return ((TextView) story().findViewById(R.id.story_text_avatar_label)).getText().toString();
    }

    /** The colour the view draws at that point. */
    protected static int drawn(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** The image's own colour under that point of a centre-cropped image view. */
    protected static int image(ImageView view, int x, int y) {
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        float scale = Math.max(view.getWidth() / (float) bitmap.getWidth(), view.getHeight() / (float) bitmap.getHeight());
        int bx = (int) ((x - (view.getWidth() - bitmap.getWidth() * scale) / 2) / scale);
        int by = (int) ((y - (view.getHeight() - bitmap.getHeight() * scale) / 2) / scale);
        return bitmap.getPixel(bx, by);
    }
}
