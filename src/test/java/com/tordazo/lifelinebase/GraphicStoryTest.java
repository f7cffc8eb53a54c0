/*
 * Plays the image chapter on GraphicStoryActivity through the steps inherited from
 * GraphicStoryPlay: each test opens Ember with openEmber, then taps on with next and choose and
 * checks what the screen shows after each line. The scene is read through avatars(), label() and
 * the pixel helpers image() and drawn(), so the assertions compare visible zones and colours
 * rather than the activity's fields. No state is shared between tests, because the base class
 * starts a new process and player before each one and destroys its activities after it.
 */
package com.tordazo.lifelinebase;

import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.tordazo.host.DeviceHost;
import com.tordazo.lifelinebase.model.RpgStatBank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Playing the image chapter on GraphicStoryActivity: the scene (backgrounds, avatars, the speaker's box), the choices and
 * the text input, the stat popups, and coming back to the chapter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GraphicStoryTest extends GraphicStoryPlay {

    /** Tapping on sets the tinted backgrounds, places, swaps, pushes and pops up to three avatars, and names the speaker. */
    @Test
    public void theSceneFollowsTheStory() {
        // The book is unlocked with coins here, so every test starts at "Tap to begin" with a new
        // player.
        openEmber();
        next("Night falls over the camp. The fire is almost out.");
        ImageView background = story().findViewById(R.id.graphical_background);
        // image() maps the point back through the centre crop to the bitmap's own pixel, which is
        // the untinted picture; drawn() paints the view itself, tint included, so the two red
        // channels can be compared.
        int sky = image(background, 180, 100);
        assertTrue("the camp's night sky", Color.blue(sky) > 0x60 && Color.red(sky) < 0x40);
        assertTrue("tinted with ff6600", Color.red(drawn(background, 180, 100)) > Color.red(sky) + 0x30);
        // No one speaks the first line, so the speaker's box is empty.
        assertEquals("", label());

        next("There you are! I thought the wolves got you.");
        // Only zones that are visible with alpha above 0 are listed, sorted by zone; null means
        // that image has no drawable.
        assertEquals("{zone1=mira:smile:null}", avatars().toString());
        assertEquals("Mira", label());
        next("I'm Mira. And you are?");
        // The name is typed into the text field, and the next line repeats it back.
        assertTrue(host.type("Ash"));
        assertTrue(shows("Ash. Good to meet you."));
        // Mira stays in zone1 and only her expression changes.
        assertEquals("{zone1=mira:blink:null}", avatars().toString());

        next("Mira! The embers are failing. We have to move.");
        assertEquals("{zone1=mira:blink:null, zone2=oren:stern:null}", avatars().toString());
        assertEquals("Oren", label());
        // The zone views are found by their tags; the speaker, Oren in zone2, must have the higher
        // translation Z.
        assertTrue("the speaker in front", ViewCompat.getTranslationZ(story().findViewById(R.id.avatar_container).findViewWithTag("zone2"))
                > ViewCompat.getTranslationZ(story().findViewById(R.id.avatar_container).findViewWithTag("zone1")));

        next("Already? Which way?");
        choose("Take the forest trail", "Brave. Into the trees, then.");
        next("Stay close. Something moves between the trees.");
        // After the choice the background is sampled near the left edge, and green above red by
        // more than 0x40 marks the forest picture.
        int leaves = image(background, 20, 100);
        assertTrue("the forest", Color.green(leaves) > Color.red(leaves) + 0x40);
        // Mira's expression image is now empty, and Oren is shown scared.
        assertEquals("{zone1=mira:null:null, zone2=oren:scared:null}", avatars().toString());

        next("Who walks my forest at night?");
        assertEquals("Oren's place swapped to Kade", "{zone1=mira:null:null, zone2=kade:stern:hood}", avatars().toString());
        next("We mean no harm. We only need fire.");
        // A third avatar takes zone3 while the other two keep their places.
        assertEquals("{zone1=mira:null:null, zone2=kade:stern:hood, zone3=oren:null:null}", avatars().toString());

        next("Then answer me, Ash: will you guard the flame?");
        choose("I will guard it", "Thank you, Ash. Let's light the beacon.");
        // Once Kade is gone the rest move down: Mira in zone1 and Oren in zone2.
        assertFalse("Kade popped", avatars().toString().contains("kade"));
        assertEquals("{zone1=mira:smile:null, zone2=oren:null:null}", avatars().toString());
    }

    /**
     * The name goes in on a text field (an empty one is refused); the answers come up after their delay; a premium answer
     * is bought with crystals on the server and leads on.
     */
    @Test
    public void choicesComeAfterTheirDelayAndAPremiumOneIsBought() {
        openEmber();
        next("Night falls over the camp. The fire is almost out.");
        next("There you are! I thought the wolves got you.");
        next("I'm Mira. And you are?");
        EditText field = story().findViewById(R.id.textInput);
        assertTrue("the field on screen", field.getGlobalVisibleRect(new android.graphics.Rect()));
        // An empty name is refused with a toast, and the story does not go on.
        assertTrue(host.type(""));
        assertEquals("Please type a name first.", ShadowToast.getTextOfLatestToast());
        field.requestFocus();
        assertTrue(host.type("Ash"));
        assertTrue(shows("Ash. Good to meet you."));
        next("Mira! The embers are failing. We have to move.");

        // Taken before the tap, so the measured gap covers both the line and the answers' delay on
        // the uptime clock.
        long asked = SystemClock.uptimeMillis();
        next("Already? Which way?");
        // Checked straight after the line shows, before the delay has passed.
        assertNull("no answers before their delay", host.find("Take the forest trail"));
        assertTrue(shows("Take the forest trail"));
        assertTrue("after 1.2 s", SystemClock.uptimeMillis() - asked >= 1200);
        assertTrue(host.find("Follow the river") != null && host.find("Read the old map") != null);
        View premium = (View) host.find("Read the old map").getParent();
        // texts() puts "| " before each text, so the regex keeps only the last one, the price: "|
        // Read the old map | 5" gives "5".
        assertEquals("its price in crystals", "5", DeviceHost.texts(premium).replaceAll(".*\\| ", ""));

        // choose waits until the button takes taps; a premium answer first asks for confirmation.
        choose("Read the old map", "Unlock this choice for 5 crystals?");
        assertTrue(host.tap("OK", 5000));
        assertTrue(shows("The map shows a hidden path to the old beacon!"));
        // The player started with 20 crystals (LauncherTest) and paid 5, leaving 15 in the
        // server's own reply.
        assertTrue("15 crystals left on the server", server("player/").contains("\"crystals\":15"));
    }

    /** A story variable going up pops up its stat (the old value, "+1 Courage") before the story goes on; the menu shows it. */
    @Test
    public void aStatChangePopsUp() {
        openEmber();
        playToFirstChoice();
        final List<String> popups = new ArrayList<>();
        ViewGroup container = story().findViewById(R.id.story_container);
        // The listener is added only after the first choice is on screen, so it records just the
        // popups this choice causes.
        container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof RpgStatBank) popups.add(DeviceHost.texts(child));
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        choose("Take the forest trail", "Brave. Into the trees, then.");
        // The popup's texts, in order: the old value 0, then the gain.
        assertEquals("[| 0 | +1 Courage]", popups.toString());
        host.back();
        assertTrue(shows("Replay Chapter"));
        // The checkpoint menu's root now shows the new courage value, 1.
        assertTrue("courage 1 in the menu", DeviceHost.texts(host.topRoot()).contains("| 1 |"));
    }

    /** Coming back to the chapter replays its history silently up to where the player left it. */
    @Test
    public void resumingReplaysTheHistoryToTheSavedPlace() {
        openEmber();
        next("Night falls over the camp. The fire is almost out.");
        next("There you are! I thought the wolves got you.");
        next("I'm Mira. And you are?");
        assertTrue(host.type("Ash"));
        assertTrue(shows("Ash. Good to meet you."));
        next("Mira! The embers are failing. We have to move.");
        // The player leaves mid-chapter, right after Oren's line.
        assertTrue(host.tap("Library", 5000));
        assertTrue(host.runUntil(10000, () -> host.current() instanceof MainMenu));

        // The book is already unlocked, so one tap reopens the story with no dialogs.
        assertTrue(host.tap("Ember", 10000));
        assertTrue(host.runUntil(30000, () -> host.current() instanceof GraphicStoryActivity
                && host.find("Mira! The embers are failing. We have to move.") != null));
        // The replayed history restores the scene exactly as it was when the player left.
        assertEquals("{zone1=mira:blink:null, zone2=oren:stern:null}", avatars().toString());
        assertEquals("Oren", label());
        int sky = image((ImageView) story().findViewById(R.id.graphical_background), 180, 100);
        assertTrue("the camp again", Color.blue(sky) > 0x60 && Color.red(sky) < 0x40);
        // Play goes on from the saved place.
        next("Already? Which way?");
    }
}
