package com.gardario.Music70s.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page (7.html, next to the stream URL) of a live stream. Takes the
 * stream URL; the result is a {@link TrackMetadata}.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    /** The server answered with an error instead of a status page. */
    static final int ERROR_NO_STATUS_PAGE = -3;
    /** The page is not a Shoutcast v1 status page (not seven values). */
    static final int ERROR_NOT_STATUS = -1;
    /** The page could not be read (no connection, time-out). */
    static final int ERROR_IO = -2;

    /** Gets the result, or first the stream URL and an error code when there is none. */
    interface ResultListener {
        void onResult(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final ResultListener resultListener;
    private final TrackInfoTask.Listener listener;
    private String url;

    ShoutcastInfoTask(ResultListener l) {
        resultListener = l;
        listener = null;
    }

    ShoutcastInfoTask(TrackInfoTask.Listener l) {
        resultListener = null;
        listener = l;
    }

    @Override
    protected Object doInBackground(String... params) {
        url = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // Shoutcast v1 answers a client that is no browser with the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return ERROR_NO_STATUS_PAGE;
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; )
                    page.write(buffer, 0, n);
                // current,status,peak,max,unique,bitrate,song title (the title may hold commas)
                String[] values = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (values.length != 7)
                    return ERROR_NOT_STATUS;
                try {
                    return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                            Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                            Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
                } catch (NumberFormatException e) {
                    return ERROR_NOT_STATUS;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ERROR_IO;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackMetadata) {
            if (resultListener != null)
                resultListener.onResult((TrackMetadata) result);
            else
                listener.onTrackInfo((TrackMetadata) result);
        } else if (resultListener != null) {
            // The error first (helpers keep the URL for -1 and -3), then the empty result closes
            // the pending dialog.
            resultListener.onError(url, (Integer) result);
            resultListener.onResult(TrackMetadata.empty());
        } else {
            listener.onTrackInfo(null);
        }
    }
}
