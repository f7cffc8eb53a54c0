/*
 * Holds one catalog entry: only the gamebook ID is fixed at construction, and everything else is
 * filled in by setters. The key methods join name, chapter index and chapter ID into the strings
 * that other code matches on. isInLibrary and isCompleted ask LibraryManager by chapterID on every
 * call rather than storing an answer.
 */
package com.tordazo.lifelinebase.model;

import com.tordazo.lifelinebase.LibraryManager;
import com.tordazo.lifelineengine.GameManager;

import java.util.Date;

/**
 * One chapter entry of the gamebook catalog (gamebook/available). Entries sharing a gamebook ID
 * make up one book. Ownership and completion are read from the LibraryManager cache.
 */
public class GameBook {
	/**
	 * Every chapter of one book shares this ID, so it identifies the book, not the chapter.
	 */
	private int gameBookID;
	private String name;
	private String localizedName;
	private boolean published;
	/**
	 * chapterID names this chapter entry, while chapterIndex is its position within the book;
	 * ChapterSummaryDialog finds the next chapter by name and chapterIndex plus one.
	 */
	private int chapterID;
	private int chapterIndex;
	private String type;
	private boolean free;
	private String author;
	private String chapterName;
	/**
	 * These three fields stay null until set, so callers must allow for a missing date or image.
	 */
	private Date publishedDate = null;
	private String squareImage = null;
	private String heroImage = null;
	private boolean chapterPublished;

	public GameBook(int gameBookID) {
		this.gameBookID = gameBookID;
	}

	public int getGameBookID() {
		return gameBookID;
	}
	/**
	 * The String getters give plain decimal text; for example, 42 gives "42".
	 */
	public String getGameBookIDString() {
		return Integer.toString(gameBookID);
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getLocalizedName() {
		return localizedName;
	}
	public void setLocalizedName(String localizedName) {
		this.localizedName = localizedName;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public int getChapterID() {
		return chapterID;
	}
	public String getChapterIDString() {
		return Integer.toString(chapterID);
	}
	public void setChapterID(int chapterID) {
		this.chapterID = chapterID;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}
	public String getChapterIndexString() {
		return Integer.toString(chapterIndex);
	}
	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	/**
	 * name___index, the key the engine and the bundles use.
	 */
	public String getChapterKey() {
		return GameManager.createGameChapterKey(name, getChapterIndexString());
	}

	/**
	 * name___index___chapterID, the data of a play_game menu action.
	 */
	public String getFullChapterKey() {
		// For chapter ID 17, this is the chapter key followed by "___17".
		return getChapterKey() + "___" + chapterID;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public boolean isFree() {
		return free;
	}
	public void setFree(boolean free) {
		this.free = free;
	}

	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}

	public String getChapterName() {
		return chapterName;
	}
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public Date getPublishedDate() {
		return publishedDate;
	}
	public void setPublishedDate(Date publishedDate) {
		this.publishedDate = publishedDate;
	}

	public String getSquareImage() {
		return squareImage;
	}
	public void setSquareImage(String squareImage) {
		this.squareImage = squareImage;
	}

	public String getHeroImage() {
		return heroImage;
	}
	public void setHeroImage(String heroImage) {
		this.heroImage = heroImage;
	}

	public boolean isChapterPublished() {
		return chapterPublished;
	}
	public void setChapterPublished(boolean chapterPublished) {
		this.chapterPublished = chapterPublished;
	}

	/**
	 * The answer is fetched fresh on each call, so it follows the LibraryManager cache as that
	 * changes, and chapterID must be set first.
	 */
	public boolean isInLibrary() {
		return LibraryManager.getInstance().isInLibrary(chapterID);
	}

	public boolean isCompleted() {
		return LibraryManager.getInstance().isCompleted(chapterID);
	}
}
