/*
 * A RelativeLayout that hosts up to four story choice buttons and a text input field; it inflates
 * its own layout, then binds, skins and animates those views for a host activity. The activity
 * calls initialize once, fills the four action slots through updateChoiceActions and calls
 * updateChoiceButtons to set labels, premium cost badges and text colours. animateChoiceButtonsIn
 * and animateChoiceButtonsOut slide and fade the container, and both are gated by the shared
 * choiceButtonsHidden flag. A tap goes through handleClick, which either runs an override string
 * (rewind, restart, achievements, start) when the slot has no action, or passes the action to
 * handleChoice to play a sound, open a purchase prompt or trigger the action's waypoint. The
 * game-over, chapter-end, gamebook-end and gamebook-start screens reuse the same buttons, with
 * override strings in place of actions.
 */
package com.tordazo.lifelinebase.model;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.FtueManager;
import com.tordazo.lifelinebase.GraphicStoryActivity;
import com.tordazo.lifelinebase.GraphicStoryAnimationHelper;
import com.tordazo.lifelinebase.GraphicStoryImageHelper;
import com.tordazo.lifelinebase.PremiumChoiceManager;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.ServerConfigManager;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.bfgActivity;
import com.tordazo.lifelinebase.dialogs.DialogUtil;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.data.Action;
import com.tordazo.lifelineengine.data.Category;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryButtonContainer extends RelativeLayout {
    private static final String TAG = "StoryButtonContainer";

    /**
     * Label size in pixels, applied with COMPLEX_UNIT_PX. It is stored so that initialize can
     * apply the last value once the text views are bound.
     */
    float currentTextSize = 12.0f;

    /**
     * Shared by every text input node. It caps typed input at 35 characters.
     */
    private static final InputFilter[] inputFilters = new InputFilter[] {new InputFilter.LengthFilter(35)};

    /**
     * This field and the bound views below are filled by ButterKnife.bind in initialize. They are
     * null until then, so any method that touches them must run after initialize.
     */
    @BindView(R.id.choice_button_container)
    LinearLayout choiceButtonContainer;

    @BindView(R.id.choice_button_1)
    LinearLayout choiceButton1;

    @BindView(R.id.choice_button_1_premium_container)
    RelativeLayout choiceButton1PremiumContainer;

    @BindView(R.id.choice_button_1_premium_text)
    TextView choiceButton1PremiumText;

    @BindView(R.id.choice_button_1_premium_crystal)
    ImageView choiceButton1PremiumCrystal;

    @BindView(R.id.choice_button_1_text)
    TextView choiceButton1Text;

    @BindView(R.id.choice_button_2)
    LinearLayout choiceButton2;

    @BindView(R.id.choice_button_2_premium_container)
    RelativeLayout choiceButton2PremiumContainer;

    @BindView(R.id.choice_button_2_premium_text)
    TextView choiceButton2PremiumText;

    @BindView(R.id.choice_button_2_premium_crystal)
    ImageView choiceButton2PremiumCrystal;

    @BindView(R.id.choice_button_2_text)
    TextView choiceButton2Text;

    @BindView(R.id.choice_button_3)
    LinearLayout choiceButton3;

    @BindView(R.id.choice_button_3_premium_container)
    RelativeLayout choiceButton3PremiumContainer;

    @BindView(R.id.choice_button_3_premium_text)
    TextView choiceButton3PremiumText;

    @BindView(R.id.choice_button_3_premium_crystal)
    ImageView choiceButton3PremiumCrystal;

    @BindView(R.id.choice_button_3_text)
    TextView choiceButton3Text;

    @BindView(R.id.choice_button_4)
    LinearLayout choiceButton4;

    @BindView(R.id.choice_button_4_premium_container)
    RelativeLayout choiceButton4PremiumContainer;

    @BindView(R.id.choice_button_4_premium_text)
    TextView choiceButton4PremiumText;

    @BindView(R.id.choice_button_4_premium_crystal)
    ImageView choiceButton4PremiumCrystal;

    @BindView(R.id.choice_button_4_text)
    TextView choiceButton4Text;

    /**
     * True while the container is off-screen or sliding out. The animate methods act only when
     * this flag holds the opposite of their target state, and handleChoice ignores taps while it
     * is true. It starts true, so the first animateChoiceButtonsIn call runs.
     */
    private boolean choiceButtonsHidden = true;
    private AnimatorSet choiceInButtonAnimator = new AnimatorSet();
    private AnimatorSet choiceOutButtonAnimator = new AnimatorSet();
    /**
     * Duration in milliseconds of both the slide and the fade.
     */
    private final long CHOICE_BUTTON_ANIMATE_TIME = 500;
    long CHOICE_BUTTON_DELAY = 1200;
    /**
     * Pixels added to the container height for the off-screen translation. For example, a
     * container 300 px tall is moved down by 750 px.
     */
    private final long CHOICE_BUTTON_OFFSET = 450;

    /**
     * Override keys that the end-screen methods store in the slot override fields and that
     * handleOverride matches.
     */
    private static final String RESTART_CHAPTER = "restart_chapter";
    private static final String REWIND_LAST = "rewind_last";
    private static final String ACHIEVEMENTS_GAMEBOOK = "achievements_gamebook";
    private static final String ACHIEVEMENTS_CHAPTER = "achievements_chapter";
    private static final String START_BOOK = "start_book";

    /**
     * Crystal icon of the slot tapped last, recorded by handleClick and read back through
     * getCurrentPremiumChoiceIcon.
     */
    private ImageView currentPremiumChoiceIcon = null;

    Action[] actions = new Action[4];
    /**
     * Per-slot action and override pair. The action is set by updateChoiceActions and cleared by
     * resetChoiceWaypoints. The override is used on click only while the slot's action is null.
     */
    private Action choice1Action = null;
    private String choice1ActionOverride = null;
    private Action choice2Action = null;
    private String choice2ActionOverride = null;
    private Action choice3Action = null;
    /**
     * The overrides for slots 3 and 4 are final and null, so a click on those slots always takes
     * the action path.
     */
    private final String choice3ActionOverride = null;
    private Action choice4Action = null;
    private final String choice4ActionOverride = null;

    /**
     * Host activity, set in initialize. updateChoiceButtons does nothing while it is null, but the
     * animate, click and choice methods dereference it directly, so they must run after
     * initialize.
     */
    private bfgActivity activity = null;
    /**
     * Set by updateChoiceButtons when at least one slot shows a premium choice, and cleared by
     * hideChoiceButtons.
     */
    private boolean premiumChoiceShowing = false;

    private final LayoutInflater inflater;

    /**
     * Both constructors inflate the layout immediately. Binding and skinning wait for initialize,
     * because those steps need the activity.
     */
    public StoryButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init();
        Log.d(TAG, "Story Button Container Constructed");
    }

    public StoryButtonContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Only stored here and exposed through its getter and setter; nothing in this class reads it.
     */
    private boolean premiumChoiceAnimating = false;

    private void init() {
        // With attachToRoot set to true, the inflated views become children of this layout, which
        // lets ButterKnife.bind(this) and findViewById find them.
        inflater.inflate(R.layout.story_button_container, this, true);
    }

    /**
     * Must run before any other call that touches bound views. The "choice" nine-patch is applied
     * to all four buttons only while FtueManager reports no active FTUE; during FTUE,
     * setButtonImage later uses built-in drawables. Throws JSONException if an image entry lacks
     * "name" (or "patch9" for the choice entry), or if the regular font entry is not a string.
     */
    public void initialize(bfgActivity storyActivity) throws JSONException {
        activity = storyActivity;

        ButterKnife.bind(this);

        GraphicStoryImageHelper imageAssetMap = GraphicStoryImageHelper.getInstance();

        JSONObject imageJsonObj = imageAssetMap.get("choice");
        if (imageJsonObj != null && !FtueManager.getInstance().isInFtue()) {
            String filename = imageJsonObj.getString("name");
            JSONObject patch9 = imageJsonObj.getJSONObject("patch9");

            storyActivity.setNinePatchDrawableForView(choiceButton1, filename + ".png", patch9);
            storyActivity.setNinePatchDrawableForView(choiceButton2, filename + ".png", patch9);
            storyActivity.setNinePatchDrawableForView(choiceButton3, filename + ".png", patch9);
            storyActivity.setNinePatchDrawableForView(choiceButton4, filename + ".png", patch9);
        }

        imageJsonObj = imageAssetMap.get("input_textfield_background");
        if (imageJsonObj != null) {
            String filename = imageJsonObj.getString("name");
            View editTextInput = findViewById(R.id.textInput);
            storyActivity.setBackgroundDrawableForView(editTextInput, filename + ".png");
        }

        ButtonEffect.pressEffect(choiceButton1);
        ButtonEffect.pressEffect(choiceButton2);
        ButtonEffect.pressEffect(choiceButton3);
        ButtonEffect.pressEffect(choiceButton4);

        // Starts the container off-screen with all slots hidden. Before layout the height may
        // still be 0, in which case the translation is just the 450 px offset.
        forceChoiceButtonsOut();

        // Reapplies the stored size now that the text views exist.
        updateTextSize(currentTextSize);

        // The font is optional; without a "regular" entry the layout's default typeface stays.
        JSONObject fonts = GraphicStoryAnimationHelper.getInstance().get("fonts");
        if (fonts != null && fonts.has("regular")) {
            String fontFilename = fonts.getString("regular");
            setCustomFont(fontFilename, Typeface.NORMAL, storyActivity);
        }
    }

    /**
     * Font lookup order: an embedded .ttf asset under fonts/, then an embedded .otf, and otherwise
     * a file path that ContentManager resolves for the current chapter key. Any exception is
     * logged and printed, and the labels keep their current typeface.
     */
    private void setCustomFont(String fontFilename, int style, Activity activity) {
        try {
            String game = GameManager.getInstance().getGameChapterKey();

            Typeface typeface;
            if(ContentManager.getInstance().isFontEmbedded(fontFilename + ".ttf")){
                typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/" + fontFilename + ".ttf");
            }
            else if(ContentManager.getInstance().isFontEmbedded(fontFilename + ".otf")){
                typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/" + fontFilename + ".otf");
            }
            else{
                String assetFilename = ContentManager.getInstance().getFontAsset(game, fontFilename, activity);
                typeface = Typeface.createFromFile(new File(assetFilename));
            }
            setTypeface(typeface, style);
        }
        catch(Exception e) {
            Log.e(TAG, "Error loading custom font: " + fontFilename);
            e.printStackTrace();
        }
    }

    public int getChoiceButtonContainerHeight() {
        return choiceButtonContainer.getHeight();
    }

    /**
     * Hides the current buttons first, animated unless this is the first sequence, and then
     * refreshes each slot. The per-slot results are ORed, so premiumChoiceShowing ends true if any
     * slot shows a premium choice; for example, with only slot 3 premium it becomes true. The FTUE
     * first-choice test looks at slots 1 and 2 only.
     */
    public void updateChoiceButtons(){
        Log.d("GraphicActivity", "Update choice buttons");
        if (activity != null) {
            hideChoiceButtons(activity.isFirstSequence());
            boolean isInFtue = FtueManager.getInstance().isInFtue();
            boolean ftueFirstChoiceOption = FtueManager.getInstance().isEitherFirstChoice(choice1Action, choice2Action);

            boolean isPremiumChoiceShowing = updateButtonUI(choice1Action, choiceButton1, choiceButton1Text, choiceButton1PremiumText, choiceButton1PremiumCrystal,
                    choiceButton1PremiumContainer, isInFtue, ftueFirstChoiceOption);
            isPremiumChoiceShowing |= updateButtonUI(choice2Action, choiceButton2, choiceButton2Text, choiceButton2PremiumText, choiceButton2PremiumCrystal,
                    choiceButton2PremiumContainer, isInFtue, ftueFirstChoiceOption);
            isPremiumChoiceShowing |= updateButtonUI(choice3Action, choiceButton3, choiceButton3Text, choiceButton3PremiumText, choiceButton3PremiumCrystal,
                    choiceButton3PremiumContainer, isInFtue, ftueFirstChoiceOption);
            isPremiumChoiceShowing |= updateButtonUI(choice4Action, choiceButton4, choiceButton4Text, choiceButton4PremiumText, choiceButton4PremiumCrystal,
                    choiceButton4PremiumContainer, isInFtue, ftueFirstChoiceOption);
            premiumChoiceShowing = isPremiumChoiceShowing;
        }
    }

    /**
     * Returns true when this slot shows a premium choice. A null action leaves the button's
     * visibility, label and badge unchanged, and only sets the label to the normal choice colour.
     */
    private boolean updateButtonUI(Action choiceAction, LinearLayout choiceButton, TextView choiceTextView,
                                   TextView choiceButtonPremiumText, ImageView choicePremiumIcon, RelativeLayout choiceButtonPremiumContainer,
                                   boolean isInFtue, boolean ftueFirstChoiceOption) {
        boolean isPremiumChoiceShowing = false;

        if(choiceAction != null) {
            showView(choiceButton, true);
            choiceButton.setVisibility(VISIBLE);
            // Asterisks mark premium choices and are stripped before the text is parsed as HTML.
            // For example, "Run **" displays as "Run " and is sized medium.
            Spanned spanString = Html.fromHtml(choiceAction.shorter.replace("*", ""), null, null);
            choiceTextView.setText(spanString);
            choiceButton.setEnabled(true);

            if (isPremiumChoice(choiceAction.shorter)) {
                setPremiumButtonImage(choiceButton);

                boolean choiceAlreadyMade = false;

                // For a purchased choice, the crystal is shifted 40dp and the cost text is
                // blanked, so no price shows. Otherwise the crystal is reset to its default
                // position, because buttons are reused between choices.
                if(PremiumChoiceManager.getInstance().alreadyPurchased(choiceAction.identifier)) {
                    setPremiumButtonAlreadyPurchased(choicePremiumIcon);
                    choiceAlreadyMade = true;
                } else {
                    setPremiumButtonDefaultPosition(choicePremiumIcon);
                }
                updatePremiumTextView(choiceButtonPremiumText, choiceAction.shorter, choiceAlreadyMade);

                choiceButtonPremiumContainer.setVisibility(VISIBLE);

                isPremiumChoiceShowing = true;

                // Each premium slot posts PREMIUM_CHOICE_SHOWN with the activity as its object.
                // Medium and large choices (those containing "**") also post PREMIUM_PATH_SHOWN,
                // so two premium slots produce at least two posts.
                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if (nc != null) {
                    String size = getPremiumSize(choiceAction.shorter);

                    NSNotification notification = NSNotification.notificationWithName("PREMIUM_CHOICE_SHOWN", activity);
                    nc.postNotification(notification, 0);

                    if("medium".equals(size) || "large".equals(size)) {
                        NSNotification notification2 = NSNotification.notificationWithName("PREMIUM_PATH_SHOWN", activity);
                        nc.postNotification(notification2, 0);
                    }
                }
            } else {
                // The normal skin and the hidden badge undo any premium styling left from an
                // earlier choice on this button.
                setNormalButtonImage(choiceButton);
                choiceButtonPremiumContainer.setVisibility(GONE);
            }

            // Runs after the skin is applied, so it overrides that background. The slot whose
            // action FtueManager names as the first choice is shown disabled with the deactivated
            // background. Other slots get the highlighted background when slot 1 or 2 holds that
            // first choice.
            if (isInFtue) {
                if (FtueManager.getInstance().isFirstChoice(choiceAction)) {
                    choiceButton.setEnabled(false);
                    choiceButton.setClickable(false);
                    choiceButton.setBackgroundResource(R.drawable.wide_blue_button_deactivated);
                } else if (ftueFirstChoiceOption) {
                    choiceButton.setEnabled(true);
                    choiceButton.setClickable(true);
                    choiceButton.setBackgroundResource(R.drawable.wide_blue_button_highlighted);
                }
            }
        }

        // Chooses the colour from this slot's own result: the premium colour when it shows a
        // premium choice, otherwise the normal choice colour.
        if(isPremiumChoiceShowing) {
            choiceTextView.setTextColor(EngineManager.getInstance(getContext()).getPremiumChoiceColor());
        } else {
            choiceTextView.setTextColor(EngineManager.getInstance(getContext()).getChoiceColor());
        }

        return isPremiumChoiceShowing;
    }

    /**
     * Blank when already purchased. Otherwise the cost comes from the server config by size, and a
     * cost of 0 is treated as not found and shown as 10.
     */
    private void updatePremiumTextView(final TextView premiumTextView, String choice, boolean alreadyPurchased) {
        if(premiumTextView != null) {
            if (alreadyPurchased) {
                premiumTextView.setText("");
            } else {
                String size = getPremiumChoiceSize(choice);
                Integer cost = ServerConfigManager.getInstance().getPremiumChoiceCost(size);
                if (cost == 0) {
                    cost = 10;

                    Log.e(TAG, "Cost not found for size " + size + " defaulting to 10");
                }
                String costText = Integer.toString(cost);
                premiumTextView.setText(costText);
            }
        }
    }

    /**
     * Any asterisk anywhere in the short text marks a premium choice.
     */
    private boolean isPremiumChoice(String text) {
        return text.contains("*");
    }

    /**
     * Sizes by asterisk runs: "***" gives large, "**" gives medium, and anything else gives small.
     * For example, "a*b*c" stays small because it has no run of two.
     */
    public String getPremiumChoiceSize(String text) {
        String result = "small";

        if(text.contains("***")) {
            result = "large";
        } else if(text.contains("**")) {
            result = "medium";
        }

        return result;
    }

    /**
     * Static form of the same sizing rule, used when choosing which notifications to post.
     */
    public static String getPremiumSize(String text) {
        String result = "small";

        if(text.contains("***")) {
            result = "large";
        } else if(text.contains("**")) {
            result = "medium";
        }

        return result;
    }

    private void setPremiumButtonImage(LinearLayout choiceButton) {
        setButtonImage(choiceButton, "choice_premium");
    }

    /**
     * Multiplying 40 by the display density converts 40dp to pixels; at density 3.0 the shift is
     * 120 px.
     */
    private void setPremiumButtonAlreadyPurchased(ImageView premiumChoiceIcon) {
        if(premiumChoiceIcon != null) {
            float density = getResources().getDisplayMetrics().density;
            premiumChoiceIcon.setTranslationX(40 * density);
        }
    }

    /**
     * Returns the crystal to zero translation, undoing the purchased offset.
     */
    private void setPremiumButtonDefaultPosition(ImageView premiumChoiceIcon) {
        if(premiumChoiceIcon != null) {
            float density = getResources().getDisplayMetrics().density;
            premiumChoiceIcon.setTranslationX(0 * density);
        }
    }

    private void setNormalButtonImage(LinearLayout choiceButton) {
        setButtonImage(choiceButton, "choice");
    }

    /**
     * While FtueManager reports an active FTUE, fixed drawables are used for the two known types.
     * Otherwise the image map entry for the type names a nine-part drawable. A null drawable, or
     * any exception from the lookup (which is printed), leaves the previous background in place.
     */
    private void setButtonImage(LinearLayout choiceButton, String type) {
        if(FtueManager.getInstance().isInFtue()) {
            if(type.equals("choice")) {
                choiceButton.setBackgroundResource(R.drawable.wide_blue_button);
            }

            if(type.equals("choice_premium")) {
                choiceButton.setBackgroundResource(R.drawable.ftue_premium);
            }
        } else {
            GraphicStoryImageHelper imageAssetMap = GraphicStoryImageHelper.getInstance();
            try {
                String filename = imageAssetMap.get(type).getString("name") + ".png";
                Drawable d = DialogUtil.getInstance().getNinePartDrawable(filename, activity, null);
                if (d != null) {
                    choiceButton.setBackground(d);
                    choiceButton.invalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On the first sequence the slots are set to GONE at once, without changing the translation or
     * choiceButtonsHidden. Otherwise the animated exit runs, and it sets them to GONE when it
     * finishes. In both cases premiumChoiceShowing is cleared.
     */
    public void hideChoiceButtons(boolean firstSequence) {
        if(!firstSequence) {
            animateChoiceButtonsOut();
        } else {
            if (choiceButton1 != null) {
                choiceButton1.setVisibility(View.GONE);
            }
            if (choiceButton2 != null) {
                choiceButton2.setVisibility(View.GONE);
            }
            if (choiceButton3 != null) {
                choiceButton3.setVisibility(View.GONE);
            }
            if (choiceButton4 != null) {
                choiceButton4.setVisibility(View.GONE);
            }
        }

        premiumChoiceShowing = false;
    }

    /**
     * Only slots that hold an action are made visible. The override-only buttons on end screens
     * are made visible directly by their show methods.
     */
    private void ensureChoiceButtonsShowing() {
        if (choiceButton1 != null && choice1Action != null) {
            choiceButton1.setVisibility(VISIBLE);
        }
        if (choiceButton2 != null && choice2Action != null) {
            choiceButton2.setVisibility(VISIBLE);
        }
        if (choiceButton3 != null && choice3Action != null) {
            choiceButton3.setVisibility(VISIBLE);
        }
        if (choiceButton4 != null && choice4Action != null) {
            choiceButton4.setVisibility(VISIBLE);
        }
    }

    /**
     * Snaps the container into place with no animation and leaves alpha unchanged. It is used on
     * the first sequence and by resetTranslationIfButtonsShowing.
     */
    private void forceChoiceButtonsIn() {
        Log.d(TAG, "Force choice buttons in");
        choiceButtonsHidden = false;
        choiceButtonContainer.setEnabled(true);
        choiceButtonContainer.setTranslationY(0);
    }

    /**
     * Does nothing unless the buttons are marked hidden, so repeated calls never replay the entry.
     * Otherwise the container starts below by its height plus 450 px at alpha 0, and slides and
     * fades to rest over 500 ms.
     */
    public void animateChoiceButtonsIn() {
        if (choiceButtonsHidden) {
            if(activity.isFirstSequence()) {
                forceChoiceButtonsIn();
            } else {
                choiceButtonsHidden = false;
                choiceButtonContainer.setEnabled(true);
                int buttonContainerHeight = choiceButtonContainer.getHeight();
                choiceButtonContainer.setTranslationY(buttonContainerHeight + CHOICE_BUTTON_OFFSET);
                ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(choiceButtonContainer, "translationY", 0);

                translationYAnim.setDuration(CHOICE_BUTTON_ANIMATE_TIME);

                choiceButtonContainer.setAlpha(0);
                ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(choiceButtonContainer, "alpha", 1);
                fadeAnim.setDuration(CHOICE_BUTTON_ANIMATE_TIME);

                Log.d(TAG, "animateChoiceButtonsIn");

                // Cancelling a running exit fires its cancel listener, which moves the container
                // off-screen and sets every slot to GONE. For that reason, onAnimationStart below
                // shows the slots that hold actions again.
                if (choiceOutButtonAnimator.isRunning()) {
                    choiceOutButtonAnimator.cancel();
                }

                choiceInButtonAnimator = new AnimatorSet();
                choiceInButtonAnimator.playTogether(translationYAnim, fadeAnim);
                // Taps are disabled for the whole slide and re-enabled 750 ms after it ends or is
                // cancelled. The end and cancel handlers snap alpha and translation to their final
                // values.
                choiceInButtonAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ensureChoiceButtonsShowing();
                        disableChoiceButtonTaps();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        choiceButtonContainer.setAlpha(1);
                        choiceButtonContainer.setTranslationY(0);
                        ensureChoiceButtonsShowing();
                        enableChoiceButtonTapsAfterDelay();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        choiceButtonContainer.setAlpha(1);
                        choiceButtonContainer.setTranslationY(0);
                        enableChoiceButtonTapsAfterDelay();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                choiceInButtonAnimator.start();
            }
        }
    }

    /**
     * Disables all four slots, so a tap during an animation does nothing.
     */
    public void disableChoiceButtonTaps() {
        choiceButton1.setEnabled(false);
        choiceButton1.setClickable(false);
        choiceButton2.setEnabled(false);
        choiceButton2.setClickable(false);
        choiceButton3.setEnabled(false);
        choiceButton3.setClickable(false);
        choiceButton4.setEnabled(false);
        choiceButton4.setClickable(false);
    }

    /**
     * Re-enables taps 750 ms later through a Handler on the calling thread's Looper. If the
     * buttons start hiding in that window they still get re-enabled, and handleChoice then ignores
     * taps because choiceButtonsHidden is true.
     */
    public void enableChoiceButtonTapsAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                enableChoiceButtonTaps();
            }
        }, 750);
    }

    /**
     * Each slot is enabled unless FtueManager names its action as the first choice, which keeps
     * the FTUE first choice locked.
     */
    public void enableChoiceButtonTaps() {
        if (!FtueManager.getInstance().isFirstChoice(choice1Action)) {
            choiceButton1.setEnabled(true);
            choiceButton1.setClickable(true);
        }

        if (!FtueManager.getInstance().isFirstChoice(choice2Action)) {
            choiceButton2.setEnabled(true);
            choiceButton2.setClickable(true);
        }

        if (!FtueManager.getInstance().isFirstChoice(choice3Action)) {
            choiceButton3.setEnabled(true);
            choiceButton3.setClickable(true);
        }

        if (!FtueManager.getInstance().isFirstChoice(choice4Action)) {
            choiceButton4.setEnabled(true);
            choiceButton4.setClickable(true);
        }
    }

    /**
     * Immediate counterpart of the animated exit. It sets the flag, disables the container, moves
     * it down by its height plus 450 px and hides all four slots, leaving alpha as it was.
     */
    public void forceChoiceButtonsOut() {
        Log.d(TAG, "Force choice buttons out");
        int buttonContainerHeight = (int)(choiceButtonContainer.getHeight() + CHOICE_BUTTON_OFFSET);
        choiceButtonsHidden = true;
        choiceButtonContainer.setEnabled(false);
        choiceButtonContainer.setTranslationY(buttonContainerHeight);
        choiceButton1.setVisibility(View.GONE);
        choiceButton2.setVisibility(View.GONE);
        choiceButton3.setVisibility(View.GONE);
        choiceButton4.setVisibility(View.GONE);
    }

    /**
     * Acts only while the buttons are marked visible. The target translation is captured once, so
     * a 300 px container slides to 750 px.
     */
    private void animateChoiceButtonsOut() {
        if (!choiceButtonsHidden) {
            if(activity.isFirstSequence()) {
                forceChoiceButtonsOut();
            } else {
                choiceButtonsHidden = true;
                choiceButtonContainer.setEnabled(false);
                final int buttonContainerHeight = (int)(choiceButtonContainer.getHeight() + CHOICE_BUTTON_OFFSET);
                choiceButtonContainer.setTranslationY(0);
                ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(choiceButtonContainer, "translationY", buttonContainerHeight);

                translationYAnim.setDuration(CHOICE_BUTTON_ANIMATE_TIME);

                ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(choiceButtonContainer, "alpha", 0);
                fadeAnim.setDuration(CHOICE_BUTTON_ANIMATE_TIME);

                Log.d(TAG, "animateChoiceButtonsOut");

                // end() jumps a running entry to its final values and runs its end listener, which
                // includes the delayed re-enable of taps.
                if (choiceInButtonAnimator.isRunning()) {
                    choiceInButtonAnimator.end();
                }

                choiceOutButtonAnimator = new AnimatorSet();
                choiceOutButtonAnimator.playTogether(translationYAnim, fadeAnim);
                // The end and cancel handlers both leave the container off-screen with every slot
                // set to GONE. Alpha stays where the fade left it, and the next entry resets alpha
                // to 0 before fading in.
                choiceOutButtonAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        disableChoiceButtonTaps();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        choiceButtonContainer.setTranslationY(buttonContainerHeight);
                        choiceButton1.setVisibility(View.GONE);
                        choiceButton2.setVisibility(View.GONE);
                        choiceButton3.setVisibility(View.GONE);
                        choiceButton4.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        choiceButtonContainer.setTranslationY(buttonContainerHeight);
                        choiceButton1.setVisibility(View.GONE);
                        choiceButton2.setVisibility(View.GONE);
                        choiceButton3.setVisibility(View.GONE);
                        choiceButton4.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                choiceOutButtonAnimator.start();
            }
        }
    }

    /**
     * When the container sits exactly at rest, it is pushed 1000 px down. choiceButtonsHidden is
     * not changed.
     */
    public void checkIfChoicesAreShowing() {
        if (choiceButtonContainer.getTranslationY() == 0) {
            choiceButtonContainer.setTranslationY(1000);
        }
    }

    /**
     * Sets VISIBLE whenever show is false or the view is not already visible, so with show true a
     * redundant call is skipped. hideView mirrors this for GONE.
     */
    private void showView(View v, boolean show) {
        if (!show || v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View v, boolean hide) {
        if (!hide || v.getVisibility() != View.GONE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * The input field is found by id on each call rather than bound.
     */
    private void showEditText() {
        View editTextInput = findViewById(R.id.textInput);
        if (editTextInput != null) {
            editTextInput.setVisibility(View.VISIBLE);
        }
    }

    public void hideEditText() {
        View editTextInput = findViewById(R.id.textInput);
        if (editTextInput != null) {
            editTextInput.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the field as single-line text capped at 35 characters and replaces any earlier key
     * listener. Only an Enter key-down event submits. Empty input shows the localized
     * "email_error" word as a toast and leaves the field open. Non-empty input goes to the engine
     * with the waypoint, then the keyboard is hidden and focus cleared, and the field stays
     * visible until hideEditText runs.
     */
    public void handleEditTextNode(final String waypoint) {
        final EditText editTextInput = findViewById(R.id.textInput);

        if (editTextInput == null) {
            Log.e(TAG, "Edit text node input is null!");
        }
        else {
            showEditText();
            editTextInput.setFilters(inputFilters);

            editTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
            editTextInput.setHint("(Enter name)");

            // A weak reference, so the listener does not keep the activity alive. If the activity
            // is gone, keys fall through to default handling.
            final WeakReference<Activity> fActivity = new WeakReference<>(activity);
            editTextInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (fActivity.get() == null) // just in case we don't have an activity
                    return false;

                String inputString;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // perform action on key press
                    if (editTextInput.getText().toString().isEmpty()) {
                        Toast.makeText(fActivity.get(), EngineManager.getInstance(fActivity.get()).lookUpWord("email_error"), Toast.LENGTH_SHORT).show();
                    } else {
                        inputString = editTextInput.getText().toString();
                        EngineManager.getInstance(fActivity.get()).setTextInput(inputString, waypoint);

                        InputMethodManager imm = (InputMethodManager)fActivity.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(editTextInput.getWindowToken(), 0);
                        }
                        editTextInput.clearFocus();

                        return true;
                    }
                }

                // Returning false lets other keys, and Enter on empty input, keep their default
                // handling. Only a successful submit consumes the event.
                return false;
                }
            });

            editTextInput.requestFocus();
        }
    }

    /**
     * Fills slots in order and stops at the first missing action. For example, if actions one and
     * two exist and three is null, slots 1 and 2 are updated while slots 3 and 4 keep their old
     * actions. Call resetChoiceWaypoints first to clear leftovers.
     */
    public void updateChoiceActions(Category category) {
        if(category != null) {
            Action action = category.getActionOne();

            if(action != null) {
                choice1Action = action;

                action = category.getActionTwo();
            }

            if(action != null) {
                choice2Action = action;

                action = category.getActionThree();
            }

            if(action != null) {
                choice3Action = action;

                action = category.getActionFour();
            }

            if(action != null) {
                choice4Action = action;
            }
        }
    }

    /**
     * Judged by visibility alone, while isChoiceButtonsHidden returns the animation flag. The two
     * answers can differ, for example after hideChoiceButtons(true).
     */
    public boolean areChoiceButtonsHidden() {
        return choiceButton1.getVisibility() == View.GONE && choiceButton2.getVisibility() == View.GONE
                && choiceButton3.getVisibility() == View.GONE && choiceButton4.getVisibility() == View.GONE;
    }

    /**
     * Override strings are left set, but they take effect only while a slot's action is null.
     */
    public void resetChoiceWaypoints() {
        choice1Action = null;
        choice2Action = null;
        choice3Action = null;
        choice4Action = null;
    }

    /**
     * ButterKnife wires these click handlers during bind. Each handler passes its slot's action,
     * override and crystal icon.
     */
    @OnClick(R.id.choice_button_1)
    public void choiceButton1Selected(View view) {
        handleClick(choice1Action, choice1ActionOverride, choiceButton1PremiumCrystal, 4);
    }

    @OnClick(R.id.choice_button_2)
    public void choiceButton2Selected(View view) {
        handleClick(choice2Action, choice2ActionOverride, choiceButton2PremiumCrystal, 2);
    }

    @OnClick(R.id.choice_button_3)
    public void choiceButton3Selected(View view) {
        handleClick(choice3Action, choice3ActionOverride, choiceButton3PremiumCrystal, 3);
    }

    @OnClick(R.id.choice_button_4)
    public void choiceButton4Selected(View view) {
        handleClick(choice4Action, choice4ActionOverride, choiceButton4PremiumCrystal, 4);
    }

    /**
     * Clicks are ignored while the activity is carrying out a premium choice. A set override
     * string is used only while the slot has no action.
     */
    private void handleClick(Action action, String actionOverride, ImageView choiceIcon, int choiceNumber) {
        if(!activity.isPerformingPremiumChoice()) {
            assert action != null;
            if (actionOverride != null && action == null) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                handleOverride(actionOverride);
            } else {
                // Recorded before the choice is handled, so the activity can read it back even
                // when a purchase prompt opens.
                currentPremiumChoiceIcon = choiceIcon;
                handleChoice(action, activity);
            }
        }
    }

    /**
     * Null or unknown strings do nothing. START_BOOK clears the start-gamebook flag on the
     * activity, then asks it to advance with a null sequence.
     */
    private void handleOverride(String override) {
        if (override != null) {
            if (override.equals(REWIND_LAST)) {
                activity.rewindToLastWaypoint();
            } else if (override.equals(RESTART_CHAPTER)) {
                activity.rewindToStart();
            } else if (override.equals(ACHIEVEMENTS_GAMEBOOK)) {
                activity.goToEOC(true);
            } else if (override.equals(ACHIEVEMENTS_CHAPTER)) {
                activity.goToEOC(false);
            } else if (override.equals(START_BOOK)) {
                activity.setShowStartGamebookButtons(false);
                activity.onSequenceUpdate(null);
            }
        }
    }

    /**
     * A tap after the buttons start hiding is ignored, which also blocks a second selection. An
     * unpurchased premium choice opens the purchase prompt and leaves the buttons showing. A
     * purchased premium choice hides the buttons and triggers the waypoint. A normal choice hides
     * the buttons, triggers the waypoint and posts CHOICE_SELECTED with the action; the premium
     * paths post no CHOICE_SELECTED here.
     */
    private void handleChoice(Action choice, bfgActivity storyActivity) {
        Log.d(TAG, "handleChoice -- " + choice.shorter);

        if (choiceButtonsHidden) {
            Log.d(TAG, "Ignorning choice button press since we have already made a selection");
        }
        else {
            if(isPremiumChoice(choice.shorter)) {
                int buttonTapID = UiAudioHelper.sharedInstance().getGamePremiumButtonAudio(GameManager.getInstance().getGame());
                AudioEngine.sharedInstance(activity).playSound(buttonTapID, activity.getApplicationContext());
                if(!PremiumChoiceManager.getInstance().alreadyPurchased(choice.identifier)) {
                    storyActivity.premiumChoicePrompt(choice, "1");
                } else {
                    hideChoiceButtons(activity.isFirstSequence());

                    EngineManager.getInstance(activity.getApplicationContext()).triggerWaypoint(choice.identifier);
                }
            } else {
                int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
                AudioEngine.sharedInstance(activity).playSound(buttonTapID, activity.getApplicationContext());

                hideChoiceButtons(activity.isFirstSequence());

                EngineManager.getInstance(activity.getApplicationContext()).triggerWaypoint(choice.identifier);

                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if (nc != null) {
                    NSNotification notification =
                            NSNotification.notificationWithName("CHOICE_SELECTED", choice);
                    nc.postNotification(notification, 0);
                }
            }
        }
    }

    public ImageView getCurrentPremiumChoiceIcon() {
        return currentPremiumChoiceIcon;
    }

    public void setCurrentPremiumChoiceIcon(ImageView currentPremiumChoiceIcon) {
        this.currentPremiumChoiceIcon = currentPremiumChoiceIcon;
    }

    public boolean isChoiceButtonsHidden() {
        return choiceButtonsHidden;
    }

    public void setChoiceButtonsHidden(boolean choiceButtonsHidden) {
        this.choiceButtonsHidden = choiceButtonsHidden;
    }

    public boolean isPremiumChoiceShowing() {
        return premiumChoiceShowing;
    }

    /**
     * Game-over layout with localized labels: slot 1 rewinds to the last waypoint, slot 2 restarts
     * the chapter, and slots 3 and 4 are hidden. Clearing the actions makes clicks on slots 1 and
     * 2 take their overrides. hideChoiceButtons(true) does not set choiceButtonsHidden, so the
     * closing animateChoiceButtonsIn slides the container in only if the flag was already true.
     */
    public void showGameoverButtons() {
        resetChoiceWaypoints();
        hideChoiceButtons(true);

        String option1 = EngineManager.getInstance(getContext()).lookUpWord("dialog_game_over_option_1");
        String option2 = EngineManager.getInstance(getContext()).lookUpWord("dialog_game_over_option_2");

        choice1ActionOverride = REWIND_LAST;
        showView(choiceButton1, true);
        choiceButton1.setVisibility(VISIBLE);
        choiceButton1Text.setText(option1);
        choiceButton1.setEnabled(true);
        choiceButton1PremiumContainer.setVisibility(GONE);
        setNormalButtonImage(choiceButton1);

        choice2ActionOverride = RESTART_CHAPTER;
        showView(choiceButton2, true);
        choiceButton2.setVisibility(VISIBLE);
        choiceButton2Text.setText(option2);
        choiceButton2.setEnabled(true);
        choiceButton2PremiumContainer.setVisibility(GONE);
        setNormalButtonImage(choiceButton2);

        hideView(choiceButton3, true);
        hideView(choiceButton4, true);

        animateChoiceButtonsIn();
    }

    /**
     * Private, and reached through ChapterEndRunnable. Shows one button that opens the chapter
     * achievements.
     */
    private void showChapterEndButtons() {
        resetChoiceWaypoints();
        hideChoiceButtons(true);

        String option1 = EngineManager.getInstance(getContext()).lookUpWord("dialog_chapter_end_button");

        choice1ActionOverride = ACHIEVEMENTS_CHAPTER;
        showView(choiceButton1, true);
        choiceButton1.setVisibility(VISIBLE);
        choiceButton1Text.setText(option1);
        choiceButton1.setEnabled(true);
        choiceButton1PremiumContainer.setVisibility(GONE);
        setNormalButtonImage(choiceButton1);

        hideView(choiceButton2, true);
        hideView(choiceButton3, true);
        hideView(choiceButton4, true);

        animateChoiceButtonsIn();
    }

    /**
     * Shows one button that opens the gamebook achievements, following the same steps as the
     * chapter-end layout.
     */
    private void showGamebookEndButtons() {
        resetChoiceWaypoints();
        hideChoiceButtons(true);

        String option1 = EngineManager.getInstance(getContext()).lookUpWord("dialog_gamebook_end_button");

        choice1ActionOverride = ACHIEVEMENTS_GAMEBOOK;
        showView(choiceButton1, true);
        choiceButton1.setVisibility(VISIBLE);
        choiceButton1Text.setText(option1);
        choiceButton1.setEnabled(true);
        choiceButton1PremiumContainer.setVisibility(GONE);
        setNormalButtonImage(choiceButton1);

        hideView(choiceButton2, true);
        hideView(choiceButton3, true);
        hideView(choiceButton4, true);

        animateChoiceButtonsIn();
    }

    /**
     * Shows one button that starts the gamebook. If the localized label lookup returns null, a
     * fixed English label is used.
     */
    public void showGamebookStartButtons() {
        resetChoiceWaypoints();
        hideChoiceButtons(true);

        String option1 = EngineManager.getInstance(getContext()).lookUpWord("start_of_gamebook");
        if(option1==null){
            //default localization.
            option1 = "Start Your Journey";
        }

        choice1ActionOverride = START_BOOK;
        showView(choiceButton1, true);
        choiceButton1.setVisibility(VISIBLE);
        choiceButton1Text.setText(option1);
        choiceButton1.setEnabled(true);
        choiceButton1PremiumContainer.setVisibility(GONE);
        setNormalButtonImage(choiceButton1);

        hideView(choiceButton2, true);
        hideView(choiceButton3, true);
        hideView(choiceButton4, true);

        animateChoiceButtonsIn();
    }

    public boolean isPremiumChoiceAnimating() {
        return premiumChoiceAnimating;
    }

    public void setPremiumChoiceAnimating(boolean premiumChoiceAnimating) {
        this.premiumChoiceAnimating = premiumChoiceAnimating;
    }

    /**
     * Snaps the container back to rest if any slot is visible, leaving alpha and the hidden flag
     * as they are.
     */
    public void resetTranslationIfButtonsShowing() {
        if(!areChoiceButtonsHidden()) {
            forceChoiceButtonsIn();
        }
    }

    /**
     * Applies the size to both the choice labels and the premium cost labels. Before binding it
     * only stores the value; the null check on the first label stands for all eight.
     */
    public void updateTextSize(float size){
        currentTextSize = size;

        if(choiceButton1Text != null) {
            choiceButton1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            choiceButton2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            choiceButton3Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            choiceButton4Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

            choiceButton1PremiumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            choiceButton2PremiumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            choiceButton3PremiumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            choiceButton4PremiumText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Sets only the four choice labels; the cost labels keep their font. It needs bound views.
     */
    public void setTypeface(Typeface typeface, int style) {
            choiceButton1Text.setTypeface(typeface, style);
            choiceButton2Text.setTypeface(typeface, style);
            choiceButton3Text.setTypeface(typeface, style);
            choiceButton4Text.setTypeface(typeface, style);
    }

    /**
     * Task meant to be posted for running later. It holds the activity weakly and does nothing
     * once the activity is gone. When run, it resets avatars, shows the gamebook-end or
     * chapter-end buttons, and then updates spacer margins. As a nested class it can call the
     * private show methods.
     */
    public static class ChapterEndRunnable implements Runnable{
        final WeakReference<GraphicStoryActivity> activity;
        final boolean gamebookEnd;
        public ChapterEndRunnable(WeakReference<GraphicStoryActivity> activity, boolean gamebookEnd){
            this.activity = activity;
            this.gamebookEnd = gamebookEnd;
        }

        public void run(){
            if (activity != null && activity.get() != null) {
                activity.get().getAvatarManager().resetAvatars(activity.get());
                if(gamebookEnd)
                    activity.get().getMainButtonContainer().showGamebookEndButtons();
                else
                    activity.get().getMainButtonContainer().showChapterEndButtons();
                activity.get().updateSpacerMargins();
            }
        }
    };
}
