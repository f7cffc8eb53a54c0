/*
 * Shows a share picker for a fixed promotional link and quote, then sends them to Gmail, Facebook,
 * Twitter or the system chooser. Each public shareFrom method pairs one link constant with one
 * text constant, logs a placement and opens the picker, and the chosen entry routes to a handler
 * that launches the target. Handlers that count a share call handleSuccessfulShare, which records
 * the time checked by canShare and posts the platform to the server; the reply may update the
 * player's crystals and show a reward dialog. All state is static, so it is shared by every
 * caller: the cached Facebook dialog, its callback manager, the web-only retry flag and the last
 * share time.
 */
package com.tordazo.lifelinebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelinebase.utils.LLJsonObjectRequest;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingManager {
    /**
     * These two references together form the dialog cache, and a hit requires the same Activity
     * instance, compared by identity.
     */
    private static WeakReference<ShareDialog> shareDialog = null;
    private static WeakReference<Activity> shareDialogActivity = null;

    /**
     * The dialog is cached only weakly. Once it has been collected, or when a different activity is
     * passed in, a new one is built for the activity passed in.
     */
    private static ShareDialog getShareDialog(Activity activity) {
        ShareDialog dialog = null;

        if (shareDialog != null && shareDialogActivity != null && shareDialogActivity.get() == activity) {
            dialog = shareDialog.get();
        }

        if (dialog == null) {
            dialog = new ShareDialog(activity);
            shareDialog = new WeakReference<>(dialog);
            shareDialogActivity = new WeakReference<>(activity);
        }

        return shareDialog.get();
    }
    /**
     * A new manager replaces this one on every Facebook share, so only the most recent share's
     * manager is ever exposed.
     */
    private static CallbackManager callbackManager = null;

    /**
     * The Facebook SDK reports dialog results through this manager, so the hosting activity has to
     * forward its activity results to whatever instance is returned here; it is null until the
     * first Facebook share.
     */
    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    private static void shareToFacebook(final Activity activity, final String shareUrl) {
        callbackManager = CallbackManager.Factory.create();

        final ShareDialog dialog = getShareDialog(activity);

        // Only onSuccess counts as a share; a cancel is just logged and gets no server post and no
        // cooldown.
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "Facebook callback success");
                handleSuccessfulShare("facebook", activity);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Facebook callback cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "Facebook callback error");
                // The first error reopens the same link in web mode exactly once; the flag then
                // stays true, so a second error does nothing until the next shareToFacebook call
                // clears it after a successful show.
                if (!attemptWebOnly) {
                    attemptWebOnly = true;

                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(shareUrl))
                                .build();
                        dialog.show(linkContent, ShareDialog.Mode.WEB);
                    }
                }
            }
        });

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareUrl))
                    .build();
            dialog.show(linkContent);
            // The retry flag is cleared only when the native dialog was actually shown; if canShow
            // is false, nothing opens and the flag keeps its old value.
            attemptWebOnly = false;
        }
    }

    /**
     * Sends a fixed URL as plain text straight to startActivity, with no chooser and none of the
     * link or quote constants.
     */
    public static void shareToOthers(Activity activity)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT,"https://stackandroid.com");
        activity.startActivity(sendIntent);
    }

    public static void shareFromFreebies(final Activity activity) {
        shareLink(activity, freebiesLink, freebiesText);
    }

    public static void shareFromJump(final Activity activity) {
        shareLink(activity, shareJumpMenuButtonLink, shareJumpMenuText);
    }

    public static void shareFromEndOfChapter(final Activity activity) {
        shareLink(activity, endOfChapterShareLink, endOfChapterText);
    }

    public static void shareFromTutorial(final Activity activity) {
        shareLink(activity, endOfTutorialLink, endOfTutorialText);
    }

    public static void shareFromInGame(final Activity activity) {
        shareLink(activity, inChapterShareLink, inChapterText);
    }

    private static void shareLink(final Activity activity, final String link, final String quote) {
        // The placement is logged before the picker opens, so it counts even when the user picks
        // nothing.
        bfgGameReporting.sharedInstance().logCustomPlacement("share_lifelineuniverse");
        shareDialog(activity, link, quote);
    }

    private static void shareDialog(final Activity activity, final String link, final String quote) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final PackageManager pm = activity.getPackageManager();
        // Lists every installed activity that accepts a plain-text ACTION_SEND.
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);

        // Create filtered lists so we show only email shares
        final List<ResolveInfo> fActivities = new ArrayList<>();
        final List<String> fAppNames = new ArrayList<>();

        for (ResolveInfo activityInfo : activityList) {
            // Try to build filtered list
            if (activityInfo.activityInfo.packageName.contains("android.gm")) {
                fAppNames.add(activityInfo.loadLabel(activity.getPackageManager()).toString());
                fActivities.add(activityInfo);
            }
        }

        // Add in our predefined available services to share to
        fAppNames.add("Facebook");
        activityList.add(null);
        fAppNames.add("Twitter");
        fAppNames.add("Other");
        activityList.add(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.share_dialog_title);
        // Picker order is the matched Gmail entries first, then Facebook, Twitter and Other. For
        // example, with two matches, items 0 and 1 are Gmail, 2 is Facebook, 3 is Twitter and 4 is
        // Other.
        builder.setItems(fAppNames.toArray(new CharSequence[fAppNames.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ResolveInfo resolveInfo = null;
                // Only indexes below the match count have a ResolveInfo; for the three fixed
                // entries it stays null.
                if (item < fActivities.size()) {
                    resolveInfo = fActivities.get(item);
                }

                String itemName = "";
                if (item < fAppNames.size()) {
                    itemName = fAppNames.get(item);
                }

                // Label checks run before the package check, so a Gmail entry is reached only when
                // its label contains none of the words facebook, twitter or other, in any case.
                if (itemName.toLowerCase().contains("facebook")) {
                    shareToFacebook(activity, link);
                } else if (itemName.toLowerCase().contains("twitter")) {
                    handleTwitter(activity, link, quote);
                } else if (itemName.toLowerCase().contains("other")) {
                    handleOther(activity, link, quote);
                } else if (resolveInfo != null && resolveInfo.activityInfo.packageName.contains("android.gm")) {
                    handleGmail(activity, link, resolveInfo.activityInfo, quote);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private static void handleEmail(final Activity activity, final String link, final ActivityInfo activityInfo, final String quote) {
        Resources resources = activity.getResources();
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        // The body is an HTML anchor whose visible text is the quote and whose target is the link.
        // No component is set, so the system resolves which app receives it.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href=\"" + link + "\">" + quote + "</a>"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_email_subject));
        emailIntent.setType("message/rfc822");
        activity.startActivity(emailIntent);
    }

    private static void handleTwitter(final Activity activity, final String link, final String quote) {
        final String shareText = String.format("%s - %s", link, quote);
        TweetComposer.Builder builder = new TweetComposer.Builder(activity)
                .text(shareText);
        builder.show();
        // The share is counted as soon as the composer is shown, without waiting to learn whether
        // a tweet was posted.
        handleSuccessfulShare("twitter", activity);
    }

    private static void handleGmail(final Activity activity, final String link, final ActivityInfo activityInfo, final String quote) {
        Resources resources = activity.getResources();
        Intent emailIntent = new Intent();
        // An explicit component sends the intent straight to the Gmail activity the user picked,
        // with no chooser in between.
        emailIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_email_subject));
        String linkText = String.format("%s - %s", quote, link);
        emailIntent.putExtra(Intent.EXTRA_TEXT, linkText);
        // This later setType replaces text/plain, so the intent goes out as message/rfc822.
        emailIntent.setType("message/rfc822");
        activity.startActivity(emailIntent);
        handleSuccessfulShare("email", activity);
    }

    private static void handleOther(final Activity activity, final String link, final String quote) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        String linkText = String.format("%s - %s", quote, link);
        intent.putExtra(Intent.EXTRA_TEXT, linkText);
        intent.setType("text/plain");
        // The chooser uses the same title as the picker, and the share is counted under the
        // platform name "email".
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.share_dialog_title)));
        handleSuccessfulShare("email", activity);
    }

    private static void handleSuccessfulShare(final String target, final Activity activity) {
        TaxonomyService.logSocialAction(activity, target);

        // The cooldown starts before the request is sent, so canShare returns false for a minute
        // even if the post fails.
        lastShareTimestamp = System.currentTimeMillis();

        LLRequestQueue requestQueue = LLRequestQueue.getInstance(activity);
        final String manageLifelinesUrl =  ServerInterface.createServerUrl("sharing/");

        try {
            JSONObject jsonBody = new JSONObject();
            // The server receives only the platform name: "facebook", "twitter" or "email".
            jsonBody.put("platform", target);

            LLJsonObjectRequest stringRequest = new LLJsonObjectRequest(
                    Request.Method.POST,
                    manageLifelinesUrl,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A successful response is passed on to the reward handling, which may
                            // update crystals and show a dialog; an error is only printed.
                            showAuthRewardDialog(activity, response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            // TODO: failure dialog
                        }
                    });

            requestQueue.addToRequestQueue(stringRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void showAuthRewardDialog(final Activity activity, JSONObject response) {
        final Player player = PlayerService.getInstance().getCurrentPlayer();
        // Starts at zero so the dialog is skipped whenever crystals_awarded is absent or not a
        // number.
        int crystalsAwarded = 0;

        try {
            // If crystals_awarded parses but crystals does not, the award count stays set while
            // the balance is not updated, and the dialog still appears.
            crystalsAwarded = response.getInt("crystals_awarded");
            int crystalAmount = response.getInt("crystals");
            player.setCrystals(crystalAmount);
        } catch (Exception ex) {
        }

        // The dialog appears only for a positive award, with the count formatted into the
        // share_success string.
        if (crystalsAwarded > 0) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setMessage(String.format(activity.getResources().getString(R.string.share_success), crystalsAwarded))
                    .setTitle(R.string.share_success_title);

            builder.setPositiveButton(R.string.nice, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Update the displayed crystal count
                    PlayerService.getInstance().updatePlayerInfo(activity);
                }
            });

            // The dialog cannot be cancelled, so it closes only through the button, and that
            // button refreshes the player info.
            builder.setCancelable(false);
            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Set after the first Facebook error so that the web-mode retry happens only once per share
     * attempt.
     */
    private static boolean attemptWebOnly = false;

    /**
     * Each link and its text form a pair, passed together by one shareFrom method.
     */
    private final static String endOfTutorialLink = "http://links.example/TutorialEnd";
    private final static String endOfTutorialText = "Just over here becoming a STELLAR choice-maker. Won't you join me?";

    private final static String endOfChapterShareLink = "http://links.example/LifelineUniverse-EndChapter";
    private final static String endOfChapterText = "Been on the very edge of my seat! What choices are you making?";

    private final static String inChapterShareLink = "http://links.example/Lifelineuniverse-ChapterMenu";
    private final static String inChapterText = "So many different endings. How do you CHOOSE?";

    private final static String shareJumpMenuButtonLink = "http://links.example/LifelineUniverse-ShareButton";
    private final static String shareJumpMenuText = "Are we even friends if you're not playing along with me?";

    private final static String freebiesLink = "http://links.example/LifelineUniverse-Freebies";
    private final static String freebiesText = "The best things in life are free.";

    private static final String TAG = "SharingManager";

    // Sharing is allowed again once a minute has passed since the last share
    public static boolean canShare() {
        // A share is allowed only when more than 60000 ms have passed; for example, 59 s after a
        // counted share this returns false, and 61 s after, it returns true.
        return System.currentTimeMillis() - lastShareTimestamp > 60000L;
    }

    /**
     * Zero makes the difference from the current time very large, so sharing is allowed until the
     * first counted share.
     */
    private static long lastShareTimestamp = 0;
}
