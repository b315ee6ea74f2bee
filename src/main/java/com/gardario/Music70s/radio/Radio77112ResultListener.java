package com.gardario.Music70s.radio;

final class Radio77112ResultListener implements ShoutcastInfoTask.ResultListener
{
  final Radio77112 this$0;
  final AudioItem val$item;

  Radio77112ResultListener(Radio77112 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this$0.showTrackInfo(this.val$item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; other codes are ignored.
    if ((code == -3) || (code == -1))
      this$0.lastBadHtml = message;
  }
}
