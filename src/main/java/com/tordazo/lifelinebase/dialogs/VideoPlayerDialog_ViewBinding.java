/*
 * Connects VideoPlayerDialog's view fields and close button to views under a given root. The
 * constructor finds the video view and the close button by id and fails if either is missing. It
 * then sets a debounced click listener that calls closeVideo. unbind clears the fields and the
 * listener, and a second unbind throws IllegalStateException.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class VideoPlayerDialog_ViewBinding implements Unbinder {
  private VideoPlayerDialog target;

  /**
   * Holds the close button so that unbind can detach its listener.
   */
  private View view2131821127;

  @UiThread
  public VideoPlayerDialog_ViewBinding(VideoPlayerDialog target, View source) {
    this.target = target;

    View view;
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mVideoView'", VideoView.class);
    view = Utils.findRequiredView(source, R.id.video_close_button, "field 'videoCloseButton' and method 'closeVideo'");
    target.videoCloseButton = Utils.castView(view, R.id.video_close_button, "field 'videoCloseButton'", ImageButton.class);
    view2131821127 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeVideo();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoPlayerDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoView = null;
    target.videoCloseButton = null;

    view2131821127.setOnClickListener(null);
    view2131821127 = null;
  }
}
