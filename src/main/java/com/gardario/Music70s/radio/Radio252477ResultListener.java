package com.gardario.Music70s.radio;

final class Radio252477ResultListener implements ShoutcastInfoTask.ResultListener
{
  final Radio252477 this$0;
  final AudioItem val$item;
  
  Radio252477ResultListener(Radio252477 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this$0.showTrackInfo(val$item, metadata);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html; other error codes are ignored.
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = html;
    }
  }
}
