/*
 * A custom ConstraintLayout that shows a stat as a number in a round "bank" plus a change label in
 * a banner, and plays a one-shot animation. The animation fades the bank and then the banner in,
 * counts the number from startValue to newValue, then fades the whole view out. Callers set
 * colors, the start and new values, the alias and the banner text, then call animateStat, which
 * picks a rising or falling variant and starts it. The fillColor and shadeColor kept by setColors
 * are shared with the rising variant, which ramps the banner tint from white to them and back. The
 * optional listener hears when the whole set ends or is cancelled.
 */
package com.tordazo.lifelinebase.model;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.dialogs.DialogUtil;

public class RpgStatBank extends ConstraintLayout {

    /**
     * Kept only so init can inflate the layout into this view.
     */
    private final LayoutInflater inflater;

    @BindView(R.id.stat_bank) ConstraintLayout statBank;
    @BindView(R.id.stat_bank_text) TextView statBankText;
    @BindView(R.id.stat_icon) ImageView statIcon;

    @BindView(R.id.stat_banner) ConstraintLayout statBanner;
    @BindView(R.id.stat_banner_text) TextView statBannerText;

    @BindView(R.id.bank_base_outline) ImageView bankBaseOutline;
    @BindView(R.id.bank_wheel_fill) ImageView bankWheelFill;
    @BindView(R.id.bank_wheel_shade) ImageView bankWheelShade;
    @BindView(R.id.banner_fill) ImageView bannerFill;
    @BindView(R.id.banner_shade) ImageView bannerShade;


    /**
     * Appended after the number by setValueText; empty until setAlias is called.
     */
    String alias = "";
    /**
     * Stored by setColors so the rising animation can blend toward these colors and restore them
     * afterwards; 0 until setColors runs.
     */
    int fillColor = 0;
    int shadeColor = 0;
    /**
     * The value shown and counted from; newValue is the count's target.
     */
    int startValue = 0;
    int newValue = 0;

    /**
     * Optional; both animation variants check it for null before calling it.
     */
    RpgStatAnimationListener listener = null;

    /**
     * Each callback receives the bank that ran the animation, so one listener can serve several
     * banks.
     */
    public interface RpgStatAnimationListener {
        void onAnimationStart(RpgStatBank rpgStatBank);
        void onAnimationEnd(RpgStatBank rpgStatBank);
        void onAnimationCancel(RpgStatBank rpgStatBank);
        void onAnimationRepeat(RpgStatBank rpgStatBank);
    }

    /**
     * Length in ms of each step and of the rising variant's pauses; rising total is
     * 450+450+(450+450)+(450+450) = 2700 ms, falling is 450+450+(350+450)+(350+450) = 2500 ms.
     */
    long ANIMATION_STEP_DURATION = 450;

    public RpgStatBank(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        init();
    }

    public RpgStatBank(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init();
    }

    public RpgStatBank(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Every constructor calls this; binding must follow inflation because the bound child views
     * only exist after the layout is inflated into this view.
     */
    private void init() {
        inflater.inflate(R.layout.rpg_stat_ui, this, true);
        ButterKnife.bind(this);
    }

    /**
     * Loads the icon through DialogUtil; when no drawable comes back, the error is logged and the
     * previous icon stays.
     */
    public void setStatIcon(Activity activity, String iconFilename) {
        Drawable d = DialogUtil.getInstance().getDrawableFromAssets(iconFilename, activity);
        if(d != null) {
            statIcon.setImageDrawable(d);
        } else {
             Log.e("RpgStatBank", "NO ICON FILE FOUND FOR " + iconFilename);
        }
    }

    /**
     * Fill and shade tint both the wheel and the banner, while the outline color tints the outline
     * image and the banner background; call this before animateStat so the banner blend has its
     * target colors.
     */
    public void setColors(int fillColor, int shadeColor, int outlineColor) {
        bankWheelFill.setImageTintList(ColorStateList.valueOf(fillColor));
        bannerFill.setImageTintList(ColorStateList.valueOf(fillColor));
        this.fillColor = fillColor;

        bankWheelShade.setImageTintList(ColorStateList.valueOf(shadeColor));
        bannerShade.setImageTintList(ColorStateList.valueOf(shadeColor));
        this.shadeColor = shadeColor;

        bankBaseOutline.setImageTintList(ColorStateList.valueOf(outlineColor));
        statBanner.setBackgroundTintList(ColorStateList.valueOf(outlineColor));
    }

    public void setTextColor(int color) {
        statBankText.setTextColor(color);
        statBannerText.setTextColor(color);
    }

    public int getStartValue() {
        return startValue;
    }

    /**
     * Also writes the number at once, so the bank shows it before any animation runs.
     */
    public void setStartValue(int startValue) {
        this.startValue = startValue;
        statBankText.setText(Integer.toString(this.startValue));
    }

    public int getNewValue() {
        return newValue;
    }

    /**
     * Only stores the target; the text changes while the count runs.
     */
    public void setNewValue(int newValue) {
        this.newValue = newValue;
    }

    /**
     * Equal values take the rising path, so counting 5 to 5 shows 5 in green; start 10 and new 7
     * take the falling path.
     */
    public AnimatorSet animateStat() {
        if (startValue <= newValue) {
            return animateStatPositive();
        }

        return animateStatNegative();
    }

    private AnimatorSet animateStatPositive() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Restores the whole view after a previous run's fade-out and hides both parts, so the
        // fade-ins start from invisible.
        setAlpha(1);
        statBank.setAlpha(0);
        statBanner.setAlpha(0);

        // With one value given, the animator runs from the current alpha (just set to 0) up to 1.
        ObjectAnimator bankFadeAnim = ObjectAnimator.ofFloat(statBank, "alpha", 1.0f);
        bankFadeAnim.setDuration(ANIMATION_STEP_DURATION);

        ObjectAnimator bannerFadeAnim = ObjectAnimator.ofFloat(statBanner, "alpha", 1.0f);
        bannerFadeAnim.setDuration(ANIMATION_STEP_DURATION);

        bannerFadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The banner fade's animated value is its alpha after easing, so at 0.5 the tint
                // sits halfway between white and the stored color.
                float animationValue = ((float)animation.getAnimatedValue());

                //evaluate colors using easing curve of animation
                Integer interpolatedFillColor = (Integer) new ArgbEvaluator().evaluate(animationValue, Color.WHITE, fillColor);
                bannerFill.setImageTintList(ColorStateList.valueOf(interpolatedFillColor));

                Integer interpolatedShadeColor = (Integer) new ArgbEvaluator().evaluate(animationValue, Color.WHITE, shadeColor);
                bannerShade.setImageTintList(ColorStateList.valueOf(interpolatedShadeColor));
            }
        });

        bannerFadeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //reset colors at end of animation
                bannerFill.setImageTintList(ColorStateList.valueOf(fillColor));
                bannerShade.setImageTintList(ColorStateList.valueOf(shadeColor));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //reset colors at cancel of animation
                bannerFill.setImageTintList(ColorStateList.valueOf(fillColor));
                bannerShade.setImageTintList(ColorStateList.valueOf(shadeColor));
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The count uses boxed Integers with its own evaluator, so the text shows whole numbers.
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setObjectValues(startValue, newValue);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                statBankText.setText(String.valueOf(animation.getAnimatedValue()));
                // Green only while counting; both end and cancel set it back to white.
                statBankText.setTextColor(Color.rgb(148, 255, 171));
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                statBankText.setTextColor(Color.WHITE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                statBankText.setTextColor(Color.WHITE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // Example: from 10 to 20 at fraction 0.25 gives 10 + 2.5 = 12.5, which rounds to
                // 13.
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(ANIMATION_STEP_DURATION);
        // Adds a 450 ms pause after the banner appears before the count starts.
        valueAnimator.setStartDelay(ANIMATION_STEP_DURATION);

        // This fades this whole view, not statBank and statBanner, so the view is left at alpha 0
        // afterwards. The next run sets it back to 1 along with resetting the two inner alphas.
        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(this, "alpha", 0.0f);
        fadeOutAnim.setDuration(ANIMATION_STEP_DURATION);
        fadeOutAnim.setStartDelay(ANIMATION_STEP_DURATION);

        // Each animator starts once the one before it ends, and its start delay counts from that
        // point.
        animatorSet.playSequentially(bankFadeAnim, bannerFadeAnim, valueAnimator, fadeOutAnim);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(listener != null) {
                    listener.onAnimationEnd(RpgStatBank.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(listener != null) {
                    listener.onAnimationCancel(RpgStatBank.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Already started when returned; the caller may keep the set to cancel it, which reaches
        // the listener's onAnimationCancel.
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Same sequence as the rising variant, but the banner tint does not change, the count is red
     * and both pauses are 350 ms.
     */
    private AnimatorSet animateStatNegative() {
        AnimatorSet animatorSet = new AnimatorSet();
        setAlpha(1);
        statBank.setAlpha(0);
        statBanner.setAlpha(0);

        ObjectAnimator bankFadeAnim = ObjectAnimator.ofFloat(statBank, "alpha", 1.0f);
        bankFadeAnim.setDuration(ANIMATION_STEP_DURATION);

        ObjectAnimator bannerFadeAnim = ObjectAnimator.ofFloat(statBanner, "alpha", 1.0f);
        bannerFadeAnim.setDuration(ANIMATION_STEP_DURATION);

        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setObjectValues(startValue, newValue);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                statBankText.setText(String.valueOf(animation.getAnimatedValue()));
                statBankText.setTextColor(Color.rgb(255, 100, 100));
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                statBankText.setTextColor(Color.WHITE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                statBankText.setTextColor(Color.WHITE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                return Math.round(startValue + (endValue - startValue) * fraction);
            }
        });

        valueAnimator.setDuration(ANIMATION_STEP_DURATION);
        // Shorter 350 ms pause than the rising variant uses.
        valueAnimator.setStartDelay(350);

        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(this, "alpha", 0.0f);
        fadeOutAnim.setDuration(ANIMATION_STEP_DURATION);
        fadeOutAnim.setStartDelay(350);

        animatorSet.playSequentially(bankFadeAnim, bannerFadeAnim, valueAnimator, fadeOutAnim);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(listener != null) {
                    listener.onAnimationEnd(RpgStatBank.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(listener != null) {
                    listener.onAnimationCancel(RpgStatBank.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();
        return animatorSet;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Negative values keep the minus sign from %d and all others get a plus: -3 with alias "STR"
     * gives "-3 STR", 0 gives "+0 STR". A null value throws when it is unboxed.
     */
    public void setValueText(Integer value) {
        if (value < 0) {
            statBannerText.setText(String.format("%d %s", value, alias));
        } else {
            statBannerText.setText(String.format("+%d %s", value, alias));
        }
    }

    public RpgStatAnimationListener getListener() {
        return listener;
    }

    /**
     * The listener is read only when the set ends or is cancelled, so one set after animateStat
     * still hears that run.
     */
    public void setListener(RpgStatAnimationListener listener) {
        this.listener = listener;
    }

}
