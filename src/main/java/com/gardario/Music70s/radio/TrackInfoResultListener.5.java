package com.gardario.Music70s.radio;

final class TrackInfoResultListener implements StreamInfoTask2.ResultListener
{
  final Radio77118 owner;
  final AudioItem item;

  TrackInfoResultListener(Radio77118 owner, AudioItem item)
  {
    this.owner = owner;
    this.item  = item;
  }

  @Override public final void onResult(TrackMetadata trackMetadata)
  {
    owner.showTrackInfo(item, trackMetadata);
  }

  /**
   * The failing HTML is kept on the owner only for stages -3 and -1. Other stages are ignored.
   */
  @Override public final void onFailure(String html, int stage)
  {
    if (stage == -3 || stage == -1)
      owner.lastBadHtml = html;
  }
}
