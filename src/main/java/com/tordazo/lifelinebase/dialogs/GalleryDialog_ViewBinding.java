/*
 * Connects GalleryDialog's three bound fields to views in a given view tree and later disconnects
 * them. The constructor looks up each id with findRequiredViewAsType, which throws if the id is
 * absent or has the wrong type, and assigns the view straight into the dialog's package-private
 * fields. unbind nulls those fields and may run only once.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tordazo.lifelinebase.R;

public class GalleryDialog_ViewBinding implements Unbinder {
  private GalleryDialog target;

  @UiThread
  public GalleryDialog_ViewBinding(GalleryDialog target, View source) {
    this.target = target;

    target.mGalleryLayout = Utils.findRequiredViewAsType(source, R.id.gallery_layout, "field 'mGalleryLayout'", LinearLayout.class);
    target.crystalsTextView = Utils.findRequiredViewAsType(source, R.id.menu_currency2_text, "field 'crystalsTextView'", TextView.class);
    target.coinsTextView = Utils.findRequiredViewAsType(source, R.id.menu_currency1_text, "field 'coinsTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GalleryDialog target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGalleryLayout = null;
    target.crystalsTextView = null;
    target.coinsTextView = null;
  }
}
