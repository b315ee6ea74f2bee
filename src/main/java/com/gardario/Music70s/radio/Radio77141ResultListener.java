package com.gardario.Music70s.radio;

/**
 * Receives the stream-info result for one item and hands it back to the owner.
 */
final class Radio77141ResultListener implements ShoutcastInfoTask.ResultListener {
	
  final Radio77141 owner;
  final AudioItem item;
  
  Radio77141ResultListener(Radio77141 r, AudioItem a) {
    owner = r;
    item = a;
  }
  
  @Override
  public final void onResult(TrackMetadata tmd) {
    owner.showTrackInfo(item, tmd);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML. Other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      owner.lastBadHtml = html;
    }
  }
}
