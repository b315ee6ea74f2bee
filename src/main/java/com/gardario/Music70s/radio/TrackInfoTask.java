package com.gardario.Music70s.radio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up what the track info dialog shows: {@link ShoutcastInfoTask} for a
 * live stream, {@link AssetInfoTask} and {@link StreamInfoTask} for the tags of an asset or a file.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Gets the result of any of the tasks; {@code null} when the lookup failed. */
    interface Listener {
        void onTrackInfo(TrackMetadata metadata);
    }

    /** The tags of the retriever's data source; {@code null} when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null)
            return null;
        return new TrackInfo(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    /** Hands a tag result to whichever listener the task was made with. */
    static void deliver(TrackInfo info, TrackInfoListener infoListener, Listener listener) {
        if (infoListener != null)
            infoListener.onTrackInfo(info);
        else
            listener.onTrackInfo(info != null ? TrackMetadata.empty() : null);
    }
}
