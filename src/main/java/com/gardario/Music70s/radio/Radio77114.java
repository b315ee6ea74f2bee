/*
 * Lists the tracks of one radio playlist in a RecyclerView and controls their playback through a
 * bound AudioService, with per-track context actions for system sounds, sharing, caching and track
 * info. onStart binds the service and registers three local broadcast receivers, and onStop undoes
 * all of that after saving the playlist. The playlist is either built straight from resource
 * arrays in onCreate or loaded and expanded asynchronously by Radio77114_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new `playlist` that is then synced with the
 * service. While the service plays this same playlist, AudioServiceReceiver keeps the title, time
 * text, play/pause buttons and pause blinker current. Track info runs in two steps: dialog 3
 * starts a background lookup in onPrepareDialog, and its callback fills the trackInfo fields and
 * shows dialog 2.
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

public class Radio77114 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	/**
	 * Name of the SharedPreferences file returned by getPrefs, which holds PLAYLIST_MODE and
	 * REPEAT_MODE; scroll position and player state go to the per-activity getPreferences store
	 * instead.
	 */
	private static final String PODCAST_PREFS = "com.gardario.Music70s.radio.AudioActivity";
	/**
	 * Read with a default of 0 from POSITION_CHANGED broadcasts and used both as seek bar progress
	 * and as the formatted time text.
	 */
	private static final String INTENT_EXTRA_SEEKPOSITION = "com.gardario.Music70s.radio.extra.SEEK_POSITION";
	private static final String INTENT_EXTRA_TITLE = "com.gardario.Music70s.radio.extra.TITLE";
	private static final String INTENT_EXTRA_ERROR_MESSAGE = "com.gardario.Music70s.radio.extra.ERROR_MESSAGE";
	/**
	 * Carries the track index to the service in every play intent built here, next to the current
	 * index already set on the handed-over playlist.
	 */
	private static final String INTENT_EXTRA_TRACK_INDEX = "com.gardario.Music70s.radio.extra.TRACK_INDEX";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_PLAYER_TYPE = "com.gardario.Music70s.radio.extra.PLAYER_TYPE";
	private static final String INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX";
	/**
	 * Distinct from the permission request codes 1 to 3 used by startSetSound, so onActivityResult
	 * can tell a return from the system write-settings screen apart from them.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;

	private static boolean sFlag = true;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared against the
	 * no_track string when playback stops.
	 */
	private String statusText;

	/** Our audio service connection */
	private AudioService audioService;
	/**
	 * Non-null only between onStart and onStop; the null checks around registration stop a second
	 * registration of the same receiver type.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by audioCacheConnection; while it is null, the cache actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	/**
	 * Saved scroll offset of the track info dialog, restored after the description text is laid
	 * out in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings below are the content of dialog 2: showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
	 * each section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; it is non-null only while a lookup is pending and is
	 * saved as "GettingTrackInfo" so a recreated activity knows a lookup was running.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup; it is cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata lookup returned null; isNewHtml compares against
	 * it so that stream is not queried again, and it is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager; only then is the
	 * playlist saved in onStop, reloaded in onRestart and the refresh menu item kept.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it is cleared once
	 * onServiceConnected or refreshPlaylistView has made the auto-play decision.
	 */
	private boolean autoPlayOnStart;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
	 * it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * May be swapped for the service's own instance in onServiceConnected or for the manager's
	 * result in PlaylistManagerReceiver, so other code should not hold on to an old reference.
	 */
	private Playlist playlist;
	private CacheRequest pendingDownload;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate picks the default station index; the share actions use its name as
	 * fallback text.
	 */
	int stationId = -1;
	/**
	 * Together with pendingTrackIndex, remembers which sound action (1 ringtone, 2 notification, 3
	 * alarm) and which track are waiting on a permission; -1 means nothing pending, and every exit
	 * path of the permission flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private int themeColor = -536870913;
	private int themeAccentColor = -536870913;

	/** Whether the audio service is bound or being bound */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and reset only in onStop, so onStart never binds a
	 * second time while a bind is outstanding; onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;

	/** Determines whether this audio player supports setting the ringtone */
	private boolean ringtoneEnabled = false;
	/** Determines whether this audio player supports setting the notification sound */
	private boolean notificationSoundEnabled = false;
	/** Determines whether this audio player supports setting the alarm sound */
	private boolean alarmSoundEnabled = false;
	/** Determines whether this audio player supports sharing an item */
	private boolean shareEnabled = true;
	/** Determines whether this audio player shows the share action */
	private boolean showShareAction = true;

	/** Used to indicate if the time was visible during blinking */
	private boolean titleVisible = false;

	/** Handler for UI thread */
	private final Handler handler = new Handler();

	/** Used to save last-saved display rotation value */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh launch, -1
	 * otherwise; when set it takes precedence over autoPlayOnStart and is cleared after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's playlist with the service's when the bind completes, then applies
	 * any pending auto-play request; the checks below allow audioService to be null.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// onStop stopped the blinker, so a playlist that is still paused gets its blinking
			// time back here.
			if ((audioService != null) && isPlayingThisPlaylist()
				&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				// A non-empty service playlist that isSameAs ours is adopted as our own instance,
				// so activity and service share one current index and state; an empty or missing
				// one is replaced by ours.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Take over the service's copy of our playlist
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Computed after the reconciliation above, so it reflects the playlist the service
				// now holds.
				final boolean matches = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different
				// playlist; a paused matching playlist is left for the user to resume. Example:
				// autoPlayTrack 2 with the service paused on this playlist plays nothing, yet the
				// request is still consumed.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
						|| (audioService.isPaused() && !matches)
						) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					// Returning here clears autoPlayOnStart without also running the track-0
					// auto-play below.
					return;
				}
				if (autoPlayOnStart) {
					if (audioService.isStopped()
						|| (audioService.isPaused() && !matches)
						) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is reached through the binder's serviceRef and immediately told
			// which cache file to use and which activity cache file to merge in.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77114_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A pending download request is dropped together with the connection.
			pendingDownload = null;
		}
	};

	/** Blinks the current time while playback is paused */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current titleVisible value and then flips it, so the time text
			// alternates between visible and invisible.
			if (timeCurrentView != null) {
				if (titleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/** Updates the seek bar and time text once a second while playing */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every second only while the service reports playing, so it stops
			// by itself after pause or stop; onStop also removes it from both views. A position of
			// -1 goes to the seek bar unchanged but is shown as 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted on the seek bar when it exists and otherwise on the time view,
						// which is why onStop removes callbacks from both.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Return a pretty-printed version of some audio item
	 *
	 * @param item the item to pretty-print
	 * @return the pretty name of the item
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (album, artist, year)" using only the non-empty parts, then appends the
		// uri for remote items. Example: title "Song", no album, artist "Band", year "1975", local
		// item gives "Song (Band, 1975)". With an empty title the uri alone is used.
		String description = "";
		if (item != null) {
			description = item.title;
			if ((description != null) && (description.length() > 0)) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				final String filename = item.uri;
				if ((filename != null) && (filename.length() > 0)) {
					description = item.uri;
				} else {
					description = "";
				}
			}
		}
		// An empty result is returned without the listening_to wrapper so the share action can
		// detect it and fall back to the station name.
		if (description.length() == 0) {
			return description;
		}
		return getString(R.string.listening_to, description);
	}

	private void startSetSound(final int requestedCode, final int index) {
		// The pending pair is stored first because the rationale dialog and
		// onRequestPermissionsResult both read it later.
		this.pendingRequestCode = requestedCode;
		this.pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
				.PERMISSION_GRANTED) {
			// When a rationale is due, the permission request is made only after the user
			// confirms, using pendingRequestCode as the request code so
			// onRequestPermissionsResult's cases 1 to 3 match; declining or cancelling clears the
			// pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(
					message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface his, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio77114.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, Radio77114.this.pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Radio77114.this.pendingRequestCode = -1;
									Radio77114.this.pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialogInterface) {
							Radio77114.this.pendingRequestCode = -1;
							Radio77114.this.pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestedCode);
			}
		} else {
			// With storage permission already granted, request codes map to ringtone types 1 to 1,
			// 2 to 2 and 3 to 4, the values getRingtoneTypeName accepts; the pending pair is
			// cleared right away because no callback will follow.
			switch (requestedCode) {
				case 1:
					setAsRingtone(index, 1);
					break;

				case 2:
					setAsRingtone(index, 2);
					break;

				case 3:
					setAsRingtone(index, 4);
					break;

				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/** Start asynchronous loading of our playlist from persistent storage */
	private void startPlaylistLoad(final long maxAgeMillis) {
		// Sends a LOAD command with the playlist file name and a maximum age to the playlist
		// manager; PlaylistManagerReceiver handles the reply, using the playlist on
		// PLAYLIST_LOADED and calling expandPlaylist on PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77114.PlaylistManager.action.LOAD", null, this,
			Radio77114_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77114_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
	void clearTrackInfo() {
	}
	void refreshTrackInfoViews() {
	}
	void prepareTrackInfoDialog() {
	}

	/**
	 * Shows the selected track info; method cleans up task and item references, sets up all strings, and requests a dialog refresh.
	 *
	 * @param item     the AudioItem to display
	 * @param metadata the TrackMetadata to display (if any)
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clearing task and item first marks the lookup as finished, so onSaveInstanceState stops
		// saving GettingTrackInfo and the progress dialog's cancel listener finds no task.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// The dialog work is posted to the handler created with the activity, so it runs on
			// that handler's thread whichever thread delivers the callback.
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						// Forget old dialog first or it will revert to saved state
						removeDialog(3);

						// Set dialog strings
						String extendedTrackInfoString;
						// Only the shared TrackMetadata.empty() instance, checked by reference, or
						// null skips the station section. Example: item title "Station" and song
						// title "Tune" give the title "Station", two line breaks, then "Tune"; a
						// nonzero status selects the online text.
						if ((metadata != null) && (metadata != TrackMetadata.empty())) {
							final String newLine = System.getProperty("line.separator");
							trackInfoTitle = (metadata.getSongTitle().length() > 0)
								? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
							extendedTrackInfoString = new StringBuilder()
								.append(getString(metadata.status != 0 ? R.string.metadata_status_online
									: R.string.metadata_status_offline)).append(newLine)
								.append(getString(R.string.metadata_current_listeners,
									Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
						} else {
							trackInfoTitle = item.title;
							extendedTrackInfoString = "";
						}
						trackInfoShoutcast = extendedTrackInfoString;
						// This path only fills the title, station text and description, so artist,
						// album and year are cleared to keep their sections hidden.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						// New content always opens scrolled to the top.
						trackInfoScrollY = 0;

						// Finally, show info dialog
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
				}
			);
		}
	}

	/** Shows a confirmation dialog; the click listener handles both buttons */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener that switches on `which`; the separate cancel
		// listener covers back-press and outside touches.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/** Method to alter solo play/pause button(s) visibility depending on playlist state */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this very playlist; in every other case
		// the play button is shown. Buttons are looked up lazily and a missing one is skipped.
		final boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the given URL differs from the last one that returned unusable HTML */
	private boolean isNewHtml(final String html) {
		// A null uri returns false, so such an item is shown with empty metadata and never
		// queried.
		return (html != null) && !html.equals(lastBadHtml);
	}

	/** Returns true if the cached file with the given name exists */
	private boolean cachedFileExists(final String fileName) {
		// False when there is no cache service or the name is null or empty; otherwise the
		// service's path for the name is checked on disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/** Launch the system-level settings page to allow modifying system settings */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stores the pending pair and, after confirmation, opens the system write-settings screen
		// for this package; onActivityResult receives the return under REQ_WRITE_SETTINGS and
		// resumes with startSetSound. Declining or cancelling clears the pair.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(
			message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface his, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
							startActivityForResult(intent, REQ_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Radio77114.this.pendingRequestCode = -1;
							Radio77114.this.pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					Radio77114.this.pendingRequestCode = -1;
					Radio77114.this.pendingTrackIndex = -1;
				}
			}
		);
	}

	/** Hands a loaded playlist to the service, keeping the service's current track where possible */
	private void syncPlaylistWithService(final Playlist newPlaylist) {
		// Hands a freshly loaded playlist to the service. If the service's playlist neither
		// matches ours nor isSameAs the new one, it belongs to something else and is left alone.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist backgroundPlaylist = audioService.getPlaylist();
			if (backgroundPlaylist != null) {
				Playlist.prepare();
				if (!backgroundPlaylist.matches(playlist)) {
					if (!backgroundPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service playlist's stored index is used only if it still names the
					// service's current item; otherwise the item is searched in the new playlist,
					// first by identity and then by uri. Example: the current item sits at index 4
					// in the service but at 7 in the reloaded list, so index 7 is used.
					int newCurrentItemIndex = backgroundPlaylist.getCurrentIndex();
					if ((newCurrentItemIndex == -1)
						|| !AudioItem.areSame(backgroundPlaylist.getItem(newCurrentItemIndex), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Try fast match first, else resort to slow match
							newCurrentItemIndex = newPlaylist.indexOf(item);
							if (newCurrentItemIndex == -1) {
								newCurrentItemIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							newCurrentItemIndex = -1;
						}
					}
					// An index that is not valid, such as -1 when the item was not found, leaves
					// the new playlist's own current index untouched.
					if (newPlaylist.isValidIndex(newCurrentItemIndex)) {
						newPlaylist.setCurrentIndex(newCurrentItemIndex);
					}
				}
				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached also when the service has no playlist at all, in which case the new one is
			// handed over without index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Private helper to show a toast with the given message. Will re-use old toasts to avoid queueing. */
	private void showToast(final String msg) {
		// Null or empty messages are ignored; the single Toast is created once and only its text
		// changes afterwards.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/** Helper method for colorizing UI widgets */
	private void applyToolbarTheme(int backgroundColor) {
		// A background colour of -1 means the colour comes from the toolbar_theme attribute's
		// primary colour; without that attribute themeColor keeps its previous value. The accent
		// colour falls back to themeColor and is computed but not applied to any widget here.
		if (backgroundColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				backgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = backgroundColor;
			}
		} else {
			themeColor = backgroundColor;
		}

		themeAccentColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		v = (ImageView) findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the given AudioItem as the current ring tone for this player
	 *
	 * @param index the track index
	 * @param type  the ringtone type
	 */
	private void setAsRingtone(final int index, final int type) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone for ringtone type 1; each failure shows a long toast and returns. On success
		// the item, the playlist folder and the type go to SetRingtoneService.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Don't bother with live streams
					if (item.type.isLiveStream()) {
						final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on devices without a phone.
					if (!isPhoneAvailable() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				// Couldn't get selected item
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			// No playlist
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// There is no external storage
		final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/** Update time UI widget, if available */
	private void setCurrentTimeText(final String timeString) {
		// The time view is looked up lazily and text is silently dropped while it is missing.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Sets the given track as the active one and asks the service to play it.
	 *
	 * @param index the track index
	 */
	private void playTrack(final int index) {
		// The current index is set on our playlist before it is handed to the service, and the
		// same index is also sent in the intent. If there is no adapter item or no service,
		// nothing is sent but the index has still moved.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(INTENT_EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Clearing the cached title view makes updateNowPlayingUi fetch the now-playing text
			// again, since it only sets the title when that view is null.
			trackTitleView = null;
			// When unbound, the play intent is also used to bind; onServiceConnected then
			// refreshes the UI, so the direct refresh is skipped.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/** Update status UI widget, if available */
	private void setTrackTitle(final String text) {
		// statusText is updated even when the view is missing so it can still be saved and
		// compared later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns the type name, given its integer identifier
	 *
	 * @param type the type to look up
	 * @return the pretty name of the type
	 */
	private String getRingtoneTypeName(int type) {
		// Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException, and the
		// callers in this class pass only those values.
		int nameId;
		switch (type) {
			case 1:
				nameId = R.string.ringtone;
				break;
			case 2:
				nameId = R.string.notification_sound;
				break;
			case 4:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/** Ask the playlist manager to expand the playlist from resources and save it */
	private void expandPlaylist() {
		// Publishes the playlist settings (name, source, shuffle from preferences, repeat off,
		// owner class) through setCurrentPlaylist, then sends an EXPAND command with the resource
		// array ids and asks for a save afterwards. The spinner stays on until PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING status hides it.
		final Intent intent = new Intent("com.gardario.Music70s.radio.Radio77114.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio77114_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio77114/radio_playlist_16";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio77114_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77114_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77114_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio77114_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77114_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77114_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshSpinner();
	}

	/** Refresh the client's View using current Playlist */
	private void refreshPlaylistView() {
		// Creates the adapter on first use and afterwards just swaps its playlist, then restores
		// the saved scroll position.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77114));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Try to restore scroll position
		restoreScrollPosition();
		// Applies the same auto-play rule as onServiceConnected; whichever of the two first sees
		// both a playlist and a service consumes the request. Without a service nothing is decided
		// and the flags stay set.
		final Playlist p = playlist;
		if ((p != null) && (audioService != null)) {
			boolean matches = false;
			if (autoPlayTrack >= 0) {
				matches = p.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !matches)
					) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				matches = p.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !matches)
					) {
					playTrack(0);
				}
			} else {
				// With no auto-play request there is nothing to clear.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/** Return our preferences */
	private SharedPreferences getPrefs() {
		// Private mode keeps these preferences to this app.
		return getSharedPreferences(PODCAST_PREFS, MODE_PRIVATE);
	}

	/** Return the current playlist mode */
	private Playlist.ShuffleMode getPlaylistMode() {
		// A saved PLAYLIST_MODE wins; otherwise the mode comes from our playlist, then from the
		// service, then defaults to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if
		// the stored name is not a ShuffleMode constant.
		Playlist.ShuffleMode currentPlaylistMode = null;
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			currentPlaylistMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (currentPlaylistMode == null) {
			// Use the current playlist's shuffle mode, or the service's if we don't have a playlist
			if (playlist != null) {
				currentPlaylistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentPlaylistMode = audioService.getShuffleMode();
			} else {
				currentPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentPlaylistMode;
	}

	/** Private helper to restore a previously-saved scroll position, if possible */
	private void restoreScrollPosition() {
		// A missing value defaults to 0, which scrolls to the top.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/** Private helper to save current scroll position, if possible */
	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		// -1 means no row is completely visible, and it is stored as 0 so restoring never scrolls
		// to an invalid position.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				// Player state and current track are stored along with the scroll index; commit
				// writes synchronously.
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/** Stop blinking the time and leave it visible */
	private void stopBlinking() {
		// The time is forced visible because blinking may have stopped while it was hidden.
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/** Start blinking the time */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/** Reset the seek bar and time text */
	private void resetProgress() {
		// The seek bar is looked up lazily, since onStop forgets it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/** Are we currently playing our playlist? */
	private boolean isPlayingThisPlaylist() {
		// Gates most UI updates and every AudioServiceReceiver broadcast: false without a service
		// or a playlist, otherwise true only when the two playlists are the same by isSameAs.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
		// passes.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
	}

	private boolean isPhoneAvailable() {
		final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as a phone being available; only an explicit
		// PHONE_TYPE_NONE disables the ringtone action.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Show our ActionBar refresh spinner if possible */
	private void showRefreshSpinner() {
		// Before the options menu exists the request is only recorded, and onCreateOptionsMenu
		// replays it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true; // Kick this off from onCreateOptionsMenu()
		}
	}

	/** Hide our ActionBar refresh spinner if possible */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/** Update any currently-playing items info */
	private void updateNowPlayingUi() {
		// Does nothing unless the service is playing this playlist. The title is filled only while
		// no title view is cached, so it is refreshed after playTrack or onStop clear that
		// reference.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Starts the one-second progress updater, which then keeps itself going
						// while playing.
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/** Start asynchronous saving of our playlist to persistent storage */
	private void savePlaylist() {
		// The playlist is published through setCurrentPlaylist before the SAVE command, which
		// carries only the file name.
		final Intent intent = new Intent("com.gardario.Music70s.radio.Radio77114.PlaylistManager.action.SAVE", null, this,
			Radio77114_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77114_playlist.json");
		Radio77114_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Set the repeat mode, updating service, playlist and preferences */
	private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
		// Applies the repeat mode to the service, our playlist and the preferences; the toast is
		// shown only for a non-empty message, and the menu actions pass null.
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/** Set the shuffle mode, updating playlists and preferences */
	private void setShuffleMode(Playlist.ShuffleMode value, String toastMessage) {
		// Sets the mode on our playlist and on the service's, which may be the same object, then
		// stores it as PLAYLIST_MODE so getPlaylistMode returns it from then on.
		if (playlist != null) {
			playlist.shuffleMode = value;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = value;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/** Callback for newly-selected list items */
	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored, so a click that maps to no row does nothing.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int positionInList) {
		// Group ids are the action codes read by onContextItemSelected (6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share) and the item id carries the list position. An invalid
		// position gives an empty menu.
		if (playlist != null && playlist.isValidIndex(positionInList)) {
			final AudioItem item = playlist.getItem(positionInList);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, positionInList, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setAsRingtone.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, positionInList, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, positionInList, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, positionInList, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, positionInList, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77114_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQ_WRITE_SETTINGS:
				// After the settings screen, a granted permission resumes the stored request
				// through startSetSound, which may still ask for storage permission; a refusal
				// clears the pair. super is called for every request code.
				if (canWriteSettings()) {
					if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
						this.startSetSound(this.pendingRequestCode, this.pendingTrackIndex);
					}
				} else {
					this.pendingRequestCode = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Respond to a button click by calling through to our audio service.
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int itemId = view.getId();
		// Play hands our playlist to the service and starts at its current index, or 0 without a
		// playlist; nothing happens while unbound.
		if (itemId == R.id.play) {
			if (audioService != null) {
				// Set the current playlist, player type, and start playback
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(INTENT_EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (itemId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (itemId == R.id.prev) {
			// Previous and next go to the service only when it plays this playlist; otherwise only
			// the local current index moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (itemId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (itemId == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes based on the stored mode, not on the
			// playlist's own field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (itemId == R.id.indicator_repeat) {
			// Cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
			// or mode counts as OFF.
			final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the list position set in onCreateItemContextMenu; -1 and unknown groups
		// go to super.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			// Set as ringtone
			case 1:
				if (ringtoneEnabled) {
					// With write-settings already allowed it goes straight to the storage
					// permission step; otherwise the settings screen comes first and
					// onActivityResult continues. The same applies to groups 2 and 3.
					if (canWriteSettings()) {
						startSetSound(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			// Set as notification sound
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						startSetSound(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			// Set as alarm sound
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						startSetSound(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			// Share
			case 4:
				if (shareEnabled) {
					// If describeItem yields nothing, the station name is shared instead.
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String statusString = describeItem(item);
							if (statusString.length() == 0) {
								// If all else fails...
								statusString = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, statusString);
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

			// Track info
			case 6:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						// trackInfoItem must be set before showDialog(3), since onPrepareDialog
						// reads it to choose and start the lookup.
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;

			// Download, then play
			case 11:
				// Builds a play intent for this track and playlist, wraps it in a PendingIntent
				// together with a pending playlist-load intent, and passes it to the cache
				// download. Two RequestCodes.next() values keep the two PendingIntents separate.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						final Playlist p = playlist;
						final String trackTitle = item.title;
						final Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this,
							AudioService.class);
						intent.putExtra(INTENT_EXTRA_TRACK_INDEX, index);
						intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 3);
						if (p != null) {
							intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, p.id);
						}
						intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX, Radio77114_PlaylistManager.getPrefix());
						if ((trackTitle != null) && !trackTitle.isEmpty()) {
							intent.putExtra(INTENT_EXTRA_TITLE, trackTitle);
						}
						final Intent loadIntent = Radio77114_PlaylistManager.createLoadIntent(this, "Radio77114_playlist.json");
						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent attempt = PendingIntent.getService(this, requestCode, intent, 0);
						// A null PendingIntent shows an error toast instead of starting the
						// download.
						if (attempt != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, attempt);
							} else {
								// Issue cache command to service
								final Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", attempt);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Cache
			case 12:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						// Queues the download directly when the cache service is bound; otherwise
						// it sends a DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService == null) {
							// Issue cache command to service
							final Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.queueDownload(item.uri);
						}
					}
				}
				break;

			// Cancel download
			case 13:
				// Cancelling needs a bound cache service and is silently skipped without one.
				if ((playlist != null) && (audioCacheService != null)) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Play now
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause
			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			// Stop
			case 17:
				if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Purge
			case 18:
				// Purging the playing track stops playback first; in both branches the cached
				// progress is reset to 0, and the list is redrawn only if something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean wasRemoved = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						wasRemoved = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						wasRemoved = true;
					}

					// Refresh adapter list
					if (wasRemoved) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Delete cached file
			case 19:
				// Deletes directly through a bound cache service or by a DELETE intent otherwise.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService == null) {
							// Issue cache command to service
							final Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCached(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group falls through to here and reports the selection as consumed.
		return true;
	}

	/** Called when the activity starts. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77114_activity_title);
		// The controls stub is filled with the radio_controls layout; with NO_ID as inflated id
		// the inflated root keeps its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// Just in case
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Initialize main layout view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Initialize custom station
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}
		// Restore track info state
		boolean gettingTrackInfo = false;
		// gettingTrackInfo becomes true when the info dialog was open or a lookup was pending, and
		// it later forces a fresh playlist load with maximum age 0.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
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
			// Restore progress bar state
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Check for AutoPlay setting
		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Auto-play extras are honoured only on a fresh launch, so recreating the activity
			// does not restart playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
		// Prime our playlist
		if (!Radio77114_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77114_track_types, R.array.Radio77114_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Use a one-day maximum age unless track info is being restored
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Use the playlist from resources, and update the ui
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio77114/radio_playlist_16";
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
					this, R.array.Radio77114_track_files, R.array.Radio77114_track_titles,
					R.array.Radio77114_track_descriptions, R.array.Radio77114_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77114_track_types,
					R.array.Radio77114_track_files);
			}
			if (Radio77114_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save current rotation value
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take its colours from the theme.
		applyToolbarTheme(-1);
	}

	// Respond to a request to create a dialog.
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Track info
			case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}
					)
					.create();

			// Waiting for track info
			case 3:
				// Indeterminate waiting dialog; cancelling it cancels the running lookup and
				// removes the dialog so the next showDialog(3) builds and prepares a new one.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialogInterface) {
							// Cancel task
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	// Respond to a dialog about to be shown.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs every time dialog 2 is shown. Each section's heading, divider and text are shown
		// only for a non-empty string, and an empty title shows track_has_no_title.
		if (id == 2) {
			if (!showingTrackInfo || (trackInfoView == null)) {
				return;
			}
			// Title
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
					getString(R.string.track_has_no_title));
			}
			// Artist
			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Album
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Year
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Shoutcast
			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			// Description
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out.
						scrollView.post(
							new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// onPrepareDialog runs on every show, including after recreation with a restored
			// trackInfoItem, so a pending lookup is started again here.
			final AudioItem item = trackInfoItem;
			if (item == null) {
				// Nothing to look up
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						}
					);
				}
				return;
			}

			// Live streams are queried once through ShoutcastInfoTask; a null result records the
			// uri in lastBadHtml, so later requests skip the query and show the item with empty
			// metadata.
			if (item.type.isLiveStream()) {
				// Live streams: fetch the station's shoutcast metadata
				if (isNewHtml(item.uri)) {
					trackInfoItem = item;
					final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							if (metadata == null) {
								lastBadHtml = item.uri;
							}
							showTrackInfo(item, metadata);
						}
					};
					final ShoutcastInfoTask refreshTask = new ShoutcastInfoTask(callback);
					trackInfoTask = refreshTask;
					refreshTask.execute(new String[] {
						item.uri
					});
				} else {
					// Just show what we have
					showTrackInfo(item, TrackMetadata.empty());
				}
			} else {
				trackInfoItem = item;
				final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};

				// Asset tracks are opened through the AssetManager with the playlist folder
				// prefixed. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A missing
				// asset raises IOException and the dialog shows the title alone.
				if (item.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String filename = item.uri;
						final String audioPath = (playlist != null) ? playlist.folder : null;
						if (audioPath != null && !"".equals(audioPath)) {
							filename = audioPath + "/" + filename;
						}
						assetInfoTask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(filename)
						});
					} catch (final IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(
								new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								}
							);
						}
					}
				} else {
					// Any other track is read by StreamInfoTask from its uri.
					final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] {
						item.uri
					});
				}
			}
		}
	}

	// Respond to the options menu being created.
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Implement Refresh option
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any pending lookup and drops the item and service references as the activity is
		// destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Respond to one of the options menu items being selected.
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// result marks options handled here; the shuffle cases leave it false, so super also sees
		// those items.
		boolean result = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before re-expanding so refreshPlaylistView can
				// restore it afterwards.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;

			case R.id.share:
				// Check player status to build state string
				String statusString = "";
				// The share text prefers the service's now-playing text unless it is no_track,
				// adding the uri for a remote current item; without a service track it describes
				// our current item, and the station name is the last fallback.
				if ((audioService != null) && (audioService.hasTrack())) {
					final String title = audioService.getNowPlayingText();
					if ((title != null) &&
						(title.length() > 0) &&
						!title.equals(getString(R.string.no_track))) {
						statusString = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (statusString.length() > 0) {
							statusString += " ";
						}
						statusString += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					statusString = describeItem(playlist.getCurrentItem());
				}
				if (statusString.length() == 0) {
					// If all else fails...
					statusString = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusString);
				startActivity(intent);
				result = true;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			default:
				break;
		}

		// Call base version if we haven't done anything with this option yet
		return result || super.onOptionsItemSelected(item);
	}

	// Respond to the activity being paused.
	@Override
	public void onPause() {
		super.onPause();
		// Saving the scroll position on every pause lets later list refreshes return to the same
		// row.
		saveScrollPosition();
		configRetained = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from startSetSound and map to ringtone types 1, 2 and 4 using
		// the stored track index; a denial does nothing, and the pending pair is cleared for every
		// request code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	// Respond to the activity being restarted from a stopped state.
	@Override
	protected void onRestart() {
		super.onRestart();

		// When coming back to the activity, an EXPANDED status expands again and a SAVED status
		// reloads with a one-day maximum age; other statuses leave the playlist as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Radio77114_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save the activity's state across a lifecycle kill.
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending lookup item is saved only while one is running, which is how onCreate
		// recognises an interrupted lookup.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// Save dialog state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the info dialog is showing;
		// otherwise it is not written and restores as 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save other strings
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is re-read from preferences on each start.
		playbackType = PodcastPreferences.getPlayerType(this);

		// Connect to audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra(INTENT_EXTRA_PLAYER_TYPE, 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for updates from audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ((audioServiceReceiver != null)) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register for ringtone setter updates
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ((setRingtoneReceiver != null)) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for playlist updates
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ((playlistManagerReceiver != null)) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the bind completes audioService may be null, in which case this call changes
		// nothing.
		updateNowPlayingUi();
	}

	// Respond to the activity being stopped.
	@Override
	public void onStop() {
		super.onStop();

		// Saves only an expandable playlist, and only while the manager is not already saving or
		// expanding it.
		if (playlistExpandable && !Radio77114_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still in progress, and both flags are reset so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister for updates from audio service
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister for ringtone setter updates
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister for playlist updates
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// The progress updater may be posted on either view, so it is removed from both.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Forget UI element mappings until next onStart()
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/** Respond to a selected toolbar color */
	@Override
	protected void onToolbarSwatchReady(int newColor, int titleColor) {
		// A newColor of -1 leaves the controls background alone; titleColor goes to
		// applyToolbarTheme, where -1 again means the theme colour.
		if (newColor != -1) {
			toolbarColor = newColor;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Broadcast received ringtone notifications */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Results are not reported to the user
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** Broadcast received playlist notifications */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On LOADED, playingThis is computed against the old playlist before it is replaced,
			// and a service without a playlist counts as playing it. The new playlist gets repeat
			// OFF and the stored shuffle mode, then is synced, shown, saved and handed to the
			// service.
			if ("com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingThis = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist p = Radio77114_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// After a reload the pause blinker is restarted if the service is paused on
					// this playlist.
					if ((audioService != null) && isPlayingThisPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored yet, so build the playlist
				expandPlaylist();
			} else if ("com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// EXPANDED follows the LOADED steps but does not save or refresh the now-playing
				// UI, and it always hides the spinner.
				boolean playingThis = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist p = Radio77114_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			} else if (!"com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.gardario.Music70s.radio.Radio77114.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status has an effect; PlaylistStatus.valueOf throws for
				// a status name that is not a constant.
				final String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/** Broadcast received cache notifications */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Broadcast received audio notifications */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only process if we are playing our playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
				// The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on
				// null or an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopping resets progress and buttons and clears the title unless it is the
					// explicit no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Forget status text, but not an explicit "no track"
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlayingUi();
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
				// The list is redrawn after every state change so its rows follow the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar moves only if it has been looked up; the time text is updated in
				// both cases.
				if (seekBar != null) {
					final int position = intent.getIntExtra(INTENT_EXTRA_SEEKPOSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					final int seekPosition = intent.getIntExtra(INTENT_EXTRA_SEEKPOSITION, 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. While the service is stopped and the current
				// status is not no_track, any new text is replaced by an empty title.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
					&& (statusText != null)
					&& !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
				&& "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; TRACK_CHANGED is not acted on.
				final String errorMessage = intent.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Brings the cache states of the playlist items up to date */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads it without a null check.
		 */
		Radio77114 radio;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean result = false;
			// Reconciles each playlist item's cache record with the files on disk and the
			// service's playback, stopping early when cancelled; it returns true if any record
			// changed.
			if ((radio.playlist != null) && (radio.audioCacheService != null)) {
				final boolean hasWifi = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					final boolean playlistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty(), so no item counts as current.
					final AudioItem currentAudioItem = (playlistPlaying) ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = radio.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentAudioItem);
							if (radio.audioCacheService.isRegistered(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								// A flagged record loses its flag when its file is gone; an
								// unflagged DOWNLOADED record gains the flag if the file exists,
								// or is reset to NONE if it does not.
								if (cacheItem.flagged) {
									// Make sure the copied file still exists
									if (!radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setFlagged(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setFlagged(url, true);
									} else {
										radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								// Resubmit queued items to the cache, and stop items that are no longer playing
								final CacheItem.CacheState currentState = cacheItem.state;
								// QUEUED items are resubmitted only when downloads are allowed,
								// and PLAYING or STREAMING records are set to STOPPED unless they
								// belong to the current track.
								if (hasWifi && (currentState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.queueDownload(item.uri);
									}
								} else if (((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING))
									&& (!playlistPlaying || !isCurrentItem)) {
									radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (playlistPlaying && isCurrentItem) {
								CacheItem.CacheState state;
								if (radio.audioService.isPlaying()) {
									state = (radio.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setStatus(url, state);
								result = true;
							}
						}
					}
				} else {
					// Without a service only the file-versus-record reconciliation runs, since no
					// item can be current.
					int playlistCount = radio.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (radio.audioCacheService.isRegistered(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.flagged) {
									// Make sure the copied file still exists
									if (radio.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setFlagged(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setFlagged(url, true);
									} else {
										radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				final AudioCacheService cacheService = radio.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (radio.recyclerView != null)) {
				final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
