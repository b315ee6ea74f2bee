/*
 * Forwards a ShoutcastInfoTask result for one AudioItem to Radio77141.showTrackInfo and keeps the
 * HTML page for two error codes.
 */
package com.gardario.Music70s.radio;

final class Radio77141ResultListener implements ShoutcastInfoTask.ResultListener {
	
  final Radio77141 owner;
  final AudioItem item;
  
  Radio77141ResultListener(Radio77141 radio, AudioItem item) {
    owner = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata tmd) {
    owner.showTrackInfo(item, tmd);
  }
  
  @Override
  public final void onError(String html, int errorCode) {
    // Other codes leave lastBadHtml unchanged.
    if ((errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_PAGE) || (errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS)) {
      owner.lastBadHtml = html;
    }
  }
}
