/*
 * Binds one chapter row on a product details list and turns taps on its button into play, replay,
 * lock or purchase requests. initialize looks up the chapter's book, fills the text and image, and
 * picks one of three button states from library, completion and free-chapter status; it also
 * starts an achievement count request. onClick routes on that state, and most actions post named
 * notifications to the shared notification center instead of acting directly. For replays and
 * purchases the holder registers itself as an observer before posting, and the matching callbacks
 * unregister it, hide the loading or coin HUD and update the button. A successful chapter purchase
 * plays an unlock animation whose end switches the button to Play and starts the chapter.
 */
package com.tordazo.lifelinebase.model;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgutils.bfgUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.FreeChapterManager;
import com.tordazo.lifelinebase.GameBookService;
import com.tordazo.lifelinebase.LibraryManager;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.ServerConfigManager;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.bfgActivity;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelinebase.utils.PurchasingHelper;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ProductDetailsPageItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

    private final AppCompatTextView title;
    private final AppCompatTextView description;
    private final AppCompatTextView index;
    private final ImageView image;

    private final LinearLayout buttonContainer;
    private final ImageView chapterButtonIcon;
    private final ImageView chapterButtonCurrencyIcon;
    private final TextView chapterButtonText;

    private final FrameLayout lockFrame;
    private final ImageView lockIcon;

    /**
     * Held weakly so the holder does not keep the context reachable; every use checks or passes
     * get(), which can be null once it is collected.
     */
    private WeakReference<Context> context;
    private int state = 0; // 0 - invalid; 1 - Replay; 2 - Play; 3 - Buy
    /**
     * True when earlier chapters of the book are not all completed; it blocks Play in onClick and
     * the auto-start in updateButtonState, but does not block the Buy path.
     */
    private boolean locked = false;
    /**
     * Set by initialize and read by every click and purchase path; it stays null when initialize
     * returns early on the first bind.
     */
    private GameBook chapterBook = null;
    /**
     * Only replaced in the Buy branch of initialize, so the default of 3 applies until then;
     * purchaseChapter compares the player's coins against it.
     */
    private int chapterCost = 3;

    public ProductDetailsPageItemViewHolder(View itemView) {
        super(itemView);

        this.title = itemView.findViewById(R.id.chapter_title);
        this.description = itemView.findViewById(R.id.chapter_description);
        this.index = itemView.findViewById(R.id.chapter_index);
        this.image = itemView.findViewById(R.id.chapter_image);

        this.buttonContainer = itemView.findViewById(R.id.button_container);
        this.buttonContainer.setOnClickListener(this);
        ButtonEffect.pressEffect(this.buttonContainer);

        this.chapterButtonIcon = itemView.findViewById(R.id.chapter_button_icon);
        this.chapterButtonCurrencyIcon = itemView.findViewById(R.id.chapter_button_coin_icon);
        this.chapterButtonText = itemView.findViewById(R.id.chapter_button_text);

        this.lockFrame = itemView.findViewById(R.id.lock_frame);
        this.lockIcon = itemView.findViewById(R.id.lock_icon);
        // Any NullPointerException here is swallowed and leaves the lock icon at its normal scale.
        try {
            if (bfgUtils.isTablet()) {
                this.lockIcon.setScaleX(2);
                this.lockIcon.setScaleY(2);
            }
        }
        catch (NullPointerException npe) {}
    }

    /**
     * Must run before any click, since onClick and the purchase paths rely on chapterBook, state,
     * locked and context set here.
     */
    public void initialize(ProductDetailsPageItem item, Context context) {
        this.context = new WeakReference<>(context);

        GameBook book = GameBookService.getInstance().getGamebookByChapterID(item.getChapterID());
        // When no book matches, the method returns before touching any view or field, so they keep
        // whatever an earlier call left.
        if(book == null) {
            Log.e("ProductDetails", "No book found for item chapter id");
            return;
        }
        this.chapterBook = book;

        if (title != null) {
            // An empty item title falls back to the book's own chapter name.
            if (item.getTitle().equals("")) {
                title.setText(book.getChapterName());
            }
            else {
                title.setText(item.getTitle());
            }
            TextViewCompat.setAutoSizeTextTypeWithDefaults(title, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        if (description != null) {
            description.setText(item.getDescription());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(description, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        if (index != null) {
            index.setText("Chapter " + book.getChapterIndex());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(index, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        if (image != null) {
            // With no image URL, a relative asset path is built from the book name and chapter
            // index; setImage then turns it into a server URL because it lacks "http".
            if(item.getImageURL().equals("")) {
                String url = "assets/square/"
                        + GameManager.createGameChapterKey(book.getName(), Integer.toString(book.getChapterIndex())) + "/3x";
                setImage(url, context);
            } else{
                setImage(item.getImageURL(), context);
            }
        }

        // Set chapter button state
        this.locked = !LibraryManager.getInstance().arePreviousChaptersCompleted(this.chapterBook);
        this.chapterButtonCurrencyIcon.setImageResource(R.drawable.icon_currency1);
        // Reset first because a recycled holder may still show the lock from a previous Buy row;
        // only the Buy branch shows it again.
        lockFrame.setVisibility(View.GONE);
        lockIcon.setVisibility(View.GONE);
        // Checked first, so a completed chapter always shows Replay even if it is also owned or
        // free.
        if (LibraryManager.getInstance().isCompleted(item.getChapterID())) {
            this.chapterButtonIcon.setVisibility(View.VISIBLE);
            this.chapterButtonIcon.setImageResource(R.drawable.icon_replay_light);
            @SuppressWarnings("ConstantConditions")
            Integer replayCost = ServerConfigManager.getInstance().getChapterReplayCost();
            // Replays are free when the replay cost is zero or the chapter is permanently free.
            if (replayCost.intValue() == 0 || GameBookService.getInstance().isChapterPermanentlyFree(this.chapterBook.getChapterID())) {
                this.chapterButtonCurrencyIcon.setVisibility(View.GONE);
                this.chapterButtonText.setText("FREE");
            } else {
                this.chapterButtonCurrencyIcon.setVisibility(View.VISIBLE);
                this.chapterButtonText.setText(replayCost.toString());
                PurchasingHelper.updateReplayIcon(this.chapterButtonCurrencyIcon);
            }
            this.state = 1;
        }
        else if (LibraryManager.getInstance().isInLibrary(item.getChapterID()) || LibraryManager.getInstance().isFree(item.getChapterID())) {
            this.chapterButtonIcon.setVisibility(View.VISIBLE);
            this.chapterButtonIcon.setImageResource(R.drawable.icon_play_light);
            this.chapterButtonCurrencyIcon.setVisibility(View.GONE);
            this.chapterButtonText.setText("PLAY");
            this.state = 2;
        }
        else {
            this.lockFrame.setVisibility(View.VISIBLE);
            this.lockIcon.setVisibility(View.VISIBLE);
            this.chapterButtonIcon.setVisibility(View.GONE);
            // The icon is hidden in this branch unless a free path below shows it again with the
            // play image.
            this.chapterButtonIcon.setImageResource(R.drawable.icon_replay_light);
            this.chapterButtonCurrencyIcon.setVisibility(View.VISIBLE);
            // Show cost to unlock book chapter
            this.chapterCost = ServerConfigManager.getInstance().getChapterCost(book.getType());
            // A free-chapter credit only shows FREE when earlier chapters are done; with credits
            // but locked, the normal price is shown.
            if (FreeChapterManager.getInstance().getFreeChapterCredits() > 0 && !this.locked) {
                this.chapterButtonCurrencyIcon.setVisibility(View.GONE);
                this.chapterButtonIcon.setVisibility(View.VISIBLE);
                this.chapterButtonIcon.setImageResource(R.drawable.icon_play_light);
                this.chapterButtonText.setText("FREE");
                this.lockFrame.setVisibility(View.GONE);
                this.lockIcon.setVisibility(View.GONE);
            } else if (GameBookService.getInstance().isChapterFree(this.chapterBook.getChapterID())) {
                this.chapterButtonCurrencyIcon.setVisibility(View.GONE);
                this.chapterButtonIcon.setVisibility(View.VISIBLE);
                this.chapterButtonIcon.setImageResource(R.drawable.icon_play_light);
                this.chapterButtonText.setText("FREE");
                this.lockFrame.setVisibility(View.GONE);
                this.lockIcon.setVisibility(View.GONE);
            } else {
                this.chapterButtonText.setText(Integer.toString(this.chapterCost));
            }
            // Stays 3 even when FREE is shown, so the click still goes through purchaseChapter,
            // which accepts the chapter because it is free or credits remain.
            this.state = 3;
        }

        if (!chapterBook.isChapterPublished()) {
            // INVISIBLE rather than GONE keeps the row layout the same size for unpublished
            // chapters; onClick also ignores them.
            this.buttonContainer.setVisibility(View.INVISIBLE);
        } else {
            this.buttonContainer.setVisibility(View.VISIBLE);
        }

        loadAchievementCount();
    }

    @Override
    public void onClick(View view) {
        // The tap sound plays before the published check, so it is heard even when the tap does
        // nothing else.
        AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
        Log.d("ProductDetailsPageItem", "Tapped grid menu item");

        if (chapterBook == null || !chapterBook.isChapterPublished()) {
            return;
        }

        // Any state other than 1, 2 or 3, such as 0 after an early return in initialize, makes the
        // tap do nothing further.
        if(this.state == 2) {
            if (this.locked) {
                Log.d("ProductDetailsPageItem", "Locked, can't play");
                showLockDialog(this.chapterBook.getChapterID());
            } else {
                Log.d("ProductDetailsPageItem", "Play chapter");
                playChapter(this.chapterBook.getChapterID());
            }
        } else if (this.state == 1){
            Log.d("ProductDetailsPageItem", "Replay button tapped");
            showReplayDialog(this.chapterBook.getChapterID());
        } else if (this.state == 3) {
            Log.d("ProductDetailsPageItem", "Buy chapter");
            purchaseChapter();
        }
    }

    /**
     * Loads into the chapter image view; a URL without "http" is treated as a server-relative path
     * and expanded by ServerInterface.
     */
    private void setImage(String url, Context context) {
        // This lowers the memory category on the shared Glide instance, so it affects all later
        // Glide loads, not just this row.
        Glide.get(context).setMemoryCategory(MemoryCategory.LOW);
        RequestBuilder<Drawable> requestBuilder = Glide.with(context).asDrawable();
        if(!url.contains("http")){
            url = ServerInterface.createServerUrl(url);
        }
        requestBuilder
                .load(url)
                .apply(RequestOptions.errorOf(R.drawable.placeholder_square))
                .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    // Both callbacks return false so Glide still applies its default handling: the
                    // loaded drawable with the cross fade, or the square placeholder on failure.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(this.image);
    }

    /**
     * Posts the chapter ID for another observer to start the chapter; when there is no default
     * center nothing happens.
     */
    private void playChapter(Integer chapter) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName("PLAY_CHAPTER", chapter);
            nc.postNotification(notification, 0);
        }
    }

    private void showLockDialog(Integer chapter) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName("SHOW_LOCK_DIALOG", chapter);
            nc.postNotification(notification, 0);
        }
    }

    /**
     * The insufficient funds dialog appears only when the player cannot afford a replay and the
     * chapter is not permanently free; otherwise the replay dialog is requested.
     */
    private void showReplayDialog(Integer chapter) {
        if (!PurchasingHelper.hasEnoughCurrencyForReplay() && !GameBookService.getInstance().isChapterPermanentlyFree(chapter)) {
            PurchasingHelper.showInsufficientFundsReplay(context.get());
        } else{
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if (nc != null) {
                // Registered before posting so a purchase completed during the dialog reaches
                // onReplayPurchased.
                nc.addObserver(this, "onReplayPurchased", "REPLAY_PRODUCT_PURCHASED", null);
                NSNotification notification = NSNotification.notificationWithName("SHOW_REPLAY_DIALOG", chapter);
                nc.postNotification(notification, 0);
            }
        }
    }

    /**
     * Invoked by the notification center by method name, so renaming it breaks the
     * "REPLAY_PRODUCT_PURCHASED" observation registered in showReplayDialog.
     */
    public void onReplayPurchased(NSNotification notification) {

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            // Removes every observation this holder registered, not just the replay one.
            nc.removeObserver(this);

            NSNotification newNotification = NSNotification.notificationWithName("HIDE_LOADING", null);
            nc.postNotification(newNotification, 0);
        }

        // Passing false switches the button to Play without starting the chapter.
        updateButtonState(false);
    }

    /**
     * Invoked by name for "CHAPTER_PURCHASED"; after clearing observers and the loading indicator
     * it runs the unlock animation, whose end plays the chapter.
     */
    public void onChapterPurchased(NSNotification notification) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.removeObserver(this);
            nc.removeObserver(this);

            NSNotification newNotification = NSNotification.notificationWithName("HIDE_LOADING", null);
            nc.postNotification(newNotification, 0);
        }

        createLottieAnimView(context.get());
    }

    /**
     * When the root view is missing the animation is skipped and the button goes straight to Play
     * and starts the chapter; when context is null nothing happens at all.
     */
    private void createLottieAnimView(Context context) {
        if (context != null) {
            ViewGroup rootView = itemView.findViewById(R.id.chapter_details_root);
            if (rootView == null) {
                updateButtonState(true);
                return;
            }

            LottieAnimationView animView = new LottieAnimationView(context);
            // The tag lets onUnlockAnimationEnd find and remove this view later.
            animView.setTag("unlock_animation");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.chapter_image_container);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.chapter_image_container);
            // The -1 here is RelativeLayout.TRUE, enabling centering; the top and bottom rules
            // make the animation span the image container's height.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            animView.setLayoutParams(params);
            animView.loop(false);
            animView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            animView.setAnimation("unlocked.json", LottieAnimationView.CacheStrategy.Strong);
            animView.setImageAssetsFolder("unlocked");
            animView.setVisibility(View.VISIBLE);
            animView.addAnimatorListener(animatorListener);
            animView.setProgress(0.0f);
            animView.playAnimation();

            rootView.addView(animView);
        }
    }

    /**
     * Invoked by name for "CHAPTER_PURCHASED_FAILED"; the notification object is read as the error
     * response string.
     */
    public void onChapterPurchasedFailed(NSNotification notification) {

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.removeObserver(this);
            nc.removeObserver(this);

            NSNotification newNotification = NSNotification.notificationWithName("HIDE_LOADING", null);
            nc.postNotification(newNotification, 0);
        }

        if (context.get() != null) {
            Context currentContext = context.get();
            String errorResponse = (String) notification.getObject();
            String chapterPurchaseFailureMessage = bfgActivity.getStringForError(errorResponse, currentContext);
            // Errors that bfgActivity cannot map to a message fall back to the generic purchase
            // failure text.
            if (chapterPurchaseFailureMessage == null) {
                chapterPurchaseFailureMessage = currentContext.getResources().getString(R.string.chapter_purchase_failure);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(currentContext);
            builder.setMessage(chapterPurchaseFailureMessage);
            builder.setTitle(R.string.chapter_purchase_failure_title);

            // The OK button only dismisses the dialog; the button state is left as it was.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Invoked by name for "PRODUCT_PURCHASED" after the coin HUD; retrying with true skips the
     * coin check so the chapter purchase is requested directly.
     */
    public void onProductPurchased(NSNotification notification) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.removeObserver(this);
            NSNotification notif = NSNotification.notificationWithName("HIDE_COIN_PURCHASE_HUD", null);
            nc.postNotification(notif, 0);
        }

        purchaseChapter(true);
    }

    private void purchaseChapter() {
        this.purchaseChapter(false);
    }

    /**
     * Any one of four conditions lets the purchase go ahead: the chapter is free, the player has
     * enough coins, coins were just bought, or free-chapter credits remain. Example: cost 3, coins
     * 2, not free, no credits and no product purchase opens the coin HUD instead.
     */
    private void purchaseChapter(boolean productPurchased) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        int coins = (PlayerService.getInstance().getCurrentPlayer().getCoins());
        boolean isFree = GameBookService.getInstance().isChapterFree(this.chapterBook.getChapterID());
        if (isFree || coins >= this.chapterCost || productPurchased || FreeChapterManager.getInstance().getFreeChapterCredits() > 0) {
            if (nc != null) {
                // Both outcomes are observed before posting so whichever notification arrives
                // reaches this holder, and each handler removes both.
                nc.addObserver(this, "onChapterPurchased", "CHAPTER_PURCHASED", null);
                nc.addObserver(this, "onChapterPurchasedFailed", "CHAPTER_PURCHASED_FAILED", null);

                NSNotification notification = NSNotification.notificationWithName("PURCHASE_CHAPTER_PRODUCT", this.chapterBook);
                nc.postNotification(notification, 0);
            }
        } else {
            if (nc != null) {
                // The holder waits for a coin purchase; onProductPurchased then retries the
                // chapter purchase.
                nc.addObserver(this, "onProductPurchased", "PRODUCT_PURCHASED", null);

                NSNotification notification = NSNotification.notificationWithName("SHOW_COIN_PURCHASE_HUD", null);
                nc.postNotification(notification, 0);
            }
        }
    }

    /**
     * Only the end of the animation does work; a cancelled animation leaves the view in place and
     * the button unchanged.
     */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) { }
        @Override
        public void onAnimationEnd(Animator animation) {
            onUnlockAnimationEnd();
        }
        @Override
        public void onAnimationCancel(Animator animation) { }
        @Override
        public void onAnimationRepeat(Animator animation) { }
    };

    /**
     * Switches the button to Play and starts the chapter, then removes the tagged animation view
     * from the root if both are still there.
     */
    private void onUnlockAnimationEnd() {
        updateButtonState(true);

        if (context.get() != null) {
            View lottieAnimView = itemView.findViewWithTag("unlock_animation");
            if (lottieAnimView != null) {
                ViewGroup rootView = itemView.findViewById(R.id.chapter_details_root);
                if (rootView != null) {
                    rootView.removeView(lottieAnimView);
                }
            }
        }
    }

    /**
     * Forces the Play state regardless of the earlier state; with playGame true it also posts
     * "PLAY_CHAPTER", but only when not locked and the chapter ID is not -1.
     */
    private void updateButtonState(boolean playGame) {
        this.chapterButtonIcon.setVisibility(View.VISIBLE);
        this.chapterButtonIcon.setImageResource(R.drawable.icon_play_light);
        this.chapterButtonCurrencyIcon.setVisibility(View.GONE);
        this.chapterButtonText.setText("PLAY");
        this.lockFrame.setVisibility(View.GONE);
        this.lockIcon.setVisibility(View.GONE);
        this.state = 2;

        if (!locked && playGame) {
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if (nc != null && this.chapterBook.getChapterID() != -1) {
                NSNotification notification = NSNotification.notificationWithName("PLAY_CHAPTER", this.chapterBook.getChapterID());
                nc.postNotification(notification, 0);
            }
        }
    }

    /**
     * Shows 0 first so a recycled row does not show the previous chapter's count while the request
     * runs, then queues a GET for the chapter's count.
     */
    private void loadAchievementCount() {
        if (this.context.get() != null) {
            setAchievementText(0);

            LLRequestQueue requestQueue = LLRequestQueue.getInstance(context.get());
            String url = ServerInterface.createServerUrl("achievements/count/" + this.chapterBook.getChapterID());
            // The success listener holds the holder weakly, so a pending request does not keep it
            // reachable.
            LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url, new Listener(new WeakReference<>(this)), new ErrorListener());
            requestQueue.addToRequestQueue(stringRequest);
        }
    }

    /**
     * A malformed body or missing "num_achievements" key is printed and ignored, leaving the text
     * at its current value.
     */
    private void parseAchievementCount(String response) {
        if (this.itemView != null) {
            try {
                JSONObject json = new JSONObject(response);
                int numAchievements = json.getInt("num_achievements");
                setAchievementText(numAchievements);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setAchievementText(int numAchievements) {
        if (this.context.get() != null) {
            TextView achievementsText = itemView.findViewById(R.id.chapter_achievements);
            // A count of exactly 7 shows the completed text with a border and half opacity; any
            // other value shows the fraction.
            if (numAchievements == 7) {
                achievementsText.setText("Achievements Completed!");
                achievementsText.setBackgroundResource(R.drawable.black_border);
                achievementsText.setAlpha(0.5f);
            } else {
                SpannableString achievementString = new SpannableString(String.format("Achievements: %d / 7", numAchievements));
                // Offset 14 is just after "Achievements: ", so only the first digit is coloured;
                // for 3 the text is "Achievements: 3 / 7" and the "3" is blue.
                achievementString.setSpan(new ForegroundColorSpan(this.context.get().getResources().getColor(R.color.universeBlue)), 14, 15, 0);
                achievementsText.setText(achievementString);
            }
        }
    }

    /**
     * Forwards the response body to the holder if it has not been collected; otherwise the
     * response is dropped.
     */
    public static class Listener implements Response.Listener<String> {
        WeakReference<ProductDetailsPageItemViewHolder> item = null;

        public Listener( WeakReference<ProductDetailsPageItemViewHolder> item) {
            this.item = item;
        }

        @Override
        public void onResponse(String response) {
            if(this.item != null && this.item.get() != null) {
                this.item.get().parseAchievementCount(response);
            }
        }
    }

    /**
     * Only logs; the achievement text stays at the 0 set before the request.
     */
    public static class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("ProductDetailsPageItem", "Error when requesting product details");
            error.printStackTrace();
        }
    }
}
