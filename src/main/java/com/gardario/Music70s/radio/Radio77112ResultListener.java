/*
 * Listener bound to one Radio77112 and one AudioItem at construction. A successful
 * ShoutcastInfoTask lookup reaches showTrackInfo with that item, and an error updates lastBadHtml
 * only for two codes.
 */
package com.gardario.Music70s.radio;

final class Radio77112ResultListener implements ShoutcastInfoTask.ResultListener
{
  final Radio77112 radio;
  final AudioItem item;

  Radio77112ResultListener(Radio77112 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    radio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; other codes are ignored.
    if ((code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) || (code == ShoutcastInfoTask.ERROR_NOT_STATUS))
      radio.lastBadHtml = message;
  }
}
