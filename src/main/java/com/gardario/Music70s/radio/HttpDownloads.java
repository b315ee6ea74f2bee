/*
 * Opens HTTP connections with an optional Accept header and extra headers, tests a response's MIME
 * type against a set, and streams a response body into a file. A caller opens a connection with
 * openConnection, may inspect it with hasUnacceptableContentType, then hands it to download.
 * download reads the body in buffer-sized chunks through fill, reports each chunk to an optional
 * listener that can abort, and disconnects the connection whatever the outcome.
 */
package com.gardario.Music70s.radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP downloads into files.
 */
final class HttpDownloads {
    /**
     * download calls setTotalBytes once with the Content-Length (-1 when unknown), then
     * getBufferSize once to size the buffer, then reportProgress after each buffer written, with
     * the running byte count.
     */
    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * @return true to abort the download
         */
        boolean reportProgress(long bytesRead);
    }

    private HttpDownloads() {
    }

    static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (accept != null)
            conn.setRequestProperty("Accept", accept);
        // These are set after Accept, so a map entry named Accept replaces it.
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
        return conn;
    }

    static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
        String type = conn.getContentType();
        // Only the base type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the
        // lookup, so entries must be lowercase without parameters; a missing Content-Type gives
        // false.
        return type != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to target + ".part" and renames it to target once it is complete,
     * so an aborted or failed download never leaves a file at target. The listener may be null.
     */
    static void download(HttpURLConnection conn, File target, ProgressListener listener) throws IOException {
        File partial = new File(target.getPath() + ".part");
        try {
            InputStream in = conn.getInputStream();
            long total = conn.getContentLength();
            if (listener != null)
                listener.setTotalBytes(total);
            byte[] buffer = new byte[listener != null ? listener.getBufferSize() : 64 * 1024];
            long bytesRead = 0;
            boolean aborted = false;
            OutputStream out = new FileOutputStream(partial);
            try {
                int n;
                while (!aborted && (n = fill(in, buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    aborted = listener != null && listener.reportProgress(bytesRead);
                }
            } finally {
                out.close();
                in.close();
            }
            if (aborted)
                return;
            // A length of -1 skips this check; with 1000 expected and 900 read this throws, and
            // the finally removes the partial file.
            if (total >= 0 && bytesRead != total)
                throw new IOException("Download incomplete: " + bytesRead + " of " + total + " bytes.");
            if (!partial.renameTo(target))
                throw new IOException("Unable to rename " + partial + " to " + target);
        } finally {
            // After a successful rename no .part file remains, so this only cleans up aborted or
            // failed downloads.
            partial.delete();
            conn.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the number of bytes read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int n;
        // One read may return fewer bytes than asked, so reading repeats; a count below the buffer
        // length means the stream ended, and 0 ends the download loop.
        while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) >= 0)
            count += n;
        return count;
    }
}
