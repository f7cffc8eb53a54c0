/*
 * Selects one base server address per process and builds request URLs and HTTP streams against it,
 * sending a bearer token and a fixed handshake header. The nested DownloadService takes each
 * request from an Intent on its worker thread: it resolves the URL, can POST a JSON body
 * (optionally with a serialized save file embedded as Base64), streams the reply into a file or
 * into memory, and reports progress, completion or error through the ResultReceiver carried in the
 * Intent. DownloadReceiver is the receiver base class that callers extend to get those codes.
 * Until initialize runs, the QA 1 address is used.
 */
package com.tordazo.lifelineengine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.tordazo.lifelineengine.data.SaveData;
import com.tordazo.lifelineengine.data.ServerSaveData;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ServerInterface {

    public static final String TAG = "ServerInterface";

    // Default and forced URLs ...
    public static final String prod_server = "https://api.example/nodejs08/";
    public static final String st_server = "https://api-st.example/nodejs08/";
    public static final String qa1_server = "https://api-qa.example/nodejs081/";
    public static final String qa2_server = "https://api-qa.example/nodejs082/";

    /**
     * Read once when the class loads, from the "lifeline.server" system property; when set, it
     * wins over any product flavor in initialize.
     */
    public static final String forceServer = System.getProperty("lifeline.server");
    /**
     * Active base URL read by every request builder here; it starts as QA 1 so getServerUrl has a
     * value even if initialize never runs.
     */
    private static String currentServer = qa1_server;

    public static final String localhost = "http://10.0.2.2:8080/nodejs081/";

    /**
     * Header name and value sent with every authenticated request here and by StoryBundleService's
     * Volley request.
     */
    public static final String lifeline_header = "lifeline-universe";
    public static final String lifeline_handshake = "lifeline-universe-handshake";

    public static final String cdn =  "https://cdn.example/assets/nodejs081/";
    public static final String netstorage = cdn+ "static_assets/";

    /**
     * Becomes true on the first initialize call whatever the flavor, and nothing here sets it
     * back.
     */
    private static boolean initialized = false;

    /**
     * Precedence is the system property, then the flavor; an unknown flavor keeps QA 1.
     * productFlavor must be non-null when the property is unset, because equals is called on it.
     */
    public static void initialize(String productFlavor) {
        initialized = true;

        // default to qa1
        currentServer = qa1_server;

        // Example: with the property set and flavor "prod", the property value is still used.
        if (forceServer != null) {
            currentServer = forceServer;
        } else if (productFlavor.equals("integration")) {
            currentServer = qa1_server;
        } else if (productFlavor.equals("stage")) {
            currentServer = st_server;
        } else if (productFlavor.equals("prod")) {
            currentServer = prod_server;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getServerUrl() {
        return currentServer;
    }


    /**
     * Joins the two strings without adding a separator; the built-in bases end in "/", so pass a
     * relative path such as "bundle/version/12/story/5".
     */
    public static String createServerUrl(String url) {
        return getServerUrl() + url;
    }


    /**
     * Opens a GET with the bearer token and handshake header and returns the response stream, or
     * null on any failure. HttpURLConnection.getInputStream throws for error statuses, so those
     * also give null. The caller must close the stream.
     */
    public static InputStream getInputStreamForURL(String url, String playerToken) {
        InputStream is = null;

        String urlString = getServerUrl() + url;

        try {
            URL urlObj = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + playerToken);
            connection.setRequestProperty(lifeline_header, lifeline_handshake);

            is = connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return is;
    }

    /**
     * Same as the token variant but sends neither the Authorization nor the handshake header.
     */
    public static InputStream getInputStreamForURL(String url) {
        InputStream is = null;

        String urlString = getServerUrl() + url;

        try {
            URL urlObj = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            is = connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return is;
    }

    /**
     * An IntentService runs onHandleIntent for one queued Intent at a time on its own worker
     * thread.
     */
    public static class DownloadService extends IntentService {
        /**
         * Milliseconds allowed to establish the connection; no read timeout is set here.
         */
        public static final int CONNECT_TIMEOUT = 3500;
        /**
         * Result codes sent to the ResultReceiver; StoryBundleService's receiver and
         * messageListener switch on these values.
         */
        public static final int UPDATE_PROGRESS = 8344;
        public static final int UPDATE_COMPLETE = 8345;
        public static final int REQUEST_ERROR = 8346;

        public DownloadService() {
            super("DownloadService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // Extras read: "url" (required), "receiver", "fileLocation", "type", "token", "POST",
            // "save_filename" and "data".
            if (intent != null) {
                // Rules for pre-populated URLs:
                // If "url" does not contain "http" then append it to the base url to determine the full address.
                // Otherwise the url is used without any alterations.
                String urlToDownload = null;
                String fileUrl = intent.getStringExtra("url");

                // Any URL containing "http" anywhere is treated as absolute. Example:
                // "bundle/bundle/12/story/5" becomes the base plus that path, while a full cloud
                // address is used unchanged.
                if (!fileUrl.contains("http")) {
                    urlToDownload = getServerUrl() + intent.getStringExtra("url");
                } else {
                    urlToDownload = fileUrl;
                }

                Log.d(TAG, "URL to download: " + urlToDownload);
                ResultReceiver bundle = intent.getParcelableExtra("receiver");
                String fileLocation = intent.getStringExtra("fileLocation");
                // On success this holds either the local file path or the response body text, sent
                // back under "data".
                String download = "";
                String newFilename = null;
                String type = intent.getStringExtra("type");
                // Set true only after the whole body has been read; every failure leaves it false,
                // which leads to REQUEST_ERROR.
                boolean result = false;
                int count;
                try {
                    URL url = new URL(urlToDownload);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);

                    // The Authorization header is added only when a token extra is present.
                    if (intent.getStringExtra("token") != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + intent.getStringExtra("token"));
                    }

                    connection.setRequestProperty(lifeline_header, lifeline_handshake);

                    // For POST the body is written before connect; opening the output stream
                    // already connects, so the later connect call does nothing.
                    if (intent.getBooleanExtra("POST", false)) {
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        // Reads a serialized SaveData from the app's files directory, converts it
                        // through ServerSaveData, and Base64-encodes it as one line (NO_WRAP). The
                        // result replaces the "data" key of the JSON parsed from the "data" extra.
                        // A missing file or bad JSON reaches the outer catch and ends in
                        // REQUEST_ERROR.
                        if (intent.hasExtra("save_filename")) {
                            String filename = intent.getStringExtra("save_filename");
                            File root = getFilesDir();
                            File file = new File(root, filename);

                            FileInputStream materials = new FileInputStream(file);
                            SaveData object;
                            try {
                                ObjectInputStream dataStream = new ObjectInputStream(materials);
                                object = (SaveData) dataStream.readObject();
                                dataStream.close();
                            } finally {
                                // Runs even when readObject fails, so the file handle is released
                                // before the exception propagates.
                                materials.close();
                            }

                            String dataString = intent.getStringExtra("data");
                            JSONObject dataObj = new JSONObject(dataString);

                            String encodedData = Base64.encodeToString(new ServerSaveData(object).toString().getBytes(), Base64.NO_WRAP);
                            dataObj.put("data", encodedData);

                            //Send the request
                            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                            wr.write(dataObj.toString().getBytes("UTF-8"));
                            wr.flush();
                            wr.close();
                        } else {
                            //Send the request
                            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                            // Without a save file, the "data" extra is sent as-is in UTF-8 and
                            // must be non-null.
                            wr.write(intent.getStringExtra("data").getBytes("UTF-8"));
                            wr.flush();
                            wr.close();
                        }
                    }

                    try {
                        connection.connect();

                        // This is -1 when the server sends no length; progress is then never
                        // published, but the download still completes.
                        int fileLength = connection.getContentLength();

                        // download the file
                        InputStream input = new BufferedInputStream(connection.getInputStream());
                        OutputStream output = null;

                        try {
                            // A fileLocation streams the body to disk; without one the body is
                            // collected in memory and returned as text.
                            if (fileLocation != null) {
                                output = new FileOutputStream(fileLocation);
                            } else {
                                output = new ByteArrayOutputStream();
                            }

                            byte data[] = new byte[1024];
                            long total = 0;

                            while ((count = input.read(data)) != -1) {
                                total += count;
                                // publishing the progress....
                                if (bundle != null && fileLength > 0) {
                                    Bundle resultData = new Bundle();
                                    // total is a long so total * 100 cannot overflow. Example: 512
                                    // of 2048 bytes gives 25. One message is sent per chunk of up
                                    // to 1024 bytes.
                                    resultData.putInt("progress" ,(int) (total * 100 / fileLength));
                                    bundle.send(UPDATE_PROGRESS, resultData);
                                }
                                output.write(data, 0, count);
                            }

                            output.flush();
                        } finally {
                            // Both streams are closed even when a read fails; the IOException then
                            // reaches the catch below and result stays false.
                            if (output != null) {
                                output.close();
                            }
                            input.close();
                        }

                        if (fileLocation != null) {
                            download = fileLocation;
                            // Skips "filename=" plus one more character and drops the last
                            // character, which strips surrounding quotes. Example: attachment;
                            // filename="ch1___7.zip" gives ch1___7.zip. If the header is present
                            // without a match, newFilename stays null, result is still true, and
                            // StoryBundleUnzipTask falls back to the "data" path.
                            String rawName = connection.getHeaderField("Content-Disposition");
                            if (rawName != null) {
                                int index = rawName.indexOf("filename=");
                                if (index > 0) {
                                    newFilename = rawName.substring(index + 10, rawName.length() - 1);
                                }
                                result = true;
                            } else {
                                // Without the header, the full local path doubles as the file
                                // name.
                                newFilename = fileLocation;
                                result = true;
                            }
                        } else {
                            // ByteArrayOutputStream.toString decodes the bytes with the platform
                            // default charset.
                            download = output.toString();
                            result = true;
                        }
                    } catch (IOException e) {
                        Log.e("ServerInterface", "Exception when connecting to url: " + url);
                    } finally {
                        // Runs on success and on IOException alike, releasing the connection
                        // before the result is reported.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }

                // Without a receiver nothing is reported. "type" is echoed on both outcomes so the
                // receiver can tell which request finished.
                if (bundle != null) {
                    Bundle resultData = new Bundle();
                    resultData.putString("type", type);
                    if (result) {
                        resultData.putString("data", download);
                        if (newFilename != null) {
                            resultData.putString("filename", newFilename);
                        }
                        // publish the results when the download is finished
                        bundle.send(UPDATE_COMPLETE, resultData);
                    } else {
                        bundle.send(REQUEST_ERROR, resultData);
                    }
                }
            }
        }
    }

    /**
     * Delivers DownloadService result codes on the thread of the Handler it was built with;
     * StoryBundleService extends it and calls this method through super.
     */
    public static class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(android.os.Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                if (progress == 100) {
                }
            }
        }

    }
}
