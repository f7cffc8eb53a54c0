/*
 * Drives the fade and slide animations that bring an avatar view into a zone, take it out, or fade
 * it out ahead of a swap, and reports each completion through the shared notification center. Each
 * public animation method clears the finished flag and builds an alpha animator through the
 * private helpers. The zone-aware variants also build a translationX animator and delay the start
 * by the zone depth. The animators play on the one AnimatorSet field, and listeners are attached
 * to it. TransitionAnimatorListener marks the transition finished and posts TRANSITION_ENDED with
 * this object, while the other listeners fix the view's visibility or post AVATAR_FADED_OUT or
 * SWAP_AVATAR.
 */
package com.tordazo.lifelinebase.model;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.bfgActivity;

import java.util.Random;

import org.json.JSONObject;

public class AvatarTransition {
	/**
	 * Length in milliseconds of each fade and slide, and also the unit of the per-depth start
	 * delay.
	 */
	private final static long FADE_ANIMATION_DURATION = 400;
	/**
	 * Slide distance in density-independent pixels; the translation helpers multiply it by display
	 * density, so on a density of 2.0 the view moves 100 pixels.
	 */
	private final static long FADE_IN_TRANSLATION = 50;
	
	
	/**
	 * Set only by the view constructor and sent as the object of AVATAR_FADED_OUT; it stays null
	 * for transitions built with the swap constructor.
	 */
	private View inbound = null;
	/**
	 * Both swap fields are set only by the swap constructor and go into the SWAP_AVATAR payload
	 * when swap() finishes.
	 */
	private String swapTarget = null;
	private String swapSource = null;
	/**
	 * Random value from 0 to 99999 drawn per instance; equals compares only this, so two
	 * transitions that draw the same number are equal.
	 */
	private Integer transitionID = -1;
	/**
	 * Cleared when an animation method starts and set when a listener sees the set end or get
	 * cancelled; the fade-out listener sets it on cancel only.
	 */
	private boolean finished = false;
	
	/**
	 * One set per transition, shared by every animation method; listeners added by one call stay
	 * attached, so they also run for any later start of the same set.
	 */
	AnimatorSet animatorSet = new AnimatorSet();
	
	/**
	 * For transitions that animate a known incoming view; swapTarget and swapSource stay null.
	 */
	public AvatarTransition(View inbound) {
		super();
		this.inbound = inbound;
		transitionID = new Random().nextInt(100000);
	}
	
	
	/**
	 * For swap transitions; inbound stays null, so any AVATAR_FADED_OUT posted by this instance
	 * carries null.
	 */
	public AvatarTransition(String swapTarget, String swapSource) {
		super();
		this.swapTarget = swapTarget;
		this.swapSource = swapSource;
		transitionID = new Random().nextInt(100000);
	}


	/**
	 * Fades the view from alpha 0 to 1 while sliding it horizontally onto zonePos, the
	 * translationX it ends at.
	 */
	public void fadeIn(bfgActivity activity, View zoneView, AvatarZone zone, float zonePos) {
		finished = false;
		//set the fade in animation
		ObjectAnimator animator = getFadeInAnimation(zoneView);
		animator.setDuration(FADE_ANIMATION_DURATION);
		
		//create the translation animation
		ObjectAnimator translateAnimator = getTranslateInAnimation(zoneView, activity, zone, zonePos);
		
		//handle depth animation
		if (zone.getDepth() > 0) {
			// Deeper zones start later: depth 2 gives 2 * 400 = 800 ms before both animators run;
			// depth 0 or below leaves the set's delay unchanged.
			animatorSet.setStartDelay(zone.getDepth() * FADE_ANIMATION_DURATION);
		}
		//and play them
		animatorSet.playTogether(animator, translateAnimator);
		animatorSet.start();
		animatorSet.addListener(new TransitionAnimatorListener());
	}
	
	/**
	 * Fades in with no slide and no depth delay, so it needs no zone or activity.
	 */
	public void fadeInOnly(View zoneView) {
		finished = false;
		//set the fade in animation
		ObjectAnimator animator = getFadeInAnimation(zoneView);
		animator.setDuration(FADE_ANIMATION_DURATION);
		
		//and play them
		zoneView.setVisibility(View.VISIBLE);
		animatorSet.playTogether(animator);
		animatorSet.start();
		animatorSet.addListener(new TransitionAnimatorListener());
		// Leaves the view fully opaque and visible even when the fade is cancelled partway.
		animatorSet.addListener(new ShowViewAnimatorListener(zoneView));
	}
	
	/**
	 * Fades the view to alpha 0 while sliding it away from its current translationX, then posts
	 * AVATAR_FADED_OUT with the inbound view once the set ends.
	 */
	public void fadeOut(bfgActivity activity, View zoneView, AvatarZone zone) {
		finished = false;
		//set the fade out animation
		ObjectAnimator animator = getFadeOutAnimation(zoneView);
		animator.setDuration(FADE_ANIMATION_DURATION);
		//create the translation animation
		ObjectAnimator translateAnimator = getTranslateOutAnimation(zoneView, activity, zone);
		//handle depth animation
		if (zone.getDepth() > 0) {
			animatorSet.setStartDelay(zone.getDepth() * FADE_ANIMATION_DURATION);
		}
		//and play them
		animatorSet.playTogether(animator, translateAnimator);
		animatorSet.start();
		animatorSet.addListener(new TransitionAnimatorListener());
		animatorSet.addListener(new FadeOutAnimatorListener());
	}
	
	/**
	 * Fades out in place with no slide or depth delay; the hide listener then makes the view
	 * INVISIBLE, which keeps its layout space.
	 */
	public void fadeOutOnly(View zoneView) {
		finished = false;
		//set the fade out animation
		ObjectAnimator animator = getFadeOutAnimation(zoneView);
		animator.setDuration(FADE_ANIMATION_DURATION);
		animatorSet.playTogether(animator);
		animatorSet.start();
		animatorSet.addListener(new TransitionAnimatorListener());
		animatorSet.addListener(new HideViewAnimatorListener(zoneView));
	}
	
	
	
	/**
	 * Runs the same fade-and-slide-out as fadeOut, but on completion posts SWAP_AVATAR with the
	 * swap target and source instead of AVATAR_FADED_OUT.
	 */
	public void swap(bfgActivity activity, View zoneView, AvatarZone zone, float zonePos) {
		finished = false;
		//set the fade out animation
		ObjectAnimator animator = getFadeOutAnimation(zoneView);
		animator.setDuration(FADE_ANIMATION_DURATION);
		//create the translation animation
		ObjectAnimator translateAnimator = getTranslateOutAnimation(zoneView, activity, zone);
		//handle depth animation
		if (zone.getDepth() > 0) {
			animatorSet.setStartDelay(zone.getDepth() * FADE_ANIMATION_DURATION);
		}
		//and play them
		animatorSet.playTogether(animator, translateAnimator);
		animatorSet.start();
		animatorSet.addListener(new TransitionAnimatorListener());
		animatorSet.addListener(new SwapViewAnimatorListener());
	}

	
	
	
	
	@Override
	public boolean equals (Object obj) {
	     // The same instance is equal; otherwise the other object must be an AvatarTransition with
	     // an equal ID, and two null IDs also count as equal.
	     if (this != obj) {
	            if ((obj == null) || (getClass() != obj.getClass()))
	                return false;
	            AvatarTransition t1 = (AvatarTransition)obj;
	            if (t1.transitionID != null) {
		            return t1.transitionID.equals(transitionID);
	            } else if (transitionID == null) {
	               //all equal
	            } else {
	            	//not equal
	            	return false;
	            }

	        }
	        return true;
	}
	
	/**
	 * Private Class to handle the end of animations
	 */
	private class FadeOutAnimatorListener implements Animator.AnimatorListener {

		public FadeOutAnimatorListener() {
			super();
		}

		public void onAnimationCancel(Animator animation) {
			// Cancel only marks the transition finished; no fade-out notification is posted.
			finished = true;
		}

		public void onAnimationEnd(Animator animation) {
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			// Posting is skipped when defaultCenter() returns null.
			if (nc != null) {
				nc.postNotification(NSNotification.notificationWithName("AVATAR_FADED_OUT", inbound), 0);
			}
		}

		public void onAnimationRepeat(Animator animation) {
							
		}

		public void onAnimationStart(Animator animation) {
			
		}
	}
	
	private class ShowViewAnimatorListener implements Animator.AnimatorListener {
		private View view;
		
		public ShowViewAnimatorListener(View view) {
			super();
			this.view = view;
		}
		public void onAnimationCancel(Animator animation) {
			// Cancel and end are handled alike, so the view is left shown at full alpha either
			// way.
			finished = true;
			view.setVisibility(View.VISIBLE);
			view.setAlpha(1.0f);
		}
		public void onAnimationEnd(Animator animation) {
			finished = true;
			view.setVisibility(View.VISIBLE);
			view.setAlpha(1.0f);
		}
		public void onAnimationRepeat(Animator animation) {}
		public void onAnimationStart(Animator animation) {}
		
	}
	
	private class HideViewAnimatorListener implements Animator.AnimatorListener {
		private View view;
		
		public HideViewAnimatorListener(View view) {
			super();
			this.view = view;
		}
		public void onAnimationCancel(Animator animation) {
			finished = true;
			view.setVisibility(View.INVISIBLE);
		}
		public void onAnimationEnd(Animator animation) {
			finished = true;
			view.setVisibility(View.INVISIBLE);
		}
		public void onAnimationRepeat(Animator animation) {}
		public void onAnimationStart(Animator animation) {}
		
	}
	
	
	/**
	 * Private Class to handle the end of animations
	 */
	private class TransitionAnimatorListener implements Animator.AnimatorListener {

		public TransitionAnimatorListener() {
			super();
		}

		public void onAnimationCancel(Animator animation) {
			finished = true;
		}

		public void onAnimationEnd(Animator animation) {
			finished = true;
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			if (nc != null) {
				// Carries this transition as the notification object; its equals compares
				// transition IDs.
				nc.postNotification(NSNotification.notificationWithName("TRANSITION_ENDED", AvatarTransition.this), 0);
			}
		}

		public void onAnimationRepeat(Animator animation) {
							
		}

		public void onAnimationStart(Animator animation) {
			
		}
	}
		
	/**
	 * Private Class to handle the end of animations
	 */
	private class SwapViewAnimatorListener implements Animator.AnimatorListener {

		public SwapViewAnimatorListener() {
			super();
		}

		/**
		 * Cancel posts nothing, so an interrupted swap sends no SWAP_AVATAR.
		 */
		public void onAnimationCancel(Animator animation) {
			
		}

		public void onAnimationEnd(Animator animation) {
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			if (nc != null) {
				// Any exception while building or posting the payload is caught and dropped, and
				// then no notification is sent.
				try {
					JSONObject obj = new JSONObject();
					obj.put("swap_target", swapTarget);
					obj.put("swap_source", swapSource);
					nc.postNotification(NSNotification.notificationWithName("SWAP_AVATAR", obj), 0);
				} catch (Exception e) {
				}
			}
		}

		public void onAnimationRepeat(Animator animation) {
							
		}

		public void onAnimationStart(Animator animation) {
			
		}
	}
	
//*****************************************************
//      GETTERS AND SETTERS
//*****************************************************
	
	public Integer getTransitionID() {
		return transitionID;
	}

	/**
	 * Replaces the random ID, which changes which transitions equals matches.
	 */
	public void setTransitionID(Integer transitionID) {
		this.transitionID = transitionID;
	}

	
//*****************************************************
//      UI ANIMATION STUFF
//*****************************************************
				
	private ObjectAnimator getFadeInAnimation(View zoneView) {
		// A null view yields a null animator.
		if (zoneView == null) {
			return null;
		} else {
			// Forces alpha 0 first so the fade starts fully transparent, whatever the view showed
			// before.
			zoneView.setAlpha(0.0f);
			ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(zoneView, "alpha", 1.0f);
			fadeAnim.setDuration(FADE_ANIMATION_DURATION);
			return fadeAnim;
		}
	}
	
	private ObjectAnimator getTranslateInAnimation(View zoneView, bfgActivity activity, AvatarZone zone, float zonePos) {
		if (zoneView == null) {
			return null;
		} else {
			float curX = zonePos;
			float offset = 0;
			// Flipped zones enter from the right and others from the left: with zonePos 300 and
			// density 2.0, a non-flipped view starts at 200 and slides to 300, while a flipped one
			// starts at 400.
			if (zone.isFlipped()) {
				offset = FADE_IN_TRANSLATION;
			} else {
				offset = -FADE_IN_TRANSLATION;
			}
			float density  = activity.getResources().getDisplayMetrics().density;
			offset *= density;
			zoneView.setTranslationX(curX + offset);
			ObjectAnimator transAnim = ObjectAnimator.ofFloat(zoneView, "translationX", curX);
			transAnim.setDuration(FADE_ANIMATION_DURATION);
			return transAnim;
		}
	}
	
	private ObjectAnimator getFadeOutAnimation(View zoneView) {
		if (zoneView == null) {
			return null;
		} else {
			ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(zoneView, "alpha", 0.0f);
			fadeAnim.setDuration(FADE_ANIMATION_DURATION);
			return fadeAnim;
		}
	}
	private ObjectAnimator getTranslateOutAnimation(View zoneView, bfgActivity activity, AvatarZone zone) {
		if (zoneView == null) {
			return null;
		} else {
			// Starts from wherever the view currently sits rather than from a zone position.
			float curX = zoneView.getTranslationX();
			float offset = 0;
			// Exits toward the side it would enter from: with translationX 300 and density 2.0, a
			// flipped view slides to 400 and a non-flipped one to 200.
			if (zone.isFlipped()) {
				offset = FADE_IN_TRANSLATION;
			} else {
				offset = -FADE_IN_TRANSLATION;
			}
			//apply density
			float density  = activity.getResources().getDisplayMetrics().density;
			offset *= density;

			zoneView.setTranslationX(curX);
			ObjectAnimator transAnim = ObjectAnimator.ofFloat(zoneView, "translationX", (curX + offset));
			transAnim.setDuration(FADE_ANIMATION_DURATION);
			return transAnim;
		}
	}


	
}
