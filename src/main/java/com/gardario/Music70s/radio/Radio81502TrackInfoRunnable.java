package com.gardario.Music70s.radio;

final class Radio81502TrackInfoRunnable implements Runnable {
	final Radio81502 outer;
	final AudioItem item;

	Radio81502TrackInfoRunnable(Radio81502 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Shows only the item's own title and description. prepareTrackInfoDialog is called right
	 * after clearing, before the fields are filled.
	 */
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
