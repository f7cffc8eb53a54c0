/*
 * Looks up GraphicStoryActivity's views under a root view, stores them in the activity's fields,
 * and wires four buttons to activity methods; unbind undoes all of it. Each lookup goes through
 * Butter Knife's Utils, which throws when a required view is missing or has the wrong type and
 * quotes the field description in its message. The listeners are DebouncingOnClickListener
 * instances, and each clicked view is kept in a field such as view2131820781 so unbind can detach
 * its listener. The superclass binds first in the constructor and unbinds last, so its bindings
 * enclose this class's.
 */
package com.tordazo.lifelinebase;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.model.StoryButtonContainer;

public class GraphicStoryActivity_ViewBinding extends bfgActivity_ViewBinding {
  /**
   * Non-null while bound; unbind sets it to null and uses that to reject a second call.
   */
  private GraphicStoryActivity target;

  private View view2131820781;

  private View view2131820784;

  private View view2131820785;

  private View view2131820786;

  @UiThread
  public GraphicStoryActivity_ViewBinding(GraphicStoryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GraphicStoryActivity_ViewBinding(final GraphicStoryActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", FrameLayout.class);
    target.mainBackground = Utils.findRequiredViewAsType(source, R.id.graphical_background, "field 'mainBackground'", ImageView.class);
    target.storyTextContainer = Utils.findRequiredViewAsType(source, R.id.story_text_container, "field 'storyTextContainer'", RelativeLayout.class);
    target.storyTextView = Utils.findRequiredViewAsType(source, R.id.story_text_view, "field 'storyTextView'", TextView.class);
    target.storyTextAvatarLabel = Utils.findRequiredViewAsType(source, R.id.story_text_avatar_label, "field 'storyTextAvatarLabel'", TextView.class);
    target.storyTextBackground = Utils.findRequiredViewAsType(source, R.id.story_text_background, "field 'storyTextBackground'", RelativeLayout.class);
    target.mainButtonContainer = Utils.findRequiredViewAsType(source, R.id.main_button_container, "field 'mainButtonContainer'", StoryButtonContainer.class);
    // Fetched as a plain View, then cast to Button, so one view serves both the tapButton field
    // and the continueStory listener.
    view = Utils.findRequiredView(source, R.id.tap_button, "field 'tapButton' and method 'continueStory'");
    target.tapButton = Utils.castView(view, R.id.tap_button, "field 'tapButton'", Button.class);
    view2131820781 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueStory(p0);
      }
    });
    target.avatarContainer = Utils.findRequiredViewAsType(source, R.id.avatar_container, "field 'avatarContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.settings_icon, "field 'settingsButton' and method 'displaySettings'");
    target.settingsButton = Utils.castView(view, R.id.settings_icon, "field 'settingsButton'", ImageButton.class);
    view2131820784 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displaySettings(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.library_btn, "field 'libraryButton' and method 'backToMainMenu'");
    target.libraryButton = Utils.castView(view, R.id.library_btn, "field 'libraryButton'", ImageButton.class);
    view2131820785 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backToMainMenu(p0);
      }
    });
    target.storySpacer = Utils.findRequiredViewAsType(source, R.id.story_spacer, "field 'storySpacer'", Space.class);
    // The debug button gets only a click listener; no activity field receives it.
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
    GraphicStoryActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are released, so any later unbind hits the check above.
    this.target = null;

    target.rootLayout = null;
    target.mainBackground = null;
    target.storyTextContainer = null;
    target.storyTextView = null;
    target.storyTextAvatarLabel = null;
    target.storyTextBackground = null;
    target.mainButtonContainer = null;
    target.tapButton = null;
    target.avatarContainer = null;
    target.settingsButton = null;
    target.libraryButton = null;
    target.storySpacer = null;

    // Detaching each listener drops the reference to the activity that the listener captured as
    // target.
    view2131820781.setOnClickListener(null);
    view2131820781 = null;
    view2131820784.setOnClickListener(null);
    view2131820784 = null;
    view2131820785.setOnClickListener(null);
    view2131820785 = null;
    view2131820786.setOnClickListener(null);
    view2131820786 = null;

    // Superclass bindings are released last, mirroring the constructor, which binds them first.
    super.unbind();
  }
}
