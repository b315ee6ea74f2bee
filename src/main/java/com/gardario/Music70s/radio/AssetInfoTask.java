/*
 * Reads audio tags from a descriptor's byte range with MediaMetadataRetriever in doInBackground.
 * The result, or null on failure, goes to deliver in onPostExecute together with whichever
 * listener the constructor set.
 */
package com.gardario.Music70s.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file in the app's assets, given its opened descriptor. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener infoListener;
    /**
     * Each constructor sets exactly one of the two listeners and leaves the other null.
     */
    private final TrackInfoTask.Listener listener;

    AssetInfoTask(TrackInfoListener l) {
        infoListener = l;
        listener = null;
    }

    AssetInfoTask(TrackInfoTask.Listener l) {
        infoListener = null;
        listener = l;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can cover only part of
            // a larger file.
            retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, so the task owns the
            // descriptor it is given.
            release(retriever);
            try {
                params[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver((TrackInfo) result, infoListener, listener);
    }
}
