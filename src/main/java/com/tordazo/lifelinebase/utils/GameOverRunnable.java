/*
 * Switches a GraphicStoryActivity into its game-over layout. The activity is held only weakly, so
 * a pending run does not keep a finished activity alive.
 */
package com.tordazo.lifelinebase.utils;

import android.os.Handler;

import com.tordazo.lifelinebase.GraphicStoryActivity;

import java.lang.ref.WeakReference;

public class GameOverRunnable implements Runnable {

    private final WeakReference<GraphicStoryActivity> activity;

    public GameOverRunnable(WeakReference<GraphicStoryActivity> activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        if (activity != null && activity.get() != null) {
            GraphicStoryActivity graphicStoryActivity = activity.get();

            // Clear avatars
            graphicStoryActivity.getAvatarManager().clearZones();

            // Show the game over buttons
            graphicStoryActivity.getMainButtonContainer().showGameoverButtons();

            // Update the spacer margins after a short delay
            Handler handler = new Handler();
            // new Handler() binds to the current thread's Looper, so run must execute on a thread
            // that has one. The delayed task rechecks the reference because the activity may be
            // gone after 250 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && activity.get() != null) {
                        activity.get().updateSpacerMargins();
                    }
                }
            }, 250);
        }
    }
}
