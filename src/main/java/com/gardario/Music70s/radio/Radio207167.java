/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle and repeat controls and a
 * per-track context menu. In onCreate the playlist is either built at once from resource arrays or
 * requested from the playlist manager service, whose answers arrive as local broadcasts in
 * PlaylistManagerReceiver. onStart binds the playback service and registers the receivers, and
 * onStop undoes both and saves an expandable playlist. When the service connects, the activity's
 * playlist and the service's playlist are made the same object where they describe the same list,
 * and a one-time autoplay may start. Track details flow through two managed dialogs: a progress
 * dialog starts a metadata task, whose callback closes it and opens the info dialog. Setting a
 * ringtone, notification or alarm sound passes through a write-settings check and a storage
 * permission request before SetRingtoneService is started.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener, so every user action on the list or the controls comes back through
 * this class.
 */
public class Radio207167 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog 3 is the spinner shown while metadata is fetched; onPrepareDialog starts the fetch,
	 * and its result removes dialog 3 and shows dialog 2 through showTrackInfo.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu groups, also used as permission request codes
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;
	private static final int SHARE = 4;
	/**
	 * TRACK_INFO is checked before the switch in onContextItemSelected, so group 6 never reaches
	 * it. onRequestPermissionsResult maps the request codes 1 to 3 back to the matching
	 * RingtoneManager types.
	 */
	private static final int TRACK_INFO = 6;

	/**
	 * Static, so every instance of this activity shares one helper; it is only consulted by
	 * isParentReachable with the key "material".
	 */
	private static AndromoActivity.ThemeHelper materialChecker = new AndromoActivity.ThemeHelper();

	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
	 * the share actions use it to name the station when a track yields no text.
	 */
	int stationIndex = -1;
	/**
	 * Holds a ringtone action (one of the SET_* groups) and its track position across the
	 * permission dialog, the system settings screen and the permission callback. -1 in both means
	 * nothing is pending, and every ending path resets both to -1.
	 */
	private int permissionRequestCode = -1, permissionRequestIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so later messages only change the text of
	 * the same Toast.
	 */
	private Toast toast = null;

	/**
	 * Both start at the same fixed ARGB value and are replaced by applyThemeColor once the toolbar
	 * theme or a swatch colour is known.
	 */
	private int textColor = -536870913, secondaryTextColor = -536870913;
	/**
	 * Set only by onToolbarSwatchReady when a primary colour is supplied, and painted behind the
	 * player controls.
	 */
	private int toolbarColor;

	// These fields control what goes into the track context menu.
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
	 * that item from the menu.
	 */
	private boolean shareShowAsAction = true;

	// media player service
	private boolean serviceBound = false, serviceStarting = false;
	/**
	 * serviceStarting is set as soon as bindService is called and is cleared only in onStop, so
	 * onStart never binds twice and onStop unbinds even a connection that has not reported back
	 * yet. audioService itself stays null until onServiceConnected.
	 */
	private AudioService audioService;

	// cache service
	private AudioCacheService cacheService;
	/**
	 * Filled only by cacheConnection. Every use of cacheService checks for null and falls back to
	 * starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private CacheRequest cacheListener;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop, giving one registration per start and stop cycle.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// control the sync to cache task
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when dialog 2 is first created; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These texts are filled by fillTrackInfo, written to the saved state and read back in
	 * onCreate, so dialog 2 can be refilled with the same content after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView: captured in onSaveInstanceState, reset to 0
	 * by showTrackInfo for new content, and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Non-null from the moment a track-info request is made until its result is shown or dropped.
	 * It is saved as a Parcelable, so a recreated activity treats the fetch as still pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared once a result is delivered.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the most recent live stream whose metadata lookup returned null. While a stream's URI
	 * equals it, onPrepareDialog skips the network lookup and shows empty metadata for that
	 * stream.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is on screen; cleared by its OK button or by cancelling it, and saved
	 * across recreation.
	 */
	boolean showingTrackInfo;

	private String statusText;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding; the playlist
	 * then comes from the playlist manager service and is saved in onStop and reloaded in
	 * onRestart, instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a service acts on it and
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a non-configuration instance is retained and reset to false on every onPause.
	 */
	private boolean configChanging;
	/**
	 * Display rotation read in onCreate; stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh launch, -1 for
	 * none; when set it is played instead of track 0.
	 */
	private int autoPlayIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * refreshItem is the menu's refresh action, kept only while refreshNeeded is true.
	 * startProgressWhenReady remembers a request to show refresh progress made before the menu
	 * existed, and onCreateOptionsMenu honours it.
	 */
	private boolean startProgressWhenReady, refreshNeeded;

	/**
	 * The activity's copy of the station playlist. It may be swapped for the service's instance
	 * when both describe the same list, so index and state changes are then shared.
	 */
	private Playlist playlist;

	// UI elements that need to be updated when the track changes or time ticks
	private boolean blinkOn = false;
	/**
	 * These views are looked up on first use. titleView and seekBar are nulled in onStop, and
	 * titleView also in playTrack, so the next update looks them up again and updatePlayerUi
	 * rewrites the title.
	 */
	private TextView titleView = null;
	private SeekBar seekBar = null;
	private TextView timeView = null;
	private ImageButton playButton = null, pauseButton = null, stopButton = null;

	/**
	 * Built during construction on the main thread, so runnables posted from the metadata task
	 * callbacks run on the UI thread where dialogs can be changed.
	 */
	private final Handler uiHandler = new Handler();

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service whose get() may return null, which is
			// why later steps test audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A service already paused on this list makes the time display blink at once, matching
			// what the Paused broadcast does later.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty list that is the same list as the activity's wins:
				// the activity adopts the service's instance so both share the current index and
				// playback state, and the adapter is rebound to it. A service holding a different
				// non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// An empty or missing service playlist is replaced by the activity's list,
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track index from the launching intent wins over the generic "play from the
				// start" request. Both flags are cleared, so an autoplay happens at most once per
				// launch. As in refreshList, a playing service, or one paused on this playlist, is not
				// interrupted.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: the service is paused on another station's playlist, so idle is true
				// and autoplay may start; paused on this same playlist, idle is false and the
				// listener's paused position is kept.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayIndex >= 0) {
					if (idle) playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (idle) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service is told to work on the shared "audio_cache.dat" file and to queue
			// merging this activity's own cache file into it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.queueMerge("Radio207167_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	// blinks the time display while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible; blinkOn holds the state
			// for the next tick and the Blinker decides the timing. Nothing happens before the
			// time view is known.
			if (timeView != null) {
				if (blinkOn) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// time slider position handling
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Updates the time once, then schedules itself again after 1000 ms only while the
			// service reports playing, so pausing or stopping ends the loop and updatePlayerUi
			// starts it again. A position of -1 means none is known and is shown as 0:00; with a
			// seek bar the loop is posted on the bar, otherwise on the time view, and onStop
			// removes it from both.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text from an item. For example title "Song", artist "A" and year "1975"
	 * give "Song (A, 1975)". Without any of artist, album or year the title stands alone. Remote
	 * items get their URI appended after a space. An item without a title falls back to its URI.
	 * A null item, or one with neither title nor URI, gives an empty text.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		CharSequence extra;

		if (item != null) {
			String title = item.title, artist = item.artist, album = item.album, year = item.year;
			if (title != null && title.length() > 0) {
				boolean
					hasArtist = artist != null && artist.length() > 0,
					hasAlbum = album != null && album.length() > 0,
					hasYear = year != null && year.length() > 0;
				// Example without an artist: title "Song", album "B" and year "1975" give "Song
				// (B, 1975)"; with only a year the text is "Song (1975)".
				if (hasArtist || hasAlbum || hasYear) {
					result = title + " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result = result + ", " + album;
						}
						if (hasYear) {
							result = result + ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result = result + ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				} else {
					result = title;
				}
				// A remote item's URI is appended even when the title text came out empty, so the
				// shared text still points at the stream.
				if (item.isRemote()) {
					if (result.length() > 0) result += " ";
					result += item.uri;
				}
			} else {
				// Without a title the URI alone is used; a missing or empty URI leaves the result
				// empty.
				if (item.uri != null && item.uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		extra = result;

		// A non-empty result is inserted into the listening_to format string; an empty one stays
		// empty, and the share actions then fall back to the station name.
		return result.length() > 0 ? getString(R.string.listening_to, extra) : "";
	}

	/**
	 * Asks for storage permission before saving a track as a sound. The pending action and
	 * position are stored first, because a permission request ends in onRequestPermissionsResult,
	 * which reads them back. With permission already granted, the sound is set here and the
	 * pending state cleared.
	 */
	private void saveWithPermission(int ringtoneType, int position) {
		permissionRequestCode = ringtoneType;
		permissionRequestIndex = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, an explanation dialog is shown first; OK requests the
				// permission with the stored code, while Cancel, another button or dismissal
				// clears the pending action.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio207167.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								return;
							default:
								permissionRequestCode = -1;
								permissionRequestIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionRequestIndex = -1;
					}
				});
				return;
			}
			// The SET_* constant doubles as the request code, so onRequestPermissionsResult knows
			// which RingtoneManager type to apply.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				ringtoneType);
			return;
		}
		// Maps the menu group to the RingtoneManager type; any other value does nothing but still
		// clears the pending state below.
		switch (ringtoneType) {
			case SET_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		permissionRequestIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxAgeMillis; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("com.gardario.Music70s.radio.Radio207167.PlaylistManager.action.LOAD", null, this,
			Radio207167_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio207167_playlist.json");
		loadPlaylistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	// Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo() { }
	void refreshTrackInfoViews() { }
	void prepareTrackInfoDialog() { }

	/**
	 * May be called from a task callback. infoTask and trackInfoItem are cleared at once so a
	 * state save no longer records a pending fetch, while the dialog swap is posted to the UI
	 * thread. Each new result starts the info view scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Update playlist in memory, in the service, and on disk. Show toast to confirm selection to user.
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum name so getPlaylistMode can read it back with valueOf; commit
				// writes synchronously before the toast is shown.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	// Update service, playlist in memory, and on disk. Show toast to confirm selection to user.
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The service gets the mode through setRepeatMode, while the activity's playlist field is
		// set directly.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Example with metadata: item title "Station" and song title "Tune" give "Station", two line
	 * separators, then "Tune". The status text lists online or offline (status not 0 counts as
	 * online), current and unique listeners, peak, maximum and bitrate, one per line. Artist,
	 * album and year are always blanked, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// The check against TrackMetadata.empty() compares references, so only that exact object
		// counts as empty here.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String crlf = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + crlf + crlf + metadata.getSongTitle() : item.title;
			shoutcastText = getString(metadata.status != 0
				? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant it receives;
	 * the cancel listener covers dismissal by back or an outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener choice,
		DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, choice)
			.setNegativeButton(android.R.string.cancel, choice)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when playback is on and the service is on this playlist;
	 * otherwise the play button shows, so exactly one of the two is visible once both are found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPlaying) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlaying) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise the file is
	 * resolved through the cache service's path and checked on disk.
	 */
	private boolean hasCachedFile(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
			&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * True for any non-null URI except the one recorded in lastBadHtml, so only the most recent
	 * failing stream is skipped.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Before API 23 never gets here; on newer systems it opens the system screen that lets this
	 * package modify settings, with request code 50. onActivityResult then continues through
	 * saveWithPermission, which may still ask for storage permission, so the user can see two
	 * prompts in a row.
	 */
	private void requestSettingsPermission(int ringtoneType, int position) {
		permissionRequestCode = ringtoneType;
		permissionRequestIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionRequestIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						// Ask the user to allow this app to modify system settings so we can set ringtone
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
						startActivityForResult(intent, 50);
						return;
					default:
						permissionRequestCode = -1;
						permissionRequestIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionRequestIndex = -1;
			}
		});
	}

	// Hands the given playlist to the service, keeping the current track where the service already plays it.
	private void syncServicePlaylist(Playlist newList) {
		// With no service or no new list nothing happens. A service without a playlist simply
		// receives newList.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.prepare() is called before the comparisons below, as the Playlist class
				// expects.
				Playlist.prepare();
				// The carry-over below runs only when the service's list no longer matches the
				// activity's previous playlist.
				if (!servicePlaylist.matches(playlist)) {
					// If the service is playing some other list, it is left untouched and newList
					// is not handed over.
					if (!servicePlaylist.isSameAs(newList)) {
						return;
					}
					int pos = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service is playing. Otherwise the item is looked up in newList, first as an
					// item and then by URI. Example: the service plays the track at index 4 and
					// the reloaded list has it at index 2, so newList's current index becomes 2.
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							pos = newList.indexOf(audioItem);
							if (pos == -1) pos = newList.indexOfUri(audioItem.uri);
						} else {
							pos = -1;
						}
					}
					if (newList.isValidIndex(pos)) newList.setCurrentIndex(pos);
				}
				// The service's playback state is copied onto the new list so the UI and a later
				// save reflect it.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	// Use this to display messages, such as notes about why player buttons
	// are disabled, or about an item you've clicked on.
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * secondary is -1 when no swatch colour is available; the text colour then comes from the
	 * primary colour of the toolbar theme, and stays unchanged if that attribute does not resolve.
	 */
	private void applyThemeColor(int secondary) {
		if (secondary == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.textColor = secondary;
		}
		this.secondaryTextColor = this.textColor;
		// The secondary colour starts as the text colour and is replaced by the toolbar theme's
		// accent colour when that theme resolves.
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}

		ImageView imageView;
		TextView textView;
		imageView = (ImageView)findViewById(R.id.play);
		// SRC_IN tints the icon shapes with the text colour; the play, pause and stop icons, the
		// title and the time all share that one colour.
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.textColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.textColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid item, a non-live item
	 * and, for ringtones only, telephony, showing a long toast for the first that fails. When all
	 * pass, SetRingtoneService receives the item, the playlist folder and the type; it reports
	 * back through the SetRingtoneService broadcasts.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
		} else {
			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
			setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(setRingtoneIntent);
		}
	}

	private void setCurrentTime(String text) {
		if (timeView == null) timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setText(text);
	}

	/**
	 * The index is set on the activity's playlist, but the item is looked up through the adapter.
	 * Nothing is sent when the service is missing or the adapter has no item at that index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView makes updatePlayerUi look the view up again and write the
			// now-playing text, which it skips while the view is already known.
			titleView = null;
			// When still unbound, the UI update is left to onServiceConnected, which this bind
			// leads to.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setTrackTitle(String text) {
		// Kept so it survives recreation through the saved state and so the broadcast handlers can
		// compare it with the no_track text.
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
	}

	private static String getEventKey() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The manager's current playlist is set to a freshly built one with the stored shuffle mode
	 * and repeat off, and the service is given the resource array ids to expand into it. With
	 * SAVE_AFTER_EXPANDING it also writes the JSON file. The result comes as PLAYLIST_EXPANDED or
	 * an ERROR broadcast, both of which stop the refresh progress started here.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.gardario.Music70s.radio.Radio207167.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio207167_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio207167/radio_playlist_66";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio207167_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio207167_track_files);
		playlistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio207167_track_titles);
		playlistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio207167_track_descriptions);
		playlistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio207167_track_types);
		playlistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio207167_playlist.json");
		playlistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		showRefreshItem();
	}

	private void refreshList() {
		// Does nothing before onCreate has found the RecyclerView.
		if (recyclerView == null) return;

		// refresh current list and restore scroll position
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with the row layout; later calls only hand the
			// current playlist to the existing adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio207167));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// The scroll position is restored from the index saved in onPause or before a refresh.
		restoreScrollPosition();
		// The same autoplay rules as in onServiceConnected, for when the playlist arrives after
		// the service connected. An explicit index clears both autoplay requests; without one,
		// track 0 plays only if autoplay is still pending.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			} else {
				if (!autoPlayPending) return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file, so shuffle and repeat choices are shared by all code that opens
	 * the same name.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins; without one the activity's playlist, then the service, then SEQUENTIAL
	 * supply the mode. A stored name not in the enum makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Uses the activity's own private preferences; index 0 is used when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is saved as 0. The playback state name and
			// current index are written alongside the scroll index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEdit.putString("playerState", playlist.playbackState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Leaves the time visible after stopping; a no-op while the time view is still unknown.
	 */
	private void stopBlinking() {
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False until the service is connected or when the service holds a different list; most UI
	 * updates and all service broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 writing settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		return true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			// PHONE_TYPE_NONE marks a device with no phone radio, where a ringtone has no use. A
			// missing TelephonyManager counts as having telephony.
			return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh action view shows progress. Before the menu exists the request is only
	 * remembered, and onCreateOptionsMenu applies it.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) blinker.start();
	}

	/**
	 * Works only while the service plays this playlist. The title is written only when titleView
	 * is null, the time from the service position (-1 shown as 0:00), and the one-second progress
	 * loop is started while playing.
	 */
	private void updatePlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.gardario.Music70s.radio.Radio207167.PlaylistManager.action.SAVE", null, this,
			Radio207167_PlaylistManager.class);
		playlistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio207167_playlist.json");
		// The manager service reads the list to save from its static current-playlist slot, so the
		// slot is set before the SAVE intent is sent.
		Radio207167_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position does not start playback.
		if (position < 0) return;

		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track position and its group id the action, which is how
	 * onContextItemSelected decodes them. The track-info entry appears only when the item exists;
	 * the sound entries depend on the enabled flags, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// You can't set ringtones if there's no telephony framework and therefore no ring
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) menu.add(SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio207167_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return materialChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Code 50 comes from requestSettingsPermission. If writing is now allowed, the pending action
	 * continues through saveWithPermission, which may still ask for storage permission; otherwise
	 * it is dropped. Other codes go only to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system's write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
					saveWithPermission(permissionRequestCode, permissionRequestIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play and pause need a connected service. Previous and next go to the service only when
		// it plays this list; otherwise they just move the activity's cursor and redraw the rows.
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The play intent carries the playlist's current index, or 0 without a playlist.
				playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode from getPlaylistMode rather than the playlist
			// field, so it follows the last saved choice.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// A click advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
			// OFF; for example from ONE_TRACK it sets ALL_TRACKS and toasts repeating_all_songs. A
			// null or missing mode counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * For track menus the item id is the track position, as set in onCreateItemContextMenu. An id of -1
	 * is passed to the superclass untouched.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Only stores the item and opens dialog 3; onPrepareDialog for that dialog starts the
		// actual metadata request.
		if (groupId == TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case SET_RINGTONE:
				if (ringtoneEnabled) {
					// When writing settings is already allowed, the flow goes straight to the
					// storage permission check; otherwise the system settings screen comes first
					// and onActivityResult resumes it.
					if (canWriteSettings()) {
						saveWithPermission(SET_RINGTONE, itemId);
					} else {
						requestSettingsPermission(SET_RINGTONE, itemId);
					}
				}
				break;
			case SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(SET_NOTIFICATION, itemId);
					} else {
						requestSettingsPermission(SET_NOTIFICATION, itemId);
					}
				}
				break;
			case SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(SET_ALARM, itemId);
					} else {
						requestSettingsPermission(SET_ALARM, itemId);
					}
				}
				break;
			case SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							// An item that yields no text is shared as the station name in the
							// listening_to format instead.
							String shareText = text.length() == 0
								? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Downloads the item into the cache and plays it afterwards. A PendingIntent to
			// AudioService carries the track index, playlist id, manager action prefix, optional
			// title and a pending load intent for the saved playlist. Live streams and
			// non-downloadable items are skipped.
			case 11:
				// download into the cache and play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next, so the play
						// intent and the load intent are kept distinct by the system.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio207167_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
						}
						Intent loadIntent = Radio207167_PlaylistManager.createLoadIntent(this, "Radio207167_playlist.json");
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent that carries the
							// same play intent to send when the download finishes.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download without autoplay: it is queued on a bound service or sent as a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:
				// download into the cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the entry does nothing.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			// Pauses only when this exact track is current in the service's playlist, so a menu on
			// another row cannot pause what is playing.
			case 16:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets a track's saved progress. For the current track of this playlist playback is
			// stopped and the cached progress zeroed; for any other track only the cached progress
			// is zeroed, which needs a bound cache service. Rows are redrawn only when something
			// changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
					}
				}
				break;
			// A bound cache service deletes the file directly; otherwise a DELETE intent is sent
			// to AudioCacheService.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio207167_activity_title);
		// The control bar is inflated before the buttons are looked up below, since the buttons
		// live in that layout.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
		// can skip relayout on updates.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// restoringTrackInfo is true when dialog 2 was showing or a fetch was still pending;
			// either one makes the playlist load below use a max age of 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The intent's track index is honoured only on a fresh launch, so a rotation does not
			// replay it.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, an expandable list is loaded from disk with a
		// max age of 86400000 ms (24 hours), or 0 when track info is shown or restored; a plain
		// list is built at once from the four resource arrays.
		if (!Radio207167_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio207167_track_types,
				R.array.Radio207167_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio207167/radio_playlist_66";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio207167_track_files,
					R.array.Radio207167_track_titles,
					R.array.Radio207167_track_descriptions,
					R.array.Radio207167_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// With a load in progress, the playlist arrives later through PlaylistManagerReceiver;
			// on a fresh launch expandability is recomputed here, and refresh progress is shown
			// while the manager is expanding.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio207167_track_types,
					R.array.Radio207167_track_files);
			}
			if (Radio207167_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 means no swatch colour yet, so the toolbar theme's colours are used until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is inflated without a parent and kept in trackInfoView so
				// onPrepareDialog can fill it each time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels a running task and removes the dialog, so the
				// next request creates a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item receives the always-show flag and the share icon.
		if (shareShowAsAction) {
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
		// The refresh item stays only for expandable lists; a progress request made before the
		// menu existed is applied now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved first so refreshList can restore it once the expanded
			// list arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// Prefers the service's now-playing text, ignoring the no_track placeholder text,
				// and appends a remote item's URI. Example: now playing "Tune" on a remote stream
				// gives the listening_to text for "Tune", a space, then the URI.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is described instead.
					text = describeItem(playlist.getCurrentItem());
				}
				// With no text at all, the station name is shared in the listening_to format.
				String shareText = text.length() == 0
					? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Both shuffle items report false, so super.onOptionsItemSelected also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll index and playback state current for the next
		// restore.
		saveListState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is refilled from the trackInfo fields on each show; dialog 3 starts a new
		// metadata request each time it is shown.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider and text are shown only when its text is
				// non-empty and hidden otherwise; an empty title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading),
						artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading),
						albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading),
						yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading),
						shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading),
						descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description text has
								// been laid out; scrolling earlier would have no height to move
								// through.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// For a live stream the network lookup runs only when its URI is not the last
					// failing one; otherwise empty metadata is shown at once.
					if (item.type.isLiveStream()) {
						// Stream track info
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata metadata) {
									// A failed lookup records the URI so the next request for this
									// stream skips the network, and the dialog still opens with
									// empty metadata.
									if (metadata == null) {
										lastBadHtml = item.uri;
										metadata = TrackMetadata.empty();
									}
									showTrackInfo(item, metadata);
								}
							};
							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallback);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, TrackMetadata.empty());
						return;
					}
					// File track info
					trackInfoItem = item;
					// For files, null metadata closes the spinner without opening the info dialog.
					TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							if (metadata != null) {
								showTrackInfo(item, metadata);
								return;
							}
							infoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
						infoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset names are resolved against the playlist folder: folder "audio"
							// and uri "song.mp3" open "audio/song.mp3", while a null or empty
							// folder uses the uri alone.
							filename = folder == null || "".equals(folder) ? filename : folder + "/" + filename;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException ioe) {
							// If the asset cannot be opened, the spinner is closed and the info
							// dialog opens with empty metadata.
							ioe.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
						return;
					}
					// Any non-asset file is read by URI through StreamInfoTask.
					StreamInfoTask fileTask = new StreamInfoTask(fileCallback);
					infoTask = fileTask;
					fileTask.execute(new String[]{item.uri});
					return;
				}
				// No pending item, for example after the fetch was dropped, closes the spinner and
				// shows track_info_unavailable.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio207167.this, R.string.track_info_unavailable,
								Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The position comes from permissionRequestIndex stored before the request; only the first
		// grant result is checked. Unknown codes go to the superclass, and the pending state is
		// cleared on every path.
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed here: an EXPANDED status triggers a new expansion
		// and a SAVED status a load with the 24-hour max age; other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio207167_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is captured only while dialog 2 is showing; otherwise it is not
		// written and the restore reads the default 0.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// playerType is refreshed from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind uses the START action with a player type extra; playlist reconciliation then
		// happens in onServiceConnected.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null,
				this, AudioService.class);
			serviceIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// With no service connected yet this does nothing, and onServiceConnected updates the UI
		// later.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unless the manager is already saving, the current list is saved on every stop.
		if (playlistExpandable && !Radio207167_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in progress, and both flags are reset so the next
		// onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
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
		if (blinker != null) {
			blinker.stop();
			if (timeView != null) timeView.setVisibility(View.VISIBLE);
		}
		// The progress loop may be posted on either view, so it is removed from both before the
		// views are dropped.
		if (timeView != null) timeView.removeCallbacks(progressRunnable);
		if (seekBar != null) seekBar.removeCallbacks(progressRunnable);
		// Dropping these views makes the next update look them up again in the current layout.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		// A primary of -1 leaves the control bar colour as it is; the secondary value, even -1, is
		// passed on to applyThemeColor.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(secondary);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when a service exists and either
				// has no playlist or holds the same list as the old one. That service is then
				// handed the new list again after the sync.
				boolean samePlaylist = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded list comes from the manager's static slot; repeat is reset to OFF and
				// shuffle taken from the stored mode before the list is synced, shown, saved and
				// reflected in the controls.
				Playlist newList = Radio207167_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// A missing or expired saved list makes the activity expand the playlist from its
			// resources.
			if ("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same adoption as for a loaded list but without saving, since expansion already
			// saves; the refresh progress is stopped in every case.
			if ("com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio207167_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
				return;
			}
			// Only the ERROR broadcast reaches the status check, and only ERROR_EXPANDING stops
			// refresh progress; PLAYLIST_SAVED causes no action.
			if (!"com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.gardario.Music70s.radio.Radio207167.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service is playing this playlist, so
			// another station's playback does not change this screen.
			if (!isPlayingThisPlaylist()) return;
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing already shows the pause button and resets the time, so the
					// controls respond before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player clears the title unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the rows so per-track state shown in the list follows
				// playback.
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
				return;
			}
			// The seek position extra defaults to 0 when missing.
			if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
					return;
				}
				int pos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
				setCurrentTime(TimeFormatter.format(pos));
				return;
			}
			if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// An empty text becomes no_track. While the service is stopped and a real
					// title is shown, a new text blanks the title instead of showing it.
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR updates the title, with its message when present; TRACK_CHANGED causes no
			// action.
			if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
				&& "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads the playlist, cache service and
		 * audio service through it.
		 */
		Radio207167 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service the task reports no change.
			if (currentPlaylist != null && activity.cacheService != null) {
				// When storageReady is false, flagged items are unflagged and DOWNLOADED items
				// reset to NONE, whatever is on disk.
				boolean storageReady = NetworkState.isWifi();
				boolean downloadsAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead
					// of the service's current item.
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.cacheService.isRegistered(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A flagged item loses its flag when its cached file is gone; an
								// unflagged DOWNLOADED item is flagged if its file exists, or
								// reset to NONE if not.
								if (cacheItem.flagged) {
									if (!(storageReady && activity.hasCachedFile(cacheItem.fileName))) {
										activity.cacheService.setFlagged(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setFlagged(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items are queued again when downloads are allowed,
								// skipping live streams and non-downloadable items; this does not
								// count as a change.
								if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !isPlayingItem)) {
									// A PLAYING or STREAMING mark on any item other than the one
									// the service is playing on this list is set to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The item the service is playing is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; in any other state it is left
							// unchanged.
							if (samePlaylist && isPlayingItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the flag and DOWNLOADED checks run; items needing no
					// change are skipped, so changed stays accurate.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isRegistered(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.flagged) {
									if (storageReady && activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setFlagged(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.hasCachedFile(cacheItem.fileName)) {
										activity.cacheService.setFlagged(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only for a finished, uncancelled run that changed something, and
			// only while the list view exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
