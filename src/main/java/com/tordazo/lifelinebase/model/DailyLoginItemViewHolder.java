/*
 * Binds one DailyLoginItem to a grid cell and runs its collect sequence. initialize stores the
 * item and adapter position, then picks box images and borders from the collected and ready flags.
 * For the ready cell it also starts a looping glow and a Lottie arrow, and it shows connector
 * segments chosen by position. A tap on a ready cell removes the arrow, runs the regular or
 * special open animation, cancels the glow, bursts currency particles and finally posts
 * DAILY_LOGIN_FINISHED. animatorSet is shared between the glow started in initialize and the tap
 * handlers that cancel it, so initialize must run with a ready item before such a tap.
 */
package com.tordazo.lifelinebase.model;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.plattysoft.leonids.ParticleSystem;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.utils.DeviceUtils;

public class DailyLoginItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set by initialize, and read by onClick and every helper, so a tap before initialize has no
     * item to check.
     */
    DailyLoginItem item;
    /**
     * Adapter position from initialize. It selects the connectors and, at 10, the elbow arrow
     * image; the constructor's pos argument is not stored here.
     */
    int position;
    /**
     * Created only by startGlowAnimation, that is for a ready-to-collect item, and cancelled by
     * the two box animations that a tap on such an item starts.
     */
    AnimatorSet animatorSet;

    public DailyLoginItemViewHolder(View itemView, int pos) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        Log.d("DailyLoginItem", "Tapped daily login item");

        // Only a ready cell animates, and isSpecial picks the day 6 sequence. The arrow is removed
        // first so it does not sit over the opening box.
        if(item.isReadyToCollect()) {
            hideAnimationArrow();
            if(item.isSpecial()) { handleSpecialBoxAnimation(); }
            else { handleRegularBoxAnimation(); }
        }

        // Disabled after every tap, ready or not, so a second tap cannot restart the sequence or
        // spawn more particles.
        itemView.setClickable(false);
    }

    public void initialize(DailyLoginItem item, final int position) {
        this.item = item;
        this.position = position;

        // Connector cells only need their segment image, while box cells go through the state
        // checks below.
        if (item.isArrow()) { handleArrow(); }
        else {
            ImageView loginBoxImage = itemView.findViewById(R.id.login_box_image);
            if (loginBoxImage != null) {
                boolean isSpecial = item.isSpecial();

                // Records whether the collected or ready branch set an image. If both flags are
                // true, the ready image set later wins.
                boolean hasState = false;
                if (item.isCollected()) {
                    ImageView loginBoxBorder = itemView.findViewById(R.id.login_box_image_collected_border);
                    if( loginBoxBorder != null) {
                        loginBoxBorder.setVisibility(View.VISIBLE);
                        loginBoxBorder.setImageResource(R.drawable.collected_border);
                    }
                    if (isSpecial) { loginBoxImage.setImageResource(R.drawable.box_special_collected); }
                    else { loginBoxImage.setImageResource(R.drawable.box_regular_checkmark); }
                    hasState = true;

                    showCollectedCurrency();
                }
                else {
                    ImageView loginBoxBorder = itemView.findViewById(R.id.login_box_image_collected_border);
                    // Unused borders are detached rather than hidden, so they take no space in the
                    // layout.
                    removeView(loginBoxBorder);
                }

                if (item.isReadyToCollect()) {
                    ImageView loginBoxBorder = itemView.findViewById(R.id.login_box_image_now_border);
                    if( loginBoxBorder != null) {
                        loginBoxBorder.setVisibility(View.VISIBLE);
                        loginBoxBorder.setImageResource(R.drawable.collect_now_border);
                    }
                    if (isSpecial) {
                        loginBoxImage.setImageResource(R.drawable.box_special_ready);
                        startGlowAnimation(true);
                    }
                    else {
                        loginBoxImage.setImageResource(R.drawable.box_regular_ready);
                        startGlowAnimation(false);
                    }
                    hasState = true;

                    addAnimationArrow();
                } else {
                    ImageView loginBoxBorder = itemView.findViewById(R.id.login_box_image_now_border);
                    removeView(loginBoxBorder);
                }

                // Covers collected=false and ready=false, which falls back to the inactive image.
                if(!hasState) {
                    if (isSpecial) { loginBoxImage.setImageResource(R.drawable.box_special_inactive); }
                    else { loginBoxImage.setImageResource(R.drawable.box_regular_inactive); }
                }

                ImageView loginDay7Background = itemView.findViewById(R.id.login_box_special_background);
                if(isSpecial) {
                    loginDay7Background.setVisibility(View.VISIBLE);
                    loginDay7Background.setImageResource(R.drawable.day_7_background);
                    // A negative Z lowers this cell's elevation so sibling views with a higher Z
                    // draw over it.
                    ViewCompat.setTranslationZ(itemView, -100.0f);
                }
                else { removeView(loginDay7Background); }
            }

            // Connectors per position: 0 and 9 get a right segment, 2 and 7 get both sides, and 4,
            // 5 and 12 get a left one. In addition, 4 and 9 get a bottom segment and 5 a top one,
            // so position 4 shows left plus bottom.
            switch (position) {
                case 0:
                case 9:
                    showHorizontalConnectorRight();
                    break;
                case 2:
                case 7:
                    showHorizontalConnectorLeft();
                    showHorizontalConnectorRight();
                    break;
                case 4:
                case 5:
                case 12:
                    showHorizontalConnectorLeft();
                    break;
                default:
                    break;
            }

            if (position == 4 || position == 9) { showVerticalConnectorBottom(); }

            if (position == 5) { showVerticalConnectorTop(); }
        }
    }

    /**
     * Detaches the view from its parent instead of hiding it, so later lookups by id on this item
     * view no longer find it. A null view or one without a parent is ignored.
     */
    private void removeView (View view) {
        if (view != null) {
            ViewGroup parentView = (ViewGroup) view.getParent();
            if(parentView != null) { parentView.removeView(view); }
        }
    }

    private void handleArrow() {

        ImageView loginArrowImage = itemView.findViewById(R.id.login_arrow_image);
        if (item.isFlippedHorizontal()) { flipHorizontal(); }

        // Active segments use the green variants. Position 10 always uses the elbow image, ahead
        // of the vertical flag.
        if (item.isActive()) {
            if (position == 10) { loginArrowImage.setImageResource(R.drawable.segment_elbow_green); }
            else if (item.isVertical()) { loginArrowImage.setImageResource(R.drawable.segement_vertical_green); }
            else { loginArrowImage.setImageResource(R.drawable.segement_short_green); }
        } else {
            if (position == 10) { loginArrowImage.setImageResource(R.drawable.segment_elbow); }
            else if (item.isVertical()) { loginArrowImage.setImageResource(R.drawable.segement_vertical); }
            else { loginArrowImage.setImageResource(R.drawable.segement_short); }
        }
    }

    /**
     * INVISIBLE keeps the cell's space in the grid, unlike GONE.
     */
    public void hide() {
        if (itemView != null) {
            itemView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirrors the arrow with scaleX -1, and does nothing if the cell has no arrow image.
     */
    public void flipHorizontal() {
        ImageView loginArrowImage = itemView.findViewById(R.id.login_arrow_image);
        if (loginArrowImage != null) {
            loginArrowImage.setScaleX(-1.0f);
        }
    }

    private void startGlowAnimation(boolean isSpecial) {
        final ImageView boxTop = itemView.findViewById(R.id.login_box_top);
        if (boxTop != null) {
            if (isSpecial) { boxTop.setImageResource(R.drawable.box_special_glow); }
            else { boxTop.setImageResource(R.drawable.box_regular_glow); }

            boxTop.setVisibility(View.VISIBLE);
            boxTop.setAlpha(1.0f);

            // One cycle fades to 0 over 500 ms and back to 1 over 500 ms, which is 1000 ms per
            // pulse.
            ObjectAnimator alphaFadeOut = ObjectAnimator.ofFloat(boxTop, "alpha", 0.0f);
            alphaFadeOut.setDuration(500);

            ObjectAnimator alphaFadeIn = ObjectAnimator.ofFloat(boxTop, "alpha", 1.0f);
            alphaFadeIn.setDuration(500);

            animatorSet = new AnimatorSet();
            animatorSet.play(alphaFadeOut).before(alphaFadeIn);
            // Restarts the set when it finishes so the glow keeps pulsing until cancelled
            animatorSet.addListener(new Animator.AnimatorListener() {
                // AnimatorSet.cancel calls onAnimationCancel before onAnimationEnd, so this flag
                // stops onAnimationEnd from restarting the set after a cancel.
                boolean cancelled = false;

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if(!cancelled) { animatorSet.start(); }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * Timeline from the tap: particles at 300 ms, checkmark image and animation at 941 ms, and
     * DAILY_LOGIN_FINISHED 2000 ms later, at 2941 ms. The opening animation plays only when
     * DeviceUtils does not report low-end hardware.
     */
    private void handleRegularBoxAnimation() {
        final ImageView overview = itemView.findViewById(R.id.login_box_overview);
        if (overview != null) {

            final ImageView fBox = itemView.findViewById(R.id.login_box_top);
            if (fBox != null) {

                if(!DeviceUtils.isLowEndHardware(itemView.getContext())) {
                    overview.setVisibility(View.VISIBLE);
                    overview.setImageResource(R.drawable.daily_login_box_open);
                    AnimationDrawable animationDrawable = (AnimationDrawable) overview.getDrawable();
                    animationDrawable.start();
                }

                final Context context = itemView.getContext();

                // One Handler, bound to the looper of the thread running onClick, runs all the
                // posted steps in delay order.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fBox.setImageResource(R.drawable.box_regular_checkmark);
                        fBox.setVisibility(View.VISIBLE);

                        overview.setImageResource(R.drawable.daily_login_box_checkmark);
                        AnimationDrawable animationDrawable = (AnimationDrawable) overview.getDrawable();
                        animationDrawable.start();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closeDialog();
                            }
                        }, 2000);
                    }
                }, 941);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (item.getCoins() > 0 && context != null) {
                            Drawable d = ContextCompat.getDrawable(context, R.drawable.icon_currency1);
                            // The particle count equals the reward amount: 50 coins give a
                            // one-shot burst of 50 icons emitted from the box top, each living
                            // 5000 ms.
                            new ParticleSystem((ViewGroup) itemView, item.getCoins(), d, 5000)
                                    .setSpeedRange(0.2f, 0.5f)
                                    .oneShot(fBox, item.getCoins());
                        }

                        // Crystals are checked separately, so a reward with both currencies shows
                        // two bursts.
                        if (item.getCrystals() > 0 && context != null) {
                            Drawable d = ContextCompat.getDrawable(context, R.drawable.icon_currency2);
                            new ParticleSystem((ViewGroup) itemView, item.getCrystals(), d, 5000)
                                    .setSpeedRange(0.2f, 0.5f)
                                    .oneShot(fBox, item.getCrystals());
                        }
                    }
                }, 300);

                // Stops the glow pulse, and the listener's cancelled flag keeps it from
                // restarting. This relies on initialize having started the glow for this ready
                // item.
                animatorSet.cancel();
            }
        }
    }

    /**
     * Same flow as the regular box, but here the open animation always plays and only the extra
     * effect depends on hardware. Particles start at 1155 ms, the checkmark at 49 * 32 = 1568 ms,
     * and DAILY_LOGIN_FINISHED follows at 3568 ms.
     */
    private void handleSpecialBoxAnimation() {

        final ImageView overview = itemView.findViewById(R.id.login_box_overview);
        if (overview != null) {
            final ImageView fBox = itemView.findViewById(R.id.login_box_top);
            if (fBox != null) {

                final ImageView box = itemView.findViewById(R.id.login_box_image);
                // The base image switches to the collected art at once, before the open animation
                // finishes.
                box.setImageResource(R.drawable.box_special_collected);

                overview.setImageResource(R.drawable.daily_login_box_special_open);
                overview.setVisibility(View.VISIBLE);
                AnimationDrawable animationDrawable = (AnimationDrawable) overview.getDrawable();
                animationDrawable.start();

                if(!DeviceUtils.isLowEndHardware(itemView.getContext())) {
                    final ImageView specialOverview = itemView.findViewById(R.id.login_box_special_overview);
                    specialOverview.setVisibility(View.VISIBLE);
                    specialOverview.setImageResource(R.drawable.daily_login_box_special_effect);
                    AnimationDrawable animationDrawableSpecialEffect = (AnimationDrawable) specialOverview.getDrawable();
                    animationDrawableSpecialEffect.start();
                }
                else {
                    Log.d("DailyItem", "NOT SHOWING SPECIAL EFFECT");
                }

                final Context context = itemView.getContext();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fBox.setImageResource(R.drawable.box_special_checkmark);
                        fBox.setVisibility(View.VISIBLE);

                        overview.setImageResource(R.drawable.daily_login_box_special_checkmark);
                        AnimationDrawable animationDrawable = (AnimationDrawable) overview.getDrawable();
                        animationDrawable.start();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closeDialog();
                            }
                        }, 2000);
                    }
                }, 49 * 32);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (item.getCoins() > 0 && context != null) {
                            Drawable d = ContextCompat.getDrawable(context, R.drawable.icon_currency1);
                            new ParticleSystem((ViewGroup) itemView, item.getCoins(), d, 5000)
                                    .setSpeedRange(0.2f, 0.5f)
                                    .oneShot(fBox, item.getCoins());
                        }

                        if (item.getCrystals() > 0 && context != null) {
                            Drawable d = ContextCompat.getDrawable(context, R.drawable.icon_currency2);
                            new ParticleSystem((ViewGroup) itemView, item.getCrystals(), d, 5000)
                                    .setSpeedRange(0.2f, 0.5f)
                                    .oneShot(fBox, item.getCrystals());
                        }
                    }
                }, 1155);

                animatorSet.cancel();
            }
        }
    }

    /**
     * The top segment turns green when this cell is collected or ready to collect.
     */
    private void showVerticalConnectorTop() {
        ImageView daily_login_box_arrow_connector = itemView.findViewById(R.id.login_box_arrow_connector);
        if (daily_login_box_arrow_connector != null) {
            daily_login_box_arrow_connector.setVisibility(View.VISIBLE);
            if(item.isCollected() || item.isReadyToCollect()) {
                daily_login_box_arrow_connector.setImageResource(R.drawable.segement_vertical_green);
            }
        }
    }

    /**
     * The bottom segment turns green only when this cell is collected, so below a ready cell it
     * keeps the image the layout gives it.
     */
    private void showVerticalConnectorBottom() {
        ImageView daily_login_box_arrow_connector = itemView.findViewById(R.id.login_box_arrow_connector_bottom);
        if (daily_login_box_arrow_connector != null) {
            daily_login_box_arrow_connector.setVisibility(View.VISIBLE);
            if(item.isCollected()) {
                daily_login_box_arrow_connector.setImageResource(R.drawable.segement_vertical_green);
            }

        }
    }

    /**
     * Only makes the left segment visible; its image is not changed by state.
     */
    private void showHorizontalConnectorLeft() {
        ImageView daily_login_box_arrow_connector = itemView.findViewById(R.id.login_box_arrow_connector_left);
        if (daily_login_box_arrow_connector != null) {
            daily_login_box_arrow_connector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only makes the right segment visible; its image is not changed by state.
     */
    private void showHorizontalConnectorRight() {
        ImageView daily_login_box_arrow_connector = itemView.findViewById(R.id.login_box_arrow_connector_right);
        if (daily_login_box_arrow_connector != null) {
            daily_login_box_arrow_connector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts DAILY_LOGIN_FINISHED with a null object through the default notification center, and
     * posts nothing if the center is null. Both box sequences call this 2000 ms after their
     * checkmark step.
     */
    private void closeDialog() {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName("DAILY_LOGIN_FINISHED", null);
            nc.postNotification(notification, 0);
        }
    }

    /**
     * Adds a looping Lottie arrow sized 60 x 59 dp, converted with the display density, so at
     * density 2.0 it is 120 x 118 px. It is centred horizontally above the view with id dummy, and
     * the tag lets hideAnimationArrow find it again.
     */
    private void addAnimationArrow() {
        RelativeLayout root = itemView.findViewById(R.id.login_item_root);
        if(root != null) {
            float scale = itemView.getContext().getResources().getDisplayMetrics().density;

            LottieAnimationView lottieAnimationView = new LottieAnimationView(itemView.getContext());
            lottieAnimationView.setTag("animation_view");
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (60 * scale), (int)(59 * scale));
            lp.addRule(RelativeLayout.ABOVE, R.id.dummy);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            lottieAnimationView.setAnimation("gamebook_completed.json");
            lottieAnimationView.setImageAssetsFolder("gamebook_completed");
            lottieAnimationView.loop(true);
            lottieAnimationView.setLayoutParams(lp);
            root.addView(lottieAnimationView);
            lottieAnimationView.playAnimation();
        }
    }

    /**
     * Removes the view tagged by addAnimationArrow if one is present, and otherwise does nothing.
     */
    private void hideAnimationArrow() {
        RelativeLayout root = itemView.findViewById(R.id.login_item_root);
        if(root != null) {
            LottieAnimationView temp = root.findViewWithTag("animation_view");
            if (temp != null) {
                root.removeView(temp);
            }
        }
    }

    /**
     * Coins take priority: a reward of 20 coins and 5 crystals shows the coin icon and "20". With
     * both amounts zero, the layout is still shown but its icon and text keep the values the
     * layout gives them.
     */
    private void showCollectedCurrency() {
        LinearLayout prevRewardLayout = itemView.findViewById(R.id.previous_reward);
        prevRewardLayout.setVisibility(View.VISIBLE);

        TextView prevRewardText = itemView.findViewById(R.id.previous_reward_text);
        ImageView prevRewardIcon = itemView.findViewById(R.id.previous_reward_icon);

        if(item.getCoins() > 0) {
            prevRewardIcon.setImageResource(R.drawable.icon_currency1);
            prevRewardText.setText(Integer.toString(item.getCoins()));
        }
        else if(item.getCrystals() > 0) {
            prevRewardIcon.setImageResource(R.drawable.icon_currency2);
            prevRewardText.setText(Integer.toString(item.getCrystals()));
        }

    }
}
