/*
 * Runs each download request as an HTTP GET and reports every step by replying on the same request
 * Intent, whose extras carry the results back. The body streams into a sibling ".part" file, and
 * only a complete body is renamed to the target path. A non-2xx status, an unacceptable content
 * type, a read error or a failed rename each end in an ERROR reply through fail, and any part file
 * is deleted. The connection is always disconnected in finally.
 */
package com.DalviNex.santridigital;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED or
 * ERROR with its ERROR_MESSAGE. No partial file is left behind.
 */
public class FileDownloader extends AudioCacheWorker {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.FROM_URI);
        File toFile = new File(request.getStringExtra(AudioCacheService.TO_PATH));
        // The download goes to this file, which takes the final name only when it is complete.
        File partFile = new File(toFile.getPath() + ".part");
        reply(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(AudioCacheService.ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 404 gives 4 and fails here, while 200
            // or 206 give 2 and go on. The part file doesn't exist yet at this point, so nothing
            // needs deleting.
            if (code / 100 != 2) {
                fail(request, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes =
                request.getStringArrayListExtra(AudioCacheService.UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptableTypes != null
                && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                fail(request, getString(R.string.download_unacceptable_type, type));
                return;
            }
            // Is -1 when the server sends no length, and that -1 is then what TOTAL_BYTES carries.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // The same request Intent is reused for each reply, so these extras are
                    // overwritten chunk by chunk and the last PROGRESS reply holds the full count.
                    request.putExtra(AudioCacheService.PROGRESS_BYTES, progressBytes);
                    request.putExtra(AudioCacheService.TOTAL_BYTES, totalBytes);
                    reply(request, "PROGRESS");
                }
            }
            // Runs after try-with-resources has closed both streams, so the renamed file is fully
            // written. A failed rename throws with the target path as its message and falls into
            // the cleanup below.
            if (!partFile.renameTo(toFile)) {
                throw new IOException(toFile.getPath());
            }
            reply(request, "DOWNLOADED");
        } catch (IOException e) {
            partFile.delete();
            fail(request, getString(R.string.download_failed, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(Intent request, String message) {
        request.putExtra(AudioCacheService.ERROR_MESSAGE, message);
        reply(request, "ERROR");
    }
}
