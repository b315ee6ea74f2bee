package com.gardario.Music70s.radio;

final class TrackResultListener implements TrackMetadataFetcher.Listener {
  final Radio77135 owner;
  final AudioItem item;
  TrackResultListener(Radio77135 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    Radio77135.access$3100(owner, item, metadata);
  }

  @Override
  public final void onError(String html, int error) {
    // Only these two error codes keep the returned page in lastBadHtml; every other error is
    // ignored.
    if ( (error == -3)
            || (error == -1) ) {
      owner.lastBadHtml = html;
    }
  }
}
