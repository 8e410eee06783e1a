/*
 * Copies the body of a URL into a local file in 1 MiB chunks, blocking the calling thread until
 * the transfer ends. Any failure in parsing the URL, connecting, reading or writing is logged. If
 * an Activity was given, a modal error dialog is then posted to that Activity's UI thread.
 */
package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.transguardgroup.portal.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {

    private final static WhitelabelLogger LOG = WhitelabelLogger.getLogger("FileDownloader");

    /**
     * 1 << 20 = 1,048,576 bytes; a fresh buffer of this size is allocated on each call.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1 << 20;  // 1MB

    /**
     * A helper method to handle downloading files
     * @param connectedUrl The URL to begin downloading
     * @param targetFile The file that ought to write on disk after download
     * @param activity The calling activity. Can be null.
     */
    public static void download(String connectedUrl, File targetFile, Activity activity) {
        // Both catch blocks below react the same way, so every handled failure gives the same log
        // line and dialog.
        try {
            // Attempt to download the file
            URL url = new URL(connectedUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();

            // For HTTP error statuses HttpURLConnection throws here, with FileNotFoundException
            // for not-found responses, so server errors end up in the catch blocks.
            InputStream in = conn.getInputStream();
            // Creates or truncates the target file; throws FileNotFoundException when it cannot be
            // opened for writing, for example when its directory does not exist.
            FileOutputStream out = new FileOutputStream(targetFile);
            byte data[] = new byte[DEFAULT_BUFFER_SIZE];
            int count;
            // read returns -1 at end of stream, which ends the loop; each chunk is written with
            // its real length, so a short final read is not padded.
            while ((count = in.read(data)) > 0) {
                out.write(data, 0, count);
            }
            out.close();
        } catch (MalformedURLException | FileNotFoundException mue) {
            LOG.warn("error downloading file", mue.toString());
            showDownloadError(activity);
        } catch (IOException ioe) {
            LOG.warn("error downloading file", ioe.toString());
            showDownloadError(activity);
        }
    }

    /**
     * With a null activity the failure is only logged. runOnUiThread is used because the dialog
     * must be built on the UI thread, while the download may run on another thread.
     */
    private static void showDownloadError(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // Back press and outside taps cannot close the dialog, so only the OK button
                    // dismisses it.
                    builder.setCancelable(false);
                    builder.setTitle(activity.getString(R.string.wl_error));
                    builder.setMessage(activity.getString(R.string.wl_error_generic));
                    builder.setPositiveButton(activity.getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            });
        }
    }
}
