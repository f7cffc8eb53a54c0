/*
 * Binds StoryActivity's views and click handlers from a root view, and undoes that in unbind. The
 * constructor looks up each required view by id and stores it in the activity's field. For three
 * of those views it installs a DebouncingOnClickListener that forwards the click to an activity
 * method, and it keeps those views so their listeners can be removed later. unbind clears the
 * activity's fields and listeners, then lets the superclass release its own bindings.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class StoryActivity_ViewBinding extends bfgActivity_ViewBinding {
  private StoryActivity target;
  private View view2131820784;
  private View view2131820785;
  private View view2131820786;

  @UiThread
  public StoryActivity_ViewBinding(StoryActivity target) {
    // With no explicit root, lookups search the activity's whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StoryActivity_ViewBinding(final StoryActivity target, View source) {
    // The superclass binds its own fields first, using the same target and root.
    super(target, source);

    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has the wrong type, and the
    // quoted text names the member in that error.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.my_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.settings_icon, "field 'settingsIcon' and method 'displaySettings'");
    target.settingsIcon = Utils.castView(view, R.id.settings_icon, "field 'settingsIcon'", ImageButton.class);
    view2131820784 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displaySettings(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.library_btn, "field 'libraryBtn' and method 'backToMainMenu'");
    target.libraryBtn = Utils.castView(view, R.id.library_btn, "field 'libraryBtn'", ImageButton.class);
    view2131820785 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backToMainMenu(p0);
      }
    });
    target.frameLayout = Utils.findRequiredViewAsType(source, R.id.frame_layout, "field 'frameLayout'", RelativeLayout.class);
    target.foregroundContainer = Utils.findRequiredViewAsType(source, R.id.foreground_container, "field 'foregroundContainer'", RelativeLayout.class);
    // The debug button gets only a click listener and no field in the activity.
    view = Utils.findRequiredView(source, R.id.debug_btn, "method 'displayDebug'");
    view2131820786 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displayDebug(p0);
      }
    });
  }

  @Override
  public void unbind() {
    StoryActivity target = this.target;
    // A second unbind throws, because the target reference has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.rootLayout = null;
    target.settingsIcon = null;
    target.libraryBtn = null;
    target.frameLayout = null;
    target.foregroundContainer = null;

    // Removing the listeners drops the references they hold to the activity, and the views
    // themselves are released too.
    view2131820784.setOnClickListener(null);
    view2131820784 = null;
    view2131820785.setOnClickListener(null);
    view2131820785 = null;
    view2131820786.setOnClickListener(null);
    view2131820786 = null;

    super.unbind();
  }
}
