/*
 * Connects bfgActivity's view fields to the views in its layout and routes clicks on the
 * checkpoint toggle to toggleCheckpointHud. The constructor looks up each view under the source
 * view, and unbind clears those fields and the click listener. unbind can run only once per
 * binding.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;

public class bfgActivity_ViewBinding implements Unbinder {
  private bfgActivity target;

  /**
   * Holds the toggle view so unbind can remove its click listener.
   */
  private View view2131820914;

  @UiThread
  public bfgActivity_ViewBinding(bfgActivity target) {
    // Without an explicit source, the lookups start from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public bfgActivity_ViewBinding(final bfgActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if the view is missing or of another type. Optional ones leave the
    // field null when the id is not in the layout, so the activity has to check currencyFrame,
    // coinsAmount, crystalsAmount, checkpointFrame and fingerTapAnimView for null.
    target.checkpointRecyclerView = Utils.findRequiredViewAsType(source, R.id.checkpoint_recycler_view, "field 'checkpointRecyclerView'", RecyclerView.class);
    target.checkpointHudBackground = Utils.findRequiredViewAsType(source, R.id.checkpoint_hud_background, "field 'checkpointHudBackground'", RelativeLayout.class);
    target.currencyFrame = Utils.findOptionalViewAsType(source, R.id.currency_frame, "field 'currencyFrame'", LinearLayout.class);
    target.coinsAmount = Utils.findOptionalViewAsType(source, R.id.coins_amount, "field 'coinsAmount'", RollupTextview.class);
    target.crystalsAmount = Utils.findOptionalViewAsType(source, R.id.crystals_amount, "field 'crystalsAmount'", RollupTextview.class);
    target.checkpointFrame = Utils.findOptionalViewAsType(source, R.id.checkpoint_reached, "field 'checkpointFrame'", LinearLayout.class);
    target.fingerTapAnimView = Utils.findOptionalViewAsType(source, R.id.finger_tap_anim_view, "field 'fingerTapAnimView'", LottieAnimationView.class);
    target.graphicStoreProgressBar = Utils.findRequiredViewAsType(source, R.id.graphic_store_progress_bar, "field 'graphicStoreProgressBar'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.checkpoint_toggle, "method 'toggleCheckpointHud'");
    view2131820914 = view;
    // The debouncing listener collapses rapid repeated taps, so a burst of taps calls
    // toggleCheckpointHud once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleCheckpointHud(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    bfgActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.checkpointRecyclerView = null;
    target.checkpointHudBackground = null;
    target.currencyFrame = null;
    target.coinsAmount = null;
    target.crystalsAmount = null;
    target.checkpointFrame = null;
    target.fingerTapAnimView = null;
    target.graphicStoreProgressBar = null;

    // Removing the listener drops the anonymous listener's reference to the activity, along with
    // the cleared field references above.
    view2131820914.setOnClickListener(null);
    view2131820914 = null;
  }
}
