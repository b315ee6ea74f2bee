/*
 * Runs a radio station screen that lists a playlist in a RecyclerView, binds AudioService in
 * onStart and steers playback by starting that service with its play, pause, stop, next and
 * previous actions. The playlist is built at once from resource arrays or, when
 * Playlist.isExpandable holds, loaded, expanded and saved by Radio77132_PlaylistManager, whose
 * local broadcasts swap in the new playlist and sync it with the service. Receivers registered in
 * onStart and removed in onStop turn service broadcasts into button, time, blink and title
 * updates. Item context menus lead to the track info dialogs, sharing, or a permission chain held
 * in pendingPermissionCode and pendingPosition.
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

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter, which receives this activity in both roles in refreshPlaylistView. Most code
 * paths check isPlayingThisPlaylist before touching service state, so a different playlist held by
 * the service is left alone.
 */
public class Radio77132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Refreshes title, time and buttons from the bound service, and does nothing unless the
	 * service holds this playlist. The title is rewritten only while trackTitleView is null, which
	 * playTrack and onStop arrange, so ordinary refreshes keep a title set by broadcasts. A
	 * position of -1 shows 0:00.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Starts the one-second progress loop; progressUpdater posts itself again for
					// as long as isPlaying stays true, and onStop removes it from the view.
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}
	private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Builds the share text. Example: title "Song", artist "Band" and album "Live" give "Song
	 * (Band, Live)". A space and the uri follow when the item has a shareable one. With an empty
	 * title only the uri is used, or "" when there is none. A non-empty result is wrapped in
	 * R.string.listening_to, and "" is returned as is.
	 */
	private String buildListeningToText(AudioItem audioItem) {
		String msg;
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket lists the present parts in artist, album, year order, joined by ",
				// ". Example: no artist, album "Live" and year "Y" give " (Live, Y)"; only year
				// "Y" gives " (Y)".
				if (hasArtist || hasAlbum || hasYear) {
					String s = " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
					title += s;
				}
				// Here title is never empty, so the uri always follows a space.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				msg = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					msg = audioItem.uri;
				} else {
					msg = "";
				}
			}
		} else {
			msg = "";
		}
		if (msg.length() > 0) {
			msg = getString(R.string.listening_to, msg);
		}
		return msg;
	}
	/**
	 * The first argument is the request code 1, 2 or 3 and is kept in pendingPermissionCode. The
	 * second is the playlist position and is kept in pendingPosition. Both go back to -1 on
	 * every outcome that does not leave a request open.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int position) {
		pendingPermissionCode = ringtoneType;
		pendingPosition = position;
		// Every caller in this class has already checked write-settings access; this step handles
		// external storage access, and when that is already granted the sound is set at once.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the platform advises explaining first, the request waits for the user: OK asks
			// for the permission with the pending code, while Cancel, other buttons and dismissal
			// reset the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio77132.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
							break;
						default:
							pendingPermissionCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			// The request code is the sound type 1 to 3, so onRequestPermissionsResult knows which
			// sound to set; the pending pair stays set until that result arrives.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		} else {
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds
			switch (ringtoneType) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionCode = -1;
			pendingPosition = -1;
		}
	}
	/**
	 * Taken when canWriteSettings is false. OK opens the system screen for modifying system
	 * settings with request code 50; onActivityResult then checks access again and continues with
	 * setRingtoneWithPermission using the stored pair. Cancel or dismissal clears the pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionCode = ringtoneType;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionCode = -1;
					pendingPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package: scheme points the settings screen at this app's own entry.
					intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingPosition = -1;
			}
		});
	}
	/**
	 * Asks Radio77132_PlaylistManager to read the saved playlist file, passing maxAgeMillisecs on
	 * as the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
	 * The answer comes back as PLAYLIST_LOADED, which installs the playlist, or
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77132.PlaylistManager.action.LOAD",
			null, Radio77132.this, Radio77132_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
			"Radio77132_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	/**
	 * Clears trackInfoTask and trackInfoItem first, so a later cancel of dialog 3 finds no task
	 * and onSaveInstanceState no longer saves a pending fetch. The dialog work is posted to
	 * handler, so the method can be called from any thread; the posted code removes progress
	 * dialog 3, fills the trackInfo fields and shows dialog 2, which onPrepareDialog fills from
	 * them.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast;
					// Compares by reference with TrackMetadata.empty(); a match, like null, leaves
					// only the item title and an empty station block, so that section stays
					// hidden.
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");
						// Example: item title "Station" and song title "Tune" give "Station", two
						// line separators, then "Tune"; an empty song title leaves "Station"
						// alone.
						trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ?
							audioItem.title + separator + separator + trackMetadata.getSongTitle() : audioItem.title;
						// Builds five lines joined by the line separator: online or offline (any
						// non-zero status counts as online), current and unique listeners, peak
						// listeners, max listeners and bitrate.
						shoutcast = getString(trackMetadata.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
							trackMetadata.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator +
							getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// No artist, album or year is known here, so these are blanked and
					// onPrepareDialog hides their rows instead of showing values from an earlier
					// item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// The new dialog starts at the top, since onPrepareDialog scrolls to
					// trackInfoScrollY.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadStream(audioItem.uri);
				}
			});
		}
	}
	// Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
	void clearTrackInfo() {}
	void refreshTrackInfoViews() {}
	void prepareTrackInfoDialog() {}
	/**
	 * Track info dialog state: showTrackInfo writes it, onPrepareDialog shows it in dialog 2, and
	 * onSaveInstanceState with onCreate carry it across recreation under the TrackInfo keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching; set before showDialog(3) and cleared when info is
	 * shown, on asset errors, on cancel and in onDestroy. A saved non-null value makes onCreate
	 * treat track info as showing.
	 */
	AudioItem trackInfoItem;
	private CacheRequest cacheRequest;

	/**
	 * Both buttons share okOnClickListener, which tells them apart by which (BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE); back press or a touch outside goes to cancelListener, so callers reset
	 * their state in both.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener okOnClickListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okOnClickListener)
			.setNegativeButton(android.R.string.cancel, okOnClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	/**
	 * Shows exactly one of play and pause. Despite its name, showPlay true means pause is shown,
	 * which happens only when playing is true and the service holds this playlist. The buttons are
	 * looked up on first use and cached.
	 */
	private void updateControlButtons(boolean playing) {
		boolean showPlay = false;
		if (playing && isPlayingThisPlaylist()) {
			showPlay = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Posted by onPrepareDialog when the asset file cannot be opened; it shows dialog 2 with empty
	 * metadata, so only the item title and description appear. The weak reference lets a destroyed
	 * activity be collected while the post is pending, and run then does nothing.
	 */
	static class AssetErrorRunnable implements Runnable {
		private WeakReference<Radio77132> activityRef;
		private AudioItem audioItem;
		public AssetErrorRunnable(Radio77132 activity, AudioItem audioItem) {
			this.activityRef = new WeakReference<>(activity);
			this.audioItem = audioItem;
		}
		@Override
		public void run() {
			Radio77132 activity = activityRef.get();
			if (activity != null) {
				activity.showTrackInfo(audioItem, TrackMetadata.empty());
			}
		}
	}
	/**
	 * Posted when dialog 3 is prepared with no trackInfoItem; removing the progress dialog keeps
	 * it from spinning with no task behind it.
	 */
	static class NoTrackRunnable implements Runnable {
		private WeakReference<Radio77132> activityRef;
		public NoTrackRunnable(Radio77132 activity) {
			this.activityRef = new WeakReference<>(activity);
		}
		@Override
		public void run() {
			Radio77132 activity = activityRef.get();
			if (activity != null) {
				activity.removeDialog(3);
			}
		}
	}
	/**
	 * True while dialog 2 is open; its OK and cancel handlers clear it. Saved as ShowingTrackInfo;
	 * after recreation it makes onCreate load the playlist with max age 0 and lets onPrepareDialog
	 * refill dialog 2.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays. When true the playlist
	 * comes from Radio77132_PlaylistManager, is saved in onStop and reloaded or expanded in
	 * onRestart; when false onCreate builds it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch not opened from a notification. Whichever of
	 * refreshPlaylistView and onServiceConnected first sees both a playlist and a service uses it
	 * to start track 0, then clears it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * Set when a refresh animation was asked for before refreshMenuItem existed;
	 * onCreateOptionsMenu starts the animation once the item is there. Saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh menu item in the menu; set true for expandable playlists and saved as
	 * NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	/**
	 * Background info task started by onPrepareDialog for dialog 3; cancelled from the progress
	 * dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A uri for which isNotLastBadStream is false, so a live stream with this uri skips the fetch
	 * and shows empty metadata. Saved as LastBad7Html; volatile makes a write from any thread
	 * visible to the main thread.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The SAVE intent carries only the file name, so the playlist itself is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77132.PlaylistManager.action.SAVE",
			null, Radio77132.this, Radio77132_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
			"Radio77132_playlist.json");
		Radio77132_PlaylistManager.setCurrentPlaylist(Radio77132.this.playlist);
		startService(intent);
	}
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	private MenuItem refreshMenuItem;
	/**
	 * False for null and for the uri kept in lastBadHtml; true otherwise.
	 */
	private boolean isNotLastBadStream(String s) {
		return s != null && !s.equals(lastBadHtml);
	}
	/**
	 * Each entry's group id names the action and its item id carries the position;
	 * onContextItemSelected reads both back. Group 6 (track info) appears only for a non-null
	 * item, group 1 needs ringtoneEnabled and a phone radio, and groups 2, 3 and 4 follow their
	 * flags. With the field defaults only track info and share appear.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77132_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Feature flags for the context menu and the share action: ringtone, notification and alarm
	 * entries are off, sharing is on and shown.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Code 50 is the write-settings screen from requestWriteSettingsPermission. If access was
	 * granted and a request is pending, the chain resumes, and setRingtoneWithPermission still
	 * checks storage access; if not granted the pending pair is cleared. Every result also reaches
	 * super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingPermissionCode, pendingPosition);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPosition = -1;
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
		int id = view.getId();
		// Play starts the service on this playlist at its current index, or 0 without a playlist;
		// player type 3 is set both on the service and as an extra.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, Radio77132.this, audioService.getClass());
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
					null, Radio77132.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, Radio77132.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// A true isPlayingThisPlaylist implies audioService is non-null. When the service
			// holds another playlist or none, only the local current index moves and the list
			// redraws; nothing plays.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, Radio77132.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio77132.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
					null, Radio77132.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio77132.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// getPlaylistMode prefers the saved preference, so the toggle starts from what was
			// last stored. Any mode other than SEQUENTIAL switches to SEQUENTIAL.
			Playlist.ShuffleMode modeNow = getPlaylistMode();
			if (modeNow == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or null mode
			// counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatNow = (playlist != null && playlist.repeatMode != null) ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatNow) {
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
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		if (group == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent;
		// Groups 1 to 3 pass two gates: write-settings access here, then storage access inside
		// setRingtoneWithPermission. Example: group 2 on position 5 with both granted calls
		// setAsSound(5, TYPE_NOTIFICATION); without write-settings access,
		// requestWriteSettingsPermission(2, 5) stores the pair and the chain resumes after the
		// settings screen.
		switch (group) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					int error;
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = buildListeningToText(audioItem);
							// buildListeningToText returns "" only for an item with neither title
							// nor uri; the station name then fills the share text.
							if (shareText.length() == 0) {
								String programName = StationNames.getName(Radio77132.this, stationIndex);
								shareText = getString(R.string.listening_to, programName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							error = R.string.error_could_not_get_selected_item;
							Toast.makeText(Radio77132.this, error, Toast.LENGTH_LONG).show();
						}
					} else {
						error = R.string.error_no_playlist;
						Toast.makeText(Radio77132.this, error, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download then play: the play intent for AudioService carries track index, player
			// type 3, playlist id, the manager's preference prefix, the title when non-empty and a
			// PendingIntent that reloads the playlist file. It is wrapped in a second
			// PendingIntent that goes to the cache download as its autoplay intent.
			case 11:
				// Download, then play when finished
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent takes its own RequestCodes.next() value; with flags 0
						// the platform hands back an already existing PendingIntent whose request
						// code and intent match, keeping its old extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						final String trackTitle = audioItem.title;
						intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
							null, Radio77132.this, AudioService.class);
						intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio77132_PlaylistManager.getPreferencePrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio77132_PlaylistManager.createLoadIntent(Radio77132.this, "Radio77132_playlist.json");
						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Radio77132.this,
							RequestCodes.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(Radio77132.this,
							requestCode,
							intent, 0);
						if (pi != null) {
							// A bound cache service takes the download directly; otherwise the
							// cache service is started with DOWNLOAD, the uri, AUTOPLAY true and
							// the same PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pi);
							} else {
								Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download without playing
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable, non-live items; queueDownload when the cache service is
					// bound, else a DOWNLOAD start with AUTOPLAY false.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups play the selected position, as a row click does.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause acts only when the selected row is the track the service is playing from this
			// playlist; auto-play is switched off before the pause action is sent.
			case 16:
				if (audioService != null && playlist != null) {
					boolean selectedIsPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
					if (selectedIsPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(),
							null, Radio77132.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean selectedIsPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
					if (selectedIsPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(),
							null, Radio77132.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Reset the saved playback position of the track
				if (audioService != null && playlist != null) {
					// If the selected track is playing from this playlist, playback stops before
					// its cache progress goes to 0. Without a cache service and not playing,
					// changed stays false and the list is not redrawn.
					boolean changed = false;
					boolean selectedIsPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
					if (selectedIsPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletion goes to the bound cache service, or starts it with the DELETE
						// action and the uri.
						if (audioCacheService == null) {
							intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCached(audioItem.uri);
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
	 * Station index for the share fallback text; -1 until onCreate takes
	 * StationNames.getDefaultIndex.
	 */
	int stationIndex = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77132_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the ids from radio_controls, which
			// the lookups below rely on.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		// recyclerView must exist: later code such as onClick and playTrack calls getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean savedShowingTrackInfo = false;

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}
		// Restores what onSaveInstanceState wrote; keys such as LastBad7Html and GettingTrackInfo
		// must match there exactly. A pending fetch (trackInfoItem) counts as showing track info
		// for the load below.
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			savedShowingTrackInfo = savedShowingTrackInfo || trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle stores statusText again, so the title view and the saved text agree.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// AutoPlayTrack is read only on a fresh start, so recreation does not start the track
			// again; fromNotification is read every time.
			if (savedInstanceState == null) {
				autoPlayTrack = activityIntent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
			}
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch without the notification extra gives true; recreation or a
		// notification launch gives false.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded from its file with a one-day
		// max age, or 0 while track info is showing, and a plain one is built from the resource
		// arrays and shown at once. When it is busy, no new request is sent and its broadcast
		// delivers the playlist; the refresh spinner runs if it is expanding.
		if (!Radio77132_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio77132_track_types, R.array.Radio77132_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || savedShowingTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// Built in place with the same name, source, repeat and owner values that
				// expandPlaylist uses, plus the saved shuffle mode.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Radio77132/radio_playlist_33";
				Playlist.PlaylistExpander expander = pe.addTracks(this, R.array.Radio77132_track_files,
					R.array.Radio77132_track_titles,
					R.array.Radio77132_track_descriptions, R.array.Radio77132_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77132_track_types, R.array.Radio77132_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio77132_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Radio77132.this, adLayout);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the color from the toolbar theme.
		applyThemeColors(-1);
	}
	/**
	 * A windowColor of -1 means none was given: primaryColor then comes from the toolbar theme
	 * when one is set and otherwise keeps its value. secondaryColor starts as primaryColor and
	 * becomes the theme's accent when a toolbar theme exists. Only primaryColor is applied: SRC_IN
	 * tints the play, pause and stop icons while keeping their shapes, and it colors the title and
	 * time text.
	 */
	private void applyThemeColors(int windowColor) {
		if (windowColor == -1) {
			// Take the color from the toolbar theme when one is set
			int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			primaryColor = windowColor;
		}
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, toolbarThemeResId),
				primaryColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(primaryColor);
		}
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(primaryColor);
		}
		img = (ImageView) findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling dialog 3 stops the fetch and removes the dialog so it is rebuilt next
				// time; with no task running the cancel does nothing more.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			case 2:
				// Kept in trackInfoView for onPrepareDialog and onSaveInstanceState, which read
				// its views and scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
		}
		return super.onCreateDialog(id);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With shareVisible the share item is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is reset so a reference from an earlier menu is never used. A refresh
		// asked for before the menu existed starts now, and startRefreshAnimation then clears
		// refreshSpinning because the item is present.
		refreshMenuItem = null;
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Radio77132.this, adLayout);
	}
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.refresh) {
			// Saves the list position, then expandPlaylist rebuilds from the resource arrays and
			// starts the spinner.
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.share) {
			Intent intent;
			String listeningTo = "";
			// With a track in the service, the now-playing text is used unless it is empty or the
			// no_track text, and a remote item's uri is appended. Example: text "Tune" and uri u
			// give listening_to("Tune"), a space, then u. Without a track the playlist's current
			// item is used; an empty result falls back to the station name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
				}
				AudioItem audio = audioService.getCurrentItem();
				if (audio != null && audio.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audio.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = buildListeningToText(playlist.getCurrentItem());
				}
			}
			if (listeningTo.length() == 0) {
				String programName = StationNames.getName(Radio77132.this, stationIndex);
				listeningTo = getString(R.string.listening_to, programName);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.goto_current_track) {
			// Always reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.stop) {
			// Handled even without a service, so the stop item never reaches super.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, Radio77132.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		// Saves list position and state on every pause, so refreshPlaylistView can scroll back to
		// it.
		super.onPause();
		saveListState();
		configChanging = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView txt;
		switch (id) {
			case 2:
				// Filled only while showingTrackInfo is true and the view exists.
				if (showingTrackInfo && trackInfoView != null) {
					txt = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (txt != null) {
						txt.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Each of the artist, album, year, station and description sections shows its
					// heading, line and text views only for a non-empty value and is hidden
					// otherwise, so values from a previous item never remain.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					txt = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					txt = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoYear);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					txt = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (txt != null) {
							txt.setText(trackInfoDescription);
							txt.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text is laid out; it
								// restores the offset saved in onSaveInstanceState.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (txt != null) {
							txt.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				if (trackInfoItem != null) {
					final AudioItem audioItem = trackInfoItem;
					// Live streams use ShoutcastInfoTask unless the uri matches lastBadHtml, in
					// which case empty metadata is shown at once. Other items use StreamInfoTask,
					// or AssetInfoTask when isAsset is true.
					if (audioItem.type.isLiveStream()) {
						if (isNotLastBadStream(audioItem.uri)) {
							trackInfoItem = audioItem;
							Radio77132ResultListener callback = new Radio77132ResultListener(this,
								audioItem);
							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					} else {
						trackInfoItem = audioItem;
						Radio77132TrackInfoCallback callback = new Radio77132TrackInfoCallback(this,
							audioItem);
						if (!audioItem.isAsset()) {
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{audioItem.uri});
						} else {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String fileName = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
								// null or empty folder leaves "a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new AssetErrorRunnable(this, audioItem));
								}
							}
						}
					}
				} else {
					// Posted rather than called, so the removal runs after the current
					// showDialog(3) has returned.
					if (handler != null) {
						handler.post(new NoTrackRunnable(this));
					}
				}
				break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * -1 means no request is pending. Together they carry the sound type code 1 to 3 and the
	 * playlist position through the rationale dialog, the system permission request and the
	 * settings screen.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPosition = -1;
	/**
	 * Request codes 1 to 3 come from setRingtoneWithPermission. pendingPosition holds the
	 * playlist position there, so it is passed as setAsSound's position. The pending pair is
	 * cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			// An empty grantResults, which the platform delivers when the request is interrupted,
			// counts as denied.
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingPosition = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77132_PlaylistManager.readStatus(Radio77132.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Marks a configuration change; onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Rereads the player type preference on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding guards against a second bind while a connection is pending, and
		// onServiceConnected sets serviceBound. BIND_AUTO_CREATE creates the service if it is not
		// running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START",
				null, Radio77132.this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// all three, so each start and stop pair registers once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioReceiver,
					intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
					ringtoneReceiver,
					intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Uses whatever service reference is still held; after a new connection onServiceConnected
		// refreshes again.
		updatePlaybackUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager reports it is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio77132_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when bound or still binding, then clears both flags so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// Stops the progress loop on both views and drops the cached title and seek bar views,
		// which are looked up again when next needed.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(statusBarColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE; the list position and playback state go to the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Changes both the local playlist and the service's copy, which may be the same object after
	 * onServiceConnected, then stores the mode with a synchronous commit. A null or empty
	 * toastMessage, as the options menu passes, shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * Order: saved preference, then local playlist, then service, then SEQUENTIAL. valueOf throws
	 * IllegalArgumentException if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
	 * Sets the mode on the service and on the local playlist, stores its name with a synchronous
	 * commit and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * Reuses one Toast, so quick repeated taps replace the text instead of queuing several toasts.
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
	private void restoreListScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final String PREF_CURRENT_TRACK_INDEX = "listIndex";
			// Position saved by saveListState under listIndex; 0 when none is saved.
			int position = prefs.getInt(PREF_CURRENT_TRACK_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	private void saveListState() {
		if (layoutManager != null) {
			// -1 (no row fully visible, for example an empty list) is stored as 0. playerState and
			// currentTrack are stored only when a playlist exists.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					final String PREF_CURRENT_TRACK_INDEX = "listIndex";
					editor.putInt(PREF_CURRENT_TRACK_INDEX, position);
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
	 * With the menu item present its action view expands now and refreshSpinning ends false;
	 * without it refreshSpinning becomes true, so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean animationStarting = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			animationStarting = false;
		}
		refreshSpinning = animationStarting;
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Taken from the binder in onServiceConnected; onServiceDisconnected keeps the reference and
	 * onDestroy clears it.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Fixed switches: cache sync and cache status are off, time display and now-playing text are
	 * on.
	 */
	private static boolean isCacheSyncEnabled() {
		return false;
	}
	private static boolean isTimeDisplayEnabled() {
		return true;
	}
	private static boolean isNowPlayingTextEnabled() {
		return true;
	}
	private static boolean isCacheStatusEnabled() {
		return false;
	}
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}
	/**
	 * True only with a cache service, a non-empty name, and an existing file at the path the
	 * service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	/**
	 * On connect it selects audio_cache.dat as current file and queues a merge of
	 * Radio77132_cache.dat. On disconnect cacheBound and cacheRequest are cleared while
	 * audioCacheService keeps its value.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77132_cache.dat");
			isCacheStatusEnabled();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheRequest = null;
			isCacheStatusEnabled();
		}
	};
	/**
	 * Reconciles cache records with files on disk and with the player in the background, returning
	 * whether any record changed; onPostExecute then redraws the list. The activity field must be
	 * set before execute, and the loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio77132 activity;
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean playlistChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isOnline = NetworkState.isOnline();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudio = isPlayingThisPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					playlistChanged = false;
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						final String uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentAudio);
						if (activity.audioCacheService.isRegistered(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.flagged) {
								// Offline counts as missing: a flagged item without a reachable
								// file loses its flag, and a DOWNLOADED item gains the flag when
								// its file exists or falls back to NONE.
								boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!exists) {
									activity.audioCacheService.setFlagged(uri, false);
									playlistChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.fileName);
								if (exists) {
									activity.audioCacheService.setFlagged(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								playlistChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// QUEUED items are queued for download only when downloads are allowed
							// and the item is downloadable and not live; PLAYING or STREAMING
							// records of any item other than the current one of this playlist
							// become STOPPED.
							if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(audioItem.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								if (!isPlayingThisPlaylist || !isCurrent) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
						}
						// The current item gets STREAMING or PLAYING while playing, PAUSED while
						// paused, and keeps its status otherwise.
						if (isPlayingThisPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								playlistChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run.
					playlistChanged = false;
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						final String uri = audioItem.uri;
						if (activity.audioCacheService.isRegistered(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.flagged) {
								boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!exists) {
									activity.audioCacheService.setFlagged(uri, false);
									playlistChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.fileName);
								if (exists) {
									activity.audioCacheService.setFlagged(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								playlistChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return playlistChanged;
		}
		@Override
		protected void onCancelled() {}
		@Override
		protected void onPostExecute(Object result) {
			// Redraws only when not cancelled and something changed.
			Boolean playlistChanged = (Boolean) result;
			if (!isCancelled() && playlistChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheStatusEnabled();
		}
	}
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Handler() binds to the looper of the thread constructing the activity, the main thread, so
	 * posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Looks the time view up once and caches it; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, -1 when none; consumed by
	 * refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Moves the local current index first, so the list reflects the choice even without a service.
	 * The item comes from the adapter, so nothing plays before one is set. trackTitleView is
	 * cleared so updatePlaybackUi rewrites the title; when the service is not bound, the play
	 * intent is also used to bind, and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, Radio77132.this, audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's serviceRef; the rest of the class reaches it
			// only through this field.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// A non-empty service playlist that isSameAs this one replaces the local object, so
			// both sides share current index and modes, and the adapter is pointed at it. An empty
			// or missing one receives the local playlist, and a different non-empty one is left
			// playing. isCacheStatusEnabled is false, so auto-play is switched off.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheStatusEnabled());
						isCacheStatusEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheStatusEnabled());
				}
				isCacheStatusEnabled();
				// An explicit autoPlayTrack wins over autoPlayPending and consumes both. As in
				// refreshPlaylistView, playback starts only when the service is stopped, or is
				// paused on a different playlist.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so auto-play is allowed when stopped, or when paused
				// on a different playlist. Example: paused on this same playlist gives false and
				// nothing starts.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					int trackToPlay = 0;
					if (canAutoPlay) {
						playTrack(trackToPlay);
					}
					autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private View trackInfoView;
	/**
	 * Shows the service position once and posts itself again a second later while playing. The
	 * seek bar is used when resetProgress has found one, else only the time text. A position of -1
	 * shows 0:00 and is also passed to the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					isTimeDisplayEnabled();
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(formatTime(currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private CacheSyncTask cacheTask;
	/**
	 * Each tick applies blinkVisible to the time view and then flips it, so the time alternates
	 * between visible and invisible while paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private boolean serviceBinding = false;
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	/**
	 * Stops only when the time view exists, then makes it visible so a blink never leaves it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The only place the seek bar is looked up, so progressUpdater and the receiver use it only
	 * after a reset.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	/**
	 * The playlist handed over through setCurrentPlaylist gets name, source, modes and owner but
	 * no tracks here; the intent carries the resource array ids of the tracks, and
	 * SAVE_AFTER_EXPANDING asks the manager to save the file. The result arrives as
	 * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING status, and both stop the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77132.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio77132_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Radio77132/radio_playlist_33";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio77132_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77132_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77132_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77132_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77132_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77132_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private int toolbarColor;
	/**
	 * True only when both a service and a playlist exist and the service's playlist isSameAs this
	 * one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isCurrentPlaylist = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				isCurrentPlaylist = true;
			}
		}
		return isCurrentPlaylist;
	}
	/**
	 * Hands newPlaylist to the service while keeping the service's current track. When the service
	 * playlist does not match the local one and is a different playlist, the service is left
	 * unchanged. Otherwise the index is kept if the service's item is still there, or looked up in
	 * newPlaylist by item and then by uri. Example: index 4 no longer holds the playing item X; X
	 * found at 2 in newPlaylist makes 2 current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new playlist before handing it
				// over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Creates the adapter on first use, passing this activity as context and both listeners,
	 * otherwise swaps the playlist in, then restores the list position. Auto-play follows the rule
	 * in onServiceConnected and needs a service; without one the pending values stay for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_radio77132));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					int trackToPlay = 0;
					playTrack(trackToPlay);
				}
			}
			autoPlayPending = false;
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is judged against the old playlist: true when the service exists
				// and holds no playlist or the same one. && binds tighter than ||, so a service
				// holding another playlist gives false.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio77132_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The new playlist always gets repeat OFF from getDefaultRepeatMode and the
					// saved shuffle mode before it is synced, shown and saved back.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheSyncEnabled();
					isTimeDisplayEnabled();
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheStatusEnabled();
				}
			} else if ("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio77132_PlaylistManager.getCurrentPlaylist();
				// Same as the loaded case but without savePlaylist, since the expand request
				// already asked for saving.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheStatusEnabled();
				}
				stopRefreshAnimation();
			} else if (!"com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.gardario.Music70s.radio.Radio77132.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; valueOf throws for a status name that is
				// not a PlaylistStatus constant.
				String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * position is the playlist position and ringtoneType is a RingtoneManager type. The checks run
	 * in this order: mounted external storage, a valid index, not a live stream, and a phone
	 * radio for ringtones.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(Radio77132.this,
				getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null) {
			AudioItem audioItem = null;
			if (currentPlaylist.isValidIndex(position)) {
				audioItem = currentPlaylist.getItem(position);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(Radio77132.this,
						getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Radio77132.this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService receives the item, the playlist folder and the
					// RingtoneManager type; its answers, RINGTONE_SET or ERROR, are the actions
					// SetRingtoneReceiver is registered for.
					Intent intent = new Intent(Radio77132.this, SetRingtoneService.class);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(Radio77132.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio77132.this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameResId);
	}
	/**
	 * Below API 23 there is no Settings.System.canWrite check, and the method reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE, a device without
	 * a phone radio, gives false.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				hasService = false;
			}
		}
		return hasService;
	}
	/**
	 * Drops every broadcast while the service holds another playlist or none.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentPlaylist = isPlayingThisPlaylist();
			if (isCurrentPlaylist == false) {
				return;
			}
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// Preparing shows pause, the now-playing title and zero progress; Stopped resets
				// progress, shows play and blanks the title unless it is the no_track text;
				// Playing refreshes the whole UI; Paused shows play and starts blinking. Every
				// state redraws the list afterwards.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updateControlButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isCacheSyncEnabled();
						isTimeDisplayEnabled();
						updatePlaybackUi();
						updateControlButtons(true);
						stopBlinking();
						break;
					case Paused:
						updateControlButtons(false);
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
				if (seekBar != null) {
					// A missing position extra counts as 0, which shows 0:00.
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					isTimeDisplayEnabled();
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(position));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String trackTitle = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text; while stopped with a real title shown, the
				// title is blanked instead.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			} else if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED gets no handling; an ERROR message replaces the title when one is
				// present.
				String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	private Toast toast = null;
	/**
	 * statusText is kept even without a view; it is saved across recreation and compared against
	 * no_track by the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private String statusText;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True only for MEDIA_MOUNTED; read-only storage counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
