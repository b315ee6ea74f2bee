/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and keeps that UI
 * in step with a bound AudioService. The playlist is either built at once from resource arrays or,
 * when it is expandable, loaded or expanded by the Radio81503_PlaylistManager service. That
 * service returns its result as a local broadcast: PlaylistManagerReceiver takes the new playlist,
 * hands it to the audio service through reconcilePlaylist and refreshes the adapter. Playback
 * commands go to the service as startService intents. The service's state, position and title come
 * back through AudioServiceReceiver and a one-second progress runnable. onStart binds the service
 * and registers the receivers, onStop releases them, and shuffle and repeat choices are saved in
 * SharedPreferences.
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
import android.support.v7.app.AlertDialog;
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

import com.gardario.Music70s.radio.AudioService.PlaybackState;
import com.gardario.Music70s.radio.CacheItem.CacheState;
import com.gardario.Music70s.radio.Playlist.AdvanceReason;
import com.gardario.Music70s.radio.Playlist.PlaylistExpander;
import com.gardario.Music70s.radio.Playlist.PlaylistSource;
import com.gardario.Music70s.radio.Playlist.RepeatMode;
import com.gardario.Music70s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and, through PlaylistAdapter, as the
 * row-click and context-menu listener; refreshAdapter passes this activity to the adapter in all
 * three roles.
 */
public class Radio81503 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance; only isParentReachable consults it, with the
	 * "material" argument.
	 */
	private static ThemeHelper parentChecker = new ThemeHelper();

	/**
	 * Created in onCreate; layoutManager is also what saveListPosition and restoreListPosition
	 * read and scroll, so both must exist before those run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist, null until it is built in onCreate or delivered by the playlist
	 * manager; onServiceConnected may replace it with the service's own instance when isSameAs
	 * holds, so both then share one object.
	 */
	private Playlist playlist;
	
	/**
	 * Codes 1, 2 and 3 (this value plus 0, 1 or 2) stand for ringtone, notification and alarm in
	 * both permission callbacks; 50 is kept apart so the write-settings screen result cannot be
	 * taken for one of them.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS = 1;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

	/**
	 * Value written into autoPlayTrack once an auto-play request has been used, so it fires at
	 * most once.
	 */
	private static final int STOP = -1;
	
	/**
	 * Set in onServiceConnected and only cleared in onDestroy, so many methods check it for null
	 * before sending intents built from its actions.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true on connection; serviceBinding is raised before bindService so
	 * onStart and playTrack do not bind twice while a bind is in flight, and onStop unbinds if
	 * either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * These flags decide which context-menu groups onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on; with ringtone, notification and alarm off, only track info
	 * and share are offered.
	 */
	private boolean ringtoneEnabled = false;			// context menu items
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;				// share via other apps
	/**
	 * Read in onCreateOptionsMenu: when false the share item is removed from the options menu.
	 */
	private boolean shareOption = true;					// show the share option menu
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType trackSource = PlayerType.STREAM;
	
	/**
	 * Starts at -1 and is set to StationNames' default in onCreate; share texts use it as a
	 * fallback when no track text can be built.
	 */
	int stationIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;
	
	// Layout and resources/colors
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track string by the receiver.
	 */
	private String statusText;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Pending sound permission request
	private int pendingRequestCode = -1;
    /**
     * Both -1 means no pending request; they carry the request code and track index across the
     * rationale dialog, the system permission prompt and the write-settings screen, whose
     * callbacks carry no index.
     */
    private int pendingSoundIndex = -1;
	/**
	 * One Toast is reused so a new message replaces the shown text instead of queuing another
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * refreshMenuItem exists only while the refresh item is in the menu; refreshPending records a
	 * spinner request made before it existed; refreshNeeded decides whether the item stays in the
	 * menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean refreshNeeded;
	
	// Custom theme color
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Both are reset by applyThemeColors; themeColor tints the controls, secondaryColor gets the
	 * theme's accent.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	
	// Time field blinker
	private boolean timeBlink = false;

	// Handler for posting delayed runnables
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	// Auto-play track
	private boolean autoPlayPending;
    /**
     * Index from the "AutoPlayTrack" extra on a fresh start, else -1; refreshAdapter and
     * onServiceConnected consume it and write STOP, while autoPlayPending asks for track 0
     * instead.
     */
    private int autoPlayTrack = -1;	
	
	// Playlist manager support
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean configChanging;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True when the resource arrays need the playlist manager; it decides whether the list is
	 * loaded or expanded, saved in onStop and reloaded in onRestart, and is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;

	// Audio Cache Service support
	private CacheSyncTask cacheTask;
	/**
	 * Set by cacheConnection once the cache service connects; cacheFileExists and the download
	 * menu groups fall back to service intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheRequest infoTask;

	// Track info fields and dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, read from the live view in onSaveInstanceState and
	 * applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed dialog 2; setTrackInfo fills them, onPrepareDialog shows each
	 * non-empty one and the instance state bundle keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Metadata loader task
	TrackInfoTask metadataTask;
	/**
	 * Track whose metadata is being fetched for dialog 3; if it is still set when state is saved,
	 * onCreate treats the fetch as unfinished.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URI of the last live stream whose metadata came back null or empty; isNewTrackUrl compares
	 * against it so that stream is not fetched again. It is written inside a handler runnable, and
	 * the field is marked volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should be shown; its OK and cancel listeners clear it, and it is saved
	 * so a recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * Plays the track at the passed-in index.
	 * 
	 * @param index index of the track to play
	 */
	private void playTrack(int index) {
		// The index is set on the activity's playlist first, so the setPlaylist call below hands
		// the service a playlist that already points at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
        // With no adapter the item is null and nothing is started; the service receives the index
        // itself through the TRACK_INDEX extra.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null); 
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The action string comes from the service instance, and startService keeps the
			// service running beyond the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(intent);
			// updateNowPlayingUi only writes the title while trackTitleView is null, so clearing
			// it here makes the next update show the new track's title.
			trackTitleView = null;
			
			// When not bound yet, the same intent is used to bind and onServiceConnected refreshes
			// the UI; when bound, the UI is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}
	
	/**
	 * Sets the now playing status area.
	 * 
	 * @param title the title to display
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		// Looked up lazily and cached; playTrack and onStop reset it to null.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setTimeText(String title) {
		// Same lazy lookup as setTrackTitle, for the time text view.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}
	
	/**
	 * Sets the shuffle mode to the passed-in mode, saves it, and displays a Toast with the passed-in message.
	 * 
	 * @param mode the shuffle mode to set
	 * @param msg the message to display in a Toast 
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		// The activity's playlist and the service's may be separate objects, so the mode is
		// written to both.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		// This local shadows the playlist field and holds the service's playlist, which may be
		// null when the service is not bound.
		Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by constant name so getShuffleMode can turn it back with valueOf; the
				// stored value overrides both playlists' own modes from then on.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu items pass null and get no toast; the indicator button passes a message.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * Sets the repeat mode to the passed-in mode, saves it, and displays a Toast with the passed-in message.
	 * 
	 * @param mode the repeat mode to set
	 * @param msg the message to display in a Toast 
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			// The service gets the mode through its setter, while the activity's playlist field is
			// written directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under REPEAT_MODE; the indicator cycle in onClick reads
				// playlist.repeatMode, and the playlist receivers reset that to OFF on each load.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}	

	/**
	 * Shows the pause button while the current playlist is playing, otherwise the play button.
	 * 
	 * @param isPlaying whether the audio service is playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playback only counts as playing here when the service plays this activity's playlist;
		// otherwise the play button shows even if the service is playing another list.
		boolean audioPlaying = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			// Exactly one of the two buttons is visible at a time: GONE on one, VISIBLE on the
			// other.
			if (audioPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Gets the current shuffle mode: the saved one, else the playlist's, else the service's, else
	 * sequential.
	 * 
	 * @return the shuffle mode
	 */
	private ShuffleMode getShuffleMode() {
		// A stored name must match a ShuffleMode constant, since Enum.valueOf throws for an
		// unknown name; setShuffleMode only writes mode.name(), so its values round-trip.
		String storedMode = getPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode mode = (storedMode != null) ? ShuffleMode.valueOf(storedMode) : null;
		// With nothing saved, the order is the activity's playlist, then the service, then
		// SEQUENTIAL when neither exists.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode; 
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Returns true if the passed-in URL is non-null and doesn't match the last track info
	 * URL for which an attempt to load the metadata failed.
	 *  
	 * @param trackUrl the URL to examine
	 * @return true if this is a new URL, false otherwise
	 */
	private boolean isNewTrackUrl(String trackUrl) {
		// Example: if the last empty fetch was for stream URI U, a second request for U returns
		// false and the dialog shows empty metadata without a new fetch; a null URL also returns
		// false.
		return (trackUrl != null && !trackUrl.equals(lastBadHtml));
	}
	
	/**
	 * Returns the shared audio activity preferences.
	 * 
	 * @return the audio activity preferences
	 */
	private SharedPreferences getPreferences() {
		// This fixed file name is separate from Activity.getPreferences(int), which
		// saveListPosition and restoreListPosition use and which is keyed by the activity class.
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * If the list view index has been saved to SharedPreferences, scroll to that index; must call after
	 * list adapter set.
	 */
	private void restoreListPosition() {
		// Reads the per-activity preferences file; with no saved index the default 0 scrolls to
		// the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) { 
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * If the recycler view is ready, save the first visible position to SharedPreferences in
	 * case the recycler view is recreated later.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// When no row is fully visible the call returns -1, the same value as
			// ListView.INVALID_POSITION, and 0 is stored instead; for example a list whose top row
			// is only partly visible and taller than the screen.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == android.widget.ListView.INVALID_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) { 
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state name and current index are stored next to the list
						// index in the same commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows the track metadata for the passed-in track in a dialog box.  The metadata argument
	 * may be null or empty.
	 * 
	 * @param item the audio track
	 * @param metadata the track's metadata
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The metadata tasks call this through their listeners; posting to the handler, which was
		// created with the activity on the main thread, keeps dialog calls on that thread.
		final Radio81503 owner = this;
		// References are dropped first, so onSaveInstanceState no longer stores the item and a
		// later cancel of dialog 3 does not cancel a finished task.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog dismisses the progress dialog and forgets it, so the next
					// showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
					owner.removeDialog(3);
					setTrackInfo(item, metadata);
					// A new info dialog starts scrolled to the top; only a saved offset from
					// recreation is restored.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					owner.showDialog(2);
					// A live stream that produced null or the empty marker (compared by reference)
					// is remembered so the next request for the same URI skips the network fetch.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
							&& owner.isNewTrackUrl(item.uri)) {
						owner.lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	// Track-info helper hooks: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo() {
	}

	void refreshTrackInfoViews() {
	}

	void prepareTrackInfoDialog() {
	}

	/**
	 * Fills the track info fields from the passed-in track and its metadata.
	 * 
	 * @param item the audio track
	 * @param metadata the track's metadata, may be null
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String message;
		// Real metadata appends the song title after a blank line; example: item title "Radio A"
		// and song "Song B" give "Radio A", two line separators, then "Song B".
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);
			// Five lines: online or offline (status not 0 means online), current and unique
			// listeners, peak, maximum and bitrate, each formatted from a string resource.
			message = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			// Without metadata only the item title is shown and the metadata section stays empty,
			// so onPrepareDialog hides it.
			trackInfoTitle = item.title;
			message = "";
		}
		trackInfoShoutcast = message;
		// Artist, album and year are always blanked here, so a fresh info dialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows a confirmation-type dialog with the passed-in message and listeners.  
	 * 
	 * @param message the message to show
	 * @param listener the button listener
	 * @param cancelListener the cancel listener
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers back-press or touching outside.
		new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
	}	
	
	/**
	 * Shows a Toast with the passed in message if msg is non-null and has a length greater than zero. 
	 * 
	 * @param msg the message to show in the Toast
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// Created once with empty text, then only its text is changed; show on an already
			// visible toast refreshes it rather than stacking another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Returns true if the audio service is bound and playing the current playlist.
	 * 
	 * @return true if playing current playlist, false otherwise
	 */
	private boolean isPlayingCurrentPlaylist() {
		// False when the service is not bound or no playlist exists yet; what counts as the same
		// playlist is decided by Playlist.isSameAs.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())); 
	}

	/**
	 * Returns true if the cache file with the passed-in name exists.
	 * 
	 * @param filename the cache file name
	 * @return true if the file exists
	 */
	private boolean cacheFileExists(String filename) {
		// The cache service builds the full path from the name; without a bound cache service or
		// with a null or empty name the answer is false.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}
	
	/**
	 * Returns true if the user has granted this app the permission to write settings.
	 * 
	 * @return true if this app has write-settings permission
	 */
	private boolean canWriteSettings() {
	    // Below API 23 the permission is granted at install time, so true is returned;
	    // Settings.System.canWrite only exists from API 23 on.
	    boolean result = true;
		// Only for Android M (API 23) and higher
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	result = Settings.System.canWrite(this);
	    }
	    return result;
	}
	
	/**
	 * Returns true if the mobile telephone service is available, false otherwise. 
	 *
	 * @return true if telephone service is available 
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
		// device without a radio, returns false.
		return (telMgr == null ||telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Returns true when external storage is mounted.
	 * 
	 * @return true if card is mounted
	 */
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; a card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
		// yields false.
		String state = android.os.Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Displays the refresh action spinner if it exists or sets refreshPending = true if it does not.
	 * 
	 */
    private void showRefreshProgress() {
    	// The menu item may not exist yet when this runs from onCreate or a receiver;
    	// refreshPending then makes onCreateOptionsMenu show the spinner once the menu is built.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshPending = false;
    	} else {
    		refreshPending = true;
    	}
    }

    /**
     * Hides the refresh action spinner if it exists and sets refreshPending false.
     * 
     */
    private void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	// The flag is cleared even without a menu item, so a spinner requested earlier is not
    	// shown after the work has ended.
    	refreshPending = false;
    }
	
    /**
     * Updates the current track title and time as well as the play and pause buttons if the
     * audio service is bound and playing the current playlist.
     * 
     */
    private void updateNowPlayingUi() {
		// When the service plays some other playlist nothing is touched, leaving this screen's
		// controls as they were.
		if (audioService != null && isPlayingCurrentPlaylist()) {
    		// Get and display the title of the currently-playing track, if any.
    		if (audioService.hasTrack()) {
    			// The title is written only after playTrack or onStop cleared the view reference;
    			// otherwise broadcasts keep it current.
    			if (trackTitleView == null) {
        			setTrackTitle(audioService.getNowPlayingText());
    			}
    			int position = audioService.getPosition();
    			// A position of -1 means none is known and shows "0:00".
    			setTimeText((position != -1 ? TimeFormatter.format(position) : "0:00"));
    			// The progress loop is only started while playing; progressUpdater then posts
    			// itself again every second until playback stops.
    			if (audioService.isPlaying()) {
    				if (currentTimeView != null) {
    					// Update time in 1 second.
                		currentTimeView.postDelayed(progressUpdater, 1000);
    				}
    			}
    		} else {
    			setTimeText("0:00");
    		}
    		updatePlayPauseButtons(audioService.isPlaying());
    	}
    }

    /**
     * Shows the time text and restarts the time blinker.
     */
    private void startTimeBlinker() {
		// Does nothing when the time view has not been looked up yet; the view is made visible
		// before the blink cycle begins.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

    private void stopTimeBlinker() {
		// The view is forced visible, since stopping mid-cycle could otherwise leave the time
		// hidden.
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Resets the seek bar and the time text to zero.
     */
    private void resetProgress() {
		// Lazily looked up like the other views; onStop resets the reference to null.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
    }

    /**
     * Loads the playlist from file using the PlaylistManager service.
     * 
     * @param maxAge maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAge) {
		// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver, and the latter starts expandPlaylist. Callers pass 86400000 ms,
		// which is 24 hours, or 0.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81503.PlaylistManager.action.LOAD", null, this,
				Radio81503_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81503_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }
    
    /**
     * Saves the playlist to a file using the PlaylistManager service.
     *  
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81503.PlaylistManager.action.SAVE", null, this,
				Radio81503_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81503_playlist.json");
		// The playlist travels through a static setter rather than the intent and is set before
		// startService, so the service finds it when it handles SAVE.
		Radio81503_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * Expands initial URLs, etc., if any to formal playlist.
     * 
     */
    private void expandPlaylist() {
		// Built with the application context so the request is not tied to this activity instance.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81503.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio81503_PlaylistManager.class);
		// An empty playlist carrying name, modes and owner class is handed over through the static
		// setter; the service fills it from the four resource arrays below.
		PlaylistExpander pe = new PlaylistExpander(this);
		pe.name = "Radio81503/radio_playlist_50";
		pe.source = PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		// Repeat is always OFF for a freshly expanded list, while shuffle follows getShuffleMode.
		pe.repeatMode = RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio81503_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81503_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81503_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81503_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81503_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81503_playlist.json");
		// The service saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
		// does not call savePlaylist.
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshProgress();
    }

    /**
     * Creates or initializes the recycler view's adapter.  Also restores the list view position if
     * possible.
     * 
     */
    private void refreshAdapter() {
		// Called before onCreate has found the view, this does nothing.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity in all three listener roles; later
		// calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81503));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restoring runs after the adapter is set, as restoreListPosition requires.
		restoreListPosition();
		// Auto-play waits for both a playlist and a bound service; if the service connects later,
		// onServiceConnected performs the same step.
		if (playlist != null && audioService != null) {
			// An explicit track index takes priority and is consumed even when nothing is played,
			// so it cannot fire on a later refresh.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on another playlist;
				// example: paused on this same playlist, the track is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = STOP;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// Neither request is pending, so there is nothing to clear.
				return;
			}
			// Reached after either branch, so a pending first-track request is used once.
			autoPlayPending = false;
		}
    }

    /**
     * Hands the passed-in playlist to the audio service, keeping the current track if the service
     * already plays an equivalent playlist.
     * 
     * @param newPlaylist the playlist to hand over
     */
    private void reconcilePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. If the service has no playlist yet, it is handed over
		// as is. Both callers assign the playlist field to newPlaylist first, so the matches
		// check compares the service's playlist with the argument.
		if (audioService != null && newPlaylist != null) {
			// With no service playlist yet, the block below is skipped and newPlaylist is handed
			// over unchanged.
			Playlist lastPlaylist = audioService.getPlaylist();
			if (lastPlaylist != null) {
				Playlist.prepare();
				// When the two match, the service keeps its index and only the playback state
				// below is copied.
				if (!lastPlaylist.matches(playlist)) {
					// A playlist that is not the same as the service's is not handed over; the
					// service keeps its own.
					if (!lastPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the service's index no longer points at the item it plays, that item is
					// looked up in newPlaylist, first as an item and then by URI; example: service
					// plays an item its list has at -1, found at 5 in newPlaylist, so index
					// becomes 5.
					int index = lastPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(lastPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is still -1 or out of range leaves newPlaylist's own current
					// index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's state so rows and buttons show what is really
				// playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
    }

	/**
	 * Audio service connection, used to update the now-playing UI and to hand over the playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
	    @Override public final void onServiceConnected(ComponentName className, IBinder service) {
	        // Assumes the service returns a ServiceBinder; the service object comes from its
	        // serviceRef.
	        audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
	        // serviceBinding is left set here; onStop clears both flags together.
	        serviceBound = true;
			updateNowPlayingUi();
			// Reattaching while this playlist is paused resumes the blinking time display.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
				startTimeBlinker();
			}
			// Nothing below runs until the activity has a playlist; PlaylistManagerReceiver covers
			// the case where it arrives later.
			if (Radio81503.this.playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					// When the service already plays the same list, the activity adopts the
					// service's instance so both share the current index and state.
					if (Radio81503.this.playlist.isSameAs(playlist)) {
						Radio81503.this.playlist = playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					// A service with no or an empty playlist is given the activity's list without
					// starting playback.
					audioService.setPlaylist(Radio81503.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// As in refreshAdapter, playback starts only when the service is loaded, or is
				// paused on a different playlist.
				boolean canPlay = audioService.isStopped() || (audioService.isPaused()
						&& !Radio81503.this.playlist.isSameAs(audioService.getPlaylist()));
				// An explicit index is consumed and the pending first-track request cleared with
				// it; the return skips the first-track branch.
				if (autoPlayTrack >= 0) {
					if (canPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = STOP;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
	    }
	    // Only the flag is cleared; the audioService reference stays until onDestroy.
	    @Override public final void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	    }
	};

	/**
	 * Audio cache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override public final void onServiceConnected(ComponentName className, IBinder service) {
	    	// Selects "audio_cache.dat" as the current cache file, then queues a merge with
	    	// "Radio81503_cache.dat".
	    	audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
	        cacheBound = true;
	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.queueMerge("Radio81503_cache.dat");
	    }
	    @Override public final void onServiceDisconnected(ComponentName className) {
	    	cacheBound = false;
	    	// A disconnect also drops any pending info request.
	    	infoTask = null;
	    }
	};

	/**
	 * Blinks the current time text view.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips between visible and invisible, so one full blink takes two ticks.
			if (currentTimeView != null) {
				currentTimeView.setVisibility((timeBlink ? View.VISIBLE : View.INVISIBLE));
				timeBlink = !timeBlink;
			}
		}
	});
	
	/**
	 * Updates the progress bar (seek bar) every 1 second if audio is playing and audioService 
	 * is not null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// When no service is bound the runnable stops without posting itself again.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 is passed to the seek bar unchanged and the time shows
					// "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					// It reposts itself only while playing, so pausing or stopping ends the loop
					// until updateNowPlayingUi starts it again.
					if (audioService.isPlaying()) {
						// Update progress in 1 second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated, and the time view's queue
					// is used for the next post.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update progress in 1 second.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asynchronous task that syncs the audio cache states with the current playlist and the
	 * audio service; returns true if any state changed.
	 * 
	 */	
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; every step dereferences it on the background thread.
		 */
		Radio81503 owner;
		
        @Override
        protected final Object doInBackground(Object... params) {
			// Any change made to a cache entry sets this to true, and onPostExecute then redraws
			// the list.
			boolean result = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Network state is read once per run, so a change mid-loop is only seen on the
				// next sync.
				boolean isOnline = NetworkState.isOnline();
				boolean isWifi = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					// Only when the service plays this playlist is its current item the one to
					// mark; otherwise an empty placeholder item is compared.
					boolean isPlaylistActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentTrack = (isPlaylistActive ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int sz = owner.playlist.size();
					// Cancellation is checked at each step, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < sz && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String remoteUrl = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							// Only URIs registered with the cache service have entries to
							// reconcile.
							if (owner.audioCacheService.isRegistered(remoteUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(remoteUrl);
								
								// A flagged entry is unflagged when offline or when its file is
								// gone; example: flagged and offline gives isDownloaded false,
								// unflag, result true.
								if (cacheItem.flagged) {
									boolean isDownloaded = isOnline && owner.cacheFileExists(cacheItem.fileName);
									if (!isDownloaded) {
										owner.audioCacheService.setFlagged(remoteUrl, false);
										result = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {																
									boolean isDownloaded = isOnline && owner.cacheFileExists(cacheItem.fileName);
									if (isDownloaded) {
										owner.audioCacheService.setFlagged(remoteUrl, true);
									} else {
										owner.audioCacheService.setStatus(remoteUrl, CacheState.NONE);
									}
									result = true;
								}
					
								CacheState itemState = cacheItem.state;
								// Queued items resume downloading only on a connection that allows
								// downloads, and only if the item can be downloaded and is not a
								// live stream.
								if (isWifi && itemState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.queueDownload(item.uri);
									}
								} else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
									&& (!isPlaylistActive || !isCurrentTrack)) {
									// Track is no longer playing
									owner.audioCacheService.setStatus(remoteUrl, CacheState.STOPPED);
									result = true;
								}
							}
	
							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused, and stopped leaves the entry
							// unchanged.
							if (isPlaylistActive && isCurrentTrack) {
								CacheState stateToSet;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										stateToSet = CacheState.STREAMING;
									} else {
										stateToSet = CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									stateToSet = CacheState.PAUSED;
								}
								owner.audioCacheService.setStatus(remoteUrl, stateToSet);
								result = true;
							}
						}
					}
				} else {
					// Without the audio service only the flagged and downloaded states are
					// reconciled, with the same rules as above.
					int sz = owner.playlist.size();
					for (int i = 0; i < sz && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String remoteUrl = item.uri;
							if (owner.audioCacheService.isRegistered(remoteUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(remoteUrl);
								
								if (cacheItem.flagged) {
									if (isOnline && owner.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setFlagged(remoteUrl, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (isOnline && owner.cacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setFlagged(remoteUrl, true);
									} else {
										owner.audioCacheService.setStatus(remoteUrl, CacheState.NONE);
									}
								}
								// Reached only when an entry was changed; the continue statements
								// skip entries that were already correct.
								result = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return result;
        }

        @Override
        protected final void onCancelled() { }
        
        @Override
        protected final void onPostExecute(Object result) {
        	// The result is the Boolean from doInBackground; a cancelled task or a missing view
        	// skips the redraw.
        	if (!isCancelled() && ((Boolean)result) && owner.recyclerView != null) {
    			RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
        	}
        }
	}
	
	/**
	 * Receiver class for the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored so they cannot overwrite this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must carry a PlaybackState constant name; Enum.valueOf throws
				// for a null or unknown name.
				String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				switch (PlaybackState.valueOf(state)) {
				// Preparing already shows the pause button and resets progress and time to zero
				// for the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlinker();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// The title is cleared unless it shows the no_track text, which is kept.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlinker();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// updateNowPlayingUi restarts the one-second progress loop as well as the title
				// and time.
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					stopTimeBlinker();
					break;
				// Pausing leaves the position shown and makes it blink.
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlinker();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the playing row reflects the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and the title is not
				// already no_track, the title is blanked instead; example: stopped showing "X",
				// new text "Y" gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a null message changes nothing.
				String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Receiver class for the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}		

	/**
	 * Receiver class for the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Receiver class for the playlist manager service.
	 */	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Auto-play is decided before the field is replaced: it needs a bound service
				// whose playlist is either null or the same as the current one.
				boolean autoPlay = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					autoPlay = false;
				}
				// Each loaded list gets repeat OFF and the saved or derived shuffle mode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is read from the manager's static holder; the intent carries
				// none.
				Playlist newPlaylist = Radio81503_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Reconciling first lets refreshAdapter show the index and state taken from
					// the service.
					reconcilePlaylist(playlist);
					refreshAdapter();
					// Save playlist to file for faster loads in the future.
					savePlaylist();
					// When auto-play applies, the service is given this exact instance, even if
					// reconcilePlaylist declined to hand it over.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Display playback state and track info.
					updateNowPlayingUi();
					// A paused service on this list resumes the blinking time after a reload.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startTimeBlinker();
					}
				}
			} else if ("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved list that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED but without saving, since the expand request asked
				// the service to save.
				boolean autoPlay = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					autoPlay = false;
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio81503_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					reconcilePlaylist(playlist);
					refreshAdapter();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even if no playlist came back.
				hideRefreshProgress();
			} else if ("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
				// action here.
				String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}	

	/**
	 * Called when the activity is created.
	 */
	 @Override public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		// Needed before any receiver is registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Setup toolbar.
		setToolbarTitle(R.string.Radio81503_activity_title);

		// Must inflate before calling findViewById!
		ViewStub view = (ViewStub)findViewById(R.id.music_controls); 
		if (view != null) {
			// The stub is replaced by the controls layout; NO_ID lets the inflated root keep its
			// own id.
			view.setLayoutResource(R.layout.radio_controls);
			view.setInflatedId(View.NO_ID);
			if (view.inflate() == null) {
				view.setVisibility(View.GONE);
			}
		}
		// Buttons can only be found after inflation, and each routes its clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// The layout must contain the recycler view; it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default station name is only used as fallback share text.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// If instance state saved, restore active parameters first.
		boolean gettingTrackInfo;
		// After recreation, the dialog and fetch state, texts and flags are restored before the
		// playlist is set up, because they change the load age below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// The key must match the one in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a metadata fetch was running.
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); 
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status text is shown again at once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean updateRequest = false;
		if (intent != null) {
			// Check for request to automatically play track at specified index.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// A launch from the notification does not ask for track 0.
			updateRequest = intent.getBooleanExtra("fromNotification", false);
		}
		// If no instance state, try to start playing the first track asap.
		autoPlayPending = (savedInstanceState == null && !updateRequest);
		
		// If the playlist manager is idle, check the current playlist.
		if (!Radio81503_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Radio81503_track_types, R.array.Radio81503_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The normal maximum age is 86400000 ms, which is 24 hours; while an info dialog
				// is showing or a fetch is pending, 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L));
			} else {
				// A non-expandable list is built right away from the four arrays, with no manager
				// round trip or broadcast.
				PlaylistExpander pe = new PlaylistExpander(this);
				pe.name = "Radio81503/radio_playlist_50";
				PlaylistExpander builder = pe.addTracks(this, R.array.Radio81503_track_files,
					R.array.Radio81503_track_titles, R.array.Radio81503_track_descriptions,
					R.array.Radio81503_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, its result broadcast reaches the receiver registered in
			// onStart; only a fresh start recomputes expandability.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio81503_track_types, R.array.Radio81503_track_files);
				refreshNeeded = playlistExpandable;
			}
			// An expansion still running shows the spinner again.
			if (Radio81503_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);		

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The current rotation is stored in lastRotation.
		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}
		// -1 makes applyThemeColors take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: 2 shows track info and 3 is the progress dialog during a metadata fetch;
	 * each is built once until removeDialog, and onPrepareDialog refreshes it every time it is
	 * shown.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialogInterface, int which) {
						// OK and cancel both clear the flag, so a closed dialog is not shown again
						// after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// request starts over.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialogInterface) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, including the automatic re-show of managed dialogs after
		// recreation.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section below, heading, divider and text, is shown only when its field is
			// non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable because before layout
						// the scroll view has no content height to scroll into.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out.
							scrollView.post(new Runnable() {
								@Override public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Dialog 3 needs a pending item to know what to fetch.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams are only fetched for a URI that has not come back empty before; a
				// known empty one shows empty metadata straight away.
				if (item.type.isLiveStream()) {
					if (isNewTrackUrl(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						// Shoutcast metadata is fetched from the stream URI, and the listener
						// passes the result to showTrackInfo, which closes this dialog.
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override public void onTrackInfo(TrackMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};
				// Asset tracks are read from the APK; example: folder "audio" and uri "a.mp3" open
				// "audio/a.mp3", while a null or empty folder opens the uri alone.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					metadataTask = task;
					try {
						String url = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override public void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				// Any other track is fetched from its URI.
				StreamInfoTask task = new StreamInfoTask(listener);
				metadataTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, as after a recreation without a fetch, the progress dialog is
			// removed on the next handler turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Save any member variables that must be preserved on activity restarts.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState)	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved only while a fetch is running; on restore its presence marks
		// the fetch as unfinished.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the field keeps its last value and is not put in the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// All info strings are saved, null ones included, so a restored dialog shows the same
		// content.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist); 
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing on, the share item is forced onto the toolbar with its own icon.
		if (shareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner asked for earlier is
		// shown now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		// The shuffle items leave processed false, so the superclass also receives them.
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.goto_current_track:
			// This item always shows the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		case R.id.repeat_mode_off:
			// Repeat items only count as handled when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.stop:
			// Stop goes to the service whichever playlist it is playing.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			processed = true;
			break;
		case R.id.refresh:
			// The list position is saved first so refreshAdapter can restore it once the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			processed = true;
			break;
		case R.id.share:
            String text = "";
            // The share text takes the now-playing title unless it is the no_track text, then
            // appends the item URI for remote tracks.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            	text = getListeningToText(playlist.getCurrentItem());
            }
            // If still empty, the text falls back to the station name.
            if (text.length() == 0) {
            	text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }
            // The share intent is sent as plain text.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            processed = true;
            break;
		default:
			break;
		}
		return processed || super.onOptionsItemSelected(item);
	}
	
	@Override public void onStart() {
		super.onStart();
		
		// The player type is read again on every start.
		trackSource = PodcastPreferences.getPlayerType(this);

		// Start and bind to the player service (no-op if already bound).
		if (!serviceBound && !serviceBinding) {
			// serviceBinding is raised first to block a second bind; BIND_AUTO_CREATE creates the
			// service if it is not running.
			serviceBinding = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
		// Register audio service receiver
		if (audioReceiver == null) {
			// Local broadcasts only; these five actions match the branches of
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		// Register ringtone receiver
		if (ringtoneReceiver == null) {
			// Ringtone results are received through the same local broadcast manager.
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}		
		// Register playlist manager receiver
		if (playlistReceiver == null) {
			// The five playlist manager actions match the branches of PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio81503.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Update UI to current service state.
		updateNowPlayingUi();
	}

	/**
	 * Releases the audio service and the receivers; saves the playlist if it is expandable.
	 */
	@Override public void onStop() {
		super.onStop();
		
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio81503_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling lets the loop stop at its next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			// Unbinding is done whether the bind finished or is still pending, and both flags are
			// reset so onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			// The receivers are nulled after unregistering so onStart registers fresh ones.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// onServiceConnected starts the blinker again if playback is still paused.
		stopTimeBlinker();
		if (currentTimeView != null) {
			// The progress runnable may be queued on either view, so it is removed from both.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Views of this instance must not be kept.
		trackTitleView = null;
		// The seek bar is looked up again by resetProgress after a restart.
		seekBar = null;
		
		// Leaving the screen hides the spinner and clears refreshPending.
		hideRefreshProgress();
	}
	
	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onPause() {
		super.onPause();
		
		// Save the list position.
		saveListPosition();
		
		// Reset here and set again in onRetainCustomNonConfigurationInstance, which runs during a
		// configuration change.
		configChanging = false;
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those used by requestSoundPermission; grantResults can be empty if
        // the prompt was interrupted, and nothing is set then.
        switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The track index comes from the pending field, since the result carries none.
				setSystemSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS + 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
        case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS + 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingSoundIndex = -1;
    }
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission resumes the storage step;
		// the saved codes 1, 2 and 3 equal this constant plus 0, 1 and 2, so an alarm request (3)
		// maps to TYPE_ALARM.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundIndex != -1) {
					requestSoundPermission(pendingRequestCode, pendingSoundIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handler for button clicks.
	 * 
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's playlist to the service and plays its current index, or 0
			// when there is no playlist.
			if (id == R.id.play) {
 				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause and stop go to the service whichever playlist it is playing.
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this list; otherwise
				// only the list's own index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
				// SEQUENTIAL.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null mode counts
				// as OFF.
				RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch(repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio81503_activity_title);
	}
	
	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}	
	
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override protected boolean isParentReachable() {
		// Delegates to the shared ThemeHelper with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override protected boolean isDetailActivity() {
		return false;
	}
	
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override protected void onUserLeaveHint()
	{
	}
	
	@Override public String[] getParentClassNamesArray() {
		// Parent activities are listed in a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout as in onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override protected void onToolbarSwatchReady(int normalColor, int titleColor) {
		// -1 means no swatch color, and the controls background is then left unchanged.
		if (normalColor != -1) {
			toolbarColor = normalColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// A titleColor of -1 makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors(titleColor);
	}

	/**
	 * Sets the control colors from the passed-in color, or from the toolbar theme if it is -1. 
	 * 
	 * @param themeColor the custom theme primary color
	 */
	private void applyThemeColors(int themeColor) {
		// With -1 the primary color of the toolbar theme is used; if that attribute does not
		// resolve, themeColor keeps its previous value.
		if (themeColor == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.themeColor = themeColor;
		}
		// secondaryColor starts equal to themeColor and becomes the theme's accent when the
		// attribute resolves.
		this.secondaryColor = this.themeColor;
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
		}
		// Set the icon images' colors
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN replaces the icon color but keeps its alpha, so the shape is kept; play,
			// pause and stop icons and the title and time text all take themeColor.
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.themeColor); 
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.themeColor); 
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private static String getEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Runs on track change from item selection.
	 */
	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as a row with no position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on restart: EXPANDED re-expands, SAVED reloads with
		// the 24-hour age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio81503_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override public void onDestroy() {
		// The fetch is cancelled so its listener does not post a dialog for this destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true); 
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Builds the context menu for the playlist item at the passed-in index.
	 */		
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry uses the track index as item id and the action as group id, which is how
		// onContextItemSelected decodes it; an invalid index gives an empty menu.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs phone service as well as the flag.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action; -1 goes straight to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			String text = "";
			AudioItem audioItem = null;
			boolean handled = true;
			switch (item.getGroupId()) {
			// Sound requests check write-settings first; the group number (1, 2 or 3) becomes the
			// pending code that onActivityResult later passes to requestSoundPermission.
			case 1:
				if (ringtoneEnabled) {
			    	if (canWriteSettings()) {
			    		requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS, index);
			    	} else {
						requestWriteSettingsPermission(1, index);
			    	}
				}
				break;
			case 2:
				if (notificationEnabled) {
			    	if (canWriteSettings()) {
			    		requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS + 1, index);
			    	} else {
						requestWriteSettingsPermission(2, index);
			    	}
				}
				break;
			case 3:
				if (alarmEnabled) {
			    	if (canWriteSettings()) {
			    		requestSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS + 2, index);
			    	} else {
						requestWriteSettingsPermission(3, index);
			    	}
				}
				break;
			case 4:
				// Sharing a row uses the same text format as the options menu, with the station
				// name as fallback.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							text = getListeningToText(audioItem);
							if (text.length() == 0) {
				            	text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// The item is stored before showDialog(3), because onPrepareDialog starts the fetch
			// from pendingTrackItem.
			case 6:
				audioItem = (playlist != null ? playlist.getItem(index) : null);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
				break;
			// Downloads apply only to downloadable, non-live items; the play intent is wrapped in
			// a PendingIntent so the download can start playback of this track when it finishes.
			case 11: {	// download menu option
				audioItem = (playlist != null ? playlist.getItem(index) : null);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent takes a fresh request code, so with flags 0 one request
					// does not reuse another's PendingIntent.
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);
					}
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81503_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
					}
					// A pending load intent is embedded so the saved playlist can be loaded when
					// the play intent fires.
					Intent loadIntent = Radio81503_PlaylistManager.createLoadIntent(this, "Radio81503_playlist.json");
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));				
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (autoPlayIntent != null) {
						// The bound cache service is used when available, otherwise a DOWNLOAD
						// intent starts it.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 12:	// resume download
				// Resuming goes through queueDownload, or a DOWNLOAD intent with auto-play off
				// when the cache service is not bound.
				audioItem = (playlist != null ? playlist.getItem(index) : null);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);		
					} else {
						Intent serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
				break;
			case 13:	// stop download
				// Stopping a download needs both a playlist and a bound cache service.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the track from the list.
			case 14:	// play cached file
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:	// pause the track
				if (audioService != null && playlist != null) {
					// Pause and stop only act when the service plays this list and the row is its
					// current track.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:	// stop the track
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:	// reset download progress
				// Resetting progress on the current track stops playback first; on other tracks
				// only the cached progress is set to 0.
				boolean updateUi = false;
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						updateUi = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						updateUi = true;
					}
					
					if (updateUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// delete cached file for the track
				// Deletion uses the bound cache service or a DELETE intent.
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
			// Every listed group returns true, even when its feature flag kept it from acting;
			// unknown groups go to the superclass.
			if (handled) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	private String getListeningToText(AudioItem item) {
    	// Builds "title (album, artist, year)" with missing parts left out; example: title "T",
    	// artist "A", year "1975" gives "T (A, 1975)".
    	String itemText = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
    			String album = item.album;
    			String artist = item.artist;
    			String year = item.year;
    			boolean hasAlbum = (album != null && album.length() > 0);
    			boolean hasArtist = (artist != null && artist.length() > 0);
    			boolean hasYear = (year != null && year.length() > 0);
    			if (hasAlbum || hasArtist || hasYear) {
        			itemText = title + " ("; 
        			if (hasAlbum) {
        				itemText += album;
        				if (hasArtist) {
            				itemText += ", " + artist;
        				}
        				if (hasYear) {
            				itemText += ", " + year;
        				}
        			} else {
        				if (hasArtist) {
            				itemText += artist;
            				if (hasYear) {
                				itemText += ", " + year;
            				}
        				} else {
            				if (hasYear) {
                				itemText += year;
            				}
        				}
        			}
        			itemText += ")";
        		} else {
        			itemText = title;
        		}
        		// Remote items add their URI after a space; an item without a title gives its URI
        		// alone.
        		if (item.isRemote()) {
        			itemText = (itemText.length() > 0 ? itemText + " " : itemText) + item.uri;
        		}
        	} else {
        		String url = item.uri;
        		if (url != null && url.length() > 0) {
        			itemText = item.uri;
        		}
        	}
		}
    	// An empty result returns "" so callers can fall back to the station name.
    	return (itemText.length() > 0) ? getString(R.string.listening_to, itemText) : "";
	}
	
    /**
     * Requests permission to set the audio item as a system ringtone, notification sound, or alarm sound based
     * on the passed-in request code, which must be one of {1, 2, 3}; the audio track at the passed-in index is 
     * set as the sound if the permission is granted. 
     * 
     * @param requestCode the request code for the permission request
     * @param index the track index
     */
    private void requestSoundPermission(int requestCode, int index) {
		// The code and index are stored before any dialog, because the later callbacks only
		// receive the code.
		pendingRequestCode = requestCode;
		pendingSoundIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial a rationale dialog is shown first, and its OK button
			// requests the permission with the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio81503.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingSoundIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundIndex = -1;
					}
				});
			} else {
				// Without a rationale the system prompt is shown directly, and the answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// When already granted, the sound is set at once: 1 for ringtone, 2 for notification
			// and 3 for alarm; other codes do nothing.
			switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS:
				setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS + 1:
				setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS + 2:
				setSystemSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The pending request is cleared once the sound has been handled.
			pendingRequestCode = -1;
			pendingSoundIndex = -1;
		}
    }
    
    /**
     * Asks the user to grant the write-settings permission before setting a system sound; the request
     * code and track index are kept for when the user returns from the settings screen. 
     * 
     * @param requestCode the request code for the later permission request
     * @param index the track index
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingSoundIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system write-settings page for this package; the result arrives in
					// onActivityResult with code 50.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Declining or cancelling drops the pending request.
					pendingRequestCode = -1;
					pendingSoundIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundIndex = -1;
			}
		});
    }
    
    /**
	 * Starts the SetRingtoneService to set the audio item at the passed-in index as the system ringtone,
	 * notification sound, or alarm sound based on the passed-in type.
	 * 
	 * @param index list item position
	 * @param type audio type ringtone, notification, or alarm  
	 */
    private void setSystemSound(int index, int type) {
		// Checked in order: storage mounted, playlist present, valid index, not a live stream, and
		// phone service for ringtones.
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName throws for unknown types, and callers only pass the
						// three RingtoneManager constants.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Start the service to fetch the audio and set the sound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The item, its playlist folder and the sound type go to
						// SetRingtoneService, which reports through RINGTONE_SET or ERROR
						// broadcasts.
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Returns the display name of the passed-in sound type.
     * 
     * @param type ringtone, notification, or alarm type
     * @return the corresponding string value
     */
	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
}
