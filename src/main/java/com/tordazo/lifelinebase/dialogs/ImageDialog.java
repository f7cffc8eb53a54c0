/*
 * Shows one image full screen, with a spinner until the image loads, and can optionally save that
 * image to the device's pictures. The caller must call setImageURL and setCanDownload before the
 * dialog is created, because onCreateDialog reads both values only once. Clicks reach
 * downloadImage and closeImage through bound listeners. A URL containing "http" is streamed on a
 * background thread; any other value is read as a raw resource on the UI thread. Both paths write
 * into the app's external pictures folder and then register the file with the media store. Screen
 * rotation is unlocked while the dialog is open and set back to sensor portrait when it is
 * dismissed.
 */
package com.tordazo.lifelinebase.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tordazo.lifelinebase.AnswersLogger;
import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelineengine.Logger;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageDialog extends DialogFragment {

    private final Logger logger = new AnswersLogger();

    private GestureDetector gestureDetector;
    /**
     * Read only in onCreateDialog, so a change made after the dialog is created does not show or
     * hide the download button.
     */
    private boolean canDownload = false;

    @BindView(R.id.gallery_image_view) ImageViewTouch imageView;
    @BindView(R.id.dialog_image_download_button) ImageButton downloadButton;
    @BindView(R.id.image_progress) ProgressBar progressBar;

    /**
     * Holds either a web URL or a raw resource name; in both cases the text after the last '/'
     * becomes the saved file name.
     */
    private String imageUrl;

    private final String TAG = "ImageDialog";
    private final String GALLERY_DIRECTORY = "lifeline_gallery";

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Lets the image rotate freely while the dialog is open; onDismiss locks the orientation
        // again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        final Dialog imageDialog = new Dialog(getActivity(), com.tordazo.lifelinebase.R.style.FullHeightDialog);

        View v = LayoutInflater.from(getActivity()).inflate(com.tordazo.lifelinebase.R.layout.dialog_image, null, false);

        imageDialog.setTitle(null);
        imageDialog.setContentView(v);

        // Sizing the window after setContentView makes the dialog cover the whole screen instead
        // of wrapping its content.
        imageDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        imageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        //Init ButterKnife
        ButterKnife.bind(this, imageDialog.getWindow().getDecorView());

        AudioEngine.sharedInstance(getContext()).playSound(com.tordazo.lifelinebase.R.raw.menuopen, getContext());

        // Hidden again by whichever listener callback Glide calls, so it never stays visible after
        // a load ends.
        progressBar.setVisibility(View.VISIBLE);

        // Shrinks Glide's memory caches for the whole app, not just this dialog; nothing in this
        // class restores the previous category.
        Glide.get(getContext()).setMemoryCategory(MemoryCategory.LOW);

        RequestBuilder<Drawable> requestBuilder = Glide.with(this)
            .as(Drawable.class);

        requestBuilder.load(imageUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                // Returning false lets Glide go on with its usual failure handling on the target
                // instead of treating the event as consumed.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                // Returning false lets Glide still set the drawable into imageView; the listener
                // only hides the spinner.
                return false;
            }
        }).into(imageView);

        if(!canDownload) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
            downloadButton.setVisibility(View.INVISIBLE);
        }

        return imageDialog;
    }

    public void setImageURL(String url) {
        imageUrl = url;
    }

    public void setCanDownload(boolean canDownload) { this.canDownload = canDownload; }

    @OnClick(R.id.dialog_image_download_button)
    public void downloadImage(View v) {
        // The save starts at once whenever this returns true, which checkPermissions does on every
        // path.
        if(checkPermissions()) {
            if(imageUrl.contains("http")) {
                // Captured now on the UI thread because getActivity can return null by the time
                // the thread runs, for example if the dialog is dismissed first.
                final Activity activity = getActivity();
                // A device refuses network access on the UI thread, so the copy runs on its own.
                new Thread(new Runnable() {
                    public void run() {
                        galleryAddPic(activity, imageUrl, imageUrl.substring(imageUrl.lastIndexOf('/')+1));
                    }
                }).start();
            } else
                galleryAddPicDrawable(imageUrl, imageUrl.substring(imageUrl.lastIndexOf('/')+1));
        }
    }

    @OnClick(R.id.dialog_image_close_button)
    public void closeImage(View v) {
        this.dismiss();
    }

    /**
     * Runs on a worker thread and copies the URL's bytes to <external
     * files>/Pictures/lifeline_gallery/<filename>. Any failure at any step only sets successful to
     * false, and the result is reported by a toast posted back to the UI thread.
     */
    private void galleryAddPic(final Activity activity, String imageUrl, String filename) {
        boolean successful = true;

        try {
            URL url = new URL(imageUrl);
            try(InputStream input = url.openStream()) {
                File file = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                File directory = new File(file, GALLERY_DIRECTORY);
                boolean result = true;
                if(!directory.exists()){
                    // If mkdirs fails, the save is marked unsuccessful and no file is opened.
                    result = directory.mkdirs();
                }

                if(result) {
                    File file2 = new File(file, GALLERY_DIRECTORY + "/" + filename);
                    FileOutputStream output = new FileOutputStream(file2);
                    try {
                        byte[] buffer = new byte[2048];
                        int size;
                        // read returns -1 only at end of stream, so the loop copies every chunk of
                        // up to 2048 bytes until then.
                        while((size = input.read(buffer, 0, buffer.length)) >= 0) {
                            output.write(buffer, 0, size);
                        }
                    } catch (Exception exception) {
                        Log.d(TAG, "Error when read from input stream");
                        exception.printStackTrace();
                        successful = false;
                    } finally {
                        // Closed before the media store step, so addToMediaStore reads a finished
                        // file. An IOException thrown from addToMediaStore leaves this finally
                        // block and is caught at the stream catch below, marking the save as
                        // failed.
                        output.close();
                        if(successful) {
                            addToMediaStore(activity, file2);
                        }
                    }
                } else {
                    successful = false;
                }
            } catch (Exception streamException) {
                Log.d(TAG, "Error when opening output stream");
                streamException.printStackTrace();
                successful = false;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error when opening URL");
            e.printStackTrace();
            successful = false;
        }

        // Copied into a final local because the anonymous Runnable can only capture effectively
        // final values.
        final boolean saved = successful;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(saved) {
                    Toast.makeText(activity, "Image saved!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "Something went wrong, image not saved!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Does the same save as galleryAddPic but reads a raw resource, and does so on the calling UI
     * thread. The resource is looked up by "raw/<filename>", so "gallery_01" becomes
     * "raw/gallery_01". An unknown name gives id 0, openRawResource then throws, and that
     * exception is caught by the stream catch below, so a failure toast is shown.
     */
    private void galleryAddPicDrawable(String imageUrl, String filename) {
        boolean successful = true;

        try {
            String name = "raw/" + filename;
            int id = getResources().getIdentifier(name, null, getContext().getPackageName());

            try(InputStream input = getResources().openRawResource(id)) {
                File file = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                File directory = new File(file, GALLERY_DIRECTORY);
                boolean result = true;
                if(!directory.exists()){
                    result = directory.mkdirs();
                }

                if(result) {
                    File file2 = new File(file, GALLERY_DIRECTORY + "/" + filename);
                    FileOutputStream output = new FileOutputStream(file2);
                    try {
                        byte[] buffer = new byte[2048];
                        int size;
                        while((size = input.read(buffer, 0, buffer.length)) >= 0) {
                            output.write(buffer, 0, size);
                        }
                    } catch (Exception exception) {
                        Log.d(TAG, "Error when read from input stream");
                        exception.printStackTrace();
                        successful = false;
                    } finally {
                        output.close();
                        if(successful) {
                            // Calls getActivity again rather than using a captured reference,
                            // because this method runs synchronously on the UI thread.
                            addToMediaStore(getActivity(), file2);
                        }
                    }
                } else {
                    successful = false;
                }
            } catch (Exception streamException) {
                Log.d(TAG, "Error when opening output stream");
                streamException.printStackTrace();
                successful = false;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error when opening URL");
            e.printStackTrace();
            successful = false;
        }

        // No thread hop is needed here because this method already runs on the UI thread.
        if(successful) {
            Toast.makeText(getActivity(), "Image saved!", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "Something went wrong, image not saved!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers the saved file with the device's pictures. From Android 10 the media store takes no
     * file path: it gets its own copy under Pictures/lifeline_gallery.
     */
    private void addToMediaStore(Activity activity, File file) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // Every saved file is labelled image/jpeg, whatever its real content.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Below API 29 the entry points at the existing file through the DATA column, so no second
        // copy is made.
        if (Build.VERSION.SDK_INT < 29) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return;
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + GALLERY_DIRECTORY);
        // The new entry is empty until the bytes below are copied into the output stream the
        // resolver opens for that URI.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (InputStream in = new FileInputStream(file); OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[2048];
            int size;
            while ((size = in.read(buffer)) >= 0) {
                out.write(buffer, 0, size);
            }
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE on API 23 and above when it is denied, showing a rationale
     * dialog first if the system suggests one.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // True when write access is denied, despite the name.
            boolean readStorage = permissionCheck == PackageManager.PERMISSION_DENIED;

            if (readStorage) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.permissions_alert_message)
                            .setTitle(R.string.permissions_alert_title);

                    final Activity self = getActivity();
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Request code 101 identifies this request in the activity's
                            // permission result callback.
                            ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                        }
                    });
                    // Not cancelable, so the user can only leave by tapping OK, which always
                    // starts the permission request.
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                }
            }
        }
        // Returns true on every path, including while a permission request is still on screen, so
        // the caller goes ahead with the save right away.
        return true;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // getActivity returns null once the fragment is detached, so the orientation is reset only
        // while an activity is still attached.
        Activity act = getActivity();
        if (act != null) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The orientation is reset first, then the base class finishes the dismissal.
        super.onDismiss(dialog);
    }
}
