/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService with start-service
 * intents for play, pause, stop, previous and next, then mirrors the service's state back into the
 * control bar. onStart binds the service and registers three local broadcast receivers. onStop
 * saves an expandable playlist, unbinds the service and unregisters the receivers, so every
 * broadcast-driven update happens between those two calls. The playlist is either built from
 * resource arrays in onCreate or loaded or expanded by Radio77118_PlaylistManager, which hands it
 * back through a static shared slot plus a broadcast. Context-menu rows can set a ringtone, which
 * first goes through the write-settings screen and the storage permission. They can also share a
 * track, or fetch track info into a dialog whose state survives recreation through the saved
 * instance state.
 */
package com.gardario.Music70s.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons. Through the three this-arguments given
 * to PlaylistAdapter in refreshPlaylistView, it is also the row-click and row context-menu
 * listener of the list.
 */
public class Radio77118 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean flagEnabled = true;

	private static AndromoActivity.ThemeHelper	themeHelper	= new AndromoActivity.ThemeHelper();

	/**
	 * Background colour for the music_controls layout, taken from onToolbarSwatchReady whenever
	 * that reports a colour other than -1.
	 */
	private int							accentColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText" and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String						statusText;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Every path that talks to the
	 * service checks it for null first, since it stays null until the asynchronous bind completes.
	 */
	private AudioService				audioService;
	private AudioServiceReceiver 		audioServiceReceiver;
	private	boolean						cacheBound;
	/**
	 * Set by audioCacheConnection. While it is null, the download and delete menu actions send
	 * intents to AudioCacheService instead of calling it, and isCachedFileAvailable reports false.
	 */
	private AudioCacheService			audioCacheService;
	private SetRingtoneReceiver			setRingtoneReceiver;
	private PlaylistManagerReceiver 	playlistManagerReceiver;
	private	LocalBroadcastManager		broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a background pass does not outlive the visible screen.
	 */
	private CacheSyncTask				cacheSyncTask;
	/**
	 * Inflated for DIALOG_TRACK_INFO in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private	View						trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
	 * restored after layout in onPrepareDialog, and reset to 0 whenever showTrackInfo fills in a
	 * new track.
	 */
	int									trackInfoScrollY;
	// Hooks of the track info helpers: onPrepareDialog refills the dialog from the fields.
	void clearTrackInfo() {}
	void refreshTrackInfoViews() {}
	void prepareTrackInfoDialog() {}
	/**
	 * These text fields are filled by showTrackInfo or restored from saved state in onCreate.
	 * onPrepareDialog shows a section only when its field is non-empty, so null and "" both hide
	 * the heading, divider line and text.
	 */
	String								trackInfoTitle;
	String								trackInfoAlbum;
	String								trackInfoArtist;
	String								trackInfoYear;
	String								trackInfoShoutcast;
	String								trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown, and
	 * cleared when showTrackInfo runs, the asset cannot be opened, or the progress dialog is
	 * cancelled. It is saved as "GettingTrackInfo", so a recreation during a fetch starts the
	 * fetch again.
	 */
	AudioItem							pendingTrackInfoItem;
	/**
	 * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask						trackInfoTask;
	volatile String						lastBadHtml;		// the one stream page which was discovered to cause problems
	/**
	 * True when the resource arrays describe an expandable playlist. Such a playlist comes from
	 * Radio77118_PlaylistManager, is saved in onStop, and may be reloaded or re-expanded in
	 * onRestart.
	 */
	private boolean						playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification. Whichever of
	 * onServiceConnected and refreshPlaylistView first finds both a playlist and a bound service
	 * consumes it, playing track 0 if the service is idle.
	 */
	private boolean						autoPlayPending;
	private boolean						retainingConfiguration;
	protected RecyclerView				recyclerView;
	protected LinearLayoutManager 		layoutManager;
	/**
	 * Null until the menu is built, and also when the playlist cannot be expanded;
	 * showRefreshAction then only records the request in refreshSpinning.
	 */
	private MenuItem					refreshMenuItem;
	/**
	 * True when the refresh action should spin but its menu item did not exist yet.
	 * onCreateOptionsMenu replays it, and it survives recreation as
	 * "StartProgressWhenActionReady".
	 */
	private boolean						refreshSpinning;
	/**
	 * Whether the menu keeps its refresh item. It is set for expandable playlists and saved as
	 * "NeedRefreshAction".
	 */
	private boolean						needRefreshAction;
	boolean								showingTrackInfo;
	private Playlist					playlist;
	private CacheRequest				trackInfoRequest;
	private SeekBar						seekBar;
	private TextView					currentTimeView;
	private TextView					trackTitleView;
	private ImageButton					playButton;
	private ImageButton					pauseButton;
	private ImageButton					stopButton;
	/**
	 * Index handed to StationNames. It is -1 until onCreate replaces it with the default index,
	 * and supplies the station name for share text when no track text exists.
	 */
	int									accentColorSeed					= -1;
	/**
	 * While the write-settings screen or the storage prompt is open, pendingRequestType holds the
	 * ringtone kind 1, 2 or 3 and pendingItemIndex the playlist position. -1 in both means nothing
	 * is pending, and each path that ends the flow resets both to -1.
	 */
	private int							pendingRequestType				= -1;
	private int							pendingItemIndex				= -1;
	private	PlayerType					streamMode						= PlayerType.STREAM;
	/**
	 * Created lazily and reused, so a new message in showToast replaces the text of the toast
	 * already on screen.
	 */
	private Toast						toast							= null;
	/**
	 * Starting values only; applyToolbarTheme overwrites both before any view is coloured.
	 */
	private int							toolbarThemeColor				= -536870913;
	private int							toolbarTintColor				= -536870913;
	/**
	 * audioServiceBound is true between onServiceConnected and onServiceDisconnected or onStop.
	 * bindingRequested is true from a bindService call until onStop, so onStart and playTrack
	 * never bind twice. onStop also unbinds when the connection has not come up yet.
	 */
	private	boolean						audioServiceBound				= false;
	private	boolean						bindingRequested				= false;
	private boolean						ringtoneAllowed					= false;
	private boolean						notificationAllowed				= false;
	private boolean						alarmAllowed					= false;
	private boolean						shareAllowed					= true;
	private boolean						shareAsAction					= true;
	/**
	 * Visibility to apply on the next blinker tick. It is flipped after each tick, so successive
	 * ticks alternate visible and invisible.
	 */
	private boolean						timeBlinkOn						= false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * there and may touch dialogs and views.
	 */
	private final Handler				uiHandler						= new Handler();
	private int							displayRotation					= -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh launch, -1 otherwise. It takes
	 * priority over autoPlayPending and is reset to -1 after one attempt.
	 */
	private int							autoPlayTrack					= -1;

	/**
	 * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
	 * REQUEST_WRITE_SETTINGS_PERMISSION is the activity-result code of the system write-settings
	 * screen, checked in onActivityResult.
	 */
	private static final int	DIALOG_TRACK_INFO					= 2;
	private static final int	DIALOG_GETTING_TRACK_INFO			= 3;
	private static final int	REQUEST_WRITE_SETTINGS_PERMISSION	= 50;

	/**
	 * On connect it stores the service and refreshes the controls. It restarts blinking for a
	 * paused session of this playlist, reconciles the two playlists, and then performs any pending
	 * auto-play.
	 */
	private	ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Radio77118.this.audioService = (AudioService)binder.serviceRef.get();
			Radio77118.this.audioServiceBound = true;
			// Runs before the playlist hand-over below, so it only acts if the service is already
			// on a playlist that isSameAs ours.
			Radio77118.this.syncPlaybackUi();

			if (Radio77118.this.audioService != null &&
					Radio77118.this.isPlayingThisPlaylist() &&
					Radio77118.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				Radio77118.this.startBlinking();
			}

			if (Radio77118.this.playlist != null &&
					Radio77118.this.audioService != null)
			{
				Playlist playlist = Radio77118.this.audioService.getPlaylist();

				// A service with a null or empty playlist falls to the else branch and receives
				// ours. A non-empty playlist that isSameAs ours replaces our field, so the
				// activity, the adapter and the service share one object and its current index.
				if (playlist != null && playlist.size() != 0)
				{
					if (Radio77118.this.playlist.isSameAs(playlist))
					{
						Radio77118.this.playlist = playlist;
						Radio77118.this.audioService.playerType = 3;
						Radio77118.this.audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)Radio77118.this.recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}
				else
				{
					// the service has no playlist yet, give it ours
					Radio77118.this.audioService.setPlaylist(Radio77118.this.playlist);
					Radio77118.this.audioService.playerType = 3;
					Radio77118.this.audioService.setAutoPlay(false);
				}

				// Auto-play fires only when the service is stopped, or is paused on some other
				// playlist. A paused session of this same playlist is left for the user to resume.
				boolean inValidPlaylist = Radio77118.this.playlist.isSameAs(Radio77118.this.audioService.getPlaylist());

				// An explicit track takes priority over autoPlayPending, and both are cleared
				// whether or not playback started, so auto-play is tried once. Example: launched
				// with AutoPlayTrack 4 while the service is stopped, playTrack(4) runs and
				// autoPlayTrack returns to -1.
				if (Radio77118.this.autoPlayTrack >= 0)
				{
					if (Radio77118.this.audioService.isStopped() ||
							(Radio77118.this.audioService.isPaused() && !inValidPlaylist))
						Radio77118.this.playTrack(Radio77118.this.autoPlayTrack);
					Radio77118.this.autoPlayTrack = -1;
					Radio77118.this.autoPlayPending = false;
					return;
				}

				if (Radio77118.this.autoPlayPending)
				{
					if (Radio77118.this.audioService.isStopped() ||
							(Radio77118.this.audioService.isPaused() && !inValidPlaylist))
						Radio77118.this.playTrack(0);
					Radio77118.this.autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio77118.this.audioServiceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service, makes "audio_cache.dat" its current file and queues
	 * a merge with "Radio77118_cache.dat". On disconnect it also drops trackInfoRequest.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Radio77118.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
			Radio77118.this.cacheBound = true;

			Radio77118.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio77118.this.audioCacheService.queueMerge("Radio77118_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio77118.this.cacheBound = false;
			Radio77118.this.trackInfoRequest = null;
		}
	};

	// blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		// Each tick applies timeBlinkOn and then flips it. stopBlinking forces the view visible
		// again, so stopping between ticks never leaves the time hidden.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				int visibility;
				
				if (timeBlinkOn)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;

				currentTimeView.setVisibility(visibility);
				
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself after 1000 ms only while the service reports
	 * playing, so the loop ends on its own at pause or stop. It posts on the seek bar when there
	 * is one, else on the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int currentPosition = -1;

				if (seekBar != null)
				{
					currentPosition = audioService.getPosition();
					
					// A position of -1 means the service has none; the text then falls back to
					// "0:00".
					if (currentPosition != -1)
					{
						// update the seek bar
						seekBar.setProgress(currentPosition);
						
						// update the current time text
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// if the track is still playing, tell the handler to call us again after 1 second.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					currentPosition = audioService.getPosition();
					
					if (currentPosition != -1)
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					else
						setCurrentTimeText("0:00");

					// if the track is still playing, tell the handler to call us again after 1 second.
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds the share text for one item. With a title, the text is the title plus the non-empty
	 * album, artist and original artist in parentheses, comma separated, e.g. "Song (Album,
	 * Artist)". A shareable URI is added after a space. Without a title only the URI is used. A
	 * null item, or one with neither title nor URI, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		
		if (item != null)
		{
			text = item.title;
			
			if (text != null && text.length() > 0)
			{
		        String album = item.album;
		        String artist = item.artist;
		        // The third bracketed value comes from item.year.
		        String originalArtist = item.year;
		        boolean hasAlbum = false;
		        boolean hasArtist = false;
		        boolean hasOriginalArtist = false;
		        
		        if (album != null && album.length() > 0)
		        	hasAlbum = true;
		        
		        if (artist != null && artist.length() > 0)
		        	hasArtist = true;
		        
		        if (originalArtist != null && originalArtist.length() > 0)
		        	hasOriginalArtist = true;
		        
		        // Only the non-empty parts are joined with ", ". Example: title "Song", album "",
		        // artist "Band" and year "1977" give "Song (Band, 1977)". With all three empty the
		        // text stays "Song".
		        if (hasAlbum || hasArtist || hasOriginalArtist)
		        {
		        	text += " (";
		        	
		        	if (hasAlbum)
		        	{
		        		text += album;
		        		
		        		if (hasArtist)
		        		{
		        			text += ", ";
		        			text += artist;
		        		}
		        		
		        		if (hasOriginalArtist)
		        		{
		        			text += ", ";
		        			text += originalArtist;
		        		}
		        	}
		        	else if (hasArtist)
		        	{
		        		text += artist;
		        		
		        		if (hasOriginalArtist)
		        		{
		        			text += ", ";
		        			text += originalArtist;
		        		}
		        	}
		        	else if (hasOriginalArtist)
		        	{
		        		text += originalArtist;
		        	}
		        	
		        	text += ")";
		        }
		        
		        // Remote items get their uri appended after a space; local items never do.
		        if (item.isRemote())
		        {
		        	if (text.length() > 0)
		        		text += " ";
		        	
		        	text += item.uri;
		        }
			}
			else
			{
				// Without a title, the uri is used whether or not the item is remote. A missing
				// uri leaves the text empty.
				text = "";
				String src = item.uri;

				if (src != null && src.length() > 0)
					text = item.uri;
			}
		}

		// Only non-empty text is wrapped in the listening_to format. Both share paths turn the
		// empty result into a station-name fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * which is 1 for ringtone, 2 for notification and 3 for alarm, the same numbers as the
	 * context-menu groups. index is the playlist position. Both are parked in pendingRequestType
	 * and pendingItemIndex because the storage grant arrives later in onRequestPermissionsResult.
	 * That method uses which as its request code and pendingItemIndex as the index.
	 */
	private void requestRingtonePermission(int which, int index)
	{
		pendingRequestType = which;
		pendingItemIndex = index;
		
	    // The system is asked only when the storage permission is missing. If it is already
	    // granted, the change is applied at once in the else branch.
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {

	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	            // When a rationale is due, the request waits behind a confirm dialog. The negative
	            // button and cancel both abandon the flow and clear the pending pair.
	            final String message = getString(R.string.file_save_permission_request);
	            
	            DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
	                @Override
	                public final void onClick(DialogInterface dialog, int which)
	                {
	                	// Here which is the pressed dialog button and hides the ringtone kind.
	                	// That is why the request code is read back from pendingRequestType.
	                	switch (which)
	                	{
		                	case DialogInterface.BUTTON_POSITIVE:
		                	{
			                	// onRequestPermissionsResult() will later be called with the requestCode
			                	// we specify here to tell us what we were doing when we asked for permission.
		                        ActivityCompat.requestPermissions(Radio77118.this, 
		                        			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
		                        			pendingRequestType);
		                		break;
		                	}
		                	   
		                	case DialogInterface.BUTTON_NEGATIVE:
		                	default:
		                	{
		                		// we are unable to proceed
		                		pendingRequestType = -1;
		                		pendingItemIndex = -1;
		                		break;
		                	}
	                	}
	                }
	            };

	            DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener()
	            {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
	            };
	            
	            this.showConfirmDialog(message, onclick, oncancel);
	        }
	        else
	        {
		        // no explanation needed--we can request the permission.
		        ActivityCompat.requestPermissions(this, 
	        			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
	        			which);
	            
	            // onRequestPermissionsResult will later handle the user's response
	        }
	    }
	    else
	    {
	    	// we already have permission
	    	switch (which)
	    	{
		    	// Kinds map to RingtoneManager types: 1 is the ringtone, 2 the notification sound
		    	// and 3 the alarm. Any other value does nothing, and the pending pair is cleared
		    	// because no permission callback will follow.
		    	case 1:
		    		this.setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;

		    	case 2:
		    		this.setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

		    	case 3:
		    		this.setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
	    	}
	    	
    		pendingRequestType = -1;
    		pendingItemIndex = -1;
	    }
	}

	/**
	 * Asks the playlist manager service to load "Radio77118_playlist.json", passing maxAge in
	 * milliseconds. Callers pass 0, or 86400000, which is one day. The outcome comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter falls back
	 * to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77118.PlaylistManager.action.LOAD", null, 
				this, Radio77118_PlaylistManager.class);
		
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77118_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		this.startService(intent);
	}
	
	/**
	 * Called from onPrepareDialog and from the info task listeners. It clears the task and the
	 * pending item at once, so a recreation from here on does not restart the fetch. The dialog
	 * work is then posted to uiHandler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata tm)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					String shoutcast = "";
					
					// removeDialog discards the managed progress dialog entirely, so it is neither
					// left on screen nor restored with the activity state.
					Radio77118.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// empty() is compared by reference, so only that instance and null count as no
					// metadata. Example: song title "Live Set" gives the item title, two line
					// separators, then "Live Set".
					if (tm != null && tm != TrackMetadata.empty())
					{
						String eol = System.getProperty("line.separator");
						String title = null;
						
						if (tm.getSongTitle().length() > 0)
							title = item.title + eol + eol + tm.getSongTitle();
						else
							title = item.title;
						
						int ready = tm.status;
						
						// Any non-zero status value counts as online.
						shoutcast = getString(ready != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
						shoutcast += getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners) + eol;
						shoutcast += getString(R.string.metadata_peak_listeners, tm.peakListeners) + eol;
						shoutcast += getString(R.string.metadata_max_listeners, tm.maxListeners) + eol;
						shoutcast += getString(R.string.metadata_bitrate, tm.bitrate);
						
						Radio77118.this.trackInfoTitle = title;
					}
					else
					{
						Radio77118.this.trackInfoTitle = item.title;
					}

					Radio77118.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blanked here, so only the title, stream
					// status and description sections can appear.
					Radio77118.this.trackInfoArtist = "";
					Radio77118.this.trackInfoAlbum = "";
					Radio77118.this.trackInfoYear = "";
					Radio77118.this.trackInfoDescription = item.description;
					Radio77118.this.trackInfoScrollY = 0;
					Radio77118.this.showingTrackInfo = true;

					Radio77118.this.showDialog(DIALOG_TRACK_INFO);
	
					// A live stream that produced no metadata is remembered in lastBadHtml. The
					// next info request for the same uri skips the network fetch and shows the
					// item without status.
					if (item.type.isLiveStream() &&
							(tm == null || tm == TrackMetadata.empty()) &&
							Radio77118.this.isNewBadHtml(item.uri))
						Radio77118.this.lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Writes the mode to our playlist, to the service's playlist (which may be the same object),
	 * and to "PLAYLIST_MODE", the key getPlaylistMode reads first. commit writes synchronously. A
	 * null or empty message, as passed by the options menu, shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = playlistMode;
		
		Playlist servicePlaylist = null;
		
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = playlistMode;
		
		SharedPreferences prefs = getAudioPreferences();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Routes the mode through the service's setRepeatMode, then to our playlist and to the
	 * "REPEAT_MODE" key. Unlike setShuffleMode, it does not touch the service's playlist object
	 * directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;
		
		SharedPreferences prefs = getAudioPreferences();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one listener, so that listener must switch on the button. Back or
	 * touch-outside goes to cancelListener instead, which is why callers clear their pending state
	 * in both.
	 */
	private void showConfirmDialog(String message,
				DialogInterface.OnClickListener listener, 
				DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
	
	/**
	 * At most one of play and pause is visible; pause shows only while the service is playing this
	 * playlist. The buttons are looked up lazily because they live in the stub inflated in
	 * onCreate.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = (playing && isPlayingThisPlaylist());
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise it is true
	 * only if the path the service reports for the name exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri other than the one held in lastBadHtml; null gives false. Only one
	 * uri is remembered, so a second failing stream replaces the first.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean newHtml = false;
		
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
				newHtml = true;
		}
		
		return newHtml;
	}

	/**
	 * Reached only on API 23 and later, since canWriteSettings is true below that. The positive
	 * button opens the system write-settings screen for this app's package. The answer returns in
	 * onActivityResult, which re-checks access and continues with requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(final int which, final int index)
	{
		pendingRequestType = which;
		pendingItemIndex = index;

		final String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				// Here which is the dialog button; the ringtone kind stays in pendingRequestType
				// for onActivityResult.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// must send user to a settings page to make this change
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
						Radio77118.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);

						break;
					}

					default:
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				}
			}
		};

		DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};

		this.showConfirmDialog(message, onclick, oncancel);
	}

	// keeps the service's playlist in step with a freshly loaded one
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's list has equal content, no index is remapped. If it holds a different
		// playlist, the method returns without handing newPlaylist over, so the running session
		// keeps its own list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// playing this playlist, keep track of the current audio item
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's own index is trusted only if it points at the item the service
					// reports as current. Otherwise that item is looked up in newPlaylist, first
					// with indexOf and then by uri. Example: service index 3 holding the current
					// item keeps 3; if the item is instead found at 5 in newPlaylist, 5 is used.
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem newItem = audioService.getCurrentItem();

						if (newItem != null)
						{
							index = newPlaylist.indexOf(newItem);
							
							if (index == -1)
								index = newPlaylist.indexOfUri(newItem.uri);
						}
						else
							index = -1;
					}
					
					// A not-found index leaves newPlaylist's own current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// make sure the service gets updated with the current state.
				newPlaylist.playbackState = audioService.getState();
			}
			
			// Also reached when the service had no playlist; newPlaylist is then handed over as is.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are dropped. Otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * A themeColor of -1 means derive the colour from the primary colour of the toolbar_theme
	 * attribute; if that attribute does not resolve, the previous colour stays. The tint starts as
	 * that colour and becomes the themed accent colour when the attribute resolves. Play, pause,
	 * stop, title and time are drawn in toolbarThemeColor.
	 */
	private void applyToolbarTheme(int themeColor)
	{
		if (themeColor == -1)
		{
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (attr != 0)
			{
				int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
				this.toolbarThemeColor = color;
			}
		}
		else
			this.toolbarThemeColor = themeColor;
		
		this.toolbarTintColor = this.toolbarThemeColor;
		
		int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if (attr != 0)
			this.toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.toolbarThemeColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		
		if (play != null)
			play.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		
		if (pause != null)
			pause.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		
		TextView title = (TextView)findViewById(R.id.track_title);
		
		if (title != null)
			title.setTextColor(this.toolbarThemeColor);
		
		TextView time = (TextView)findViewById(R.id.time_current);
		
		if (time != null)
			time.setTextColor(this.toolbarThemeColor);
		
		ImageView stop = (ImageView)findViewById(R.id.stop);
		
		if (stop != null)
			stop.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * which must be a RingtoneManager type. Checks run in order: external storage mounted,
	 * playlist present, valid index with an item, not a live stream, and for TYPE_RINGTONE a phone
	 * radio. Each failure shows its own long toast. Success starts SetRingtoneService with the
	 * item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int index, int which)
	{
		if (isExternalStorageMounted())
		{
	    	if (playlist != null)
	        {
	    		AudioItem item = null;
	    		
	    		// get the AudioItem for the requested index
	    		if (playlist.isValidIndex(index))
	    			item = playlist.getItem(index);
	    		
	        	if (item != null)
	        	{
	        		// if it's a live stream, we can't permit it.
	    	    	if (item.type.isLiveStream())
	        		{
	        			Toast.makeText(this, 
	        						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)), 
	        						Toast.LENGTH_LONG).show();
	        		}
	        		else
	        		{
	        			// Notification and alarm sounds are allowed without a phone radio; only
	        			// the ringtone needs one.
	        			if (hasCellularRadio() || which != RingtoneManager.TYPE_RINGTONE)
	        			{
		        			// is not a live stream, fire off the service to download it
		        			// and set it as requested.
		        			Intent intent = new Intent(this, SetRingtoneService.class);
	
		        			intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
		        			intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		        			intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", which);
	
		        			startService(intent);
	        			}
	        			else
	        			{
	    	    	    	Toast.makeText(this, 
	    							R.string.unable_to_set_ringtone_on_wifi, 
	    							Toast.LENGTH_LONG).show();
	        			}
	        		}
	        	}
	        	else
	        	{
	        		Toast.makeText(this, 
	        						R.string.error_could_not_get_selected_item, 
	        						Toast.LENGTH_LONG).show();
	        	}
	        }
	        else
	        {
	        	Toast.makeText(this, 
	        					R.string.error_no_playlist,
	        					Toast.LENGTH_LONG).show();
	        }
		}
		else
		{
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * Sets the index on our playlist, then takes the item from the adapter, so without an adapter
	 * or item nothing is sent. The service receives our playlist before the play intent that
	 * carries TRACK_INDEX.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		
		if (adapter != null)
			item = adapter.getItem(index);
		
		if (item != null && audioService != null)
		{
			// make sure the audio service has the correct playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this, audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			
			startService(intent);
			// Clearing the cached title view makes the next syncPlaybackUi look it up again and
			// refresh the title, since syncPlaybackUi sets the title only when this reference is
			// null.
			trackTitleView = null;

			// When not yet bound it binds and returns, and onServiceConnected refreshes the
			// controls instead.
			if (!audioServiceBound)
			{
				bindingRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			syncPlaybackUi();
		}
	}
	
	/**
	 * statusText is stored before the view lookup, so the title survives in saved state even while
	 * the controls are missing.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Gives the display name used in the storage and live-stream toasts. Any value other than the
	 * three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int which)
	{
		String name = "";
		
		switch (which)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
			}
		}
		
		return name;
	}
	
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist shell named "Radio77118/radio_playlist_20", with the stored shuffle
	 * mode and repeat OFF, in the manager's shared slot before starting EXPAND. The intent carries
	 * the resource ids of four parallel arrays and asks for a save after expanding. The refresh
	 * action spins until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77118.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio77118_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

		pe.name = "Radio77118/radio_playlist_20";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = this.getClass().getName();

		Radio77118_PlaylistManager.setSharedPlaylist(pe.build());
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77118_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77118_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77118_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77118_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77118_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on first use with this activity as its three listeners, or hands it the
	 * current playlist, then restores the saved scroll position. Only the auto-play part below
	 * needs both a playlist and a bound service.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter =
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77118);
			
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (pa != null)
				pa.setPlaylist(playlist);
		}

		restoreListPosition();
		
		if (playlist != null && audioService != null)
		{
			// Uses the same rule as onServiceConnected: only a stopped service, or one paused on
			// another playlist, is started. The explicit-track case clears both flags.
			// autoPlayPending is cleared when its own case runs. With neither set, the method
			// returns and leaves the flags as they are.
			if (autoPlayTrack >= 0)
			{
				boolean inValidPlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !inValidPlaylist))
				{
					// auto-start
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;	// reset
			}
			else if (autoPlayPending)
			{
				boolean inValidPlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !inValidPlaylist))
				{
					// auto-start
					playTrack(0);
				}
			}
			else
				return;
			
			autoPlayPending = false;
		}
	}
	
	/**
	 * Uses a fixed file name, unlike getPreferences used for the list position, so the stored
	 * modes do not depend on the activity class name.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", 
											Context.MODE_PRIVATE);
	}
	
	/**
	 * A stored name takes priority, then our playlist's mode, then the service's, then SEQUENTIAL.
	 * A stored name matching no ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		
		if (prefs != null)
		{
			String stored = prefs.getString("PLAYLIST_MODE", null);
			
			if (stored != null)
				mode = Playlist.ShuffleMode.valueOf(stored);
		}
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * Scrolls to the "listIndex" written by saveListPosition, or to 0 when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state name and current index. Nothing is written before the layout manager exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * Forces the time back to visible, since the blinker may have stopped on an invisible tick.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gates the broadcast handling, syncPlaybackUi, the pause button and the previous/next
	 * routing. It is true only when the service is present and its playlist isSameAs ours.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

    /**
     * Before API 23 there is no runtime write-settings check, so this reports true and the
     * settings screen is never needed.
     */
    private boolean canWriteSettings()
    {
    	boolean result = true;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		result = Settings.System.canWrite(this);
    	
    	return result;
    }

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private boolean hasCellularRadio()
	{
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        // Only an explicit PHONE_TYPE_NONE counts as having no radio; a missing TelephonyManager
        // does not.
        if (telephonyManager != null)
        	if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        		return false;
        
        return true;	// assume we have a cellular radio, it's the most likely scenario
	}
	
	private static boolean isExternalStorageMounted()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage
		// fails this test.
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	/**
	 * With the menu built, it expands the refresh item's action view at once and clears
	 * refreshSpinning. Before that, it only sets refreshSpinning for onCreateOptionsMenu to
	 * replay.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}
	
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		refreshSpinning = false;
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

    /**
     * Acts only while the service is on this playlist. The title is set only when trackTitleView
     * is null, which is the case after onStop or playTrack cleared it; later titles arrive through
     * NOW_PLAYING_TEXT_CHANGED. While playing, it starts the one-second progressUpdater loop.
     */
    private void syncPlaybackUi()
    {
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					this.setTrackTitle(audioService.getNowPlayingText());

				int currentPosition = audioService.getPosition();
				String time = null;
				
				if (currentPosition != -1)
					time = TimeFormatter.format(currentPosition);
				else
					time = "0:00";
				
				this.setCurrentTimeText(time);
				
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// not playing
				this.setCurrentTimeText("0:00");
			}
			
			boolean playing = audioService.isPlaying();
			this.updatePlayPauseButtons(playing);
		}
    }

	/**
	 * The playlist goes into the manager's shared slot before the SAVE intent, because only the
	 * file name travels in the intent.
	 */
	private void savePlaylistToDisk()
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77118.PlaylistManager.action.SAVE",
									null, this, Radio77118_PlaylistManager.class);
		
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77118_playlist.json");

		// share the current playlist with the PlaylistManager
		Radio77118_PlaylistManager.setSharedPlaylist(this.playlist);
		this.startService(intent);
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; any other row starts that track.
		if (position >= 0)
		{
			playTrack(position);
			
			final String id = getAnalyticsEventName();
			final String title = getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		// The item id is the playlist position, and onContextItemSelected reads both back. The
		// ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneAllowed && hasCellularRadio())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			
			if (notificationAllowed)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			
			if (alarmAllowed)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio77118_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Back from the write-settings screen, the result code is ignored and access is checked again.
	 * If access is granted and a pair is pending, the flow continues to the storage permission;
	 * otherwise the pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				if (this.canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingItemIndex != -1)
						this.requestRingtonePermission(pendingRequestType, pendingItemIndex);
				}
				else
				{
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				
				break;
			}
			
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) 
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				// play button
				if (audioService != null)
				{
					// make sure the audio service has the correct playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
										null,
										this, audioService.getClass());
					// Play resumes our playlist's current index, or 0 without a playlist. Our
					// playlist is handed to the service first, so play also takes over from
					// another playlist.
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					String eventName = getAnalyticsEventName();
					String title = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// pause button
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				// stop button
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// prev-track button
				if (this.isPlayingThisPlaylist())
				{
					// While the service plays this playlist, it performs previous itself.
					// Otherwise only our selection moves and the list is redrawn, without starting
					// playback. Next below follows the same rule.
					Intent intent = new Intent(audioService.getPreviousAction(),
										null, this, audioService.getClass());
					
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();	// selection has changed
				}
				else
				{
					Toast.makeText(this, 
									R.string.error_no_playlist, 
									Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// next-track button
				if (this.isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
										null, this, audioService.getClass());
					
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();	// selection has changed
				}
				else
				{
					Toast.makeText(this, 
									R.string.error_no_playlist, 
									Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles from the stored mode, so any mode other than SEQUENTIAL turns shuffle
				// off.
				Playlist.ShuffleMode mode = getPlaylistMode();
				
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// cycles off -> one track -> all tracks -> off
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				// A missing playlist or a null repeat mode counts as OFF, so the first press gives
				// ONE_TRACK.
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The item id carries the playlist index and the group id the action; an id of -1 goes
	 * straight to the superclass. Groups 11 to 19 build at most one service intent, which is sent
	 * once after the inner switch. Unknown groups return the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean handled = true;
		final int itemId = item.getItemId();
		
		if (itemId != -1)
		{
			final int index = itemId;

			switch (item.getGroupId())	// item id is index
			{
				case 1:
				{
					if (ringtoneAllowed)
					{
						// With write-settings access, the storage permission is requested next.
						// Without it the settings screen comes first, and onActivityResult resumes
						// the chain.
						if (this.canWriteSettings())
							requestRingtonePermission(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					
					break;
				}
				
				case 2:
				{
					if (notificationAllowed)
					{
						if (this.canWriteSettings())
							requestRingtonePermission(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}

					break;
				}
				
				case 3:
				{
					if (alarmAllowed)
					{
						if (this.canWriteSettings())
							requestRingtonePermission(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					
					break;
				}
				
				case 4:
				{
					if (shareAllowed)
					{
						Intent share = null;
						int errorMessage = -1;
						
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							
							if (audioItem != null)
							{
								// create the Intent
								String text = buildNowPlayingText(audioItem);
								
								// An item with neither title nor uri falls back to the
								// listening_to text with the station name from accentColorSeed.
								if (text.length() == 0)
									text = getString(R.string.listening_to, StationNames.getName(this, accentColorSeed));
								
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								errorMessage = R.string.error_could_not_get_selected_item;
						}
						else
							errorMessage = R.string.error_no_playlist;
						
						if (share != null)
							startActivity(share);
						else if (errorMessage != -1)
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					
					break;
				}
				
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							// The fetch itself starts in onPrepareDialog, which reads this field
							// when the progress dialog is shown.
							pendingTrackInfoItem = audioItem;
							Radio77118.this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
					break;
				}
				
				default:
				{
					Intent intent = null;
					
					switch (item.getGroupId())
					{
						// cache option
						case 11:
						{
							if (this.playlist != null)
							{
								AudioItem audioItem = this.playlist.getItem(index);
								
								if (audioItem != null &&
									audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream())
								{
									// need to chain the play intent
									int requestCode = RequestCodes.next();
									Playlist playlist = this.playlist;
									String title = audioItem.title;
									Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, 
											this, AudioService.class);
									
									playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
									playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
									
									if (playlist != null)
										playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
															playlist.id);
									
									playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
														Radio77118_PlaylistManager.getActionPrefix());
										
									if (title != null && !title.isEmpty())
										playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
									
									Intent loadPlaylistIntent =
										Radio77118_PlaylistManager.createLoadIntent(this, "Radio77118_playlist.json");
									
									// the playlist is too big to pass along, so pass an Intent that loads it
									playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", 
														PendingIntent.getService(this, 
																				RequestCodes.next(), 
																				loadPlaylistIntent, 0));
									
									// Each PendingIntent gets its own request code. With flag 0,
									// an intent matching an existing one's action, component and
									// request code returns that earlier PendingIntent with its old
									// extras, so distinct codes keep this item's extras.
									PendingIntent playPending = PendingIntent.getService(this, 
																			requestCode, 
																			playIntent, 0);
									
									if (playPending != null)
									{
										// A bound cache service gets playPending directly. When
										// unbound, the same PendingIntent travels as the
										// AUTOPLAY_INTENT extra of a DOWNLOAD request.
										if (this.audioCacheService != null)
										{
											this.audioCacheService.download(audioItem.uri, false, true, playPending);
										}
										else
										{
											// not bound to the service, send it an Intent instead
											Intent serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
																				null, this.getApplicationContext(), AudioCacheService.class);
											
											serviceIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
											serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
											serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playPending);
											this.startService(serviceIntent);
										}

										getAnalyticsEventName();
										getActivityTitleForAnalytics();
									}
									else
										Toast.makeText(Radio77118.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
							
							break;
						}
						
						case 12:
						{
							// deferred cache option
							if (this.playlist != null)
							{
								AudioItem audioItem = this.playlist.getItem(index);

								if (audioItem != null &&
									audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream())
								{
									// A deferred download is queued directly when the cache
									// service is bound; otherwise a DOWNLOAD intent with AUTOPLAY
									// false is sent after the switch.
									if (this.audioCacheService == null)
									{
										// not bound to the service, send it an Intent instead
										intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
															null, this.getApplicationContext(), AudioCacheService.class);
										
										intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
									}
									else
										this.audioCacheService.queueDownload(audioItem.uri);
								}
							}
							
							break;
						}

						case 13:
						{
							// cancel cache option
							if (this.playlist != null && this.audioCacheService != null)
							{
								AudioItem audioItem = this.playlist.getItem(index);

								if (audioItem != null)
									this.audioCacheService.cancelDownload(audioItem.uri);
							}
							
							break;
						}

						// play option
						case 14:
						case 15:
						{
							Radio77118.this.playTrack(index);

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							break;
						}
						
						// pause
						case 16:
						{
							// Pause applies only when the service is on this playlist and the row
							// is its current index; otherwise no intent is built. Stop below uses
							// the same test.
							boolean playThisPlaylist = false;

							if (audioService != null && this.playlist != null)
							{
								if (this.playlist.isSameAs(audioService.getPlaylist()))
									if (this.playlist.isCurrentIndex(index))
										playThisPlaylist = true;
							}

							if (playThisPlaylist)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getPauseAction(),
										null,
										Radio77118.this, audioService.getClass());
							}
							
							break;
						}
						
						// stop
						case 17:
						{
							boolean playThisPlaylist = false;

							if (audioService != null && this.playlist != null)
							{
								if (this.playlist.isSameAs(audioService.getPlaylist()))
									if (this.playlist.isCurrentIndex(index))
										playThisPlaylist = true;
							}

							if (playThisPlaylist)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getStopAction(),
										null,
										Radio77118.this, audioService.getClass());
							}
							
							break;
						}
						
						// stop and reset progress
						case 18:
						{
							boolean playThisPlaylist = false;
							boolean changedPlaylistState = false;

							// The service is stopped directly only for the current row of this
							// playlist. In both branches the row's cached progress is reset to 0
							// when the cache service is bound, and the list is redrawn if anything
							// changed.
							if (audioService != null && this.playlist != null)
							{
								if (this.playlist.isSameAs(audioService.getPlaylist()))
									if (this.playlist.isCurrentIndex(index))
										playThisPlaylist = true;
								
								if (playThisPlaylist)
								{
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									
									audioService.stopPlayback();
									
									if (audioCacheService != null)
										audioCacheService.setProgress(this.playlist.getUri(index), 0);
									
									changedPlaylistState = true;
								}
								else if (audioCacheService != null)
								{
									audioCacheService.setProgress(this.playlist.getUri(index), 0);
									changedPlaylistState = true;
								}
								
								if (changedPlaylistState)
								{
									// if any playlist state has changed, update the UI
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
							}
							
							break;
						}
						
						// delete option
						case 19:
						{
							if (this.playlist != null)
							{
								AudioItem audioItem = this.playlist.getItem(index);

								if (audioItem != null)
								{
									// Deletion goes to the bound cache service, or as a DELETE
									// intent sent after the switch.
									if (this.audioCacheService == null)
									{
										// not bound to the service, send it an Intent instead
										intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
														null, this.getApplicationContext(), 
														AudioCacheService.class);
										
										intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
									}
									else
										this.audioCacheService.deleteCached(audioItem.uri);
								}
							}
							
							break;
						}
						
						default:
						{
							return super.onContextItemSelected(item);
						}
					}
					
					// Only groups 12, 16, 17 and 19 can leave an intent here; group 11 starts its
					// own intent.
					if (intent != null)
					{
						startService(intent);
					}
				}
			}
		}
		else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}
	
	/**
	 * Order matters: the controls stub is inflated before the play, pause and stop buttons are
	 * looked up. The list and its layout manager also exist before any playlist is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		Intent intent = null;

		this.setToolbarTitle(R.string.Radio77118_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated view keeps the id it has in its own layout.
			viewStub.setInflatedId(View.NO_ID);
			
			View inflated = null;
			inflated = viewStub.inflate();
			
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// The layout must provide R.id.recycler; the result is used without a null check.
		recyclerView	= (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColorSeed == -1)
			accentColorSeed =  StationNames.getDefaultIndex(this);

		boolean gettingTrackInfo = false;

		// Restores the track-info and title state. A pending item, or an info dialog that was
		// showing, marks gettingTrackInfo, which forces a zero-age playlist load below.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingTrackInfoItem != null)
				gettingTrackInfo = true;
			
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				this.setTrackTitle(statusText);
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;

		intent = this.getIntent();
		
		if (intent != null)
		{
			// Auto-play extras count only on a fresh launch, so a recreation sees -1 and
			// autoPlayPending false. A launch from the notification never auto-plays track 0.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// While the manager is already loading or expanding, the activity waits for its broadcast
		// instead of starting another request.
		boolean loading = Radio77118_PlaylistManager.isLoadingOrExpanding(this);
		
		if (!loading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77118_track_types, R.array.Radio77118_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// if the track info was displayed, usually it means that the user rotated the
				// screen.  In this case we want to reload the data immediately.
				long age = 0;
				
				// Example: recreated with the info dialog up, the age is 0; otherwise 86400000 ms,
				// one day, is allowed.
				if (!this.showingTrackInfo && !gettingTrackInfo)
					age = 86400000;
				
				this.startPlaylistLoad(age);
			}
			else
			{
				// the playlist is loaded from the resources
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

				pe.name = "Radio77118/radio_playlist_20";
				pe = pe.addTracks(this, R.array.Radio77118_track_files, R.array.Radio77118_track_titles, 
								R.array.Radio77118_track_descriptions, R.array.Radio77118_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = this.getPlaylistMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.ownerClassName = this.getClass().getName();
				// The resource playlist is shown at once. Its auto-play waits for
				// onServiceConnected, because audioService is still null on a new instance.
				playlist = pe.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh launch; after recreation the saved
			// values stand.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77118_track_types, R.array.Radio77118_track_files);

			if (Radio77118_PlaylistManager.isExpanding(this))
				this.showRefreshAction();
		}

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		
		// Records the display rotation at creation in displayRotation.
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}
		
		// -1 derives the colours from the theme until onToolbarSwatchReady supplies a swatch.
		this.applyToolbarTheme(-1);
	}
	
	/**
	 * Builds the two managed dialogs. Their content is filled in onPrepareDialog, which runs on
	 * every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
										.setTitle(R.string.track_info_dialog_title)
							            .setView(trackInfoView)
							            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							                @Override
							                public final void onClick(DialogInterface dialog, int which) {
								                	// Both OK and cancel clear showingTrackInfo, so
								                	// onPrepareDialog, onSaveInstanceState and the
								                	// playlist age choice in onCreate treat the dialog
								                	// as closed.
								                	showingTrackInfo = false;
							                }
							            })
							        	.setOnCancelListener(new DialogInterface.OnCancelListener()
							        	{
											@Override
											public final void onCancel(DialogInterface dialog)
											{
								                showingTrackInfo = false;
											}
							        	})
							            .create();
				
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progress = new ProgressDialog(Radio77118.this);
				dialog = progress;
				progress.setMessage(Radio77118.this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
                        // Cancelling cancels and removes the dialog only when a task is running;
                        // otherwise the dialog just closes.
                        if (Radio77118.this.trackInfoTask != null)
                        {
							Radio77118.this.trackInfoTask.cancel(true);
                        	Radio77118.this.trackInfoTask = null;
                            pendingTrackInfoItem = null;
							Radio77118.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
					}
				});
				
			    break;
			}
			
		    default:
		    {
		        dialog = super.onCreateDialog(id);
		    }
		}
		
		return dialog;
	}

	/**
	 * With shareAsAction set, share is pinned as an always-shown action with its icon; otherwise
	 * it is removed. The refresh item is kept only when needRefreshAction is set, and a spin
	 * requested earlier is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem share = null;

		if (shareAsAction)
		{
			share = menu.findItem(R.id.share);

			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					if (share != null)
					{
				        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						share.setIcon(R.drawable.ic_share_black_24dp);
					}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
				this.showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}
		
		boolean result = super.onCreateOptionsMenu(mi, menu, false);
		
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}
	
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Repeat choices need a playlist to count as handled. Shuffle choices leave handled false,
		// so the superclass also receives them.
		switch (item.getItemId())
		{
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
											null,
											Radio77118.this, audioService.getClass());

					Radio77118.this.startService(intent);
				}

				handled = true;
				break;
			}
			
			case R.id.share:
			{
				// default string is ""
				String text = "";
				
				// Share prefers the service's now-playing text unless it is the no_track
				// placeholder, and adds the uri for remote items. With no track it uses the
				// playlist's current item, and with nothing at all the station name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
				
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						
						text += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					
					if (index != -1)
						text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, accentColorSeed));
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(intent);
				handled = true;
				
				break;
			}
			
			case R.id.refresh:
			{
				// The scroll position is saved first, so refreshPlaylistView can restore it when
				// the expanded playlist arrives.
				this.saveListPosition();
				this.expandPlaylist();
				handled = true;

				String id = getAnalyticsEventName();
				String title = getActivityTitleForAnalytics();
				break;
			}
		}
		
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The list position and playback state are saved on every pause.
		this.saveListPosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Filled only while showingTrackInfo is set. Each of the five sections below is
				// shown when its text is non-empty, and hidden with its heading and divider when
				// the text is null or empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					// A null or empty title shows the track_has_no_title text.
					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null)
							{
								// restore the scroll position once the view is laid out
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Starts the fetch for pendingTrackInfoItem. Live streams use ShoutcastInfoTask
				// unless their uri already failed. Assets are read through an opened
				// AssetFileDescriptor, and all other items use StreamInfoTask.
				final AudioItem item = pendingTrackInfoItem;
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
	                    if (this.isNewBadHtml(item.uri))
	                    {
	                        pendingTrackInfoItem = item;
	                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
	                        {
	                        	@Override
	                        	public final void onTrackInfo(TrackMetadata result)
	                        	{
	                        		// A null or non-TrackMetadata result becomes empty(), which
	                        		// showTrackInfo treats as no metadata.
	                        		Radio77118.this.showTrackInfo(item,
	                        				result instanceof TrackMetadata ? (TrackMetadata)result : TrackMetadata.empty());
	                        	}
	                        };
	                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
	                        trackInfoTask = streamTask;
	                        streamTask.execute(new String[] { item.uri });
	                    }
	                    else // load failed already
	                    	this.showTrackInfo(item, TrackMetadata.empty());

	                    break;
					}

					pendingTrackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public final void onTrackInfo(TrackMetadata result)
						{
							// The original item is shown, and no stream metadata.
							Radio77118.this.showTrackInfo(item, null);
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							
							// Example: folder "music" and uri "intro.mp3" open "music/intro.mp3";
							// a null or empty folder opens the uri as is.
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							// The removal is posted rather than done here, because this code runs
							// while showDialog is still preparing the dialog.
							if (uiHandler != null)
							{
								uiHandler.post(new Runnable() {
									
									@Override
									public final void run() {
										Radio77118.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
				else
				{
					// no pending track info item to use
					if (uiHandler != null)
					{
						// With no item to fetch, the progress dialog is removed on the next
						// main-thread turn, after showDialog returns.
						uiHandler.post(new Runnable() {
							
							@Override
							public final void run() {
								Radio77118.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode)
        {
        	// Request codes 1-3 are the ringtone kinds that requestRingtonePermission passed as
        	// which. The item index comes from pendingItemIndex.
        	case 1:
        	{
                // A denial or an empty result does nothing and shows no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                	this.setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	}

        	case 2:
        	{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                	this.setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
    			break;
        	}

        	case 3:
        	{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                	this.setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
    			break;
        	}
        	
        	default:
        	{
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        		break;
        	}
        }
        
		// Cleared after every result, including codes passed to the superclass.
		pendingRequestType = -1;
		pendingItemIndex = -1;
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();

		// Only expandable playlists are refreshed. Status EXPANDED runs the expansion again, SAVED
		// reloads with a one-day maximum age, and any other status does nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();
	        PlaylistStatus ps = Radio77118_PlaylistManager.readStatus(this);

	        if (ps == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
	        }
	        else if (ps == PlaylistStatus.SAVED)
			{
				this.startPlaylistLoad(86400000);
			}
		}
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle state)
    {
    	super.onRestoreInstanceState(state);
    }

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfiguration = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch runs; onCreate treats its presence as a
		// fetch to resume.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		
		// The key "LastBad7Html" must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is captured only while the dialog is showing; otherwise the key is
		// absent and onCreate reads 0.
		if (this.showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);
		
		Intent intent = null;
		
		// Binds once with a START intent carrying the PLAYER_TYPE extra. BIND_AUTO_CREATE creates
		// the service if needed, and onServiceConnected does the rest.
		if (!audioServiceBound && !bindingRequested)
		{
			bindingRequested = true;
			
			intent = new Intent("com.gardario.Music70s.radio.audio.action.START",
								null,
								this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The three receivers use the local broadcast manager, so they see only broadcasts sent
		// inside this process. The null checks register each receiver once per start.
		if (audioServiceReceiver == null)
		{
			IntentFilter	filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter	filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter	filter = new IntentFilter("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Does nothing until the service is bound and on this playlist.
		this.syncPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (this.playlistExpandable &&
				!Radio77118_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylistToDisk();
		
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
		// Unbinds even when the bind was only requested, which covers the bindService calls in
		// onStart and playTrack.
		if (audioServiceBound || bindingRequested)
		{
			this.unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinker != null)
		{
			blinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}

		// The updater may be posted on either view, so both are cleared.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		// Dropping the view references makes the next syncPlaybackUi and setTrackTitle look them
		// up again. hideRefreshAction also clears refreshSpinning.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int accentColor, int themeColor)
	{
		// An accent of -1 keeps the previous background. A themeColor of -1 makes
		// applyToolbarTheme derive the colour from the theme.
		if (accentColor != -1)
		{
			this.accentColor = accentColor;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(this.accentColor);
		}
		
		this.applyToolbarTheme(themeColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist is taken from the
	 * manager's shared slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before our playlist is replaced. It is false when no service is bound
				// or the service holds some other non-null playlist; a service with no playlist
				// counts as true.
				boolean alreadyPlaying = true;
				
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					alreadyPlaying = false;
				
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();

				Playlist sharedPlaylist = Radio77118_PlaylistManager.getSharedPlaylist();
				
				if (sharedPlaylist != null)
				{
					// A loaded playlist always gets repeat OFF and the stored shuffle mode. It is
					// synced into the service, shown and saved back before the controls are
					// refreshed.
					playlist = sharedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistToDisk();
					
					if (alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					Radio77118.this.syncPlaybackUi();
					
					if (audioService != null &&
						Radio77118.this.isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resources.
				Radio77118.this.expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean alreadyPlaying = true;
				
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
					alreadyPlaying = false;
				
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();

				Playlist sharedPlaylist = Radio77118_PlaylistManager.getSharedPlaylist();
				
				if (sharedPlaylist != null)
				{
					playlist = sharedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;

					// Same hand-over as a load, but with no save here, because the expand request
					// already asked for SAVE_AFTER_EXPANDING. The refresh spin stops even when the
					// shared slot was empty.
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (alreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				Radio77118.this.hideRefreshAction();
			}
			else if ("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// the playlist just got saved
			}
			else if ("com.gardario.Music70s.radio.Radio77118.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// STATUS must name a PlaylistStatus constant, or valueOf throws. Only
					// ERROR_EXPANDING has an effect, which is stopping the refresh spin.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					
					switch (ps)
					{
						case ERROR_EXPANDING:
						{
							Radio77118.this.hideRefreshAction();
							break;
						}
					
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver
	{ 

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every service broadcast is ignored while the service is unbound or on another
			// playlist.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

				// STATE must name a PlaybackState constant; valueOf throws on any other value and
				// on null.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
							Radio77118.this.setTrackTitle(audioService.getNowPlayingText());

						// Preparing already shows pause, stops blinking and zeroes the progress
						// before playback starts.
						Radio77118.this.updatePlayPauseButtons(true);
						Radio77118.this.stopBlinking();
						
						if (seekBar != null)
							seekBar.setProgress(0);

						Radio77118.this.setCurrentTimeText("0:00");

						break;
					}

					case Stopped:
					{
						Radio77118.this.resetProgress();
						Radio77118.this.updatePlayPauseButtons(false);
						Radio77118.this.stopBlinking();
						
						// Stopping blanks the title unless it shows the no_track text, so a
						// stopped player shows either nothing or that placeholder.
						if (statusText != null &&
							!statusText.equals(Radio77118.this.getString(R.string.no_track)))
							Radio77118.this.setTrackTitle("");
						
						break;
					}

					case Playing:
					{
						Radio77118.this.syncPlaybackUi();
						Radio77118.this.updatePlayPauseButtons(true);
						Radio77118.this.stopBlinking();
						
						break;
					}
					
					case Paused:
					{
						Radio77118.this.updatePlayPauseButtons(false);
						Radio77118.this.startBlinking();
						
						break;
					}
					
					default:
					{
						break;
					}
				}
				
				// The list is redrawn after every state change so rows can follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0 and is shown as the formatted zero
					// time.
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					Radio77118.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					Radio77118.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder. Real text arriving while the
				// service is stopped is blanked when the title already holds something else,
				// matching the Stopped case above.
				if (text == null || text.length() == 0)
					text = Radio77118.this.getString(R.string.no_track);
				else
				{
					if (audioService != null)
					{
						AudioService.PlaybackState state = audioService.getState();
						
						if (state == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(Radio77118.this.getString(R.string.no_track)))
								text = "";
						}
					}
				}
				
				Radio77118.this.setTrackTitle(text);
			}
			else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

				// Error messages replace the title; a null message leaves it unchanged.
				if (error != null)
					Radio77118.this.setTrackTitle(error);
			}
		}
	}
	
	/**
	 * Background pass that reconciles each playlist item's cache record with the network, the
	 * files on disk and the player. It returns whether anything changed, so onPostExecute can
	 * redraw the list. owner must be set before execute, since it is read without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio77118 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Boolean changed = false;
			
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean wifiConnected = NetworkState.isWifi();
				boolean permittedNetwork = NetworkState.isDownloadAllowed();
				
				if (owner.audioService != null)
				{
					// The current item is the service's only when the service plays this playlist;
					// otherwise it is AudioItem.empty(), so no row counts as current.
					boolean isPlayer = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = isPlayer ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							
							if (owner.audioCacheService.isRegistered(uri))
							{
								boolean flagged = false;
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								// Flagged records stay flagged only on wifi with the cached file
								// present. DOWNLOADED records become flagged under the same test,
								// or drop to NONE. Example: DOWNLOADED, wifi on and file present
								// give setFlagged true and changed true.
								if (cacheItem.flagged)
								{
									flagged = wifiConnected && owner.isCachedFileAvailable(cacheItem.fileName);
									
									if (!flagged)
									{
										owner.audioCacheService.setFlagged(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									flagged = wifiConnected && owner.isCachedFileAvailable(cacheItem.fileName);
									
									if (flagged)
										owner.audioCacheService.setFlagged(uri, true);
									else
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// QUEUED records are queued again when downloads are allowed on
								// this network and the item is downloadable and not live. A
								// PLAYING or STREAMING record for anything but the player's
								// current item is marked STOPPED.
								if (permittedNetwork &&
									state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() &&
										!item.type.isLiveStream())
									{
										owner.audioCacheService.queueDownload(item.uri);
									}
								}								
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									if (!isPlayer || !isCurrent)
									{
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The player's current item gets STREAMING, PLAYING or PAUSED from the
							// service. When the service is stopped, continue skips setting
							// changed.
							if (isPlayer && isCurrent)
							{
								if (owner.audioService.isPlaying())
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								else if (owner.audioService.isPaused())
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;
								
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the flag and downloaded checks run.
					int count = owner.playlist.size();
	
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						
						if (item != null)
						{
							String uri = item.uri;
							
							if (owner.audioCacheService.isRegistered(uri))
							{
								boolean flagged = false;
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								
								if (cacheItem.flagged)
								{
									flagged = wifiConnected && owner.isCachedFileAvailable(cacheItem.fileName);
									
									if (!flagged)
									{
										owner.audioCacheService.setFlagged(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									flagged = wifiConnected && owner.isCachedFileAvailable(cacheItem.fileName);
									
									if (flagged)
										owner.audioCacheService.setFlagged(uri, true);
									else
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cache = owner.audioCacheService;
			}
			
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean changed = (Boolean) object;
			
			// Redraws only when the pass changed something and was not cancelled.
			if (!isCancelled() && changed)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
