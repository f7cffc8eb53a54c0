/*
 * Builds a full-screen menu of free chapters and free gamebooks in two RecyclerView grids, and
 * keeps a stored count of newly free chapters. renderMenu inflates the layout once into the main
 * menu's dialog container, fills both grids, slides the view in and registers for
 * CHAPTER_PURCHASED. dismissMenu slides the view out, and its animation listener then removes the
 * view and unregisters the observer. onChapterPurchased may post PLAY_CHAPTER and then rebuilds
 * the chapter grid. The static updateFreebiesCache compares the current free chapter IDs with
 * those saved in freebies.json and raises the FREEBIE_COUNT setting when more of them are new.
 */
package com.tordazo.lifelinebase.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.bigfishgames.bfglib.bfgutils.bfgUtils;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.GameBookService;
import com.tordazo.lifelinebase.LibraryManager;
import com.tordazo.lifelinebase.MainMenu;
import com.tordazo.lifelinebase.MenuAction;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.adapter.GridMenuAdapter;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.GridItem;
import com.tordazo.lifelinebase.model.VerticalGridItemDecoration;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.FileCache;
import com.tordazo.lifelineengine.PlayerSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * menuView is null before the first render and again after removeMenuView, and renderMenu relies
 * on this to know whether it must inflate.
 */
public class FreebieMenu extends SubMenu {
    final String TAG = "FreebieMenu";
    //main menu object
    private final MainMenu menu;

    //the menu view
    private View menuView;

    //whether the menu is currently showing
    private boolean storeShowing;

    //grid item decoration for the free chapter categories
    private final VerticalGridItemDecoration freeChapterDecoration = new VerticalGridItemDecoration(20, 3);

    //grid item decoration for the free gamebooks category
    private final VerticalGridItemDecoration freeBookDecoration = new VerticalGridItemDecoration(20, 2);

    //the slide out listener
    private final MenuSlideOutListener menuSlideOutListener = new MenuSlideOutListener(this);

    public FreebieMenu(MainMenu mainMenu) {
        menu = mainMenu;
        storeShowing = false;
    }

    /**
     * Renders the menu view.
     */
    @Override
    public void renderMenu() {
        //dismiss the loading indicator.
        menu.hideProgressBar(null);

        //play the menu background music.
        AudioEngine.sharedInstance(menu.getApplicationContext()).playThemeMusic(menu.getApplicationContext());

        FrameLayout menuContainer = (FrameLayout) menu.findViewById(R.id.menu_dialog_container);

        // The view is inflated only when none exists, so a render after dismiss reuses the same
        // view. The exception is after removeMenuView has detached the view and set it to null.
        // Inflating with attachToRoot false makes the explicit addView the single point where the
        // view joins the container.
        if(menuView == null){
            //inflate the menu markup
            menuView = LayoutInflater.from(menu).inflate(R.layout.freebies_layout, menuContainer, false);
            menuContainer.addView(menuView);
        }

        // A clickable root consumes touches on its empty areas, so they don't fall through to the
        // main menu underneath.
        menuView.setClickable(true);

        //make the free chapters title text resize to fit.
        TextView freeChaptersText = (TextView) menuView.findViewById(R.id.free_chapter_text);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(freeChaptersText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        // Both grids are rebuilt on every render, so the lists reflect the service's data at the
        // moment the menu opens.
        handleFreeChapters();
        handleFreeBooks();

        //do the slide up animation.
        Animation animIn = AnimationUtils.loadAnimation(menu, R.anim.fullscreen_slide_in_up);
        menuView.startAnimation(animIn);
        menuView.setVisibility(View.VISIBLE);
        // This flag stays true until dismissMenu. The observer registered next is removed only in
        // removeMenuView, after the slide-out animation ends.
        storeShowing = true;

        //listen for purchases.
        NSNotificationCenter.defaultCenter().addObserver(this, "onChapterPurchased", "CHAPTER_PURCHASED", null);
        //log store open to BFG Platform.
        bfgGameReporting.sharedInstance().logCustomPlacement("freebies_open");
    }

    /**
     * Fires on chapter purchase.
     *
     * @param notification the notification to interpret action
     */
    @SuppressWarnings("unused")
    public void onChapterPurchased(NSNotification notification) {
        // hide loading indicator
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // Hides the loading indicator first, so it is cleared even when the payload below can't be
        // read.
        if (nc != null) {
            NSNotification newNotification = NSNotification.notificationWithName("HIDE_LOADING", null);
            nc.postNotification(newNotification, 0);
        }

        // start playing the newly purchased chapter.
        try {
            // The payload must be a JSONObject holding purchased_book.chapter_id. A wrong type or
            // missing key throws, and the empty catch then skips playback. The chapter grid is
            // still refreshed afterwards.
            int chapterID = ((JSONObject) notification.getObject()).getJSONObject("purchased_book").getInt("chapter_id");

            GameBook chapter = GameBookService.getInstance().getGamebookByChapterID(chapterID);

            // Auto-play happens only when the chapter is known and its earlier chapters are
            // completed. Otherwise the purchase just refreshes the grid.
            if (chapter != null && LibraryManager.getInstance().arePreviousChaptersCompleted(chapter)) {
                //proceed to play the chapter by firing notification.
                if (nc != null && chapterID != -1) {
                    // The chapter ID itself is the notification object, so the PLAY_CHAPTER
                    // handler receives an Integer.
                    NSNotification notif = NSNotification.notificationWithName("PLAY_CHAPTER", chapterID);
                    nc.postNotification(notif, 0);
                }
            }
        } catch (Exception e) {
        }

        //refresh display with updated store inventory.
        handleFreeChapters();
    }

    /**
     * Lists every available free chapter in a three-column grid, sorted by book and then chapter,
     * and tags each item with its row, column, menu and group.
     */
    private void handleFreeChapters() {
        final RecyclerView gridRecyclerView = (RecyclerView) menuView.findViewById(R.id.freebie_chapter_row);
        //changing this to a grid row so that we can use an item decoration to space the items automatically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(menu.getApplicationContext(), 3, GridLayoutManager.VERTICAL, false);
        gridRecyclerView.setLayoutManager(gridLayoutManager);

        // Removing before adding keeps exactly one spacing decoration when this runs again on the
        // same RecyclerView, such as after a purchase. Otherwise the spacing would be applied once
        // per call.
        gridRecyclerView.removeItemDecoration(freeChapterDecoration);
        gridRecyclerView.addItemDecoration(freeChapterDecoration);

        GameBookService gameBookService = GameBookService.getInstance();

        List<GridItem> staggeredList = new ArrayList<>();

        // Collections.sort below reorders this returned list in place.
        final ArrayList<GameBook> availableBooks = GameBookService.getInstance().getAvailableBooks();

        //order chapters of the same book by their chapter index
        Comparator<GameBook> comparator = new Comparator<GameBook>() {
            @Override
            public int compare(GameBook o1, GameBook o2) {
                // Groups chapters by book ID, then orders chapters of the same book by index.
                if (o1.getGameBookID() != o2.getGameBookID()) {
                    // Integer.compare avoids the overflow that subtracting IDs could cause. For
                    // example, book 1 chapter 3 sorts before book 2 chapter 1, because the book
                    // IDs differ.
                    return Integer.compare(o1.getGameBookID(), o2.getGameBookID());
                }
                return Integer.compare(o1.getChapterIndex(), o2.getChapterIndex());
            }
        };
        Collections.sort(availableBooks, comparator);

        // collect the free chapters
        try {
            // An exception stops the loop, but items already added to staggeredList are still
            // rendered.
            for (int i = 0; i < availableBooks.size(); i++) {
                GameBook chapter = availableBooks.get(i);
                if (chapter.isFree()) {
                    // staggeredList is passed in to be filled for each free chapter. The positions
                    // assigned below depend only on the order of the resulting items.
                    gameBookService.parseRecentGameIntoList(chapter, staggeredList, menu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //render the layout
        for (int i = 0; i < staggeredList.size(); i++) {
            GridItem item = staggeredList.get(i);
            // i / 3 is already integer division, so floor changes nothing. For example, item 4
            // gets row 1 and column 1, and item 6 gets row 2 and column 0.
            item.setRow((int)Math.floor(i / 3));

            item.setColumn(i % 3);
            item.setMenu("freebies");
            item.setGroup("free_chapters");
        }

        // A fresh adapter is built on each call, replacing the previous one and its items.
        GridMenuAdapter adapter = new GridMenuAdapter(menu.getApplicationContext(), staggeredList);
        gridRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists the service's free gamebooks in a two-column staggered grid. Each tile opens that
     * book's chapter details.
     */
    private void handleFreeBooks() {
        final RecyclerView gridRecyclerView = (RecyclerView) menuView.findViewById(R.id.freebie_book_row);

        //two items per row.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        gridRecyclerView.setLayoutManager(staggeredGridLayoutManager);

        // Remove-then-add keeps a single decoration across repeated renders, as in
        // handleFreeChapters.
        gridRecyclerView.removeItemDecoration(freeBookDecoration);
        gridRecyclerView.addItemDecoration(freeBookDecoration);

        // get the display density to load appropriate sized assets
        float scale = menu.getResources().getDisplayMetrics().density;
        // The density-dependent size string selects which asset folder the fallback image path
        // points to.
        String size = ContentManager.getInstance().getSizeForDensity(scale);

        List<GridItem> staggeredList = new ArrayList<>();

        ArrayList<GameBook> books = GameBookService.getInstance().getFreeGamebooks();
        for (int i = 0; i < books.size(); i++) {
            GameBook book = books.get(i);
            // For key k and size s the fallback path is "assets/hero/k/s". A non-null hero image
            // from the book replaces it.
            String heroImageURL = "assets/hero/" + book.getChapterKey() + "/" + size;
            if (book.getHeroImage() != null) {
                heroImageURL = book.getHeroImage();
            }

            // create a menu action to open the chapter details when clicked
            MenuAction action = new MenuAction(MenuAction.actionType.openChapterDetails, Integer.toString(book.getGameBookID()), null, menu);

            // create a grid item and set properties
            GridItem gridItem = new GridItem(1, 1, book.getChapterKey(), GridItem.Type.RECT, action);

            gridItem.setUseSpanWidth(true);
            gridItem.setImageURL(heroImageURL);
            if (GameBookService.getInstance().isChapterNew(book)) {
                gridItem.setNew(true);
            } else {
                gridItem.setNew(false);
            }
            // Only the column is set here, as i % 2 to match the two spans. Rows are left to the
            // staggered layout.
            gridItem.setColumn(i % 2);
            gridItem.setMenu("freebies");
            gridItem.setGroup("free_books");

            gridItem.setItemScale(.85f);

            // add the grid item to our list
            staggeredList.add(gridItem);
        }

        // create the grid menu adapter, pass it the context and our list of grid items
        GridMenuAdapter adapter = new GridMenuAdapter(menu.getApplicationContext(), staggeredList);

        // attach the adapter to recyclerview
        gridRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Dismiss the menu.
     */
    @Override
    public void dismissMenu() {
        // These asserts run only when assertions are enabled. Without them, a null menuView fails
        // at startAnimation.
        assert menu != null;
        assert menuView != null;

        //do the slide down animation.
        Animation animOut = AnimationUtils.loadAnimation(menu, R.anim.fullscreen_slide_out_down);
        // The listener's end callback is what finally detaches the view and drops the notification
        // observer.
        animOut.setAnimationListener(menuSlideOutListener);

        menuView.startAnimation(animOut);
        menuView.setVisibility(View.GONE);
        storeShowing = false;

        bfgGameReporting.sharedInstance().logCustomPlacement("freebies_closed");
    }

    /**
     * Runs from the slide-out listener once the animation has ended. It detaches the view and sets
     * menuView to null, so the next renderMenu inflates a new one. If the container can't be
     * found, the hidden view is kept and later reused.
     */
    private void removeMenuView(){
        if(menuView != null){
            menuView.setVisibility(View.GONE);

            FrameLayout menuContainer = (FrameLayout) menu.findViewById(R.id.menu_dialog_container);

            if(menuContainer != null){
                menuContainer.removeView(menuView);
                menuView = null;
            }
        }

        // stop listening for notifications.
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            // removeObserver(this) drops this object's registrations, including the
            // CHAPTER_PURCHASED one added in renderMenu.
            nc.removeObserver(this);
        }
    }

    /**
     * True from the end of renderMenu until dismissMenu starts.
     */
    public boolean isStoreShowing() {
        return storeShowing;
    }

    /**
     * Shows a titled alert whose single OK button only closes the dialog. The button label comes
     * from the "ok" string resource.
     */
    private void showErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(menu);
        builder.setMessage("Sorry. Something went wrong with fetching the product data from the store.").setTitle("Store Load Failed");
        builder.setPositiveButton(bfgUtils.getStringFromRes("ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Saves the current free chapter IDs and counts how many were not in the previous save. If
     * cached holds IDs 5 and 7 and the free IDs are now 5, 7, 9 and 11, two are new. A stored
     * count of "1" becomes "2", while "3" is left alone. If the saved file is missing or
     * unreadable, every free chapter counts as new.
     */
    public static void updateFreebiesCache(Context context) {
        String currentCachedCountString = FreebieMenu.getFreebieCount(context);
        int currentCachedCount = 0;

        try {
            // A stored value that doesn't parse leaves the count at 0, so any new chapter then
            // raises it.
            currentCachedCount = Integer.parseInt(currentCachedCountString);
        } catch (Exception e) {
        }

        JSONArray cached = null;
        try {
            String arrayString = (String) FileCache.readObject(context, "freebies.json");
            cached = new JSONArray(arrayString);
        } catch (Exception e) {
        }

        if (cached == null) {
            cached = new JSONArray();
        }

        JSONArray array = new JSONArray();

        ArrayList<GameBook> availableBooks = GameBookService.getInstance().getAvailableBooks();

        try {
            for (int i = 0; i < availableBooks.size(); i++) {
                GameBook chapter = availableBooks.get(i);
                if (chapter.isFree()) {
                    JSONObject obj = new JSONObject();
                    obj.put("chapter_id", chapter.getChapterID());
                    array.put(obj);
                }
            }

            // The file is overwritten before the comparison. This works because cached was read
            // earlier and still holds the previous IDs.
            FileCache.writeObject(context, "freebies.json", array.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        int numNewChapters = 0;
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject curBook = array.getJSONObject(i);

                boolean found = false;
                // This is a linear scan per chapter, so cost grows with current × cached entries.
                // An entry without an int chapter_id throws and ends counting at the current
                // total.
                for (int j = 0; j < cached.length(); j++) {
                    JSONObject cachedBook = cached.getJSONObject(j);
                    if (cachedBook.getInt("chapter_id") == curBook.getInt("chapter_id")) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    numNewChapters++;
                }
            }
        } catch (Exception e) {
        }

        // The stored count only ever rises here. It never drops when fewer chapters are new.
        if (numNewChapters > currentCachedCount) {
            FreebieMenu.setFreebieCount(context, Integer.toString(numNewChapters));
        }
    }

    // gets the number of new free chapters
    public static String getFreebieCount(Context context) {
        // Returns "0" when nothing has been stored yet.
        return PlayerSettings.readString(context, "FREEBIE_COUNT", "0");
    }

    // sets the number of new free chapters
    public static void setFreebieCount(Context context, String count) {
        PlayerSettings.writeString(context, "FREEBIE_COUNT", count);
    }

    /**
     * Animation listener for the menu, handles dialog cleanup.
     */
    private class MenuSlideOutListener implements Animation.AnimationListener{
        /**
         * Keeps the owning FreebieMenu so the end callback can call its private removeMenuView.
         */
        final FreebieMenu menu;
        public MenuSlideOutListener( FreebieMenu freebieMenu){
            menu = freebieMenu;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // Removal is posted 10 ms later on the main looper instead of being done inside the
            // end callback. This way the view is detached only after the animation callback has
            // returned.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.removeMenuView();
                }
            }, 10L);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

}
