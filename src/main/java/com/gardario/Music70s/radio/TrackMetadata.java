package com.gardario.Music70s.radio;

/**
 * What a Shoutcast v1 status page (7.html) tells about a live stream: its seven comma-separated
 * values, in page order.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the stream is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no metadata" instance; callers test it with {@code ==}. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song playing now, never {@code null}. */
    String getSongTitle() {
        return songTitle;
    }
}
