package com.tordazo.lifelinebase.model;

/**
 * One chapter row of the product details page, built from the product_page reply. Empty title and
 * image URL make the row holder fall back to the chapter's own data.
 */
public class ProductDetailsPageItem {
    private final int chapterID;
    private final String title;
    private final String description;
    private final String imageURL;
    private final int chapterIndex;

    public ProductDetailsPageItem(int chapterID, String title, String description, String imageURL, int chapterIndex) {
        this.chapterID = chapterID;
        this.title = title;
        this.description = description;
        this.imageURL = imageURL;
        this.chapterIndex = chapterIndex;
    }

    public int getChapterID() { return chapterID; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getImageURL() { return imageURL; }

    public int getChapterIndex() { return chapterIndex; }
}
