package com.tordazo.lifelineengine;

import android.content.Context;

import java.io.File;

/**
 * Where each game's files are. A chapter (key "name___index") is read from its downloaded
 * bundle, cacheDir/ll_unzipped/<key>/<version>/, and from its book's bundle,
 * cacheDir/ll_unzipped/<name>/<version>/ (versions from BundleVersionManager): the story files
 * (strings, categories, waypoints) from the chapter's, every other file from the chapter's when
 * it has it, else from the book's. A chapter listed in the APK's assets/Titles/ is bundled and
 * read from assets/Titles/<key>/ instead. Paths containing "ll_unzipped" are files, all others
 * assets.
 */
public class ContentManager {
    private static final String TITLES = "Titles";
    private static final String SEPARATOR = "___";
    private static final ContentManager instance = new ContentManager();

    /**
     * The application context of the last call that passed one; the calls without a context
     * (isGameBundled, isFontEmbedded) look at the APK's assets through it.
     */
    private Context context;

    public static ContentManager getInstance() {
        return instance;
    }

    public String stringsPath(String game, String language, Context context) {
        return chapterFile(game, "strings_" + language + ".json", context);
    }

    public String categoriesPath(String game, String language, Context context) {
        return chapterFile(game, "categories_" + language + ".json", context);
    }

    public String waypointsPath(String game, String language, Context context) {
        return chapterFile(game, "waypoints_" + language + ".json", context);
    }

    public String stylesPath(String game, Context context) {
        return gameFile(game, "styles.json", context);
    }

    public String getGameImageAsset(String game, String filename, Context context) {
        return gameFile(game, filename, context);
    }

    public String getMediaAsset(String game, String filename, Context context) {
        return gameFile(game, filename, context);
    }

    public String getAudioAsset(String game, String filename, Context context) {
        return gameFile(game, filename, context);
    }

    /**
     * fonts/<name>.ttf, or fonts/<name>.otf when only that one is there.
     */
    public String getFontAsset(String game, String fontName, Context context) {
        String ttf = gameFile(game, "fonts/" + fontName + ".ttf", context);
        String otf = gameFile(game, "fonts/" + fontName + ".otf", context);
        return ttf.contains(StoryBundleService.UNZIP_DIR) && !new File(ttf).exists() && new File(otf).exists() ? otf : ttf;
    }

    /**
     * Whether the APK itself carries the font as assets/fonts/<filename>.
     */
    public boolean isFontEmbedded(String filename) {
        return assetListed("fonts", filename);
    }

    public String splashImageFilename(String game, Context context, String extension) {
        return gameFile(game, "splash." + extension, context);
    }

    public String splashSizedImageFilename(String game, float density, Context context) {
        return gameFile(game, "splash_" + getSizeForDensity(density) + ".png", context);
    }

    public String loadingSizedAnimationFilename(String game, float density, Context context) {
        return loadingSizedAnimationFilename(game, density, "png", context);
    }

    public String loadingSizedAnimationFilename(String game, float density, String extension, Context context) {
        return gameFile(game, "loading_" + getSizeForDensity(density) + "." + extension, context);
    }

    public String loadingAnimationPath(String game, Context context) {
        return gameFile(game, "loading.png", context);
    }

    /**
     * The image size class the server's bundles and pictures are made for.
     */
    public String getSizeForDensity(float density) {
        if (density <= 1f) {
            return "1x";
        }
        return density <= 2f ? "2x" : "3x";
    }

    /**
     * The flat file-name prefix of a chapter's save for a player (the save is <prefix>save.bin).
     */
    public String savePath(String gameChapterKey, String playerID) {
        return gameChapterKey + "_" + playerID + "_";
    }

    /**
     * The setting that says a game's next chapter start still has to trigger its Start
     * waypoint. One per game book: callers pass either the book name or a chapter key.
     */
    public String firstRunVariable(String game) {
        return "first_run_" + bookName(game);
    }

    public boolean isGameBundled(String gameChapterKey) {
        return gameChapterKey != null && assetListed(TITLES, gameChapterKey);
    }

    public boolean isGameBundled(String game, String index) {
        return isGameBundled(GameManager.createGameChapterKey(game, index));
    }

    /**
     * The name shown for a bundled chapter: its book's name.
     */
    public String getBundledGameName(String gameChapterKey) {
        return Utils.capitalize(bookName(gameChapterKey));
    }

    private String chapterFile(String game, String file, Context context) {
        remember(context);
        if (isGameBundled(game)) {
            return TITLES + "/" + game + "/" + file;
        }
        return unzippedDir(game, context) + file;
    }

    private String gameFile(String game, String file, Context context) {
        remember(context);
        if (isGameBundled(game)) {
            return TITLES + "/" + game + "/" + file;
        }
        String chapterPath = unzippedDir(game, context) + file;
        if (!game.equals(bookName(game)) && new File(chapterPath).exists()) {
            return chapterPath;
        }
        return unzippedDir(bookName(game), context) + file;
    }

    private static String unzippedDir(String name, Context context) {
        File root = new File(context.getCacheDir(), StoryBundleService.UNZIP_DIR);
        return root.getAbsolutePath() + "/" + name + "/" + BundleVersionManager.getBundleVersionFromCache(name, context) + "/";
    }

    /**
     * "signal___2" and "signal" both give "signal".
     */
    private static String bookName(String game) {
        int index = game == null ? -1 : game.lastIndexOf(SEPARATOR);
        return index < 0 ? game : game.substring(0, index);
    }

    private void remember(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    private boolean assetListed(String folder, String name) {
        if (context == null) {
            return false;
        }
        try {
            String[] names = context.getAssets().list(folder);
            if (names != null) {
                for (String s : names) {
                    if (s.equals(name)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // no such folder
        }
        return false;
    }
}
