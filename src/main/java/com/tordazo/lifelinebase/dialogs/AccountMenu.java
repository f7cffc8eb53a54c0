/*
 * Builds and runs the full-screen account and settings panel that sits over the main menu.
 * renderMenu inflates the account_dialog layout once into menu_dialog_container, refreshes each
 * section's text and icons from the player, audio and package state, attaches the click handlers,
 * and slides the panel in. dismissMenu starts the slide-out and hides the view, and the nested
 * listener hides it again once the animation ends. Button handlers pass work to shared singletons
 * for login, profile, support, purchases, cache and links. The package-level reset and label
 * methods are called by the separate click listener classes, which send QA requests or flip debug
 * flags and then refresh the matching label.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgreporting.bfgRave;
import com.tordazo.lifelinebase.AnswersLogger;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.ContextualFtueManager;
import com.tordazo.lifelinebase.FtueManager;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.PurchaseManager;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelinebase.utils.DebugUtil;
import com.tordazo.lifelinebase.utils.DeviceUtils;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.ServerInterface;
import com.tordazo.lifelineengine.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inflated view is cached and reused across renders, so every findViewById in the update
 * methods needs renderMenu to have run at least once.
 */
public class AccountMenu extends SubMenu {

    /**
     * Host activity, used as the context for inflation, dialogs, toasts, system services, package
     * info and the support fragment manager.
     */
    private final MainMenu menu;

    /**
     * Null until the first renderMenu. After that, the same view stays inside the container and
     * only its visibility changes, so each update method assumes it is non-null.
     */
    private View menuView;

    final String TAG = "StoreMenu";

    /**
     * Set to true at the end of renderMenu and to false in dismissMenu. isMenuShowing reads it.
     */
    private boolean menuShowing;

    private final Logger logger = new AnswersLogger();

    /**
     * One listener instance is reused for every slide-out animation.
     */
    private final MenuSlideOutListener menuSlideOutListener = new MenuSlideOutListener(this);

    /**
     * The panel starts hidden, and nothing is inflated until renderMenu.
     */
    public AccountMenu(MainMenu menu) {
        this.menu = menu;
        menuShowing = false;
    }

    @Override
    public void renderMenu() {
        menu.hideProgressBar(null);
        // Requests the theme music each time the panel opens.
        AudioEngine.sharedInstance(menu.getApplicationContext()).playThemeMusic(menu.getApplicationContext());

        // Inflate menu
        FrameLayout menuContainer = (FrameLayout) menu.findViewById(R.id.menu_dialog_container);
        // Inflates with attachToRoot false and adds the view by hand, only on the first render.
        // Later renders reuse the same view, so the container never holds two copies.
        if(menuView == null){
            menuView = LayoutInflater.from(menu).inflate(R.layout.account_dialog, menuContainer, false);
            menuContainer.addView(menuView);
        }
        // Let the menu consume touches so they don't reach the views behind it
        menuView.setClickable(true);

        // Every section is refreshed on each render because login state, audio settings and the
        // player ID can change while the panel is hidden. Each setOnClickListener call replaces
        // the earlier handler instead of adding a second one.
        updateVersionText();
        updateSignInButton();
        updateEditProfileButton();
        updateAudioButtons();
        updatePlayerIDButtons();
        updateSupportButtons();
        updateLegalButtons();
        updateSocialMediaButtons();
        setupQAButtons();

        // The slide-in starts before the view is made visible, and only then is the panel recorded
        // as showing.
        Animation animIn = AnimationUtils.loadAnimation(menu, R.anim.fullscreen_slide_in_up);
        menuView.startAnimation(animIn);
        menuView.setVisibility(View.VISIBLE);
        menuShowing = true;
    }

    @Override
    public void dismissMenu() {
        // Precondition: renderMenu has run at least once. When assertions are disabled, a dismiss
        // before the first render fails at startAnimation instead.
        assert (menu != null);
        assert (menuView != null);

        // Animating the slide out
        Animation animOut = AnimationUtils.loadAnimation(menu, R.anim.fullscreen_slide_out_down);
        // When the slide-out ends, the listener posts removeMenuView, which sets the view to GONE
        // again.
        animOut.setAnimationListener(menuSlideOutListener);
        menuView.startAnimation(animOut);

        menuView.setVisibility(View.GONE);
        menuShowing = false;
    }

    // Called by the menu slide out listener
    private void removeMenuView() {
        // Guards the delayed callback against a view that was never inflated.
        if(menuView != null) {
            menuView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the versionName of this package after the word Version. If the package lookup throws,
     * the label keeps the text the layout gave it.
     */
    private void updateVersionText() {
        TextView version = (TextView) menuView.findViewById(R.id.version_text);
        try {
            PackageInfo pInfo = menu.getPackageManager().getPackageInfo(menu.getPackageName(), 0);
            String ver = pInfo.versionName;
            version.setText("Version " + ver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The label and the action both depend on isAuthenticated() returning 1. The click handler
     * reads the state again at tap time, so the action follows the current login state even if the
     * label was set earlier.
     */
    private void updateSignInButton() {
        TextView signIn = (TextView) menuView.findViewById(R.id.sign_in_button_text);

        if (PlayerService.getInstance().isAuthenticated() == 1) {
            signIn.setText(R.string.account_log_out);
        } else {
            signIn.setText(R.string.account_log_in);
        }

        LinearLayout signInButton = (LinearLayout) menuView.findViewById(R.id.sign_in_button);
        ButtonEffect.pressEffect(signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                // Log out
                if (PlayerService.getInstance().isAuthenticated() == 1) {
                    // Logging out asks for confirmation first. Only the positive button calls
                    // logoutUser, and the negative button just closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(menu);
                    builder.setMessage("Are you sure you want to log out?").setTitle("Log out?");
                    //add ok button
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            PlayerService.getInstance().logoutUser();
                        }
                    });
                    //add cancel button
                    builder.setNegativeButton(R.string.checkpoint_rewind_nevermind, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    //create AlertDialog
                    AlertDialog dialog = builder.create();
                    //show AlertDialog
                    dialog.show();

                }
                // Log in
                else {
                    // Not signed in, so the login screen opens with the host activity as its
                    // context.
                    PlayerService.getInstance().showBFGLoginScreen(menu);
                }
            }
        });
    }

    private void updateEditProfileButton() {
        LinearLayout editProfileButton = (LinearLayout) menuView.findViewById(R.id.edit_profile_button);
        ButtonEffect.pressEffect(editProfileButton);
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                // Asks the VM for a garbage collection before the profile screen opens. The VM may
                // ignore the hint.
                System.gc();
                bfgRave.sharedInstance().presentProfile(menu);
            }
        });
    }

    /**
     * Icons are set from the stored settings before the handlers are attached, so the panel opens
     * showing the current state.
     */
    private void updateAudioButtons() {
        updateMusicIcon();
        updateSfxIcon();

        LinearLayout musicButton = (LinearLayout) menuView.findViewById(R.id.music_button);
        ButtonEffect.pressEffect(musicButton);
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                toggleMusic();
            }
        });

        LinearLayout sfxButton = (LinearLayout) menuView.findViewById(R.id.sfx_button);
        ButtonEffect.pressEffect(sfxButton);
        sfxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                toggleSfx();
            }
        });
    }

    /**
     * Flips the stored music setting. Turning it on resumes the current track when the current
     * screen is the graphic or text game, and starts the theme music otherwise. Turning it off
     * pauses the game music and stops the theme music, so both sources go quiet. The icon is
     * refreshed last so it matches the new stored value.
     */
    private void toggleMusic() {
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.sharedInstance(menu).playSound(buttonTapID, menu);
        if (!AudioEngine.musicEnabled(menu)) {
            AudioEngine.setMusicEnabled(true, menu);
            if (GameManager.getInstance().getCurrentGameScreen().equals(GameManager.GRAPHIC_GAME) ||
                    GameManager.getInstance().getCurrentGameScreen().equals(GameManager.TEXT_GAME)) {
                AudioEngine.sharedInstance(menu).playMusic(menu, AudioEngine.getCurrentTrack(menu));
            } else {
                AudioEngine.sharedInstance(menu).playThemeMusic(menu);
            }
        } else {
            AudioEngine.setMusicEnabled(false, menu);
            AudioEngine.sharedInstance(menu).pauseMusic(menu, true);
            AudioEngine.sharedInstance(menu).stopThemeMusic(menu);
        }
        updateMusicIcon();
    }

    /**
     * Music enabled shows the on icon on a black background. Music disabled shows the off icon on
     * a light red background.
     */
    private void updateMusicIcon() {
        LinearLayout musicButton = (LinearLayout) menuView.findViewById(R.id.music_button);
        ImageView musicIcon = (ImageView) menuView.findViewById(R.id.music_button_icon);
        if (AudioEngine.musicEnabled(menu)) {
            musicIcon.setImageResource(R.drawable.icon_music_on);
            musicButton.setBackgroundResource(R.drawable.rounded_corner_button_black);
        } else {
            musicIcon.setImageResource(R.drawable.icon_music_off);
            musicButton.setBackgroundResource(R.drawable.rounded_corner_button_light_red);
        }
    }

    /**
     * Only the stored sound-effects flag is flipped here, and nothing that is already playing is
     * stopped. The icon is then refreshed from the new value.
     */
    private void toggleSfx() {
        int buttonTapID = UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame());
        AudioEngine.sharedInstance(menu).playSound(buttonTapID, menu);
        if (!AudioEngine.soundEffectsEnabled(menu)) {
            AudioEngine.setSoundEffectsEnabled(true, menu);
        } else {
            AudioEngine.setSoundEffectsEnabled(false, menu);
        }
        updateSfxIcon();
    }

    /**
     * Uses the same black and light red scheme as the music button, driven by the sound-effects
     * flag.
     */
    private void updateSfxIcon() {
        LinearLayout sfxButton = (LinearLayout) menuView.findViewById(R.id.sfx_button);
        ImageView sfxIcon = (ImageView) menuView.findViewById(R.id.sfx_button_icon);
        if (AudioEngine.soundEffectsEnabled(menu)) {
            sfxIcon.setImageResource(R.drawable.icon_sound_on);
            sfxButton.setBackgroundResource(R.drawable.rounded_corner_button_black);
        } else {
            sfxIcon.setImageResource(R.drawable.icon_sound_off);
            sfxButton.setBackgroundResource(R.drawable.rounded_corner_button_light_red);
        }
    }

    /**
     * Shows the current player's numeric ID as plain digits; for example, 12345 is displayed as
     * the text 12345.
     */
    private void updatePlayerIDButtons() {

        TextView playerID = (TextView) menuView.findViewById(R.id.player_id_text);
        int id = PlayerService.getInstance().getCurrentPlayer().getPlayerID();
        playerID.setText(Integer.toString(id));

        LinearLayout copyButton = (LinearLayout) menuView.findViewById(R.id.copy_button);
        ButtonEffect.pressEffect(copyButton);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                copyPlayerID();
            }
        });
    }

    /**
     * The clip holds the number shown in player_id_text. If the clipboard service is null, nothing
     * is copied and no toast appears.
     */
    private void copyPlayerID() {
        // The clip text is read from PlayerService at tap time, and the label given to the clip is
        // what the system shows for the entry.
        ClipboardManager clipboard = (ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Lifeline Player ID", PlayerService.getInstance().getPlayerID());
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast mytoast = Toast.makeText(menu, "Copied to Clipboard!", Toast.LENGTH_SHORT);
            mytoast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
            mytoast.show();
        }
    }

    private void showPurchasesConsumedToast() {
        Toast mytoast = Toast.makeText(menu, "Purchases Restored!", Toast.LENGTH_SHORT);
        mytoast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        mytoast.show();
    }

    private void showCacheClearedToast() {
        Toast mytoast = Toast.makeText(menu, "Cache Cleared!", Toast.LENGTH_SHORT);
        mytoast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        mytoast.show();
    }

    /**
     * Opens an email draft to the fixed feedback address with an empty subject line.
     */
    private void sendBetaFeedback() {
        String[] addresses = {"feedback@studio.example"};
        String subject = "";
        composeEmail(addresses, subject);
    }

    private void composeEmail(String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // resolveActivity returns null when no installed app can handle the intent. Skipping
        // startActivity in that case avoids an ActivityNotFoundException.
        if (intent.resolveActivity(menu.getPackageManager()) != null) {
            menu.startActivity(intent);
        }
    }

    /**
     * Wires the FAQ, credits, restore purchases and clear cache controls. The first two are
     * Buttons and the last two are TextViews, so the casts must match the layout.
     */
    private void updateSupportButtons() {
        Button faqButton = (Button) menuView.findViewById(R.id.faq_button);
        ButtonEffect.pressEffect(faqButton);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                bfgManager.sharedInstance().showSupport();
            }
        });

        Button creditsButton = (Button) menuView.findViewById(R.id.credits_button);
        ButtonEffect.pressEffect(creditsButton);
        creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                showCredits();
            }
        });

        TextView restorePurchaseButton = (TextView) menuView.findViewById(R.id.restore_purchases_button);
        ButtonEffect.pressEffect(restorePurchaseButton);
        restorePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                PurchaseManager.getInstance(menu).retryIncompletePurchases(menu);
                // The toast is shown as soon as retryIncompletePurchases has been called, without
                // waiting for any outcome.
                showPurchasesConsumedToast();
            }
        });

        TextView clearCacheButton = (TextView) menuView.findViewById(R.id.clear_bundle_cache);
        ButtonEffect.pressEffect(clearCacheButton);
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);

                // Clearing the cache asks for confirmation. Only OK deletes the cache and shows
                // the toast, and the negative button just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(menu);
                builder.setMessage(menu.getResources().getString(R.string.clear_cache_body)).setTitle(menu.getResources().getString(R.string.clear_cache_title));
                //add cancel button
                builder.setNegativeButton(R.string.checkpoint_rewind_nevermind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                //add ok button
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DeviceUtils.deleteCache(menu);
                        showCacheClearedToast();
                    }
                });
                //create AlertDialog
                AlertDialog dialog = builder.create();
                //show AlertDialog
                dialog.show();
            }
        });
    }

    /**
     * Each icon opens a URL read from string resources through the host's onOpenURL.
     */
    private void updateSocialMediaButtons() {
        ImageView twitter = (ImageView) menuView.findViewById(R.id.twitter);
        ButtonEffect.pressEffect(twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                menu.onOpenURL(menu.getResources().getString(R.string.twitter_url));
            }
        });

        ImageView facebook = (ImageView) menuView.findViewById(R.id.facebook);
        ButtonEffect.pressEffect(facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                menu.onOpenURL(menu.getResources().getString(R.string.facebook_url));
            }
        });

        ImageView instagram = (ImageView) menuView.findViewById(R.id.instagram);
        ButtonEffect.pressEffect(instagram);
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                menu.onOpenURL(menu.getResources().getString(R.string.instagram_url));
            }
        });

        ImageView threemingames = (ImageView) menuView.findViewById(R.id.threemingames);
        ButtonEffect.pressEffect(threemingames);
        threemingames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                menu.onOpenURL(menu.getResources().getString(R.string.threemingame_url));
            }
        });
    }

    /**
     * Terms of service and privacy policy both open screens through the shared manager singleton.
     */
    private void updateLegalButtons() {
        LinearLayout termsButton = (LinearLayout) menuView.findViewById(R.id.terms_of_service_button);
        ButtonEffect.pressEffect(termsButton);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                bfgManager.sharedInstance().showTerms();
            }
        });

        LinearLayout privacyButton = (LinearLayout) menuView.findViewById(R.id.privacy_policy_button);
        ButtonEffect.pressEffect(privacyButton);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                bfgManager.sharedInstance().showPrivacy();
            }
        });
    }

    /**
     * True between a renderMenu and the next dismissMenu.
     */
    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * A non-static inner class, so it can call the private removeMenuView. Its field menu shadows
     * the outer MainMenu field, so inside this class menu means the AccountMenu.
     */
    private class MenuSlideOutListener implements Animation.AnimationListener {

        final AccountMenu menu;

        public MenuSlideOutListener(AccountMenu accountMenu) {
            this.menu = accountMenu;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hide the view shortly after the slide out has finished
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main looper 10 ms after the animation ends, outside the
                    // animation callback itself.
                    menu.removeMenuView();
                }
            }, 10);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Package-private so ResetFtueClickListener can call it. When the configured server URL
     * matches the production URL, it returns before sending anything. Otherwise it asks the server
     * to reset FTUE progress. On success it also clears the local FTUE flags. On error it only
     * shows a dialog and logs, leaving local state untouched.
     */
    final void resetFtue() {
        // Not allowed on the production server
        if (ServerInterface.getServerUrl().equals("https://f2p.publisher.example/nodejs08/")) {
            return;
        }
        LLRequestQueue queue = LLRequestQueue.getInstance(this.menu);
        String url = ServerInterface.createServerUrl("ftue/reset/");
        // Captured as a final local so the anonymous response listeners can build dialogs and
        // reset local state with the activity.
        final Activity fActivity = this.menu;
        // A GET request to the ftue/reset/ path built by ServerInterface, sent through the app's
        // shared request queue.
        LLStringRequest stringRequest = new LLStringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                        builder.setMessage("FTUE progress has been reset. Restart game to launch FTUE").setTitle("FTUE");
                        //add ok button
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        //create AlertDialog
                        AlertDialog dialog = builder.create();
                        //show AlertDialog
                        dialog.show();

                        // Reset the local FTUE state as well
                        FtueManager.getInstance().markCompletedLocal(false, fActivity);
                        ContextualFtueManager.getInstance().resetFtueVariables(fActivity);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                builder.setMessage("FTUE progress has NOT been reset due to server error. Please try again.").setTitle("FTUE");
                //add ok button
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                //create AlertDialog
                AlertDialog dialog = builder.create();
                //show AlertDialog
                dialog.show();
                error.printStackTrace();
            }
        });
        queue.addToRequestQueue(stringRequest);

    }

    private void setupQAButtons() {
    }

    /**
     * Called after each toggle of the debug flag so the label names the action the next tap will
     * take.
     */
    final void updateUnlockChaptersText() {
        TextView unlockChaptersText = (TextView) menuView.findViewById(R.id.unlock_chapters_text);
        if (DebugUtil.areChaptersUnlocked())
            unlockChaptersText.setText("Re-Lock Chapters");
        else
            unlockChaptersText.setText("Unlock All Chapters");
    }

    /**
     * Package-private so ResetTimedBonusClickListener can call it. It uses the same production-URL
     * guard and request pattern as resetFtue. Success changes no local state and only shows a
     * dialog.
     */
    final void resetTimedBonus() {
        // Not allowed on the production server
        if (ServerInterface.getServerUrl().equals("https://f2p.publisher.example/nodejs08/")) {
            return;
        }

        LLRequestQueue queue = LLRequestQueue.getInstance(this.menu);
        // The player ID is appended to the path; for example, player 12345 gives
        // qa/timed_bonus/12345.
        String url = ServerInterface.createServerUrl("qa/timed_bonus/" + PlayerService.getInstance().getPlayerID());
        final Activity fActivity = this.menu;
        LLStringRequest stringRequest = new LLStringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                        builder.setMessage("This player has been added to the Timed Bonus AB Test and their timed bonus has been reset.").setTitle("Timed Bonus");
                        //add ok button
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        //create AlertDialog
                        AlertDialog dialog = builder.create();
                        //show AlertDialog
                        dialog.show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
                builder.setMessage("Timed bonus has NOT been reset due to server error. Try again later.").setTitle("Timed Bonus");
                //add ok button
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                //create AlertDialog
                AlertDialog dialog = builder.create();
                //show AlertDialog
                dialog.show();
                error.printStackTrace();
            }
        });
        queue.addToRequestQueue(stringRequest);
    }

    /**
     * Reads SECONDS when the test-notifications flag is on and HOURS otherwise. Call it after each
     * toggle so the label matches the flag.
     */
    final void updateNotificationTestingText() {
        TextView unlockChaptersText = (TextView) menuView.findViewById(R.id.notification_testing_text);
        if (DebugUtil.areTestNotificationsOn())
            unlockChaptersText.setText("Notifications are in SECONDS");
        else
            unlockChaptersText.setText("Notifications are in HOURS");
    }

    /**
     * Reads strings.json from assets, takes its credits array and hands it to CreditsDialog. If
     * the file is missing or cannot be parsed, jsonObject stays null and nothing is shown. A
     * missing credits key makes getJSONArray throw, which is caught and logged.
     */
    public void showCredits() {
        JSONObject jsonObject = null;
        try {
            String source = "strings.json";
            source = Utils.loadTextFromAsset(this.menu, source);
            jsonObject = new JSONObject(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            try {
                JSONArray creditsContent = jsonObject.getJSONArray("credits");
                if (creditsContent != null) {
                    CreditsDialog creditsDialog = new CreditsDialog();
                    Bundle args = new Bundle();
                    // The array is turned back into a JSON string because a Bundle cannot hold a
                    // JSONArray, and the dialog reads it under the key credits.
                    args.putString("credits", creditsContent.toString());
                    creditsDialog.setArguments(args);
                    // Shown through the host's support fragment manager with a fixed tag.
                    creditsDialog.show(this.menu.getSupportFragmentManager(), "Credits Dialog");
                } else {
                    Log.d(TAG, "Credit string missing from strings");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
