/*
 * Binds a StoryButtonContainer to its layout. The two-argument constructor finds the choice
 * container and, for each of the four choice buttons, the button plus its text, premium container,
 * premium text and premium crystal views, and stores them all in the target's fields. Each button
 * also gets a DebouncingOnClickListener that forwards taps to the matching choiceButtonNSelected
 * method on the target. unbind reverses this by nulling every field and removing the four
 * listeners, and it may run only once per binding.
 */
package com.tordazo.lifelinebase.model;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class StoryButtonContainer_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which also marks the binding as cleared.
   */
  private StoryButtonContainer target;

  /**
   * The raw button views are kept only so that unbind can detach their click listeners.
   */
  private View choiceButton1View;
  private View choiceButton2View;
  private View choiceButton3View;
  private View choiceButton4View;

  @UiThread
  public StoryButtonContainer_ViewBinding(StoryButtonContainer target) {
    // Uses the container itself as the view to search, for when it is the root of its own layout.
    this(target, target);
  }

  @UiThread
  public StoryButtonContainer_ViewBinding(final StoryButtonContainer target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, with the
    // quoted field name in the message, so a layout mismatch fails at bind time.
    target.choiceButtonContainer = Utils.findRequiredViewAsType(source, R.id.choice_button_container, "field 'choiceButtonContainer'", LinearLayout.class);
    View view;
    // A single lookup serves both the field and the click handler, which is why the message names
    // both.
    view = Utils.findRequiredView(source, R.id.choice_button_1, "field 'choiceButton1' and method 'choiceButton1Selected'");
    target.choiceButton1 = Utils.castView(view, R.id.choice_button_1, "field 'choiceButton1'", LinearLayout.class);
    choiceButton1View = view;
    // The debouncing listener ignores further clicks on any debounced view until the current click
    // has been posted back to the main thread, so a quick double tap does not fire two choices.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // The tapped view is passed on to the target's handler.
        target.choiceButton1Selected(clickedView);
      }
    });
    target.choiceButton1Text = Utils.findRequiredViewAsType(source, R.id.choice_button_1_text, "field 'choiceButton1Text'", TextView.class);
    target.choiceButton1PremiumContainer = Utils.findRequiredViewAsType(source, R.id.choice_button_1_premium_container, "field 'choiceButton1PremiumContainer'", RelativeLayout.class);
    target.choiceButton1PremiumText = Utils.findRequiredViewAsType(source, R.id.choice_button_1_premium_text, "field 'choiceButton1PremiumText'", TextView.class);
    target.choiceButton1PremiumCrystal = Utils.findRequiredViewAsType(source, R.id.choice_button_1_premium_crystal, "field 'choiceButton1PremiumCrystal'", ImageView.class);
    // Buttons 2 to 4 follow the same pattern as button 1, each with its own ids and selection
    // method.
    view = Utils.findRequiredView(source, R.id.choice_button_2, "field 'choiceButton2' and method 'choiceButton2Selected'");
    target.choiceButton2 = Utils.castView(view, R.id.choice_button_2, "field 'choiceButton2'", LinearLayout.class);
    choiceButton2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.choiceButton2Selected(clickedView);
      }
    });
    target.choiceButton2Text = Utils.findRequiredViewAsType(source, R.id.choice_button_2_text, "field 'choiceButton2Text'", TextView.class);
    target.choiceButton2PremiumContainer = Utils.findRequiredViewAsType(source, R.id.choice_button_2_premium_container, "field 'choiceButton2PremiumContainer'", RelativeLayout.class);
    target.choiceButton2PremiumText = Utils.findRequiredViewAsType(source, R.id.choice_button_2_premium_text, "field 'choiceButton2PremiumText'", TextView.class);
    target.choiceButton2PremiumCrystal = Utils.findRequiredViewAsType(source, R.id.choice_button_2_premium_crystal, "field 'choiceButton2PremiumCrystal'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.choice_button_3, "field 'choiceButton3' and method 'choiceButton3Selected'");
    target.choiceButton3 = Utils.castView(view, R.id.choice_button_3, "field 'choiceButton3'", LinearLayout.class);
    choiceButton3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.choiceButton3Selected(clickedView);
      }
    });
    target.choiceButton3Text = Utils.findRequiredViewAsType(source, R.id.choice_button_3_text, "field 'choiceButton3Text'", TextView.class);
    target.choiceButton3PremiumContainer = Utils.findRequiredViewAsType(source, R.id.choice_button_3_premium_container, "field 'choiceButton3PremiumContainer'", RelativeLayout.class);
    target.choiceButton3PremiumText = Utils.findRequiredViewAsType(source, R.id.choice_button_3_premium_text, "field 'choiceButton3PremiumText'", TextView.class);
    target.choiceButton3PremiumCrystal = Utils.findRequiredViewAsType(source, R.id.choice_button_3_premium_crystal, "field 'choiceButton3PremiumCrystal'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.choice_button_4, "field 'choiceButton4' and method 'choiceButton4Selected'");
    target.choiceButton4 = Utils.castView(view, R.id.choice_button_4, "field 'choiceButton4'", LinearLayout.class);
    choiceButton4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.choiceButton4Selected(clickedView);
      }
    });
    target.choiceButton4Text = Utils.findRequiredViewAsType(source, R.id.choice_button_4_text, "field 'choiceButton4Text'", TextView.class);
    target.choiceButton4PremiumContainer = Utils.findRequiredViewAsType(source, R.id.choice_button_4_premium_container, "field 'choiceButton4PremiumContainer'", RelativeLayout.class);
    target.choiceButton4PremiumText = Utils.findRequiredViewAsType(source, R.id.choice_button_4_premium_text, "field 'choiceButton4PremiumText'", TextView.class);
    target.choiceButton4PremiumCrystal = Utils.findRequiredViewAsType(source, R.id.choice_button_4_premium_crystal, "field 'choiceButton4PremiumCrystal'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StoryButtonContainer target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw instead of clearing the fields again.
    this.target = null;

    // After this, target code that reads any of these fields gets null.
    target.choiceButtonContainer = null;
    target.choiceButton1 = null;
    target.choiceButton1Text = null;
    target.choiceButton1PremiumContainer = null;
    target.choiceButton1PremiumText = null;
    target.choiceButton1PremiumCrystal = null;
    target.choiceButton2 = null;
    target.choiceButton2Text = null;
    target.choiceButton2PremiumContainer = null;
    target.choiceButton2PremiumText = null;
    target.choiceButton2PremiumCrystal = null;
    target.choiceButton3 = null;
    target.choiceButton3Text = null;
    target.choiceButton3PremiumContainer = null;
    target.choiceButton3PremiumText = null;
    target.choiceButton3PremiumCrystal = null;
    target.choiceButton4 = null;
    target.choiceButton4Text = null;
    target.choiceButton4PremiumContainer = null;
    target.choiceButton4PremiumText = null;
    target.choiceButton4PremiumCrystal = null;

    // Listeners are removed before the views are dropped because each listener holds the target,
    // and the views would otherwise keep it reachable.
    choiceButton1View.setOnClickListener(null);
    choiceButton1View = null;
    choiceButton2View.setOnClickListener(null);
    choiceButton2View = null;
    choiceButton3View.setOnClickListener(null);
    choiceButton3View = null;
    choiceButton4View.setOnClickListener(null);
    choiceButton4View = null;
  }
}
