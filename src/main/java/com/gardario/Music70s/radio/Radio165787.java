/*
 * Runs a radio playlist screen: it shows the tracks in a list, drives an audio service through
 * play, pause, stop, previous and next intents, and mirrors the service's state through local
 * broadcasts. onCreate builds the views and either builds the playlist straight from resource
 * arrays or asks the playlist manager service to load or expand a saved one. onStart binds the
 * audio service and registers the receivers, and onStop saves, unbinds and unregisters them.
 * playerConnection and updatePlaylistView both try to consume a pending auto-play request. The
 * playlist field, the bound audioService and the two bind flags are the state every path shares.
 * Context-menu actions cover track info dialogs, sharing, cache downloads, and setting a track as
 * a system sound, which may first pass a write-settings screen and a storage permission request.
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

public class Radio165787 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy; nearly every path
	 * checks it for null before sending intents, because the activity can act before the bind
	 * completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true once the connection arrives, and serviceBindRequested as soon as
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a bind that is still pending is also undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheStatusTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * Vertical scroll of the track info dialog's ScrollView: captured in onSaveInstanceState,
	 * restored in onCreate and applied when dialog 2 is prepared; showTrackInfo resets it to 0 for
	 * a new track.
	 */
	int trackInfoScrollY;
	/**
	 * Stays -1 until onCreate picks the default station index; the share paths use it for the
	 * fallback "listening to" text when a track yields no text.
	 */
	int shareSourceId = -1;
	/**
	 * pendingPermissionType holds 1, 2 or 3 (ringtone, notification, alarm, as mapped in
	 * setAsSoundWithPermission), and pendingPermissionIndex holds the playlist position. Both are
	 * -1 when nothing is pending, and they survive the trip through the permission dialog or the
	 * system settings screen.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private String statusText;
	private Toast statusToast = null;
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Set when the refresh indicator is requested before the options menu exists;
	 * onCreateOptionsMenu then expands the refresh item. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is currently fetching. It is parcelled into the saved state so
	 * a recreated activity resumes the fetch, and it is cleared when the result arrives or the
	 * fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back null or empty. isNewHtml uses it to
	 * skip a repeat fetch. It is volatile because the fetch callback may run off the main thread.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	private CacheRequest cacheStatus;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean playlistExpandable;
	private boolean shareMenuVisibleFlag = true;
	private static boolean enabled = true;
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	/**
	 * autoPlayPending plays track 0 once the playlist and the service are both available.
	 * autoPlayTrackIndex carries an explicit track from the launch intent, takes precedence over
	 * it, and is -1 when absent.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private boolean blinkState = false;
	/**
	 * Created with the activity on the main looper; showTrackInfo and the dialog-3 error paths
	 * post through it so UI work runs on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrackIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceRef supplies the service instance; the null checks that follow
			// cover a null result.
			audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below and does nothing unless this playlist
			// is already the service's, so a reconnect to an ongoing session restores the title,
			// time and buttons at once.
			syncPlaybackUi();
			if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciliation: an empty service receives this playlist. When the service already
			// holds the same playlist, the activity adopts the service's instance so both share
			// one current index and playback state, and the adapter is pointed at it.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Computed after the handoff above, so when the service started empty this is true
				// and a paused service will not be restarted by auto-play.
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play fires only if the service is stopped, or paused on some other
				// playlist. For example, a launch with AutoPlayTrack 4 and a stopped service calls
				// playTrack(4). Both requests are cleared either way so they act at most once.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; onStop still unbinds through serviceBindRequested.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The cache service is given its working file name and a per-activity file to merge
			// in; these file names are fixed strings.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio165787_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * Each run flips the time label between visible and invisible, giving the blinking time shown
	 * while playback is paused; stopBlinking puts the label back to visible because the blinker
	 * can stop during the hidden phase.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reads the service position and reposts itself every 1000 ms, but only while the service
	 * reports playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00".
	 * onStop removes it from both views it can be posted on.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. For example, title "Song", artist "Band", year "1975"
	 * and no album give "Song (Band, 1975)", and a remote item then gets a space and its url
	 * appended. An item without a title falls back to its url, and a null item to empty text. A
	 * non-empty text is passed to listening_to; an empty one is returned as is.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String s = "";
					s += title;
					s += " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
					title = s;
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Before API 23 there is no runtime check for changing system settings, so permission is
	 * assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records what to do, then asks. OK opens the system write-settings screen for this package
	 * with request code 50, which onActivityResult matches to resume the request. Cancel uses the
	 * same listener and lands in the default branch. A dismissal clears the pending pair through
	 * the cancel listener.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
							Radio165787.this.startActivityForResult(intent, 50);
							break;
						}

						default:
						{
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
			}
		);
	}

	/**
	 * If storage permission is already granted, the type code maps to a RingtoneManager type,
	 * setAsSound runs and the pending pair is cleared. Otherwise the permission is requested with
	 * the type code itself as the request code, so onRequestPermissionsResult's cases 1 to 3 line
	 * up. For example, type 2 at index 5 comes back as request code 2, giving setAsSound(5,
	 * TYPE_NOTIFICATION).
	 */
	private void setAsSoundWithPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingPermissionType equals the type passed in, set at the top
								// of the method, so this request code matches the direct path
								// below.
								ActivityCompat.requestPermissions(Radio165787.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType
								);
								break;
							}

							default:
							{
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				}
			);
		} else {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent. The result hides the ringtone menu entry and rejects ringtone requests on devices
	 * without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * availableAge milliseconds. The outcome returns asynchronously as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long availableAge) {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio165787.PlaylistManager.action.LOAD", null, this, Radio165787_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165787_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", availableAge);
		startService(intent);
	}

	/**
	 * True for a non-null uri that differs from the last stream that returned no metadata, which
	 * decides whether dialog 3 starts a new metadata fetch.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Requires the bound cache service, a non-empty name, and a file at the path the service
	 * resolves for that name.
	 */
	private boolean isCachedFileAvailable(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
	}

	// Brings the given playlist in line with the one the audio service is playing, then hands it to the service.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}

		// With no service playlist, the new one is handed over as is. Otherwise, when the
		// service's list differs from the current field, the service is touched only if it holds
		// the same playlist as newPlaylist, and the playing position is then carried over.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// The service's current index is kept only if it still points at the item being
				// played. Otherwise the item is searched for in the new list, first as an item and
				// then by uri, and -1 results when neither is found or nothing is playing.
				int trackIndex = servicePlaylist.getCurrentIndex();
				if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// Copies the live playback state so the rebuilt list shows the right row as playing or
			// paused.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * seekBar is looked up again when null because onStop drops the reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Registered in onStart and unregistered in onStop, for the ringtone service's success and
	 * error broadcasts.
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
	 * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED falls back to expanding from the resource arrays, and an ERROR with
	 * status ERROR_EXPANDING hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced: the service needs the new
				// instance if it has none or still holds the old one.
				boolean playerNeedsPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Repeat is reset to OFF on every load, while shuffle follows the stored
				// preference via getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio165787_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					updatePlaylistView();
					// The freshly loaded list is written straight back through the manager with
					// savePlaylist.
					savePlaylist();
					if (playerNeedsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();

					if ((audioService != null) && isPlaybackActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, or it was too old, so the list is rebuilt from the
				// resource arrays; the result returns as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerNeedsPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio165787_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					updatePlaylistView();
					if (playerNeedsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager has no playlist, so the refresh indicator never stays
				// spinning after an expansion finishes.
				hideRefreshAction();
			} else if ("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name not in
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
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

	/**
	 * Listens for the audio service's state, position, title, track and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless this activity's playlist is the one the service is
			// playing, so playback started from another screen leaves these controls untouched.
			if (!isPlaybackActive()) {
				return;
			}

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// While preparing, the title is refreshed and the pause button is shown with
					// the time at "0:00", before any position exists.
					case Preparing:
					{
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop unless it already shows the no-track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// Playing re-syncs the UI, which also restarts the one-second progress
						// loop that stopped during pause.
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				// Rows reflect the playing or paused state, so the whole list is redrawn after
				// every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text that arrives while the
				// service is stopped is blanked unless the title currently reads no-track, so a
				// late title cannot reappear after a stop.
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Reconciles the cache states of the playlist's tracks with the cached files and the player's state.
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Must be assigned before execute. doInBackground reads the activity's playlist and
		 * services directly from the worker thread.
		 */
		Radio165787 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// Both flags are sampled once per run. With storageAvailable false, every flagged
				// item loses its flag and every unflagged DOWNLOADED item falls back to NONE.
				boolean storageAvailable = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Items of a playlist the service is not playing compare against
					// AudioItem.empty().
					AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.audioCacheService.isRegistered(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// Flag rules: a flagged item is unflagged when its cached file is
								// gone or storage is unavailable. An unflagged DOWNLOADED item is
								// flagged if the file exists, otherwise reset to NONE. Example: a
								// DOWNLOADED item whose file was deleted goes to NONE and sets
								// changed.
								if (cacheItem.flagged) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setFlagged(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items are queued for download only when downloading is
								// allowed and the item is downloadable and not a live stream. A
								// PLAYING or STREAMING item that is no longer the service's
								// current track is marked STOPPED.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(trackItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isActivePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of the active playlist is stamped STREAMING,
							// PLAYING or PAUSED from the service. When the service is neither
							// playing nor paused, the item keeps its state.
							if (isActivePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the flag rules are applied; no playback states
					// are stamped.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							if (activity.audioCacheService.isRegistered(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.flagged) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlagged(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The boolean result reaches onPostExecute, which redraws the list only when something
			// changed and the task was not cancelled.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A private preferences file that holds PLAYLIST_MODE and REPEAT_MODE as enum names; it is
	 * separate from the activity preferences used by saveListState.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Without one, the mode falls back to the local playlist's, then
	 * the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (storedMode != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(storedMode);
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Sets the mode on both the local and the service playlist, which can be different objects,
	 * and persists it with a synchronous commit. Only a non-empty message shows a toast, so the
	 * menu paths, which pass null, stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, the local playlist by field, and the
	 * choice is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Returns unless this playlist is the active one. The title is written only when
	 * trackTitleView is null, which playTrack and onStop arrange on purpose to force a refresh.
	 * The progress loop is posted on the time label while playing.
	 */
	private void syncPlaybackUi() {
		if ((audioService == null) || !isPlaybackActive()) {
			return;
		}

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				setTimeText(TimeFormatter.format(seekPosition));
			} else {
				setTimeText("0:00");
			}
			if (audioService.isPlaying() && (timeCurrentView != null)) {
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Checks run in order, and each failure shows a toast and stops: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and telephony present for ringtones. The
	 * work is then handed to SetRingtoneService with the item, the asset folder and the type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			}
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
				setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The shared guard: a bound service whose playlist is the same as this activity's.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Only the three RingtoneManager types have names; every caller here passes one of them, and
	 * any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId = R.string.ringtone;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameId);
	}

	 private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String eventBase = "Radio";
		return eventBase.toLowerCase() + "_event";
	}

	/**
	 * The flag means "show as playing": pause is shown only when it is true and this playlist is
	 * active, so exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean flashing) {
		boolean showPause = flashing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title even without a view; it is saved across recreation and
		// compared against the no-track text by the receivers.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * A single toast is reused, so quick successive messages replace one another instead of
	 * queueing.
	 */
	private void showToast(String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}

		if (statusToast == null) {
			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (statusToast != null) {
			statusToast.setText(message);
			statusToast.show();
		}
	}

	/**
	 * Records the first fully visible row (0 if none), the playlist's playback state and its
	 * current index in the activity's own preferences; restoreListScroll reads listIndex back.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION) {
			firstVisibleItem = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll. The auto-play block mirrors onServiceConnected: whichever of the two sees both the
	 * playlist and the service first consumes the request.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165787));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Publishes an empty playlist shell carrying name, shuffle, repeat and owner to the manager,
	 * then passes the resource array ids from which the manager fills in tracks.
	 * SAVE_AFTER_EXPANDING asks it to write the JSON file. Completion arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio165787.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165787_PlaylistManager.class);
		Playlist.ShuffleMode playlistMode = getPlaylistMode();
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio165787/radio_playlist_62";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = playlistMode;
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio165787_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165787_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165787_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165787_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165787_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165787_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	// Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo() { }
	void refreshTrackInfoViews() { }
	void prepareTrackInfoDialog() { }

	/**
	 * May be called from a fetch task's callback, so it clears the fetch state at once and does
	 * the UI work on the handler. The work closes progress dialog 3, fills the track info fields
	 * and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				String shoutcastHeading = "";
				// Without metadata only the item title is shown. With metadata whose song title is
				// non-empty, the heading becomes the item title, a blank line, then the song
				// title. The stream block lists status, listeners, peak, maximum and bitrate.
				if ((metadata == null) || (metadata == TrackMetadata.empty())) {
					String plainTitle = trackItem.title;
					trackInfoTitle = plainTitle;
				} else {
					String lineSeparator = System.getProperty("line.separator");
					String executableTitle = metadata.getSongTitle();
					String headerTitle = (executableTitle.length() > 0) ? trackItem.title + lineSeparator + lineSeparator + executableTitle : trackItem.title;
					trackInfoTitle = headerTitle;
					// Any non-zero status counts as online.
					shoutcastHeading = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
					shoutcastHeading += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
					shoutcastHeading += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
					shoutcastHeading += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
					shoutcastHeading += getString(R.string.metadata_bitrate, metadata.bitrate);
				}

				trackInfoShoutcast = shoutcastHeading;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = trackItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);
				// A live stream that produced no metadata is remembered, so the next info request
				// shows the dialog without fetching.
				if (trackItem.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty()))) {
					lastBadHtml = trackItem.uri;
				}
			}
		});
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		alert.show();
	}

	/**
	 * Moves the current index first, then takes the item from the adapter, and does nothing more
	 * if no item exists there or the service is not yet bound. The play intent carries the index.
	 * trackTitleView is nulled so syncPlaybackUi rewrites the title. An unbound service is bound
	 * with the same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * The null check makes repeated calls no-ops until onStop unregisters and clears the receiver,
	 * so each start registers once.
	 */
	private void setRingtoneReceivers() {
		IntentFilter filter;
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
	}

	private void setPlaylistManagerReceivers() {
		IntentFilter filter;
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio165787.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	private void setAudioReceivers() {
		IntentFilter filter;
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
	}

	/**
	 * White means "use the theme": the primary color comes from the toolbar theme, and the
	 * previous field value is kept if the attribute is missing. Any other color is used directly.
	 * Accent is derived from the theme when one exists. The play, pause, stop, title and time
	 * views are then tinted with the primary color.
	 */
	private void applyToolbarTheme(int primaryColor) {
		if (primaryColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		accentColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.primaryColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is remembered in
	 * progressWhenReady and carried out by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play re-hands the playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go through the service only when this playlist is active; otherwise
	 * they move the local pointer and redraw. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF,
	 * with a null mode counted as OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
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
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
			}
		}
	}

	/**
	 * Dialog 2 is the track info view, filled later by onPrepareDialog. Dialog 3 is the
	 * indeterminate "getting info" progress, and cancelling it cancels the running fetch. Other
	 * ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// Removed rather than just dismissed, so the next showDialog(3)
							// creates it afresh.
							removeDialog(3);
						}
					}
					});
				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView dialogTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (dialogTitleText != null) {
					dialogTitleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream info, description) is shown with its
				// heading and divider only when its text is non-empty, and hidden completely
				// otherwise.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistDivider != null) artistDivider.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumDivider != null) albumDivider.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearDivider != null) yearDivider.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the dialog's layout pass;
							// scrolling earlier would be clamped to an unlaid-out view.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				// Live streams use the stream metadata task unless the uri already failed. Asset
				// items are read through an AssetInfoTask, and everything else through a
				// StreamInfoTask. Each result comes back through showTrackInfo.
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(trackItem, metadata);
							}
						};

						ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
						trackInfoTask = streamInfoTask;
						String[] urls = new String[1];
						urls[0] = trackItem.uri;
						streamInfoTask.execute(urls);
					} else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = trackItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(trackItem, metadata);
						}
					};

					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String path = trackItem.uri;
							// A non-empty playlist folder is prefixed to the asset path; for
							// example, folder "music" and uri "a.mp3" open "music/a.mp3".
							String assetsFolder = (playlist != null) ? playlist.folder : null;
							if ((assetsFolder != null) && !"".equals(assetsFolder)) {
								path = assetsFolder + "/" + path;
							}

							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// progress dialog is removed by a post, since this runs while that
							// dialog is being prepared.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run () {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						String[] urls = new String[1];
						urls[0] = trackItem.uri;
						streamInfoTask.execute(urls);
					}
				}
			} else {
					// With no item to fetch, for instance after recreation without one, the
					// progress dialog is closed on the next loop pass.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run () {
								removeDialog(3);
							}
						});
					}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because the receiver registration in onStart depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio165787_activity_title);
		// The stub is replaced by the radio controls layout. NO_ID lets the inflated root keep the
		// id from its own layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set click handlers for player controls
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

		// Set up recycler view for playlist
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareSourceId == -1) {
			shareSourceId = StationNames.getDefaultIndex(this);
		}

		boolean gettingInfo = false;
		// A restored pendingTrackInfoItem marks gettingInfo, which forces a fresh playlist load
		// below (maximum age 0).
		if (savedInstanceState != null) {
			boolean showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingInfo = true;
				showTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The explicit auto-play track is honoured only on a fresh launch. Opening from the
			// notification suppresses the default auto-play, so playback already under way is left
			// alone.
			autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		// If the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed one is built straight from the resource arrays and shown. If the manager is busy,
		// its broadcast will deliver the list, and only the refresh state is set up.
		if (!Radio165787_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio165787_track_types, R.array.Radio165787_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 86,400,000 ms is 24 hours; 0 is passed while track info is being shown or
				// fetched.
				long availableAge = (showingTrackInfo || gettingInfo) ? 0 : 86400000;
				loadPlaylist(availableAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio165787/radio_playlist_62";
				playlistExpander = playlistExpander.addTracks(this, R.array.Radio165787_track_files, R.array.Radio165787_track_titles, R.array.Radio165787_track_descriptions, R.array.Radio165787_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				playlistExpander.shuffleMode = playlistMode;
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = this.getClass().getName();
				playlist = playlistExpander.build();

				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio165787_track_types, R.array.Radio165787_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Radio165787_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// White asks applyToolbarTheme to take the colors from the toolbar theme.
		applyToolbarTheme(Color.WHITE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight info fetch so its callback does not post dialogs to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
				result = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// Share text priority: the service's now-playing text wrapped in listening_to unless
			// it is the no-track text, then a remote item's uri appended. Without a service track,
			// the playlist's current item is used, and the station name is the last fallback.
			case R.id.share:
			{
				String nowPlayingText = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String currentTrackTitle = audioService.getNowPlayingText();
					if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0)) {
						if (!currentTrackTitle.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, currentTrackTitle);
						}
					}

					AudioItem selectedItem = audioService.getCurrentItem();
					if ((selectedItem != null) && selectedItem.isRemote()) {
						if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
							nowPlayingText += " ";
						}
						nowPlayingText += selectedItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem selectedItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(selectedItem);
				}

				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				result = true;
				startActivity(sendIntent);
				break;
			}

			case R.id.stop:
			{
				result = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.refresh:
			{
				result = true;
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}

				break;
			}

			// The shuffle items report false, so the base class also receives them through the
			// final call.
			case R.id.shuffle_mode_off:
			{
				result = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				result = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
		}

		// The base class handles only the items not consumed above.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored before playTrack is called.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the playlist position, which
	 * onContextItemSelected reads back. The ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An item id of -1 carries no playlist position, so it is left to the base class.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1: // ringtone
			{
				if (ringtoneAllowed) {
					// Write-settings permission is checked first. Granted, the flow continues to
					// the storage permission; otherwise it detours through the settings screen and
					// resumes in onActivityResult.
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2: // notification sound
			{
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3: // alarm sound
			{
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			case 4: // share
			{
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String nowPlayingText = getNowPlayingText(selectedItem);
							if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
								nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, shareSourceId));
							}

							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							shareIntent = sendIntent;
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
			}

			case 14:
			case 15: // play
			{
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: // pause
			{
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isPlayingTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17: // stop
			{
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isPlayingTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 18: // retry
			{
				// If the item is the service's current track, playback is stopped first; in both
				// cases the item's cache progress is reset to 0 and the list is redrawn.
				boolean needsUi = false;
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist());
					isPlayingTrack = isPlayingTrack && playlist.isCurrentIndex(position);
					if (isPlayingTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						needsUi = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						needsUi = true;
					}
				}

				if (needsUi) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 6: // track info
			{
				AudioItem trackItem = (playlist != null) ? playlist.getItem(position) : null;
				if (trackItem != null) {
					pendingTrackInfoItem = trackItem;
					showDialog(3);
				}
				break;
			}

			case 11: // download and play
			{
				AudioItem trackItem = (playlist != null) ? playlist.getItem(position) : null;
				if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					// Two separate RequestCodes.next() values keep the play and load
					// PendingIntents distinct, since equal intents with the same request code
					// would share one PendingIntent.
					int requestCode = RequestCodes.next();
					Playlist sourcePlaylist = playlist;
					String trackTitle = trackItem.title;
					// The play intent carries the index, player type, playlist id, manager prefix,
					// the title, and a pending load intent for the saved playlist, all handed to
					// the cache download as its auto-play action.
					Intent retryIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
					retryIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
					retryIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					if (sourcePlaylist != null) {
						retryIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", sourcePlaylist.id);
					}
					retryIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165787_PlaylistManager.getActionPrefix());
					if ((trackTitle != null) && !trackTitle.isEmpty()) {
						retryIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", trackTitle);
					}
					Intent loadIntent = Radio165787_PlaylistManager.createLoadIntent(this, "Radio165787_playlist.json");
					retryIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, retryIntent, 0);
					// A bound cache service downloads directly; otherwise a DOWNLOAD intent with
					// the same auto-play data starts it.
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case 12: // queue download
			{
				AudioItem trackItem = (playlist != null) ? playlist.getItem(position) : null;
				if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					// Same fallback pattern: queue directly when bound, otherwise start the cache
					// service with AUTOPLAY false.
					if (audioCacheService != null) {
						audioCacheService.queueDownload(trackItem.uri);
					} else {
						Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			}

			case 13: // cancel download
			{
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}

			case 19: // delete cached file
			{
				AudioItem trackItem = (playlist != null) ? playlist.getItem(position) : null;
				if (trackItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(trackItem.uri);
					} else {
						Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", trackItem.uri);
						startService(intent);
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned as an action when the flag is set. The refresh item is kept
		// only for an expandable playlist, and its indicator is expanded now if it was requested
		// before the menu existed.
		if (shareMenuVisibleFlag) {
			MenuItem menuItem = (MenuItem)menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = (MenuItem)menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio165787_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request codes 1 to 3 come from setAsSoundWithPermission. The stored index supplies the
	 * track, and the pending pair is cleared for every result, denied ones included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					final int index = pendingPermissionIndex;
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					final int index = pendingPermissionIndex;
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					final int index = pendingPermissionIndex;
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used for the write-settings screen. If writing is now allowed and a
		// request is pending, the flow resumes at the storage-permission step; otherwise the
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
					setAsSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change teardown; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A non-white primary color paints the controls background. Tints are then applied from
		// the accent color, which applyToolbarTheme receives in its primary parameter.
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys written here are the ones onCreate reads back. The dialog scroll is taken from
		// the live view only while the info dialog is showing.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// START with the player type binds the service; BIND_AUTO_CREATE creates it if needed. The
		// connection callback then reconciles the playlist and handles auto-play.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		setAudioReceivers();
		setRingtoneReceivers();
		setPlaylistManagerReceivers();
		// Runs before the connection arrives as well, so a service instance still held from before
		// can refresh the controls immediately.
		syncPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to an expandable playlist, an EXPANDED status from the manager triggers a
		// new expansion, and SAVED reloads the file if it is no older than 24 hours.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio165787_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so restoreListScroll returns to it.
		saveListState();
		retainingInstance = false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio165787.PlaylistManager.action.SAVE", null, this, Radio165787_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165787_playlist.json");
		// The manager reads the playlist from its static current slot, so it is set before the
		// SAVE intent starts.
		Radio165787_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Saving is skipped while the manager is already saving or expanding.
			if (!Radio165787_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bound or requested connection is unbound, and both flags reset so onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// Both views may carry the one-second progress loop, so it is removed from each.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		// Dropped so the next start looks the views up again and syncPlaybackUi rewrites the
		// title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}
}
