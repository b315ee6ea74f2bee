/*
 * Routes a ShoutcastInfoTask outcome for one AudioItem back to Radio85925: a result is shown
 * through showTrackInfo for the captured item, and an error can only leave its body in
 * lastBadHtml.
 */
package com.gardario.Music70s.radio;

    final class Radio85925ResultListener implements ShoutcastInfoTask.ResultListener {
        final Radio85925 radio;
        final AudioItem item;

        Radio85925ResultListener(Radio85925 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata trackMetadata) {
            radio.showTrackInfo(item, trackMetadata);
        }

        @Override
        public final void onError(String html, int responseCode) {
            // Only codes -3 and -1 keep the response body; any other code discards it.
            if (responseCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || responseCode == ShoutcastInfoTask.ERROR_NOT_STATUS) {
                // Each qualifying error overwrites the earlier value, so only the latest body is
                // kept.
                radio.lastBadHtml = html;
            }
        }
    }
