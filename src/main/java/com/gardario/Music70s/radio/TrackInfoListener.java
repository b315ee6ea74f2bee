package com.gardario.Music70s.radio;

/** Gets the tags read by {@link AssetInfoTask} or {@link StreamInfoTask}; {@code null} when there are none. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
