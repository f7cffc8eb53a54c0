/*
 * Static device checks and cache cleanup: a low-RAM test, a free-space test on the filesystem
 * holding the cache directory, and recursive deletion of the unzipped asset folder followed by a
 * reset of engine and bundle-version state.
 */
package com.tordazo.lifelinebase.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import com.tordazo.lifelineengine.BundleVersionManager;
import com.tordazo.lifelineengine.EngineManager;

import java.io.File;

public class DeviceUtils {

    public static boolean isLowEndHardware(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);

        Log.d("DeviceUtils", "Total mem: " + memoryInfo.totalMem);
        Log.d("DeviceUtils", "Available mem: " + memoryInfo.availMem);
        Log.d("DeviceUtils", "Low mem: " + memoryInfo.lowMemory);
        Log.d("DeviceUtils", "Threshold: " + memoryInfo.threshold);

        // From KitKat on, the platform's own low-RAM flag decides, and the memory figures logged
        // above are informational only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return activityManager.isLowRamDevice();
        } else {
            // Below 512 MB of total memory counts as low end
            return (memoryInfo.totalMem < 536870912L);
        }
    }

    public static boolean enoughFreeSpace(Context context){
        StatFs stat = new StatFs(context.getCacheDir().getPath());
        // Block size times total block count is the filesystem's capacity, not its free space; it
        // is only logged and does not affect the result.
        long megAvailable = stat.getBlockSizeLong() * stat.getBlockCountLong() / (1024 * 1024);
        Log.e("DeviceUtils", "Cached Available MB : " + megAvailable);

        File path = new File(context.getCacheDir().getPath());
        StatFs stats = new StatFs(path.getPath());
        long blockSize = stats.getBlockSizeLong();
        long availableBlocks = stats.getAvailableBlocksLong();
        String internal_formatRestult = Formatter.formatFileSize(context, availableBlocks * blockSize);
        Log.e("DeviceUtils", "Cached Format : " + internal_formatRestult);

        // Free bytes must exceed 10,000,000. Example: 4096-byte blocks with 2500 free give
        // 10,240,000, which passes; 2400 free give 9,830,400, which fails.
        return ((availableBlocks * blockSize) > 10000000L);
    }


    // Helper to delete the core cache files before downloading new assets
    public static void deleteCache(Context context) {
        // Any exception is swallowed, so a failure partway skips the later resets and the caller
        // gets no signal.
        try {

            File storagePath = context.getCacheDir();
            File unzipDirectory = new File(storagePath, "ll_unzipped");

            deleteDir(unzipDirectory);

            // Reset the engine manager and bundle version counter.
            EngineManager.getInstance(context).clearCurrentGame();
            BundleVersionManager.getInstance(context).clearVersionCache();

        }  catch ( Exception e )  { }
    }

    // Deletes a directory recursively
    public static boolean deleteDir(File dir) {
        // Depth-first, so children are removed before their directory, which must be empty to
        // delete. The first failed deletion stops the walk and returns false, and whatever was
        // already removed stays gone. A null or non-existent path returns false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
            return dir.delete();
        else {
            return false;
        }
    }

}
