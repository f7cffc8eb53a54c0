package com.tordazo.lifelinebase.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.GameManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide holder for a bitmap cache sized in kilobytes, plus helpers that load images into
 * dialog views.
 */
public class DialogUtil {
    private static final String TAG = "DialogUtil";

    private static DialogUtil instance = null;

    private int numDrawables = 0;
    private final HashMap<String, SoftReference<Drawable>> drawables = new HashMap<>();

    private LruCache<String, Bitmap> bitmapLruCache = null;

    private boolean ignoreCaching = true;

    private DialogUtil() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/16th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 16;

        // Capacity and sizeOf share one unit, kilobytes. With a 256 MB heap, maxMemory is 262144
        // KB and the cache holds 16384 KB.
        bitmapLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Created on first call; every later call returns the same object. Creation is not
     * synchronized.
     */
    public static DialogUtil getInstance() {
        if (instance == null) {
            instance = new DialogUtil();
        }

        return instance;
    }

    /**
     * Flags go on the dialog's own decor view because a dialog has its own window.
     * IMMERSIVE_STICKY lets a swipe show the bars briefly, then hides them again.
     */
    public void setScreenOptions(Dialog dialog) {
        final View v = dialog.getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide the menu bar at the bottom of some devices
                | View.SYSTEM_UI_FLAG_FULLSCREEN            // Remove the status and title bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY      // Hide after user interaction
                | 0x04000000;                               // Non-public system UI flag bit

        v.setSystemUiVisibility(uiOptions);
    }

    /**
     * Sets the background of a view to the image with the given filename.
     *
     * @param v        - The view whose background is set
     * @param filename - Name of the file that will be wrapped in a drawable
     * @param activity - The parent fragment activity
     */
    public void setBackgroundImage(View v, String filename, Activity activity) {
        setBackgroundImage(v, filename, activity, false);
    }

    /**
     * Sets the background of a view to the image with the given filename.
     *
     * @param v          - The view whose background is set
     * @param filename   - Name of the file that will be wrapped in a drawable
     * @param activity   - The parent fragment activity
     * @param isNinePart - Whether the image is loaded as a 9-patch drawable
     */
    private void setBackgroundImage(View v, String filename, Activity activity, boolean isNinePart) {
        // A null drawable leaves the view's current background in place.
        Drawable drawable;
        if (isNinePart) {
            drawable = getNinePartDrawable(filename, activity);
        } else {
            drawable = getDrawableFromAssets(filename, activity);
        }

        if (drawable != null) {
            v.setBackground(drawable);
        }
    }

    /**
     * Gets a path to a file in the assets folder, given a filename.
     *
     * @param filename - Name of the file that will be wrapped in a drawable
     * @param activity - The parent fragment activity
     */
    public String getAssetFilename(String filename, Activity activity) {
        String game = GameManager.getInstance().getGameChapterKey();
        return ContentManager.getInstance().getGameImageAsset(game, filename, activity);
    }

    /**
     * Gets a reference to the drawable with the given image filename
     *
     * @param filename - The image filename
     * @param activity - The activity that the requesting dialog is attached to
     * @return A reference to the drawable or null if none exists
     */
    public Drawable getDrawableFromAssets(String filename, Activity activity) {
        // With null sizes, calculateInSampleSize returns 1, so the image is decoded at full size.
        return getDrawableFromAssets(filename, activity, null, null);
    }

    /**
     * Gets a reference to the drawable with the given image filename
     *
     * @param filename - The image filename
     * @param activity - The activity that the requesting dialog is attached to
     * @return A reference to the drawable or null if none exists
     */
    public Drawable getDrawableFromAssets(String filename, Activity activity, Integer reqWidth, Integer reqHeight) {
        String game = GameManager.getInstance().getGameChapterKey();
        String assetFile = ContentManager.getInstance().getGameImageAsset(game, filename, activity);

        Drawable drawable = null;
        InputStream instream = null;
        Bitmap bitmap = null;

        // The key is the filename plus the requested size, not the asset path. A hit returns
        // the bitmap decoded for that same requested size.
        String cacheKey = (reqWidth == null || reqHeight == null)
                ? filename : filename + "@" + reqWidth + "x" + reqHeight;
        if (bitmapLruCache.get(cacheKey) != null) {
            bitmap = bitmapLruCache.get(cacheKey);
        }

        Log.d(TAG, "Attempting to create asset " + filename);
        try {
            if (bitmap == null) {
                instream = getInputStreamForAsset(assetFile, activity);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // This bounds-only pass fills outWidth/outHeight and returns no bitmap. It
                // consumes the stream, so the stream is reopened below rather than rewound.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(instream, null, options);
                instream.close();

                // Adjust in sample size and decode again
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                // RGB_565 uses 2 bytes per pixel with no alpha. A 1024x768 image is then 1572864
                // bytes, counted as 1536 KB in the cache.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inJustDecodeBounds = false;
                instream = getInputStreamForAsset(assetFile, activity);
                bitmap = BitmapFactory.decodeStream(instream, null, options);

                // decodeStream returns null for data it cannot decode. getByteCount then throws,
                // the catch below handles it, and the method returns null without caching.
                int sz = bitmap.getByteCount();
                Log.d(TAG, "Bitmap byte count: " + sz + " - Filename: " + filename);
            }

            drawable = new BitmapDrawable(activity.getResources(), bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A close failure is ignored so it cannot replace the result. On a cache hit no stream
            // was opened, so instream is null.
            try {
                if (instream != null) {
                    instream.close();
                }
            } catch (Exception e) {
                ;
            }
        }

        if (bitmap != null) {
            bitmapLruCache.put(cacheKey, bitmap);
        }

        return drawable;
    }

    /**
     * Gets a 9-patch drawable for the given 9-patch image path.
     *
     * @param filename - Name of the file that will be wrapped in a drawable
     * @param activity - The parent fragment activity
     */
    public Drawable getNinePartDrawable(String filename, Activity activity) {
        return getNinePartDrawable(filename, activity, null);
    }

    /**
     * Gets a 9-patch drawable for the given 9-patch image path.
     *
     * @param filename  - Name of the file that will be wrapped in a drawable
     * @param activity  - The parent fragment activity
     * @param ninepatch - The ninepatch padding for the drawable
     */
    public Drawable getNinePartDrawable(String filename, Activity activity, JSONObject ninepatch) {
        // The ninepatch argument is not read here. Nine-part images bypass bitmapLruCache and are
        // decoded from the stream on every call.
        String game = GameManager.getInstance().getGameChapterKey();
        String assetFile = ContentManager.getInstance().getGameImageAsset(game, filename, activity);

        Drawable drawable = null;
        InputStream instream = null;
        try {
            instream = getInputStreamForAsset(assetFile, activity);
            drawable = NinePatchDrawable.createFromStream(instream, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (instream != null) {
                    instream.close();
                }
            } catch (Exception e) {
                ;
            }
        }

        if (drawable != null) {
            // Counts only successful nine-part loads. clearDrawablesList resets it and
            // clearDrawable lowers it.
            numDrawables++;
            Log.d(TAG, "Nine part drawable made: " + numDrawables);
            printDebugInfo();
        }

        return drawable;
    }

    @Nullable
    private Rect getPaddingRect(Bitmap bitmap, JSONObject ninepatch, Activity activity) {
        Rect padding = null;

        if (ninepatch == null) {
            padding = null;
        } else if (ninepatch.has("left_px")) {
            try {
                // Conversion for different resolution devices
                float scaleFactor = activity.getResources().getDisplayMetrics().density;
                // dp to px: at density 2.0, a left_px of 10 becomes 20. Every *_px key must be
                // present.
                int left_px = (int) (ninepatch.getInt("left_px") * scaleFactor);
                int top_px = (int) (ninepatch.getInt("top_px") * scaleFactor);
                int right_px = (int) (ninepatch.getInt("right_px") * scaleFactor);
                int bottom_px = (int) (ninepatch.getInt("bottom_px") * scaleFactor);

                padding = new Rect(left_px, top_px, right_px, bottom_px);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Conversion for different resolution devices with % padding
            try {
                double width = bitmap.getWidth();
                double height = bitmap.getHeight();

                double left = ninepatch.getDouble("left");
                double top = ninepatch.getDouble("top");
                double right = ninepatch.getDouble("right");
                double bottom = ninepatch.getDouble("bottom");

                // Fractions of the bitmap size: a 400 px wide bitmap with left 0.05 gives 20 px.
                int left_px = (int) (left * width);
                int top_px = (int) (top * height);
                int right_px = (int) (right * width);
                int bottom_px = (int) (bottom * height);

                padding = new Rect(left_px, top_px, right_px, bottom_px);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return padding;
    }

    /**
     * Gets an input stream when provided with an asset filename. Paths containing
     * "ll_unzipped" are opened from the file system, all others from the application
     * assets folder.
     *
     * @param assetFile - Filename to be wrapped in an inputstream
     * @param activity  - The parent activity
     * @return A reference to an input stream
     * @throws IOException if the file cannot be opened
     */
    private InputStream getInputStreamForAsset(String assetFile, Activity activity) throws IOException {
        InputStream instream;
        // Any path containing "ll_unzipped" is read from the file system, even if it is relative.
        // The caller must close the returned stream.
        if (assetFile.contains("ll_unzipped")) {
            instream = new FileInputStream(new File(assetFile));
        } else {
            instream = activity.getAssets().open(assetFile);
        }

        return instream;
    }

    /**
     * Clears the bitmap cache and the hashmap of drawable references
     */
    public void clearDrawablesList() {
        // Each callback is cleared while the map still holds the references, so no drawable keeps
        // a pointer back to its view.
        bitmapLruCache.evictAll();

        for (Map.Entry<String, SoftReference<Drawable>> drawableEntry : drawables.entrySet()) {
            SoftReference<Drawable> drawableSoftReference = drawableEntry.getValue();
            if (drawableSoftReference != null && drawableSoftReference.get() != null) {
                drawableSoftReference.get().setCallback(null);
            }
        }

        drawables.clear();
        numDrawables = 0;
    }

    /**
     * If this drawable exists in the list, then null it out for GC
     *
     * @param filename - Image filename to clear
     */
    public void clearDrawable(String filename) {
        // The counter is lowered even when filename was never loaded.
        if (drawables.containsKey(filename)) {
            drawables.remove(filename);
        }

        if (bitmapLruCache.get(filename) != null) {
            bitmapLruCache.remove(filename);
        }

        numDrawables--;
    }

    /**
     * Loads the size of the drawables list and log the result
     */
    public void printDebugInfo() {
        // This local hides the numDrawables field. It logs the map size, and the cache size is in
        // kilobytes, not entries.
        Integer numDrawables = drawables.size();
        Integer bitmapCacheSize = bitmapLruCache.size();
        Log.d(TAG, String.format("Num non-9-part drawables loaded: %d\nBitmap cache size:%d",
                numDrawables, bitmapCacheSize));
    }

    /**
     * Calculates the sample size of the given height and width.
     *
     * @param options   - Image option values to sample from
     * @param reqWidth  - Required width
     * @param reqHeight - Required height
     * @return Sample size for the image
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, Integer reqWidth, Integer reqHeight) {
        int inSampleSize = 1;

        // A null size, or both sizes zero, means no scaling. If only one size is zero, the other
        // one alone decides the factor.
        if (reqHeight == null || reqWidth == null || (reqHeight == 0 && reqWidth == 0)) {
            return inSampleSize;
        }

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Example: a 2048x1536 image requested at 512x384 gives halves of 1024x768. The factor
        // grows 1, then 2, then 4, and stops at 4, which decodes to 512x384.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return Math.max(inSampleSize, 1);
    }

    /**
     * Any decoding exception is caught, and null is returned instead.
     */
    private static Drawable createBitmapDrawableFromBase64String(String base64, Activity activity) {
        BitmapDrawable drawable = null;
        try {
            Bitmap bitmap = decodeBase64(base64);
            if (bitmap != null) {
                drawable = new BitmapDrawable(activity.getResources(), bitmap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return drawable;
    }

    public static Bitmap decodeBase64(String input) {
        // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
        // returns null when the bytes are not an image.
        byte[] decodedBytes = Base64.decode(input, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
