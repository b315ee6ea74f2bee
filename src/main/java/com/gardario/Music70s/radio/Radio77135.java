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
 * The activity is its own click listener for the play, pause and stop buttons, wired in onCreate.
 * refreshList also hands it to the PlaylistAdapter as both the row click listener and the context
 * menu listener, so row taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Radio77135 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener {

	/**
	 * Group ids of the row context menu, read back through getGroupId in onContextItemSelected.
	 * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
	 * groups; the other groups have handlers in onContextItemSelected but are not added in this
	 * class.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY_QUEUED = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_FLAG_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHE = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_GROUP_RESUME_PLAYBACK = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_PLAYBACK = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it and then retries the pending ringtone action.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;
	/**
	 * Ids for the legacy showDialog and removeDialog calls. DIALOG_PROGRESS starts the metadata
	 * fetch from onPrepareDialog, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean enabled = true;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper materialHelper = new AndromoActivity.ThemeHelper();

	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null until the
	 * first connection, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	/**
	 * When this is null, the cache actions in onContextItemSelected send an intent to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a sync never outlives the started state.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; it
	 * stays null until the info dialog is first built.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	// Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
	void clearTrackInfo() {}
	void refreshTrackInfoViews() {}
	void prepareTrackInfoDialog() {}
	/**
	 * Text for the info dialog rows. setTrackInfo writes these fields, onPrepareDialog reads them,
	 * and they travel through the saved instance state so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Being non-null means the progress dialog is pending,
	 * which is why onCreate treats a restored value as a visible info dialog.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running fetch; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Path of the last live stream whose metadata fetch returned null; isNewHtml compares against
	 * it so that path is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the PlaylistManager (load, expand, save) rather than
	 * being built in place. onStop, onRestart and the refresh menu action depend on it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification; it makes the first
	 * moment that has both a playlist and a bound service start track 0.
	 */
	private boolean firstStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and kept null when the refresh action is removed from
	 * the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can replay
	 * it; it is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Cleared by the info dialog's OK and cancel listeners; onPrepareDialog fills the dialog only
	 * while this is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list the adapter shows. It is replaced by PlaylistManagerReceiver, or by the service's
	 * own instance in onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist;
	private CacheRequest cacheObserver;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate picks the default station; it names the station in the fallback share
	 * message.
	 */
	int stationIndex = -1;
	/**
	 * Pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its playlist position,
	 * kept across the permission dialogs and screens; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;
	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType preferredMode = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColor, which onCreate calls with -1.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice while
	 * a connection is pending; onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean titleVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only when there is no saved
	 * state; -1 means none. Whichever of onServiceConnected and refreshList first has both a
	 * playlist and the service consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs on every bind: it takes the service, refreshes the controls, reconciles the two
	 * playlists, and then applies a one-time autoplay request if there is one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is the in-process ServiceBinder. get() may give null, so later steps check
			// audioService before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			showsTime();
			updatePlaybackUi();

			// A service paused on this playlist makes the time text blink right away, including
			// after onStop stopped the blinker.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty list that is the same playlist, the
				// activity adopts the service's instance so the rows show the service's current
				// index and state. If the service holds nothing, it receives ours. A different
				// non-empty playlist in the service is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}

				isCacheEnabled();

				// Same rule as refreshList: start only when nothing plays, or when another
				// playlist is paused.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());

				// An explicit track from the launch intent wins over firstStart, and both are
				// consumed here. Example: the service is paused on another playlist, so
				// canAutoPlay is true and the requested track plays; if it is paused on this same
				// playlist, canAutoPlay is false and nothing starts.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					firstStart = false;
					return;
				}

				// firstStart is true only for a fresh launch that didn't come from the
				// notification, and it is cleared after the first connection.
				if (firstStart) {
					// Playback starts at track 0 only when the service is stopped or paused on a
					// different playlist.
					if (canAutoPlay) {
						playTrack(0);
					}

					firstStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache service is told which file to use and which file's records to merge,
			// before isCacheEnabled is consulted.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77135_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
			isCacheEnabled();
		}
	};

	// Toggles the visibility of the time text while playback is paused.
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after it is applied, so successive blinker ticks alternate
				// between shown and hidden.
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the ticks stop
	 * on their own after a pause or stop; onStop also removes any queued tick from both views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					// A position of -1 means the service has none; the bar still receives it while
					// the text shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					// The tick is posted on the seek bar here and on the time view below; onStop
					// removes callbacks from both for that reason.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

					return;
				}

				// Without a seek bar only the time text is updated.
				showsTime();
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					setTimeText(formatTime(currentPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds "title (album, artist, year)" and leaves out missing parts. Example: title "Song",
	 * album "A", no artist, year "1977" gives "Song (A, 1977)". With no title the path alone is
	 * used. The text is wrapped in the listening_to string, unless it is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				nowPlayingText = track;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumOkay = ((album != null) && album.length() > 0);
				boolean artistOkay = (artist != null) && (artist.length() > 0);
				boolean yearOkay = (year != null) && (year.length() > 0);

				if (albumOkay || artistOkay || yearOkay) {
					nowPlayingText += " (";

					if (albumOkay) {
						nowPlayingText += album;

						if (artistOkay)
							nowPlayingText += (", " + artist);

						if (yearOkay)
							nowPlayingText += (", " + year);
					} else if (artistOkay) {
						nowPlayingText += artist;

						if (yearOkay)
							nowPlayingText += (", " + year);
					} else if (yearOkay) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				// For a titled remote item the path is appended after a space, for example "Song
				// (A, 1977)" followed by the item's uri.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			} else {
				// With no title, the uri is the whole text and album, artist and year are ignored.
				track = item.uri;

				if (track != null && track.length() > 0)
					nowPlayingText = item.uri;
			}
		}

		// An empty result is returned unwrapped, so the share handlers can see the emptiness and
		// fall back to the station name.
		return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * The type is 1, 2 or 3, and the switch below maps it to ringtone type 1, 2 or 4, the values
	 * getRingtoneTypeName names. It is also used as the permission request code, so
	 * onRequestPermissionsResult can finish the same action with the stored item id.
	 */
	private void applyRingtoneWithPermission(int type, int itemId) {
		this.permissionRequestCode = type;
		this.permissionItemId = itemId;

		// Without storage write permission the work is deferred: either a rationale dialog or a
		// direct request, both returning before the pending fields are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK asks for the permission again with the stored type as request code; the
				// negative button and cancelling both drop the pending action.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio77135.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio77135.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio77135.this.permissionRequestCode = -1;
								Radio77135.this.permissionItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio77135.this.permissionRequestCode = -1;
						Radio77135.this.permissionItemId = -1;
					}
				});
				return;
			}

			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Permission is already held, so the ringtone is set at once. Example: type 3 with itemId
		// 5 calls setRingtoneFromItem(5, 4), which sets an alarm sound.
		switch (type) {
			case 1:
				setRingtoneFromItem(itemId, 1);
				break;

			case 2:
				setRingtoneFromItem(itemId, 2);
				break;

			case 3:
				setRingtoneFromItem(itemId, 4);
				break;

			default:
				break;
		}

		// Clearing here ends the pending action on this path; the deferred paths clear it in their
		// own callbacks.
		this.permissionRequestCode = -1;
		this.permissionItemId = -1;
	}

	/**
	 * The playlist manager service reads its JSON file and answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast; the second makes PlaylistManagerReceiver expand the playlist
	 * from resources. Callers pass 86400000 ms (one day) as the maximum age, or 0 from onCreate
	 * when the info dialog was showing.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77135.PlaylistManager.action.LOAD",
								   null, this, Radio77135_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77135_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Called from the fetch listeners, or posted after an error. The task and pending item are
	 * cleared first so a later cancel does nothing to a finished fetch, and the dialog swap is
	 * posted to the main handler so it happens on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info fields are set and dialog 2
					// is shown, and onPrepareDialog then fills it from those fields.
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The mode goes to the local list and to the service's list, which may be the same object. It
	 * is persisted under PLAYLIST_MODE, the key getPlaylistMode reads first, so the choice
	 * outlives the activity.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioPlaylist = null;

		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}

		// commit writes synchronously, so a getPlaylistMode call right after this sees the new
		// value.
		SharedPreferences sharedPreferences = getPrefs();

		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();

			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service changes mode through its setter while the local list is assigned directly; the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newValue, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newValue);
		}

		if (playlist != null) {
			playlist.repeatMode = newValue;
		}

		SharedPreferences sharedPreferences = getPrefs();

		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();

			if (edit != null) {
				edit.putString("REPEAT_MODE", newValue.name());
				edit.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows. Artist, album and year are reset to empty
	 * strings in every case, so those rows are hidden, and the description comes from the item
	 * itself.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;

		// TrackMetadata.empty() is compared by reference, so only that instance, or null, counts
		// as having no stream data.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// A song title reported by the stream is appended below the item title after a blank
			// line. Example: item "Station" and song "Tune" give "Station", an empty line, then
			// "Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Stream statistics land in trackInfoShoutcast as five lines: status, current and unique
		// listeners, peak, maximum and bitrate.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons get the same listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, positiveListener)
		.setNegativeButton(android.R.string.cancel, positiveListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Play and pause swap visibility. Pause shows only when playback is running on this playlist,
	 * so a service busy with another playlist leaves play visible.
	 */
	private void updateControls(boolean isPlaying) {
		// Views are looked up lazily, so calls made before the controls stub is inflated simply
		// skip the missing button.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private static boolean showsSeekBar() {
		return false;
	}

	/**
	 * False without a bound cache service or a file name; otherwise the file is checked at the
	 * path the cache service builds for that name.
	 */
	private boolean isCacheFileAvailable(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
	}

	// Only a new path is worth asking the stream for metadata again.
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * On Android M and later, writing system sound settings needs a grant from the settings
	 * screen. OK opens that screen for this package and the result comes back to onActivityResult
	 * under REQUEST_CHANGE_SETTINGS; the other outcomes drop the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		this.permissionRequestCode = type;
		this.permissionItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The pending type and item stay stored so onActivityResult can retry the
						// ringtone after the user returns.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
						startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio77135.this.permissionRequestCode = -1;
						Radio77135.this.permissionItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio77135.this.permissionRequestCode = -1;
				Radio77135.this.permissionItemId = -1;
			}
		});
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		// Nothing happens until the service is bound. A service without a playlist simply receives
		// the updated one.
		if (audioService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service's playlist does not match the activity's current one, the
				// update applies only if it is the same playlist as the service's; any other
				// playlist leaves the service's list in place.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(updatedPlaylist)) {
						return;
					}

					// The service's own index is trusted unless it is -1 or points at an item
					// other than the service's current track. In that case the track is searched
					// in the updated list, first as an item and then by uri. Example: index -1
					// with the current track at position 7 in the updated list gives 7.
					int servicePlaylistPosition = servicePlaylist.getCurrentIndex();

					// A recovered index that is still -1, or out of range, leaves the updated
					// list's current index as it was.
					if ((servicePlaylistPosition == -1) ||
						(!AudioItem.areSame(servicePlaylist.getItem(servicePlaylistPosition), audioService.getCurrentItem()))) {
						AudioItem serviceTrack = audioService.getCurrentItem();

						if (serviceTrack != null) {
							servicePlaylistPosition = updatedPlaylist.indexOf(serviceTrack);

							if (servicePlaylistPosition == -1) {
								servicePlaylistPosition = updatedPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							servicePlaylistPosition = -1;
						}
					}

					if (updatedPlaylist.isValidIndex(servicePlaylistPosition)) {
						updatedPlaylist.setCurrentIndex(servicePlaylistPosition);
					}
				}

				// The playback state is copied so the rows can show it immediately.
				updatedPlaylist.playbackState = audioService.getState();
			}

			// The service then plays from the updated list, keeping its current track where it was
			// found.
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null text shows nothing. One Toast is created on first use and then only has its
	 * text replaced.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// The toast is created with empty text, and the real message is set just below.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private static boolean showsTime() {
		return true;
	}

	/**
	 * The argument -1 means the primary colour should come from the toolbar theme. If that theme
	 * attribute does not resolve, primaryColor keeps its previous value.
	 */
	private void applyThemeColor(int themeColor) {
		// onToolbarSwatchReady passes its fab value here, and -1 from it also falls back to the
		// theme.
		if (themeColor == -1) {
			int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (styleId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
				primaryColor = themeColor;
			}
		} else {
			primaryColor = themeColor;
		}

		// The secondary colour starts equal to the primary and is replaced by the theme's accent
		// when a toolbar theme exists; the controls below are tinted only with the primary.
		secondaryColor = primaryColor;
		int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if (styleId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		view = (ImageView)findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and telephony when type is 1. Each failure shows its own toast and returns, and only a
	 * passing item is handed to SetRingtoneService together with the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int itemId, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track;

				if (playlist.isValidIndex(itemId)) {
					track = playlist.getItem(itemId);
				} else {
					track = null;
				}

				if (track != null) {
					// Live streams are refused for every type, and getRingtoneTypeName names the
					// type in the message.
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The work runs in SetRingtoneService; its RINGTONE_SET and ERROR broadcasts
					// go to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static boolean showsTitle() {
		return true;
	}

	/**
	 * Moves the local index first, then takes the item from the adapter, so the index must be
	 * valid for the adapter's list. Without an item or a bound service nothing is sent to the
	 * service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem playItem = null;
		// recyclerView is set in onCreate, so this must not run before then.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
			playItem = adapter.getItem(index);

		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Autoplay is turned off and the track index travels in the play intent, so the
			// service plays exactly the chosen row.
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
									   null, this, audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi, which sets the title only
			// while this is null, write the new track's text.
			trackTitleView = null;

			// If the service is not bound yet, binding with the play intent lets
			// onServiceConnected refresh the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is kept so onSaveInstanceState can restore the title and so the Stopped handling
	 * can compare it against the no_track text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Accepts only the ringtone types 1, 2 and 4; any other value throws IllegalArgumentException,
	 * so callers must map context-menu groups 1, 2 and 3 first.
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}

		return getString(resId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Puts an empty named playlist into the manager as its current one, then asks the service to
	 * fill it from the four track resource arrays and save it as JSON. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77135.PlaylistManager.action.EXPAND",
								   null, getApplicationContext(), Radio77135_PlaylistManager.class);
		// Repeat is fixed to OFF and shuffle comes from the saved preference, matching the
		// playlist built in onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio77135/radio_playlist_36";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The expander's playlist must be registered before startService, since the service works
		// on the manager's current playlist.
		Radio77135_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio77135_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio77135_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio77135_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio77135_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77135_playlist.json");
		// Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself.
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Does nothing before onCreate sets up the RecyclerView. The adapter is created once and later
	 * only receives the new list, then the saved scroll position is restored.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The activity is passed three times: as context, row click listener and context menu
		// listener.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77135));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position comes from the key saveListPosition writes, so a refresh returns to
		// the row that was on top.
		restoreListPosition();

		// Autoplay follows the same rule as onServiceConnected: start only if the service is
		// stopped, or paused on another playlist. Both autoPlayTrack and firstStart are consumed
		// only when playlist and service are both present.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// A return here leaves firstStart false as it already was; only the branches below
				// clear it.
				if (!firstStart) {
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}

			firstStart = false;
		}
	}

	/**
	 * Mode settings live in a fixed shared file, separate from the activity-private preferences
	 * used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins. Without it the local playlist's mode is used, then the
	 * service's, and SEQUENTIAL is the last fallback.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The default index 0 scrolls to the top when nothing was saved yet.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPreferences;
		sharedPreferences = getPreferences(Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			int topIndex = sharedPreferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(topIndex);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's state name and current index. Called
	 * from onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// 0.
			if (topIndex == -1) {
				topIndex = 0;
			}

			SharedPreferences sharedPreferences;
			sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);

			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", topIndex);

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Leaves the time text visible so a stop during a hidden phase does not keep it hidden.
	 */
	private void stopBlinking() {
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before Android M no grant is needed, so the ringtone flow goes straight to the storage
	 * permission check.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private boolean hasTelephony() {
		boolean isOkay;
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		isOkay = (telephonyManager == null);

		if (!isOkay)
			isOkay = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return isOkay;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view. If the menu does not exist yet, the request is
	 * remembered and onCreateOptionsMenu replays it.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		this.startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Acts only when the service is on this playlist, so another playlist's playback never shows
	 * here.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			// With a track, the title is rewritten only when the cached title view was cleared by
			// playTrack or onStop; the time is set and a one-second tick starts if playing.
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE intent, since the
	 * service saves the manager's current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77135.PlaylistManager.action.SAVE",
								   null, this, Radio77135_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77135_playlist.json");
		Radio77135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's id is the row position, which is how onContextItemSelected knows which row
	 * was chosen. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a row with an item; a null item just gets the
				// generic header.
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, matching the check in
			// setRingtoneFromItem.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77135_activity_title);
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

	/**
	 * Delegates to the shared static helper with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return materialHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen, a granted permission resumes the pending ringtone action
	 * through the storage permission check; a refusal drops it. Other request codes go straight to
	 * the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_SETTINGS) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionItemId != -1) {
					applyRingtoneWithPermission(this.permissionRequestCode, this.permissionItemId);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionItemId = -1;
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
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			// Play hands the activity's playlist to the service and sends its current index, or 0
			// without a playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
											   null, this, audioService.getClass());
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}

				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
											   null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
											   null, this, audioService.getClass());
					startService(intent);
				}

				break;

			// When the service is on this playlist the service moves to the previous track;
			// otherwise only the local index moves and the rows are redrawn, without starting
			// playback.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
											   null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// The local move changes only the highlighted row; nothing plays until play or
					// a row is tapped.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
											   null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}

				break;

			case R.id.indicator_shuffle:
				// Cycle between sequential and shuffle mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}

				break;

			case R.id.indicator_repeat:
				// Cycle between off, repeat single, and repeat all.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// The cycle goes OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode is read as OFF, so the first tap gives ONE_TRACK.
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

					default:
						break;
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Dispatches on the group id; the item id is the row position. Every handled group returns
	 * true, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem menuItem;
		int itemId = item.getItemId();

		// Item ids carry the list position set in onCreateItemContextMenu. An id of -1 belongs to a
		// menu item not built there.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// This only stores the item and opens the progress dialog; onPrepareDialog for
			// DIALOG_PROGRESS starts the actual fetch.
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					menuItem = playlist.getItem(itemId);

					if (menuItem != null) {
						pendingInfoItem = menuItem;
						showDialog(DIALOG_PROGRESS);
					}
				}

				break;

			// Groups 1, 2 and 3 first need the write-settings grant and then the storage grant;
			// without the first, the settings screen is offered and the action stays pending.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						applyRingtoneWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}

				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						applyRingtoneWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}

				break;

			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						applyRingtoneWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}

				break;

			// The message is built the same way as the now-playing text; when it comes out empty,
			// the station name is used instead.
			case CONTEXT_MENU_GROUP_SHARE:
				if (this.shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						menuItem = playlist.getItem(itemId);

						if (menuItem != null) {
							String shareMessage = buildNowPlayingText(menuItem);

							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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

			// The play request is prepared ahead of time as a PendingIntent that the cache service
			// fires after the download completes.
			case CONTEXT_MENU_GROUP_PLAY_QUEUED:
				if (playlist != null) {
					menuItem = playlist.getItem(itemId);

					// Live streams and items without a cached copy are not played from the cache.
					if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.
						// PendingIntents that differ only in extras would otherwise share one
						// record and carry stale track data.
						int requestId = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = menuItem.title;

						// Create intent to begin playing when download is complete
						Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
													   null, this, AudioService.class);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

						if (playlist != null)
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);

						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77135_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);

						// Create intent to tell service to load playlist if it isn't already loaded
						Intent loadIntent = Radio77135_PlaylistManager.createLoadIntent(this, "Radio77135_playlist.json");
						// The nested load intent lets the audio service load this playlist's file
						// when it is not loaded at play time.
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download is requested by intent with autoplay on.
							if (audioCacheService != null) {
								audioCacheService.download(menuItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
														   getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", menuItem.uri);
								intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			// A plain download without autoplay, limited to downloadable items that are not live
			// streams.
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					menuItem = playlist.getItem(itemId);

					if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(menuItem.uri);
						} else {
							Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", menuItem.uri);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;

			// Only a bound cache service can cancel; there is no intent fallback here.
			case CONTEXT_MENU_GROUP_FLAG_CACHE:
				if ((playlist != null) && (audioCacheService != null)) {
					menuItem = playlist.getItem(itemId);

					if (menuItem != null) {
						audioCacheService.cancelDownload(menuItem.uri);
					}
				}

				break;

			// Both groups play through playTrack, so the service picks cache or stream on its own.
			case CONTEXT_MENU_GROUP_PLAY_CACHE:
			case CONTEXT_MENU_GROUP_PLAY_STREAM:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_GROUP_RESUME_PLAYBACK:
				if ((audioService != null) && (playlist != null)) {
					// If same playlist has been loaded, resume playback at the selected track.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					// Acts only when this playlist is in the service and the chosen row is its
					// current track.
					if (samePlaylist && (playlist.isCurrentIndex(itemId))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
												   null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			case CONTEXT_MENU_GROUP_STOP_PLAYBACK:
				if ((audioService != null) && (playlist != null)) {
					// If same playlist has been loaded and if selected track is playing, stop it.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (samePlaylist && (playlist.isCurrentIndex(itemId))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
												   null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			// Rewinds the stored progress to 0; for the current track of this playlist playback
			// also stops. The rows are redrawn only if something changed.
			case CONTEXT_MENU_GROUP_RESET_POSITION:
				if ((audioService != null) && (playlist != null)) {
					boolean updated = false;
					// If the selected track is the service's current track, reset the player too.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (samePlaylist && (playlist.isCurrentIndex(itemId))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);

						updated = true;
					} else if (audioCacheService != null) {
						// Other rows are rewound only through a bound cache service.
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// A bound cache service deletes directly; otherwise the delete is sent by intent.
			case CONTEXT_MENU_GROUP_DELETE_CACHE:
				// Delete cached file
				if (playlist != null) {
					menuItem = playlist.getItem(itemId);

					if (menuItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(menuItem.uri);
						} else {
							Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
													   getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", menuItem.uri);
							startService(intent);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the
	 * RecyclerView exists before refreshList runs, and saved fields are restored before choosing
	 * how to load the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77135_activity_title);
		// The stub is inflated with the radio_controls layout, and setting NO_ID keeps the stub's
		// own id on the inflated view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons exist only after the stub is inflated, so the lookups come after it.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Defaults to the station chosen by StationNames.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean wasShowingTrackInfo;

		// Restores track-info state, the title text and the refresh flags saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A restored pending item means a fetch was under way, so it counts as a showing
			// dialog when choosing the load age below.
			if (pendingInfoItem != null)
				wasShowingTrackInfo = true;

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
		} else {
			wasShowingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean launchedFromNotification = false;

		if (intent != null) {
			// AutoPlayTrack is read only on a fresh launch, so recreation does not restart a
			// track.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// If this is the first time the activity has been started and it hasn't
		// been launched from the notification then start playing at the first
		// track.
		firstStart = ((savedInstanceState == null) && !launchedFromNotification);

		// If the manager is idle, an expandable playlist is requested from the manager, and a
		// plain one is built here from the four resource arrays.
		if (!Radio77135_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77135_track_types, R.array.Radio77135_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The load uses the one-day maximum age, or 0 when the info dialog is or was
				// showing.
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
			} else {
				// The list is built synchronously and shown at once; no manager broadcast follows
				// for it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio77135/radio_playlist_36";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
									  R.array.Radio77135_track_files,
									  R.array.Radio77135_track_titles,
									  R.array.Radio77135_track_descriptions,
									  R.array.Radio77135_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			// The manager is already loading or expanding: the flags are worked out only on a
			// fresh launch, and the result arrives through PlaylistManagerReceiver once onStart
			// registers it.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77135_track_types, R.array.Radio77135_track_files);
			}

			if (Radio77135_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is read once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes the theme's colours until onToolbarSwatchReady supplies real ones.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The view is kept in a field so onPrepareDialog can fill it each time the dialog
				// is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						 .setTitle(R.string.track_info_dialog_title)
						 .setView(trackInfoView)
						 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dismissal paths clear showingTrackInfo so the dialog is not treated
						// as showing after recreation.
						showingTrackInfo = false;
					}
				})
						 .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch only while a task is set; after showTrackInfo
						// clears it, cancelling does nothing here.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Builds the menu from radio_list_options_menu, then adjusts the share and refresh items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the share action enabled the item is pinned to the toolbar with its icon; otherwise
		// it is removed.
		if (showShareAction) {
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

		// The refresh item is kept only for expandable playlists, and a spinner deferred by
		// startRefreshSpinner is started now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass gets the inflater and the built menu to finish the setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the fetch and dropping the service reference keeps late task results and
	 * broadcasts from reaching this instance.
	 */
	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int resId = item.getItemId();

		switch (resId)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			// The list position is saved first so the refreshList after expansion scrolls back to
			// it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}

				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}

				break;

			// The share text prefers the service's now-playing text, then the local current item,
			// then the station name.
			case R.id.share:
				String shareMessage = "";

				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
						shareMessage = getString(R.string.listening_to, track);

					AudioItem currentItem = audioService.getCurrentItem();

					// A remote current item appends its uri after a space, as buildNowPlayingText
					// does.
					if ((currentItem != null) && currentItem.isRemote()) {
						if (shareMessage.length() > 0)
							shareMessage += " ";

						shareMessage += currentItem.uri;
					}
				} else if (this.playlist != null && playlist.getCurrentIndex() != -1) {
					// The service is unbound or has no track, so the local current item is
					// described instead.
					shareMessage = buildNowPlayingText(playlist.getCurrentItem());
				}

				// With nothing better, the station name is used, so the share intent always
				// carries text.
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				{
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					startActivity(intent);
				}

				consumed = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
											   null, this, audioService.getClass());
					startService(intent);
				}

				consumed = true;
				break;

			default:
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving on every pause lets refreshList and a later launch restore the scroll position.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Runs every time a dialog is shown. For dialog 2 it copies the trackInfo fields into the
	 * view; for the progress dialog it starts the metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Each optional row (artist, album, year, stream data, description) is hidden as a
			// group of heading, divider and text when its field is null or empty.
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the dialog is marked showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View textLine;
					TextView textData;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
						textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					textLine = trackInfoView.findViewById(R.id.artist_line);
					textData = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (textLine != null)
							textLine.setVisibility(View.GONE);

						if (textData != null)
							textData.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (textLine != null)
							textLine.setVisibility(View.VISIBLE);

						if (textData != null) {
							textData.setText(trackInfoArtist);
							textData.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					textLine = trackInfoView.findViewById(R.id.album_line);
					textData = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (textLine != null)
							textLine.setVisibility(View.GONE);

						if (textData != null)
							textData.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (textLine != null)
							textLine.setVisibility(View.VISIBLE);

						if (textData != null) {
							textData.setText(trackInfoAlbum);
							textData.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					textLine = trackInfoView.findViewById(R.id.year_line);
					textData = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (textLine != null)
							textLine.setVisibility(View.GONE);

						if (textData != null)
							textData.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (textLine != null)
							textLine.setVisibility(View.VISIBLE);

						if (textData != null) {
							textData.setText(trackInfoYear);
							textData.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					textLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textData = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (textLine != null)
							textLine.setVisibility(View.GONE);

						if (textData != null)
							textData.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (textLine != null)
							textLine.setVisibility(View.VISIBLE);

						if (textData != null) {
							textData.setText(trackInfoShoutcast);
							textData.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					textLine = trackInfoView.findViewById(R.id.description_line);
					textData = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (textLine != null)
							textLine.setVisibility(View.GONE);

						if (textData != null)
							textData.setVisibility(View.GONE);
					} else {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (textLine != null)
							textLine.setVisibility(View.VISIBLE);

						if (textData != null) {
							textData.setText(trackInfoDescription);
							textData.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after the
							// scroll view has laid out its new text.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}

				break;

			// Chooses a task by item kind: live streams use ShoutcastInfoTask, assets use
			// AssetInfoTask on an opened file descriptor, and anything else uses StreamInfoTask.
			// Every path ends in showTrackInfo.
			case DIALOG_PROGRESS:
				final AudioItem item = this.pendingInfoItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose path failed before is not fetched again and shows
						// the info dialog without stream data.
						if (isNewHtml(item.uri)) {
							this.pendingInfoItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(final TrackMetadata metadata) {
									// A failed fetch gives null; its path is not fetched again.
									if (metadata == null) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, metadata);
								}
							};
							// The task is kept in infoTask so the progress dialog's cancel and
							// onDestroy can stop it.
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							infoTask = task;
							task.execute(new String[] {
								item.uri
							});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						this.pendingInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};

						// Asset paths are relative to the playlist's folder when one is set; for
						// example folder "music" and uri "a.mp3" open "music/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;

							try {
								String path = item.uri;
								String folder = (this.playlist != null) ? this.playlist.folder : null;

								if ((folder != null) && (!"".equals(folder)))
									path = folder + "/" + path;

								// Opening the descriptor can throw IOException, which skips the
								// task and shows empty info.
								task.execute(new AssetFileDescriptor[] {
									getAssets().openFd(path)
								});
							} catch(IOException ex) {
								// On failure the fetch state is cleared and an empty result is
								// posted, so the progress dialog still gives way to the info
								// dialog.
								ex.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;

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
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(new String[] {
								item.uri
							});
						}
					}
				} else {
					// With no pending item, for example after a cancel, the progress dialog is
					// removed in a posted runnable after this method returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}

				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from applyRingtoneWithPermission and map to ringtone types 1,
	 * 2 and 4. A cancelled request delivers empty arrays and is treated as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.permissionItemId, 1);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.permissionItemId, 2);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(this.permissionItemId, 4);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared on every outcome, so a later grant cannot replay an old
		// request.
		permissionRequestCode = -1;
		this.permissionItemId = -1;
	}

	/**
	 * Only for expandable playlists: a playlist the manager has only expanded is expanded again,
	 * and a saved one is reloaded with the one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77135_PlaylistManager.getStatus(this);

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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info fields, the refresh flags and the title text that onCreate reads back,
	 * under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is stored only when set, and onCreate uses it to tell that a fetch was
		// under way.
		if (this.pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}

		// The key must stay identical to the one onCreate reads.
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers the three local receivers, each only once, then
	 * refreshes the controls; onStop undoes all of it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The preferred player type is read again each time the activity starts.
		preferredMode = PodcastPreferences.getPlayerType(this);

		// The START intent with player type 3 is used for binding; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// app reach them.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// With the service not yet bound this does nothing, and onServiceConnected refreshes the
		// controls later.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds, unregisters receivers, stops the blinker and the
	 * progress ticks, and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy avoids overlapping it with an expansion that
		// saves by itself.
		if (playlistExpandable && !Radio77135_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset, so onStart binds again on the next start.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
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
		if (titleBlinker != null) {
			titleBlinker.stop();

			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// Queued progress ticks are removed from both views, since progressUpdater may have posted
		// on either.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clearing these forces fresh view lookups, and lets updatePlaybackUi rewrite the title
		// after the restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * The toolbar colour becomes the controls' background, and the fab colour, or -1 for the theme
	 * default, tints the controls through applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbar, int fab) {
		if (toolbar != -1) {
			toolbarColor = toolbar;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(fab);
	}

	@Override
	protected void onUserLeaveHint() {
	}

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

	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces the shared
	 * one, a missing file triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list against the old playlist. If the service has no list or had the old one, it
				// is given the new one below.
				boolean needAudioServiceReset = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Radio77135.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedPlaylist = Radio77135_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (needAudioServiceReset) {
						audioService.setPlaylist(Radio77135.this.playlist);
						audioService.playerType = 3;
					}

					showsSeekBar();
					showsTime();
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					isCacheEnabled();
				}
			} else if ("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file, so the playlist is built from the resource arrays instead.
				expandPlaylist();
			} else if ("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving, because the expansion already saved the
				// file; the spinner stops even if no playlist came back.
				boolean needAudioServiceReset = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Radio77135.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedPlaylist = Radio77135_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (needAudioServiceReset) {
						audioService.setPlaylist(Radio77135.this.playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				// Stops the spinner started by expandPlaylist.
				stopRefreshSpinner();
			} else if ("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.gardario.Music70s.radio.Radio77135.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name, and only ERROR_EXPANDING is acted on.
				String statusName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
			isCacheEnabled();
		}
	}

	/**
	 * Turns the audio service's broadcasts into control, title, time and row updates, but only
	 * while the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely, so they never change this
			// screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// The state arrives as a PlaybackState name; every handled state ends by redrawing the
			// rows so their markers follow the player.
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// While preparing, the pause button is shown early and the time is reset to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// A stop resets the time, shows play and blanks the title unless it already
					// shows the no_track text.
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();

						if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track)))))
							setTrackTitle("");

						break;

					// updatePlaybackUi restarts the one-second ticks that keep the time moving.
					case Playing:
						showsSeekBar();
						showsTime();
						updatePlaybackUi();
						updateControls(true);
						stopBlinking();
						break;

					// Paused shows play and makes the time text blink until the state changes.
					case Paused:
						updateControls(false);
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position from the broadcast sets the bar and the time text; without a
				// bar only the text changes.
				if (seekBar != null) {
					int progressValue = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progressValue);
					setTimeText(formatTime(progressValue));
				} else {
					showsTime();
					int progressValue = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(progressValue));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While the service is stopped, a title other than
				// no_track becomes an empty string instead.
				showsTitle();
				String trackText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

				if (trackText == null || trackText.length() == 0) {
					trackText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						   ((statusText != null) && (!(statusText.equals(getString(R.string.no_track)))))) {
					trackText = "";
				}

				setTrackTitle(trackText);
			} else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs off the UI thread and reads the shared playlist and service fields directly,
		 * checking isCancelled between items; it returns whether any cache record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistUpdated = false;

			// Without a playlist and a bound cache service there is nothing to sync, and the
			// result is false.
			if ((playlist != null) && (audioCacheService != null)) {
				boolean networkOkay = NetworkState.isOnline();
				boolean wifiOkay = NetworkState.isDownloadAllowed();

				// With the audio service present, flags and states are reconciled and the current
				// track mirrors the player; without it only the flag rules run.
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem playlistItem;
					// When the service is on another playlist, items are compared with
					// AudioItem.empty() rather than the service's current track.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						playlistItem = playlist.getItem(i);

						if (playlistItem != null) {
							String fromUri = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(currentItem);

							// Only items the cache service knows are reconciled.
							if (audioCacheService.isRegistered(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);

								// A flagged item loses its flag when offline or when its cached
								// file is missing.
								if (cacheItem.flagged) {
									if (!(networkOkay && isCacheFileAvailable(cacheItem.fileName))) {
										audioCacheService.setFlagged(fromUri, false);
										playlistUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded, unflagged item gets flagged when online with
									// its file present; otherwise its state falls back to NONE.
									// Either way the list changed.
									if (networkOkay && isCacheFileAvailable(cacheItem.fileName)) {
										audioCacheService.setFlagged(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}

									playlistUpdated = true;
								}

								// The state is read from the record fetched before the updates
								// above, so those changes do not affect this step.
								CacheItem.CacheState cacheState = cacheItem.state;

								if (wifiOkay && cacheState == CacheItem.CacheState.QUEUED) {
									// Queued downloads only start on wifi.
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										audioCacheService.queueDownload(playlistItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
										   (cacheState == CacheItem.CacheState.STREAMING)) &&
										   ((!isCurrentPlaylist) || (!isCurrentItem))) {
									// A record still marked playing or streaming is stopped unless
									// it is the current track of this playlist.
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									playlistUpdated = true;
								}
							}

							// Mirror the player's state on the current track.
							if (isCurrentPlaylist && isCurrentItem) {
								// The current track takes the player's state: STREAMING or PLAYING
								// while playing, PAUSED while paused. Any other player state
								// leaves the record as it is.
								CacheItem.CacheState playerState;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										playerState = CacheItem.CacheState.STREAMING;
									} else {
										playerState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped or preparing player leaves the record unchanged.
									if (!audioService.isPaused()) {
										continue;
									}

									playerState = CacheItem.CacheState.PAUSED;
								}

								audioCacheService.setStatus(fromUri, playerState);
								playlistUpdated = true;
							}
						}
					}
				} else {
					// Without the audio service only the flag and downloaded-state rules apply.
					int size = playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = playlist.getItem(i);

						if (playlistItem != null) {
							String fromUri = playlistItem.uri;

							if (audioCacheService.isRegistered(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);

								// A flagged item whose file is still present while online needs no
								// change and is skipped.
								if (cacheItem.flagged) {
									if (networkOkay && isCacheFileAvailable(cacheItem.fileName)) {
										continue;
									}

									audioCacheService.setFlagged(fromUri, false);
								} else {
									// Only downloaded items are re-checked here; every other
									// unflagged state is left alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (networkOkay && isCacheFileAvailable(cacheItem.fileName)) {
										audioCacheService.setFlagged(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}

								playlistUpdated = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return playlistUpdated;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The rows are redrawn only if the sync changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistUpdated = (Boolean) result;

			// The null check covers a finish before the RecyclerView exists.
			if (!isCancelled() && playlistUpdated && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
