/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives AudioService through start-service intents while reflecting its state from local
 * broadcasts. Flat resource arrays become the playlist directly; expandable ones go through
 * Radio77144_PlaylistManager, which loads, expands and saves a JSON file and answers with
 * broadcasts that swap in its current playlist. The playlist, audioService and audioCacheService
 * fields are the state every handler shares. onCreate prepares views and starts loading, onStart
 * binds the service and registers receivers, onServiceConnected reconciles playlists and
 * auto-play, and onStop saves, unbinds and unregisters.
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

public class Radio77144 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Codes 1 to 3 serve as the storage-permission request code and as pendingRequestCode;
	 * handleStoragePermission and onRequestPermissionsResult map each one to a RingtoneManager
	 * type.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen; onActivityResult resumes the
	 * pending ringtone request when it sees this code.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog. Showing dialog 3 makes onPrepareDialog start the metadata fetch,
	 * and dialog 2 shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * -1 means no station is chosen yet; onCreate swaps in the default index, and share falls back
	 * to that station's name.
	 */
	int stationId = -1;

	private int toolbarColor;
	private String statusText;

	/**
	 * Request code and playlist position saved while the permission dialogs or the settings screen
	 * are open; -1 means nothing is pending. Every path that ends or abandons the request resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position passed from onContextItemSelected, which
	 * setRingtone later uses as the item index.
	 */
	private int pendingRingtoneType = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	private static boolean enabled = true;

	/**
	 * Used only by isParentReachable.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	private Toast toast = null;

	/**
	 * Start values only; applyToolbarColor overwrites both from the theme or the toolbar swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * serviceBound becomes true in onServiceConnected, while serviceBindRequested marks a
	 * bindService call that has not yet connected. Together they prevent a second bind and tell
	 * onStop that an unbind is due.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareShowsAsAction = true;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu.
	 * startProgressWhenReady remembers a spinner request made before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private boolean titleBlinkVisible = false;

	private MenuItem refreshMenuItem;

	private CacheRequest pendingLoader;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * listeners run on the UI thread.
	 */
	private final Handler handler = new Handler();


	/**
	 * Below API 23 there is no per-app write-settings grant, so the answer there is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the pending request, then explains the need. OK opens the system screen for this
	 * package, and its result comes back to onActivityResult with code 50. Cancel or dismissal
	 * drops the request.
	 */
	private void handleSettingsPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		this.pendingRingtoneType = type;

		String permissionMessage = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionMessage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE (no voice
	 * radio) makes this false, which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Three outcomes. Without the permission and with a rationale due, a dialog asks first.
	 * Without it otherwise, the system request goes out at once, and its result arrives in
	 * onRequestPermissionsResult. When already granted, setRingtone runs immediately and the
	 * pending state is cleared.
	 */
	private void handleStoragePermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		this.pendingRingtoneType = type;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionMessage = getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio77144.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Any request code other than 1 to 3 falls through without setting anything, but the
			// pending state is still cleared.
			switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Both buttons share one click listener and are told apart by which; back or an outside touch
	 * goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String permissionMessage, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(permissionMessage)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Asks the manager service to load the saved JSON playlist no older than maxAge milliseconds.
	 * The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistService(long maxAge) {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77144.PlaylistManager.action.LOAD", null, this,
				Radio77144_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77144_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private static String getAnalyticsEventName() {
		// Lower-cases the literal, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the manager. First it publishes
	 * an empty named playlist that carries the shuffle mode and owner class, then it sends EXPAND
	 * with the array ids and asks for a save afterwards. PlaylistManagerReceiver swaps in the
	 * result on PLAYLIST_EXPANDED, and the refresh spinner runs until then.
	 */
	private void loadPlaylistFromResources() {
		Intent expandIntent = new Intent("com.gardario.Music70s.radio.Radio77144.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio77144_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio77144/radio_playlist_45";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio77144_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77144_track_files);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77144_track_titles);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77144_track_descriptions);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77144_track_types);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77144_playlist.json");
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshItem();
	}

	/**
	 * Before onCreateOptionsMenu has run, refreshMenuItem is null, so the request is remembered
	 * and applied when the menu is built.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when the service is bound and its playlist isSameAs the one shown here. The UI
	 * updates and the broadcast receiver use it as a gate.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Publishes the current playlist to the manager before starting the SAVE, because the manager
	 * saves its own current playlist to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77144.PlaylistManager.action.SAVE", null, this,
				Radio77144_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77144_playlist.json");
		Radio77144_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call, with this activity as context and as both listeners;
	 * later calls only swap the playlist. It then restores the saved scroll position.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio77144));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// One-shot auto-play. A track index from the launching intent wins over autoPlayOnStart,
		// and either plays only when the service is stopped, or paused on a different playlist.
		// The flags reset either way. While the service is unbound they are kept, so
		// onServiceConnected can act on them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && ! isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && ! isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Moves the playlist's current index first, so the service receives the chosen track as
	 * current. Nothing else happens unless the adapter has an item there and the service is bound.
	 * recyclerView must already exist, which onCreate ensures.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi, which sets the title only when this
			// is null, re-read the service's now-playing text.
			trackTitleView = null;

			// Without a bound service, the bind's onServiceConnected refreshes the UI later;
			// otherwise it refreshes now.
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Looks the view up lazily, because onStop and playTrack drop cached views.
	 */
	private void setCurrentTime(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	private void setTrackTitle(String s) {
		// Kept in statusText so it survives recreation through the saved state and can be compared
		// against the no_track string.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then persists it under REPEAT_MODE
	 * with a synchronous commit. A toast shows only for a non-empty message, and the options menu
	 * passes null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the local playlist and the service's playlist, which may be the same object, and
	 * persists PLAYLIST_MODE. That stored value is what getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is created lazily and then reused, so repeated taps on shuffle or repeat change
	 * its text rather than stacking new toasts.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch colour: the primary colour then comes from the toolbar theme when that
	 * attribute resolves, and otherwise the previous value stays. The accent starts equal to
	 * primary and is then derived from the theme. Only the primary colour is applied: it tints the
	 * play, pause and stop icons and colours the title and time text.
	 */
	private void applyToolbarColor(int secondaryColor) {
		if (secondaryColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		} else {
			primaryColor = secondaryColor;
		}
		accentColor = primaryColor;

		int toolbarThemeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * which is a playlist index. The checks run in order: external storage mounted, a playlist
	 * present, a valid index, not a live stream, and for the ringtone type a telephony-capable
	 * device. Each failure shows its own toast. On success, SetRingtoneService gets the item, the
	 * playlist folder and the type, and its outcome is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int which, int type) {
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(which)) {
				item = playlist.getItem(which);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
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
	}

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True on a fresh start that did not come from a notification; it asks for track 0 to play
	 * once the service and playlist are ready.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Whether the resource arrays must be expanded by the manager service. It is saved across
	 * recreation, and onRestart and onStop act only when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a configuration-change instance is retained and reset in every onPause.
	 */
	private boolean retainingInstance;
	private CacheSyncTask cacheSyncTask;

	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	protected RecyclerView recyclerView;

	/**
	 * Track-info dialog content. setTrackInfo fills it, onSaveInstanceState and onCreate carry it
	 * across recreation, and onPrepareDialog for dialog 2 renders it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose metadata fetch returned null; isNewHtml uses it so that
	 * stream is not fetched again.
	 */
	volatile String lastBadHtml;

	// Toggles the elapsed time view on each tick so it blinks while paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = ! titleBlinkVisible;
			}
		}
	});

	/**
	 * Precedence runs from the stored PLAYLIST_MODE, to the local playlist, to the service, and
	 * finally to SEQUENTIAL. Enum valueOf throws IllegalArgumentException for a stored name that
	 * matches no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) {
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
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
	 * Named preferences shared with any screen that opens the same name. Scroll and playback state
	 * instead use the per-activity getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row; -1, meaning no row is fully visible, is saved as 0. It
	 * also stores the playback state name and the current index under playerState and
	 * currentTrack.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * The check against TrackMetadata.empty() uses reference equality. With metadata, the title
	 * becomes item title, two line separators, then the song title, for example "Station A", blank
	 * line, "Song X"; an empty song title leaves just the item title. The status line reads online
	 * when status is nonzero. Artist, album and year are always blanked, so those dialog rows stay
	 * hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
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
	 * Called from task listeners. Pending state is cleared right away, and the UI work is posted
	 * to the main handler: it removes the progress dialog, fills the fields, resets the scroll to
	 * the top and shows dialog 2, whose onPrepareDialog renders them.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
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
	 * False for a null URI or for the URI that last failed, which sends the live-stream path in
	 * onPrepareDialog straight to an empty info dialog.
	 */
	private boolean isNewHtml(String url) {
		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * False whenever the cache service is unbound or the name is empty, so the caller's checks
	 * treat the file as absent.
	 */
	private boolean isCachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	// Carries the current track and playback state over to the new playlist before handing it to the service
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service's playlist no longer matches the one shown before, it must be
				// the same list as the new one; otherwise the method returns without handing the
				// new playlist to the service.
				if (! current.matches(playlist)) {
					if (! current.isSameAs(newPlaylist)) {
						return;
					}
					// The service playlist's own index is trusted only if it is set and still
					// points at the item the service is playing. Otherwise the playing item is
					// looked up in the new list, first by item and then by URI, and no playing
					// item gives -1.
					int index = current.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list, such as -1, leaves the new
					// list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist, including when
				// the old list still matched and the index step was skipped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative positions are ignored. The two calls after playTrack compute analytics strings
	 * without using them.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action, and its item id carries the row position;
	 * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone (only with
	 * telephony), 2 notification sound, 3 alarm and 4 share. An invalid position yields an empty
	 * menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77144_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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

	/**
	 * Returning from the write-settings screen. If the grant now exists, the saved request
	 * continues to the storage-permission step; otherwise it is dropped. Both saved values must be
	 * set, since -1 marks an abandoned request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					handleStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Play sends the playlist's current index, or 0 when there is no playlist. Prev and next go to
	 * the service only when it is playing this playlist. Otherwise they move the local index and
	 * redraw the rows, so the next play starts from there.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null
							? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles against the effective mode from getPlaylistMode, so a stored preference
				// decides even before a playlist exists.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
				// playlist or mode counts as OFF.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The item id is the row position, and -1 passes the item to the base class. Handled groups
	 * return true; unknown groups also go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			boolean restart = false;

			int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1 to 3 need the write-settings grant first. With the grant, they go straight
			// to the storage-permission step; without it, the settings dialog comes first and
			// onActivityResult continues the flow.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					} else {
						handleSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						handleSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(PERMISSION_REQUEST_SET_ALARM, position);
					} else {
						handleSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					String listeningText;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// An item with neither title nor URI gives empty text, which falls
							// back to the station name.
							listeningText = buildListeningText(audioItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to,
										com.gardario.Music70s.radio.StationNames.getName(this, stationId));
							}
						} else {
							listeningText = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						listeningText = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (listeningText != null) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// for dialog 3 reads it to choose and start the fetch.
						pendingTrackItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Download then play, only for downloadable items that are not live streams. It builds
			// a PendingIntent that starts AudioService's PLAY with the position, playlist id,
			// manager prefix and title, and nests a second PendingIntent that reloads the playlist
			// file. Each PendingIntent takes its own RequestCodes.next() code so the two stay
			// distinct. The cache service fires the play intent after the download; with the cache
			// service unbound, a DOWNLOAD intent with AUTOPLAY true carries it instead.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						final int requestCode = RequestCodes.next();

						final Playlist p = playlist;
						final String title = audioItem.title;

						Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if (p != null) {
							intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", p.id);
						}
						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio77144_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty()) {
							intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
						}

						Intent loadIntent = Radio77144_PlaylistManager.createLoadIntent(this,
								"Radio77144_playlist.json");
						PendingIntent pendingLoadIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0);

						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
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
			// Queues a download without auto-play, through the bound cache service or a DOWNLOAD
			// intent when it is unbound.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; when it is unbound nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the position is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Restart resets the cached progress to 0. When the position is the track now playing,
			// playback stops first. The rows are redrawn whenever either branch changed something.
			case 18:
				if (audioService != null && playlist != null) {
					boolean match = false;
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
						match = true;
					}
					if (match) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						restart = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						restart = true;
					}
					if (restart) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file through the bound service, or through a DELETE intent when
			// it is unbound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77144_activity_title);

		// The stub is replaced by the radio controls layout; if inflation returns nothing, it is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = com.gardario.Music70s.radio.StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;
		// A track-info dialog that was showing, or a fetch that was still pending, sets
		// gettingTrackInfo. The playlist load below then uses max age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Auto-play values are read only on a fresh start, so rotation or other recreation
			// does not replay a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && ! fromNotification;

		// If the manager is already loading, for example for an earlier instance, no second load
		// starts. The spinner shows only while it expands.
		if (Radio77144_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio77144_track_types, R.array.Radio77144_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio77144_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77144_track_types, R.array.Radio77144_track_files);
			// Expandable playlists load from the saved file when it is under 86400000 ms (24
			// hours) old. When track info is involved the age is 0, and PlaylistManagerReceiver
			// handles both outcomes. Flat playlists are built here from the four arrays and shown
			// at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistService(! showingTrackInfo && ! gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio77144/radio_playlist_45";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio77144_track_files,
						R.array.Radio77144_track_titles, R.array.Radio77144_track_descriptions,
						R.array.Radio77144_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 applies the theme colours until onToolbarSwatchReady supplies swatch colours.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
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
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running fetch and removes the
					// dialog, but only while a task is pending.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareShowsAsAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
			} else {
				processed = false;
			}
			break;
		case R.id.share: {
			String listeningText = "";
			// Share text comes from the service's now-playing text unless it equals no_track, with
			// the URI appended for a remote item. Without a service track it comes from the local
			// current item, and an empty result falls back to the station name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& ! title.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningText = buildListeningText(playlist.getCurrentItem());
			}
			if (listeningText.length() == 0) {
				listeningText = getString(R.string.listening_to,
						com.gardario.Music70s.radio.StationNames.getName(this, stationId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(shareIntent);
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved before the rebuild, so refreshPlaylistAdapter can
			// restore it when PLAYLIST_EXPANDED arrives.
			saveListState();
			loadPlaylistFromResources();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		default:
			processed = false;
			break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View heading;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			if (pendingTrackItem != null) {
				final AudioItem track = pendingTrackItem;
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						pendingTrackItem = track;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata info) {
								// A null live-stream result records the URI in lastBadHtml, so
								// later requests for it skip the network and show empty info.
								if (info != null) {
									showTrackInfo(track, info);
									return;
								}
								lastBadHtml = track.uri;
								showTrackInfo(track, TrackMetadata.empty());
							}
						};
						ShoutcastInfoTask liveTask = new ShoutcastInfoTask(listener);
						pendingTask = liveTask;
						liveTask.execute(new String[]{track.uri});
					} else {
						showTrackInfo(track, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = track;
					TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata info) {
							if (info != null) {
								showTrackInfo(track, info);
								return;
							}
							// For assets and streams, a null result clears the pending state and
							// posts removal of the progress dialog before the empty info is shown.
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										if (track != null) {
											showTrackInfo(track, TrackMetadata.empty());
										}
									}
								});
							}
						}
					};
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						pendingTask = assetTask;
						try {
							String urlString = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An empty or missing folder opens the URI as an asset path by itself;
							// otherwise the folder is prefixed, e.g. folder "a" and URI "b.mp3"
							// give "a/b.mp3".
							String rawResource = folder == null || "".equals(folder)
									? urlString : folder + "/" + urlString;
							AssetFileDescriptor files[] = new AssetFileDescriptor[] {
									getAssets().openFd(rawResource) };
							assetTask.execute(files);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										if (track != null) {
											showTrackInfo(track, TrackMetadata.empty());
										}
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
						pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[]{track.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		case DIALOG_TRACK_INFO:
			// Each section shows only when its text is non-empty, and an empty title shows
			// track_has_no_title. The saved scroll offset is restored only when the description is
			// shown.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view's queue, so it runs after the current pass
							// rather than before the new text is in place.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77144_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View area = trackInfoView.findViewById(R.id.scrollview);
			if (area != null) {
				trackInfoScrollY = area.getScrollY();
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

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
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
			IntentFilter intentFilter = new IntentFilter(
					"com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (! Radio77144_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		// progressUpdater may be posted on either view, depending on whether a seek bar was found,
		// so it is removed from both.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Display rotation captured in onCreate; -1 means it was never read.
	 */
	private int displayRotation = -1;

	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The service instance comes from the binder's serviceRef and may be null. A service with
		// an empty or missing playlist receives ours. If it is playing the same list, its instance
		// replaces ours and goes to the adapter, so both sides share index and state.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(p)) {
					playlist = p;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}

				// As in refreshPlaylistAdapter, the requested track or track 0 starts only when the
				// service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Runs only when the service plays this playlist. A position of -1 shows 0:00. While playing,
	 * progressUpdater is scheduled after 1000 ms and keeps itself going.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, so title "T", artist "B" and
	 * year "Y" give "T (B, Y)"; streams add a space and the URL, a missing title gives the URL
	 * alone, and a non-empty result goes into the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String description = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			description = item.title;

			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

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
				} else {
					if (hasYear) {
						description += year;
					}
				}
				description += ")";
			}

			if (item.isRemote()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += item.uri;
			}
		} else if (item != null) {
			String audioFile = item.uri;
			if (audioFile != null && audioFile.length() > 0) {
				description += item.uri;
			}
		}

		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; neither action changes
	 * any state.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On connect it sets the service's current file and queues a merge of this screen's cache
	 * file. A disconnect drops pendingLoader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77144_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Broadcasts are ignored unless the service plays this playlist. Every STATE_CHANGED redraws
	 * the rows, because row content depends on the playback state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the pause button early and resets progress to 0, so the new
				// track starts from a clean display.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Stopped resets progress and blanks the title, unless the title already reads
				// no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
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
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, non-empty text is
				// blanked unless the title already reads no_track, which keeps the Stopped
				// branch's blank title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, on the seek bar when one
	 * is known and otherwise on the time view. onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Exactly one button is visible: pause only when playing is true and the service plays this
	 * playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean usePause = false;
		if (playing) {
			if (isPlayingThisPlaylist()) {
				usePause = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist, reset
	 * repeat to OFF and take shuffle from getPlaylistMode. They then sync with the service and
	 * refresh the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// list; a service with no playlist counts as a match.
				boolean playingMatchesNewPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio77144_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					// The loaded list is saved back after syncing, which stores the carried-over
					// index and state.
					savePlaylist();
					if (playingMatchesNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the saved file could not be loaded, the playlist is rebuilt from resources,
				// and the flow continues at PLAYLIST_EXPANDED.
				loadPlaylistFromResources();
				return;
			} else if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingMatchesNewPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio77144_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					if (playingMatchesNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The manager was asked to save after expanding, so no save is needed here; the
				// refresh spinner stops.
				hideRefreshItem();
			} else if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.gardario.Music70s.radio.Radio77144.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING hides the spinner; other statuses leave the UI as it
					// is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	// Brings the cache flags and states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground dereferences it for every field it
		 * reads.
		 */
		Radio77144 activity;

		@Override
		protected Object doInBackground(Object... args) {
			boolean flagsChanged = false;
			// With the service bound, play states are reconciled too; without it, only cache flags
			// and DOWNLOADED entries are fixed. Cancellation is checked before each item. The
			// return value says whether anything changed.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isDownloadAllowed();
				boolean sameTrack = false;
				AudioItem current = null;
				String url;
				AudioItem item;
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (playingThisPlaylist) {
						current = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, each item is compared with an
						// empty item instead of the service's track.
						current = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							sameTrack = item.isSameAs(current);
							if (activity.audioCacheService.isRegistered(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A flagged entry stays flagged only on Wi-Fi with its file
								// present. For example, a flagged item checked off Wi-Fi gets
								// unflagged.
								if (cacheItem.flagged) {
									if (! (wifi && activity.isCachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlagged(url, false);
										flagsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.isCachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									flagsChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are queued again when downloads are allowed.
								// PLAYING or STREAMING entries that are not this playlist's
								// current track become STOPPED.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (! playingThisPlaylist || ! sameTrack)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									flagsChanged = true;
								}
							}
							// The service's current track is marked STREAMING, PLAYING or PAUSED
							// to match the player.
							if (playingThisPlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									flagsChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									flagsChanged = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							if (activity.audioCacheService.isRegistered(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.flagged) {
									if (wifi && activity.isCachedFileExists(cacheItem.fileName)) {
										continue;
									} else {
										activity.audioCacheService.setFlagged(url, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.isCachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlagged(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									/* Don't update cached if it's not already downloaded */
									continue;
								}
								flagsChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return flagsChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object arg) {
			Boolean flagsChanged = (Boolean)arg;
			if (! isCancelled() && flagsChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
