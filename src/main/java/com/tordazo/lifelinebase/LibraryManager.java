/*
 * Keeps a local copy of the player's owned chapters, keyed by chapter ID, and syncs it with the
 * server through a lazily created single instance. fetchLibrary replaces the whole copy from a GET
 * response. markCompleted changes single entries before its POST, while the two purchase methods
 * change them only after the server answers. Results reach the rest of the app as named
 * notifications on the notification center; return values only tell whether a request was queued.
 * Query methods combine this copy with chapter lists from GameBookService to find current
 * chapters, the highest owned index and whether earlier chapters are done.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.utils.DebugUtil;
import com.tordazo.lifelinebase.utils.LLJsonObjectRequest;
import com.tordazo.lifelinebase.utils.LLStringRequest;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.ServerInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryManager {
    private static final String TAG = "LibraryManager";
    private static LibraryManager instance = null;
    /**
     * A key being present means the chapter is owned, and the value holds its completed and free
     * flags. fetchLibrary replaces the whole map, while markCompleted and handlePurchaseResult
     * replace or add single entries.
     */
    private SparseArray<LibraryBook> library = new SparseArray<>();

    /**
     *  this class serves as a singleton object which stores and fetches library information from the server
     */
    private LibraryManager() {
    }

    public static LibraryManager getInstance() {
        if (instance == null) {
            instance = new LibraryManager();
        }

        return instance;
    }

    /**
     * The Integer is unboxed for the SparseArray lookup, so a null chapterID throws
     * NullPointerException.
     */
    public boolean isInLibrary(Integer chapterID) {
        return library.get(chapterID) != null;
    }
    /**
     * A chapter not in the library reports false, so an unknown ID counts as not completed.
     */
    public boolean isCompleted(Integer chapterID) {
        boolean result = false;

        if ( isInLibrary(chapterID) ) {
            result = library.get(chapterID).isCompleted();
        }

        return result;
    }

    /**
     * Same rule as isCompleted: a chapter not in the library is reported as not free.
     */
    public boolean isFree(Integer chapterID) {
        boolean result = false;

        if ( isInLibrary(chapterID) ) {
            result = library.get(chapterID).isFree();
        }

        return result;
    }

    /**
     * Shorthand that marks the chapter completed, passing toCompleted as true.
     */
    public boolean markCompleted(Integer chapterID, Context context) {
        return markCompleted(chapterID, context, true);
    }

    /**
     * Local state changes before the server call, so queries see the new flag at once even if the
     * POST later fails. A chapter not yet in the library is added with free left false, which also
     * makes isInLibrary true for it. The return value comes from setCompletedOnServer and only
     * says whether the request was built and queued.
     */
    public boolean markCompleted(Integer chapterID, Context context, boolean toCompleted) {
        if ( isInLibrary(chapterID) ) {
            LibraryBook item = library.get(chapterID);
            item.setCompleted(toCompleted);
            // don't change the free variable.

        }
        else {
            LibraryBook item = new LibraryBook();
            item.setChapterID(chapterID);
            item.setCompleted(toCompleted);

            library.put(chapterID, item);
        }

        return setCompletedOnServer(chapterID, context, toCompleted);
    }

    /**
     * Sends {"chapter_id", "completed"} as a POST through the shared LLRequestQueue. Returns false
     * only when building the JSON body throws. The response is ignored and an error is only
     * logged, so the flag markCompleted already set locally stays as it is.
     */
    private boolean setCompletedOnServer(Integer chapterID, Context context, boolean toCompleted) {
        boolean result = true;

        LLRequestQueue queue =  LLRequestQueue.getInstance(context);
        String url = ServerInterface.createServerUrl("library/completed/");

        try {
            // Post params to be sent to the server
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chapter_id", chapterID);
            jsonObject.put("completed", toCompleted);

            LLJsonObjectRequest stringRequest = new LLJsonObjectRequest(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // nothing to do with the response
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // for now, we'll log.
                    Log.e(TAG, "Error when requesting player info");
                    error.printStackTrace();
                }
            });

            queue.addToRequestQueue(stringRequest);
        }
        catch(JSONException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Unlike the POST methods, this builds a new Volley queue on each call. The response must be a
     * JSON array of objects whose completed and free fields are integers, with 1 meaning true. For
     * example, [{"chapter_id":3,"completed":1,"free":0}] yields one entry under key 3, completed
     * and not free.
     */
    public void fetchLibrary(final Context context) {
        RequestQueue queue =  Volley.newRequestQueue(context);
        String url = ServerInterface.createServerUrl("library/");

        LLStringRequest stringRequest = new LLStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Built apart from the live map so the live map changes in a single
                        // assignment. If parsing throws partway, the entries read before the
                        // failure still become the library, and a response that is not an array
                        // leaves it empty.
                        SparseArray<LibraryBook> updatedLibrary = new SparseArray<>();
                        JSONArray jsonLibraryObject = null;

                        try {
                            jsonLibraryObject = new JSONArray(response);

                            for (int i = 0; i < jsonLibraryObject.length(); i++) {
                                JSONObject jsonBook = jsonLibraryObject.getJSONObject(i);

                                LibraryBook book = new LibraryBook(
                                        jsonBook.getInt("completed") == 1,
                                        jsonBook.getInt("chapter_id"),
                                        jsonBook.getInt("free") == 1
                                );
                                updatedLibrary.put(book.getChapterID(), book);

                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Any entry added locally by markCompleted or a purchase that is missing
                        // from the server response is dropped here.
                        library = updatedLibrary; // notice how we build a new library and override, rather than updating in place.

                        // call all the handlers of the event by passing the fetched library.
                        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                        if (nc != null) {
                            // The payload is the parsed array, or null if the response could not
                            // be parsed as an array.
                            NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_FETCHED", jsonLibraryObject);
                            nc.postNotification(notification, 0);
                        }
                    }
                }, new Response.ErrorListener() {
                    // On a request error the library is left as it was, and LIFELINE_DATA_ERROR is
                    // posted with no payload.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e(TAG, "Error when requesting player library info");

                        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                        if (nc != null) {
                            NSNotification notification = NSNotification.notificationWithName("LIFELINE_DATA_ERROR", null);
                            nc.postNotification(notification, 0);
                        }
                        error.printStackTrace();
                    }
                });

        queue.add(stringRequest);
    }

    /**
     * Returns false without sending anything when GameBookService says the chapter is unpublished
     * or the JSON body can't be built; true only means the POST was queued. The outcome arrives
     * later as a CHAPTER_PURCHASED or CHAPTER_PURCHASED_FAILED notification.
     */
    public boolean purchaseChapter(final Integer chapterID, final Context context) {

        LLRequestQueue queue =  LLRequestQueue.getInstance(context);
        String url = ServerInterface.createServerUrl("library/");

        // don't send the library POST for a chapter that isn't published
        boolean result = true;
        if (!GameBookService.getInstance().isChapterPublished(chapterID)) {

            Log.d(TAG, "Chapter not published, stop purchase attempt");
            result = false;
        } else {

            try {
                // Post params to be sent to the server
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("chapter_id", chapterID);

                LLJsonObjectRequest stringRequest = new LLJsonObjectRequest(Request.Method.POST, url, jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // On success the listener first logs premium currency spent for a
                                // non-free book, at the cost configured for its type. It then
                                // stores the purchased book and announces it, and finally
                                // refreshes player info. Any exception in these steps, such as a
                                // response without purchased_book, becomes a failure notification
                                // carrying its message.
                                try {

                                    GameBook book = GameBookService.getInstance().getGamebookByChapterID(chapterID);
                                    if (book != null && !book.isFree()) {
                                        Integer cost = ServerConfigManager.getInstance().getChapterCost(book.getType());
                                        TaxonomyService.logPremiumCurrencySpent(context, cost, chapterID, "purchase_chapter");
                                    }
                                    // call all the handlers of the event by passing the JSON object response
                                    handlePurchaseResult(response);
                                    // update the player info because the gems may have been consumed.
                                    PlayerService.getInstance().updatePlayerInfo(context);
                                } catch (Exception e) {
                                    handlePurchaseResultFailure(e.getMessage());
                                    e.printStackTrace();
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Chapter purchase failed");
                        handlePurchaseResultFailure(error.getMessage());
                        error.printStackTrace();
                    }
                });

                queue.addToRequestQueue(stringRequest);
            } catch (JSONException e) {
                result = false;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Follows purchaseChapter, but the body adds "free": true, and a successful response first
     * spends one free chapter credit.
     */
    public boolean purchaseChapterWithCredits(final Integer chapterID, final Context context) {

        LLRequestQueue queue =  LLRequestQueue.getInstance(context);
        String url = ServerInterface.createServerUrl("library/");

        // don't send the library POST for a chapter that isn't published
        boolean result = true;
        if (!GameBookService.getInstance().isChapterPublished(chapterID)) {

            Log.d(TAG, "Chapter not published, stop purchase attempt");
            result = false;
        } else {

            try {
                // Post params to be sent to the server
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("chapter_id", chapterID);
                jsonObject.put("free", true);

                LLJsonObjectRequest stringRequest = new LLJsonObjectRequest(Request.Method.POST, url, jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                try {

                                    // Runs only in the success listener, so a rejected or failed
                                    // request leaves the credit count unchanged.
                                    FreeChapterManager.getInstance().spendFreeChapterCredit();
                                    GameBook book = GameBookService.getInstance().getGamebookByChapterID(chapterID);
                                    if (book != null && !book.isFree()) {
                                        Integer cost = ServerConfigManager.getInstance().getChapterCost(book.getType());
                                        TaxonomyService.logPremiumCurrencySpent(context, cost, chapterID, "purchase_chapter");
                                    }
                                    // call all the handlers of the event by passing the JSON object response
                                    handlePurchaseResult(response);
                                    // update the player info because the gems may have been consumed.
                                    PlayerService.getInstance().updatePlayerInfo(context);
                                } catch (Exception e) {
                                    handlePurchaseResultFailure(e.getMessage());
                                    e.printStackTrace();
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Chapter purchase failed");
                        handlePurchaseResultFailure(error.getMessage());
                        error.printStackTrace();
                    }
                });

                queue.addToRequestQueue(stringRequest);
            } catch (JSONException e) {
                result = false;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Throws JSONException when purchased_book or its chapter_id is missing, and the purchase
     * listeners catch it. The new entry replaces any existing one for the same chapter, and the
     * full server response becomes the CHAPTER_PURCHASED payload.
     */
    private void handlePurchaseResult(JSONObject result) throws JSONException {
        JSONObject jsonBook = result.getJSONObject("purchased_book");

        // the server may send these flags either as booleans or as ints
        Boolean completed = false;
        // Only Boolean and Integer values count. A completed value of 1 gives true, 0 or 2 gives
        // false, and a string such as "1" is ignored, so the flag stays false.
        if (jsonBook.has("completed")) {
            Object obj = jsonBook.get("completed");

            if (obj instanceof Boolean) {
                completed = (Boolean) obj;
            }
            else if (obj instanceof Integer) {
                completed = ((Integer) obj) == 1;
            }
        }

        Boolean free = false;
        if (jsonBook.has("free")) {
            Object obj = jsonBook.get("free");

            if (obj instanceof Boolean) {
                free = (Boolean) obj;
            }
            else if (obj instanceof Integer) {
                free = ( (Integer) obj ) == 1;
            }
        }

        LibraryBook book = new LibraryBook(
                completed,
                jsonBook.getInt("chapter_id"),
                free
        );
        library.put(book.getChapterID(), book);

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName("CHAPTER_PURCHASED", result);
            nc.postNotification(notification, 0);
        }
    }

    /**
     * errorMessage may be null, since an exception or VolleyError can carry no message; it is
     * posted unchanged as the notification payload.
     */
    private void handlePurchaseResultFailure(String errorMessage) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            NSNotification notification = NSNotification.notificationWithName("CHAPTER_PURCHASED_FAILED", errorMessage);
            nc.postNotification(notification, 0);
        }
    }

    /**
     * Returns 0 when the given chapter is not owned. Otherwise it returns the highest chapterIndex
     * among owned chapters of the same gamebook, found through the book's name. For example,
     * owning chapters with indices 1 and 3 of a book returns 3, whichever of them is passed.
     */
    public int getMaxChapterIndex(int chapterID) {
        int result = 0;

        if (isInLibrary(chapterID)) {
            GameBookService service = GameBookService.getInstance();
            GameBook book = service.getGamebookByChapterID(chapterID);
            ArrayList<GameBook> chapters = service.getGamebookChapters(book.getName());

            for (int i = 0; i < chapters.size(); ++i) {

                GameBook chapter = chapters.get(i);
                if (isInLibrary(chapter.getChapterID())) {
                    if ( chapter.getChapterIndex() > result) {
                        result = chapter.getChapterIndex();
                    }
                }
            }
        }

        return result;
    }

    /**
     * A debug switch makes every chapter count as unlocked. Otherwise a chapter with index 1 or
     * below always passes. A later chapter needs every same-named chapter with a lower index to
     * report completed on its GameBook, not in this library. For example, target index 3 with
     * chapter 1 completed and chapter 2 not completed gives false.
     */
    public boolean arePreviousChaptersCompleted(GameBook chapter) {
        boolean result = true;

        if (DebugUtil.areChaptersUnlocked()) {
            result = true;
        } else {
            if (chapter.getChapterIndex() > 1) {

                ArrayList<GameBook> chapters = GameBookService.getInstance().getGamebookChapters(chapter.getName());

                for (int i = 0; i < chapters.size(); ++i) {

                    GameBook prevChapter = chapters.get(i);

                    if (prevChapter.getChapterIndex() < chapter.getChapterIndex()) {

                        if (!prevChapter.isCompleted()) {

                            // short-circuit the logic: if any previous chapter is incomplete, we return false
                            result = false;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null when no chapter of the book is both owned and unfinished. List order doesn't
     * matter because the lowest index wins; with equal indices the first one listed is kept, since
     * the comparison is strict.
     */
    public GameBook getCurrentChapterInLibraryForGamebookID(int gamebookID) {
        // this method gets the earliest "chapter" of the book that is in the library and not completed
        GameBook currentChapter = null;

        GameBookService service = GameBookService.getInstance();
        ArrayList<GameBook> chapters = service.getGamebookChapters(gamebookID);

        for (int i = 0; i < chapters.size(); ++i) {

            GameBook chapter = chapters.get(i);
            if ( isInLibrary(chapter.getChapterID()) && !isCompleted(chapter.getChapterID()) ) {
                // keep the chapter with the lowest index
                if ( (currentChapter == null) || (chapter.getChapterIndex() < currentChapter.getChapterIndex()) ) {
                    currentChapter = chapter;
                }
            }
        }

        return currentChapter;
    }

    /**
     * Chapters not in the library count as not completed, so an unowned chapter can be returned.
     * For example, chapter 1 owned and completed plus chapter 2 unowned gives chapter 2. Returns
     * null only when every chapter is owned and completed, or the list is empty.
     */
    public GameBook getCurrentChapterForGamebookID(int gamebookID) {
        // this method gets the earliest "chapter" of the book that is not completed regardless of whether it is in the library or not
        GameBook currentChapter = null;

        GameBookService service = GameBookService.getInstance();
        ArrayList<GameBook> chapters = service.getGamebookChapters(gamebookID);

        for (int i = 0; i < chapters.size(); ++i) {

            GameBook chapter = chapters.get(i);
            if ( !isCompleted(chapter.getChapterID()) ) {
                // keep the chapter with the lowest index
                if ( (currentChapter == null) || (chapter.getChapterIndex() < currentChapter.getChapterIndex()) ) {
                    currentChapter = chapter;
                }
            }
        }

        return currentChapter;
    }

    /**
     * Stops at the first owned chapter; an empty chapter list gives false.
     */
    public boolean anyChaptersInLibrary(int gamebookID) {
        // this method checks whether any chapter of the book is in the library
        boolean result = false;

        GameBookService service = GameBookService.getInstance();
        ArrayList<GameBook> chapters = service.getGamebookChapters(gamebookID);
        for (int i = 0; i < chapters.size(); ++i) {
            GameBook chapter = chapters.get(i);
            if (isInLibrary(chapter.getChapterID())) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Counts all entries, including those added locally by markCompleted and purchases, until the
     * next fetchLibrary replaces them.
     */
    public Integer getLibrarySize() {
        return library.size();
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing LibraryManager. A
     * chapterID of -1 marks an unset ID, and free has no setter, so it is set only through the
     * three-argument constructor.
     */
    public class LibraryBook {
        boolean completed = false;
        boolean free = false;
        int chapterID = -1;

        public LibraryBook() {
        }

        public LibraryBook(boolean completed, int chapterID, boolean free) {
            this.completed = completed;
            this.chapterID = chapterID;
            this.free = free;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public int getChapterID() {
            return chapterID;
        }

        public void setChapterID(int chapterID) {
            this.chapterID = chapterID;
        }

        public boolean isFree() { return free; }
    }
}
