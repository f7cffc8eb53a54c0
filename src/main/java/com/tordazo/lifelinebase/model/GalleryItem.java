package com.tordazo.lifelinebase.model;

/**
 * One gallery image: its URL (http or android.resource), its title, and whether it may be saved.
 */
public class GalleryItem {
    private final String url;
    private final String title;
    private final boolean canDownload;

    public GalleryItem(String url, String title, boolean canDownload) {
        this.url = url;
        this.title = title;
        this.canDownload = canDownload;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCanDownload() {
        return canDownload;
    }
}
