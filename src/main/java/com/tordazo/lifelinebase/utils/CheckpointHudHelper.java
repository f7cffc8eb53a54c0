package com.tordazo.lifelinebase.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;

import java.lang.ref.WeakReference;

/**
 * Slides the checkpoint HUD and its toggle together between translationY 0 (shown) and the HUD's
 * height (hidden). The state is static, so it is shared by every HUD view.
 */
public class CheckpointHudHelper {

    private static final float yOffset = 60;
    private static final long animLength = 500;
    /**
     * Hide only starts from SHOWN and show only from HIDDEN. SHOWING and HIDING block both calls
     * until the animation ends or is cancelled.
     */
    private static CheckpointHudState hudState = CheckpointHudState.SHOWN;

    public enum CheckpointHudState {
        SHOWN, SHOWING, HIDDEN, HIDING
    }

    /**
     * Applies the target position on both end and cancel, so the views never rest mid-animation
     * and the state always settles.
     */
    private static class CheckpointHudAnimatorListener implements Animator.AnimatorListener {
        float endY = 0;
        WeakReference<View> view = null;
        WeakReference<View> toggle = null;

        public CheckpointHudAnimatorListener(float endY, View view, View toggle){
            this.endY = endY;
            this.view = new WeakReference<View>(view);
            this.toggle = new WeakReference<View>(toggle);
        }

        @Override
        public void onAnimationStart(Animator animation, boolean isReverse) {

        }

        /**
         * Both overloads do the same work, so the result does not depend on which one the
         * framework invokes.
         */
        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {
            setEndY();
            setEndYToggle();
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            setEndY();
            setEndYToggle();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            setEndY();
            setEndYToggle();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

        /**
         * Set the end y position of the view. This is called if the animation has ended properly as
         * well as if it gets canceled, to prevent us from accidentally ending on an incorrect y.
         */
        private void setEndY(){
            if(view != null && view.get() != null) {
                View hudView = view.get();
                hudView.setTranslationY(endY);

                // Any positive target settles as HIDDEN and 0 as SHOWN. A HUD with height 0
                // therefore ends SHOWN even after a hide.
                if(endY > 0){
                    setHidden();
                } else {
                    setShown();
                }
            }
        }

        private void setEndYToggle(){
            if(toggle != null && toggle.get() != null) {
                View hudView = toggle.get();
                hudView.setTranslationY(endY);
            }
        }
    }

    /**
     * Sets the state back to shown.
     */
    public static void reset() {
        hudState = CheckpointHudState.SHOWN;
    }

    /**
     * Runs the animation for showing the checkpoint HUD view. Note that both view parameters
     * are needed for the translation animation.
     */
    public static void showCheckpointHud(View checkpointHUDHolder, View checkpointToggle,
                                         ValueAnimator.AnimatorUpdateListener animatorListener){

        // Calls made while the HUD is already at 0, or during SHOWING or HIDING, are ignored.
        if (checkpointHUDHolder.getTranslationY() != 0 && hudState == CheckpointHudState.HIDDEN){
            hudState = CheckpointHudState.SHOWING;

            startTranslationAnimation(checkpointHUDHolder, checkpointToggle, 0, animatorListener);
        }
    }

    private static void startTranslationAnimation(View hudView, View toggleView, float yTarget,
                                                  ValueAnimator.AnimatorUpdateListener listener){
        // Translation animation
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(hudView, "translationY", yTarget);
        objectAnimator.setDuration(animLength);

        if(listener != null){
            // The update listener is attached only to the HUD animator, so it reports the HUD's
            // translation and not the toggle's.
            objectAnimator.addUpdateListener(listener);
        }

        // Toggle animation
        ObjectAnimator toggleObjAnimator = ObjectAnimator.ofFloat(toggleView, "translationY", yTarget);
        toggleObjAnimator.setDuration(animLength);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objectAnimator, toggleObjAnimator);

        // Showing pulls down, then overshoots past 0 before settling. Hiding only pulls back
        // before sliding down.
        if(yTarget == 0){
            animSet.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
        } else {
            animSet.setInterpolator(new AnticipateInterpolator(1.0f));
        }

        // Create an animator listener that will set the final state
        animSet.addListener(new CheckpointHudAnimatorListener(yTarget, hudView, toggleView));

        animSet.start();
    }

    /**
     * Runs the animation for hiding the checkpoint HUD view. Note that both view parameters
     * are needed for the translation animation.
     */
    public static void hideCheckpointHud(View checkpointHUDHolder, View checkpointToggle,
                                         Context context, ValueAnimator.AnimatorUpdateListener animatorListener){

        // Only run if the HUD is not currently hidden
        if (checkpointHUDHolder.getTranslationY() != yOffset && hudState == CheckpointHudState.SHOWN){
            hudState = CheckpointHudState.HIDING;

            // The hide target is the current height, not yOffset, so the HUD slides fully out.
            // yOffset is used only in the guard above.
            int yMax = checkpointHUDHolder.getHeight();

            startTranslationAnimation(checkpointHUDHolder, checkpointToggle, yMax, animatorListener);
        }
    }

    private static void setShown(){
        hudState = CheckpointHudState.SHOWN;
    }

    private static void setHidden(){
        hudState = CheckpointHudState.HIDDEN;
    }

    public static CheckpointHudState getState(){
        return hudState;
    }
}
