/*
 * When run, hides the tap button, refreshes the main container's choice buttons and animates them
 * in. If a premium choice is among them, it also resets that choice's icon offset and shows the
 * currency frame, then recomputes the spacer margins.
 */
package com.tordazo.lifelinebase.utils;

import android.view.View;

import com.tordazo.lifelinebase.GraphicStoryActivity;
import com.tordazo.lifelinebase.model.StoryButtonContainer;

import java.lang.ref.WeakReference;

/**
 * Swaps the tap button for the choice buttons once CHOICE_BUTTON_DELAY has passed. Holds the
 * activity weakly and does nothing once the activity has been collected.
 */
public class TapButtonTransitionRunnable implements Runnable {

    private final WeakReference<GraphicStoryActivity> activity;

    public TapButtonTransitionRunnable(WeakReference<GraphicStoryActivity> activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity != null && activity.get() != null) {
            GraphicStoryActivity graphicStoryActivity = activity.get();
            StoryButtonContainer buttonContainer = graphicStoryActivity.getMainButtonContainer();

            // GONE rather than INVISIBLE, so the tap button gives up its space before the margins
            // are recomputed at the end.
            graphicStoryActivity.getTapButton().setVisibility(View.GONE);

            // The choices are refreshed before the animation starts, so the buttons that animate
            // in show the current choices.
            buttonContainer.updateChoiceButtons();
            buttonContainer.animateChoiceButtonsIn();

            if (buttonContainer.isPremiumChoiceShowing()) {
                // The icon can be null even while a premium choice is showing, hence the separate
                // check.
                if (buttonContainer.getCurrentPremiumChoiceIcon() != null) {
                    buttonContainer.getCurrentPremiumChoiceIcon().setTranslationX(0);
                }
                graphicStoryActivity.showCurrencyFrame();
            }

            // Runs last, so the margins account for the hidden tap button and the new choice row.
            graphicStoryActivity.updateSpacerMargins();
        }
    }
}
