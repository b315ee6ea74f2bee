/*
 * Binds one radio and one item to a ShoutcastInfoTask request. A result hands the item and
 * metadata to the radio's showTrackInfo, and some failures keep their text in lastBadHtml.
 */
package com.gardario.Music70s.radio;

final class Radio252477ResultListener implements ShoutcastInfoTask.ResultListener
{
  final Radio252477 radio;
  final AudioItem item;
  
  Radio252477ResultListener(Radio252477 radio, AudioItem item)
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
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html; other error codes are ignored.
    if ((code == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) || (code == ShoutcastInfoTask.ERROR_NOT_STATUS)) {
      radio.lastBadHtml = html;
    }
  }
}
