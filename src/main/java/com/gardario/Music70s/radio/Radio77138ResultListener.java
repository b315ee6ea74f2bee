/*
 * Receives ShoutcastInfoTask results for one AudioItem: a result goes to showTrackInfo, and for
 * the two status-page error reasons the returned HTML is kept in lastBadHtml, while other errors
 * are ignored.
 */
package com.gardario.Music70s.radio;

final class Radio77138ResultListener implements ShoutcastInfoTask.ResultListener
{
  final Radio77138 radio;
  final AudioItem item;

  Radio77138ResultListener(
    Radio77138 radio,
    AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    radio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String html, int reason)
  {
    if (reason == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE || reason == ShoutcastInfoTask.ERROR_NOT_STATUS)
      radio.lastBadHtml = html;
  }
}
