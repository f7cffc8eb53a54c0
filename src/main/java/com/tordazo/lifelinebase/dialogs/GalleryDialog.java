/*
 * Shows a full-screen gallery in which each page of a JSON document becomes a titled, horizontally
 * scrolling image strip, stacked in a vertical layout. onCreateDialog inflates the layout, binds
 * the views and fills the currency counters from the current player. It then either builds the
 * pages from a JSON object kept from an earlier open or asks a download service for that object,
 * and the download receiver feeds its result into the same createGalleryPages path. Menu and
 * navigation callbacks are forwarded to the hosting MainMenu, which is resolved from the activity
 * when setMainMenu was not called, and several of them clear Glide's memory cache first.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bigfishgames.bfglib.bfgManager;
import com.bumptech.glide.Glide;
import com.tordazo.lifelinebase.AnswersLogger;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.MenuListener;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.TaxonomyService;
import com.tordazo.lifelinebase.adapter.GalleryListAdapter;
import com.tordazo.lifelinebase.model.GalleryItem;
import com.tordazo.lifelinebase.model.Player;
import com.tordazo.lifelinebase.utils.JumpMenuHandler;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.ServerInterface;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays the Gallery in a full screen dialog
 */
public class GalleryDialog extends DialogFragment implements MenuListener {

    private final String TAG = "GalleryDialog";

    @BindView(R.id.menu_currency2_text)TextView crystalsTextView;
    @BindView(R.id.menu_currency1_text) TextView coinsTextView;

    /**
     * Shared by every instance for the life of the process and set only at the end of a full pass
     * in createGalleryPages, so a later open builds from it and skips the download.
     */
    private static JSONObject cachedGalleryObject = null;
    @BindView(R.id.gallery_layout) LinearLayout mGalleryLayout;
    private LayoutInflater mInflater;
    /**
     * Set by setMainMenu or, at first need, by casting the host activity; that cast throws
     * ClassCastException if the activity is not a MainMenu.
     */
    private MainMenu mainMenu;
    private final Logger logger = new AnswersLogger();
    private JumpMenu jumpMenu;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog the superclass builds is discarded; the full-screen dialog built below is the
        // one returned.
        super.onCreateDialog(savedInstanceState);

        Dialog aboutDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mInflater = LayoutInflater.from(getActivity());
        View v = mInflater.inflate(R.layout.dialog_gallery, null, false);
        aboutDialog.setTitle(null);
        aboutDialog.setContentView(v);

        // The immersive flags are set on the host activity's window, not on this dialog's window.
        View decorView = getActivity().getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        decorView.setSystemUiVisibility(uiOptions);
        // Binding must follow setContentView so the bound ids exist in the dialog's view tree; the
        // currency text views used just below stay null until this runs.
        ButterKnife.bind(this, aboutDialog.getWindow().getDecorView());

        // attach the menu events
        setupMenuButtons(v);

        // The counts are read once at creation and are not refreshed while the dialog stays open.
        Player currentPlayer = PlayerService.getInstance().getCurrentPlayer();
        crystalsTextView.setText(Integer.toString(currentPlayer.getCrystals()));
        coinsTextView.setText(Integer.toString(currentPlayer.getCoins()));

        if (cachedGalleryObject != null) {
            createGalleryPages(cachedGalleryObject);
        } else {
            downloadGalleryImages();
        }

        return aboutDialog;
    }

    @Override
    public void onOpenChapterDetailsPage(Integer gamebookID) {
        mainMenu.showProductPage(gamebookID);
    }

    /**
     * When online, starts the download service for the relative path "gallery/images" and passes a
     * receiver whose Handler belongs to the calling thread. When offline, builds no pages and
     * shows an alert instead.
     */
    private void downloadGalleryImages() {
        if (GameManager.isOnline(getActivity())) {
            // use the service to download the gallery url
            Intent intent = new Intent(getActivity(), ServerInterface.DownloadService.class);
            intent.putExtra("url", "gallery/images");
            intent.putExtra("receiver", new GalleryDownloadReceiver(new Handler()));

            getActivity().startService(intent);
        } else {
            // display alert dialog
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public void run() {
                    timer.cancel();
                    final FragmentActivity activity = getActivity();
                    // The fragment may be detached during the delay, and then getActivity returns
                    // null and no alert is shown.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("An internet connection is required to view the gallery.").setTitle(R.string.no_connection_title);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // no code | intentional
                                }
                            });
                            AlertDialog dialog = builder.create();

                            dialog.show();
                        }
                    });
                }
            };
            timer.schedule(timerTask, 150);
        }
    }

    /**
     * Pages are built and appended in array order. createGalleryPage catches its own errors, so a
     * malformed page is skipped and the object is still cached; a missing "pages" array ends up in
     * the catch here and leaves the cache unchanged.
     */
    private void createGalleryPages(JSONObject json) {
        try {
            JSONArray pages = json.getJSONArray("pages");

            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);

                createGalleryPage(page);
            }

            // cache the json obj
            cachedGalleryObject = json;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error when attempting to create gallery pages from json object");
            e.printStackTrace();
        }
    }

    /**
     * Needs "category" and "items" on the page and "url" and "title" on each item; any missing key
     * abandons the whole page before a view is added.
     */
    private void createGalleryPage(JSONObject page) {
        try {
            String category = page.getString("category");
            JSONArray items = page.getJSONArray("items");

            boolean canDownload = false;
            // Only the exact category "Backgrounds" marks its items as downloadable, so
            // "backgrounds" would not.
            if (category.equals("Backgrounds")) { canDownload = true; }

            ArrayList<GalleryItem> galleryItems = new ArrayList<>();

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                String url = item.getString("url");

                if (!url.contains("http")) {
                    url = "android.resource://" + getActivity().getPackageName() + "/raw/" + url;
                }

                GalleryItem galleryItem = new GalleryItem(
                        url,
                        item.getString("title"),
                        canDownload
                );

                galleryItems.add(galleryItem);
            }

            // create the gallery page
            View galleryPage = mInflater.inflate(R.layout.gallery_page_viewer, null, false);

            // set the gallery viewer toolbar text title
            TextView pageToolbarText = (TextView) galleryPage.findViewById(R.id.gallery_page_toolbar_textview);
            pageToolbarText.setText(category);
            // The typeface is loaded from assets again for every page.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/tenby-five.otf");
            pageToolbarText.setTypeface(tf);

            RecyclerView galleryList = (RecyclerView) galleryPage.findViewById(R.id.gallery_image_viewer);

            GalleryListAdapter adapter = new GalleryListAdapter(getActivity());

            GalleryItem[] itemArray = galleryItems.toArray(new GalleryItem[galleryItems.size()]);

            adapter.setGalleryList(itemArray);

            galleryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            galleryList.setAdapter(adapter);

            // Nothing clears mGalleryLayout first, so each call appends to the pages already
            // shown.
            mGalleryLayout.addView(galleryPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // mainMenu is null unless setMainMenu was called or a forwarding callback already resolved
        // it, and in that case no transition home runs.
        if (mainMenu != null) {
            mainMenu.transitionBackToHome();
        }

        super.onDismiss(dialog);
    }

    private void clearGlidMemory() {
        Log.d("SplashActivity", "******** GALLERY DESTROYED AND CLEARED GLIDE MEMORY **********");
        // Empties Glide's in-memory image cache so the gallery's bitmaps can be reclaimed; Glide
        // requires this call on the main thread.
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "********** On Low Memory triggered **********");
        super.onLowMemory();
        clearGlidMemory();
    }

    /**
     * Clears the image cache before leaving for a game; this form and the next differ only in
     * passing chapterID on.
     */
    @Override public void onStartGame(String game, String chapter) {
        clearGlidMemory();
        if (mainMenu == null) { mainMenu = (MainMenu) getActivity(); }
        mainMenu.onStartGame(game, chapter);
    }

    @Override public void onStartGame(String game, String chapter, int chapterID) {
        clearGlidMemory();
        if (mainMenu == null) { mainMenu = (MainMenu) getActivity(); }
        mainMenu.onStartGame(game, chapter, chapterID);
    }

    /**
     * Unlike the game callbacks, the video, URL and game-link forwards keep Glide's cache.
     */
    @Override public void onPlayVideo(String filename) {
        if (mainMenu == null) { mainMenu = (MainMenu) getActivity(); }
        mainMenu.onPlayVideo(filename);
    }

    @Override public void onPlayWebGame(String game) {
        clearGlidMemory();
        if (mainMenu == null) { mainMenu = (MainMenu) getActivity(); }
        mainMenu.onPlayWebGame(game);
    }

    @Override public void onOpenURL(String url) {
        if (mainMenu == null) { mainMenu = (MainMenu) getActivity(); }
        mainMenu.onOpenURL(url);
    }

    @Override
    public void onOpenGameLink(String gamePackage) {
        if (mainMenu == null) { mainMenu = (MainMenu) getActivity(); }
        mainMenu.onOpenGameLink(gamePackage);
    }

    /**
     * A null menu or "gallery" is dropped because the gallery is already open; any other name is
     * forwarded.
     */
    @Override public void onOpenMenu(String menu) {
        if (menu != null && !menu.equals("gallery")) {
            if (mainMenu == null) { mainMenu = (MainMenu) getActivity(); }
            mainMenu.onOpenMenu(menu);
        }
    }

    @Override public void closeSlideMenu() {
    }
    @Override public void onShowGenre(String genre) { mainMenu.onShowGenre(genre); }

    /**
     * An inner class, so it can reach this fragment's getActivity and createGalleryPages when the
     * download service reports a result for downloadGalleryImages.
     */
    private class GalleryDownloadReceiver extends ServerInterface.DownloadReceiver {

        public GalleryDownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // UPDATE_COMPLETE carries the JSON text in "data" and REQUEST_ERROR shows an error
            // alert. Any other code is ignored.
            if (resultCode == ServerInterface.DownloadService.UPDATE_COMPLETE) {
                // If parsing fails, the error is printed and jsonTest stays null, which then fails
                // inside createGalleryPages and is logged by its catch.
                String json = resultData.getString("data");

                JSONObject jsonTest = null;
                try {
                    jsonTest = new JSONObject(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                createGalleryPages(jsonTest);
            } else if (resultCode == ServerInterface.DownloadService.REQUEST_ERROR && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Sorry! There was an error when attempting to retrieve the gallery images. Please ensure you are connected to the internet and try again later.").setTitle(R.string.no_connection_title);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // no code | intentional
                    }
                });
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        }
    }

    /**
     * Every option plays the tap sound first. Titles are matched exactly, and an unmatched title,
     * "Free Chapters" or "Share" only logs.
     */
    private void handleMenuOption(String title) {
        Log.d(TAG, "Handling menu option: " + title);
        AudioEngine.sharedInstance(getContext()).playSound(R.raw.button_tap, getContext());

        if (mainMenu == null) { mainMenu = (MainMenu) getActivity(); }

        switch (title) {
            case "Store":
                Log.d(TAG, "Handle Store here");
                // The store is shown before this dialog is dismissed, and dismissing then runs
                // onDismiss and its transition back home.
                mainMenu.showStore();
                dismiss();
                break;
            case "Gallery":
                // onOpenMenu ignores null, so choosing Gallery inside the gallery does nothing
                // beyond the sound.
                onOpenMenu(null);
                break;
            case "Free Chapters":
                Log.d(TAG, "Handle Free Chapters here");
                break;
            case "Share":
                Log.d(TAG, "Handle Share here");
                break;
            case "Rate the Library":
                mainMenu.onRateGame();
                break;
            case "Merchandise":
                onOpenURL("http://www.studio.example/daily/games/app/merch");
                break;
            case "Support":
                onOpenURL("http://www.studio.example/daily/games/app/support");
                break;
            case "Home":
                dismiss();
                break;
            case "Privacy Policy":
                bfgManager.sharedInstance().showPrivacy();
                break;
        }
    }

    /**
     * Call before showing so onDismiss can transition home; otherwise only the forwarding
     * callbacks resolve mainMenu, from the activity.
     */
    public void setMainMenu(MainMenu mainMenu) {
        this.mainMenu = mainMenu;
    }

    /**
     * Wraps the jump_menu layout in a JumpMenu whose handler logs each press with the menu's
     * layout data before acting on it, then resets the menu and refreshes its freebie badge.
     */
    private void setupMenuButtons(View v) {
        // setting JumpNum Menu
        RelativeLayout jumpMenuLayout = (RelativeLayout) v.findViewById(R.id.jump_menu);
        if (jumpMenuLayout != null) {
            jumpMenu = new JumpMenu(jumpMenuLayout);
            jumpMenu.setHandler(new JumpMenuHandler() {
                @Override public void handleMenuOption(String menuOption) {

                    TaxonomyService.logJumpMenuButtonPress(GalleryDialog.this.getContext(), menuOption, jumpMenu.getJumpMenuLayoutData());
                    GalleryDialog.this.handleMenuOption(menuOption);

                }
            });
        }

        // Jump menu will reset to default state
        jumpMenu.setJumpMenuToDefault();

        jumpMenu.updateFreebieBadge(getContext());
    }
}
