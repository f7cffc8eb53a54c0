/*
 * Binds ChapterSummaryDialog's fields to its layout and sends taps on the next and share buttons
 * to nextPage and shareButton. The constructor fills every field in one pass. Display views get a
 * plain typed lookup. Each button gets a single lookup that serves as a typed field and as the
 * click target kept for unbind. unbind reverses all of this, nulling each field and detaching both
 * listeners, and throws if called twice. Every lookup is required, so the layout must contain
 * every id listed.
 */
package com.tordazo.lifelinebase.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.tordazo.lifelinebase.R;

public class ChapterSummaryDialog_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind, which uses it to reject a second call.
   */
  private ChapterSummaryDialog target;

  /**
   * Holds the view that received the nextPage listener, kept only so unbind can detach it.
   */
  private View view2131821002;

  /**
   * Holds the view that received the shareButton listener, for the same reason.
   */
  private View view2131821001;

  @UiThread
  public ChapterSummaryDialog_ViewBinding(ChapterSummaryDialog target, View source) {
    this.target = target;

    View view;
    // The achievement list is typed ExpandableListView although its id is
    // achievement_recycler_view. The type check follows the class given here, not the id's name.
    target.achievementExpandableList = Utils.findRequiredViewAsType(source, R.id.achievement_recycler_view, "field 'achievementExpandableList'", ExpandableListView.class);
    target.achievementProgressBarContainer = Utils.findRequiredViewAsType(source, R.id.achievement_progress_bar_container, "field 'achievementProgressBarContainer'", LinearLayout.class);
    target.topBarLayout = Utils.findRequiredViewAsType(source, R.id.TopBarLayout, "field 'topBarLayout'", LinearLayout.class);
    // One lookup serves both uses: castView checks the view is a LinearLayout and stores it in
    // nextButton, and the same View object is kept for unbind.
    view = Utils.findRequiredView(source, R.id.chapter_next_button, "field 'nextButton' and method 'nextPage'");
    target.nextButton = Utils.castView(view, R.id.chapter_next_button, "field 'nextButton'", LinearLayout.class);
    view2131821002 = view;
    // Debounced, so a second tap before the re-enable runs is dropped and nextPage runs once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.nextPage(clickedView);
      }
    });
    // The click method is named shareButton, the same as the field. Java keeps the two apart,
    // because the method is called with the clicked view as its argument.
    view = Utils.findRequiredView(source, R.id.chapter_share_button, "field 'shareButton' and method 'shareButton'");
    target.shareButton = Utils.castView(view, R.id.chapter_share_button, "field 'shareButton'", LinearLayout.class);
    view2131821001 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.shareButton(clickedView);
      }
    });
    // The field named frameLayout is typed RelativeLayout to match the summary_background view;
    // frameLayoutTop is the one typed FrameLayout.
    target.frameLayout = Utils.findRequiredViewAsType(source, R.id.summary_background, "field 'frameLayout'", RelativeLayout.class);
    target.frameLayoutTop = Utils.findRequiredViewAsType(source, R.id.summary_background_top, "field 'frameLayoutTop'", FrameLayout.class);
    target.customTitleContainer = Utils.findRequiredViewAsType(source, R.id.summary_custom_title_container, "field 'customTitleContainer'", RelativeLayout.class);
    target.customTitle = Utils.findRequiredViewAsType(source, R.id.summary_custom_title, "field 'customTitle'", TextView.class);
    target.customTitleText = Utils.findRequiredViewAsType(source, R.id.summary_custom_title_text, "field 'customTitleText'", TextView.class);
    target.contentRoot = Utils.findRequiredViewAsType(source, R.id.summary_content_root, "field 'contentRoot'", RelativeLayout.class);
    target.achievementContainer = Utils.findRequiredViewAsType(source, R.id.achievement_container, "field 'achievementContainer'", RelativeLayout.class);
    target.achievementProgressBar = Utils.findRequiredViewAsType(source, R.id.achievement_progress_bar, "field 'achievementProgressBar'", ProgressBar.class);
    target.progressLottieAnimView = Utils.findRequiredViewAsType(source, R.id.progress_lottie_anim_view, "field 'progressLottieAnimView'", LottieAnimationView.class);
    // Three reward slots follow one five-view pattern, numbered 1 to 3: a container, an icon, a
    // Lottie collect animation, a crystals count label and a currency container. The icon ids use
    // the collect_ prefix while the rest use collected_. Changing the number of slots means adding
    // or removing a group both here and in unbind.
    target.collected01 = Utils.findRequiredViewAsType(source, R.id.collected_01, "field 'collected01'", RelativeLayout.class);
    target.collected01Icon = Utils.findRequiredViewAsType(source, R.id.collect_01_icon, "field 'collected01Icon'", ImageView.class);
    target.rewardCollectedAnim1 = Utils.findRequiredViewAsType(source, R.id.reward_collect_anim_1, "field 'rewardCollectedAnim1'", LottieAnimationView.class);
    target.collected01CrystalsCount = Utils.findRequiredViewAsType(source, R.id.collected_01_crystals_count, "field 'collected01CrystalsCount'", TextView.class);
    target.collected01CurrencyContainer = Utils.findRequiredViewAsType(source, R.id.collected_01_currency_container, "field 'collected01CurrencyContainer'", LinearLayout.class);
    target.collected02 = Utils.findRequiredViewAsType(source, R.id.collected_02, "field 'collected02'", RelativeLayout.class);
    target.collected02Icon = Utils.findRequiredViewAsType(source, R.id.collect_02_icon, "field 'collected02Icon'", ImageView.class);
    target.rewardCollectedAnim2 = Utils.findRequiredViewAsType(source, R.id.reward_collect_anim_2, "field 'rewardCollectedAnim2'", LottieAnimationView.class);
    target.collected02CrystalsCount = Utils.findRequiredViewAsType(source, R.id.collected_02_crystals_count, "field 'collected02CrystalsCount'", TextView.class);
    target.collected02CurrencyContainer = Utils.findRequiredViewAsType(source, R.id.collected_02_currency_container, "field 'collected02CurrencyContainer'", LinearLayout.class);
    target.collected03 = Utils.findRequiredViewAsType(source, R.id.collected_03, "field 'collected03'", RelativeLayout.class);
    target.collected03Icon = Utils.findRequiredViewAsType(source, R.id.collect_03_icon, "field 'collected03Icon'", ImageView.class);
    target.rewardCollectedAnim3 = Utils.findRequiredViewAsType(source, R.id.reward_collect_anim_3, "field 'rewardCollectedAnim3'", LottieAnimationView.class);
    target.collected03CrystalsCount = Utils.findRequiredViewAsType(source, R.id.collected_03_crystals_count, "field 'collected03CrystalsCount'", TextView.class);
    target.collected03CurrencyContainer = Utils.findRequiredViewAsType(source, R.id.collected_03_currency_container, "field 'collected03CurrencyContainer'", LinearLayout.class);
    // Crystal text is bound to menu_currency2_text and coin text to menu_currency1_text, so
    // swapping these ids would swap the two balances on screen.
    target.crystalCurrencyText = Utils.findRequiredViewAsType(source, R.id.menu_currency2_text, "field 'crystalCurrencyText'", TextView.class);
    target.coinCurrencyText = Utils.findRequiredViewAsType(source, R.id.menu_currency1_text, "field 'coinCurrencyText'", TextView.class);
    target.achievementsProgressText = Utils.findRequiredViewAsType(source, R.id.achievements_progress_text, "field 'achievementsProgressText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is copied and then cleared before the fields are nulled, so a repeated call fails at
    // the check instead of working on a dialog that is already cleared.
    ChapterSummaryDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.achievementExpandableList = null;
    target.achievementProgressBarContainer = null;
    target.topBarLayout = null;
    target.nextButton = null;
    target.shareButton = null;
    target.frameLayout = null;
    target.frameLayoutTop = null;
    target.customTitleContainer = null;
    target.customTitle = null;
    target.customTitleText = null;
    target.contentRoot = null;
    target.achievementContainer = null;
    target.achievementProgressBar = null;
    target.progressLottieAnimView = null;
    target.collected01 = null;
    target.collected01Icon = null;
    target.rewardCollectedAnim1 = null;
    target.collected01CrystalsCount = null;
    target.collected01CurrencyContainer = null;
    target.collected02 = null;
    target.collected02Icon = null;
    target.rewardCollectedAnim2 = null;
    target.collected02CrystalsCount = null;
    target.collected02CurrencyContainer = null;
    target.collected03 = null;
    target.collected03Icon = null;
    target.rewardCollectedAnim3 = null;
    target.collected03CrystalsCount = null;
    target.collected03CurrencyContainer = null;
    target.crystalCurrencyText = null;
    target.coinCurrencyText = null;
    target.achievementsProgressText = null;

    // Only the two clickable views carry listeners, so only they need detaching. This releases
    // their hold on the binding and the dialog.
    view2131821002.setOnClickListener(null);
    view2131821002 = null;
    view2131821001.setOnClickListener(null);
    view2131821001 = null;
  }
}
