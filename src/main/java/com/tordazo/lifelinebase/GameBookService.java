/*
 * Keeps an in-memory catalogue of gamebook chapters fetched from the server and answers lookups
 * over it. retrieveAvailableBooks starts a download service when online; the nested receiver
 * parses the JSON reply, replaces the catalogue through setGameBooks and posts notifications for
 * success or failure. Each GameBook entry is one chapter, so a gamebook with several chapters
 * appears several times under one gamebook ID, and every lookup scans the whole list in order.
 * Until a fetch succeeds the list is empty, so lookups return null, empty strings, -1, false or
 * empty lists. All state lives in one lazily created singleton shared by every caller.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.model.GridItem;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.ServerInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBookService {
	/**
	 * One entry per chapter, in the order the server sent them; this class only ever replaces the
	 * whole list, in setGameBooks.
	 */
	private ArrayList<GameBook> availableBooks;
	private static  GameBookService instance;
    private static final String TAG = "GameBookService";


    private GameBookService(){
		availableBooks = new ArrayList<>();
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards, so
     * every lookup reads one list.
     */
    public static GameBookService getInstance(){
		if(instance == null){
			instance = new GameBookService();
        }

		return instance;
    }

    /**
     * Does nothing when offline, leaving the current catalogue untouched. Otherwise it hands the
     * relative endpoint path, the player's login token and a result receiver to the download
     * service. The receiver's Handler is created on the calling thread's looper, so its callback
     * runs on that thread and this must be called from a thread that has a looper.
     */
    public void retrieveAvailableBooks(Context c){
        Log.d(TAG, "Retrieving available books");
        if (GameManager.isOnline(c)) {
            Intent intent = new Intent(c, ServerInterface.DownloadService.class);
            intent.putExtra("url", "gamebook/available");
            intent.putExtra("token", PlayerService.getInstance().getLoginToken());
            intent.putExtra("receiver", new GameBookDownloadService(new Handler()));
            c.startService(intent);
        }
	}
	
	/**
	 * Returns the list itself, not a copy; a caller holding it keeps the old list after the next
	 * fetch swaps in a new one.
	 */
	public ArrayList<GameBook> getAvailableBooks(){
		return availableBooks;
	}
	
	/**
	 * Builds a fresh list and assigns it only after the loop, so readers never see a half-filled
	 * catalogue. A record that throws (missing key, wrong type, unparseable date) is skipped and a
	 * LIFELINE_DATA_ERROR notification is posted for it, while the other records are kept; a bad
	 * record therefore shrinks the catalogue rather than aborting the whole parse.
	 */
	private void setGameBooks(JSONArray jsonBookArray){
		ArrayList<GameBook> gameBooks = new ArrayList<GameBook>();
		for(int i = 0; i < jsonBookArray.length(); i++){
			try {
				JSONObject obj = jsonBookArray.getJSONObject(i);
				GameBook gameBook =  new GameBook(obj.getInt("book_id"));
				gameBook.setName(obj.getString("game_name"));
				gameBook.setLocalizedName(obj.getString("en"));
				// Only the integer 1 counts as published; any other number is false.
				gameBook.setPublished(obj.getInt("published") == 1 );
				gameBook.setChapterID(obj.getInt("chapter_id"));
				gameBook.setChapterIndex(obj.getInt("chapter_index"));
				gameBook.setType(obj.getString("type"));
				// Freeness depends only on whether free_chapter is present and non-null; its value
				// is not read.
				gameBook.setFree(obj.isNull("free_chapter") == false);
		    	gameBook.setAuthor(obj.getString("author"));
		    	// A missing or null chapter_name becomes an empty string rather than null.
		    	gameBook.setChapterName(obj.isNull("chapter_name") == false ? obj.getString("chapter_name") : "");
		    	if(obj.isNull("published_date") == false){
		    		String dateString = obj.getString("published_date");
		    		// The formatter uses the device's default locale and time zone; text that does
		    		// not fit the year-month-day hour:minute:second pattern throws ParseException
		    		// and the catch below drops the whole record.
		    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    	    Date date =  sdf.parse(dateString);
		    	    gameBook.setPublishedDate(date);
		    	}

		    	// Image paths arrive relative and are prefixed with the cloud base URL; null tells
		    	// parseRecentGameIntoList to fall back to a bundled asset path.
		    	gameBook.setSquareImage(obj.isNull("square_image") == false ?  ServerConfigManager.getInstance().getCloudURL()+obj.getString("square_image") : null);
				gameBook.setHeroImage(obj.isNull("hero_image") == false ?  ServerConfigManager.getInstance().getCloudURL()+obj.getString("hero_image") : null);
				// Unlike published above, a missing or null chapter_published yields false instead
				// of throwing.
				gameBook.setChapterPublished( obj.isNull("chapter_published") ? false : obj.getInt("chapter_published") == 1);
				gameBooks.add(gameBook);
			} catch (Exception e) {
				e.printStackTrace();
        		NSNotificationCenter dnc = NSNotificationCenter.defaultCenter();
        		if(dnc != null){
            		NSNotification note = NSNotification.notificationWithName("LIFELINE_DATA_ERROR", null);
            		dnc.postNotification(note, 0);
        		}
				
			}
		}

		availableBooks = gameBooks;
	}
	
	/**
	 * Returns the first chapter whose name and chapter index both match, comparing names
	 * case-sensitively, or null when none does.
	 */
	public GameBook getGamebookByGameAndChapterIndex(String game, int chapterIndex){
		GameBook resultBook = null;
		for(int i = 0; i < availableBooks.size(); i++){
			GameBook book = availableBooks.get(i);
			if(book.getName().equals(game) && book.getChapterIndex() == chapterIndex){
				resultBook = book;
				break;
			}
		}
		return resultBook;
	}
	
	/**
	 * Rebuilds each chapter's key from its name and decimal index with
	 * GameManager.createGameChapterKey, so the argument must be in that same format; returns the
	 * first match or null.
	 */
	public GameBook getGamebookByChapterKey(String chapterKey){
		GameBook resultBook = null;
		for(int i = 0; i < availableBooks.size(); i++){
			GameBook book = availableBooks.get(i);
			String gameChapterKey = GameManager.createGameChapterKey(book.getName(), Integer.valueOf(book.getChapterIndex()).toString());
			if(chapterKey.equals(gameChapterKey)){
				resultBook = book;
				break;
			}
		}
		return resultBook;
	}
	
	/**
	 * Returns the first chapter with this ID, or logs an error and returns null; isChapterFree,
	 * isChapterPublished and isChapterPermanentlyFree turn that null into false.
	 */
	public GameBook getGamebookByChapterID(int chapterID){
		GameBook resultBook = null;
		for(int i = 0; i < availableBooks.size(); i++){
			GameBook book = availableBooks.get(i);
			if(book.getChapterID() == chapterID){
				resultBook = book;
				break;
			}
		}
		
		if (resultBook == null){
			Log.e(TAG, "No gamebook found with chapter id " + chapterID);
		}
		return resultBook;
	}
	
	/**
	 * Expects a key of the form name___index split on the triple underscore; for story___3 it
	 * looks for chapter index 2 of story. A key without the separator returns null, index 0 gives
	 * prevIndex -1 and returns null, and a non-numeric index throws NumberFormatException.
	 */
	public GameBook getPreviousChapter(String currentChapter){
		GameBook resultBook = null;
		String[] pieces =  currentChapter.split("___");
		if(pieces.length > 1){
			String game = pieces[0];
			String chaterIndexString = pieces[1];
			int chapterIndex = Integer.parseInt(chaterIndexString);
			int prevIndex = chapterIndex -1;
			if(prevIndex >= 0){
				for(int i = 0; i < availableBooks.size(); i++){
					GameBook book = availableBooks.get(i);
					if(book.getName().equals(game) && book.getChapterIndex() == prevIndex){
						resultBook = book;
						break;
					}
				}
			}
		}
		
		return resultBook;
	}
	
	/**
	 * Groups by chapter name, returning every matching chapter in catalogue order, or an empty
	 * list.
	 */
	public ArrayList<GameBook> getGamebookChapters(String gamebook){
		ArrayList<GameBook> resultList = new ArrayList<GameBook>();
		for(int i = 0; i < availableBooks.size(); i++){
			GameBook book = availableBooks.get(i);
			if(book.getName().equals(gamebook)){
				resultList.add(book);
			}
		}
		return resultList;
	}
	
	/**
	 * Groups by the gamebook ID of the given chapter rather than by its name.
	 */
	private ArrayList<GameBook> getGamebookChapters(GameBook gameBook){
		return getGamebookChapters(gameBook.getGameBookID());
	}
	
	public ArrayList<GameBook> getGamebookChapters(int gamebookID){
		ArrayList<GameBook> resultList = new ArrayList<GameBook>();
		for(int i = 0; i < availableBooks.size(); i++){
			GameBook book = availableBooks.get(i);
			if(book.getGameBookID() == gamebookID){
				resultList.add(book);
			}
		}
		return resultList;
	}
	
	/**
	 * Puts the chapter with the given ID first, then every chapter of the same gamebook with a
	 * higher index, in catalogue order rather than index order. For index 2 of a gamebook with
	 * indices 1 to 4, the result is 2 followed by 3 and 4 in list order. An unknown ID gives an
	 * empty list.
	 */
	private ArrayList<GameBook> getCurrentAndFutureGamebookChapters(int chapterID){
		ArrayList<GameBook> resultList = new ArrayList<GameBook>();
		GameBook currentChapter = this.getGamebookByChapterID(chapterID);
		if(currentChapter != null){
			resultList.add(currentChapter);
			for(int i = 0; i < availableBooks.size(); i++){
				GameBook book = availableBooks.get(i);
				if(book.getGameBookID() == currentChapter.getGameBookID()){
					if(book.getChapterIndex() > currentChapter.getChapterIndex()){
						resultList.add(book);
					}
				}
			}
		}
		return resultList;
	}

    /**
     * Takes the author of the first chapter of this gamebook whose author is non-null; empty
     * string when there is none.
     */
    public String getAuthorForGamebookID(int gamebookID){
        String result = "";
        for(int i = 0; i < availableBooks.size(); i++) {
            GameBook gamebook = availableBooks.get(i);
            if (gamebook.getGameBookID() == gamebookID) {
                if (gamebook.getAuthor() != null) {
                    result = gamebook.getAuthor();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same search as the author lookup above, but for the localized name.
     */
    public String getLocalizedGamebookNameForGamebookID(int gamebookID){
        String result = "";
        for(int i = 0; i < availableBooks.size(); i++) {
            GameBook gamebook = availableBooks.get(i);
            if (gamebook.getGameBookID() == gamebookID) {
                if (gamebook.getLocalizedName() != null) {
                    result = gamebook.getLocalizedName();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same search again, for the internal game name.
     */
    public String getGamebookNameForGamebookID(int gamebookID){
		String result = "";
		for(int i = 0; i < availableBooks.size(); i++) {
			GameBook gamebook = availableBooks.get(i);
			if (gamebook.getGameBookID() == gamebookID) {
				if (gamebook.getName() != null) {
					result = gamebook.getName();
					break;
				}
			}
		}
		return result;
	}

    public GameBook getGamebookForGamebookID(int id) {
        GameBook result = null;
        for(int i = 0; i < availableBooks.size(); i++) {
            GameBook gamebook = availableBooks.get(i);
            if (gamebook.getGameBookID() == id) {
                result = gamebook;
                break;
            }
        }
        return result;
    }
	
	/**
	 * True as soon as one chapter of the gamebook passes isChapterNew; the argument is unboxed, so
	 * null throws.
	 */
	public boolean hasNewChapter(Integer gamebookID){
		boolean hasNew = false;
		ArrayList<GameBook> chapters = this.getGamebookChapters(gamebookID.intValue());
		for(int i = 0; i < chapters.size(); i++){
			GameBook chapter = chapters.get(i);
			if(isChapterNew(chapter)){
				hasNew = true;
				break;
			}
		}
		return hasNew;
	}
	
	/**
	 * The cutoff is the device clock minus seven days, and the published date must be strictly
	 * after it, so a chapter stays new for seven days. A chapter with no published date is never
	 * new.
	 */
	public boolean isChapterNew(GameBook chapter){
		Date myDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(myDate);
		calendar.add(Calendar.DAY_OF_YEAR, -7);
		Date newDate = calendar.getTime();
		
		return chapter.getPublishedDate() != null && chapter.getPublishedDate().after(newDate);
	}
	
	/**
	 * Reduces the per-chapter catalogue to one representative chapter per gamebook ID, keeping the
	 * first one met in list order; the SparseBooleanArray records IDs already taken.
	 */
	private ArrayList<GameBook> getGamebooks(){
		ArrayList<GameBook> books = new ArrayList<>();
		SparseBooleanArray uniqueBooks = new SparseBooleanArray();
		for(int i = 0; i < this.availableBooks.size(); i++){
			GameBook book = availableBooks.get(i);
			Boolean result = uniqueBooks.get(book.getGameBookID());
			if(result == null || result.booleanValue() == false){
				uniqueBooks.put(book.getGameBookID(), true);
				books.add(book);
			}
		}
		return books;
	}
	
	/**
	 * Returns one representative chapter for each gamebook whose chapters are all marked free.
	 */
	public ArrayList<GameBook> getFreeGamebooks(){
		ArrayList<GameBook> books = getGamebooks();
		ArrayList<GameBook> freeBooks = new ArrayList<GameBook>();
		for(int i = 0; i < books.size(); i++){
			GameBook book = books.get(i);
			if(isEntireGamebookFree(book)){
				freeBooks.add(book);
			}
		}
		return freeBooks;
	}
	
	/**
	 * One chapter that is not free makes the result false; an empty chapter list leaves it true.
	 */
	private boolean isEntireGamebookFree(GameBook book){
		boolean free = true;
		ArrayList<GameBook> chapters = this.getGamebookChapters(book);
		for(int i = 0; i < chapters.size(); i++){
			GameBook chapter = chapters.get(i);
			if(chapter.isFree() == false){
				free = false;
				break;
			}
		}
		return free;
	}

	public ArrayList<GameBook> getGamebooksForGenre(String genre){
		ArrayList<GameBook> books = getGamebooks();
		ArrayList<GameBook> freeBooks = new ArrayList<GameBook>();
		for(int i = 0; i < books.size(); i++){
			GameBook book = books.get(i);
			if(isEntireGamebookFree(book)){
				freeBooks.add(book);
			}
		}
		return freeBooks;
	}

	/**
	 * Adds one square grid tile for the chapter, unless its name contains ftue or its whole
	 * gamebook is free, in which case the list is left unchanged. The image is the remote square
	 * image when set, otherwise a bundled asset path built from the chapter key and a size chosen
	 * for the screen density. A chapter in the library either plays, when earlier chapters are
	 * done and this one is not, or opens the details screen for its gamebook ID. A chapter not in
	 * the library gets a purchase action that carries the chapter as extra data.
	 */
	public void parseRecentGameIntoList(GameBook chapter, List<GridItem> items, MainMenu menu){
		if(chapter.getName().contains("ftue") == false  && getInstance().isEntireGamebookFree(chapter) == false) {
			DisplayMetrics metrics = menu.getResources().getDisplayMetrics();
			float density = metrics.density;
			String sizeAsString = ContentManager.getInstance().getSizeForDensity(density);
			String image = "assets/square/" + chapter.getChapterKey() + "/" + sizeAsString;
			if (chapter.getSquareImage() != null) {
				image = chapter.getSquareImage();
			}

			GridItem item;
			if (LibraryManager.getInstance().isInLibrary(chapter.getChapterID())) {
				MenuAction action;
				if (LibraryManager.getInstance().arePreviousChaptersCompleted(chapter) && chapter.isCompleted() == false) {
					if(ContentManager.getInstance().isGameBundled(chapter.getChapterKey())){
						action = new MenuAction(MenuAction.actionType.playGame,chapter.getFullChapterKey(), null, menu);
					} else {
						action = new MenuAction(MenuAction.actionType.playGame,chapter.getFullChapterKey(), null, menu);
					}
				} else {
					action = new MenuAction(MenuAction.actionType.openChapterDetails, Integer.toString(chapter.getGameBookID()), null, menu);
				}
				item = new GridItem(1, 1, chapter.getChapterKey(), GridItem.Type.SQUARE, action);
				item.setImageURL(image);
				item.setUseSpanWidth(true);
				item.setTitle(chapter.getLocalizedName());
				item.setDescription("Chapter " + chapter.getChapterIndex());
				if (getInstance().isChapterNew(chapter)) {
					item.setNew(true);
				} else {
					item.setNew(false);
				}
			} else {
				MenuAction action = new MenuAction(MenuAction.actionType.purchaseChapter, chapter.getFullChapterKey(), null, menu);
				action.setExtraData(chapter);
				item = new GridItem(1, 1, chapter.getChapterKey(), GridItem.Type.SQUARE, action);
				item.setImageURL(image);
				item.setTitle(chapter.getLocalizedName());
				item.setDescription("Chapter " + chapter.getChapterIndex());
				item.setUseSpanWidth(true);
				if (getInstance().isChapterNew(chapter)) {
					item.setNew(true);
				} else {
					item.setNew(false);
				}
			}

			items.add(item);
		}
	}

	/**
	 * Replays the given chapter and every later chapter of the same gamebook that is in the
	 * library, passing the player's ID and login token to the engine. Only the starting chapter is
	 * then marked completed through LibraryManager.
	 */
	public void replayChapter(int currentChapterID, Context c){
		ArrayList<GameBook> chapters = getCurrentAndFutureGamebookChapters(currentChapterID);
		EngineManager gameEngine = EngineManager.getInstance(c);
		
		for(GameBook chapter : chapters){
			if(chapter.isInLibrary()){
				gameEngine.replayChapter(chapter.getChapterKey(), PlayerService.getInstance().getPlayerID(), PlayerService.getInstance().getLoginToken());
				if(chapter.getChapterID() == currentChapterID) {
                    LibraryManager.getInstance().markCompleted(Integer.valueOf(chapter.getChapterID()), c, false);
                }
			}
		}
	}
	
	/**
	 * Looks for the chapter whose index is exactly 1 and returns its chapter ID, or -1 when the
	 * gamebook has no such chapter.
	 */
	public int getFirstChapterID(int gamebookID){
		int chapterID = -1;
		ArrayList<GameBook> chapters = this.getGamebookChapters(gamebookID);
		for(int i = 0; i < chapters.size(); i++){
			GameBook book = chapters.get(i);
			if(book.getChapterIndex() == 1){
				chapterID = book.getChapterID();
				break;
			}
		}
		return chapterID;
	}
	
	/**
	 * Bundled games are found by GameManager's chapter key, all others by its current chapter ID,
	 * which is unboxed and so must not be null.
	 */
	public GameBook getCurrentGamebook(){
		GameBook book = null;
		GameManager gm = GameManager.getInstance();
		GameBookService gbs = GameBookService.getInstance();
		
		if(gm != null && gbs != null){
			
			if(ContentManager.getInstance().isGameBundled(gm.getGameChapterKey())){
				book = gbs.getGamebookByChapterKey(gm.getGameChapterKey());
			} else {
				book = gbs.getGamebookByChapterID(gm.getCurrentChapterID().intValue());
			}
			
		}
		return book;
	}

	private class GameBookDownloadService extends ServerInterface.DownloadReceiver {
		public GameBookDownloadService(Handler handler){
			super(handler);
		}

		/**
		 * Runs on the Handler's thread after the superclass handling. On success the catalogue is
		 * replaced before LIFELINE_DATA_FETCHED (carrying the array) and then GAMEBOOKS_FETCHED
		 * are posted, so observers of either see the new list. Result codes other than the two
		 * checked here cause no further action.
		 */
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			// download succeeded
        	if(resultCode == ServerInterface.DownloadService.UPDATE_COMPLETE){
				String books = resultData.getString("data");
				try {
					// Parsing comes before any catalogue change, so a malformed body posts only
					// LIFELINE_DATA_ERROR and leaves the previous catalogue in place. Single bad
					// records instead post their own error inside setGameBooks, and the fetched
					// notifications still follow.
					JSONArray jsonBookArray = new JSONArray(books);
					GameBookService.getInstance().setGameBooks(jsonBookArray);
            	    NSNotificationCenter dnc = NSNotificationCenter.defaultCenter();
            	    if(dnc != null){
                		NSNotification note = NSNotification.notificationWithName("LIFELINE_DATA_FETCHED", jsonBookArray);
                		dnc.postNotification(note, 0);
                	    NSNotification note2 = NSNotification.notificationWithName("GAMEBOOKS_FETCHED", null);
                	    dnc.postNotification(note2, 0);
            	    }
            	    
				} catch (Exception e) {
					e.printStackTrace();
            		NSNotificationCenter dnc = NSNotificationCenter.defaultCenter();
            		if(dnc != null){
                		NSNotification note = NSNotification.notificationWithName("LIFELINE_DATA_ERROR", null);
                		dnc.postNotification(note, 0);
            		}
				}
			}
			// download failed
            if(resultCode == ServerInterface.DownloadService.REQUEST_ERROR){
            	NSNotificationCenter dnc = NSNotificationCenter.defaultCenter();
            	if(dnc != null){
                	NSNotification note = NSNotification.notificationWithName("LIFELINE_DATA_ERROR", null);
                	dnc.postNotification(note, 0);
            	}
            }
        }
    }
	
	/**
	 * Keeps the latest non-null published date among the gamebook's chapters; null when no chapter
	 * has one.
	 */
	public Date getMostRecentPublishedDate(int gamebookID){
		Date mostRecent = null;
		ArrayList<GameBook> chapters = this.getGamebookChapters(gamebookID);
		for(int i = 0; i < chapters.size(); i++){
			GameBook chapter = chapters.get(i);
			Date publishedDate = chapter.getPublishedDate();
			if(publishedDate != null){
				if(mostRecent == null || mostRecent.before(publishedDate)){
					mostRecent = chapter.getPublishedDate();
				}
			}
		}
		return mostRecent;
	}
	
	/**
	 * Permanent freeness comes only from matching the chapter key against three fixed GameManager
	 * constants, independent of the server's free flag; an unknown ID gives false.
	 */
	public boolean isChapterPermanentlyFree(int chapterID){
		boolean isFree = false;
		GameBook book = getGamebookByChapterID(chapterID);
		if(book != null){
			String chapterKey = book.getChapterKey();
			if(chapterKey.equals(GameManager.WHITEOUT2_1) || chapterKey.equals(GameManager.WHITEOUT1_1) || chapterKey.equals(GameManager.SILENT_NIGHT_1)){
				isFree = true;
			}
		}
		
		return isFree;
	}
	
	/**
	 * For an owned chapter LibraryManager's record decides; otherwise the server's free flag does,
	 * and an unknown ID gives false.
	 */
	public boolean isChapterFree(int chapterID){
		boolean isFree = false;
		if(LibraryManager.getInstance().isInLibrary(chapterID)){
			isFree = LibraryManager.getInstance().isFree(chapterID);
		} else {
			GameBook book = getGamebookByChapterID(chapterID);
			if(book != null){
				isFree = book.isFree();
			}
		}
		return isFree;
	}
	
	/**
	 * The chapter count is the number of catalogue entries that share this gamebook ID.
	 */
	public int getChapterCount(int gamebookId){
		int count = 0;
		ArrayList<GameBook> chapters = this.getGamebookChapters(gamebookId);
		count = chapters.size();
		return count;
	}
	
	/**
	 * Returns false both for an unpublished chapter and for an unknown chapter ID.
	 */
	public boolean isChapterPublished(int chapterID){
		boolean isPublished = false;
		GameBook book = getGamebookByChapterID(chapterID);
		if(book != null){
			isPublished = book.isChapterPublished();
		}
		return isPublished;
	}
	
	/**
	 * Emits one object holding only gamebook_id for each gamebook whose type is not image, reading
	 * the type from the representative chapter that getGamebooks kept.
	 */
	public JSONArray getJSONArrayOfTextOnlyBooks(){
		JSONArray array = new JSONArray();
		ArrayList<GameBook> gamebooks = this.getGamebooks();
		for(int i = 0; i < gamebooks.size(); i++){
			GameBook gamebook = gamebooks.get(i);
			if(gamebook.getType().equals("image") == false){
				try{
					JSONObject book = new JSONObject();
					book.put("gamebook_id", gamebook.getGameBookID());
					array.put(book);
				} catch (Exception e){
					
				}
			}
		}
		return array;
	}
}
