/*
 * Builds and runs the full-screen in-game options menu shown during chapter play. onCreateDialog
 * inflates the layout, binds views, and fills them from the current gamebook, player, stored
 * settings and the "stats" argument list. The click handlers toggle music, sound effects and game
 * speed, open credits, confirm a chapter replay, or route jump-menu choices. Most actions that
 * leave the menu go out as named notifications on the default notification center rather than
 * direct calls. Closing the dialog by any path ends in onDismiss, which also dismisses the parent
 * dialog and announces that settings closed.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.bigfishgames.bfglib.bfgutils.bfgUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.spyhunter99.supertooltips.ToolTip;
import com.spyhunter99.supertooltips.ToolTipRelativeLayout;
import com.spyhunter99.supertooltips.ToolTipView;
import com.tordazo.lifelinebase.AchievementManager;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.GameBookService;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.SharingManager;
import com.tordazo.lifelinebase.TaxonomyService;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelinebase.model.StatTrackingVariable;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelinebase.utils.ConnectionUtil;
import com.tordazo.lifelinebase.utils.JumpMenuHandler;
import com.tordazo.lifelinebase.utils.TimedBonusHelper;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.PlayerSettings;
import com.tordazo.lifelineengine.ServerInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * CheckpointMenuDialog handles displaying the checkpoint menu UI that is displayed when in chapter progression.
 */

public class CheckpointMenuDialog extends DialogFragment {

    /**
     * Log tag used for the replay, credits and menu-option debug messages.
     */
    private static final String TAG = "CheckpointMenuDialog";

    /**
     * Views below are injected by ButterKnife when onCreateDialog binds to the window's decor
     * view, so they are null until that call returns.
     */
    @BindView(R.id.credits_container) LinearLayout creditsContainer;
    @BindView(R.id.fast_mode_button) LinearLayout fastModeButton;
    @BindView(R.id.fast_mode_button_container) LinearLayout fastModeButtonContainer;
    @BindView(R.id.fast_mode_button_image) ImageView fastModeButtonImage;
    @BindView(R.id.sound_icon) ImageView soundIcon;
    @BindView(R.id.sfx_container) LinearLayout sfxContainer;
    @BindView(R.id.music_icon) ImageView musicIcon;
    @BindView(R.id.music_container) LinearLayout musicContainer;
    @BindView(R.id.restart_container) LinearLayout restartContainer;
    @BindView(R.id.back_button) Button backButton;
    @BindView(R.id.menu_currency1_text) TextView coinsTextView;
    @BindView(R.id.menu_currency2_text) TextView crystalsTextView;
    @BindView(R.id.font_size_bar) SeekBar fontSizeBar;
    @BindView(R.id.gamebook_banner_image) ImageView gamebookBannerImage;
    @BindView(R.id.product_carousel) RelativeLayout productCarousel;
    @BindView(R.id.achievements_text) TextView achievementsText;
    @BindView(R.id.stats_container) LinearLayout statsContainer;
    @BindView(R.id.menu_tool_tip) ToolTipRelativeLayout toolTipRelativeLayout;
    /**
     * Built in setupMenuButtons only when the layout contains the jump menu, so it can stay null.
     */
    private JumpMenu jumpMenu;

    /**
     * Optional dialog this menu was opened from; onDismiss dismisses it too so that closing this
     * menu closes both.
     */
    private DialogFragment parentDialog = null;
    /**
     * Set only when a current gamebook exists at creation; replay and onReplayPurchased do nothing
     * while it is null.
     */
    private GameBook currentChapter = null;
    private TimedBonusHelper timedBonusHelper = null;
    /**
     * Kept from onCreateDialog so setupStatsUI can inflate one row per stat with the same
     * inflater.
     */
    private LayoutInflater inflater;

    /**
     * The tooltip currently shown for a stat, or null; createToolTip replaces it and
     * removeToolTipView clears it.
     */
    ToolTipView toolTipView = null;
    /**
     * Builds the dialog and fills every section before returning it. The content view must be set
     * before ButterKnife binds to the decor view, because the bound fields are looked up inside
     * that view hierarchy. The steps that read the chapter (image, credits, fast mode) depend on
     * currentChapter being set first from the gamebook service.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity activity = getActivity();
        // Uses the PopupDialog style; the window is then stretched to match its parent and given a
        // transparent background so only the layout's own drawing shows.
        Dialog checkpointDialog = new Dialog(activity, R.style.PopupDialog);


        inflater = LayoutInflater.from(getActivity());

        View v = inflater.inflate( R.layout.dialog_checkpoints_menu, null, false);

        checkpointDialog.setTitle(null);
        checkpointDialog.setContentView(v);
        checkpointDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        checkpointDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ButterKnife.bind(this, checkpointDialog.getWindow().getDecorView());

        GameBook book = GameBookService.getInstance().getCurrentGamebook();
        if (book != null) {
            currentChapter = book;
            updateGameImage(book);

            TextView chapterIndex = (TextView) v.findViewById(R.id.chapter_index);
            if (chapterIndex != null) {
                // The chapter label is built as "Chapter " plus the index, e.g. index 3 gives
                // "Chapter 3".
                chapterIndex.setText("Chapter " + book.getChapterIndex());
            }
        }

        Player currentPlayer = PlayerService.getInstance().getCurrentPlayer();
        if (currentPlayer != null) {
            // Currency counts are left at their layout defaults when no player is loaded.
            crystalsTextView.setText(Integer.toString(currentPlayer.getCrystals()));
            coinsTextView.setText(Integer.toString(currentPlayer.getCoins()));
        }

        ButtonEffect.pressEffect(backButton);
        ButtonEffect.pressEffect(restartContainer);
        ButtonEffect.pressEffect(creditsContainer);
        ButtonEffect.pressEffect(musicContainer);
        ButtonEffect.pressEffect(sfxContainer);

        // Credits are offered only when the chapter's author equals one fixed string; otherwise
        // the row is hidden and made unclickable so it takes no taps.
        if (currentChapter != null && "Eipix".equals(currentChapter.getAuthor())) {
            creditsContainer.setClickable(true);
            creditsContainer.setVisibility(View.VISIBLE);
        } else {
            creditsContainer.setClickable(false);
            creditsContainer.setVisibility(View.GONE);
        }

        // Speed control is shown for every chapter type except "image"; the checkbox is synced to
        // the engine's current speed right away.
        if (currentChapter != null && !(currentChapter.getType().equals("image"))) {
            fastModeButtonContainer.setVisibility(View.VISIBLE);
            fastModeButton.setClickable(true);
            ButtonEffect.pressEffect(fastModeButton);
            updateUIForFastMode();
        } else {
            fastModeButtonContainer.setVisibility(View.GONE);
            fastModeButton.setClickable(false);
        }

        setupMenuButtons(v);

        // Set the height of the product carousel, taller on tablets
        float density = activity.getResources().getDisplayMetrics().density;
        boolean isTablet = false;
        try {
            isTablet = bfgUtils.isTablet();
        } catch (Exception e) {
        }
        // Height is given in dp and converted to pixels: at density 2.0 a phone gets 180 × 2 = 360
        // px and a tablet 720 px. If the tablet check throws, the phone height is used.
        int carouselHeight = (int) ((isTablet ? 360 : 180) * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, carouselHeight);
        productCarousel.setLayoutParams(params);

        // Set text size based on current text size setting
        String size = PlayerSettings.readString(activity.getApplicationContext(), "text_size", "0");
        // The stored value must be numeric; a non-numeric string makes parseInt throw out of
        // onCreateDialog. Integer division maps it to the bar, e.g. stored "3" gives progress 1.
        int sizeInt = Integer.parseInt(size);
        // Progress is set before the listener is attached, so this initial value does not post a
        // TEXT_SIZE_CHANGED notification.
        fontSizeBar.setProgress(sizeInt / 2); // 0 through 4 maps to 0 to 2
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                if (nc != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("size", progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    NSNotification notification = NSNotification.notificationWithName("TEXT_SIZE_CHANGED", json);
                    nc.postNotification(notification, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Shared screen options from DialogUtil are applied to this dialog's window before it is
        // shown.
        DialogUtil.getInstance().setScreenOptions(checkpointDialog);

        updateMusicIcon();
        updateSfxIcon();

        // Reports that the options menu was shown each time the dialog is created.
        bfgGameReporting.sharedInstance().logCustomPlacement("options_shown");

        updateAchievementsText();

        // The stats section is filled only when the caller passed a "stats" parcelable list;
        // without it the container keeps its layout contents.
        Bundle arguments = getArguments();
        if (arguments != null) {
            ArrayList<StatTrackingVariable> statTrackingVariables = arguments.getParcelableArrayList("stats");
            if (statTrackingVariables != null) {
                setupStatsUI(statTrackingVariables);
            }
        }

        return checkpointDialog;
    }

    /**
     * This function displays the game image at the appropriate resolution based on the device's density
     * @param book GameBook object containing data for the book being displayed.
     */
    private void updateGameImage(GameBook book)
    {
        // Picks an image size label from the screen density, used only when the URL has to be
        // built here.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        String size = ContentManager.getInstance().getSizeForDensity(density);

        String url = book.getHeroImage();
        if (url == null) {
            final String assets = "assets";
            // With no hero image URL on the book, one is built as server URL + "assets/hero/<book
            // name>/<size>".
            url = ServerInterface.getServerUrl() + assets + "/" + "hero" + "/" + book.getName() + "/" + size;
        }

        // Lowers Glide's memory budget for the banner load.
        Glide.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
        RequestBuilder<Drawable> requestBuilder = Glide.with(getContext())
                .asDrawable()
        ;
        // Any URL without "http" in it is treated as relative and passed to createServerUrl to
        // become a full server address.
        if (!url.contains("http")) {
            url = ServerInterface.createServerUrl(url);
        }
        requestBuilder.load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Both callbacks return false, so Glide still handles failure and delivery
                        // into the ImageView itself.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(gamebookBannerImage);

        // The banner width is unknown until layout has run, so resizing waits for the first global
        // layout pass.
        final ViewTreeObserver observer = gamebookBannerImage.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so it runs once; the setLayoutParams call in the resize triggers
                // another layout pass that would otherwise call this again.
                gamebookBannerImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateGamebookBannerDimensions();
            }
        });
    }

    /**
     * This method resets the dimensions for the gamebook banner image once its layout is done.
     */
    private void updateGamebookBannerDimensions() {
        // update banner height
        Resources r = getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        // Height is derived from the laid-out width at 16:9, e.g. width 1080 gives 1080 / 1.777… =
        // 607.5, truncated to 607 px.
        float aspectRatio = 16f / 9f;
        int width = gamebookBannerImage.getWidth();
        int height = (int) (width / aspectRatio);

        ViewGroup.LayoutParams layoutParams = gamebookBannerImage.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        gamebookBannerImage.setLayoutParams(layoutParams);
    }

    /**
     * This method handles toggling music on and off
     * @param v View connected to music container
     */
    @OnClick(R.id.music_container)
    public void toggleMusic(View v) {
        // The tap sound is played before the setting flips, using the game's own button sound.
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.sharedInstance(getContext()).playSound(buttonTapID, getContext());

        // Turning music on resumes the stored current track. If the engine already holds that
        // track it is played directly; otherwise the track's asset path "music/<track>.mp3" is
        // resolved for the current chapter key and wrapped in a Uri.
        if (!AudioEngine.musicEnabled(getContext())) {
            AudioEngine.setMusicEnabled(true, getContext());

            String currentMusic = AudioEngine.getCurrentTrack(getContext());
            if (AudioEngine.sharedInstance(getContext()).containsMusic(currentMusic)) {
                AudioEngine.sharedInstance(getContext()).playMusic(getContext(), currentMusic);
            } else {
                // Get music uri based on current track name
                String game = GameManager.getInstance().getGameChapterKey();
                String mediaAssetFilename = ContentManager.getInstance().getAudioAsset(game, "music/" + currentMusic + ".mp3", getContext());
                Uri.Builder uriBuilder = new Uri.Builder();
                uriBuilder.path(mediaAssetFilename);

                AudioEngine.sharedInstance(getContext()).playMusicForWaypoint(currentMusic, uriBuilder.build(), getContext());
            }
        } else {
            // Turning music off both saves the setting and pauses playback.
            AudioEngine.setMusicEnabled(false, getContext());
            AudioEngine.sharedInstance(getContext()).pauseMusic(getContext(), true);
        }
        // The icon is refreshed after the change so it reflects the new setting.
        updateMusicIcon();
    }

    /**
     * This method handles toggling sfx on and off
     * @param v View connected to sfx container
     */
    @OnClick(R.id.sfx_container)
    public void toggleSfx(View v) {
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.sharedInstance(getContext()).playSound(buttonTapID, getContext());

        // Flips the stored sound-effects flag, then refreshes the speaker icon to match.
        if (!AudioEngine.soundEffectsEnabled(getContext())) {
            AudioEngine.setSoundEffectsEnabled(true, getContext());
        } else {
            AudioEngine.setSoundEffectsEnabled(false, getContext());
        }
        updateSfxIcon();
    }

    /**
     * This method updates the music speaker icon based on whether music is enabled.
     */
    private void updateMusicIcon() {
        // Music on shows the on icon over a black button; off shows the off icon over a light red
        // one.
        if (AudioEngine.musicEnabled(getContext())) {
            musicIcon.setImageResource(R.drawable.icon_music_on);
            musicContainer.setBackgroundResource(R.drawable.rounded_corner_button_black);
        } else {
            musicIcon.setImageResource(R.drawable.icon_music_off);
            musicContainer.setBackgroundResource(R.drawable.rounded_corner_button_light_red);
        }
    }

    /**
     * This method updates the sfx speaker icon based on whether sfx are enabled
     */
    private void updateSfxIcon() {
        // Mirrors updateMusicIcon: off uses the red background, on uses black.
        if (!AudioEngine.soundEffectsEnabled(getContext())) {
            soundIcon.setImageResource(R.drawable.icon_sound_off);
            sfxContainer.setBackgroundResource(R.drawable.rounded_corner_button_light_red);
        } else {
            soundIcon.setImageResource(R.drawable.icon_sound_on);
            sfxContainer.setBackgroundResource(R.drawable.rounded_corner_button_black);
        }
    }

    /**
     * This method shows the replay dialog on call.
     * @param v View used to replay current gamebook.
     */
    @OnClick(R.id.restart_container)
    public void replay(View v) {
        Log.d(TAG, "Replay clicked");
        // The confirmation is opened only when a chapter is loaded; the tap sound plays either
        // way.
        showReplayDialog();
        AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
        return;
    }

    private void showReplayDialog() {
        if (currentChapter != null) {
            onShowReplayDialog(null);
        }
    }

    /**
     * Runs when the player confirms the replay. It posts HIDE_LOADING, then TRIGGER_WAYPOINT with
     * waypoint "Start" to restart the chapter from its beginning, and finally closes the menu. The
     * dismiss runs even when no notification center is available.
     */
    public void onReplayPurchased(NSNotification notification) {
        if (currentChapter == null) {
            return;
        }

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

        if (nc != null) {
            NSNotification newNotification = NSNotification.notificationWithName("HIDE_LOADING", null);
            nc.postNotification(newNotification, 0);
            JSONObject json = new JSONObject();
            try {
                json.put("waypoint", "Start");
            } catch (Exception e) {
                e.printStackTrace();
            }
            newNotification = NSNotification.notificationWithName("TRIGGER_WAYPOINT", json);
            nc.postNotification(newNotification, 0);
        }

        dismiss();
    }

    /**
     * This method displays the credits dialog, which is only shown for certain creators
     * @param v View connected to credits button
     */
    @OnClick(R.id.credits_container)
    public void credits(View v) {
        // Credits text comes from the engine's word lookup under "credits"; if missing, only a
        // debug log is written and no dialog opens.
        String creditsContent = EngineManager.getInstance(getActivity()).lookUpWord("credits");
        if (creditsContent == null) {
            Log.d(TAG, "Credit string missing from strings");
        } else {
            AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
            CreditsDialog creditsDialog = new CreditsDialog();
            Bundle args = new Bundle();
            // The credits text is handed to CreditsDialog through its arguments bundle under
            // "credits".
            args.putString("credits", creditsContent);
            creditsDialog.setArguments(args);
            creditsDialog.show(getActivity().getSupportFragmentManager(), "Credits Dialog");
        }
        return;
    }

    /**
     * This method handles closing the checkpoint menu dialog
     * @param v Params used to handle back call
     */
    @OnClick(R.id.back_button)
    public void back(View v) {
        // Plays the tap sound, then dismisses; onDismiss performs the rest of the closing work.
        AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
        dismiss();
    }

    /**
     * This methods sets the parent fragment dialog from which this dialog was opened
     * @param parentDialog DialogFragment object that goes to the previous dialog.
     */
    public void setParentDialog(DialogFragment parentDialog) {
        this.parentDialog = parentDialog;
    }

    /**
     * Runs on every dismissal, whether from back, replay, a menu option or the system. It closes
     * the parent dialog if one was set and posts SETTINGS_CLOSED.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (parentDialog != null) {
            parentDialog.dismiss();
        }

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName("SETTINGS_CLOSED", null);
            nc.postNotification(notification, 0);
        }
    }

    /**
     * "Share" opens sharing while an activity is attached. Any other option, such as "Store", is
     * posted as SHUTDOWN_GAME with the option name as its payload, and the menu is dismissed. When
     * no notification center exists, nothing is posted and the menu stays open.
     */
    private void handleMenuOption(String menuOption) {
        Log.d(TAG, menuOption);
        if (menuOption.equals("Share") && getActivity() != null) {
            SharingManager.shareFromInGame(getActivity());
        } else {
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if (nc != null) {
                NSNotification notification = NSNotification.notificationWithName("SHUTDOWN_GAME", menuOption);
                nc.postNotification(notification, 0);
                dismiss();
            }
        }
    }

    private void setupMenuButtons(View v) {

        // The jump menu is wired only if the layout has the jump_menu view.
        RelativeLayout jumpMenuLayout = (RelativeLayout) v.findViewById(R.id.jump_menu);

        if (jumpMenuLayout != null) {
            jumpMenu = new JumpMenu(jumpMenuLayout);
            jumpMenu.setHandler(new JumpMenuHandler() {
                public void handleMenuOption(String menuOption) {
                    // Each jump-menu press is logged with the menu's layout data before being
                    // routed to this dialog's handleMenuOption.
                    TaxonomyService.logJumpMenuButtonPress(CheckpointMenuDialog.this.getContext(), menuOption, jumpMenu.getJumpMenuLayoutData());
                    CheckpointMenuDialog.this.handleMenuOption(menuOption);
                }
            });

            // The menu is reset to its default state and its freebie badge is refreshed for the
            // current context.
            jumpMenu.setJumpMenuToDefault();
            jumpMenu.updateFreebieBadge(getContext());
        }
    }

    private void showAccountDialog() {
        AccountSettingsDialog accountDialog = new AccountSettingsDialog();
        accountDialog.show(getActivity().getSupportFragmentManager(), "Account Settings");
    }

    /**
     * The notification argument is not read, so showReplayDialog passes null. Nothing happens once
     * the fragment is detached from its activity. When offline, the connection-required dialog is
     * shown instead of the confirmation.
     */
    public void onShowReplayDialog(NSNotification notification) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!GameManager.isOnline(activity)) {
            ConnectionUtil.showConnectionRequiredDialog(activity);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.replay_chapter_text)
                    .setTitle(R.string.replay_chapter_title);
            // Confirming plays the tap sound and restarts the chapter through onReplayPurchased;
            // declining only plays the sound and leaves the menu open.
            builder.setPositiveButton(R.string.replay_chapter_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AudioEngine.playSoundHelper(R.raw.button_tap, null);
                    CheckpointMenuDialog.this.onReplayPurchased(null);
                    return;
                }
            });
            builder.setNegativeButton(R.string.replay_chapter_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AudioEngine.playSoundHelper(R.raw.button_tap, null);
                    return;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return;
    }

    /**
     * The speed flag is compared case-insensitively: "normal" becomes "Fast", and any other value,
     * including unknown ones, becomes "Normal". The checkbox is then refreshed.
     */
    @OnClick(R.id.fast_mode_button)
    public void toggleFastMode() {
        AudioEngine.sharedInstance(getContext()).playSound(R.raw.button_tap, getContext());

        if(EngineManager.getInstance(getContext()).getGameSpeed().equalsIgnoreCase("normal")) {
            EngineManager.getInstance(getContext()).setGameSpeed("Fast");
        } else {
            EngineManager.getInstance(getContext()).setGameSpeed("Normal");
        }
        updateUIForFastMode();
    }


    /**
     * The first currency frame opens the store through the same route as the jump menu's "Store"
     * option, which also dismisses this menu.
     */
    @OnClick(R.id.menu_currency_frame_1)
    public void openStoreFromCurrencyFrame() {

        AudioEngine.sharedInstance(getContext()).playSound(R.raw.button_tap, getContext());
        handleMenuOption("Store");
    }

    /**
     * The box is checked only when the engine speed equals "fast", ignoring case.
     */
    private void updateUIForFastMode() {

        int fastModeResource = R.drawable.icon_checkbox_unchecked;
        if(EngineManager.getInstance(getContext()).getGameSpeed().equalsIgnoreCase("fast")) {
            fastModeResource = R.drawable.icon_checkbox_checked;
        }

        fastModeButtonImage.setImageResource(fastModeResource);
    }

    private void updateAchievementsText() {
        // The total falls back to 7 when the engine has no milestone map; otherwise it is the
        // map's size.
        int i = 7;
        HashMap<String, String> milestones = EngineManager.getInstance(getActivity()).getAllMilestones();
        if (milestones != null) {
            i = milestones.size();
        }
        int milestonesAchieved = AchievementManager.getInstance().getNumberAchievementsEarned();

        // Index 14 is the first character after "Achievements: ", so the span colors the first
        // digit of the earned count, e.g. the "3" in "Achievements: 3/7".
        SpannableString spanString = new SpannableString(String.format("Achievements: %d/%d", milestonesAchieved, i));
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.universeBlueDark)), 14, 15,0);

        achievementsText.setText(spanString);
    }

    /**
     * Adds one row per visible stat, each with its icon, value, style colors and a tap tooltip.
     */
    private void setupStatsUI(ArrayList<StatTrackingVariable> statTrackingVariables) {
        Activity activity = getActivity();
        // Cleared first so calling this again replaces the rows instead of adding duplicates.
        statsContainer.removeAllViews(); // Clear so we don't add to existing

        for (int i = 0; i < statTrackingVariables.size(); i++) {
            final StatTrackingVariable variable = statTrackingVariables.get(i);

            // Don't show stats UI if the stat is hidden
            if (variable.getValue() == null)
                continue;

            // Stats with a null value are skipped before any row is inflated.
            View view = inflater.inflate(R.layout.rpg_menu_stat_ui, null);

            // Set icon
            Drawable d = DialogUtil.getInstance().getDrawableFromAssets(variable.getVariableIconFilename(), activity);
            if (d != null) {
                ImageView image = (ImageView) view.findViewById(R.id.stat_icon);
                image.setImageDrawable(d);
            }

            // Set amount
            TextView text = (TextView) view.findViewById(R.id.stat_bank_text);
            // The value is shown as its intValue().
            text.setText(Integer.toString(variable.getValue().intValue()));

            // Change icon color based on style
            String alias = variable.getVariableName();

            // Colors default to white and the tooltip label defaults to the variable name when the
            // engine has no style for this stat.
            HashMap<String, String> style = EngineManager.getInstance(activity).getStatStyle(variable.getVariableName());
            int bgFillColorInt = getResources().getColor(R.color.white);
            int textColor = getResources().getColor(R.color.white);
            if (style != null) {
                String bgFillColor = style.get("bg_fill_color");
                // A style color may be stored with or without a leading "#"; one is added when
                // missing, e.g. "ff8800" becomes "#ff8800". Color.parseColor throws on any value
                // it cannot parse.
                if (!bgFillColor.startsWith("#"))
                    bgFillColor = "#" + bgFillColor;
                ImageView wheel = (ImageView) view.findViewById(R.id.wheel_fill);
                bgFillColorInt = Color.parseColor(bgFillColor);
                wheel.setImageTintList(ColorStateList.valueOf(bgFillColorInt));

                String bgShadeColor = style.get("bg_shade_color");
                if (!bgShadeColor.startsWith("#"))
                    bgShadeColor = "#" + bgShadeColor;
                ImageView wheelShade = (ImageView) view.findViewById(R.id.wheel_shade);
                wheelShade.setImageTintList(ColorStateList.valueOf(Color.parseColor(bgShadeColor)));

                String textColorString = style.get("text_color");
                if (!textColorString.startsWith("#"))
                    textColorString = "#" + textColorString;
                textColor =Color.parseColor(textColorString);
                // With a style present, the tooltip label comes from the style's "alias" entry.
                alias = style.get("alias");
            }

            // Setup tooltip
            final String finalAlias = alias;
            final int fColor = bgFillColorInt;
            final int fTextColor = textColor;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createToolTip(v, finalAlias, fColor, fTextColor);
                }
            });

            statsContainer.addView(view);
        }
    }

    /**
     * Shows one tooltip anchored to the tapped row's fill wheel, colored with the stat's fill
     * color and labeled with its alias in the text color.
     */
    public void createToolTip(View view, String alias, int color, int textColor) {

        final Activity activity = getActivity();

        ImageView wheel = (ImageView) view.findViewById(R.id.wheel_fill);

        // inflate the Custom Tool tip Layout
        View customToolTip = View.inflate(activity, R.layout.rpg_stat_tooltip, null);

        // declare new ToolTip object
        final ToolTip toolTip = new ToolTip()
                .withShadow()
                .withContentView(customToolTip)
                .withColor(color)
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);

        // Existing children are removed first so at most one stat tooltip is shown at a time.
        toolTipRelativeLayout.removeAllViews();
        toolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, wheel);

        TextView statAlias = (TextView) toolTipView.findViewById(R.id.stat_alias);
        statAlias.setText(alias);
        statAlias.setTextColor(textColor);

        toolTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeToolTipView();
            }
        });

        // The layout is made clickable so a tap anywhere on it, as well as on the tooltip itself,
        // closes the tooltip.
        toolTipRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeToolTipView();
            }
        });

        toolTipRelativeLayout.setClickable(true);
        toolTipRelativeLayout.addView(toolTipView);
    }

    /**
     * Safe to call twice: the view is removed only once. The layout always becomes unclickable
     * again so it stops catching taps meant for the menu underneath.
     */
    private void removeToolTipView() {
        if (toolTipView != null) {
            toolTipView.remove();
            toolTipView = null;
        }
        toolTipRelativeLayout.setClickable(false);
    }
}
