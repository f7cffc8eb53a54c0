package com.tordazo.lifelinebase;

public interface MenuListener {
    void onOpenMenu(String menuName);
    void onPlayWebGame(String html);
    void onOpenURL(String url);
    void onOpenGameLink(String url);
    void onShowGenre(String url);
    void onPlayVideo(String filename);//this is for callback for menuAction.playVideo
    /**
     * links is null when the data has no links part. The mode overload is used only when a third
     * part exists.
     */
    void onStartGame(String gameName, String links);
    void onStartGame(String gameName, String links, int mode);
    void onOpenChapterDetailsPage(Integer index);



    /**
     * This will hide the slide menu
     */
    void closeSlideMenu();
}
