package com.gardario.Music70s.radio;

/**
 * Called by {@link StreamInfoTask2} when info is available.
 */
final class TrackInfoResultListener implements StreamInfoTask2.ResultListener {

    /* Properties */

    final AudioItem audioItem;
    final Radio77130 radio;

    /* Constructors */

    /**
     * @param radio The instance to send the results to.
     * @param audioItem The related audio item for the info.
     */
    TrackInfoResultListener(Radio77130 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    /* Overrides: StreamInfoTask2.ResultListener */

    @Override
    public final void onResult(TrackMetadata result) {
        // The audio item given at construction is passed along so the result can be matched to its
        // item.
        radio.handleStreamInfo(audioItem, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Only these two error codes keep the HTML in lastBadHtml; all other errors are ignored.
        if (error == -3 || error == -1) {
            radio.lastBadHtml = html;
        }
    }

}
