/*
 * Builds the end-of-chapter summary as a full-screen dialog whose look is fixed once, in
 * onCreateDialog, from values the setters stored earlier plus the current gamebook, player and
 * engine milestones. The setters only fill fields. onCreateDialog binds the views, applies any
 * non-null backgrounds, layers the avatar images, writes the title and currency counts, hides the
 * three reward slots, and fills the achievement list and progress indicators. The next button
 * picks a notification from the current book and gamebookEnd, posts it and then dismisses; sharing
 * leaves the dialog open.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.GameBookService;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.SharingManager;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.adapter.AchievementListAdapter;
import com.tordazo.lifelinebase.model.AchievementItem;
import com.tordazo.lifelinebase.model.AchievementItemChild;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Chapter summary shown after GenericEocDialog: the story's achievements (the ones reached animate
 * in), the player's currencies, and buttons to share or to go on. Next plays the
 * following chapter when it is in the library, otherwise it opens the book's page, or the library
 * after the last chapter. The setters must be called before the dialog is shown.
 */
public class ChapterSummaryDialog extends DialogFragment {

    /**
     * These fields are filled by ButterKnife.bind in onCreateDialog and are null before that call,
     * so nothing that touches them may run earlier.
     */
    @BindView(R.id.achievement_recycler_view) ExpandableListView achievementExpandableList;
    @BindView(R.id.achievement_progress_bar_container) LinearLayout achievementProgressBarContainer;
    @BindView(R.id.TopBarLayout) LinearLayout topBarLayout;
    @BindView(R.id.chapter_next_button) LinearLayout nextButton;
    @BindView(R.id.chapter_share_button) LinearLayout shareButton;
    @BindView(R.id.summary_background) RelativeLayout frameLayout;
    @BindView(R.id.summary_background_top) FrameLayout frameLayoutTop;
    @BindView(R.id.summary_custom_title_container) RelativeLayout customTitleContainer;
    @BindView(R.id.summary_custom_title) TextView customTitle;
    @BindView(R.id.summary_custom_title_text) TextView customTitleText;
    @BindView(R.id.summary_content_root) RelativeLayout contentRoot;
    @BindView(R.id.achievement_container) RelativeLayout achievementContainer;
    @BindView(R.id.achievement_progress_bar) ProgressBar achievementProgressBar;
    @BindView(R.id.progress_lottie_anim_view) LottieAnimationView progressLottieAnimView;
    @BindView(R.id.collected_01) RelativeLayout collected01;
    @BindView(R.id.collect_01_icon) ImageView collected01Icon;
    @BindView(R.id.reward_collect_anim_1) LottieAnimationView rewardCollectedAnim1;
    @BindView(R.id.collected_01_crystals_count) TextView collected01CrystalsCount;
    @BindView(R.id.collected_01_currency_container) LinearLayout collected01CurrencyContainer;
    @BindView(R.id.collected_02) RelativeLayout collected02;
    @BindView(R.id.collect_02_icon) ImageView collected02Icon;
    @BindView(R.id.reward_collect_anim_2) LottieAnimationView rewardCollectedAnim2;
    @BindView(R.id.collected_02_crystals_count) TextView collected02CrystalsCount;
    @BindView(R.id.collected_02_currency_container) LinearLayout collected02CurrencyContainer;
    @BindView(R.id.collected_03) RelativeLayout collected03;
    @BindView(R.id.collect_03_icon) ImageView collected03Icon;
    @BindView(R.id.reward_collect_anim_3) LottieAnimationView rewardCollectedAnim3;
    @BindView(R.id.collected_03_crystals_count) TextView collected03CrystalsCount;
    @BindView(R.id.collected_03_currency_container) LinearLayout collected03CurrencyContainer;
    @BindView(R.id.menu_currency2_text) TextView crystalCurrencyText;
    @BindView(R.id.menu_currency1_text) TextView coinCurrencyText;
    @BindView(R.id.achievements_progress_text) TextView achievementsProgressText;

    /**
     * When true, the title says the whole gamebook is finished and nextPage skips the next-chapter
     * lookup, so Next always posts SHUTDOWN_GAME with no ID.
     */
    private boolean gamebookEnd = false;
    /**
     * Each background is optional; a null one leaves the layout's own background in place.
     */
    private Drawable frameBackground;
    private Drawable frameBackgroundTop;
    private Drawable achievementContainerBackground;
    private Drawable nextButtonBackground;
    private Drawable customTitleContainerBackground;
    /**
     * With no avatar nothing is drawn over the top frame, and outfit is ignored.
     */
    private String avatar = null;
    private String outfit = null;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Dialog dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_chapter_summary, null, false);
        dialog.setTitle(null);
        dialog.setContentView(v);
        // Only the next button leaves this screen.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The transparent window background means only the layout's own backgrounds show around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Binding must follow setContentView, because the views are looked up in the window's
        // decor view; every step below relies on the bound fields.
        ButterKnife.bind(this, dialog.getWindow().getDecorView());
        DialogUtil.getInstance().setScreenOptions(dialog);

        // Backgrounds are applied only here, so a setter called after the dialog is created has no
        // effect on it.
        setBackground(frameLayout, frameBackground);
        setBackground(frameLayoutTop, frameBackgroundTop);
        setBackground(achievementContainer, achievementContainerBackground);
        setBackground(nextButton, nextButtonBackground);
        setBackground(customTitleContainer, customTitleContainerBackground);
        showAvatar();

        GameBook book = GameBookService.getInstance().getCurrentGamebook();
        if (book != null) {
            // Without a current gamebook the title views keep whatever text the layout gives them.
            customTitle.setText(book.getLocalizedName());
            // For a book at chapter index 3 with gamebookEnd false, this reads "Chapter 3
            // Complete!".
            customTitleText.setText(gamebookEnd ? "Gamebook Complete!" : "Chapter " + book.getChapterIndex() + " Complete!");
        }

        Player player = PlayerService.getInstance().getCurrentPlayer();
        if (player != null) {
            // The counts are read once and shown as plain decimal numbers; they do not update
            // while the dialog is open.
            crystalCurrencyText.setText(Integer.toString(player.getCrystals()));
            coinCurrencyText.setText(Integer.toString(player.getCoins()));
        }

        // No rewards are handed out on this screen.
        collected01.setVisibility(View.GONE);
        collected02.setVisibility(View.GONE);
        collected03.setVisibility(View.GONE);

        showAchievements();

        AudioEngine.sharedInstance(getContext()).playSound(R.raw.menuopen, getContext());

        return dialog;
    }

    /**
     * One row per milestone of the story, in id order. Reached milestones animate in; the others
     * stay on their first frame.
     */
    private void showAchievements() {
        // Both milestone maps are keyed by id, and their values are what each AchievementItem is
        // built from.
        EngineManager em = EngineManager.getInstance(getActivity());
        HashMap<String, String> allMilestones = em.getAllMilestones();
        HashMap<String, String> achieved = em.getAchievedMilestones();
        // With no list of all milestones, only the achieved ones are shown, so every row counts as
        // reached and the text reads n/n.
        if (allMilestones == null) {
            allMilestones = new HashMap<>(achieved);
        }

        List<String> ids = new ArrayList<>(allMilestones.keySet());
        // Ids sort as strings, so for example "m10" comes before "m2".
        Collections.sort(ids);
        List<AchievementItem> items = new ArrayList<>();
        int achievedCount = 0;
        for (String id : ids) {
            // An id counts as reached when it is also a key of the achieved map; achieved ids
            // missing from allMilestones are neither shown nor counted.
            boolean isAchieved = achieved.containsKey(id);
            AchievementItem item = new AchievementItem(allMilestones.get(id), allMilestones.get(id), isAchieved);
            List<AchievementItemChild> children = new ArrayList<>();
            children.add(new AchievementItemChild(isAchieved ? "Achieved" : "Not achieved yet"));
            item.setChildrenList(children);
            item.setNew(isAchieved);
            item.setShouldAnimate(isAchieved);
            items.add(item);
            if (isAchieved) {
                achievedCount++;
            }
        }

        AchievementListAdapter adapter = new AchievementListAdapter(getActivity());
        adapter.setAchievementList(items);
        achievementExpandableList.setAdapter(adapter);

        // The bar's range is the row count: with 3 of 4 reached it gets max 4 and progress 3, the
        // text reads "3/4" and the animation sits at 0.75.
        achievementProgressBar.setMax(items.size());
        achievementProgressBar.setProgress(achievedCount);
        achievementsProgressText.setText(achievedCount + "/" + items.size());
        // An empty list would divide by zero, so the animation is held at 0 instead and the text
        // reads "0/0".
        progressLottieAnimView.setProgress(items.isEmpty() ? 0f : (float) achievedCount / items.size());
    }

    /**
     * Draws the avatar the chapter ended on, with its outfit on top, over the top frame.
     */
    private void showAvatar() {
        if (avatar == null) {
            return;
        }
        // For avatar "a1" and outfit "o1", the assets read are characters/a1/a1.png and
        // characters/a1/accessories/o1.png.
        String path = "characters/" + avatar + "/";
        // The avatar is added before the outfit because later children of a FrameLayout draw over
        // earlier ones, which puts the outfit on top.
        addImage(DialogUtil.getInstance().getDrawableFromAssets(path + avatar + ".png", getActivity()));
        if (outfit != null) {
            addImage(DialogUtil.getInstance().getDrawableFromAssets(path + "accessories/" + outfit + ".png", getActivity()));
        }
    }

    /**
     * When the loader returns null, no view is added.
     */
    private void addImage(Drawable drawable) {
        if (drawable != null) {
            ImageView image = new ImageView(getActivity());
            image.setImageDrawable(drawable);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Avatar and outfit both fill the whole top frame and are fitted and centred, so both
            // are scaled into the same box.
            frameLayoutTop.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * A null drawable leaves the view's existing background untouched rather than clearing it.
     */
    private void setBackground(View view, Drawable drawable) {
        if (drawable != null) {
            view.setBackground(drawable);
        }
    }

    @OnClick(R.id.chapter_next_button)
    public void nextPage(View v) {
        playTapSound();

        GameBookService gameBookService = GameBookService.getInstance();
        GameBook book = gameBookService.getCurrentGamebook();
        GameBook nextChapter = null;
        // The lookup is skipped when there is no current book or at the gamebook's end, and that
        // leads to the last branch below.
        if (book != null && !gamebookEnd) {
            // With the current book at chapter 2, this looks up chapter 3 of the same name: an
            // owned chapter 3 posts PLAY_NEW_GAME with it, an unowned one posts SHUTDOWN_GAME with
            // the book's ID, and no chapter 3 posts SHUTDOWN_GAME with null.
            nextChapter = gameBookService.getGamebookByGameAndChapterIndex(book.getName(), book.getChapterIndex() + 1);
        }

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // Without a notification center nothing is posted, but the dialog still dismisses.
        if (nc != null) {
            NSNotification notification;
            // In the branches below, book is never null when nextChapter is set, because the
            // lookup only runs when book is present.
            if (nextChapter != null && nextChapter.isInLibrary()) {
                notification = NSNotification.notificationWithName("PLAY_NEW_GAME", nextChapter);
            } else if (nextChapter != null) {
                // A chapter not yet in the library is bought from its book's page.
                notification = NSNotification.notificationWithName("SHUTDOWN_GAME", Integer.valueOf(book.getGameBookID()));
            } else {
                notification = NSNotification.notificationWithName("SHUTDOWN_GAME", null);
            }
            nc.postNotification(notification, 0);
        }
        dismiss();
    }

    /**
     * The tap sound plays even when sharing is unavailable, and the dialog stays open either way.
     */
    @OnClick(R.id.chapter_share_button)
    public void shareButton(View v) {
        playTapSound();
        if (SharingManager.canShare()) {
            SharingManager.shareFromEndOfChapter(getActivity());
        }
    }

    /**
     * The tap sound is chosen per game from GameManager's current game, so each game can have its
     * own.
     */
    private void playTapSound() {
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.playSoundHelper(buttonTapID, getActivity());
    }

    /**
     * This value is read when the dialog is created, for the title, and again on each Next tap,
     * for the routing.
     */
    public void setGamebookEnd(boolean gamebookEnd) {
        this.gamebookEnd = gamebookEnd;
    }

    public void setFrameBackground(Drawable drawable) {
        frameBackground = drawable;
    }

    public void setFrameBackgroundTop(Drawable drawable) {
        frameBackgroundTop = drawable;
    }

    public void setAchievementContainerBackground(Drawable drawable) {
        achievementContainerBackground = drawable;
    }

    public void setNextButtonBackground(Drawable drawable) {
        nextButtonBackground = drawable;
    }

    public void setCustomTitleContainerBackground(Drawable drawable) {
        customTitleContainerBackground = drawable;
    }

    /**
     * Both values are asset path parts under characters/. The outfit may be null to draw the
     * avatar alone, but a null avatar draws neither.
     */
    public void setAvatarInfo(String avatar, String outfit) {
        this.avatar = avatar;
        this.outfit = outfit;
    }
}
