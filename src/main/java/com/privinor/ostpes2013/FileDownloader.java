/*
 * Works on the IntentService worker thread. It opens an HTTP connection to FROM_URI with the given
 * Accept header and rejects error codes and any listed MIME type. It then broadcasts DOWNLOADING
 * and streams the body into TO_PATH. The copy ends with DOWNLOADED, which passes the AUTOPLAY
 * extra through, or with CANCELLED when the service was destroyed during the copy. Any IOException
 * ends with ERROR and the exception's text. In the CANCELLED and ERROR cases the target file is
 * deleted, and finally disconnects the connection whenever one was opened.
 */
package com.privinor.ostpes2013;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches a URL into a file in the background and broadcasts how it went.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by onDestroy on the main thread and checked between buffer writes on the worker thread.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra("com.privinor.ostpes2013.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.privinor.ostpes2013.extra.TO_PATH");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.privinor.ostpes2013.extra.UNACCEPTABLE_MIME_TYPES");
        // Made before the try, so that the catch can delete the file.
        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.privinor.ostpes2013.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // getResponseCode sends the request. Codes of 400 and up, such as 404, become an
            // IOException, so they share the ERROR path.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // The type's parameters, such as charset, are left out of the comparison.
            final String type = connection.getContentType();
            // For example, "text/html; charset=utf-8" is compared as "text/html". If the
            // Content-Type or the list is missing, the body is accepted.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }

            Intent brintent = new Intent();
            // Sent only after the checks pass, so a rejected download never reports DOWNLOADING.
            brintent.setAction("com.privinor.ostpes2013.FileDownloader.broadcast.DOWNLOADING");
            brintent.addCategory(Intent.CATEGORY_DEFAULT);
            brintent.putExtra("com.privinor.ostpes2013.extra.FROM_URI", fromUri);
            brintent.putExtra("com.privinor.ostpes2013.extra.TO_PATH", toPath);
            sendBroadcast(brintent);

            // Both streams are closed before the destroyed check below, so the partial file is
            // already closed when it is deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, and the chunk in hand is not written.
                    if (destroyed) break;
                    out.write(buffer, 0, count);
                }
            }
            if (destroyed) {
                // A file cut short is not left behind.
                file.delete();
                brintent = new Intent();
                brintent.setAction("com.privinor.ostpes2013.FileDownloader.broadcast.CANCELLED");
                brintent.addCategory(Intent.CATEGORY_DEFAULT);
                brintent.putExtra("com.privinor.ostpes2013.extra.FROM_URI", fromUri);
                // CANCELLED carries only FROM_URI, not TO_PATH.
                sendBroadcast(brintent);
                return;
            }

            brintent = new Intent();
            brintent.setAction("com.privinor.ostpes2013.FileDownloader.broadcast.DOWNLOADED");
            brintent.addCategory(Intent.CATEGORY_DEFAULT);
            brintent.putExtra("com.privinor.ostpes2013.extra.FROM_URI", fromUri);
            brintent.putExtra("com.privinor.ostpes2013.extra.TO_PATH", toPath);
            brintent.putExtra("com.privinor.ostpes2013.extra.AUTOPLAY", intent.getBooleanExtra("com.privinor.ostpes2013.extra.AUTOPLAY", false));
            sendBroadcast(brintent);
        } catch (IOException e) {
            // Also removes a partial file when a read or write fails during the copy. If the file
            // was never created, delete just returns false.
            file.delete();
            Intent brintent = new Intent();
            brintent.setAction("com.privinor.ostpes2013.FileDownloader.broadcast.ERROR");
            brintent.addCategory(Intent.CATEGORY_DEFAULT);
            brintent.putExtra("com.privinor.ostpes2013.extra.FROM_URI", fromUri);
            // toString gives the class and the message, for example "java.io.IOException: HTTP 404
            // Not Found".
            brintent.putExtra("com.privinor.ostpes2013.extra.ERROR_MESSAGE", e.toString());
            sendBroadcast(brintent);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
