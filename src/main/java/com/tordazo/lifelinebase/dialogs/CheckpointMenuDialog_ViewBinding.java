/*
 * Connects CheckpointMenuDialog's fields to its layout and sends taps on music, sound effects,
 * back, restart, credits, fast mode and the currency frame to the dialog's handlers. For each
 * clickable view, one lookup is stored in the dialog's field where one exists and also in a
 * private field here. unbind uses those private fields to detach the listeners. unbind clears all
 * 18 dialog fields and all seven listeners, and throws if it runs a second time.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.spyhunter99.supertooltips.ToolTipRelativeLayout;
import com.tordazo.lifelinebase.R;

public class CheckpointMenuDialog_ViewBinding implements Unbinder {
  private CheckpointMenuDialog target;

  /**
   * These seven fields hold the views that received listeners, kept only so unbind can detach each
   * one.
   */
  private View view2131821029;

  private View view2131821031;

  private View view2131821023;

  private View view2131821039;

  private View view2131821037;

  private View view2131821034;

  private View view2131820799;

  @UiThread
  public CheckpointMenuDialog_ViewBinding(CheckpointMenuDialog target, View source) {
    this.target = target;

    View view;
    // Only the field is bound for the SeekBar; this class attaches no listener to it.
    target.fontSizeBar = Utils.findRequiredViewAsType(source, R.id.font_size_bar, "field 'fontSizeBar'", SeekBar.class);
    target.gamebookBannerImage = Utils.findRequiredViewAsType(source, R.id.gamebook_banner_image, "field 'gamebookBannerImage'", ImageView.class);
    target.musicIcon = Utils.findRequiredViewAsType(source, R.id.music_icon, "field 'musicIcon'", ImageView.class);
    // music_container is both the musicContainer field and the toggleMusic target, while
    // musicIcon, bound just above, is a separate field.
    view = Utils.findRequiredView(source, R.id.music_container, "field 'musicContainer' and method 'toggleMusic'");
    target.musicContainer = Utils.castView(view, R.id.music_container, "field 'musicContainer'", LinearLayout.class);
    view2131821029 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.toggleMusic(clickedView);
      }
    });
    target.soundIcon = Utils.findRequiredViewAsType(source, R.id.sound_icon, "field 'soundIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.sfx_container, "field 'sfxContainer' and method 'toggleSfx'");
    target.sfxContainer = Utils.castView(view, R.id.sfx_container, "field 'sfxContainer'", LinearLayout.class);
    view2131821031 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.toggleSfx(clickedView);
      }
    });
    // As in the other bindings, crystals come from menu_currency2_text and coins from
    // menu_currency1_text, so swapping the ids would swap the displayed balances.
    target.crystalsTextView = Utils.findRequiredViewAsType(source, R.id.menu_currency2_text, "field 'crystalsTextView'", TextView.class);
    target.coinsTextView = Utils.findRequiredViewAsType(source, R.id.menu_currency1_text, "field 'coinsTextView'", TextView.class);
    target.productCarousel = Utils.findRequiredViewAsType(source, R.id.product_carousel, "field 'productCarousel'", RelativeLayout.class);
    // The back view is the only one here typed Button, so changing its view type in the layout
    // makes castView fail at bind time.
    view = Utils.findRequiredView(source, R.id.back_button, "field 'backButton' and method 'back'");
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", Button.class);
    view2131821023 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.back(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.restart_container, "field 'restartContainer' and method 'replay'");
    target.restartContainer = Utils.castView(view, R.id.restart_container, "field 'restartContainer'", LinearLayout.class);
    view2131821039 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.replay(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.credits_container, "field 'creditsContainer' and method 'credits'");
    target.creditsContainer = Utils.castView(view, R.id.credits_container, "field 'creditsContainer'", LinearLayout.class);
    view2131821037 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.credits(clickedView);
      }
    });
    // The fast mode container is bound as a field only; the listener goes on fast_mode_button.
    target.fastModeButtonContainer = Utils.findRequiredViewAsType(source, R.id.fast_mode_button_container, "field 'fastModeButtonContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.fast_mode_button, "field 'fastModeButton' and method 'toggleFastMode'");
    target.fastModeButton = Utils.castView(view, R.id.fast_mode_button, "field 'fastModeButton'", LinearLayout.class);
    view2131821034 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // toggleFastMode takes no argument, so the clicked view is dropped here, as it is for
        // openStoreFromCurrencyFrame below.
        target.toggleFastMode();
      }
    });
    target.fastModeButtonImage = Utils.findRequiredViewAsType(source, R.id.fast_mode_button_image, "field 'fastModeButtonImage'", ImageView.class);
    target.achievementsText = Utils.findRequiredViewAsType(source, R.id.achievements_text, "field 'achievementsText'", TextView.class);
    target.statsContainer = Utils.findRequiredViewAsType(source, R.id.stats_container, "field 'statsContainer'", LinearLayout.class);
    // Typed as the tooltip library's ToolTipRelativeLayout, so the layout must use that class for
    // menu_tool_tip or the lookup fails.
    target.toolTipRelativeLayout = Utils.findRequiredViewAsType(source, R.id.menu_tool_tip, "field 'toolTipRelativeLayout'", ToolTipRelativeLayout.class);
    // The currency frame has no dialog field; its view is kept only here so unbind can remove the
    // listener.
    view = Utils.findRequiredView(source, R.id.menu_currency_frame, "method 'openStoreFromCurrencyFrame'");
    view2131820799 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.openStoreFromCurrencyFrame();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is cleared before the fields so that a second unbind throws at the check.
    CheckpointMenuDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fontSizeBar = null;
    target.gamebookBannerImage = null;
    target.musicIcon = null;
    target.musicContainer = null;
    target.soundIcon = null;
    target.sfxContainer = null;
    target.crystalsTextView = null;
    target.coinsTextView = null;
    target.productCarousel = null;
    target.backButton = null;
    target.restartContainer = null;
    target.creditsContainer = null;
    target.fastModeButtonContainer = null;
    target.fastModeButton = null;
    target.fastModeButtonImage = null;
    target.achievementsText = null;
    target.statsContainer = null;
    target.toolTipRelativeLayout = null;

    // Each of the seven listeners is removed before its field is nulled, ending the views'
    // references to this binding.
    view2131821029.setOnClickListener(null);
    view2131821029 = null;
    view2131821031.setOnClickListener(null);
    view2131821031 = null;
    view2131821023.setOnClickListener(null);
    view2131821023 = null;
    view2131821039.setOnClickListener(null);
    view2131821039 = null;
    view2131821037.setOnClickListener(null);
    view2131821037 = null;
    view2131821034.setOnClickListener(null);
    view2131821034 = null;
    view2131820799.setOnClickListener(null);
    view2131820799 = null;
  }
}
