/*
 * Downloads one URL to a local file as an IntentService worker. It broadcasts DOWNLOADING first,
 * PROGRESS every 64 KiB or more and once at the end, then DOWNLOADED, or ERROR with the exception
 * message. The Accept header and the refused MIME types come from the intent's extras. Any
 * IOException, including a status of 400 or more or a refused type, deletes the target file, and
 * an opened connection is always disconnected in the finally block.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP into the file at EXTRA_TO_PATH, refusing an error status and
 * the MIME types listed as unacceptable, and reports its progress.
 */
public class FileDownloader extends AudioCacheWorker {
    private static final String BROADCAST = "com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.";
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        report(BROADCAST + "DOWNLOADING", intent);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // String.valueOf turns a missing type into the text "null", so the split never sees
            // null.
            String type = String.valueOf(connection.getContentType());
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", which is compared with
            // the list entries exactly as they are written.
            String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            } else if (unacceptable != null && unacceptable.contains(mime)) {
                throw new IOException("Unacceptable MIME type " + mime);
            }
            // This is -1 when the server gives no length, and it goes to PROGRESS unchanged.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long read = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    // Measured from the last report. With full 8192-byte reads, reports come at
                    // 65536 and 131072 bytes, and so on.
                    if (read - reported >= PROGRESS_STEP) {
                        reportProgress(intent, read, total);
                        reported = read;
                    }
                }
                // Always sends a final report with the full count, even if it equals the last
                // step.
                reportProgress(intent, read, total);
            } finally {
                // out closes before in. The connection itself is disconnected in the outer
                // finally.
                out.close();
                in.close();
            }
            report(BROADCAST + "DOWNLOADED", intent);
        } catch (IOException e) {
            // Removes the target file; if it was never created, the delete simply fails.
            file.delete();
            // A copy of the start intent, so the error broadcast carries the same extras plus the
            // message.
            Intent error = new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            report(BROADCAST + "ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportProgress(Intent started, long read, long total) {
        Intent progress = new Intent(started)
                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", read)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        report(BROADCAST + "PROGRESS", progress);
    }
}
