/*
 * Shows a book's product page inside the main menu's dialog container. loadAndRenderMenu registers
 * for purchase notifications and requests product_page/<bookID>; parseProductDetails fills
 * bookMetaData, productList, tags, numChapters and unpublishedBooks from the reply, then calls
 * renderMenu, which builds or reuses the inflated view and binds those fields to it. The
 * contextual play button either posts PLAY_CHAPTER, starts a purchase through purchaseChapter, or
 * shows a coming-soon dialog, and purchase results return as notifications to the on… handler
 * methods. scrollToChapter uses layoutRendered and pendingScrollChapter so a scroll asked for
 * before the view exists or is laid out still runs later. dismissMenu detaches the view, drops the
 * adapter and unregisters this page from the notification center.
 */
package com.tordazo.lifelinebase.dialogs;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.FreeChapterManager;
import com.tordazo.lifelinebase.GameBookService;
import com.tordazo.lifelinebase.LibraryManager;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.ServerConfigManager;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.adapter.ProductDetailsPageAdapter;
import com.tordazo.lifelinebase.bfgActivity;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.ProductDetailsPageItem;
import com.tordazo.lifelinebase.utils.ButtonEffect;
import com.tordazo.lifelinebase.utils.ConnectionUtil;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;
import com.tordazo.lifelineengine.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * pageView and adapter are rebuilt after each dismissMenu, while productList, tags and
 * bookMetaData keep their contents until the next successful parse replaces them.
 */
public class ProductDetailsPage extends SubMenu {

    private final String TAG = "ProductDetailsPage";
    /**
     * Holds the ID of the last current chapter found by renderMenu; -1 means none was found, and
     * the play button posts PLAY_CHAPTER only when it is not -1.
     */
    private int currentChapterID = -1;

    private int bookID;
    /**
     * Read through get(), which yields null once the menu has been collected, so callers check for
     * null before touching views.
     */
    private WeakReference<MainMenu> menu;

    private TextView bookTitle;
    private TextView bookDescription;
    private TextView bookAuthor;
    private ImageView gamebookBannerImage;
    private LinearLayout tagsContainer;
    private Button contextualPlayButton;
    /**
     * The adapter receives this same list object, so parseProductDetails clearing and refilling
     * it, followed by notifyDataSetChanged in renderMenu, is what updates the rows.
     */
    private final ArrayList<ProductDetailsPageItem> productList = new ArrayList<>();
    private final HashMap<String, String> bookMetaData = new HashMap<>();
    private final ArrayList<String> tags = new ArrayList<>();
    private ProductDetailsPageAdapter adapter;
    private View pageView;
    /**
     * Set by purchaseChapter just before posting PURCHASE_CHAPTER_PRODUCT; onChapterPurchased
     * refreshes the rows only when it is true.
     */
    private boolean boughtFromContextualButton = false;
    private GameBook currentChapter = null;
    /**
     * True when any listed chapter's gamebook is unpublished; renderMenu uses it to choose between
     * the coming-soon and fully-released status text.
     */
    private boolean unpublishedBooks = false;
    /**
     * Counts only chapters that matched a known gamebook, not every chapter ID in the server
     * reply.
     */
    private int numChapters = 0;
    /**
     * Becomes true on the first global layout after a new adapter is attached, and decides which
     * path scrollToChapter takes.
     */
    private boolean layoutRendered = false;
    /**
     * A chapter index whose scroll was requested before pageView existed; -1 means none is
     * waiting.
     */
    private int pendingScrollChapter = -1;


    /**
     * Holds the menu weakly so this page does not keep the activity alive.
     */
    public ProductDetailsPage(MainMenu menu, int bookID) {
        this.menu = new WeakReference<>(menu);
        this.bookID = bookID;
    }

    /**
     * Returns null when either the reference or the menu it points to is gone.
     */
    private MainMenu getMainMenu(){
        MainMenu result = null;
        if(menu != null && menu.get() != null) {
            result = menu.get();
        }

        return result;
    }


    /**
     * Called by name through the notification center for CHAPTER_PURCHASED, registered in
     * loadAndRenderMenu; it redraws the rows so the bought chapter shows its new state, but only
     * for purchases started from this page.
     */
    public void onChapterPurchased(NSNotification notification)
    {
        if(adapter != null && boughtFromContextualButton) {
            adapter.notifyDataSetChanged();
            MainMenu curMenu = getMenu();
            if(curMenu != null) {
                curMenu.hideProgressBar(null);
            }
        }
    }

    /**
     * Registered by purchaseChapter for each purchase attempt and removed here, so every attempt
     * gets one failure dialog.
     */
    public void onChapterPurchasedFailed(NSNotification notification)
    {
        MainMenu curMenu = menu.get();
        if(curMenu !=null)
        {
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            if(nc != null) {
            	curMenu.hideProgressBar(null);
            	nc.removeObserver(this, "CHAPTER_PURCHASED_FAILED", null);
            }
            // The notification's object is cast to a String error code; when getStringForError
            // gives no text for it, the generic purchase-failure string is shown instead.
            String errorResponse = (String) notification.getObject();
            String chapterPurchaseFailureMessage = bfgActivity.getStringForError(errorResponse, curMenu);
            if(chapterPurchaseFailureMessage == null) {
                chapterPurchaseFailureMessage = curMenu.getString(R.string.chapter_purchase_failure);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(curMenu);
            builder.setMessage(chapterPurchaseFailureMessage);
            builder.setTitle(R.string.chapter_purchase_failure_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            
        }

    }

    /**
     * Called for REPLAY_PRODUCT_PURCHASED, registered in loadAndRenderMenu; redraws the rows and
     * hides the progress bar.
     */
    public void onReplayPurchased(NSNotification notification)
    {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
            MainMenu curMenu = getMenu();
            if(curMenu != null) {
                curMenu.hideProgressBar(null);
            }
        }    
    }

    /**
     * Performs the same refresh as onReplayPurchased, so rows redraw from the current state and
     * the progress bar is hidden after a failed replay purchase.
     */
    public void onReplayPurchaseFailure(NSNotification notification)
    {
        if(adapter != null){
            adapter.notifyDataSetChanged();
            MainMenu curMenu = getMenu();
            if(curMenu != null) {
                curMenu.hideProgressBar(null);
            }
        }   
    }

    public int getBookID() {
        return bookID;
    }

    /**
     * Changes only the ID; the new book's data is fetched on the next loadAndRenderMenu.
     */
    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public MainMenu getMenu() {
        return menu.get();
    }

    /**
     * Replaces the weak reference; the old menu is no longer used by this page.
     */
    public void setMenu(MainMenu menu) {
        this.menu = new WeakReference<>(menu);
    }

    /**
     * Rendering happens only after the server response is parsed, in parseProductDetails.
     * Registers for purchase results on each opening; dismissMenu removes them.
     */
    public void loadAndRenderMenu() {
        if(NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter()
                    .addObserver(this, "onChapterPurchased", "CHAPTER_PURCHASED", null);
            NSNotificationCenter.defaultCenter()
                    .addObserver(this, "onReplayPurchased", "REPLAY_PRODUCT_PURCHASED", null);
        }
        loadProductDetails();
    }
    
    /**
     * Returns without effect when the gamebook ID is unknown or the menu is gone. The layout is
     * inflated and attached only when pageView is null; otherwise the existing view is made
     * visible and rebound, so calling it again updates the page rather than adding a second copy.
     */
    public void renderMenu() {
        GameBook gameBook = GameBookService.getInstance().getGamebookForGamebookID(bookID);
        if(gameBook == null) {
            Log.e(TAG, "Gamebook not found for id: " + bookID + ". Stopping product details page render.");
            return;
        }
        MainMenu curMenu = menu.get();
        if(curMenu != null) {
            FrameLayout menuContainer = (FrameLayout) curMenu.findViewById(R.id.menu_dialog_container);
            // pageView is null on the first render and after dismissMenu has removed it from the
            // container.
            if (pageView == null) {
                LayoutInflater inflater = LayoutInflater.from(curMenu);
                pageView = inflater.inflate(R.layout.product_details_page, menuContainer, false);
                bookTitle = (TextView) pageView.findViewById(R.id.book_title);
                bookDescription = (TextView) pageView.findViewById(R.id.chapter_description);
                bookAuthor = (TextView) pageView.findViewById(R.id.book_author);
                gamebookBannerImage = (ImageView) pageView.findViewById(R.id.gamebook_banner_image);

                contextualPlayButton = pageView.findViewById(R.id.book_contextual_play_button);
                ButtonEffect.pressEffect(contextualPlayButton);

                tagsContainer = pageView.findViewById(R.id.tags_container);
                menuContainer.addView(pageView);
            } else {
                pageView.setVisibility(View.VISIBLE);
            }
            NestedScrollView ns = pageView.findViewById(R.id.scroll_view);
            ns.setSmoothScrollingEnabled(true);
            // Each render starts at the top of the outer scroll view.
            ns.scrollTo(0, 0);

            AudioEngine.sharedInstance(curMenu.getApplicationContext()).playThemeMusic(curMenu.getApplicationContext());

            // A new adapter means a new or freshly attached list, so layoutRendered is reset and
            // the listener below sets it once the first layout pass finishes.
            if (adapter == null) {
                adapter = new ProductDetailsPageAdapter(curMenu, productList);
                layoutRendered = false;
                final RecyclerView chapterPager = pageView.findViewById(R.id.chapter_pager);
                chapterPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        layoutRendered = true;
                        chapterPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                // With nested scrolling off, the list moves with the outer NestedScrollView, which
                // is the view doScrollToChapter scrolls.
                chapterPager.setNestedScrollingEnabled(false);
                LinearLayoutManager manager = new LinearLayoutManager(curMenu);
                manager.setOrientation(LinearLayoutManager.VERTICAL);
                chapterPager.setLayoutManager(manager);
                chapterPager.setAdapter(adapter);
            } else {
                adapter.setItemList(productList);
                adapter.notifyDataSetChanged();
            }
            // Replays a scroll that arrived before the view existed. With a newly created adapter
            // layoutRendered is false here, so the scroll waits for the next layout pass.
            if (pendingScrollChapter != -1) {
                scrollToChapter(pendingScrollChapter);
                pendingScrollChapter = -1;
            }

            // A null current chapter hides the contextual play button further down.
            currentChapter = LibraryManager.getInstance().getCurrentChapterForGamebookID(bookID);
            if (currentChapter != null) {
                currentChapterID = currentChapter.getChapterID();
            }

            // A server-supplied title takes priority over the gamebook's localized name.
            if (bookMetaData.get("title") != null) {
                bookTitle.setText(bookMetaData.get("title"));
            } else {
                String gamebookTitle = gameBook.getLocalizedName();
                if (gamebookTitle != null) {
                    bookTitle.setText(gamebookTitle);
                }
            }

            if (bookMetaData.get("description") != null) {
                bookDescription.setText(bookMetaData.get("description"));
            }

            final float density = curMenu.getResources().getDisplayMetrics().density;
            String url;
            // A server banner path is appended to the cloud URL; otherwise the hero asset is
            // chosen by screen density, giving "assets/hero/<name>/<size>" on the server URL.
            if (bookMetaData.get("banner_image") != null) {
                url = ServerConfigManager.getInstance().getCloudURL() + bookMetaData.get("banner_image");
            } else {
                String size = ContentManager.getInstance().getSizeForDensity(density);

                url = ServerInterface.getServerUrl() + "assets/hero/" + gameBook.getName() + "/" + size;
            }

            // Keep Glide's memory cache small
            Glide.get(curMenu).setMemoryCategory(MemoryCategory.LOW);

            RequestBuilder<Drawable> requestBuilder = Glide.with(curMenu).asDrawable();
            // A URL without "http" (which also matches "https") is treated as relative and turned
            // into a full server URL.
            if(!url.contains("http")) {
                url = ServerInterface.createServerUrl(url);
            }
            // RGB_565 decodes at 2 bytes per pixel instead of the 4 used by ARGB_8888, and AT_MOST
            // keeps the decoded image no larger than the target. Both listener callbacks return
            // false, so Glide keeps its default handling for success and failure.
            requestBuilder.load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565))
                    .apply(RequestOptions.downsampleOf(DownsampleStrategy.AT_MOST))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(gamebookBannerImage);

            ViewGroup vg = (ViewGroup) pageView.findViewById(R.id.book_details_container);

            // Removes a badge left by an earlier render, so repeated renders do not stack copies
            // of it.
            View previous = vg.findViewById(R.id.text_only_tag);
            if (previous != null) {
                vg.removeView(previous);
            }

            // Non-text books place the tags directly under the author line; "text" and "legacy"
            // books get a text-only badge under the author line, and the tags move below that
            // badge.
            if(!"text".equals(gameBook.getType()) && !"legacy".equals(gameBook.getType()))
            {
                RelativeLayout.LayoutParams tagsParams = (RelativeLayout.LayoutParams) tagsContainer.getLayoutParams();
                tagsParams.removeRule(RelativeLayout.BELOW);
                tagsParams.addRule(RelativeLayout.BELOW, R.id.book_author);
            }
            else
            {
                ImageView image = new ImageView(curMenu);
                image.setId(R.id.text_only_tag);
                image.setImageResource(R.drawable.tag_text_only);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, R.id.book_author);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The bottom margin is 5 dp in pixels; at density 2.0 it is 10 px.
                params.setMargins(0, 0, 0, (int) (5 * density));
                image.setLayoutParams(params);

                vg.addView(image);
                RelativeLayout.LayoutParams tagsParams = (RelativeLayout.LayoutParams) tagsContainer.getLayoutParams();
                tagsParams.removeRule(RelativeLayout.BELOW);
                tagsParams.addRule(RelativeLayout.BELOW, R.id.text_only_tag);

            }

            // build dynamic tags
            tagsContainer.removeAllViews();
            // Each tag is title-cased and followed by a bullet separator, so the chapter count
            // view appended after the loop reads as the last item.
            for (int i = 0; i < tags.size(); i++) {
                String tag = tags.get(i);
                tag = Utils.getTitleCase(tag);
                TextView tagView = new TextView(curMenu);
                tagView.setText(String.format("%s \u2022 ", tag));
                tagView.setTextColor(curMenu.getResources().getColor(R.color.black));
                tagsContainer.addView(tagView);
            }

            View tagChapters = View.inflate(curMenu, R.layout.tag_chapters, null);
            TextView tagChaptersText = (TextView) tagChapters.findViewById(R.id.tag_chapters_text);
            // Uses the count from parseProductDetails; for example, 5 kept chapters display as "5
            // Chapters".
            tagChaptersText.setText(String.format("%d Chapters", numChapters));
            tagsContainer.addView(tagChapters);

            bookAuthor.setText("written by " + gameBook.getAuthor());

            AudioEngine.sharedInstance(curMenu).playSound(R.raw.menuopen, curMenu);

            // On click the button plays the chapter if it is owned, buys it if it is published,
            // and otherwise shows the coming-soon dialog.
            if (currentChapter != null) {
                contextualPlayButton.setVisibility(View.VISIBLE);
                contextualPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                        if (LibraryManager.getInstance().isInLibrary(currentChapterID)) {
                            if (nc != null && currentChapterID != -1) {
                                NSNotification notification = NSNotification.notificationWithName("PLAY_CHAPTER", currentChapterID);
                                nc.postNotification(notification, 0);
                            }
                        } else if (currentChapter != null && currentChapter.isChapterPublished()) {
                            purchaseChapter(currentChapter);
                        } else {
                            showComingSoonDialog();
                        }
                    }
                });
            } else {
                contextualPlayButton.setVisibility(View.GONE);
            }

            TextView bookStatusText = (TextView) pageView.findViewById(R.id.book_status);

            // The status reflects only chapters that matched a known gamebook during parsing.
            if (unpublishedBooks) {
                bookStatusText.setText(R.string.new_chapters_coming_soon);
            } else {
                bookStatusText.setText(R.string.fully_released);
            }
        }

    }

    /**
     * The view is only hidden when the menu or its container is gone. When it is removed, pageView
     * and adapter are nulled so the next render inflates a fresh view and a new adapter.
     * removeObserver(this) drops every notification this page registered, including pending
     * purchase observers.
     */
    public void dismissMenu() {
        if(pageView != null) {
            pageView.setVisibility(View.GONE);
            if (menu.get() != null) {
                FrameLayout menuContainer = (FrameLayout) menu.get().findViewById(R.id.menu_dialog_container);
                if (menuContainer != null) {
                    menuContainer.removeView(pageView);
                    pageView = null;
                    adapter = null;
                }
            }
        }
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.removeObserver(this);
        }
    }


    /**
     * Does nothing when the menu is gone. A successful reply goes to parseProductDetails. An error
     * hides the progress bar, shows the generic server dialog and makes the carousel interactable
     * again.
     */
    private void loadProductDetails()
    {
        // request product details from server
        MainMenu curMenu = menu.get();
        LLRequestQueue queue = null;
        if (curMenu != null) {
            queue = LLRequestQueue.getInstance(curMenu);
            String url = ServerInterface.createServerUrl("product_page/" + bookID);

            LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseProductDetails(response);

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MainMenu curMenu = menu.get();
                    if(curMenu!=null)
                    {
                        Log.e(TAG, "Error when requesting product details");
                        curMenu.hideProgressBar(null);
                        ConnectionUtil.showGenericServerDialog(curMenu);
                        curMenu.enableCarouselInteractable();
                        error.printStackTrace();
                    }
                }
            });

            queue.addToRequestQueue(stringRequest);
        }
    }

    /**
     * Expects "book" rows of field/value, "chapters" rows of chapter_id/field/value, and "tags"
     * rows of tag. Any missing key or bad type throws; the catch then skips the remaining steps,
     * including renderMenu, but the progress bar is still hidden below.
     */
    private void parseProductDetails(String response)
    {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray bookData = json.getJSONArray("book");
            bookMetaData.clear();

            // Only title, description and banner_image are kept; other fields are ignored, and a
            // repeated field overwrites the earlier value.
            for(int i = 0 ; i < bookData.length(); i++)
            {
                JSONObject obj = bookData.getJSONObject(i);
                String field = obj.getString("field");
                if(field.equals("title"))
                {
                    bookMetaData.put("title", obj.getString("value"));
                }
                if(field.equals("description"))
                {
                    bookMetaData.put("description", obj.getString("value"));
                }
                if(field.equals("banner_image"))
                {
                    bookMetaData.put("banner_image", obj.getString("value"));
                }
            }

            JSONArray chapterData = json.getJSONArray("chapters");
            // The server sends one row per chapter field, so rows are grouped by chapter_id; for
            // example, rows (7, title, "A") and (7, description, "B") produce one ChapterDetails
            // entry with both values. details_image values get the cloud URL prefix.
            SparseArray<ProductDetailsPage.ChapterDetails> chapterDetails = new SparseArray<>();
            for(int i = 0; i < chapterData.length(); i++)
            {
                JSONObject obj = chapterData.getJSONObject(i);
                int chapterID = obj.getInt("chapter_id");
                ChapterDetails chapter = chapterDetails.get(chapterID);
                String field;
                String value;

                if(chapter == null)
                {
                    chapter = new ChapterDetails();
                    chapter.setChapterID(chapterID);
                }

                field = obj.getString("field");
                value = obj.getString("value");
                if(field.equals("title"))
                {
                    chapter.setTitle(value);
                }
                if(field.equals("description"))
                {
                    chapter.setDescription(value);
                }
                if(field.equals("details_image"))
                {
                    chapter.setImageURL(ServerConfigManager.getInstance().getCloudURL() + value);
                }
                chapterDetails.put(chapterID, chapter);
            }

            productList.clear();
            unpublishedBooks = false;
            // SparseArray walks its keys in ascending order. Chapters whose ID has no local
            // gamebook are skipped and not counted, and the chapter index comes from the gamebook
            // rather than the server.
            for (int i = 0; i < chapterDetails.size(); i++)
            {
                int key = chapterDetails.keyAt(i);
                ChapterDetails chapter = chapterDetails.get(key);
                if(chapter != null)
                {
                    GameBook chapterBook = GameBookService.getInstance().getGamebookByChapterID(chapter.getChapterID());
                    if(chapterBook != null) {
                        productList.add(new ProductDetailsPageItem(chapter.getChapterID(), chapter.getTitle(), chapter.getDescription(), chapter.getImageURL(), chapterBook.getChapterIndex()));
                        if(!chapterBook.isChapterPublished())
                        {
                            unpublishedBooks = true;
                        }
                    }
                }

            }
            numChapters = productList.size();

            // Orders rows by ascending chapter index; comparing indices 3 and 1 returns 1, so the
            // chapter with index 3 goes after the one with index 1.
            Comparator<ProductDetailsPageItem> comparator = new Comparator<ProductDetailsPageItem>() {

                @Override
                public int compare(ProductDetailsPageItem productDetailsPageItem, ProductDetailsPageItem t1) {
                    return t1.getChapterIndex() < productDetailsPageItem.getChapterIndex() ? 1 : -1;
                }
            };

            Collections.sort(productList, comparator);

            // The tag list is replaced as a whole on each successful parse.
            JSONArray tagData = json.getJSONArray("tags");
            tags.clear();
            for(int i = 0; i< tagData.length(); i++)
            {
                JSONObject obj = tagData.getJSONObject(i);
                String tagValue = obj.getString("tag");
                tags.add(tagValue);
            }

            // Renders only after every field above has been updated from this response.
            renderMenu();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not parsing succeeded, so the progress bar never stays up after a reply.
        MainMenu curMenu = menu.get();
        if(curMenu != null){
            curMenu.hideProgressBar(null);
        }
    }

    /**
     * Registered by purchaseChapter when coins ran short. It removes every registration of this
     * page, hides the coin HUD, and retries buying currentChapter with the updated balance.
     */
    public void onProductPurchased(NSNotification notification){

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if( nc != null) {
            nc.removeObserver(this);
            NSNotification notif = NSNotification.notificationWithName("HIDE_COIN_PURCHASE_HUD", null);
            nc.postNotification(notif, 0);
        }
        purchaseChapter(currentChapter);
    }

    /**
     * A null chapter is ignored. The coin-shop HUD is shown only when all four conditions hold:
     * coins below cost, a non-zero cost, a chapter that is not free, and no free-chapter credits.
     * For example, 3 coins against a cost of 5 with 0 credits opens the HUD, while 1 credit posts
     * the purchase. The purchase notification carries the GameBook itself, and the failure
     * observer is added right after posting it.
     */
    private void purchaseChapter(GameBook chapter) {

        if(chapter != null) {
            NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            int coins = PlayerService.getInstance().getCurrentPlayer().getCoins();
            int chapterCost = ServerConfigManager.getInstance().getChapterCost(chapter.getType());

            if (coins < chapterCost && chapterCost != 0 && !chapter.isFree() && FreeChapterManager.getInstance().getFreeChapterCredits() <= 0) {
                if (nc != null) {
                    NSNotificationCenter.defaultCenter()
                            .addObserver(this, "onProductPurchased", "PRODUCT_PURCHASED", null);
                    NSNotification notification = NSNotification.notificationWithName("SHOW_COIN_PURCHASE_HUD", null);
                    nc.postNotification(notification, 0);

                }
            } else {
                if (nc != null) {

                    boughtFromContextualButton = true;
                    NSNotification notification = NSNotification.notificationWithName("PURCHASE_CHAPTER_PRODUCT", chapter);
                    nc.postNotification(notification, 0);
                    NSNotificationCenter.defaultCenter()
                            .addObserver(this, "onChapterPurchasedFailed", "CHAPTER_PURCHASED_FAILED", null);
                }
            }
        }
    }
    /**
     * The OK button only plays the game's button sound; the dialog closes on its own when the
     * button is pressed.
     */
    public void showComingSoonDialog()
    {
        MainMenu curMenu = menu.get();
        if(curMenu != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(curMenu);
            builder.setMessage(R.string.chapter_coming_soon)
                    .setTitle(R.string.chapter_coming_soon_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void scrollToChapter(final int chapterIndex) {
        // After the first layout, the scroll waits 750 ms and runs only if the page is still
        // shown, because dismissMenu nulls pageView. Before the first layout, it waits for the
        // next layout pass. While the page is still loading, renderMenu scrolls once it is built.
        if(layoutRendered) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ProductDetailsPage.this.pageView != null) {
                        doScrollToChapter(chapterIndex);
                    }
                }
            }, 750);
        }
        else if(pageView != null){
            // The listener removes itself, so the scroll runs on a single layout pass.
            final RecyclerView chapterPager = pageView.findViewById(R.id.chapter_pager);
            chapterPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    chapterPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    doScrollToChapter(chapterIndex);
                    chapterPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        else {
            pendingScrollChapter = chapterIndex;
        }
    }

    /**
     * chapterIndex is 1-based: index 1 reads child 0. It scrolls the outer view to the bottom edge
     * of that row as measured inside the list. It needs pageView to be non-null, which both
     * callers in scrollToChapter ensure.
     */
    private void doScrollToChapter(int chapterIndex) {
        RecyclerView chapterPager = pageView.findViewById(R.id.chapter_pager);
        View v = chapterPager.getChildAt(chapterIndex-1);
        NestedScrollView ns = pageView.findViewById(R.id.scroll_view);
        ns.setSmoothScrollingEnabled(true);
        ns.smoothScrollTo(0, v.getBottom());
    }
    /**
     * Collects one chapter's fields across several server rows. The string defaults are empty, so
     * a missing field gives "" rather than null when it is copied into ProductDetailsPageItem.
     */
    class ChapterDetails
    {

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getImageURL() {
            return imageURL;
        }

        public void setImageURL(String imageURL) {
            this.imageURL = imageURL;
        }

        public int getChapterID() {
            return chapterID;
        }

        public void setChapterID(int chapterID) {
            this.chapterID = chapterID;
        }

        public int getChapterIndex() {
            return chapterIndex;
        }

        public void setChapterIndex(int chapterIndex) {
            this.chapterIndex = chapterIndex;
        }

        String title = "";
        String description = "";
        String imageURL = "";
        /**
         * -1 until parseProductDetails sets the ID from the row's chapter_id.
         */
        int chapterID = -1;
        int chapterIndex = 0;

    }
}
