/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives a bound AudioService for
 * play, pause, stop, next and previous. The playlist comes from one of two places: a playlist
 * manager service that loads it from a JSON file or expands it from resource arrays and reports
 * back through local broadcasts to PlaylistManagerReceiver, or resource arrays read directly in
 * onCreate. onStart binds the audio service and registers three local receivers, and onStop saves
 * the list, unbinds and unregisters them. Service broadcasts then update the title, the time text,
 * the play/pause buttons and a blinking time display while paused.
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
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for PlaylistAdapter rows. Each context menu item carries its row position as the item id and its
 * action as the group id.
 */
public class Radio77101 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	///////////////////////////////////////////////////////////////////////////////////////

	int stationId = -1;

	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	///////////////////////////////////////////////////////////////////////////////////////

	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77101_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private int toolbarColor;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation, and the Stopped and now-playing handlers compare it with the no-track string to
	 * tell whether a real title is showing.
	 */
	private String statusText;

	/**
	 * Remember a pending context-menu request and its row across the asynchronous settings and
	 * permission flows: type 1 ringtone, 2 notification, 3 alarm. -1 means nothing is pending, and
	 * every exit path of those flows resets both fields to -1.
	 */
	private int permissionType = -1;
	private int permissionItem = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound only once
	 * onServiceConnected runs. onStart checks both so it does not bind twice while a connection is
	 * pending, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;
	private boolean shareAsAction = true;

	/**
	 * Flipped on every blinker tick so the time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;

	private CacheSyncTask cacheSyncTask;

	/**
	 * State of the track-info dialog (id 2). showTrackInfo writes these fields, onPrepareDialog
	 * reads them to fill the dialog, and onSaveInstanceState and onCreate carry them across
	 * recreation so the dialog can be refilled.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind the progress dialog (id 3). It is set from the
	 * context menu before showDialog(3), read in onPrepareDialog, and saved in the instance state
	 * so a restored activity restarts the lookup.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	TrackInfoTask infoLoadTask;
	/**
	 * Uri of the last live stream whose info lookup returned no metadata. onPrepareDialog skips
	 * the network lookup for that same uri and shows the empty info at once.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. Whichever of refreshList
	 * and onServiceConnected first has both a playlist and a service tries to start track 0, then
	 * clears it.
	 */
	private boolean startPlayback;

	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists.
	 * onCreateOptionsMenu then expands the refresh item, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Posts dialog and toast work back to the thread that created the activity, which is where
	 * info-task listeners and error paths hand off their results.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. It
	 * takes precedence over startPlayback and is reset to -1 after one start attempt, whether or
	 * not playback was actually started.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is read through the binder's serviceRef, and the code below still checks
			// audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

			// Restarts the paused-state blink after a rebind, because onStop stops the blinker and
			// leaves the time text visible.
			if (audioService != null)
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					if (blinker != null)
						blinker.start();

			// When the service has no list yet, it gets this one. When it already plays an
			// equivalent list, this screen adopts the service's instance so both share one current
			// index and playback state, and the adapter is pointed at it.
			if (playlist != null) {
				if (audioService != null) {
					Playlist playbackList = audioService.getPlaylist();
					if (playbackList == null || playbackList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.isSameAs(playbackList)) {
							playlist = playbackList;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playbackList);
						}
					}
					// canStart is true when the service is stopped, or is paused on a different
					// list. For example, with the service paused on this same list, canStart is
					// false, so reopening the screen does not restart or replace that playback.
					boolean differsFromPlaybackList = !playlist.isSameAs(audioService.getPlaylist());
					boolean canStart = audioService.isStopped() || (audioService.isPaused() && differsFromPlaybackList);
					// Both start flags are cleared even when canStart is false, so a later
					// reconnect does not retry the start.
					if (autoPlayTrack >= 0) {
						if (canStart)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startPlayback = false;
					} else if (startPlayback) {
						if (canStart)
							playTrack(0);
						startPlayback = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference is kept, so later code still
			// calls it until a new connection replaces it.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheRequest cacheRequest;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;

			// Selects the cache service's working file first, then queues this screen's own cache
			// file to be merged into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77101_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each tick flips the time view's visibility, and the flag changes only when the view exists.
	 * The blink is started when playback is paused and stopped when the state moves on.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service and reposts itself every 1000 ms only
	 * while the service reports playing, so the loop ends by itself after a pause or stop. A
	 * position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					// Without a seek bar only the time text is updated, and the repost goes
					// through the time view instead of the seek bar.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
						setTimeText(TimeFormatter.format(seekPosition));
					else
						setTimeText("0:00");
					if (audioService.isPlaying()) {
						timeCurrent.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////////////////

	private String describeItem(AudioItem item) {
		// Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". A link URI is
		// appended after a space. An item without a title falls back to its URI. A null item, or
		// one with neither title nor URI, gives an empty string.
		String description = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				description = title;

				if (hasArtist || hasAlbum || hasYear) {
					description = description + " (";

					if (hasArtist) {
						description = description + artist;
						if (hasAlbum)
							description = description + ", " + album;
						if (hasYear)
							description = description + ", " + year;
					} else if (hasAlbum) {
						description = description + album;
						if (hasYear)
							description = description + ", " + year;
					} else if (hasYear)
						description = description + year;

					description = description + ")";
				}

				// For remote items the uri is appended, so shared text includes the stream or file
				// address. Example: "T (A)" for uri U becomes "T (A) U".
				if (item.isRemote())
					if (description.length() > 0)
						description = description + " " + item.uri;
					else
						description = item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					description = item.uri;
			}
		}

		// Non-empty text is wrapped in the listening_to string resource. Empty text stays empty,
		// so callers can fall back to the station name.
		if (description.length() > 0)
			description = getString(R.string.listening_to, description);

		return description;
	}

	/**
	 * Finishes a ringtone, notification or alarm request once external-storage write permission is
	 * held. The request is stored first so onRequestPermissionsResult can complete it, and the
	 * request code equals the type. When the system says a rationale is due, a confirm dialog
	 * comes before the request.
	 */
	private void setWithPermission(int type, int index) {
		permissionType = type;
		permissionItem = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK asks for the permission. Cancel, or any other button, drops the
						// pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio77101.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionType = -1;
								permissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else { // permission granted
			// Types 1, 2 and 3 map to the sound kinds 1, 2 and 4 that soundName accepts. For
			// example, an alarm request (type 3) calls setSound(index, 4).
			switch (type) {
				case 1:
					setSound(index, 1);
					break;
				case 2:
					setSound(index, 2);
					break;
				case 3:
					setSound(index, 4);
					break;
				default:
					break;
			}

			permissionType = -1;
			permissionItem = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the JSON playlist file, with maxAge passed as the
	 * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77101.PlaylistManager.action.LOAD", null, this, Radio77101_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77101_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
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
	 * Called by the info-task listeners and by the error paths of onPrepareDialog. infoLoadTask
	 * and pendingItem are cleared at once, so a later cancel of the progress dialog does nothing
	 * and the finished item is not saved for a restart.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoLoadTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Removes the progress dialog (id 3) before showing the info dialog (id 2).
					// onPrepareDialog fills the info dialog from the fields set here.
					removeDialog(3);

					// Metadata counts as present only when it is non-null and is not the shared
					// empty instance. In that case a non-empty song title goes below the item
					// title after two line separators.
					boolean status = (metadata != null && metadata != TrackMetadata.empty());

					String br = System.getProperty("line.separator");
					if (status) {
						trackInfoTitle = item.title;
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = trackInfoTitle + br + br + metadata.getSongTitle();
					} else
						trackInfoTitle = item.title;
					// Builds the stream statistics text as one line each: online or offline,
					// current and unique listeners, peak, max and bitrate. Without metadata it is
					// empty, so onPrepareDialog hides that row.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ br +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ br +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ br +
								getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ br +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else
						trackInfoShoutcast = "";
					// Artist, album and year are always cleared, so onPrepareDialog hides those
					// three rows for every lookup made through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that returned no metadata is remembered. The next info request
					// for the same uri then skips the network task through isNotLastBad.
					if (!status && item.type.isLiveStream())
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Applies the mode both to this screen's list and to the service's list, which may be a
	 * different instance. It is then stored under PLAYLIST_MODE, which currentShuffleMode reads
	 * before any playlist value. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist playbackList;
		if (audioService != null)
			playbackList = audioService.getPlaylist();
		else
			playbackList = null;
		if (playbackList != null)
			playbackList.shuffleMode = shuffleMode;

		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}
	/**
	 * The repeat mode reaches the service through its setter rather than through its list. It is
	 * stored under REPEAT_MODE, although the playlist-loaded and expanded handlers assign
	 * RepeatMode.OFF to every list they receive.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. Dismissing the
	 * dialog by cancelling goes to cancelHandler instead.
	 */
	private void showConfirm(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog confirm =
			new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create();
		confirm.show();
	}

	/**
	 * Shows pause instead of play only when show is true and the service plays this screen's list;
	 * in every other case play is shown. The buttons are looked up lazily because the controls
	 * come from a ViewStub.
	 */
	private void updateControls(boolean show) {
		boolean playPause = show && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null uri gives false, so a live stream without a uri is treated like one already known to
	 * return nothing.
	 */
	private boolean isNotLastBad(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	// True when the cache service knows a local file at this path and it exists
	private boolean cachedFileExists(String path) {
		return (audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists());
	}

	/**
	 * Used when the app may not modify system settings. After OK it opens the system
	 * write-settings screen for this package with request code 50. onActivityResult then reads the
	 * permission again and resumes through setWithPermission.
	 */
	private void requestWriteSettings(int type, int index) {
		permissionType = type;
		permissionItem = index;

		showConfirm(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionType = -1;
							permissionItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionType = -1;
					permissionItem = -1;
				}
			}
		);
	}

	// Adopts the playback list's current position and state into a freshly loaded playlist
	private void syncWithPlaybackList(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playbackList = audioService.getPlaylist();
			if (playbackList != null) {
				Playlist.prepare();
				// Position is carried over only when the service's list is not the list shown so
				// far but is equivalent to the new one. The service's current index is kept if it
				// still points at the service's current item; otherwise the new list is searched
				// by item, then by uri. For example, if the service plays X but its index is -1
				// and X sits at 4 in the new list, the index becomes 4.
				if (!playbackList.matches(playlist)) {
					// When the service plays an unrelated list, the method returns here and the
					// service keeps its own list.
					if (!playbackList.isSameAs(newPlaylist))
						return;
					int index = playbackList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playbackList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list always takes the service's playback state, and is handed to the
				// service below even when there was no playback list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses a single Toast, so quick mode changes replace the shown message instead of queueing
	 * several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no color was given. In that case the toolbar theme's primary color is resolved, and
	 * if the theme attribute is missing the previous primaryColor, initially 0xdfffffff, is kept.
	 * The primary color then tints the play, pause and stop icons and colors the title and time
	 * text.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		} else
			primaryColor = color;
		accentColor = primaryColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackName = (TextView)findViewById(R.id.track_title);
		if (trackName != null)
			trackName.setTextColor(primaryColor);

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(primaryColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid position, not a
	 * live stream, and for ringtones (kind 1) a telephony-capable device. Each failure shows a
	 * long toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * kind.
	 */
	private void setSound(int position, int type) {
		if (externalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream())
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, soundName(type)),
								Toast.LENGTH_LONG)
							.show();
					else {
						boolean canUseTelephonyInterface = hasTelephony();
						if (!canUseTelephonyInterface && type == 1)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up lazily and silently skips the update when the layout has none.
	 */
	private void setTimeText(String timeString) {
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(timeString);
	}

	/**
	 * Sets this list's current index, hands the list to the service and sends the play action with
	 * the index. The adapter lookup only confirms that the index names an item. Nothing happens
	 * without a service reference.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing trackTitle makes syncPlaybackUi fetch the now-playing text again instead of
			// keeping the old title.
			trackTitle = null;

			// When the connection has dropped, the method rebinds with the same intent and
			// onServiceConnected refreshes the UI. Otherwise the UI is synced now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else
				syncPlaybackUi();
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitle == null)
			trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setText(title);
	}

	/**
	 * Accepts only the kinds 1, 2 and 4 and throws IllegalArgumentException for any other value.
	 * setSound's callers pass only those three.
	 */
	private String soundName(int type) {
		int id;
		switch (type) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	private static String eventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A template
	 * playlist carrying name, source, modes and owner class is published through
	 * setCurrentPlaylist before the service starts. The service is asked to save after expanding
	 * and answers with PLAYLIST_EXPANDED. The refresh spinner stays up until that answer or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77101.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77101_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio77101/radio_playlist_3";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio77101_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77101_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77101_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77101_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77101_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77101_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the list in, then restores the saved
	 * scroll row. With both a list and a service present, autoPlayTrack or startPlayback triggers
	 * one start attempt under the same rule as onServiceConnected. Without a service the flags
	 * stay set for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio77101));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean differsFromPlaybackList = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differsFromPlaybackList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (startPlayback) {
				boolean differsFromPlaybackList = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differsFromPlaybackList))
					playTrack(0);
			} else
				return;

			startPlayback = false;
		}
	}

	/**
	 * Mode preferences live in this named file, separate from getPreferences, which holds this
	 * activity's scroll row.
	 */
	private SharedPreferences preferences() {
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, then this list's mode, then the service's, then SEQUENTIAL.
	 * valueOf throws if the stored string is not a constant name.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		SharedPreferences prefs = preferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void restoreScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible. It also saves this
	 * list's playback state name and current index when a list exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares with isSameAs rather than identity, so a reloaded but equivalent list still counts
	 * as the one playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so this always returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}
	/**
	 * A missing TelephonyManager counts as telephony-capable. Only a reported PHONE_TYPE_NONE
	 * blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	private static boolean externalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Expands the refresh item now if the menu exists; otherwise it records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}
	private void hideRefreshAction() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service plays this screen's list. The title is fetched only when
	 * trackTitle is null, which playTrack and onStop arrange. When playing, it posts
	 * progressRunnable to start the 1000 ms time updates.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitle == null)
					setTrackTitle(audioService.getNowPlayingText());
				int timeMillis = audioService.getPosition();
				String timeStr = (timeMillis != -1 ? TimeFormatter.format(timeMillis) : "0:00");
				setTimeText(timeStr);
				if (audioService.isPlaying() && timeCurrent != null)
					timeCurrent.postDelayed(progressRunnable, 1000);
			} else
				setTimeText("0:00");
			boolean isPlaying = audioService.isPlaying();
			updateControls(isPlaying);
		}
	}

	/**
	 * Publishes the current list through the manager's static slot before starting the SAVE
	 * request, so the service sees this list when it writes the JSON file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77101.PlaylistManager.action.SAVE", null, this, Radio77101_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77101_playlist.json");
		Radio77101_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	///////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		// Play hands this list to the service and starts from the list's current index, or from 0
		// when there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", startTrack);
				intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it plays this list. Otherwise only
			// this list's position moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode currentShuffleMode
			// reports, and shows the matching toast.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a list it starts from
			// OFF, and setRepeatMode still updates the service and the stored preference.
			Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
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
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids pick the action in onContextItemSelected. The track-info entry needs a
		// non-null item, and the ringtone entry also needs telephony. With the allowed-flags at
		// their initial values, only track info and share are added.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the result of the write-settings screen opened with request code 50. The
		// permission is read again rather than trusting resultCode. If it is granted and a request
		// is pending, the flow continues to the storage permission step; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionType != -1 && permissionItem != -1)
					setWithPermission(permissionType, permissionItem);
			} else {
				permissionType = -1;
				permissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position and the group id is the action. An id of -1, or an
		// unknown group, goes to the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId) {
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audio = playlist.getItem(position);
						if (audio != null) {
							String shareText = describeItem(audio);
							// An item that gives no description falls back to the station name
							// taken from stationId.
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Ringtone, notification and alarm requests need the write-settings permission first,
			// then storage permission through setWithPermission.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setWithPermission(1, position);
					else
						requestWriteSettings(1, position);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						setWithPermission(2, position);
					else
						requestWriteSettings(2, position);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						setWithPermission(3, position);
					else
						requestWriteSettings(3, position);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null) {
						// Stores the item and shows the progress dialog. onPrepareDialog for id 3
						// then starts the info lookup.
						pendingItem = audio;
						showDialog(3);
					}
				}
				break;
			case 12: // download without playing
				{
					Intent downloadIntent = null;
					if (playlist != null) {
						AudioItem audio = playlist.getItem(position);
						if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
							// Without a cache service reference the request is sent as a DOWNLOAD
							// intent with autoplay off; with one it is queued directly. Live
							// streams and items that are not downloadable are ignored.
							if (audioCacheService == null) {
								downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audio.uri);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							} else
								audioCacheService.queueDownload(audio.uri);
						}
					}
					if (downloadIntent != null)
						startService(downloadIntent);
				}
				break;
			case 11: // download and play
				{
					if (playlist != null) {
						AudioItem audio = playlist.getItem(position);
						if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
							int requestCode;

							// Builds a PendingIntent that makes the audio service play this row
							// once the download finishes. It carries the playlist id, the manager
							// prefix, the title and a second PendingIntent that reloads the JSON
							// playlist. RequestCodes.next gives the two PendingIntents distinct
							// request codes, so the system keeps them apart.
							int downloadRequestCode = RequestCodes.next();
							Playlist downloadPlaylist = playlist;
							String downloadTitle = audio.title;
							Intent downloadPlaylistIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
							downloadPlaylistIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
							downloadPlaylistIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
							if (downloadPlaylist != null)
								downloadPlaylistIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", downloadPlaylist.id);
							downloadPlaylistIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77101_PlaylistManager.getActionPrefix());
							if (downloadTitle != null && !downloadTitle.isEmpty())
								downloadPlaylistIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", downloadTitle);

							Intent loadPlaylistIntent = Radio77101_PlaylistManager
								.createLoadIntent(this, "Radio77101_playlist.json");
							requestCode = RequestCodes.next();
							downloadPlaylistIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, requestCode, loadPlaylistIntent, 0));

							int flags = 0;
							requestCode = downloadRequestCode;
							PendingIntent downloadPlaylistPendingIntent = PendingIntent.getService(this, requestCode, downloadPlaylistIntent, flags);

							// A null PendingIntent means the play request could not be prepared,
							// so an error toast is shown and no download starts.
							if (downloadPlaylistPendingIntent != null) {
								if (audioCacheService != null)
									audioCacheService.download(audio.uri, false, true, downloadPlaylistPendingIntent);
								else {
									Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audio.uri);
									downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", downloadPlaylistPendingIntent);
									startService(downloadIntent);
								}

								eventName();
								getActivityTitleForAnalytics();
							} else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null)
						audioCacheService.cancelDownload(audio.uri);
				}
				break;
			case 14:
			case 15:
				playTrack(position);

				eventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause playback
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service plays this list and the row is its
					// current track, so other rows cannot interrupt playback.
					boolean doPause = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (doPause) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17: // stop playback
				if (audioService != null && playlist != null) {
					boolean doStop = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (doStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null) {
						Intent deleteIntent = null;
						if (audioCacheService == null) {
							deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audio.uri);
						} else
							audioCacheService.deleteCached(audio.uri);
						if (deleteIntent != null)
							startService(deleteIntent);
					}
				}
				break;
			case 18: // reset progress
				if (audioService != null && playlist != null) {
					boolean resetProgress = false;
					// If the row is the one playing, playback is stopped first. The stored
					// progress is reset to 0 only when a cache service reference exists, and rows
					// are redrawn only after such a reset.
					boolean resetAudioService = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (resetAudioService) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						resetProgress = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						resetProgress = true;
					}
					if (resetProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	///////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77101_activity_title);

		// Inflates the radio controls into the music_controls stub. If inflation returns no view,
		// the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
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

		// The layout must contain the recycler view, because it is used without a null check here
		// and in many later handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		boolean restoreDialog = false;
		// restoreDialog becomes true when the info dialog was open or a lookup was pending, and it
		// changes the playlist load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoreDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Intent extras drive auto-play only on a fresh launch, so a recreated activity does
			// not start playback again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		startPlayback = (savedInstanceState == null && !fromNotification);

		// While the manager service is already loading or expanding, its broadcast will deliver
		// the list, so no new request is made. The flags are recomputed only on a fresh launch,
		// and the spinner is shown if it is expanding.
		boolean playlistLoading = Radio77101_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistLoading) {
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Radio77101_track_types,
					R.array.Radio77101_track_files);
			// An expandable playlist is loaded from the saved JSON with a maximum age of 86400000
			// ms, one day, or 0 when a track-info dialog is being restored. Any other playlist is
			// built in place from the resource arrays and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(restoreDialog ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio77101/radio_playlist_3";
				Playlist.PlaylistExpander tracks = expander.addTracks(
					this,
					R.array.Radio77101_track_files,
					R.array.Radio77101_track_titles,
					R.array.Radio77101_track_descriptions,
					R.array.Radio77101_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = currentShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Radio77101_track_types,
						R.array.Radio77101_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio77101_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Theme colors are applied now. onToolbarSwatchReady applies them again when the toolbar
		// reports its colors.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows track info in an inflated view kept in trackInfoView for
			// onPrepareDialog. OK or cancel clears showingTrackInfo so the dialog is not restored
			// after recreation.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			// Dialog 3 is the indeterminate progress shown during a lookup. Cancelling it stops
			// the running task and removes the dialog, so the next showDialog(3) builds a new one
			// and onPrepareDialog starts a new lookup.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item always shows as a toolbar action. When shareAsAction is false, the share
		// item is removed instead.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable lists. A spinner requested before the menu
		// existed is applied here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stops a running info lookup so its listener does not post showTrackInfo for a destroyed
		// activity.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;

		switch (item.getItemId()) {
			case R.id.refresh:
				{
					// Saves the scroll row first, because refreshList restores it when the
					// expanded list arrives.
					savePosition();

					expandPlaylist();

					eventName();
					getActivityTitleForAnalytics();

					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				{
					String shareText = "";
					// The service's now-playing text is preferred unless it is the no-track
					// string, and a remote current item's uri is appended. Otherwise this list's
					// current item is described. If both give nothing, the text falls back to the
					// station name.
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, title);

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote())
							shareText += (shareText.length() > 0 ? " " : "") + currentItem.uri;
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audio = playlist.getCurrentItem();
						shareText = describeItem(audio);
					}

					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);

					handled = true;
					break;
				}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		return (handled ? true : super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row each time the screen leaves the foreground, so restoreScroll can
		// return to it.
		savePosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Runs every time dialog 2 is shown. The title falls back to a no-title string.
				// Each other row, made of heading, divider and value, is shown only when its field
				// is non-empty.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				boolean hasValue;

				TextView value = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (value != null)
					value.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				value = (TextView)trackInfoView.findViewById(R.id.artist_text);
				hasValue = (trackInfoArtist != null && trackInfoArtist.length() > 0);
				if (hasValue) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						value.setText(trackInfoArtist);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				value = (TextView)trackInfoView.findViewById(R.id.album_text);
				hasValue = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
				if (hasValue) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						value.setText(trackInfoAlbum);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				value = (TextView)trackInfoView.findViewById(R.id.year_text);
				hasValue = (trackInfoYear != null && trackInfoYear.length() > 0);
				if (hasValue) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						value.setText(trackInfoYear);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				hasValue = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
				if (hasValue) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						value.setText(trackInfoShoutcast);
						value.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				value = (TextView)trackInfoView.findViewById(R.id.description_text);
				hasValue = (trackInfoDescription != null && trackInfoDescription.length() > 0);
				if (hasValue) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (value != null) {
						value.setText(trackInfoDescription);
						value.setVisibility(View.VISIBLE);

						// The scroll restore is posted so it runs after the new text has been laid
						// out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (value != null)
						value.setVisibility(View.GONE);
				}

				break;
			}
			case 3: {
				// Starts the lookup for pendingItem. Live streams use a stream-metadata task
				// unless the uri last returned nothing, assets use a file descriptor from the
				// app's assets, and other items use a stream task. Each path with an item ends in
				// showTrackInfo, which replaces this progress dialog.
				final AudioItem item = pendingItem;
				if (item != null) {
					boolean isShoutcast = item.type.isLiveStream();
					if (isShoutcast) {
						boolean newStream = isNotLastBad(item.uri);
						if (newStream) {
							pendingItem = item;
							ShoutcastInfoTask shoutcastTask =
								new ShoutcastInfoTask(new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(TrackMetadata info) {
										showTrackInfo(item, info);
									}
								});
							infoLoadTask = shoutcastTask;
							shoutcastTask.execute(item.uri);
						} else
							showTrackInfo(item, TrackMetadata.empty());
					} else {
						pendingItem = item;
						TrackInfoTask.Listener task =
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata info) {
									showTrackInfo(item, info);
								}
							};
						boolean isAsset = item.isAsset();
						if (isAsset) {
							AssetInfoTask assetTask = new AssetInfoTask(task);
							infoLoadTask = assetTask;
							try {
								String name = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins the playlist folder and the uri. For
								// example, folder "music" with uri "a.mp3" gives "music/a.mp3",
								// and a null or empty folder gives "a.mp3".
								String path = (folder == null || "".equals(folder) ? name : folder + "/" + name);
								assetTask.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();

								infoLoadTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(task);
							infoLoadTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				} else {
					// Without a pending item, for example after the lookup state was lost, an
					// error toast is shown and the progress dialog is removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Radio77101.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are the types passed by setWithPermission, with type 3 mapping to the
		// alarm kind 4. The pending request is cleared afterwards in every case.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSound(permissionItem, 1);
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSound(permissionItem, 2);
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSound(permissionItem, 4);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionType = -1;
		permissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart. EXPANDED status expands again, and SAVED
		// status reloads the file with the one-day limit.
		if (!playlistExpandable)
			return;

		AdManager.refresh();

		PlaylistStatus status = Radio77101_PlaylistManager.readStatus(this);

		if (status == PlaylistStatus.EXPANDED)
			expandPlaylist();
		else if (status == PlaylistStatus.SAVED)
			loadPlaylist(86400000L);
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
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is saved so that onCreate sets restoreDialog and the lookup can start again.
		// The info dialog's scroll offset is read from the live view just before saving.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read on every start, so changes made elsewhere take effect
		// when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action; BIND_AUTO_CREATE creates the service if it is not running.
		// onServiceConnected then completes the setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when null, and onStop clears them, so repeated start/stop
		// cycles never register one twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Uses whatever service reference is already held. onServiceConnected syncs again once the
		// binding completes.
		syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable list unless the manager service is already saving or expanding, so
		// two writes to the JSON file do not overlap.
		if (playlistExpandable &&
			!Radio77101_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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
		if (blinker != null) {
			blinker.stop();
			if (timeCurrent != null)
				timeCurrent.setVisibility(View.VISIBLE);
		}

		// Removing the posted runnable ends the 1000 ms update loop while the screen is hidden.
		// Clearing trackTitle makes the next sync fetch the title again.
		if (timeCurrent != null)
			timeCurrent.removeCallbacks(progressRunnable);
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		trackTitle = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// -1 means the toolbar gave no swatch color, so the controls background keeps its color
		// and only the text colors are applied.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does not call super.
	}

	/////////////////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			// Only react to broadcasts while this activity's playlist is the one being played
			if (!isPlayingThisPlaylist())
				return;

			// valueOf throws on a null or unknown state name. After handling any state change, all
			// rows are redrawn so their per-row indicators follow the state.
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(intentAction)) {
				String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

				switch (playerState) {
					// Preparing shows the new title and the pause button, stops the blink and
					// resets the time to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);

						if (blinker != null && timeCurrent != null) {
							blinker.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Paused:
						updateControls(false);

						if (blinker != null)
							blinker.start();
						break;
					case Playing: {
						syncPlaybackUi();
						updateControls(true);

						if (blinker != null && timeCurrent != null) {
							blinker.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Stopped resets position and buttons and clears the title, unless the title
					// is the no-track string.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updateControls(false);

						if (blinker != null && timeCurrent != null) {
							blinker.stop();
							timeCurrent.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A non-empty text that arrives while
				// the service is stopped is blanked when a real title is showing. For example, a
				// late update after Stopped leaves the title empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(intentAction)) {
				String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	// Reconciles the cache service's per-item state with the playlist and playback state
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be assigned before execute, because doInBackground reads this activity's playlist
		 * and service fields off the main thread.
		 */
		Radio77101 activity;

		@Override
		protected final Boolean doInBackground(Object ... args) {
			boolean result = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// storageReady is taken from NetworkState.isWifi(). When it is false, every cached
				// file counts as missing, so flagged items are unflagged and downloaded items
				// reset to NONE.
				boolean storageReady = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int numItems = activity.playlist.size();
					// For each registered item: flagged but missing means unflag; downloaded means
					// flag if the file exists, else reset to NONE; queued with downloads allowed
					// means queue again; playing or streaming but not current means STOPPED. The
					// current item then gets STREAMING, PLAYING or PAUSED. result records any
					// change.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isRegistered(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									boolean fileExists = storageReady && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setFlagged(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = storageReady && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
										activity.audioCacheService.setFlagged(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentList || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							if (isCurrentList && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state =
										(activity.audioService.isStreaming() ?
										 CacheItem.CacheState.STREAMING :
										 CacheItem.CacheState.PLAYING);
									activity.audioCacheService.setStatus(uri, state);
								} else if (activity.audioService.isPaused()) {
									CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setStatus(uri, state);
								} else
									continue;
								result = true;
							}
						}
					}
				} else {
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isRegistered(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									boolean fileExists = storageReady && activity.cachedFileExists(cacheItem.fileName);
									if (!fileExists)
										activity.audioCacheService.setFlagged(uri, false);
									else
										continue;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = storageReady && activity.cachedFileExists(cacheItem.fileName);
									if (fileExists)
										activity.audioCacheService.setFlagged(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								} else
									continue;
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Boolean cacheStateChanged) {
			// Redraws rows only when something changed and the task was not cancelled.
			if (!isCancelled() && cacheStateChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			// matchesPlaybackList is computed against the old list, before it is replaced. The
			// loaded list gets repeat OFF and the current shuffle mode, takes its position from
			// the service list, is shown and saved back, and replaces the service's list when the
			// service had none or an equivalent one.
			if ("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				boolean matchesPlaybackList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist playlist = Radio77101_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio77101.this.playlist = playlist;
					Radio77101.this.playlist.repeatMode = repeatMode;
					Radio77101.this.playlist.shuffleMode = shuffleMode;
					syncWithPlaybackList(Radio77101.this.playlist);
					refreshList();
					savePlaylistFile();
					if (matchesPlaybackList) {
						audioService.setPlaylist(Radio77101.this.playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null)
						if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
							if (blinker != null)
								blinker.start();
				}
			} else if ("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// A missing or too-old playlist file falls back to rebuilding the list from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Handled like a load, except nothing is saved here, because the expand request
				// asked the manager to save. The refresh spinner is hidden even if no list
				// arrived.
				boolean matchesPlaybackList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist playlist = Radio77101_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio77101.this.playlist = playlist;
					Radio77101.this.playlist.repeatMode = repeatMode;
					Radio77101.this.playlist.shuffleMode = shuffleMode;
					syncWithPlaybackList(Radio77101.this.playlist);
					refreshList();
					if (matchesPlaybackList) {
						audioService.setPlaylist(Radio77101.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.gardario.Music70s.radio.Radio77101.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// Only ERROR_EXPANDING hides the spinner. valueOf throws on an unknown status
				// name.
				String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
}
