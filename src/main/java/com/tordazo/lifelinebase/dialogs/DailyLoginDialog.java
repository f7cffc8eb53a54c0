/*
 * Shows the daily login bonus as a dialog with a seven-day grid. onCreateDialog reads the fragment
 * arguments: streak length, today's coin and crystal rewards, past rewards as JSON, and a status.
 * It logs any currency granted, builds the grid items and hands them to DailyLoginAdapter in a
 * five-column layout. The dialog closes when a DAILY_LOGIN_FINISHED notification arrives.
 * onDismiss then continues the first-time-user flow if one is active and unregisters the observer.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.tordazo.lifelinebase.FtueManager;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.TaxonomyService;
import com.tordazo.lifelinebase.adapter.DailyLoginAdapter;
import com.tordazo.lifelinebase.model.DailyLoginItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class DailyLoginDialog extends DialogFragment {
    /**
     * Past-reward JSON keys are these prefixes plus an underscore and the 1-based day, for example
     * dailyLoginCoins_3 for the third day.
     */
    static final String DAILY_LOGIN_COINS = "dailyLoginCoins";
    static final String DAILY_LOGIN_CRYSTALS = "dailyLoginCrystals";

    @BindView(R.id.daily_login_frame)
    RelativeLayout dailyLoginFrame;

    @BindView(R.id.daily_login_recyclerview)
    RecyclerView dailyLoginRecyclerview;

    @BindView(R.id.daily_login_countdown)
    TextView dailyLoginCountdown;

    Handler handler;

    Runnable runnable;

    /**
     * Streak length, capped at MAX_DAYS. The day at index numDays-1 is shown ready to collect, and
     * lower indexes are shown as collected.
     */
    int numDays = 0;
    int coinsRewarded = 0;
    int crystalsRewarded = 0;
    int msUntilNext = 0;
    boolean alreadyRewarded = false;
    JSONObject pastRewards = null;

    final int MAX_DAYS = 7;
    final long DISMISS_DELAY = 1500;

    LayoutInflater inflater;

    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is discarded, and the one built below is returned instead.
        super.onCreateDialog(savedInstanceState);
        System.gc();
        final Activity activity = getActivity();
        Dialog dailyLoginDialog = new Dialog(activity, R.style.Theme_AppCompat_Dialog);
        dailyLoginDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_daily_login, null, false);
        dailyLoginDialog.setTitle(null);
        // Back presses and outside taps cannot close it, so it ends only through the finish
        // notification or an explicit dismiss.
        dailyLoginDialog.setCancelable(false);
        dailyLoginDialog.setContentView(v);
        dailyLoginDialog.setCanceledOnTouchOutside(false);
        // Transparent window background
        dailyLoginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DialogUtil.getInstance().setScreenOptions(dailyLoginDialog);
        // Binding must follow inflation and come before setupGrid and setText, which use the bound
        // RecyclerView and TextView.
        ButterKnife.bind(this, v);
        // Arguments must be set before the dialog is shown. A null bundle, or a missing status
        // string, causes a NullPointerException below.
        Bundle arguments = this.getArguments();
        // Example: numDays 9 becomes 7, which marks days 0 to 5 collected and day 6 ready. numDays
        // 0 marks nothing.
        numDays = Math.min(arguments.getInt("numDays"), MAX_DAYS);
        coinsRewarded = arguments.getInt("coins");
        if(coinsRewarded>0) {
            TaxonomyService.logPremiumCurrencyCollected(activity.getApplicationContext(), coinsRewarded);
        }
        crystalsRewarded = arguments.getInt("crystals");
        if(crystalsRewarded>0) {
            TaxonomyService.logSoftCurrencyCollected(activity.getApplicationContext(), crystalsRewarded);
        }
        String pastRewardsString = arguments.getString("past_rewards");
        // Unparseable JSON is ignored and leaves pastRewards null, so collected days then show
        // zero rewards.
        if(pastRewardsString!=null) {
            try {
                pastRewards = new JSONObject(pastRewardsString);
            } catch (Exception e) { }
        }
        msUntilNext = arguments.getInt("msUntilNext");
        String status = arguments.getString("status");
        if(status.equals("completed")) {
            alreadyRewarded = true;
        } else {
            alreadyRewarded = false;
        }
        // Runs after pastRewards is parsed, because handleCollectedItem reads it.
        setupGrid(activity.getApplicationContext());
        // Set the text
        SpannableString spanString = new SpannableString("Come back 7 DAYS IN A ROW for bigger rewards!");
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // Offsets 10 to 25 cover exactly "7 DAYS IN A ROW", so changing the sentence means
        // updating both spans.
        spanString.setSpan(boldSpan, 10, 25, 0);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.universeBlue)), 10, 25, 0);
        dailyLoginCountdown.setText(spanString);

        bfgGameReporting.sharedInstance().logCustomPlacement("daily_bonus");

        // Registered by method name; onDismiss removes it.
        NSNotificationCenter.defaultCenter().addObserver(this, "onCloseDailyLogin", "DAILY_LOGIN_FINISHED", null);

        return dailyLoginDialog;
    }

    public void onCloseDailyLogin(NSNotification notification) {
        dismiss();
    }
    /**
     * Builds 13 items, with day cells at indexes 0, 2, 4, 5, 7, 9 and 12 and arrows between them.
     * Day 3 gets no leading arrow because the adapter swaps 5 with 9, which shows day 3 in the
     * last column of row two, directly below day 2. Row two then reads right to left, so the
     * arrows before days 4 and 5 are flipped.
     */
    private void setupGrid(Context context) {
        DailyLoginItem prev = null;
        ArrayList<DailyLoginItem> loginItems = new ArrayList<>();
        for (int i=0; i<MAX_DAYS; i++) {
            DailyLoginItem dailyLoginItem = new DailyLoginItem(i, coinsRewarded, crystalsRewarded);
            if(prev!=null && i!=3) {
                // Add arrow for all cells except 3
                DailyLoginItem arrow = new DailyLoginItem(true);
                // An arrow is active when the day before it was collected.
                if(prev.isCollected()) {
                    arrow.setActive(true);
                }
                if(i > 3 && i <= 5) {
                    arrow.setFlippedHorizontal(true);
                }
                if(i == 3) {
                    arrow.setVertical(true);
                }
                loginItems.add(arrow);
            }
            // Day 6 gets a second arrow, so indexes 10 and 11 fill the third row before the cell
            // at 12. This arrow's active flag also depends on day 5.
            if(i==6) {
                // Add arrow after
                DailyLoginItem arrow = new DailyLoginItem(true);
                if(prev!=null && prev.isCollected()) {
                    arrow.setActive(true);
                }
                loginItems.add(arrow);
            }
            // Example: numDays 3 marks days 0 and 1 collected, day 2 ready, and days 3 to 6
            // neither.
            if(i==numDays-1) { // Current cell, set to ready
                dailyLoginItem.setReadyToCollect(true);
            } else if(i<numDays) { // Previous cells, set to collected
                dailyLoginItem.setCollected(true);
                handleCollectedItem(dailyLoginItem);
            }

            loginItems.add(dailyLoginItem);
            prev = dailyLoginItem;
        }
        DailyLoginAdapter adapter = new DailyLoginAdapter(context, loginItems);
        // Five columns split the 13 items into rows of 5, 5 and 3, which the adapter's index swaps
        // and its corner layout at index 10 depend on.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 5);
        dailyLoginRecyclerview.setLayoutManager(gridLayoutManager);
        dailyLoginRecyclerview.setAdapter(adapter);
    }

    private void handleCollectedItem(DailyLoginItem item) {
        // Every item was created with today's rewards. A collected day shows its past reward
        // instead, so those values are cleared first.
        item.setCoins(0);
        item.setCrystals(0);
        if(pastRewards!=null) {
            // Days are 0-based on the item and 1-based in the JSON, so item day 0 reads
            // dailyLoginCoins_1. A missing or non-integer value throws, the exception is caught,
            // and the reward stays 0.
            int day = item.getDay() + 1;
            try {
                Integer coins = pastRewards.getInt(DAILY_LOGIN_COINS + "_" + day);
                item.setCoins(coins);
            } catch (Exception e) { }
            try {
                Integer crystals = pastRewards.getInt(DAILY_LOGIN_CRYSTALS + "_" + day);
                item.setCrystals(crystals);
            } catch (Exception e) { }
        }

    }

    private void addBlankRow(ArrayList<DailyLoginItem> loginItems) {
        DailyLoginItem dailyLoginItem = new DailyLoginItem(true);
        dailyLoginItem.setBlank(true);
        loginItems.add(dailyLoginItem);

        dailyLoginItem = new DailyLoginItem(true);
        dailyLoginItem.setBlank(true);
        loginItems.add(dailyLoginItem);

        dailyLoginItem = new DailyLoginItem(true);
        dailyLoginItem.setBlank(true);
        loginItems.add(dailyLoginItem);

        dailyLoginItem = new DailyLoginItem(true);
        dailyLoginItem.setBlank(true);
        loginItems.add(dailyLoginItem);
    }

    private void closeDialog() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, DISMISS_DELAY);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // During the first-time flow, the bonus step goes to FtueManager. The player is then sent
        // to the login screen unless isAuthenticated reports 1, in which case the auth page
        // follows.
        if(FtueManager.getInstance().isInFtue()) {
            FtueManager.getInstance().handleDailyLoginBonus(getActivity());
            if (PlayerService.getInstance().isAuthenticated() != 1) {
                PlayerService.getInstance().showBFGLoginScreen(getActivity());
            } else {
                FtueManager.getInstance().handleAuthPage(getActivity());
            }
        }
        if(handler!=null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Stops later DAILY_LOGIN_FINISHED notifications from calling dismiss on this fragment
        // after it has closed.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        System.gc();
        super.onDismiss(dialog);
    }
}
