/*
 * Fills Radio77140's track-info fields when a TrackInfo lookup ends, after removing dialog 3, then
 * refreshes the views and shows dialog 2. Title and description come from the AudioItem; artist,
 * album and year come from the lookup, or are empty strings when it is null.
 */
package com.gardario.Music70s.radio;

final class Radio77140TrackInfoCallback implements TrackInfoListener
	{
	final Radio77140 radio;
	final AudioItem item;
	
	Radio77140TrackInfoCallback(final Radio77140 radio, final AudioItem item)
		{
		this.radio = radio;
		this.item = item;
		}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
		{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
			{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
			}
		else
			{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			}
		// The Shoutcast text is blanked on this path whether or not the lookup returned data.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Every field is assigned before refreshTrackInfoViews() is called.
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		}
	}
