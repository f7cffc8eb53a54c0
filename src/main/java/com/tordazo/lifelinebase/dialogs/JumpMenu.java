package com.tordazo.lifelinebase.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.utils.JumpMenuHandler;
import com.tordazo.lifelineengine.GameManager;

import org.json.JSONObject;

/**
 * Drives the bottom jump menu. It tracks one selected icon, one highlighted background and one
 * raised cap. Each transition selects the new view and restores the one that was current before.
 */
public class JumpMenu
{
	// The Jump menu icons

	private RelativeLayout jumpMenuLayout = null;
	private JumpMenuHandler handler = null;

	// The current cap displayed for the icons/menus
	private ImageView currentStoreCap = null;
	// The currently selected menu icon
	private ImageView currentStoreIcon = null;
	// The ID of the image used by the current icon
	private int previousIconID = 0;
	// The highlight/background for the currently selected menu icon
	private ImageView currentStoreIconBackground = null;


	public JumpMenu(RelativeLayout layout)
	{
		jumpMenuLayout = layout;
		setupMenuButtons();
	}


	public void setHandler(JumpMenuHandler handler)
	{
		this.handler = handler;
	}


	/**
	 * Pass the selected menu option on to the handler, if one is set.
	 * @param name
	 */
	private void handleMenuOption(String name)
	{
		if (handler != null)
			handler.handleMenuOption(name);
	}


	/**
	 * Set up the menu buttons and their menu caps to activate
	 * when the user clicks on the icons.
	 */
	private void setupMenuButtons()
	{
		// Make sure the home icon and cap are the default
		currentStoreCap = (ImageView) jumpMenuLayout.findViewById(R.id.menu_cap_home);
		currentStoreIconBackground = (ImageView) jumpMenuLayout.findViewById(R.id.home_icon_background);
		currentStoreIcon = (ImageView) jumpMenuLayout.findViewById(R.id.home_icon);
		// previousIconID is the drawable put back on the current icon when another icon is
		// selected. Because it starts as icon_featured, the first switch away from home shows
		// icon_featured on the home icon, not icon_home.
		previousIconID = R.drawable.icon_featured;

		RelativeLayout homeButton = (RelativeLayout) jumpMenuLayout.findViewById(R.id.home_button);
		homeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Play audio
				UiAudioHelper sharedInstance = UiAudioHelper.sharedInstance();
				AudioEngine.playSoundHelper(sharedInstance.getGameButtonAudio(GameManager.getInstance().getGame()), null);

				handleMenuOption("Home");
				// Each transition returns early when its target is already current. So tapping the
				// selected button again only replays the sound and calls the handler.
				transitionIcon(R.id.home_icon, R.drawable.icon_home_lg, R.drawable.icon_home);
				transitionIconBackground(R.id.home_icon_background);
				transitionJumpMenuBump(R.id.menu_cap_home);
			}
		});

		RelativeLayout freebiesButton = (RelativeLayout) jumpMenuLayout.findViewById(R.id.gift_menu_button);
		freebiesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Play audio
				UiAudioHelper sharedInstance = UiAudioHelper.sharedInstance();
				AudioEngine.playSoundHelper(sharedInstance.getGameButtonAudio(GameManager.getInstance().getGame()), null);

				handleMenuOption("Free Chapters");
				transitionIcon(R.id.gift_icon, R.drawable.icon_gift_lg, R.drawable.icon_gift);
				transitionIconBackground(R.id.gift_icon_background);
				transitionJumpMenuBump(R.id.menu_cap_gift);
			}
		});

		RelativeLayout profileButton = (RelativeLayout) jumpMenuLayout.findViewById(R.id.profile_button);
		profileButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Play audio
				UiAudioHelper sharedInstance = UiAudioHelper.sharedInstance();
				AudioEngine.playSoundHelper(sharedInstance.getGameButtonAudio(GameManager.getInstance().getGame()), null);

				handleMenuOption("Account & Help");
				transitionIcon(R.id.profile_icon, R.drawable.icon_profile_lg, R.drawable.icon_profile);
				transitionIconBackground(R.id.profile_icon_background);
				transitionJumpMenuBump(R.id.menu_cap_profile);
			}
		});

		RelativeLayout shareButton = (RelativeLayout) jumpMenuLayout.findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Play audio
				UiAudioHelper sharedInstance = UiAudioHelper.sharedInstance();
				AudioEngine.playSoundHelper(sharedInstance.getGameButtonAudio(GameManager.getInstance().getGame()), null);

				handleMenuOption("Share");
				transitionIcon(R.id.share_icon, R.drawable.icon_share_lg, R.drawable.icon_share);
				transitionIconBackground(R.id.share_icon_background);
				transitionJumpMenuBump(R.id.menu_cap_share);
			}
		});

		RelativeLayout storeButton = (RelativeLayout) jumpMenuLayout.findViewById(R.id.jump_store_button);
		storeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Play audio
				UiAudioHelper sharedInstance = UiAudioHelper.sharedInstance();
				AudioEngine.playSoundHelper(sharedInstance.getGameButtonAudio(GameManager.getInstance().getGame()), null);

				handleMenuOption("Store");
				// Store changes no icon itself. The next icon transition or reset puts this
				// drawable on whichever icon is currently selected.
				previousIconID = R.drawable.btn_exchange_jump_menu;
				transitionJumpMenuBump(R.id.menu_cap_account);
			}
		});
	}


	/**
	 * Switches the given icon to its selected image and restores the
	 * previously selected icon to its normal image.
	 * @param menuIconResouceID
	 * @param selectedDrawableID
	 * @param defaultDrawableID
	 */
	public void transitionIcon(int menuIconResouceID, int selectedDrawableID, int defaultDrawableID)
	{
		ImageView icon = (ImageView) jumpMenuLayout.findViewById(menuIconResouceID);
		// Returns for an id missing from the layout or for the icon already selected. Neither the
		// images nor previousIconID change in that case.
		if (icon == null || icon == currentStoreIcon)
		{
			return;
		}

		// transition the icon 
		icon.setImageResource(selectedDrawableID);

		// A previousIconID of 0 means nothing to restore. setJumpMenuToDefault leaves it in that
		// state.
		if (currentStoreIcon != null && previousIconID != 0)
		{
			currentStoreIcon.setImageResource(previousIconID);
		}

		currentStoreIcon = icon;
		// Keeps the new icon's normal image so the next selection can put it back.
		previousIconID = defaultDrawableID;
	}


	/**
	 * Changes the background highlight for the jump menu button/icon.
	 * @param menuIconBackgroundResouceID
	 */
	public void transitionIconBackground(int menuIconBackgroundResouceID)
	{
		ImageView iconBG = (ImageView) jumpMenuLayout.findViewById(menuIconBackgroundResouceID);
		// An unknown id or a repeat of the current background changes nothing.
		if (iconBG == null || iconBG == currentStoreIconBackground)
		{
			return;
		}

		// transition the icon background
		iconBG.setImageResource(R.drawable.circle_selected);

		if (currentStoreIconBackground != null)
		{
			currentStoreIconBackground.setImageResource(R.drawable.circle_default);
		}

		currentStoreIconBackground = iconBG;
	}


	/**
	 * Moves the jump menu button/icon up to "bump" it.
	 * @param jumpMenuLayoutResouceID
	 */
	public void transitionJumpMenuBump(int jumpMenuLayoutResouceID)
	{
		ImageView cap = (ImageView) jumpMenuLayout.findViewById(jumpMenuLayoutResouceID);
		if (cap == null || cap == currentStoreCap)
		{
			return;
		}

		// transition the cap in
		float offset = jumpMenuLayout.getResources().getDimension(R.dimen.jump_menu_baseplate_offset);
		// Caps that were moved out end up GONE, so a returning cap must be made visible before it
		// slides in.
		cap.setVisibility(View.VISIBLE);

		ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(cap, "translationY", offset);
		translationYAnim.setDuration(100);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(translationYAnim);
		animatorSet.start();

		// transition the old one outward
		if (currentStoreCap != null)
		{
			// Captured in a final local because currentStoreCap is reassigned below, before this
			// animation ends.
			final ImageView oldStoreCap = currentStoreCap;
			ObjectAnimator translationYOutAnim = ObjectAnimator.ofFloat(oldStoreCap, "translationY", 0.0f);
			translationYOutAnim.setDuration(100);

			AnimatorSet animatorOutSet = new AnimatorSet();
			animatorOutSet.play(translationYOutAnim);
			animatorOutSet.start();

			animatorOutSet.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Hides the old cap once it has slid back to translationY 0, unless it is current again.
					if (oldStoreCap != currentStoreCap)
						oldStoreCap.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
			});
		}

		// Remember as the current button
		currentStoreCap = cap;
	}


	/**
	 * Sets the jump menu back to its default settings.
	 */
	public void setJumpMenuToDefault()
	{
		// Clears all three selections and leaves no cap raised, not even home. Afterwards a
		// transition to any id, home included, takes effect.
		if (currentStoreCap != null)
		{
			final ImageView oldStoreCap = currentStoreCap;
			ObjectAnimator translationYOutAnim = ObjectAnimator.ofFloat(oldStoreCap, "translationY", 0.0f);
			translationYOutAnim.setDuration(100);

			AnimatorSet animatorOutSet = new AnimatorSet();
			animatorOutSet.play(translationYOutAnim);
			animatorOutSet.start();

			animatorOutSet.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					oldStoreCap.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
			});
		}

		currentStoreCap = null;

		// Puts the saved normal image back on the selected icon before the selection is forgotten.
		if (currentStoreIcon != null && previousIconID != 0)
		{
			currentStoreIcon.setImageResource(previousIconID);
		}

		currentStoreIcon = null;

		previousIconID = 0;

		if (currentStoreIconBackground != null)
		{
			currentStoreIconBackground.setImageResource(R.drawable.circle_default);
		}

		currentStoreIconBackground = null;
	}


	/**
	 * Update the freebie counter in the jump menu.
	 * @param context
	 */
	public void updateFreebieBadge(Context context)
	{
		// Determine how many freebies are left
		String freebieCountString = FreebieMenu.getFreebieCount(context);
		// Any parse failure, null included, leaves 0 and hides the badge. For example, "3" shows
		// "3", while "abc" or "-1" hides it.
		int freebieCount = 0;

		try
		{
			freebieCount = Integer.parseInt(freebieCountString);
		}
		catch (Exception ex)
		{
		}

		// Grab the freebie badge and show how many freebies are left
		View badgeView = jumpMenuLayout.findViewById(R.id.freebies_badge);
		if (freebieCount > 0)
		{
			TextView textView = (TextView) jumpMenuLayout.findViewById(R.id.badge_count);
			textView.setText(String.format("%d", freebieCount));
			badgeView.setVisibility(View.VISIBLE);
		}
		// The user has completed all of the freebies
		else
		{
			badgeView.setVisibility(View.GONE);
		}
	}


	/**
	 * Remove the freebie badge icon
	 */
	public void clearFreebieBadge(Context context)
	{
		View badgeView = jumpMenuLayout.findViewById(R.id.freebies_badge);
		badgeView.setVisibility(View.GONE);

		// Stored as the string "0", the same form updateFreebieBadge parses.
		FreebieMenu.setFreebieCount(context, "0");
	}


	/**
	 * Read in the menu option titles in the main jump menu, keyed by
	 * their position.
	 * @return
	 */
	public JSONObject getJumpMenuLayoutData()
	{
		// Convert the jump menu layout data to a JSONObject.
		JSONObject menuLayout = new JSONObject();
		// Keys are child positions as strings. Children without a TextView tagged "title" are
		// skipped, so keys can have gaps, e.g. "0" and "2".
		LinearLayout layout = (LinearLayout) jumpMenuLayout.findViewById(R.id.jump_menu_linear_layout);
		int count = layout.getChildCount();
		for (int i = 0; i < count; ++i)
		{
			TextView text = (TextView) layout.getChildAt(i).findViewWithTag("title");
			if (text != null)
			{
				try
				{
					menuLayout.put(Integer.toString(i), text.getText());
				}
				catch (Exception ex)
				{
				}
			}
		}

		return menuLayout;
	}


	/**
	 * Transition to the freebie menu only.
	 */
	public void transitionToFreebie()
	{
		// Transition to the normal freebie buttons
		transitionIcon(R.id.gift_icon, R.drawable.icon_gift_lg, R.drawable.icon_gift);
		transitionIconBackground(R.id.gift_icon_background);
		transitionJumpMenuBump(R.id.menu_cap_gift);
	}


	/**
	 * Transition the store icon only; the menu cap and icon background
	 * are left unchanged.
	 */
	public void transitionToStore()
	{
		// The same drawable is used for both states, so the store icon's image never changes here.
		// Only which icon counts as current, and the drawable it will get back, change.
		transitionIcon(R.id.store_icon, R.drawable.btn_exchange_jump_menu, R.drawable.btn_exchange_jump_menu);
	}
}
