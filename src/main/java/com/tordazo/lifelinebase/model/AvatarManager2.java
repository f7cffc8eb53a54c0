/*
 * Tracks which characters are on screen in three fixed zones and turns that model into animated
 * image views. Callers change the model with push, pop and avatarSpeaking, then call renderAvatars
 * to sync the views inside a container. An ArrayDeque of zones keeps the most recently pushed or
 * speaking zone at its head. Its order becomes each zone's depth, and depth picks scale, offset
 * and tint from static tables. Each rendered zone gets a one-shot pre-draw listener that sizes and
 * animates it once measured. Running fades are tracked in a list that shrinks as TRANSITION_ENDED
 * notifications arrive, so areTransitionsRunning reports whether any are still unfinished.
 */
package com.tordazo.lifelinebase.model;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ImageViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.GraphicStoryAnimationHelper;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.bfgActivity;
import com.tordazo.lifelinebase.dialogs.DialogUtil;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarManager2 {
	private static final String TAG = "AvatarManager2";

	/**
	 * Notification names; TRANSITION_ENDED and AVATAR_FADED_OUT are observed by the constructor,
	 * and TRANSITIONS_ENDED matches the name posted once a transition finishes.
	 */
	public static final String SWAP_AVATAR = "SWAP_AVATAR";
	public static final String AVATAR_FADED_OUT = "AVATAR_FADED_OUT";
	public static final String TRANSITION_ENDED = "TRANSITION_ENDED";
	public static final String TRANSITIONS_ENDED = "TRANSITIONS_ENDED";

	/**
	 * Duration in milliseconds shared by the four move and scale animators in moveZoneView.
	 */
	private static final long ANIMATION_DURATION = 400;
	/**
	 * Depth tables keyed 0 to 3, where depth 0 is the head of avatarStack. At depth 2 a zone is
	 * drawn at 0.72 scale, shifted down by 0.04 of its height and left by 0.035 of its width, and
	 * darkened by a 0.5 tint.
	 */
	private static final Map<Integer, Float> scaleMap = createDepthMap();
	private static final Map<Integer, Float> verticalOffsets = createVerticalOffsetMap();
	private static final Map<Integer, Float> horizontalOffsets = createHorizontalOffsetMap();
	private static final Map<Integer, Float> fullBodyHorizontalOffsets = createFullBodyHorizontalOffsetMap();
	private static final Map<Integer, Float> tints = createTintsMap();

	/**
	 * Cached JSON of saved per-avatar display strings; filled by getAvatarStates and read by
	 * getAvatarState when an AvatarData is first created, so it must be loaded before the first
	 * push for earlier states to be restored.
	 */
	private JSONObject avatarStates = new JSONObject();
    /**
     * Set by avatarSpeaking for the narrator and read by renderAvatars, which hides the whole
     * avatar container while it is true.
     */
    private boolean narratorSpeaking = false;
    private boolean isFullBodyCharacters = false;

    public boolean isFullBodyCharacters() { return isFullBodyCharacters; }

    /**
     * Switching modes rewrites the per-zone horizontal offsets; views move to them only on the
     * next renderAvatars pass.
     */
    public void setFullBodyCharacters(boolean enabled) {
        isFullBodyCharacters = enabled;
        if (isFullBodyCharacters) setZonesToFullBody();
        else setZonesToRegular();
    }

    /**
     * Offsets are fractions of window width, chosen by how many zones are on the stack: xOffset
     * for one, xOffset2 for two, xOffset3 for three or more. With two avatars in a 400 dp window,
     * zone1 moves 32 dp left and zone2 32 dp right.
     */
    private void setZonesToRegular() {
		zone1.setXOffset(0.0f);
		zone1.setxOffset2(-0.08f);
		zone1.setxOffset3(-0.16f);
		zone2.setXOffset(0.0f);
		zone2.setxOffset2(0.08f);
		zone2.setxOffset3(0.16f);
		zone2.setFlipped(true);
		zone3.setXOffset(0.0f);
		zone3.setxOffset2(-0.08f);
		zone3.setxOffset3(-0.16f);
		zone3.setFlipped(true);
    }

    /**
     * Full-body figures are wider, so zones spread further apart; with three or more avatars zone1
     * sits 0.3 window widths left, zone2 0.3 right and zone3 stays centered.
     */
    private void setZonesToFullBody() {
		zone1.setXOffset(-0.1f);
		zone1.setxOffset2(-0.2f);
		zone1.setxOffset3(-0.3f);
		zone2.setXOffset(0.1f);
		zone2.setxOffset2(0.2f);
		zone2.setxOffset3(0.3f);
		zone2.setFlipped(true);
		zone3.setXOffset(-0.1f);
		zone3.setxOffset2(-0.2f);
		zone3.setxOffset3(0.0f);
		zone3.setFlipped(true);
	}

	/**
	 * The three fixed slots; renderZone finds each one's view by a tag equal to the zone's name.
	 */
	private AvatarZone zone1;
	private AvatarZone zone2;
	private AvatarZone zone3;

	/**
	 * AvatarData per character, keyed by the text before the first colon of a style string;
	 * entries are created on first use and kept, so expression and outfit persist between lines.
	 */
	private final HashMap<String, AvatarData> avatarMap = new HashMap<>();
	/**
	 * Zones ordered by recency, head first; updateDepth turns position into depth and its size is
	 * the avatar count passed to each PreDrawListener. A temporary "zone4" placeholder can also
	 * sit here, taking a depth slot without being drawn.
	 */
	private final Deque<AvatarZone> avatarStack = new ArrayDeque<>();

	private static Map<Integer,Float> createDepthMap()
	{
		Map<Integer,Float> myMap = new HashMap<>();
		myMap.put(0, 1.0f);
		myMap.put(1, 0.88f);
		myMap.put(2, 0.72f);
		myMap.put(3, 0.6f);
		return myMap;
	}

	private static Map<Integer,Float> createVerticalOffsetMap()
	{
		Map<Integer,Float> myMap = new HashMap<>();
		myMap.put(0, 0.0f);
		myMap.put(1, 0.02f);
		myMap.put(2, 0.04f);
		myMap.put(3, 0.06f);
		return myMap;
	}

	private static Map<Integer,Float> createHorizontalOffsetMap()
	{
		Map<Integer,Float> myMap = new HashMap<>();
		myMap.put(0, 0.0f);
		myMap.put(1, -0.025f);
		myMap.put(2, -0.035f);
		myMap.put(3, -0.045f);
		return myMap;
	}

    private static Map<Integer,Float> createFullBodyHorizontalOffsetMap()
    {
        Map<Integer,Float> myMap = new HashMap<>();
        myMap.put(0, 0.0f);
        myMap.put(1, -0.025f);
        myMap.put(2, -0.035f);
        myMap.put(3, -0.045f);
        return myMap;
    }

    /**
     * Tint is the fraction of brightness removed; depth 1 at 0.3 gives 255 - (int)76.5 = 179, a
     * mid-grey multiplied over the images.
     */
    private static Map<Integer,Float> createTintsMap()
	{
		Map<Integer,Float> myMap = new HashMap<>();
		myMap.put(0, 0.0f);
		myMap.put(1, 0.3f);
		myMap.put(2, 0.5f);
		myMap.put(3, 0.6f);
		return myMap;
	}

	/**
	 * Maps expression names to aura drawables; "sadness" and "worry" reuse the sad and concern
	 * images, and any other expression gets no aura.
	 */
	private final Map<String, Integer> auraMap = createAuraMap();
	private static Map<String, Integer> createAuraMap()
	{
		Map<String, Integer> myMap = new HashMap<>();
		myMap.put("anger", R.drawable.anger);
		myMap.put("concern", R.drawable.concern);
		myMap.put("disgust", R.drawable.disgust);
		myMap.put("fear", R.drawable.fear);
		myMap.put("joy", R.drawable.joy);
		myMap.put("sad", R.drawable.sad);
		myMap.put("sadness", R.drawable.sad);
		myMap.put("surprise", R.drawable.surprise);
		myMap.put("worry", R.drawable.concern);
		return myMap;
	}

	/**
	 * Starts with the regular layout offsets, the same values as setZonesToRegular, with zone2 and
	 * zone3 mirrored.
	 */
	public AvatarManager2()
	{
		zone1 = new AvatarZone("zone1");
		zone1.setXOffset(0.0f);
		zone1.setxOffset2(-0.08f);
		zone1.setxOffset3(-0.16f);
		zone2 = new AvatarZone("zone2");
		zone2.setXOffset(0.0f);
		zone2.setxOffset2(0.08f);
		zone2.setxOffset3(0.16f);
		zone2.setFlipped(true);
		zone3 = new AvatarZone("zone3");
		zone3.setXOffset(0.0f);
		zone3.setxOffset2(-0.08f);
		zone3.setxOffset3(-0.16f);
		zone3.setFlipped(true);

		// Observers are bound by method name string, so renaming these handlers breaks the
		// callbacks without a compile error.
		NSNotificationCenter.defaultCenter().addObserver(this, "onAvatarTransitionFinished", TRANSITION_ENDED, null);
		NSNotificationCenter.defaultCenter().addObserver(this, "onAvatarFadedOut", AVATAR_FADED_OUT, null);
	}

	/**
	 * Visible avatars fill zone1, then zone2, then zone3; returns null when all three are taken.
	 */
	private AvatarZone getNextAvailableZone()
	{
		AvatarZone result = null;

		if( zone1.isAvailable() )
		{
			result = zone1;
		}else if( zone2.isAvailable() )
		{
			result = zone2;
		}else if( zone3.isAvailable() )
		{
			result = zone3;
		}

		return result;
	}

	/**
	 * Returns null when all three zones are taken, which lets avatarSpeaking fall back to a
	 * temporary placeholder.
	 */
	private AvatarZone getNextAvailableZoneForHidden()
	{
		AvatarZone result = null;

//		We prefer that a HIDDEN avatar is placed in zone 3, then zone 1, then zone 2.

		if( zone3.isAvailable() )
		{
			result = zone3;
		}else if( zone1.isAvailable() )
		{
			result = zone1;
		}else if( zone2.isAvailable() )
		{
			result = zone2;
		}

		return result;
	}
	
	/**
	 * Returns the first zone whose avatar equals the name, or null; the name must not be null
	 * because equals is called on it.
	 */
	private AvatarZone getAvatarZoneForAvatar(String avatarName)
	{
		AvatarZone result = null;

		if( avatarName.equals(zone1.getAvatar()) )
		{
			result = zone1;
		}else if( avatarName.equals(zone2.getAvatar()) )
		{
			result = zone2;
		}else if( avatarName.equals(zone3.getAvatar()) )
		{
			result = zone3;
		}
		
		return result;
	}
		
	public boolean isAvatarInZone(String avatarName)
	{
		boolean result = false;
		
		if( avatarName.equals(zone1.getAvatar()) )
		{
			result = true;
		}else if( avatarName.equals(zone2.getAvatar()) )
		{
			result = true;
		}else if( avatarName.equals(zone3.getAvatar()) )
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Clears the three zones but leaves avatarStack untouched, unlike clearZones.
	 */
	public void resetAvatars(bfgActivity activity) {
   		zone1.clear();
		zone2.clear();
		zone3.clear();
	}

    /**
     * Runs once per render for one zone, after the view is measured, to size the zone view, lay
     * out expression and outfit, and animate it to its depth-based position, scale and tint.
     */
    private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
		View zoneView;
		AvatarZone zone;
		bfgActivity activity;

		/**
		 * Stack size captured when the listener was added; picks which of the zone's three x
		 * offsets to use.
		 */
		int numAvatars;

		public PreDrawListener(View zoneView, AvatarZone zone, bfgActivity activity, int numAvatars) {
			this.zoneView = zoneView;
			this.zone = zone;
			this.activity = activity;
			this.numAvatars = numAvatars;
		}

		@Override
		public boolean onPreDraw() {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			int windowWidth = (int) Utils.convertPixelsToDp(metrics.widthPixels, activity);
			int windowHeight = (int) Utils.convertPixelsToDp(metrics.heightPixels, activity);

			// Removed first so the layout changes below, which trigger another pre-draw, do not
			// rerun this listener.
			zoneView.getViewTreeObserver().removeOnPreDrawListener(this);

			// avatar base
			float finalWidth;
			// Regular mode: the width follows the measured height at 3:4, so a 400 dp tall view
			// becomes 300 dp wide.
			int finalHeight = (int)Utils.convertPixelsToDp(zoneView.getMeasuredHeight(), activity);

            float imageAspectRatio = 0.75f;
            float imageWidth = 1.0f;
            float imageHeight;
            int topMargin = 0;
            ImageView imageView = (ImageView) zoneView.findViewById(R.id.avatar_background);
            Drawable imageDrawable = imageView.getDrawable();
            // Full-body mode: height = window height × stature + a third of window width. In a 400
            // × 700 dp window with stature 0.95 that is (int)(665 + 132) = 797 dp, and the width
            // follows the body image's own aspect ratio.
            if (isFullBodyCharacters() && imageDrawable != null) {
                imageWidth = imageDrawable.getIntrinsicWidth();
                imageHeight = imageDrawable.getIntrinsicHeight();
                imageAspectRatio = imageWidth / imageHeight;

                double charSizing = getCharacterSizing(zone.getAvatar());
                finalHeight = (int)((windowHeight * charSizing) + (windowWidth * 0.33f));
                finalWidth = finalHeight * imageAspectRatio;
                // From here finalHeight is pixels; topMargin pushes shorter characters down, 5% of
                // the height for stature 0.95.
                finalHeight *= metrics.density;
                topMargin = (int)((finalHeight) * (1.0 - charSizing));
            }
            else {
                finalWidth = finalHeight * imageAspectRatio;
                // -1 is LayoutParams.MATCH_PARENT, letting the view fill the container's height.
                finalHeight = -1;
            }

            AvatarData data = getAvatarDataByName(zone.getAvatar());

			// In full-body mode expression and outfit layers are sized by the ratio of the new
			// base width to the body image's intrinsic width, so they stay aligned with the base.
			float scaleFactor = 1.0f;
            if (isFullBodyCharacters()) scaleFactor = finalWidth / imageWidth;

			// base
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)zoneView.getLayoutParams();
            params.width = (int) (finalWidth * metrics.density);
            params.height = finalHeight;
            if (isFullBodyCharacters()) params.topMargin = topMargin;
            zoneView.setLayoutParams(params);

            // expression
			updateExpression(activity, zoneView, data, scaleFactor);

			// outfit
			updateOutfit(activity, zoneView, data, scaleFactor);

            // The aura rect's left fraction moves the reference centre right in full-body mode so
            // the figure, not the image box, lands in place.
            float avatarCenter = finalWidth / 2.0f;

            if (isFullBodyCharacters()) {
                RectF auraRect = activity.getAvatarRect(data.getName());
                if (auraRect != null) avatarCenter += auraRect.left * finalWidth;
            }

			float windowCenter = windowWidth / 2.0f;

			// Depths without a table entry fall back to no offset instead of failing.
			Float horizontalOffset = horizontalOffsets.get(zone.getDepth());
			if( horizontalOffset == null )
			{
				horizontalOffset = 0.0f;
			}
			Float verticalOffset = verticalOffsets.get(zone.getDepth());
			if( verticalOffset == null )
			{
				verticalOffset = 0.0f;
			}

			// One avatar uses xOffset, two use xOffset2, and any larger count, including a counted
			// placeholder, uses xOffset3.
			float zoneOffset = zone.getXOffset();
			if (numAvatars == 2) zoneOffset = zone.getxOffset2();
			else if (numAvatars >= 3) zoneOffset = zone.getxOffset3();

			// Example: window 400 dp, width 300 dp, depth 1, zone2 with two avatars gives 200 -
			// 150 - 7.5 + 32 = 74.5 dp.
			float offset = windowCenter-avatarCenter + (horizontalOffset * finalWidth);
			float finalOffset = offset + (windowWidth*zoneOffset);

			// set up animations for scale, offset (x and y) and tint
			Float scaleX = scaleMap.get(zone.getDepth());
			// A missing depth logs and falls back to full size.
			if( scaleX == null )
			{
				Log.e(TAG, String.format("Scale map value is NULL. Setting to 1.0f. Zone depth is %d", zone.getDepth()));
				scaleX = 1.0f;
			}

			Float scaleY = scaleX;
			// A negative horizontal scale mirrors flipped zones; scaleY keeps the positive value
			// for the vertical offset.
			if (zone.isFlipped()) scaleX = scaleX * -1.0f;
			float yOffset = -1.0f * (verticalOffset * finalHeight * scaleY);

			Float tint = tints.get(zone.getDepth());

			// 255 means no darkening under MULTIPLY tinting; it stays so when the depth has no
			// tint entry.
			int darken = 255;
			if( tint != null )
			{
				darken = 255-(int)(tint*255);
			}else
			{
				Log.e(TAG, String.format("Tint map value is NULL. Setting to 255. Zone depth is %d", zone.getDepth()));
			}

			// Equal red, green and blue make a grey that darkens without shifting hue.
			int color = Color.argb(255, darken, darken, darken);

            animateTint(zoneView, color);

            // A new visible zone is placed at its final spot instantly and faded in there; a zone
            // already shown slides and rescales to its new spot.
            if( zone.isNew() && !zone.isHidden() )
			{
                setZoneViewPositioning(zoneView, finalOffset*metrics.density, yOffset * metrics.density, scaleX, scaleY);
                fadeInZone(zone, zoneView, activity, finalOffset * metrics.density);
			}else
			{
                moveZoneView(zoneView, finalOffset * metrics.density, yOffset * metrics.density, scaleX, scaleY);
			}

			// Returning true lets this draw pass go ahead.
			return true;
		}
	}

	/**
	 * Places a character in a free zone and moves that zone to the head of the stack. Returns
	 * false if the character is already in a zone or no zone is free, and then leaves the stack as
	 * it was apart from the purge.
	 */
	public boolean push(String newStyleString)
	{
		boolean result = false;

        // there may have been some temp avatars on the stack...
        purgeTempAvatars();

		// Never null: getAvatarData creates and caches an entry for a new name.
		AvatarData data = getAvatarData(newStyleString);
		
		if( data != null )
		{
			if( !isAvatarInZone(data.getName()) )
			{
				AvatarZone availableZone;
				if( !data.isHidden() )
				{
					availableZone = getNextAvailableZone();
				}else
				{
					availableZone = getNextAvailableZoneForHidden();
				}
				
				if( availableZone != null )
				{
					availableZone.setAvatar(data.getName());
                    pushZoneOnStack(availableZone);

					printZoneStructure();
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Removing before pushing keeps each zone on the stack at most once, at the head, where it
	 * gets depth 0.
	 */
	private void pushZoneOnStack(AvatarZone zone) {
        if( avatarStack.contains(zone) )
        {
            avatarStack.remove(zone);
        }

        avatarStack.push(zone);
	}

	/**
	 * Clears the character's zone and drops it from the stack. The popped name is kept in
	 * poppedAvatars so the next renderAvatars can swap it out of that zone's view instead of
	 * fading it out.
	 */
	public boolean pop(String newStyleString)
	{
		boolean result = false;

		AvatarData data = getAvatarData(newStyleString);

		if( isAvatarInZone(data.getName()) )
		{
			AvatarZone zone = getAvatarZoneForAvatar(data.getName());
			if( zone != null )
			{
				avatarStack.remove(zone);

                // Recorded before clear so the zone's current avatar is still readable.
                poppedAvatars.put(zone.getName(), zone.getAvatar());

                zone.clear();

                printZoneStructure();
				result = true;
			}
		}

		return result;
	}

    /**
     * Removes avatars that were only placed for a single speaking line. The zones holding them are
     * cleared and any temporary entries are dropped from the stack, including "zone4" placeholders
     * that belong to no real zone.
     */
    private void purgeTempAvatars() {
        if( !zone1.isAvailable() && zone1.isTemporary() )
        {
            zone1.clear();

            avatarStack.remove(zone1);
        }

        if( !zone2.isAvailable() && zone2.isTemporary() )
        {
            zone2.clear();

            avatarStack.remove(zone2);
        }

        if( !zone3.isAvailable() && zone3.isTemporary() )
        {
            zone3.clear();

            avatarStack.remove(zone3);
        }

        // A second pass removes temporary entries that are not one of the three zones, such as the
        // placeholder built in avatarSpeaking.
        Iterator<AvatarZone> it = avatarStack.iterator();
        while( it.hasNext() )
        {
            AvatarZone zone = it.next();
            if( zone != null && zone.isTemporary() )
            {
                it.remove();
            }
        }
    }

    /**
     * Brings the speaker to the front for the current line; a speaker who has no zone gets a
     * temporary one that the next push or avatarSpeaking purges. Returns false for "system" and
     * when no zone can be found for a visible speaker.
     */
    public boolean avatarSpeaking(String newStyleString)
	{
		boolean result = false;

        // Reset on every call, so the narrator flag lasts for one line only.
        narratorSpeaking = false;

        purgeTempAvatars();

		// "system" lines change nothing beyond the purge and the narrator reset.
		if( !"system".equals(newStyleString) ) {
            if ("_narrator_".equals(newStyleString)) {
                narratorSpeaking = true;
                result = true;
            } else {
                AvatarData data = getAvatarData(newStyleString);

                AvatarZone zone = null;
                // Only a character without a zone is given a temporary one; one already placed
                // keeps its zone and its permanence.
                if (!isAvatarInZone(data.getName())) {
                    zone = null;
                    AvatarZone availableZone;
                    if (!data.isHidden()) {
                        availableZone = getNextAvailableZone();
                    } else {
                        availableZone = getNextAvailableZoneForHidden();
                    }

                    if (availableZone != null) {
                        availableZone.setAvatar(data.getName());
                        availableZone.setTemporary(true);

                        zone = availableZone;
                    }
                } else {
                    zone = getAvatarZoneForAvatar(data.getName());
                }

                // Hidden speakers with no free zone still get a stack entry, which shifts the
                // depth of every real zone down by one.
                if (zone == null) {
                    if (data.isHidden()) {
                        AvatarZone zoneTemp = new AvatarZone("zone4");
                        zoneTemp.setTemporary(true);
                        pushZoneOnStack(zoneTemp);

                        result = true;
                    }
                } else {
                    pushZoneOnStack(zone);

                    printZoneStructure();
                    result = true;
                }
            }
        }

		return result;
	}

	/**
	 * Parses "name:expression:outfit". For example "ana:joy:coat" sets expression joy and outfit
	 * coat, and "ana:hidden" marks the character hidden. A bare "ana" clears expression and hidden
	 * but keeps the current outfit.
	 */
	private AvatarData getAvatarData(String newStyleString) {
		String[] pieces = newStyleString.split(":");
		String name = pieces[0];
		AvatarData data = avatarMap.get(name);
		if( data == null )
		{
			data = new AvatarData(newStyleString);

			// Only on first creation are saved states applied, and the parts given in the style
			// string below then override them.
			String prevState = getAvatarState(data.getName());
			if( prevState != null )
			{
				String[] prevPieces = prevState.split(":");
				if( prevPieces.length >= 2 )
				{
					data.setExpression(prevPieces[1]);
				}

				if( prevPieces.length >= 3 )
				{
					data.setOutfit(prevPieces[2]);
				}
			}

			avatarMap.put(name, data);
		}
		if( pieces.length >= 2 )
		{
			String expression = pieces[1];
			data.setExpression(expression);

			if( "hidden".equals(expression) )
			{
				data.setHidden(true);
			}
		}else
		{
			data.setExpression(null);
			data.setHidden(false);
		}

		if( pieces.length >= 3 )
		{
			String outfit = pieces[2];
			data.setOutfit(outfit);
		}

		return data;
	}

	private AvatarData getAvatarDataByName(String avatarName)
	{
		AvatarData data = avatarMap.get(avatarName);
		return data;
	}

	/**
	 * Debug log of which character holds each zone.
	 */
	private void printZoneStructure()
	{
		if( zone1.isAvailable() )
		{
			Log.d(TAG, "Zone 1 is AVAILABLE" );
		}else
		{
			Log.d(TAG, "Zone 1 is TAKEN by " + zone1.getAvatar() );
		}
		if( zone2.isAvailable() )
		{
			Log.d(TAG, "Zone 2 is AVAILABLE" );
		}else
		{
			Log.d(TAG, "Zone 2 is TAKEN by " + zone2.getAvatar() );
		}
		if( zone3.isAvailable() )
		{
			Log.d(TAG, "Zone 3 is AVAILABLE" );
		}else
		{
			Log.d(TAG, "Zone 3 is TAKEN by " + zone3.getAvatar() );
		}
	}

    /**
     * Transitions started here and not yet reported finished; entries are removed by
     * onAvatarTransitionFinished.
     */
    ArrayList<AvatarTransition> runningTransitions = new ArrayList<>();
    /**
     * Zone name to popped avatar name, filled by pop and cleared at the end of each renderAvatars,
     * so a swap is played once.
     */
    Map<String, String> poppedAvatars = new HashMap<>();

    /**
     * Starts a fade only when the container is visible, so repeated narrator lines do not stack
     * fades.
     */
    private void hideForNarratorSpeaking(ViewGroup avatarContainer) {
        if( avatarContainer.getVisibility() == View.VISIBLE ) {
            AvatarTransition transition = new AvatarTransition(avatarContainer);
            runningTransitions.add(transition);

            transition.fadeOutOnly(avatarContainer);
        }
    }

    private void showForNarratorNotSpeaking(ViewGroup avatarContainer) {
        if( avatarContainer.getVisibility() != View.VISIBLE ){
            AvatarTransition transition = new AvatarTransition(avatarContainer);
            runningTransitions.add(transition);

            transition.fadeInOnly(avatarContainer);
        }
    }

    /**
     * Order matters: depths come from the stack first, then zone3 may move into a free zone, and
     * only then are the views drawn.
     */
    public void renderAvatars(bfgActivity activity, ViewGroup avatarContainer) {
        // if narrator speaking, hide the avatar container
        if (narratorSpeaking) {
            // The container is faded as a whole; zones are still rendered below so they are ready
            // when it returns.
            hideForNarratorSpeaking(avatarContainer);
        } else {
            showForNarratorNotSpeaking(avatarContainer);
        }

        // render the three zones
        updateDepth();

        bubbleUpMiddleZone();

        renderZone(activity, avatarContainer, zone1, zone1.getName());
        renderZone(activity, avatarContainer, zone2, zone2.getName());
        renderZone(activity, avatarContainer, zone3, zone3.getName());

        // Cleared after all three zones are rendered so a pop is swapped on only one render.
        poppedAvatars.clear();
    }

    /**
     * Fades each existing zone view back in, except hidden avatars, whose views are set invisible.
     */
    public void fadeInAvatars(bfgActivity activity, ViewGroup avatarContainer) {
        fadeInZone(zone1, avatarContainer, activity, zone1.getName());
	    fadeInZone(zone2, avatarContainer, activity, zone2.getName());
	    fadeInZone(zone3, avatarContainer, activity, zone3.getName());
    }

    /**
     * Fades out every zone view that exists, without changing which avatars the zones hold.
     */
    public void fadeOutAvatars(bfgActivity activity, ViewGroup avatarContainer) {
        fadeOutZone(zone1, avatarContainer, activity, zone1.getName());
        fadeOutZone(zone2, avatarContainer, activity, zone2.getName());
        fadeOutZone(zone3, avatarContainer, activity, zone3.getName());
    }

    /**
     * Moves a visible avatar out of zone 3 into zone 1 or zone 2 when one of them is free.
     */
    private void bubbleUpMiddleZone() {
        if( !zone3.isAvailable()  && !zone3.isHidden())
        {
            if( zone1.isAvailable() )
            {
                zone1.setAvatar(zone3.getAvatar());
                zone1.setTemporary(zone3.isTemporary());
                zone1.setDepth(zone3.getDepth());

                // The move keeps zone3's place on the stack, and thus its depth, now held by the
                // zone that takes the avatar.
                replaceZoneOnStack(zone3, zone1);

                zone3.clear();
            }else if( zone2.isAvailable() )
            {
                zone2.setAvatar(zone3.getAvatar());
                zone2.setTemporary(zone3.isTemporary());
                zone2.setDepth(zone3.getDepth());

                replaceZoneOnStack(zone3, zone2);

                zone3.clear();
            }
        }
    }

    /**
     * Rebuilds the stack in order, putting newZone where oldZone was and dropping newZone's old
     * entry. For example [zone3, zone2, zone1] with zone3 replaced by zone1 becomes [zone1,
     * zone2].
     */
    private void replaceZoneOnStack(AvatarZone oldZone, AvatarZone newZone) {
        ArrayList<AvatarZone> zones = new ArrayList<>(avatarStack);
        avatarStack.clear();
        for( AvatarZone z : zones )
        {
            if( z == newZone ) continue;
            avatarStack.addLast(z == oldZone ? newZone : z);
        }
    }

    /**
     * Head of the stack gets depth 0 and each following entry one more; null entries still take up
     * a depth number.
     */
    private void updateDepth() {
        int i = 0;
        for(AvatarZone zone : avatarStack )
        {
            if( zone != null )
            {
                zone.setDepth(i);
            }
            i++;
        }
    }

    /**
     * Syncs one zone's view with its model: creates the view when an avatar arrives, fades it when
     * the zone empties, swaps in a replacement for a popped avatar, or refreshes the image and
     * schedules a PreDrawListener.
     */
    private void renderZone(bfgActivity activity, ViewGroup avatarContainer, AvatarZone zone, String zoneName) {
		View zoneView = avatarContainer.findViewWithTag(zoneName);
        // Reset here and set again below only when the shown character changes, so the
        // PreDrawListener fades in only new arrivals.
        zone.setNew(false);

		// Views are created lazily and found again by a tag equal to the zone's name.
		if( zoneView == null && !zone.isAvailable() )
		{
			zoneView = LayoutInflater.from(activity).inflate(R.layout.avatar_test_layout, null);
			zoneView.setTag(zoneName);
			avatarContainer.addView(zoneView);
		}else if( zoneView != null && zone.isAvailable() )
		{
			// An emptied zone's view fades out; the view itself stays in the container.
			fadeOutZone(zone, avatarContainer, activity, zoneName);
		}

        // an avatar popped from this zone is swapped out for the new one
        String poppedAvatar = poppedAvatars.get(zoneName);
        // A zone that lost an avatar in pop and got a new one plays a swap transition instead of a
        // plain refresh.
        if( poppedAvatar != null && !zone.isAvailable() )
        {
            swapZone(zone, zoneView, activity, poppedAvatar);
        }else if( !zone.isAvailable() )
        {
			AvatarData data = getAvatarDataByName(zone.getAvatar());
			if( data != null )
			{
				// Base image path is characters/<name>/<name>.png under the assets folder.
				String avatarFilename = "characters/" + data.getName() + "/" + data.getName();
				Drawable d = DialogUtil.getInstance().getDrawableFromAssets(avatarFilename + ".png", activity);

                ImageView imageView = (ImageView)zoneView.findViewById(R.id.avatar_background);
                Object previousTag = imageView.getTag();
				imageView.setImageDrawable(d);
	            imageView.setTag(data.getName());

				// The background view's tag holds the last character drawn in it; a change marks
				// the zone as new.
				if( previousTag == null || !previousTag.equals(data.getName()) )
				{
					zone.setNew(true);
				}

                // Hidden characters stay in their zone but are not shown: a newcomer is set
                // invisible with no fade, one already shown fades out.
                if( "hidden".equals(data.getExpression()) )
				{
                    if( !zone.isNew() )
                    {
                        hideAvatar(zoneView, data);
                    }else
					{
						zoneView.setVisibility(View.INVISIBLE);
					}
                }else
                {
                    showAvatar(zoneView, data);
                }

				// The listener gets the current stack size so it can choose how far apart zones
				// spread.
				ViewTreeObserver vto = zoneView.getViewTreeObserver();
				vto.addOnPreDrawListener(
						new PreDrawListener(zoneView, zone, activity, avatarStack.size()));

				// Lower depth sits higher in Z order, so the head of the stack is drawn above the
				// others.
				ViewCompat.setTranslationZ(zoneView, -1.0f * zone.getDepth());
			}
	    }

	}

    private void hideExpression(View zoneView) {
        ImageView imageView = (ImageView)zoneView.findViewById(R.id.avatar_expression);
        imageView.setVisibility(View.GONE);
    }

    private void showExpression(View zoneView) {
        ImageView imageView = (ImageView)zoneView.findViewById(R.id.avatar_expression);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads characters/<name>/states/<expression>.png; if that is missing it tries
     * characters/<name>/<expression>.png and treats that image as a full-body pose that replaces
     * the base body. A changed expression cross-fades over 200 ms when an earlier drawable
     * existed.
     */
    private void updateExpression(final bfgActivity activity, final View zoneView, AvatarData data, float scaleFactor) {
    	final ImageView imageView = (ImageView) zoneView.findViewById(R.id.avatar_expression);
        Object previousTag = imageView.getTag();
        Drawable previousDrawable = imageView.getDrawable();
    	// The old drawable is read first; clearing the view leaves no picture when no image is
    	// found for the expression.
    	imageView.setImageDrawable(null);

        // Reset before loading so a missing image also shows the base body again.
        data.setFullBodyExpression(false);

        updateExpressionAura(activity, zoneView, data);

        String expressionFilename = "characters/" + data.getName() + "/states/" + data.getExpression();
        Drawable d = DialogUtil.getInstance().getDrawableFromAssets(expressionFilename + ".png", activity);
        boolean fullBody = false;
        if (d == null) {
            expressionFilename = "characters/" + data.getName() + "/" + data.getExpression();
            d = DialogUtil.getInstance().getDrawableFromAssets(expressionFilename + ".png", activity);
            fullBody = true;
        }

        if( d == null) {
            updateFullBodyExpressionState(zoneView, data);
        } else {
            data.setFullBodyExpression(fullBody);
            updateFullBodyExpressionState(zoneView, data);

            imageView.setTag(data.getExpression());

            // The tag holds the last expression drawn, so the same expression redraws without a
            // fade.
            if( !data.getExpression().equals(previousTag))
            {
                if( previousDrawable !=  null )
                {
                    TransitionDrawable td = new TransitionDrawable(new Drawable[] { previousDrawable, d });
                    td.setCrossFadeEnabled(true);

                    imageView.setImageDrawable(td);
                    td.startTransition(200);
                }else
                {
                    hideExpression(zoneView);

                    // With no earlier image, the layer stays hidden until the next pre-draw;
                    // returning false cancels that frame, so the image is not drawn before it is
                    // laid out.
                    ViewTreeObserver vto = imageView.getViewTreeObserver();
                    vto.addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                                    showExpression(zoneView);

                                    return false;
                                }
                            });

                    imageView.setImageDrawable(d);
                }

            }else
            {
                imageView.setImageDrawable(d);
            }

            // In full-body mode the expression is resized by the base scale factor, keeping its
            // aspect ratio and converting dp to pixels.
            if (isFullBodyCharacters()) {
                float width = d.getIntrinsicWidth();
                float height = d.getIntrinsicHeight();
                float aspectRatio = width/height;

                width *= scaleFactor;
                height = (width / aspectRatio);

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                float density = activity.getResources().getDisplayMetrics().density;
                params.width = (int)(width * density);
                params.height = (int) (height * density);
                imageView.setLayoutParams(params);
                imageView.requestLayout();
            }
        }
    }

    /**
     * Places an aura image behind the character for expressions found in auraMap. The activity
     * supplies a per-character rect read as fractions: left and top shift the aura, bottom scales
     * it.
     */
    private void updateExpressionAura(final bfgActivity activity, final View zoneView, AvatarData data) {
        final ImageView expressionAuraImageView = (ImageView) zoneView.findViewById(R.id.avatar_aura);
        expressionAuraImageView.setImageDrawable(null);

        // Translation and scale are reset first because a view reused by another character would
        // keep old values.
        if (auraMap.containsKey(data.getExpression())) {
            expressionAuraImageView.setImageResource(auraMap.get(data.getExpression()));
            expressionAuraImageView.setTranslationY(0);
            expressionAuraImageView.setTranslationX(0);
            expressionAuraImageView.setScaleX(1.0f);
            expressionAuraImageView.setScaleY(1.0f);
            RectF auraRect = activity.getAvatarRect(data.getName());
            if (auraRect != null) {
                if (isFullBodyCharacters()) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) zoneView.getLayoutParams();
                    // Full-body aura box from the view height: for a 1000 px height and bottom
                    // 0.5, width is 750 then 375 and height 500, truncated to int at each step.
                    int auraWidth =  params.height;
                    int auraHeight = params.height;
                    auraWidth *= 0.75f;
                    auraWidth *= auraRect.bottom;
                    auraHeight *= auraRect.bottom;

                    expressionAuraImageView.setTranslationY(-auraRect.top * auraHeight);
                    expressionAuraImageView.setTranslationX(-auraRect.left * auraWidth);
                    float scale = (float)params.width/(float)auraWidth;
                    expressionAuraImageView.setScaleY(scale);

                    RelativeLayout.LayoutParams auraParams = (RelativeLayout.LayoutParams) expressionAuraImageView.getLayoutParams();
                    auraParams.width  = auraWidth;
                    auraParams.height = (int)auraHeight;
                    expressionAuraImageView.setLayoutParams(auraParams);
                } else {
                    // Regular mode uses the view's current laid-out size, which is zero before its
                    // first layout.
                    int auraWidth = zoneView.getWidth();
                    int auraHeight = zoneView.getHeight();

                    expressionAuraImageView.setTranslationY(-auraRect.top * auraHeight);
                    expressionAuraImageView.setTranslationX(-auraRect.left * auraWidth);
                    expressionAuraImageView.setScaleX(auraRect.bottom);
                    expressionAuraImageView.setScaleY(auraRect.bottom);
                }
            }
        }
    }

    /**
     * Hides the base body while a full-body expression image is shown, and shows it again
     * otherwise.
     */
    private void updateFullBodyExpressionState(View zoneView, AvatarData data) {
        if (zoneView == null || data == null) return;

        ImageView body = (ImageView) zoneView.findViewById(R.id.avatar_background);
        if (body != null) {
            if (data.isFullBodyExpression())
                body.setVisibility(View.INVISIBLE);
            else
                body.setVisibility(View.VISIBLE);
        }
    }

    private void hideOutfit(View zoneView) {
        ImageView imageView = (ImageView)zoneView.findViewById(R.id.avatar_outfit);
        imageView.setVisibility(View.GONE);
    }

    private void showOutfit(View zoneView) {
        ImageView imageView = (ImageView)zoneView.findViewById(R.id.avatar_outfit);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads characters/<name>/accessories/<outfit>.png. A missing file clears the layer; a changed
     * outfit cross-fades over 200 ms; the first outfit in a view waits for the next pre-draw
     * before showing.
     */
    private void updateOutfit(final bfgActivity activity, final View zoneView, AvatarData data, float scaleFactor) {
    	final ImageView imageView = (ImageView) zoneView.findViewById(R.id.avatar_outfit);
        Object previousTag = imageView.getTag();
        Drawable previousDrawable = imageView.getDrawable();

        String expressionFilename = "characters/" + data.getName() + "/accessories/" + data.getOutfit();
        final Drawable d = DialogUtil.getInstance().getDrawableFromAssets(expressionFilename + ".png", activity);

        if( d == null)
        {
            imageView.setImageDrawable(null);
        }else
        {
            imageView.setTag(data.getOutfit());

            if (isFullBodyCharacters()) {
                float width = d.getIntrinsicWidth();
                float height = d.getIntrinsicHeight();
                float aspectRatio = width/height;

                width *= scaleFactor;
                height = (width / aspectRatio);

                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = (int)(activity.getResources().getDisplayMetrics().density * width);
                params.height = (int)(activity.getResources().getDisplayMetrics().density * height);
                imageView.setLayoutParams(params);
            }

            // A cross-fade needs a previous outfit tag that differs and a previous drawable; any
            // other case sets the image directly.
            if( previousTag != null && !data.getOutfit().equals(previousTag) && previousDrawable != null)
            {
                TransitionDrawable td = new TransitionDrawable(new Drawable[] { previousDrawable, d });
                td.setCrossFadeEnabled(true);

                imageView.setImageDrawable(td);
                td.startTransition(200);
            }else {
                if( previousDrawable == null )
                {
                    hideOutfit(zoneView);

                    ViewTreeObserver vto = imageView.getViewTreeObserver();
                    vto.addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                                    showOutfit(zoneView);

                                    return false;
                                }
                            });
                }
                imageView.setImageDrawable(d);
            }
        }
    }

    /**
     * Fades only a visible view so repeated calls do not stack transitions; the hidden flag is set
     * either way.
     */
    private void hideAvatar( View zoneView, AvatarData data ) {
        if( zoneView.getVisibility() == View.VISIBLE ) {
            AvatarTransition transition = new AvatarTransition(zoneView);
            runningTransitions.add(transition);

            transition.fadeOutOnly(zoneView);
        }
        data.setHidden(true);
    }

    /**
     * Fades in only a view that is not yet visible, then clears the hidden flag.
     */
    private void showAvatar( View zoneView, AvatarData data ) {
        if( zoneView.getVisibility() != View.VISIBLE  ){
            AvatarTransition transition = new AvatarTransition(zoneView);
            runningTransitions.add(transition);

            transition.fadeInOnly(zoneView);
        }

        data.setHidden(false);
    }

    /**
     * Applies position and scale at once, so a newly arriving zone starts its fade already in
     * place.
     */
    private void setZoneViewPositioning(View zoneView, float finalX, float finalY, float finalScaleX, float finalScaleY) {
        zoneView.setTranslationX(finalX);
        zoneView.setTranslationY(finalY);
        zoneView.setScaleX(finalScaleX);
        zoneView.setScaleY(finalScaleY);
    }

    /**
     * Animates translation and scale together over ANIMATION_DURATION from the view's current
     * values.
     */
    private void moveZoneView(View zoneView, float finalX, float finalY, float finalScaleX, float finalScaleY) {
        ObjectAnimator finalXAnim = ObjectAnimator.ofFloat(zoneView, "translationX", finalX);
		finalXAnim.setDuration(ANIMATION_DURATION);

        ObjectAnimator finalYAnim = ObjectAnimator.ofFloat(zoneView, "translationY", finalY);
		finalYAnim.setDuration(ANIMATION_DURATION);

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(zoneView, "scaleX", finalScaleX);
		scaleXAnim.setDuration(ANIMATION_DURATION);

        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(zoneView, "scaleY", finalScaleY);
		scaleYAnim.setDuration(ANIMATION_DURATION);

        final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(finalXAnim).with(finalYAnim).with(scaleXAnim).with(scaleYAnim);

        // The listener writes the final values when the set ends.
        animatorSet.addListener(new ZoneViewAnimatorListener(zoneView, finalX, finalY, finalScaleX, finalScaleY));
		animatorSet.start();
    }

    /**
     * Posts AVATARS_FINISHED_UPDATING with no object.
     */
    private void sendAvatarsFinishedEvent() {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if( nc != null )
        {
            nc.postNotification(NSNotification.notificationWithName("AVATARS_FINISHED_UPDATING", null), 0);
        }
    }

    /**
     * Holds a zone view's target translation and scale so onAnimationEnd can set them directly.
     */
    private class ZoneViewAnimatorListener implements Animator.AnimatorListener {
		View zoneView;
		float finalX;
		float finalY;
		float finalScaleX;
		float finalScaleY;

		public ZoneViewAnimatorListener(View zoneView, float finalX, float finalY, float finalScaleX, float finalScaleY) {
			this.zoneView = zoneView;
			this.finalX = finalX;
			this.finalY = finalY;
			this.finalScaleX = finalScaleX;
			this.finalScaleY = finalScaleY;
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			zoneView.setTranslationX(finalX);
			zoneView.setTranslationY(finalY);
			zoneView.setScaleX(finalScaleX);
			zoneView.setScaleY(finalScaleY);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}

    /**
     * Animates a MULTIPLY tint on the base, expression and outfit layers over 250 ms, from the
     * base layer's current tint to the depth colour. Starting from the current tint keeps depth
     * changes smooth; with no tint yet the start is opaque white, which leaves colours unchanged.
     */
    private void animateTint(View zoneView, int colorTo) {
        final ImageView imageView = (ImageView) zoneView.findViewById(R.id.avatar_background);
        final ImageView expression = (ImageView) zoneView.findViewById(R.id.avatar_expression);
        final ImageView outfit = (ImageView) zoneView.findViewById(R.id.avatar_outfit);

        ColorStateList list = ImageViewCompat.getImageTintList(imageView);
        int i = (list == null) ? Color.argb(255, 255, 255, 255) : list.getDefaultColor();

         ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), i, colorTo);
        colorAnimation.setDuration(250);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Mode and tint list are set on every frame for all three layers so they darken
                // together.
                ImageViewCompat.setImageTintMode(imageView, PorterDuff.Mode.MULTIPLY);
                ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf((Integer) animator.getAnimatedValue()));

                ImageViewCompat.setImageTintMode(expression, PorterDuff.Mode.MULTIPLY);
                ImageViewCompat.setImageTintList(expression, ColorStateList.valueOf((Integer) animator.getAnimatedValue()));

                ImageViewCompat.setImageTintMode(outfit, PorterDuff.Mode.MULTIPLY);
                ImageViewCompat.setImageTintList(outfit, ColorStateList.valueOf((Integer) animator.getAnimatedValue()));
            }

        });
        colorAnimation.start();
    }

    /**
     * Resizes an image view to its drawable's intrinsic size times scaleFactor, converted from dp
     * with density; does nothing when the view has no drawable.
     */
    private void updateImageViewScaling(ImageView imageView, float scaleFactor, float density) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            float aspectRatio = width/height;

            width *= scaleFactor;
            height = (width / aspectRatio);

            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = (int)(width * density);
            params.height = (int)(height * density);
            imageView.setLayoutParams(params);
        }
    }

    /**
     * Registers the transition before starting it so areTransitionsRunning stays true until its
     * end notification.
     */
    private void fadeInZone(AvatarZone zone, View zoneView, bfgActivity activity, float zonePos) {
        AvatarTransition transition = new AvatarTransition(zoneView);
        runningTransitions.add(transition);

        transition.fadeIn(activity, zoneView, zone, zonePos);
    }

    /**
     * Fades in an existing zone view where it already stands, using its current translationX as
     * the position.
     */
    private void fadeInZone(AvatarZone zone, ViewGroup avatarContainer, bfgActivity activity, String zoneName) {
        View zoneView = avatarContainer.findViewWithTag(zoneName);
        if( zoneView != null )
        {
						AvatarData data = getAvatarDataByName(zone.getAvatar());
						if( data != null )
						{
								if( !data.isHidden() )
								{
									  fadeInZone(zone, zoneView, activity, zoneView.getTranslationX());
								}else
								{
									  zoneView.setVisibility(View.INVISIBLE);
								}
						}
        }
    }

    /**
     * Does nothing when the zone has no view in the container.
     */
    private void fadeOutZone(AvatarZone zone, ViewGroup avatarContainer, bfgActivity activity, String zoneName) {
        View zoneView = avatarContainer.findViewWithTag(zoneName);
        if( zoneView != null )
        {
            AvatarTransition transition = new AvatarTransition(zoneView);
            runningTransitions.add(transition);

            transition.fadeOut(activity, zoneView, zone);
        }
    }

    /**
     * Transition built from the outgoing and incoming names; it runs on the zone's existing view.
     */
    private void swapZone(AvatarZone zone, View zoneView, bfgActivity activity, String poppedAvatar) {
        AvatarTransition transition = new AvatarTransition(poppedAvatar, zone.getAvatar());
        runningTransitions.add(transition);

        transition.swap(activity, zoneView, zone, 0);
    }

    /**
     * The notification's object is the finished AvatarTransition. TRANSITIONS_ENDED is posted
     * after every finished transition, so listeners should check areTransitionsRunning.
     */
    public void onAvatarTransitionFinished(NSNotification notification) {
        Object item = notification.getObject();
        if( item != null )
        {
            AvatarTransition transition = (AvatarTransition)item;
            runningTransitions.remove(transition);
        }

        checkIfTransitionsFinished();
    }

    /**
     * Expects a JSONObject with swap_source and swap_target; any error while reading or swapping
     * is ignored.
     */
    public void onSwapAvatar(NSNotification notification) {
        Object item = notification.getObject();
        if( item != null )
        {
            JSONObject swapData = (JSONObject)item;
            try {
                String swapSource = swapData.getString("swap_source");
                String swapTarget = swapData.getString("swap_target");

                swapAvatars(swapTarget, swapSource);
            }catch( Exception e )
            {

            }
        }
    }

    /**
     * The source character takes over the target's zone; if the target has no zone, the source's
     * own zone is used, and if neither has one nothing changes. The stack and depths are not
     * touched.
     */
    private void swapAvatars(String target, String source) {
        AvatarData targetData = getAvatarData(target);
        AvatarData sourceData = getAvatarData(source);

        if( targetData != null )
        {
            AvatarZone availableZone = getAvatarZoneForAvatar(targetData.getName());
            if( availableZone == null )
            {
                availableZone = getAvatarZoneForAvatar(sourceData.getName());
                if( availableZone == null )
                {
                    return;
                }
            }

            availableZone.setAvatar(sourceData.getName());
        }
    }

    /**
     * Posts TRANSITIONS_ENDED with no object.
     */
    private void checkIfTransitionsFinished() {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if( nc != null )
        {
            nc.postNotification(NSNotification.notificationWithName("TRANSITIONS_ENDED", null), 0);
        }
    }

    public boolean areTransitionsRunning() {
        return !runningTransitions.isEmpty();
    }

    /**
     * Reads the engine variable "avatar_states", overlays the current display state of every known
     * avatar, stores the result for getAvatarState and returns it. Avatars missing from the engine
     * copy are added, and entries for names not in avatarMap are kept.
     */
    public JSONObject getAvatarStates(Context context) {
        avatarStates = (JSONObject) EngineManager.getInstance(context).getVariable("avatar_states");
        if( avatarStates == null )
        {
            avatarStates = new JSONObject();
        }

        try {
            Iterator it = avatarMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                AvatarData avatar = (AvatarData)pair.getValue();
                if( avatar != null )
                {
                    avatarStates.put(avatar.getName(), avatar.getDisplayState());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return avatarStates;
    }


    /**
     * Returns null when no states are loaded or the name has no entry; the JSONException from a
     * missing key is swallowed.
     */
    private String getAvatarState(String avatar) {
        String result = null;

        try {
            if( avatarStates != null )
            {
                result = avatarStates.getString(avatar);
            }
        }catch(JSONException error)
        {

        }

        return result;
    }

    /**
     * Stature comes from the character's entry in the helper's "character_sizing" object, else
     * from the helper's "default" entry. Any failure, including a missing sizing object or stature
     * key, returns 0.95.
     */
    public double getCharacterSizing(String avatar) {
        GraphicStoryAnimationHelper characterSizingMap = GraphicStoryAnimationHelper.getInstance();
        JSONObject characterSizingObj = characterSizingMap.get("character_sizing");

        double result = 0.95;

        try {
            JSONObject characterSize = characterSizingObj.optJSONObject(avatar);
            if( characterSize == null )
            {
                characterSize = characterSizingMap.get("default");
            }
            if( characterSize != null )
            {
                result = characterSize.getDouble("stature");
            }
        }
        catch( Exception e )
        {
        }

        return result;
    }

    /**
     * Unlike resetAvatars, also empties the stack, so depths start fresh on the next push.
     */
    public void clearZones() {
        avatarStack.clear();
        zone1.clear();
        zone2.clear();
        zone3.clear();

    }
}
