/*
 * Singleton for the process that keeps story bundles (zip archives) current in the app cache.
 * checkCacheVersion asks the game server for the bundle version through Volley. If that matches
 * the version BundleVersionManager has stored, the listener is told at once; otherwise downloadZip
 * starts ServerInterface.DownloadService to fetch the zip into a temp folder.
 * StoryDownloadReceiver takes the service's codes: progress and errors are forwarded to the
 * listener on the main thread, and completion starts StoryBundleUnzipTask, which unpacks, records
 * the version and then notifies. downloadListener is one field for all downloads, so the listener
 * from the latest downloadZip call gets every later callback.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StoryBundleService
{
    /**
     * Both are subfolders of the app cache directory: the first holds downloaded zips, the second
     * holds unpacked bundles.
     */
    public static final String TEMP_DIR = "ll_temp";
    public static final String UNZIP_DIR = "ll_unzipped";

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static StoryBundleService instance = null;
    private static String TAG = "StoryBundleService";

    /**
     * Weak reference to the context last passed to getInstance or setContext; once collected,
     * getUnzipDir returns "" and downloadZip cannot start.
     */
    private WeakReference<Context> activity = null;

    /**
     * Listener callbacks are posted here because StoryBundleUnzipTask calls messageListener from a
     * background thread.
     */
    private Handler mainLooperHandler;
    /**
     * Read when each posted callback runs, not when it is posted; if it is null or collected, the
     * callback is dropped with a log line.
     */
    private WeakReference<StoryBundleInterface> downloadListener;

    //==============================================================================================
    // Private Constructor, by making this private no other object can instantiate this class
    // other than itself
    //==============================================================================================

    private StoryBundleService(Context _activity)
    {
        downloadListener = null;
        activity = new WeakReference<>(_activity);
        // Bound to the main looper explicitly, so construction works from any thread.
        mainLooperHandler = new Handler(Looper.getMainLooper());
    }

    //==============================================================================================
    // Initialization
    //==============================================================================================

    public static StoryBundleService getInstance(Context activity)
    {
        // Every call after the first replaces the stored context, so later requests use the most
        // recent caller's context.
        if (instance == null)
        {
            instance = new StoryBundleService(activity);
        } else
            instance.setContext(activity);
        return instance;
    }

    //==============================================================================================
    // Setters
    //==============================================================================================

    public void setContext(Context context)
    {
        activity = new WeakReference<>(context);
    }

    // =============================================================================================
    // Public Methods
    // =============================================================================================

    public void checkCacheVersion(final int parentID, final String chapterKey,
                                  final String cache_version, final String playerToken, final String type,
                                  StoryBundleInterface listener)
    {
        // A null cloudUrl makes any needed download come from the game server.
        checkCacheVersion(parentID, chapterKey, cache_version, playerToken, type, listener, null);
    }

    public void checkCacheVersion(final int parentID, final String chapterKey,
                                  final String cache_version, final String playerToken, final String type,
                                  StoryBundleInterface listener, final String cloudUrl)
    {
        // Captures the current reference object, so a later setContext does not change the context
        // this request's callbacks use.
        final WeakReference<Context> fContext = activity;
        LLRequestQueue requestQueue = LLRequestQueue.getInstance(fContext.get());

        // Example: parentID 12, type "story", cache_version "5" gives base +
        // "bundle/version/12/story/5".
        String url = ServerInterface.createServerUrl("bundle/version/"
                + parentID + "/" + type + "/" + cache_version);

        final WeakReference<StoryBundleInterface> fListener = new WeakReference<>(listener);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    // The reply must contain "version", and "filename" when cloudUrl is set; a
                    // missing key throws JSONException and takes the error path below.
                    JSONObject jsonObject = new JSONObject(response);
                    String serverBundleVersion = jsonObject.getString("version");

                    final String currentVersion = BundleVersionManager.getBundleVersionFromCache(chapterKey, fContext.get());
                    // A null cached version means nothing is stored, so it goes to a download; an
                    // equal version completes with no download.
                    if (currentVersion != null && currentVersion.equals(serverBundleVersion))
                    {
                        if (fListener.get() != null)
                        {
                            fListener.get().bundleDownloadCompleted(type);
                        }
                    } else if (cloudUrl == null)
                    {
                        // no cloud URL: download from the game server
                        downloadZip(chapterKey, parentID, cache_version, fListener.get(), playerToken, type, serverBundleVersion);
                    } else
                    {
                        //download
                        String fileUrl = cloudUrl + jsonObject.getString("filename");

                        // The file URL is cloudUrl plus the server's file name; DownloadService
                        // uses it unchanged only if it contains "http", otherwise it is appended
                        // to the server base.
                        downloadZip(chapterKey, fileUrl, fListener.get(), playerToken, serverBundleVersion);
                    }
                } catch (Exception e)
                {
                    // Any failure while handling the reply, including one thrown while starting
                    // the download, clears the stored version for chapterKey and reports an error
                    // for type.
                    BundleVersionManager.getInstance(fContext.get()).clearVersionForGame(chapterKey);
                    if (fListener.get() != null)
                    {
                        fListener.get().bundleDownloadError(type);
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, "Error when requesting cache version");
                error.printStackTrace();

                // Network and HTTP errors take the same path: clear the stored version, then
                // report an error.
                BundleVersionManager.getInstance(fContext.get()).clearVersionForGame(chapterKey);

                if (fListener.get() != null)
                {
                    fListener.get().bundleDownloadError(type);
                }
            }
        })
        {
            // Sends the same Authorization and handshake headers that ServerInterface adds to its
            // own requests.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + playerToken);
                params.put(ServerInterface.lifeline_header, ServerInterface.lifeline_handshake);

                return params;
            }
        };

        requestQueue.addToRequestQueue(stringRequest);
    }

    /**
     * Saves the zip as cache/ll_temp/<chapterKey>___<version>.zip. StoryBundleUnzipTask splits on
     * the last "___" to recover the game name and version, so version must not contain "___". The
     * stored context must still be alive and listener must be non-null.
     */
    public void downloadZip(String chapterKey, int chapterID, String cache_version, final StoryBundleInterface listener, String playerToken, String type, String version)
    {
        final Context context = activity.get();
        // Replaces the shared listener, so any earlier download still running now reports to this
        // listener.
        downloadListener = new WeakReference<>(listener);

        Intent fileDownloadIntent = new Intent(context, ServerInterface.DownloadService.class);
        // Example: chapterID 12, type "story", cache_version "5" gives "bundle/bundle/12/story/5";
        // it has no "http", so DownloadService adds the server base.
        fileDownloadIntent.putExtra("url", "bundle/bundle/" + chapterID + "/" + type + "/" + cache_version);
        fileDownloadIntent.putExtra("token", playerToken);

        File storagePath = context.getCacheDir();

        File f = new File(storagePath, TEMP_DIR);
        boolean success = true;
        // If mkdirs fails, an alert is shown and the method returns before bundleDownloadStarted,
        // so the listener gets no callback.
        if (!f.exists())
        {
            success = f.mkdirs();
        }

        if (!success)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Failed to create temp directory on SD card").setTitle("Error");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // Example: chapterKey "ch1", version "7" gives ".../ll_temp/ch1___7.zip".
        String unzipLocation =  f.getAbsolutePath() + "/" + chapterKey + "___" + version + ".zip";

        fileDownloadIntent.putExtra("fileLocation", unzipLocation);
        // The "type" extra is chapterKey, not the type argument, so callbacks after the download
        // carry chapterKey.
        fileDownloadIntent.putExtra("type", chapterKey);
        // new Handler() binds to the calling thread's Looper, so receiver callbacks run on that
        // thread; from checkCacheVersion this is Volley's response thread, which is the main
        // thread by default.
        StoryDownloadReceiver downloadReceiver = new StoryDownloadReceiver(new Handler());

        fileDownloadIntent.putExtra("receiver", downloadReceiver);

        listener.bundleDownloadStarted(chapterKey);
        context.startService(fileDownloadIntent);
    }

    /**
     * Same flow as the server variant, but fileUrl is passed through as the download URL and no
     * server path is built.
     */
    public void downloadZip(String chapterKey, String fileUrl, final StoryBundleInterface listener, String playerToken, String version)
    {
        final Context context = activity.get();
        downloadListener = new WeakReference<>(listener);

        Intent fileDownloadIntent = new Intent(context, ServerInterface.DownloadService.class);
        fileDownloadIntent.putExtra("url", fileUrl);
        fileDownloadIntent.putExtra("token", playerToken);

        File storagePath = context.getCacheDir();

        File f = new File(storagePath, TEMP_DIR);
        boolean success = true;
        if (!f.exists())
        {
            success = f.mkdirs();
        }

        if (!success)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Failed to create temp directory on SD card").setTitle("Error");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        String unzipLocation = f.getAbsolutePath() + "/" + chapterKey + "___" + version + ".zip";

        fileDownloadIntent.putExtra("fileLocation", unzipLocation);
        fileDownloadIntent.putExtra("type", chapterKey);
        StoryDownloadReceiver downloadReceiver = new StoryDownloadReceiver(new Handler());

        fileDownloadIntent.putExtra("receiver", downloadReceiver);

        listener.bundleDownloadStarted(chapterKey);
        context.startService(fileDownloadIntent);
    }

    /**
     * Returns cache/ll_unzipped/ with a trailing slash; a bundle then lives at that path plus
     * "<game>/<version>/". Returns "" once the context is collected.
     */
    public String getUnzipDir()
    {
        final Context context = activity.get();

        String result = "";
        if (context != null)
        {
            final File storagePath = context.getCacheDir();
            File dir = new File(storagePath, UNZIP_DIR);

            result = dir.getAbsolutePath() + "/";
        }
        return result;
    }

    /**
     * Deletes the entries directly inside baseDir/folderName and keeps the folder itself; a
     * missing folder is a no-op. File.delete removes a subdirectory only when it is empty, and
     * failures are ignored.
     */
    private void clearDirectory(File baseDir, String folderName)
    {
        File dir = new File(baseDir, folderName);
        if (!dir.exists())
        {
            return;
        }

        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
        }
    }

    // =============================================================================================
    // Private Methods
    // =============================================================================================



    private void messageListener(final int resultCode, final String type, final int progress)
    {
        // A zero delay still defers the call to the main thread. progress is used only for
        // UPDATE_PROGRESS and type only for completion and error; any other code is ignored.
        mainLooperHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                StoryBundleInterface listener = null;

                if(downloadListener != null)
                {
                    if (downloadListener.get() != null)
                    {
                        listener = downloadListener.get();
                    }

                }
                if (listener == null)
                {
                    Log.e(TAG, "Bundle listener is NULL!");
                } else
                {
                    switch (resultCode)
                    {
                        case ServerInterface.DownloadService.UPDATE_PROGRESS:
                            listener.bundleDownloadProgress(progress);
                            break;
                        case ServerInterface.DownloadService.UPDATE_COMPLETE:
                            listener.bundleDownloadCompleted(type);
                            break;
                        case ServerInterface.DownloadService.REQUEST_ERROR:
                            listener.bundleDownloadError(type);
                            break;
                        default:
                            break;
                    }
                }
            }
        }, 0);
    }

    // =============================================================================================
    // StoryBundle Download Receiver
    // =============================================================================================

    private class StoryDownloadReceiver extends ServerInterface.DownloadReceiver
    {

        public StoryDownloadReceiver(android.os.Handler handler)
        {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
            super.onReceiveResult(resultCode, resultData);

            final int fResultCode = resultCode;
            final Bundle fResultData = resultData;

            handleReceiveResult(fResultCode, fResultData);
        }

        private void handleReceiveResult(int resultCode, Bundle resultData)
        {
            // This is the chapterKey that downloadZip put in the "type" extra.
            final String type = resultData.getString("type");

            if (resultCode == ServerInterface.DownloadService.UPDATE_COMPLETE)
            {
                // Completion is not forwarded yet; the listener hears of it only after the unzip
                // task finishes.
                StoryBundleUnzipTask downloadTask = new StoryBundleUnzipTask(activity, new WeakReference<>(StoryBundleService.this), resultData, resultCode, type);
                downloadTask.execute();
            } else if (resultCode == ServerInterface.DownloadService.REQUEST_ERROR)
            {
                // -1 fills the progress argument, which errors do not use.
                messageListener(resultCode, type, -1);
            } else if (resultCode == ServerInterface.DownloadService.UPDATE_PROGRESS)
            {
                int progress = resultData.getInt("progress", 0);
                // Progress messages carry no type; the value defaults to 0 when the key is
                // missing.
                messageListener(resultCode, null, progress);
            }
        }
    }

    // =============================================================================================
    // StoryBundle Unzip Task
    // =============================================================================================

    private static class StoryBundleUnzipTask extends AsyncTask<Void, Void, Void>
    {
        final WeakReference<Context> context;
        final WeakReference<StoryBundleService> service;

        final Bundle resultData;
        final int resultCode;
        final String type;

        public StoryBundleUnzipTask(WeakReference<Context> context, WeakReference<StoryBundleService> service, Bundle resultData, int resultCode, String type)
        {
            this.context = context;
            this.service = service;

            this.resultData = resultData;
            this.resultCode = resultCode;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // "data" is the local zip path; "filename" is the name parsed from
            // Content-Disposition, or the same path.
            final String fileLocation = resultData.getString("data");
            final String filename = resultData.getString("filename");

            String zipName;
            // Example: ".../ll_temp/ch1___7.zip" gives "ch1___7"; a bare "ch1___7.zip" has no "/",
            // so lastIndexOf gives -1 and the name starts at 0, giving the same result.
            if (filename != null)
            {
                // filename is set from the Content-Disposition header or the download location.
                zipName = filename.substring(filename.lastIndexOf("/") + 1, filename.indexOf(".zip"));
            } else
            {
                zipName = fileLocation.substring(fileLocation.lastIndexOf("/") + 1, fileLocation.indexOf(".zip"));
            }

            // The name must contain "___". The game name is everything before the last "___" and
            // the version is everything after it; for example "story___a___7" gives game
            // "story___a" and version "7".
            String[] pieces = zipName.split("___");
            String gameName = zipName.substring(0, zipName.lastIndexOf("___"));
            String version = pieces[pieces.length - 1];

            // Prepare the unzip folder
            final Context ctx = context.get();
            // With the context collected there is no cache directory to unpack into, so an error
            // is reported.
            if (ctx == null)
            {
                service.get().messageListener(ServerInterface.DownloadService.REQUEST_ERROR, type, -1);
                return null;
            }
            File baseDir = ctx.getCacheDir();
            File dir = new File(baseDir, UNZIP_DIR);
            boolean success = true;
            // mkdir creates only the single level, which is enough because the cache directory
            // already exists.
            if (!dir.exists() || !dir.isDirectory())
            { // ToDo: Check FilesList for zips and remove any older zips??
                success = dir.mkdir();
            }

            if (success)
            {
                // Clears the direct entries of this game's folder before the new version is
                // unpacked.
                service.get().clearDirectory(dir, gameName);

                // Target folder is ll_unzipped/<game>/<version>/.
                Decompress d = new Decompress(fileLocation, dir.getAbsolutePath() + "/" + gameName + "/" + version + "/");
                boolean unzipped = d.unzip();

                File file = new File(fileLocation);
                // The zip is deleted whether or not unpacking succeeded.
                boolean isDeleted = file.delete();
                Log.d("StoryBundleService", "Bundle zip was deleted? -- " + isDeleted);

                if (unzipped)
                {
                    // The version is recorded only after a successful unzip, so a failed unpack
                    // leaves the stored version unchanged.
                    BundleVersionManager.getInstance(ctx).setVersionForGame(gameName, version);
                    // resultCode is UPDATE_COMPLETE here, so the listener gets
                    // bundleDownloadCompleted(type).
                    service.get().messageListener(resultCode, type, -1);
                } else
                {
                    service.get().messageListener(ServerInterface.DownloadService.REQUEST_ERROR, type, -1);
                }
            } else
            {
                service.get().messageListener(ServerInterface.DownloadService.REQUEST_ERROR, type, -1);
            }
            return null;
        }
    }
}
