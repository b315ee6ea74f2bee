/*
 * Shows one radio station's playlist in a list and drives a separately running audio service for
 * playback, with play, pause and stop controls above the list. onStart binds to the audio service
 * and registers local broadcast receivers for playback state, ringtone results and playlist
 * manager events, and onStop undoes each of these. The playlist is either built straight from
 * resource arrays in onCreate or, when expandable, loaded or expanded by a playlist manager
 * service whose broadcasts hand the result back. PlaylistManagerReceiver then adopts that
 * playlist, hands it to the audio service and redraws the list. Context menu actions cover
 * sharing, a track info dialog fed by background tasks, cache downloads and setting a ringtone
 * after write-settings and storage permissions. A requested auto-play runs once, from whichever of
 * onServiceConnected or refreshPlaylistView first finds both the playlist and the service.
 */
package com.gardario.Music70s.radio;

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
 * Acts as the click listener for the control buttons and as the item click and context menu
 * listener handed to every PlaylistAdapter it creates.
 */
public class Radio77105 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Station index used for the share fallback text; -1 means unset, and onCreate replaces it
	 * with StationNames.getDefaultIndex.
	 */
	int appId = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Menu group (GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM) of a sound request that is
	 * waiting on a permission dialog or the write settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist index of the waiting sound request, because
	 * handlePermissionAndSet receives the index as its type argument.
	 */
	private int pendingRequestType = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * The playlist shown in the list. onServiceConnected and the playlist manager broadcasts can
	 * replace it with another instance, so it must not be cached elsewhere.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean enabled = true;
	private CacheRequest playlistLoader;
	private LocalBroadcastManager localBroadcastManager;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Defaults used until applyThemeColor runs; the alpha byte 0xdf is 223 of 255, about 87
	 * percent opacity.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call made before the connection arrived. onStart and playTrack check it
	 * so they do not bind twice, and onStop unbinds even when the connection never came.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;

	/**
	 * True on a fresh launch that did not come from a notification; track 0 is then started once,
	 * unless autoPlayTrackIndex names a track.
	 */
	private boolean autoPlayPending;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;
	private boolean playlistExpandable;

	/**
	 * Index from the "AutoPlayTrack" launch extra, or -1. Reset to -1 once it has been acted on.
	 */
	private int autoPlayTrackIndex = -1;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Remembers a request to show the refresh progress that arrived before the refresh menu item
	 * existed, so onCreateOptionsMenu can show it once the item is inflated.
	 */
	private boolean progressActive;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private MenuItem refreshMenuItem;

	/**
	 * Read by the blinker before each toggle; starting at false, the first tick hides the time.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Display rotation taken in onCreate.
	 */
	private int lastRotation = -1;

	// Audio controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// TrackInfoDialog
	private View trackInfoView;

	/**
	 * Last text written to the title view, kept even when the view is missing, and saved in
	 * instance state.
	 */
	private String statusText;

	// For showing track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the track info dialog (id 2) should show its fields. The dialog's OK and cancel
	 * handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info dialog, saved across recreation and restored when the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up. Keeping it set
	 * lets onSaveInstanceState store the request, so a recreated activity fetches it again.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream that delivered no metadata. Later requests for that uri skip the
	 * network fetch. Volatile because the value is written from posted runnables and read in
	 * dialog preparation.
	 */
	volatile String lastBadHtml;

	/**
	 * The service connection for the audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Takes the service instance out of the binder's reference, points the cache at the shared
		// cache file, and then queues this station's own cache file for merging. The current file
		// is set before the merge is queued.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77105_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flags are reset here; audioCacheService keeps its last value.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Makes the elapsed time blink while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		// Runs on each blinker tick. It shows the time when the flag is set and hides it
		// otherwise, then flips the flag, so the time alternates between visible and hidden while
		// paused.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		// Polls the service position once a second. A position of -1 shows as "0:00". The runnable
		// reposts itself only while the service reports playing, so pausing or stopping ends the
		// loop. It posts on the seek bar when there is one and otherwise on the time view, which
		// is why onStop removes it from both views.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) // check if still playing
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setTimeText(formatTime(currentPosition));
					else
						setTimeText("0:00");
					if (audioService.isPlaying()) { // check if still playing
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The pause button is shown only when playback is running and the service holds this
	 * activity's playlist. Any other case shows the play button, even when another playlist is
	 * playing. Both buttons are looked up lazily because onStop and the stub inflation can leave
	 * them unset.
	 */
	private void setPlayingControls(boolean playing) {
		if (playing && isPlayingCurrentPlaylist())
			playing = true;
		else
			playing = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The text is stored first, so statusText survives in saved state even before the title view
	 * exists.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is rewritten only when
	 * trackTitleView is null. playTrack and onStop null that view on purpose, so the next call
	 * fetches the view again and writes the service's now-playing text.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(formatTime(currentPosition));
				} else
					setTimeText("0:00");
				// Starts the once-a-second progress loop. progressUpdater stops reposting by
				// itself once playback ends.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			} else {
				setTimeText("0:00");
			}
			setPlayingControls(audioService.isPlaying());
		}
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking() {
		// Restores visibility when the blinker stops, because the blinker may have been halted in
		// its hidden phase.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Builds the share text for a track. Title "Song", artist "A", empty album and year "1975"
	 * give "Song (A, 1975)". With only album "B" set, the result is "Song (B)". Without a title,
	 * the uri is used and nothing else is added. The result is wrapped in
	 * R.string.listening_to, unless it is empty.
	 */
	private String buildListeningText(AudioItem item) {
		// Returns the share text, or "" when the item is null or has neither a title nor a uri.
		String text = "";
		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (title == null || title.length() == 0) {
				// No title - use the file
				if (item.uri != null
						&& item.uri.length() > 0) {
					text = item.uri;
				}
			} else {
				// Parentheses appear only when at least one of year, album or artist is non-empty;
				// otherwise the title stands alone.
				if (!(year == null || year.length() == 0)
						|| !(album == null || album.length() == 0)
						|| !(artist == null || artist.length() == 0)) {
					text = title + " (";
					if (artist == null || artist.length() == 0) {
						if (album == null || album.length() == 0) {
							if (!(year == null || year.length() == 0))
								text += year;
						} else {
							text += album;
							if (!(year == null || year.length() == 0))
								text += ", " + year;
						}
					} else {
						text += artist;
						if (!(album == null || album.length() == 0))
							text += ", " + album;
						if (!(year == null || year.length() == 0))
							text += ", " + year;
					}
					text += ")";
				} else {
					text = title;
				}
				// Remote items also get their uri after a space, for example "Song (A) " followed
				// by the uri.
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
		}
		// An empty result stays "", so callers can detect it and fall back to the station name.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * The service connection for the audio service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connection the service is taken from the binder and the controls and time are
		// refreshed. The service's playlist is then checked: when it has none, it receives this
		// one. When it has the same playlist, the service's instance is adopted here and in the
		// adapter, so index and state are shared. A different playlist is left alone, so playback
		// on another station goes on.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Runs before any playlist handover; it does nothing unless the service already plays
			// this playlist.
			updateNowPlaying();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Without a playlist yet, auto-play waits for refreshPlaylistView, which runs when the
			// playlist arrives.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					// Service doesn't have an existing playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(oldPlaylist)) {
					// After this line both sides point at one object, so index changes made by
					// either are seen by both.
					playlist = oldPlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView
							.getAdapter());
					if (adapter != null)
						adapter.setPlaylist(oldPlaylist);
				}
				// An explicit track index wins over the pending start at track 0. Both are
				// cleared, so auto-play runs at most once. As in refreshPlaylistView(), it never
				// interrupts playback or restarts this playlist's paused track.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService
								.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Asks the cache service for the local path of a source and checks that the file exists. It
	 * returns false when the cache service is not connected or the source is null or empty.
	 */
	private boolean isAudioCached(String from) {
		if (audioCacheService == null || from == null || from.length() == 0)
			return false;
		final String toFile = audioCacheService.getFilePath(from);
		final File file = new File(toFile);
		return file.exists();
	}

	private static String formatTime(int from) {
		return TimeFormatter.format(from);
	}

	// Fills the track info dialog fields from the item and its stream metadata
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String info;
		// Compared by reference with TrackMetadata.empty(). Any other instance, even one with
		// blank fields, is shown as stream metadata. When a song title is present, it follows the
		// item title after a blank line. A server status of 0 reads as offline.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// With metadata song "Hit" and item title "Station", the dialog title becomes
			// "Station", two line separators, then "Hit".
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle()
					: item.title;
			info = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			info = "";
		}
		// Stream metadata has no artist, album or year, so those fields are cleared and their
		// dialog sections hide.
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
	void clearTrackInfo() {
	}
	void refreshTrackInfoViews() {
	}
	void prepareTrackInfoDialog() {
	}

	/**
	 * Called from the fetch listeners. The request state is cleared at once, so a later save does
	 * not restart a finished fetch. The dialog work is posted to the handler, which is tied to the
	 * thread that built the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the track info dialog (id 2) is shown,
					// so the two never stack.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that returned no metadata has its uri recorded. The next
					// request for that uri in onPrepareDialog then skips the fetch and shows the
					// empty result straight away.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
							&& shouldFetchMetadata(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	// False when the url already failed to deliver stream metadata
	private boolean shouldFetchMetadata(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Hands the given playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service has no playlist, the
		// new one is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// The index carry-over runs only when the service's playlist does not match this
				// activity's playlist. If the service holds an unrelated playlist, the method
				// returns without handing anything over.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist))
						return;
					int currentTrack = oldPlaylist.getCurrentIndex();
					// The old index is kept only if its item is still the one the service plays.
					// Otherwise the service's current item is looked up in the new playlist, first
					// by item and then by uri; for example, an item at old index 2 found at new
					// index 5 moves the index to 5.
					if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem thatItem = audioService.getCurrentItem();
						if (thatItem != null) {
							currentTrack = newPlaylist.indexOf(thatItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(thatItem.uri);
						} else
							currentTrack = -1;
					}
					// An index of -1, or any index outside the new playlist, leaves the new
					// playlist's own index unchanged.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// Copies the service's playback state so the list shows the right state for the
				// new instance.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Final cleanup logic
	 */
	@Override
	public void onDestroy() {
		// Stops any running info fetch and drops the pending request before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code is the menu group, and pendingRequestType carries the playlist index.
		// The groups map to sound types 1, 2 and 4, as in handlePermissionAndSet. Empty or denied
		// results set nothing.
		switch (requestCode) {
		case GROUP_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestType, 1);
			}
			break;
		}
		case GROUP_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestType, 2);
			}
			break;
		}
		case GROUP_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestType, 4);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		// Cleared after every result, including ones for other request codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private void requestSettingsPermission(final int requestCode, int type) {
		// Stored before the dialog opens, because the answer arrives later in onActivityResult.
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		// The positive button opens the system write-settings screen for this package with request
		// code 50. The negative button and cancel clear the pending request.
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							String permission = Settings.ACTION_MANAGE_WRITE_SETTINGS;
							Intent permissionIntent = new Intent(permission);
							permissionIntent.setData(Uri.parse("package:"
									+ "com.gardario.Music70s.radio"));
							startActivityForResult(permissionIntent, 50);
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Result of the write settings screen opened by requestSettingsPermission()
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The permission is checked again instead of trusting resultCode. When granted, the stored
		// request goes on into the storage permission check in handlePermissionAndSet.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1)
					handlePermissionAndSet(pendingRequestCode, pendingRequestType);
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent(
				"com.gardario.Music70s.radio.Radio77105.PlaylistManager.action.LOAD", null,
				this, Radio77105_PlaylistManager.class);
		loadIntent.putExtra(
				"com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
				"Radio77105_playlist.json");
		loadIntent.putExtra(
				"com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.gardario.Music70s.radio.Radio77105.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio77105_PlaylistManager.class);

		// An empty playlist with this screen's name and modes is published as the manager's
		// current playlist before the EXPAND request starts. Only resource ids and the file name
		// travel in the intent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio77105/radio_playlist_7";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio77105_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra(
				"com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77105_track_files);
		expandIntent.putExtra(
				"com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77105_track_titles);
		expandIntent.putExtra(
				"com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77105_track_descriptions);
		expandIntent.putExtra(
				"com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77105_track_types);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
				"Radio77105_playlist.json");
		// Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not save
		// again.
		expandIntent.putExtra(
				"com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// hideRefreshAction.
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.gardario.Music70s.radio.Radio77105.PlaylistManager.action.SAVE", null,
				this, Radio77105_PlaylistManager.class);
		saveIntent.putExtra(
				"com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
				"Radio77105_playlist.json");

		// The save intent carries only a file name, so the playlist to save is handed over through
		// setCurrentPlaylist just before the service starts.
		Radio77105_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void refreshPlaylistView() {

		// Does nothing before onCreate has found the list view.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only has its playlist swapped, so its listeners
		// stay wired to this activity.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio77105));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView
					.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls back to the row saved by saveListState.
		restoreListPosition();

		// This is the same one-time auto-play as in onServiceConnected; whichever finds both the
		// playlist and the service first runs it. For example, with the service paused on another
		// station's playlist the track starts; paused on this playlist, it is not restarted.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameAsPlaying = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameAsPlaying))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean sameAsPlaying = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameAsPlaying))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the activity leaves the foreground.
		saveListState();
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode;
		// The stored text must be a ShuffleMode constant name, as written by setPlaylistMode.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		// With no stored mode, the playlist's mode is used, then the service's, and finally
		// SEQUENTIAL.
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
		// Sets the mode on both this playlist and the service's playlist, which may be the same
		// object, then stores the mode name. commit writes synchronously. The options menu passes
		// null text, so those changes show no toast.
		if (playlist != null)
			playlist.shuffleMode = mode;
		if (audioService != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
				audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		// Goes through the service's setter, unlike shuffle, and is stored under REPEAT_MODE. Only
		// the toast text depends on the caller.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	// Save state of track list
	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved. NO_POSITION, for example on an empty list, is
			// stored as 0.
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The playback state and current index are stored with the row, but
					// restoreListPosition reads back only "listIndex".
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Restore saved state of track list
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Gates most UI updates and every AudioServiceReceiver broadcast, so events from another
		// station's playback do not change this screen.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void playTrack(int index) {
		// The index is set on the playlist even when nothing can be played yet, so the list still
		// highlights the choice.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// The item comes from the adapter, and recyclerView must already be set by onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(index);
		// Plays only with an item and a connected service. The playlist is handed over first so
		// the TRACK_INDEX extra refers to it.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra(
					"com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Nulling the view makes the next updateNowPlaying write the new track's title.
			trackTitleView = null;

			// If the service is not bound yet, binding with the play intent brings
			// onServiceConnected, which refreshes the controls; otherwise they are refreshed here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only expandable playlists are persisted, and never while the manager is already saving
		// or expanding.
		if (playlistExpandable) {
			if (!Radio77105_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind was requested even if no connection arrived, and resets both flags
		// so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Each receiver is unregistered and nulled so onStart registers a fresh one.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}

		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// The views are dropped so they are looked up again, and the next updateNowPlaying
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;

		// Collapses refresh progress; onCreate or onRestart brings it back if the manager is still
		// expanding.
		hideRefreshAction();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77105_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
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

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A toolbar color of -1 means none was chosen; the controls bar then keeps its color. The
		// text color is applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}

		// Passing -1 here makes applyThemeColor use the toolbar theme's primary color.
		applyThemeColor(textColor);
	}

	// A color of -1 takes the text color of the toolbar theme
	private void applyThemeColor(int color) {
		if (color == -1) {
			int thisTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (thisTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, thisTheme));
				toolbarTextColor = color;
			}
		} else
			toolbarTextColor = color;

		// The accent falls back to the text color and is replaced by the toolbar theme's accent
		// when that theme resolves.
		accentColor = toolbarTextColor;
		int thisTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (thisTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, thisTheme),
					toolbarTextColor);
		}

		// The play, pause and stop icons are tinted, and the title and time texts are colored,
		// with the same text color.
		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used to register and unregister the three receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77105_activity_title);

		// Inflates the radio controls into the stub. With the inflated id set to NO_ID, the
		// inflated root keeps the id from its own layout.
		final ViewStub playerPlaceholder = (ViewStub) findViewById(R.id.music_controls);
		if (playerPlaceholder != null) {
			playerPlaceholder.setLayoutResource(R.layout.radio_controls);
			playerPlaceholder.setInflatedId(View.NO_ID);
			View placeHolder = playerPlaceholder.inflate();
			if (placeHolder == null)
				playerPlaceholder.setVisibility(View.GONE);
		}

		// Only play, pause and stop are wired here; onClick also handles other ids when they are
		// clicked.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		// With a fixed size, adapter changes do not trigger a re-measure of the list.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 is the field's default, so a station index is resolved only once.
		if (appId == -1)
			appId = StationNames.getDefaultIndex(this);

		// Set when the track info dialog was showing or being prepared
		boolean trackInfoRequested;

		// Restores the track info dialog state, the refresh progress flags and the title text
		// after recreation.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A fetch that was still running also counts as requested, which forces a fresh
			// playlist load below.
			if (pendingTrack != null)
				trackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressActive = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoRequested = false;

		Intent intent = getIntent();
		boolean startFromNotification = false;
		if (intent != null) {
			// The launch extra is honored only on a fresh start, so recreation after rotation does
			// not replay a track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startFromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		// Opening the screen from a notification does not auto-start track 0.
		autoPlayPending = savedInstanceState == null && !startFromNotification;

		// When the manager is idle, an expandable playlist is loaded from its file and anything
		// else is built from the resource arrays at once. When the manager is busy, its broadcast
		// delivers the playlist later.
		if (!Radio77105_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio77105_track_types,
					R.array.Radio77105_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is 0 when
				// track info was showing or being fetched.
				loadPlaylist(trackInfoRequested || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// A non-expandable playlist is built directly from the four resource arrays and
				// shown at once, with repeat off and the stored shuffle mode.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio77105/radio_playlist_7";
				Playlist.PlaylistExpander arrayBuilder = builder.addTracks(this,
						R.array.Radio77105_track_files, R.array.Radio77105_track_titles,
						R.array.Radio77105_track_descriptions, R.array.Radio77105_track_types);
				arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				arrayBuilder.shuffleMode = getPlaylistMode();
				arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
				arrayBuilder.ownerClassName = getClass().getName();
				playlist = arrayBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start, expandability is computed for the menu. After recreation, the
			// value restored from the saved state is kept.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio77105_track_types,
						R.array.Radio77105_track_files);
			// If an expansion is running, its progress shows again in the refresh item.
			if (Radio77105_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume buttons control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// The theme's toolbar text color is used until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	/**
	 * Builds the two managed dialogs: id 2 shows track info with an OK button, and id 3 is the
	 * indeterminate progress shown while info is fetched. Both closing paths of id 2 clear
	 * showingTrackInfo, so onPrepareDialog stops refilling it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog also cancels the fetch and forgets the
					// request. removeDialog makes the next request build a fresh dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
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

	/**
	 * Runs on every showDialog. For id 2 it fills the fields and hides each section whose text is
	 * null or empty. For id 3 it starts the fetch for pendingTrack, so showDialog(3) is what
	 * begins a lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The fields are refilled only while showingTrackInfo holds and the dialog view exists.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position of the dialog
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it runs after the dialog has laid out its
						// content.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Description is the last section, so returning here skips nothing else.
						return;
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		} else if (id == 3) {
			// Without a pending track, for example when the dialog is re-shown with no request,
			// the progress dialog is removed at the end.
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Live streams use stream metadata and never read tags. A uri that failed before
				// shows the empty result at once.
				if (track.type.isLiveStream()) {
					if (shouldFetchMetadata(track.uri)) {
						// Kept set during the fetch so onSaveInstanceState stores the request.
						pendingTrack = track;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(track, metadata);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, TrackMetadata.empty());
					return;
				}
				// Files are read for tags: assets through a file descriptor, and everything else
				// through the stream task.
				pendingTrack = track;
				TrackInfoListener tagListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(3);
						// The title falls back to the item's own title when the tags have none. A
						// null info leaves artist, album and year null, so their sections hide.
						trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : track.title;
						trackInfoArtist = info != null ? info.artist : null;
						trackInfoAlbum = info != null ? info.album : null;
						trackInfoYear = info != null ? info.year : null;
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String file = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// With folder "music" and file "a.mp3" the path is "music/a.mp3"; a null
						// or empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setTrackInfo(track, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{track.uri});
				return;
			}
			// Removal is posted because this runs inside the preparation of that very dialog.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Reuses one Toast, so rapid shuffle or repeat changes update the text of the same toast. Null
	 * or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read again on every start, so a changed preference applies when the user returns.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binds, and through BIND_AUTO_CREATE starts, the audio service only when neither a
		// connection nor a bind request exists. The START action carries player type 3, the same
		// value used when playlists are handed over elsewhere.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.gardario.Music70s.radio.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra(
					"com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and nulled again in onStop, so registrations never pile
		// up.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter
					.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			audioFilter
					.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						ringtoneFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter(
					"com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter
					.addAction("com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter
					.addAction("com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter
					.addAction("com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter
					.addAction("com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						managerFilter);
		}

		// Does nothing until the service connection has arrived.
		updateNowPlaying();
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Pause and stop need a
	 * connected service. Prev and next go through the service when it plays this playlist;
	 * otherwise they move this playlist's cursor and redraw. Shuffle toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra(
						"com.gardario.Music70s.radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is not playing this playlist, the selection moves without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The current mode comes from getPlaylistMode, so the stored preference wins over the
			// playlist's field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so the first tap turns on
			// ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	// Group ids of the track context menu; the first three are also permission request codes
	public static final int GROUP_RINGTONE = 1;
	public static final int GROUP_NOTIFICATION = 2;
	public static final int GROUP_ALARM = 3;
	public static final int GROUP_SHARE = 4;
	public static final int GROUP_TRACK_INFO = 6;
	public static final int GROUP_PLAY_AND_CACHE = 11;
	public static final int GROUP_ADD_TO_CACHE = 12;
	public static final int GROUP_REMOVE_FROM_CACHE = 13;
	public static final int GROUP_PLAY_FROM_CACHE = 14;
	public static final int GROUP_PLAY_FROM_NETWORK = 15;
	public static final int GROUP_PAUSE_PLAYING = 16;
	public static final int GROUP_STOP_PLAYING = 17;
	public static final int GROUP_RESET = 18;
	public static final int GROUP_DELETE_CACHED_FILE = 19;

	/**
	 * The menu item id carries the playlist index, and onContextItemSelected reads it back.
	 * Invalid indexes produce no menu. Ringtone also needs telephony, and each sound entry appears
	 * only when its allowed flag is set.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist == null || !playlist.isValidIndex(id))
			return;
		AudioItem item = playlist.getItem(id);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, id, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneAllowed && hasTelephony())
			menu.add(GROUP_RINGTONE, id, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(GROUP_NOTIFICATION, id, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(GROUP_ALARM, id, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(GROUP_SHARE, id, Menu.NONE,
					R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index set in onCreateItemContextMenu(). An id of -1 goes to
		// the superclass.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// For each of the three sound groups, write-settings permission comes first; once
				// granted, handlePermissionAndSet checks storage permission and sets the sound.
				case GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							handlePermissionAndSet(
									GROUP_RINGTONE, index);
						} else {
							requestSettingsPermission(
									GROUP_RINGTONE, index);
						}
					}
					break;
				case GROUP_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							handlePermissionAndSet(
									GROUP_NOTIFICATION, index);
						} else {
							requestSettingsPermission(
									GROUP_NOTIFICATION, index);
						}
					}
					break;
				case GROUP_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							handlePermissionAndSet(
									GROUP_ALARM, index);
						} else {
							requestSettingsPermission(
									GROUP_ALARM, index);
						}
					}
					break;
				case GROUP_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(index);
							if (shareItem != null) {
								String text = buildListeningText(shareItem);
								// When the item gives no text, the share falls back to "listening
								// to" with the station name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											StationNames.getName(Radio77105.this,
													appId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");

								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								int message = R.string.error_could_not_get_selected_item;
								Toast.makeText(Radio77105.this,
										message, Toast.LENGTH_LONG).show();
							}
						} else {
							int message = R.string.error_no_playlist;
							Toast.makeText(Radio77105.this, message,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem messageItem = playlist.getItem(index);
						if (messageItem != null) {
							// Fetch the track info, then show it
							pendingTrack = messageItem;
							showDialog(3);
						}
					}
					break;
				case GROUP_PLAY_AND_CACHE:
					if (playlist != null) {
						final AudioItem messageItem = playlist.getItem(index);
						if (messageItem != null && messageItem.isDownloadable()
								&& !messageItem.type.isLiveStream()) {
							// Each pending intent gets a fresh request code, so one download's
							// play intent does not reuse another's.
							final int requestCode = RequestCodes.next();

							Playlist thisPlaylist = playlist;
							String thisTitle = messageItem.title;

							Intent playIntent = new Intent(
									"com.gardario.Music70s.radio.audio.action.PLAY",
									null,
									this, AudioService.class);
							playIntent.putExtra(
									"com.gardario.Music70s.radio.extra.TRACK_INDEX",
									index);
							playIntent.putExtra(
									"com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
							if (thisPlaylist != null)
								playIntent.putExtra(
										"com.gardario.Music70s.radio.extra.PLAYLIST_ID",
										thisPlaylist.id);
							playIntent.putExtra(
									"com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio77105_PlaylistManager.getActionPrefix());
							if (thisTitle != null && !thisTitle.isEmpty())
								playIntent.putExtra(
										"com.gardario.Music70s.radio.extra.TITLE",
										thisTitle);

							// Lets the audio service reload the playlist
							Intent loadIntent = Radio77105_PlaylistManager.loadIntent(this,
									"Radio77105_playlist.json");
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							// Played once the download is complete
							PendingIntent pi = PendingIntent.getService(this,
									requestCode, playIntent, 0);

							if (pi != null) {
								// A connected cache service takes the download directly. Otherwise
								// an intent starts the cache service with the autoplay flag and
								// the play intent to fire when the download completes.
								if (audioCacheService != null) {
									audioCacheService.download(messageItem.uri, false, true, pi);
								} else {
									Intent add2cacheservice = new Intent(
											"com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									add2cacheservice.putExtra(
											"com.gardario.Music70s.radio.extra.FROM_URI",
											messageItem.uri);
									add2cacheservice.putExtra(
											"com.gardario.Music70s.radio.extra.AUTOPLAY", true);
									add2cacheservice.putExtra(
											"com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pi);
									startService(add2cacheservice);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								int message = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this,
										message, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case GROUP_ADD_TO_CACHE:
					if (playlist != null) {
						final AudioItem messageItem = playlist.getItem(index);
						if (messageItem != null && messageItem.isDownloadable()
								&& !messageItem.type.isLiveStream()) {
							// The same two routes as above, without autoplay. Live streams and
							// non-downloadable items are skipped.
							if (audioCacheService == null) {
								Intent add2cacheservice = new Intent(
										"com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								add2cacheservice.putExtra(
										"com.gardario.Music70s.radio.extra.FROM_URI",
										messageItem.uri);
								add2cacheservice.putExtra(
										"com.gardario.Music70s.radio.extra.AUTOPLAY", false);
								startService(add2cacheservice);
							} else {
								audioCacheService.queueDownload(messageItem.uri);
							}
						}
					}
					break;
				case GROUP_REMOVE_FROM_CACHE:
					// Cancelling needs the connected cache service; otherwise nothing happens.
					if (playlist != null && audioCacheService != null) {
						final AudioItem messageItem = playlist.getItem(index);
						if (messageItem != null) {
							audioCacheService.cancelDownload(messageItem.uri);
						}
					}
					break;
				case GROUP_PLAY_FROM_CACHE:
				case GROUP_PLAY_FROM_NETWORK:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_PAUSE_PLAYING:
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case GROUP_STOP_PLAYING:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case GROUP_RESET:
					// Resetting the current track stops playback and sets its stored progress to
					// 0. Any other track only has its progress reset, and only with a connected
					// cache service. The list redraws when something changed.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case GROUP_DELETE_CACHED_FILE:
					if (playlist != null) {
						final AudioItem messageItem = playlist.getItem(index);
						if (messageItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(messageItem.uri);
							}
							else
							{
								Intent deleteCacheService = new Intent(
										"com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteCacheService.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
										messageItem.uri);
								startService(deleteCacheService);
							}
						}
					}
					break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Pins share as an action with its icon. The refresh item is kept only when needRefresh is
	 * set, and a deferred progress request is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Also clears the deferred flag, so a later menu inflation does not show progress again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	// Remembers the request while the refresh item is not yet available
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else
			progressActive = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Shuffle options leave result false, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		// This item always shows the same "no current track" toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;

		// The list position is saved first so the list can scroll back to it after the expanded
		// playlist arrives.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;

		case R.id.share: {
			String text = "";
			// The service's now-playing text is used unless it equals the "no track" string. A
			// remote current item adds its uri after a space.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title
						.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without service playback, the share text comes from the playlist's current item,
				// using the same format as the context menu share.
				text = buildListeningText(playlist.getCurrentItem());
			}

			// Every path ends with non-empty text, falling back to the station name.
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						StationNames.getName(Radio77105.this, appId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(shareIntent);

			result = true;
			break;
		}
		}
		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * From API 23 (M) the system grant is checked; earlier versions need no grant and get true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Sets the sound once storage may be written, asking for the permission first
	private void handlePermissionAndSet(final int requestCode, int type) {
		// Stored before any dialog, so onRequestPermissionsResult and the rationale dialog can
		// finish the request.
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the user confirms first and the request is sent
			// with the stored code. Without a rationale, the request is sent straight away and the
			// sound is set later in onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio77105.this,
											new String[]{permission}, pendingRequestCode);
									break;
								default: {
									pendingRequestCode = -1;
									pendingRequestType = -1;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			return;
		}

		// The permission is already held: the group is mapped to sound type 1, 2 or 4 and the
		// pending state is cleared.
		switch (requestCode) {
			case GROUP_RINGTONE:
				setRingtone(type, 1);
				break;
			case GROUP_NOTIFICATION:
				setRingtone(type, 2);
				break;
			case GROUP_ALARM:
				setRingtone(type, 4);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// No telephony manager means there are no telephony services on the device
		if (tm == null)
			return true;
		// Devices with PHONE_TYPE_NONE return false; such devices show no ringtone entry and
		// cannot set a ringtone.
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The argument order is index first, then sound type. The checks run in turn: external storage
	 * mounted, a playlist, a valid index, not a live stream, and for ringtones telephony. Each
	 * failure shows a toast. Success sends the item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index))
					selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == 1)
					{
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_ringtone_on_wifi),
								Toast.LENGTH_LONG).show();

					}
					else {
						Intent ringtoneService = new Intent(this,
								SetRingtoneService.class);
						ringtoneService
								.putExtra(
										"com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM",
										selectedItem);
						ringtoneService
								.putExtra(
										"com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						ringtoneService
								.putExtra(
										"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE",
										type);
						startService(ringtoneService);
					}
				} else {
					Toast.makeText(
							this,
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Only 1, 2 and 4 are accepted; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves OK and Cancel, so each listener tells them apart by the
		// which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
				onClickListener).setNegativeButton(android.R.string.cancel,
				onClickListener).setOnCancelListener(
				onCancelListener).create().show();
	}

	/**
	 * Applies audio service broadcasts to the controls, but only while the service plays this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED"
					.equals(action)) {
				// Receives changes from the AudioService to player state
				String state = intent
						.getStringExtra(
								"com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra(
						"com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing clears the time and shows the pause button before audio starts.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					setPlayingControls(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				// Stopped resets the progress and blanks the title, unless the title already reads
				// "no track".
				case Stopped:
					resetProgress();
					setPlayingControls(false);
					stopBlinking();
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlaying();
					setPlayingControls(true);
					stopBlinking();
					break;
				// Paused shows the play button and blinks the elapsed time.
				case Paused:
					setPlayingControls(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list so the playing row is marked.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position goes to the seek bar when there is one; the time text is updated in
				// both branches.
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.gardario.Music70s.radio.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				} else {
					int position = intent
							.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Receives changes from the AudioService to status
				String text = intent
						.getStringExtra(
				"com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". Non-empty text arriving while stopped blanks the
				// title, unless it already reads "no track".
				if (text != null && text.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						text = "";
				} else
					text = getString(R.string.no_track);
				setTrackTitle(text);
			} else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String messageText = intent
						.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (messageText != null)
					setTrackTitle(messageText);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A running fetch is saved, so onCreate treats it as requested and reloads the playlist
		// with maximum age 0.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog view only while the dialog is showing; otherwise
		// no scroll key is written and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Receives the results of SetRingtoneService; both actions are received and nothing further is
	 * done with them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives load, expand, save and error results from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The service keeps its playlist unless it has none or the same one
				boolean playSpecfiedTrack = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				// Adopted playlists always get repeat off and the stored shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// playSpecfiedTrack was computed before this replacement, so it compares the
				// service's playlist with the previous playlist.
				Playlist loadedPlaylist = Radio77105_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing comes before the list refresh, so the current index is carried over
					// before rows are drawn and auto-play can run.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// A loaded playlist is written back to its file.
					savePlaylist();

					// Hands the new instance over when the service had no playlist or had the
					// previous one.
					if (playSpecfiedTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Without a saved playlist, one is built by expansion, which leads to
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Expansion follows the load path without the save, since the expand request
				// already asked the manager to save.
				boolean playSpecfiedTrack = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio77105_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playSpecfiedTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress ends even when no playlist was delivered.
				hideRefreshAction();
			} else if ("com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.gardario.Music70s.radio.Radio77105.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String name = intent
						.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (name != null) {
					// The status extra must name a PlaylistStatus constant; only an expansion
					// error ends the progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * After returning to a stopped activity, an expandable playlist is refreshed from the
	 * manager's last status. EXPANDED triggers a new expansion, and SAVED reloads the file if it
	 * is under one day (86,400,000 ms) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77105_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	// Brings the cache states of the playlist items in line with the player and the files
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Every read goes through this activity reference, which must be set before the task runs.
		 */
		Radio77105 radio;

		/**
		 * Runs in the background and returns whether any cache state changed. Nothing happens
		 * without a playlist and a connected cache service. Each loop checks isCancelled on every
		 * item, so onStop's cancel ends it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = radio.playlist;
			boolean changed = false;
			if (currentPlaylist != null && radio.audioCacheService != null)
			{
				// The Wi-Fi state and download permission are read once for the whole pass.
				boolean wifiAllowed = NetworkState.isWifi();
				boolean networkAllowed = NetworkState.isDownloadAllowed();
				if (radio.audioService != null)
				{
					// Only items of the playlist the service is playing can be the playing item;
					// otherwise an empty item is compared.
					boolean playingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem playingItem = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int max = radio.playlist.size();
					for (int i = 0; i < max && !isCancelled(); i++)
					{
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null)
						{
							String mediaFile = audioItem.uri;
							boolean isPlaying = audioItem.isSameAs(playingItem);
							if (radio.audioCacheService.isRegistered(mediaFile))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(mediaFile);
								// A flagged entry stays flagged only on Wi-Fi with its file
								// present. An unflagged DOWNLOADED entry becomes flagged under the
								// same test, or falls back to NONE.
								if (cacheItem.flagged)
								{
									if (!(wifiAllowed && radio.isAudioCached(cacheItem.fileName))) {
										radio.audioCacheService.setFlagged(mediaFile, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifiAllowed && radio.isAudioCached(cacheItem.fileName)) {
										radio.audioCacheService.setFlagged(mediaFile, true);
									}
									else {
										radio.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are resubmitted when downloading is allowed,
								// skipping live streams and non-downloadable items.
								if (networkAllowed && status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										radio.audioCacheService.queueDownload(audioItem.uri);
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isPlaying))
								{
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current item is set to STOPPED.
									radio.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item's entry is set to STREAMING or PLAYING from the
							// service, or PAUSED. A service that is neither playing nor paused
							// leaves it unchanged.
							if (playingPlaylist && isPlaying)
							{
								CacheItem.CacheState playingStatus;
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
										playingStatus = CacheItem.CacheState.STREAMING;
									else
										playingStatus = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!radio.audioService.isPaused())
										continue;
									playingStatus = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setStatus(mediaFile, playingStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the flag and file checks above run.
					int max = radio.playlist.size();
					for (int i = 0; i < max && !isCancelled(); i++)
					{
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null)
						{
							String mediaFile = audioItem.uri;
							if (radio.audioCacheService.isRegistered(mediaFile))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(mediaFile);
								if (cacheItem.flagged)
								{
									if (wifiAllowed && radio.isAudioCached(cacheItem.fileName))
										continue;
									radio.audioCacheService.setFlagged(mediaFile, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (wifiAllowed && radio.isAudioCached(cacheItem.fileName)) {
										radio.audioCacheService.setFlagged(mediaFile, true);
									} else {
										radio.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService cacheService = radio.audioCacheService;
			}
			// Returns false unless an entry was updated.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * Redraws the list only when the task was not cancelled, something changed and the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
