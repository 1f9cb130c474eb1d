/*
 * Makes one HTTP request per intent, in turn on the IntentService worker thread, and streams the
 * body to a local file while reporting each stage by local broadcast. The status code is checked
 * before the content type, and both before any file is opened, so a rejected response writes no
 * file. Any IOException, including one while reading an error page, deletes the target path and
 * answers -2. Once opened, the connection is disconnected in finally on every path.
 */
package com.cynelor.laguslamband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and answers DOWNLOADING, PROGRESS and DOWNLOADED, or
 * ERROR with ERROR_CODE -1 (a type in UNACCEPTABLE_MIME_TYPES), -3 (an HTTP error status) or -2
 * (any other failure). For -1 and -3, ERROR_MESSAGE is the page that the server sent. Every answer
 * carries the request's extras.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra("com.cynelor.laguslamband.extra.TO_PATH");
        // Null when the request has none, and then no type is rejected.
        List<String> unacceptableTypes = intent.getStringArrayListExtra("com.cynelor.laguslamband.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.cynelor.laguslamband.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.cynelor.laguslamband.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; any status of 400 or more is reported with the
            // error page.
            if (connection.getResponseCode() >= 400) {
                send(error(intent, -3, readPage(connection.getErrorStream())));
                return;
            }
            // "text/html; charset=utf-8" is checked as "text/html".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // A missing content type becomes "null" through String.valueOf and is rejected only if
            // that string is listed.
            if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                send(error(intent, -1, readPage(connection.getInputStream())));
                return;
            }
            send(answer(intent, "DOWNLOADING"));
            // -1 when the server sends no length, so receivers may get a TOTAL_BYTES of -1.
            long totalBytes = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[65536];
                // read returns -1 at end of stream; each pass writes exactly the bytes read.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // One PROGRESS answer per read: a 1 MB body read in full 64 KiB buffers gives
                    // 16 answers, and more when reads return less.
                    send(answer(intent, "PROGRESS")
                            .putExtra("com.cynelor.laguslamband.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.cynelor.laguslamband.extra.TOTAL_BYTES", totalBytes));
                }
            }
            send(answer(intent, "DOWNLOADED"));
        } catch (IOException e) {
            e.printStackTrace();
            // No partial file is left behind for the cache to take as downloaded.
            new File(toPath).delete();
            // The message is null here, unlike -1 and -3, which always carry a page, possibly
            // empty.
            send(error(intent, -2, null));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent answer(Intent request, String what) {
        Intent answer = new Intent("com.cynelor.laguslamband.FileDownloader.broadcast." + what);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras gives every answer FROM_URI and TO_PATH, which ItemCallback
        // uses to match the answer and find the file.
        return answer.putExtras(request);
    }

    private Intent error(Intent request, int code, String page) {
        return answer(request, "ERROR")
                .putExtra("com.cynelor.laguslamband.extra.ERROR_CODE", code)
                .putExtra("com.cynelor.laguslamband.extra.ERROR_MESSAGE", page);
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // A null stream, as getErrorStream can give, yields an empty page.
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int count = stream.read(buffer); count >= 0; count = stream.read(buffer)) {
                    page.write(buffer, 0, count);
                }
            }
        }
        // Decoded as UTF-8, whatever charset the server named.
        return page.toString("UTF-8");
    }
}
