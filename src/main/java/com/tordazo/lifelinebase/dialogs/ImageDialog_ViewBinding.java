/*
 * Binds ImageDialog's three view fields and its two click handlers to views found under a source
 * view, and unbind reverses all of this. The constructor finds each view by id and fails fast if
 * one is missing or has the wrong type. The two clickable views are kept in fields so that unbind
 * can remove their listeners later.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageDialog_ViewBinding implements Unbinder {
  private ImageDialog target;

  /**
   * The download button, kept so unbind can clear its click listener.
   */
  private View view2131821094;

  /**
   * The close button; the dialog has no field for it, so the listener is its only binding.
   */
  private View view2131821095;

  @UiThread
  public ImageDialog_ViewBinding(ImageDialog target, View source) {
    this.target = target;

    View view;
    target.imageView = Utils.findRequiredViewAsType(source, R.id.gallery_image_view, "field 'imageView'", ImageViewTouch.class);
    view = Utils.findRequiredView(source, R.id.dialog_image_download_button, "field 'downloadButton' and method 'downloadImage'");
    target.downloadButton = Utils.castView(view, R.id.dialog_image_download_button, "field 'downloadButton'", ImageButton.class);
    view2131821094 = view;
    // The debouncing listener drops rapid repeated taps, so one burst of taps does not start
    // several saves.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.downloadImage(p0);
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.image_progress, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.dialog_image_close_button, "method 'closeImage'");
    view2131821095 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeImage(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageDialog target = this.target;
    // A second unbind fails here because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.downloadButton = null;
    target.progressBar = null;

    // Removing the listeners drops the last references from the views to the dialog.
    view2131821094.setOnClickListener(null);
    view2131821094 = null;
    view2131821095.setOnClickListener(null);
    view2131821095 = null;
  }
}
