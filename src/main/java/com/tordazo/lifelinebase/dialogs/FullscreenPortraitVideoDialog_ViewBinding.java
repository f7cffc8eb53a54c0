/*
 * Fills FullscreenPortraitVideoDialog's videoView from a source view, throwing if the view is
 * missing, and clears it in unbind. A second unbind throws, because target is cleared on the first
 * call.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class FullscreenPortraitVideoDialog_ViewBinding implements Unbinder {
  private FullscreenPortraitVideoDialog target;

  @UiThread
  public FullscreenPortraitVideoDialog_ViewBinding(FullscreenPortraitVideoDialog target,
      View source) {
    this.target = target;

    target.videoView = Utils.findRequiredViewAsType(source, R.id.fullscreen_video_view, "field 'videoView'", VideoView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FullscreenPortraitVideoDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.videoView = null;
  }
}
