/*
 * Drives one story character's on-screen figure. It inflates a layered view (base image, head
 * expression, outfit accessory, aura icon and a blink overlay added later), loads PNGs from assets
 * under characters/<name>/ through DialogUtil, and swaps them in with fade-ins or cross-fades.
 * updateAvatar, updateExpression and updateOutfit return early until initialize has set
 * initialized, and the expression and outfit setters feed into them. An AvatarManager, held
 * weakly, places the avatar by calling animateNew with a depth position 0–2; updateState turns
 * that position into a state constant, and the getTranslate/getScale helpers turn position, side
 * and avatar count into pixel offsets and scales. The fade helpers share fadeOutAnimator and the
 * isHidden/isFadedIn flags so that a fade-in can cancel a pending fade-out-and-remove, and the
 * inner BlinkAnimation plays a blink after a random 3–15 second timer and re-arms it while the
 * expression is null or default.
 */
package com.tordazo.lifelinebase.model;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.dialogs.DialogUtil;
import com.tordazo.lifelineengine.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Class representation of an avatar appearing in a story. Receives commands
 * from its parent AvatarManager.
 */
class Avatar {
    // holds the "STATE" variables usually used for the avatar
    // representation such as position on the screen and
    // reference to the View that represents the avatar
    private String name;
    /**
     * Current expression key: "hidden" hides the avatar, "default" or null shows only the base
     * image and allows blinking, and any other key names a PNG under states/ or a full-body image.
     */
    private String expression;
    /**
     * Accessory image name under characters/<name>/accessories/; while null, the outfit layer is
     * left untouched.
     */
    private String outfit;
    /**
     * Root of the inflated avatar_layout; it is null until initialize runs and again after
     * deallocate, which is why most animation paths check it.
     */
    private View avatarView;
    private final Activity context;
    /**
     * Kept in step with the window by the attach-state listener registered in initialize.
     */
    private boolean attachedToWindow = false;

    /**
     * Starts from the saved display string, then lets non-null arguments override it. For
     * prevState "bob:joy:hat" the split gives expression "joy" and outfit "hat"; for "bob::hat"
     * the empty middle piece leaves expression null. Views are built here only when initialize is
     * true; otherwise initialize must be called before any image update has an effect.
     */
    public Avatar(String name, String prevState, String expression, String outfit, Activity context, boolean initialize, AvatarManager manager) {
        this.avatarManagerWeakReference = new WeakReference<AvatarManager>(manager);
        this.name = name;
        this.expression = null;
        this.outfit = null;
        if (prevState != null) {
            String[] pieces = prevState.split(":");
            if (pieces.length >= 2 && !pieces[1].equals(""))
                this.expression = pieces[1];
            if (pieces.length >= 3)
                this.outfit = pieces[2];
        }
        // Explicit arguments win over the values parsed from prevState.
        if (expression != null) {
            this.expression = expression;
        }
        if (outfit != null) {
            this.outfit = outfit;
        }
        this.context = context;
        if (initialize) {
            initialize();
        }
    }

    private static final String TAG = "Avatar";

    /**
     * STATE_DEFAULT is the starting value and what pop resets to, while updateState only ever
     * assigns the six side-specific values below it.
     */
    private static final int STATE_DEFAULT = 0; // assumed to be on the left of center
    private static final int STATE_FOREGROUND_LEFT = 1;
    private static final int STATE_FOREGROUND_RIGHT = 2;
    private static final int STATE_BACKGROUND_LEFT = 3;
    private static final int STATE_BACKGROUND_RIGHT = 4;
    private static final int STATE_BACKGROUND_DEEP_LEFT = 5;
    private static final int STATE_BACKGROUND_DEEP_RIGHT = 6;
    public static final int STATE_POP = 7; // pops avatar from stack

    static final float BACKGROUND_SCALE = 0.85f;
    static final float BACKGROUND_TRANSLATE = 250.0f;
    static final float BACKGROUND_TRANSLATE_Y = 250.0f;
    static final float BACKGROUND_DEEP_SCALE = 0.8f;
    static final float BACKGROUND_DEEP_TRANSLATE = BACKGROUND_TRANSLATE * 0.2f;
    static final float BACKGROUND_DEEP_TRANSLATE_Y = 250.0f;
    /**
     * Fractions of the screen's pixel width (X) or height (Y), plus scale factors, for depth
     * positions 1 and 2; the PRIMARY values shift the front avatar when two or three avatars share
     * the scene.
     */
    private static final float SECOND_CHARACTER_SCALE = 0.88f;
    private static final float SECOND_CHARACTER_X = -0.08f;
    private static final float SECOND_CHARACTER_Y = 0.02f;
    private static final float THIRD_CHARACTER_SCALE = 0.72f;
    private static final float THIRD_CHARACTER_X = 0.025f;
    private static final float PRIMARY_CHARACTER_TWO_X = -0.08f;
    private static final float PRIMARY_CHARACTER_THREE_X = -0.16f;
    private static final float THIRD_CHARACTER_Y = 0.04f;

    static final float SECOND_CHARACTER_TINT = 0.3f;
    static final float THIRD_CHARACTER_TINT = 0.5f;

    /**
     * One of the STATE_ constants; it drives isInForeground, isOnLeftSide and getPosFromState.
     */
    private int state = STATE_DEFAULT;

    // Other misc variables used
    private WeakReference<AvatarManager> avatarManagerWeakReference = null;

    /**
     * Set by hideAvatar and cleared by showAvatar; while true, animateNew snaps straight to the
     * final placement and fadeInAvatar only notifies the manager.
     */
    private boolean isHidden = false;
    /**
     * Only toggled by push and pop, and read through isPushed.
     */
    private boolean pushed = false;
    private boolean initialized = false; // don't update views until initialized
    /**
     * Tracks the last add or remove request rather than the actual parent: addAvatarView sets it
     * even when the view already has a parent.
     */
    private boolean inScene = true; // true if avatarView has been added to scene layout

    /**
     * Fractions used by updateExpressionAura: left and top are multiplied by the view's width and
     * height to give a negative offset, and bottom is reused as the uniform aura scale.
     */
    private RectF auraRect = null; // holds data for the aura overlay

    /**
     * Chooses the side: false mirrors the view with a negative scaleX and flips both the X offsets
     * and the slide direction of fades.
     */
    private boolean isLeft = false;
    /**
     * Set true by fade-ins and false by fade-outs; read through isFadedIn.
     */
    private boolean isFadedIn = false;
    private static final long FADE_ANIMATION_DURATION = 400L;
    /**
     * Slide distance in dp for fades; it is multiplied by display density, so 50 becomes 100 px at
     * density 2.
     */
    private static final long FADE_IN_TRANSLATION = 50;

    private static final long ANIMATION_DURATION = 400L;

    // blink handling -- this handles the automatic blink animation of the
    // avatar
    private BlinkAnimation blinkAnimation;
    /**
     * Reset on each visible expression change, so the blink image is looked up again.
     */
    private boolean blinkNotFound = false; // if true, this avatar doesn't blink so do nothing
    private boolean isFullBodyExpression = false; // if true, we are displaying a full body image not just the head

    // handles the fadeOutThenRemove to avoid some glitches
    private boolean addedToParent = false;
    /**
     * The running fadeOutThenRemove set, kept so fadeInAvatar can cancel it; it is cleared when
     * that set ends.
     */
    private AnimatorSet fadeOutAnimator = null;

    // this map holds the aura icon for each expression
    private static Map<String, Integer> createAuraMap() {
        // Several keys share one drawable ("sad"/"sadness", "concern"/"worry"); an expression
        // without an entry gets no aura update.
        Map<String, Integer> myMap = new HashMap<String, Integer>();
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
     * Each Avatar builds its own copy of the map when it is constructed.
     */
    private final Map<String, Integer> auraMap = Avatar.createAuraMap();

    /**
     * Identity is the name alone, so two avatars with the same name compare equal whatever their
     * expression, outfit or state; hashCode matches this by hashing only the name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Avatar avatar = (Avatar) o;
        return !(name != null ? !name.equals(avatar.name) : avatar.name != null);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    /**
     * Builds the view and loads images. initialized must be set before the update calls, because
     * each of them returns early while it is false. The blink helper is created last, so the
     * tryToBlink inside updateExpression does nothing during setup and the call at the end starts
     * the timer.
     */
    public void initialize() {
        avatarView = View.inflate(context, R.layout.avatar_layout, null);
        avatarView.setTag(name);

        // detect when this view is added or removed from the window and update a flag
        avatarView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                Log.d(TAG, "Avatar " + name + " has been attached to window");
                attachedToWindow = true;
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                Log.d(TAG, "Avatar " + name + " has been detached from window");
                attachedToWindow = false;
            }
        });

        ViewTreeObserver vto = avatarView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // before the first layout getHeight and getWidth return 0, so the
                // aura image can't be scaled properly; update it once layout is done
                if (avatarView != null) {
                    // Removing the listener first keeps later layout passes from re-running the
                    // aura update.
                    avatarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateExpressionAura();
                }
            }
        });

        initialized = true;

        // A hidden avatar starts at alpha 0 before any image is loaded.
        if (expression != null && expression.equals("hidden"))
            setAlpha(0.0f);

        updateAvatar();
        updateOutfit();
        updateExpression();

        blinkAnimation = new BlinkAnimation(this);
        tryToBlink();
    }

    /**
     * Drops the three layer drawables and the view reference; getAvatarView then returns null and
     * the null-checked paths do nothing. The view is not taken out of its parent here, and a
     * removeAvatarView after this call finds no view and does nothing, so detach first.
     */
    public void deallocate() {
        if (avatarView != null) {
            ImageView imageView = (ImageView)avatarView.findViewById(R.id.avatar_image);
            if (imageView != null)
                imageView.setImageDrawable(null);
            imageView = (ImageView)avatarView.findViewById(R.id.avatar_expression);
            if (imageView != null)
                imageView.setImageDrawable(null);
            imageView = (ImageView)avatarView.findViewById(R.id.avatar_outfit);
            if (imageView != null)
                imageView.setImageDrawable(null);
            if (avatarView != null)
                avatarView = null;
        }
    }

    private void updateAvatar() {
        updateAvatar(null);
    }

    /**
     * Loads characters/<name>/<imageName>.png, or characters/<name>/<name>.png when imageName is
     * null; for name "bob" and imageName "joy" that is characters/bob/joy.png. A null drawable
     * leaves the current image as it is. The first image fades in unless the expression is
     * "hidden", and later images cross-fade from the current one in 200 ms.
     */
    private void updateAvatar(String imageName) {
        assert (name != null);

        if (!initialized) {
            return;
        }

        final ImageView imageView = (ImageView)avatarView.findViewById(R.id.avatar_image);

        // intercept "system" and emulate a blank character
        if (name.equals("system")) {
            imageView.setImageDrawable(null);
            fadeOutImage(imageView);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Screen size, passed through Utils.convertPixelsToDp, is handed to
            // getDrawableFromAssets along with the path.
            int windowHeight = (int)Utils.convertPixelsToDp(metrics.heightPixels, context);
            int windowWidth = (int)Utils.convertPixelsToDp(metrics.widthPixels, context);
            String avatarFilename;
            if (imageName != null)
                avatarFilename = imageName;
            else
                avatarFilename = name;
            avatarFilename = "characters/" + name + "/" + avatarFilename;

            Drawable d = DialogUtil.getInstance().getDrawableFromAssets(avatarFilename + ".png", context, windowWidth, windowHeight);
            if (d != null) {
                // we have an update on the character -- swap it in
                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                // An empty view has nothing to cross-fade from, so the image is set directly and
                // faded in.
                if (imageView.getDrawable() == null) {
                    imageView.setImageDrawable(d);

                    if (expression == null || !expression.equals("hidden"))
                        imageView.startAnimation(fadeIn);

                } else {
                    // add a cross fade transition
                    Drawable currentDrawable = imageView.getDrawable();
                    // The current drawable may itself be an earlier TransitionDrawable; only its
                    // final layer is kept, so repeated swaps never nest transitions.
                    if (currentDrawable instanceof TransitionDrawable)
                        currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
                    // With cross-fade enabled, the old layer fades out while the new one fades in,
                    // instead of the new one being drawn over an opaque old one.
                    final TransitionDrawable td = new TransitionDrawable(new Drawable[] {currentDrawable, d});
                    td.setCrossFadeEnabled(true);
                    imageView.setImageDrawable(td);
                    td.startTransition(200);
                }
            }
        }
    }

    // new expression has been set, update the view
    private void updateExpression() {
        // Applies the current expression. "hidden" only hides the avatar; any other value shows it
        // and then tries two lookups: characters/<name>/states/<expr>.png as a head overlay, then
        // characters/<name>/<expr>.png as a full-body image that replaces the base layer.
        // wasFullBody records whether the previous expression replaced the base image, so that
        // image can be restored.
        boolean wasFullBody;

        if (!initialized)
            return;

        if (expression == null)
            return;

        final ImageView expressionImageView = (ImageView)avatarView.findViewById(R.id.avatar_expression);
        ImageView expressionAuraImageView;

        if (expression.equals("hidden")) {
            hideAvatar();
        } else {
            showAvatar();

            // Clearing the flag lets the blink image be looked up again; tryToBlink only starts
            // the timer for null or default expressions, so other expressions do not blink.
            blinkNotFound = false;
            tryToBlink();

            wasFullBody = this.isFullBodyExpression;

            // handle the special case of "default" and no expression -- easy
            if (expression.equals("default") || name.equals("system")) {
                fadeOutImage(expressionImageView);
                expressionAuraImageView = (ImageView)avatarView.findViewById(R.id.avatar_aura);
                fadeOutImage(expressionAuraImageView);
                if (wasFullBody)
                    updateAvatar();
            } else {
                // search for and load the new expression
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int windowHeight = (int)Utils.convertPixelsToDp(metrics.heightPixels, context);
                int windowWidth = (int)Utils.convertPixelsToDp(metrics.widthPixels, context);

                String expressionFilename = ("characters/" + name + "/states/") + expression;
                Drawable d = DialogUtil.getInstance().getDrawableFromAssets(expressionFilename + ".png", context, windowWidth, windowHeight);
                // Assume a head overlay until the full-body lookup below succeeds.
                this.isFullBodyExpression = false;

                if (d == null) {
                    // check and see if we have a full body version of the expressions
                    expressionFilename = ("characters/" + name + "/") + expression;
                    d = DialogUtil.getInstance().getDrawableFromAssets(expressionFilename + ".png", context, windowWidth, windowHeight);
                    // Full-body path: the head layer is cleared, the base layer takes the
                    // expression image, and the method returns before the head-overlay handling
                    // below. For expression "joy" on "bob", characters/bob/joy.png becomes the
                    // base image.
                    if (d != null) {
                        this.isFullBodyExpression = true;
                        fadeOutImage(expressionImageView); // clear the head expression
                        updateAvatar(expression); // swap the image in
                        updateExpressionAura();
                        return;
                    }
                }

                // Moving from a full-body expression to a head overlay puts the normal base image
                // back first.
                if (wasFullBody)
                    updateAvatar();

                if (d != null) {
                    // we have an update on the character -- swap it in
                    Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    ImageView imageView;
                    if (expressionImageView == null && avatarView != null) {
                        imageView = (ImageView)avatarView.findViewById(R.id.avatar_expression);
                    } else {
                        imageView = expressionImageView;
                    }

                    if (imageView != null) {
                        if (imageView.getDrawable() == null) {
                            imageView.setImageDrawable(d);
                            imageView.startAnimation(fadeIn);
                        } else {
                            // add a cross fade transition
                            Drawable currentDrawable = imageView.getDrawable();
                            if (currentDrawable instanceof TransitionDrawable)
                                currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
                            final TransitionDrawable td = new TransitionDrawable(new Drawable[] {currentDrawable, d});
                            td.setCrossFadeEnabled(true);
                            imageView.setImageDrawable(td);
                            td.startTransition(200);
                        }
                    }
                } else {
                    // Neither image exists, so the head layer is faded out and the base image
                    // stays.
                    fadeOutImage(expressionImageView);
                }

                // The aura is refreshed for every visible non-default expression, whether or not
                // an overlay image was found.
                updateExpressionAura();
            }

        }
    }

    /**
     * Shows the aura icon for the expression when auraMap has one; any other expression leaves the
     * aura layer as it is. Translation and scale are reset before each change; then, once auraRect
     * is set, the aura is moved onto the head. For example, top 0.1 on an 800 px tall view shifts
     * it up 80 px, and bottom 1.2 scales it by 1.2. Width and height are 0 before layout, so
     * initialize's layout listener calls this again.
     */
    private void updateExpressionAura() {
        if (expression == null || expression.equals(""))
            return;

        Integer auraResID = auraMap.get(expression);
        if (auraResID != null) {
            ImageView expressionAuraImageView = (ImageView)avatarView.findViewById(R.id.avatar_aura);
            Drawable d = context.getResources().getDrawable(auraResID);

            Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            ImageView imageView;
            if (expressionAuraImageView == null && avatarView != null) {
                imageView = (ImageView)avatarView.findViewById(R.id.avatar_aura);
            } else {
                imageView = expressionAuraImageView;
            }

            if (imageView != null) {
                imageView.setTranslationY(0.0f);
                imageView.setTranslationX(0.0f);
                imageView.setScaleX(1.0f);
                imageView.setScaleY(1.0f);
                if (imageView.getDrawable() == null) {
                    imageView.setImageDrawable(d);
                    imageView.startAnimation(fadeIn);
                } else {
                    // add a cross fade transition
                    Drawable currentDrawable = imageView.getDrawable();
                    if (currentDrawable instanceof TransitionDrawable)
                        currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
                    final TransitionDrawable td = new TransitionDrawable(new Drawable[] {currentDrawable, d});
                    td.setCrossFadeEnabled(true);
                    imageView.setImageDrawable(td);
                    // The aura cross-fade runs 500 ms, against the 200 ms used for the other
                    // layers.
                    td.startTransition(500);
                }
                // if we have sized the view, translate the aura image to match the character's head
                if (auraRect != null) {
                    int characterWidth = avatarView.getWidth();
                    int characterHeight = avatarView.getHeight();

                    imageView.setTranslationY(-auraRect.top * characterHeight);
                    imageView.setTranslationX(-auraRect.left * characterWidth);
                    imageView.setScaleX(auraRect.bottom);
                    imageView.setScaleY(auraRect.bottom);
                }
            }
        }
    }

    /**
     * Loads characters/<name>/accessories/<outfit>.png into the outfit layer; a missing image
     * fades the layer out, and a "system" avatar never shows an outfit. The first image fades in
     * with the platform fade_in animation, and later ones cross-fade over 200 ms.
     */
    private void updateOutfit() {
        if (!initialized || outfit == null)
            return;

        final ImageView imageView = (ImageView)avatarView.findViewById(R.id.avatar_outfit);

        // intercept "system" and emulate a blank character
        if (name.equals("system")) {
            fadeOutImage(imageView);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int windowHeight = (int)Utils.convertPixelsToDp(metrics.heightPixels, context);
            int windowWidth = (int)Utils.convertPixelsToDp(metrics.widthPixels, context);

            String expressionFilename = ("characters/" + name + "/accessories/") + outfit;
            Drawable d = DialogUtil.getInstance().getDrawableFromAssets(expressionFilename + ".png", context, windowWidth, windowHeight);
            if (d != null) {
                // we have an update on the character -- swap it in
                if (imageView.getDrawable() == null) {
                    Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                    imageView.setImageDrawable(d);
                    imageView.startAnimation(fadeIn);
                } else {
                    // add a cross fade transition
                    Drawable currentDrawable = imageView.getDrawable();
                    final TransitionDrawable td = new TransitionDrawable(new Drawable[] {currentDrawable, d});
                    td.setCrossFadeEnabled(true);
                    imageView.setImageDrawable(td);
                    td.startTransition(200);
                }
            } else {
                fadeOutImage(imageView);
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Only the field changes; no image is reloaded. equals and hashCode change with the name, so
     * an avatar held in a hash-based collection must be taken out before it is renamed.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Null is ignored and an unchanged value returns early, so repeated calls do no work.
     * Otherwise the previous expression's states/ path is passed to DialogUtil.clearDrawable
     * before the new value is applied and shown.
     */
    public void setExpression(String expression) {
        if (expression != null) {
            if (this.expression != null) {
                if (this.expression.equals(expression))
                    return; // already matches

                // free the cached image
                String expressionFilename = ("characters/" + this.name + "/states/") + this.expression;
                DialogUtil.getInstance().clearDrawable(expressionFilename);
            }
            this.expression = expression;
            updateExpression();
        }
    }

    public String getOutfit() {
        return outfit;
    }

    /**
     * Follows the same pattern as setExpression, using the accessories/ path.
     */
    public void setOutfit(String outfit) {
        if (outfit != null) {
            if (this.outfit != null) {
                if (this.outfit.equals(outfit))
                    return; // already matches

                // free the cached image
                String expressionFilename = ("characters/" + this.name + "/accessories/") + this.outfit;
                DialogUtil.getInstance().clearDrawable(expressionFilename);
            }
            this.outfit = outfit;
            updateOutfit();
        }
    }

    public View getAvatarView() {
        return avatarView;
    }

    /**
     * Adds the view only when it exists, has no parent and addedToParent is clear, so repeated
     * calls never add it twice; inScene is set even when nothing is added.
     */
    public void addAvatarView(ViewGroup container) {
        inScene = true;

        if (avatarView != null && avatarView.getParent() == null && !addedToParent) {
            container.addView(avatarView);
            addedToParent = true;
        }
    }

    /**
     * Detaches the view from whatever parent currently holds it and clears addedToParent, so a
     * later addAvatarView can add it again.
     */
    public void removeAvatarView() {
        inScene = false;
        if (avatarView != null && avatarView.getParent() != null) {
            ((ViewGroup)avatarView.getParent()).removeView(avatarView);
            addedToParent = false;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Sets the raw state without moving the view; only animateNew applies a placement.
     */
    public void setState(int state) {
        this.state = state;
    }

    public RectF getAuraRect() {
        return auraRect;
    }

    /**
     * Takes effect on the next updateExpressionAura call, not at once.
     */
    public void setAuraRect(RectF auraRect) {
        this.auraRect = auraRect;
    }

    // given a position (0 = front, 1 = second, 2 = third), calculate and return
    // the raw x-translate value based on screen size and
    // whether or not we're left or right of center
    private float getTranslateX(int pos) {
        // pos 0 shifts the front avatar by -0.08 or -0.16 of the width when 2 or 3 avatars are in
        // the scene, and not at all otherwise. pos 1 and 2 use the second and third offsets, and
        // any other pos gives 0. Right-side avatars negate the fraction. Example: with a width of
        // 1080 px, pos 1 on the right side turns -0.08 into 0.08, giving 86.4 px.
        float translationX = 0;
        // calculate translation X to be consistent on all displays
        // by multiplying the display's portrait width
        //
        // For right hand translation, we fit percentage of width onto
        // the screen without partial characters visible

        int numAvatarsInScene = getNumAvatarsInScene();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int windowWidth = metrics.widthPixels;

        // The case labels use STATE_DEFAULT and STATE_FOREGROUND_LEFT only for their values 0 and
        // 1; the argument is a depth position, not a state.
        switch (pos) {
            case STATE_DEFAULT:
                if (numAvatarsInScene == 2)
                    translationX = PRIMARY_CHARACTER_TWO_X; // two characters
                else if (numAvatarsInScene == 3)
                    translationX = PRIMARY_CHARACTER_THREE_X; // three characters
                break;

            case STATE_FOREGROUND_LEFT:
                translationX = SECOND_CHARACTER_X; // second character
                break;

            case 2:
                translationX = THIRD_CHARACTER_X; // third character
                break;
        }

        // if we are right side of screen, flip the translation
        if (!isLeft)
            translationX *= -1;

        return (float) windowWidth * translationX;
    }

    // given a position, calculate and return
    // the raw y-translation value based on screen size
    private float getTranslateY(int pos) {
        // Y offsets depend on neither side nor avatar count: pos 1 moves the avatar down 2% of the
        // pixel height and pos 2 moves it down 4%, so a 2000 px screen gives 40 px and 80 px.
        float translationY = 0;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int windowHeight = metrics.heightPixels;

        switch (pos) {
            case STATE_DEFAULT:
                // nothing to do here
                break;
            case STATE_FOREGROUND_LEFT:
                translationY = SECOND_CHARACTER_Y;
                break;

            case 2:
                translationY = THIRD_CHARACTER_Y;
                break;
            default:
                Log.d(TAG, "Animate to UNKNOWN STATE -- " + name);
                break;
        }

        return (float) windowHeight * translationY;
    }

    /**
     * Right-side avatars get a negative scale that mirrors the view horizontally: pos 0 gives
     * -1.0, pos 1 gives -0.88 and pos 2 gives -0.72. animateNew compares the sign of this value
     * with the current scaleX to detect a change of side.
     */
    private float getScaleX(int pos) {
        float scaleX = 1.0f;
        switch (pos) {
            case STATE_DEFAULT:
                if (!isLeft)
                    scaleX = -1.0f;
                break;
            case STATE_FOREGROUND_LEFT:
                scaleX = SECOND_CHARACTER_SCALE;
                if (!isLeft)
                    scaleX *= -1;
                break;
            case 2:
                scaleX = THIRD_CHARACTER_SCALE;
                if (!isLeft)
                    scaleX *= -1;
                break;
        }

        return scaleX;
    }

    /**
     * Never negative, so only X is mirrored; pos 1 and 2 shrink the avatar to 0.88 and 0.72.
     */
    private float getScaleY(int pos) {
        float scaleY = 1.0f;
        switch (pos) {
            case STATE_DEFAULT:
                // nothing to do here
                break;
            case STATE_FOREGROUND_LEFT:
                scaleY = SECOND_CHARACTER_SCALE;
                break;

            case 2:
                scaleY = THIRD_CHARACTER_SCALE;
                break;
        }

        return scaleY;
    }

    /**
     * Moves the avatar to depth pos on its current side. State is updated first, because
     * getTranslateInAnimation reads the position back from it. With skipTween, or while hidden,
     * the values are set at once. With fadeIn the view is placed, made transparent and slid in.
     * Otherwise a sign change in scaleX means a change of side, so the avatar fades out, snaps to
     * the target and fades back in; with no flip, the four properties animate together over 400
     * ms.
     */
    public void animateNew(boolean skipTween, int pos, boolean fadeIn) {
        if (!initialized)
            return;

        updateState(pos);

        float finalX = getTranslateX(pos);
        float finalY = getTranslateY(pos);
        float finalScaleX = getScaleX(pos);
        float finalScaleY = getScaleY(pos);

        if (avatarView != null) {
            if (skipTween || isHidden()) {
                avatarView.setTranslationX(finalX);
                avatarView.setTranslationY(finalY);
                avatarView.setScaleX(finalScaleX);
                avatarView.setScaleY(finalScaleY);

                // Only foreground avatars are raised, so deeper ones stay behind them in drawing
                // order.
                if (isInForeground())
                    avatarView.bringToFront();
            } else {
                AnimatorSet animatorSet = new AnimatorSet();
                ObjectAnimator finalXAnim, finalYAnim, scaleXAnim, scaleYAnim;

                if (fadeIn) {
                    // slide & fade in
                    avatarView.setTranslationX(finalX);
                    avatarView.setTranslationY(finalY);
                    avatarView.setScaleX(finalScaleX);
                    avatarView.setScaleY(finalScaleY);
                    // Alpha is set to 0 so the set animates from invisible to 1.0;
                    // getTranslateInAnimation then offsets the view and slides it back to the
                    // target X.
                    avatarView.setAlpha(0.0f);
                    AnimatorSet fadeInSet = new AnimatorSet();
                    if (isInForeground()) // bring to front if within front layer
                        avatarView.bringToFront();

                    ObjectAnimator fadeInAnim = getFadeInAnimation();
                    fadeInSet.play(fadeInAnim).with(getTranslateInAnimation());
                    animatorSet.play(fadeInSet);

                    isFadedIn = true;
                } else {
                    // do we need to fade out and in (if we are flipping?)
                    finalXAnim = ObjectAnimator.ofFloat(avatarView, "translationX", finalX).setDuration(ANIMATION_DURATION);
                    finalYAnim = ObjectAnimator.ofFloat(avatarView, "translationY", finalY).setDuration(ANIMATION_DURATION);
                    scaleXAnim = ObjectAnimator.ofFloat(avatarView, "scaleX", finalScaleX).setDuration(ANIMATION_DURATION);
                    scaleYAnim = ObjectAnimator.ofFloat(avatarView, "scaleY", finalScaleY).setDuration(ANIMATION_DURATION);

                    float currentScaleX = avatarView.getScaleX();
                    // The scale signs differ, for example a current 1.0 on the left against a
                    // final -0.88 on the right.
                    if ((currentScaleX > 0 && finalScaleX < 0) || currentScaleX < 0 && finalScaleX > 0) {
                        // We are flipping from one side of the screen to the other
                        AnimatorSet fadeOutSet = new AnimatorSet();
                        ObjectAnimator fadeOutAnim = getFadeOutAnimation();
                        fadeOutSet.play(fadeOutAnim).with(getTranslateOutAnimation());
                        fadeOutSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            // Snapping while the view is invisible hides the jump across the
                            // screen; the cancel path does the same, so the avatar never stays
                            // half-way.
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                if (avatarView != null) {
                                    avatarView.setTranslationX(finalX);
                                    avatarView.setTranslationY(finalY);
                                    avatarView.setScaleX(finalScaleX);
                                    avatarView.setScaleY(finalScaleY);
                                    if (isInForeground())
                                        avatarView.bringToFront();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                if (avatarView != null) {
                                    avatarView.setTranslationX(finalX);
                                    avatarView.setTranslationY(finalY);
                                    avatarView.setScaleX(finalScaleX);
                                    avatarView.setScaleY(finalScaleY);
                                    if (isInForeground())
                                        avatarView.bringToFront();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                        // immediately fade back in
                        AnimatorSet fadeInSet = new AnimatorSet();
                        ObjectAnimator fadeInAnim = getFadeInAnimation();
                        // getTranslateInAnimation moves the view to its offset start as a side
                        // effect. The current X is saved and restored so the fade-out, which has
                        // not started yet, begins from where the avatar really is; the
                        // in-animation then runs from that offset start to finalX.
                        float currentX = avatarView.getTranslationX();
                        ObjectAnimator translateInAnim = getTranslateInAnimation();
                        translateInAnim.setFloatValues(avatarView.getTranslationX(), finalX);
                        avatarView.setTranslationX(currentX);
                        fadeInSet.play(fadeInAnim).with(translateInAnim);
                        // The fade-out, with its snap listener, plays first, and the fade-in
                        // starts when it ends.
                        animatorSet.play(fadeOutSet).before(fadeInSet);
                    } else {
                        // scaling is within the same side
                        if (isInForeground())
                            avatarView.bringToFront();
                        animatorSet.play(finalXAnim).with(finalYAnim).with(scaleXAnim).with(scaleYAnim);
                    }
                }
                animatorSet.start();
            }
        }
    }

    /**
     * Maps a depth pos to a side-specific state: 2 goes to deep background, 1 to background, and 0
     * or any other value to the foreground state. STATE_DEFAULT is never assigned here.
     */
    private void updateState(int pos) {
        if (pos == 2) {
            if (isLeft)
                state = STATE_BACKGROUND_DEEP_LEFT;
            else
                state = STATE_BACKGROUND_DEEP_RIGHT;
        } else if (pos == 1) {
            if (isLeft)
                state = STATE_BACKGROUND_LEFT;
            else
                state = STATE_BACKGROUND_RIGHT;
        } else {
            // just set foreground directly
            if (isLeft)
                state = STATE_FOREGROUND_LEFT;
            else
                state = STATE_FOREGROUND_RIGHT;
        }
    }

    /**
     * Inverse of updateState: the foreground states and STATE_DEFAULT all give 0, so setting pos 1
     * and reading it back returns 1.
     */
    private int getPosFromState() {
        int pos = 0;
        if (state == STATE_BACKGROUND_DEEP_LEFT || state == STATE_BACKGROUND_DEEP_RIGHT)
            pos = 2;
        else if (state == STATE_BACKGROUND_LEFT || state == STATE_BACKGROUND_RIGHT)
            pos = 1;
        return pos;
    }

    /**
     * Marks the avatar as pushed; neither overload touches the view.
     */
    public void push() {
        push(false);
    }

    private void push(boolean skipAnim) {
        pushed = true;
    }

    /**
     * Returns to STATE_DEFAULT, which counts as foreground and as left side; the view keeps its
     * current translation and scale until the next animateNew.
     */
    public void pop() {
        pushed = false;
        state = STATE_DEFAULT;
        Log.d(TAG, "Popping avatar -- " + name);

        // Intentionally leave offsets as is
    }

    /**
     * STATE_DEFAULT counts as foreground, so a new or popped avatar is raised by the bringToFront
     * calls.
     */
    public boolean isInForeground() {
        return state == STATE_DEFAULT || state == STATE_FOREGROUND_LEFT || state == STATE_FOREGROUND_RIGHT;
    }

    public boolean isOnLeftSide() {
        return (state == STATE_DEFAULT || state == STATE_FOREGROUND_LEFT || state == STATE_BACKGROUND_LEFT || state == STATE_BACKGROUND_DEEP_LEFT);
    }

    /**
     * The deep background states are excluded here; isInDeepBackground covers them.
     */
    public boolean isInBackground() {
        return (state == STATE_BACKGROUND_LEFT || state == STATE_BACKGROUND_RIGHT);
    }

    public boolean isInDeepBackground() {
        return (state == STATE_BACKGROUND_DEEP_LEFT || state == STATE_BACKGROUND_DEEP_RIGHT);
    }

    public void bringToFront() {
        if (avatarView != null)
            avatarView.bringToFront();
    }

    /**
     * Fades the avatar in with a slide toward its placement and, when a manager is given, notifies
     * it once the fade ends or is cancelled. While hidden, it skips the animation but still
     * notifies, so a caller waiting on onAvatarFadedIn is not left waiting. Before initialize or
     * after deallocate it returns without notifying.
     */
    public void fadeInAvatar(final AvatarManager manager) {
        if (!initialized || avatarView == null) {
            return;
        }

        if (isHidden()) {
            if (manager != null) {
                manager.onAvatarFadedIn();
            }
            return;
        }

        // kill the fade out animator as we are raising back to front
        isFadedIn = true;
        // Cancelling a pending fadeOutThenRemove sets that set's cancelled flag, so the view is
        // not removed after this fade-in.
        if (fadeOutAnimator != null)
            fadeOutAnimator.cancel();

        // bring this character to the foreground
        avatarView.setAlpha(0.0f);
        if (isInForeground())
            avatarView.bringToFront();

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator fadeInAnimation = getFadeInAnimation();
        animatorSet.play(fadeInAnimation).with(getTranslateInAnimation());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (avatarView != null) {
                    // Forces full opacity in case the set stopped short of 1.
                    avatarView.setAlpha(1);
                }
                if (manager != null) {
                    manager.onAvatarFadedIn();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (avatarView != null) {
                    avatarView.setAlpha(1);
                }
                if (manager != null) {
                    manager.onAvatarFadedIn();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animatorSet.start();
    }

    /**
     * Fades one layer with a view Animation and clears its drawable only when the fade ends; a
     * null view or an empty layer is left alone.
     */
    private void fadeOutImage(final ImageView image) {
        if (image != null && image.getDrawable() != null) {
            Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    image.setImageDrawable(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            image.startAnimation(fadeOut);
        }
    }

    /**
     * Fades and slides the avatar out, then detaches it. The running set is kept in
     * fadeOutAnimator so fadeInAvatar can cancel it; Android calls onAnimationCancel before
     * onAnimationEnd, so the flag set there stops the removal while fadeOutAnimator is still
     * cleared. Before initialize, the view is detached at once.
     */
    public void fadeOutThenRemove() {
        if (!initialized) {
            removeAvatarView();
            return;
        }

        isFadedIn = false;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(getFadeOutAnimation()).with(getTranslateOutAnimation());
        animatorSet.addListener(new Animator.AnimatorListener() {
            // Each call gets its own listener, so this flag tracks only this run's cancellation.
            boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!cancelled) {
                    removeAvatarView();
                }
                fadeOutAnimator = null;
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
        fadeOutAnimator = animatorSet;
    }

    /**
     * Runs the same fade and slide as fadeOutThenRemove, but the view stays attached at alpha 0
     * and nothing is stored in fadeOutAnimator, so fadeInAvatar has nothing to cancel.
     */
    public void fadeOutAvatar() {
        if (!initialized)
            return;

        isFadedIn = false;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(getFadeOutAnimation()).with(getTranslateOutAnimation());
        animatorSet.start();
    }

    /**
     * Animates alpha from its current value to 1 over 400 ms; returns null when there is no view.
     */
    private ObjectAnimator getFadeInAnimation() {
        ObjectAnimator fadeAnim;

        if (avatarView == null)
            return null;

        fadeAnim = ObjectAnimator.ofFloat(avatarView, "alpha", 1.0f);
        fadeAnim.setDuration(FADE_ANIMATION_DURATION);
        return fadeAnim;
    }

    /**
     * Has a side effect: it moves the view at once to the target X for the current state plus a
     * density-scaled offset, then returns an animator back to that target. Left avatars start 50
     * dp further left, so at density 2 with a target of 0 the start is -100 px. State must be set
     * before this is called.
     */
    private ObjectAnimator getTranslateInAnimation() {
        ObjectAnimator transAnim;

        if (avatarView == null)
            return null;

        float curX = getTranslateX(getPosFromState());
        float startX = (isLeft ? -FADE_IN_TRANSLATION : FADE_IN_TRANSLATION);
        startX = startX * context.getResources().getDisplayMetrics().density; // scale based on density

        avatarView.setTranslationX(curX + startX);
        transAnim = ObjectAnimator.ofFloat(avatarView, "translationX", curX);
        transAnim.setDuration(FADE_ANIMATION_DURATION);
        return transAnim;
    }

    /**
     * Unlike the fade-in helper, this one expects avatarView to be non-null.
     */
    private ObjectAnimator getFadeOutAnimation() {
        ObjectAnimator fadeAnim;

        fadeAnim = ObjectAnimator.ofFloat(avatarView, "alpha", 0.0f);
        fadeAnim.setDuration(FADE_ANIMATION_DURATION);
        return fadeAnim;
    }

    /**
     * Slides from the current X outward by 50 dp: left avatars move left and right ones move
     * right. At density 3, a right avatar at 86 px ends at 236 px.
     */
    private ObjectAnimator getTranslateOutAnimation() {
        float curX = avatarView.getTranslationX();
        float endX = (isLeft ? -FADE_IN_TRANSLATION : FADE_IN_TRANSLATION);
        endX = endX * context.getResources().getDisplayMetrics().density; // scale based on density

        avatarView.setTranslationX(curX);
        ObjectAnimator transAnim = ObjectAnimator.ofFloat(avatarView, "translationX", curX + endX);
        transAnim.setDuration(FADE_ANIMATION_DURATION);
        return transAnim;
    }

    /**
     * The flag stops repeated fades, and it is set before fading so animateNew and fadeInAvatar
     * treat the avatar as hidden at once.
     */
    private void hideAvatar() {
        if (!isHidden && avatarView != null) {
            isHidden = true;
            fadeOutAvatar();
        }

    }

    /**
     * The flag is cleared first because fadeInAvatar returns early while isHidden is true; no
     * manager is passed, so no one is notified.
     */
    private void showAvatar() {
        if (isHidden && avatarView != null) {
            isHidden = false;
            fadeInAvatar(null);
        }

    }

    public boolean isPushed() {
        return pushed;
    }

    public AnimatorSet getFadeOutAnimator() {
        return fadeOutAnimator;
    }

    private boolean isHidden() {
        return isHidden;
    }

    public boolean isInScene() {
        return inScene;
    }

    public boolean isLeft() {
        return isLeft;
    }

    public void setLeft(boolean isLeft) {
        this.isLeft = isLeft;
    }

    public boolean isFadedIn() {
        return isFadedIn;
    }

    public void setFadedIn(boolean isFadedIn) {
        this.isFadedIn = isFadedIn;
    }

    public String getDisplayState() {
        // Produces "name:expression:outfit" with empty or null parts left out, except that an
        // empty expression slot is kept before an outfit. For example, "bob:joy:hat", "bob::hat",
        // or "bob" alone; the constructor parses this format.
        String result = name;

        if (expression != null && !expression.equals(""))
            result += (":" + expression);
        else if (outfit != null && !outfit.equals(""))
            result += ":";
        if (outfit != null && !outfit.equals(""))
            result += (":" + outfit);

        return result;
    }

    /**
     * Starts the timer only once BlinkAnimation exists, no blink image has been found missing, and
     * the expression is null or default; startBlinkTimer ignores calls while a timer is pending.
     */
    private void tryToBlink() {
        if (blinkAnimation != null && !blinkNotFound && (expression == null || expression.equals("default"))) {
            blinkAnimation.startBlinkTimer();
        }
    }

    // NOTE: We assume this is only called from BlinkAnimation
    //   non-thread-safe
    private void playBlinkAnimation() {
        // The expression is checked again because it may have changed during the 3–15 second wait;
        // if it has, no blink plays and no new timer is posted until tryToBlink is called again.
        if ((expression == null || expression.equals("default")) && avatarView != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int windowHeight = (int)Utils.convertPixelsToDp(metrics.heightPixels, context);
            int windowWidth = (int)Utils.convertPixelsToDp(metrics.widthPixels, context);
            String blinkFilename = "characters/" + name + "/states/blink";

            RelativeLayout avatarLayout = (RelativeLayout)avatarView.findViewById(R.id.avatar_layout);

            // get blink image (from cache if available)
            Drawable d = DialogUtil.getInstance().getDrawableFromAssets(blinkFilename + ".png", context, windowWidth, windowHeight);

            // find the blink imageview in the view and add if necessary
            if (d != null) {
                ObjectAnimator fadeInAnim, fadeOutAnim;
                AnimatorSet animatorSet;
                // The overlay is created once, tagged "blink" and sized to fill the layout, then
                // reused on later blinks.
                ImageView blinkView = (ImageView)avatarView.findViewWithTag("blink");
                if (blinkView == null) {
                    blinkView = new ImageView(context);
                    blinkView.setTag("blink");
                    blinkView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    blinkView.setLayoutParams(params);
                    blinkView.setImageDrawable(d);
                    avatarLayout.addView(blinkView);
                }

                // fade the blink image in, then out, then notify the blink timer
                fadeInAnim = ObjectAnimator.ofFloat(blinkView, "alpha", 1.0f).setDuration(100L);
                fadeOutAnim = ObjectAnimator.ofFloat(blinkView, "alpha", 0.0f).setDuration(200L);

                animatorSet = new AnimatorSet();
                // after(200L) delays the fade-in by 200 ms; the fade-in runs 100 ms and the
                // fade-out 200 ms, so one blink takes about 500 ms. The BlinkAnimation listener
                // re-arms the timer when the set ends; a missing blink image instead sets
                // blinkNotFound, which stops further timers until updateExpression resets it.
                animatorSet.play(fadeInAnim).before(fadeOutAnim).after(200L);
                animatorSet.addListener(blinkAnimation);
                animatorSet.start();
            } else {
                // blink not found, we won't be trying to animate it
                blinkNotFound = true;
            }
        }
    }

    /**
     * Has no effect before initialize or after deallocate.
     */
    public void setAlpha(float alpha) {
        if (avatarView != null)
            avatarView.setAlpha(alpha);
    }

    /**
     * Returns -1 when there is no view, so callers can tell it apart from a real alpha in 0..1.
     */
    public float getAlpha() {
        float result = -1.0f;
        if (avatarView != null)
            result = avatarView.getAlpha();
        return result;
    }

    /**
     * Counts the manager's avatarStack; the count selects the front avatar's X offset in
     * getTranslateX.
     */
    private int getNumAvatarsInScene() {
        if (avatarManagerWeakReference == null || avatarManagerWeakReference.get() == null)
            return 1; // intentionally return 1 to match numChars == 1 case

        return avatarManagerWeakReference.get().avatarStack.size();
    }

    /**
     * Serves as both the delayed Runnable and the blink set's listener, so the end of one blink
     * schedules the next. It holds its owner only weakly, so a pending post does not keep a
     * discarded Avatar alive; the no-argument Handler is bound to the Looper of the thread that
     * creates it.
     */
    private class BlinkAnimation implements Runnable, Animator.AnimatorListener {
        final Random rand = new Random();
        final int min = 3;
        final int max = 15;
        final Handler handler = new Handler();
        /**
         * True from posting until run; it prevents overlapping posts.
         */
        boolean timerRunning = false;
        final WeakReference<Avatar> avatar;

        public BlinkAnimation(Avatar owner) {
            avatar = new WeakReference<Avatar>(owner);
        }

        // Note: We assume this is non-reentrant and called from Avatar parent only
        public void startBlinkTimer() {
            if (timerRunning)
                return;

            // set the timer to trigger between min and max seconds
            int randomNum = rand.nextInt((max - min) + 1) + min;
            // nextInt(13) + 3 gives a whole number of seconds from 3 to 15; for example, 7 posts
            // the run after 7000 ms.
            handler.postDelayed(this, randomNum * 1000);
            timerRunning = true;
        }

        @Override
        public void run() {
            // Cleared before the blink so the end listener can post the next timer.
            timerRunning = false;
            playBlinkAnimation();
        }

        private void playBlinkAnimation() {
            if (avatar != null && avatar.get() != null)
                avatar.get().playBlinkAnimation();
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        /**
         * On Android a cancelled set also reports its end, so this re-arms the timer after a
         * cancelled blink as well.
         */
        @Override
        public void onAnimationEnd(Animator animator) {
            if (avatar != null && avatar.get() != null)
                avatar.get().tryToBlink();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }
}
