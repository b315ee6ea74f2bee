/*
 * Reads the title, artist, album and year tags of an audio file on a background thread, given its
 * URI as the task's only parameter. The retriever is opened on that URI, its tags are read through
 * TrackInfoTask.readTags, and it is released whatever the outcome. The result then goes through
 * TrackInfoTask.deliver to whichever of the two listener kinds the task was built with.
 */
package com.gardario.Music70s.radio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file, given its URI (a remote URL or a local path). */
final class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * Each constructor sets exactly one of these two fields and leaves the other null; deliver
     * uses infoListener when it is non-null.
     */
    private final TrackInfoListener infoListener;
    private final TrackInfoTask.Listener listener;

    StreamInfoTask(TrackInfoListener l) {
        infoListener = l;
        listener = null;
    }

    StreamInfoTask(TrackInfoTask.Listener l) {
        infoListener = null;
        listener = l;
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a headers map is the one that accepts a remote URL; the map is
            // empty, so no extra request headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // The tags are read here, before the finally block releases the retriever.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A data source that cannot be opened or read ends as null, the same result as a file
            // without tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result is a valid cast and is passed on as "no tags"; a Listener receives only
        // TrackMetadata.empty() when tags were found, or null when none were.
        deliver((TrackInfo) result, infoListener, listener);
    }
}
