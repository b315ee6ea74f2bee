package com.gardario.Music70s.radio;

/**
 * Result handler for a stream info lookup on one AudioItem.
 */
final class Radio77125ResultListener implements ShoutcastInfoTask.ResultListener {
    final AudioItem item;
    final Radio77125 outer;

    Radio77125ResultListener(Radio77125 paramRadio, AudioItem paramAudioItem) {
        outer = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // For codes -3 and -1 the string is kept in lastBadHtml. Every other failure code is
        // ignored.
        if ((paramInt == -3) || (paramInt == -1)) {
            outer.lastBadHtml = paramString;
            return;
        }
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }
}
