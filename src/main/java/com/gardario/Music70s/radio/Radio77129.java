/*
 * Runs a radio screen that lists a station playlist in a RecyclerView and drives playback through
 * a bound AudioService, keeping the activity's playlist and the service's playlist in step. In
 * onCreate the list is either built straight from resource arrays or, when expandable, requested
 * from the playlist manager service. That service's LOADED, NOT_LOADED and EXPANDED broadcasts
 * reach PlaylistManagerReceiver, which replaces the playlist, passes it to the service and redraws
 * the rows. The service and three local broadcast receivers are bound or registered in onStart and
 * released in onStop, and playback broadcasts update the play and pause buttons, the time label
 * and the pause blinker. A pending auto-play request is carried out by whichever of refreshList
 * and onServiceConnected first sees both a playlist and a service, while context menu entries
 * chain permission steps before the ringtone service, or start downloads, shares and a two-dialog
 * track info lookup.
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

public class Radio77129 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Configuration state
	int stationId = -1;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager service instead
	 * of being built in place. It is saved across recreation and gates the reload in onRestart and
	 * the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The toolbar refresh action, held only while refreshNeeded keeps it in the menu. While it is
	 * null, startRefreshAnimation records the request in progressWhenReady instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it later; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh action stays; set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean refreshNeeded;

	// Playlist, audio service and tracks
	private Playlist playlist;
	/**
	 * Track index waiting on a permission step, paired with pendingType, where -1 means no request
	 * is pending. The paths that end a request, granted or refused, set both back to -1.
	 */
	private int pendingIndex = -1;
	/**
	 * Track to start once both a playlist and the service exist, read from the launch intent's
	 * AutoPlayTrack extra only on fresh creation; -1 means none. It is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences, while the service calls in this class pass
	 * the literal player type 3.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// UI and themes
	private Toast toast = null;
	/**
	 * Starting tint until applyThemeColor, first called from onCreate, resolves the real color.
	 */
	private int themeColor = -536870913;
	/**
	 * Accent color from the toolbar theme, set in applyThemeColor with themeColor as its fallback.
	 */
	private int themeColorAlt = -536870913;
	/**
	 * Background for the music controls, set in onToolbarSwatchReady when a swatch color is given.
	 */
	private int swatchColor;
	private static boolean firstRun = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it about the material
	 * theme.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	// Service connections and receivers
	private CacheRequest cacheRequest;
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy. It is null before the
	 * first connection, so the code checks it before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set once onServiceConnected runs, while serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is in flight.
	 * onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set from cacheConnection. While it is null the context menu falls back to starting
	 * AudioCacheService with DOWNLOAD or DELETE intents, and entries that need the live reference
	 * do nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound = false;
	/**
	 * Ringtone request kind: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. The same
	 * number doubles as the runtime permission request code, so onRequestPermissionsResult
	 * switches on it, and setRingtoneFor then receives sound type 1, 2 or 4.
	 */
	private int pendingType = -1;
	/**
	 * Local broadcast hub used to register the three receivers in onStart and unregister them in
	 * onStop.
	 */
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// UI controls list and seek bars
	protected RecyclerView recyclerView;
	/**
	 * Its first fully visible position is saved by saveListState and scrolled back to by
	 * restoreListPosition.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Found lazily only in the Stopped broadcast and nulled in onStop; progressRunnable and the
	 * position broadcast fall back to the time label alone while it is null.
	 */
	private SeekBar seekBar;

	// Playback controls and timers
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Track information and metadata
	boolean showingTrackInfo;
	/**
	 * Content of the track info dialog, written by showTrackInfo, saved in onSaveInstanceState and
	 * restored in onCreate; null or empty sections are hidden when the dialog is prepared.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the dialog's scroll view, read when state is saved and reapplied after
	 * layout in onPrepareDialog.
	 */
	int scrollY;
	// Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
	void clearTrackInfo() {}
	void refreshTrackInfoViews() {}
	void prepareTrackInfoDialog() {}
	/**
	 * Last text given to setTrackTitle, saved and restored with the instance; the Stopped and
	 * now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio77129.CacheSyncTask cacheSyncTask;
	/**
	 * Item whose info is being fetched. Group 6 of the context menu sets it before showDialog(3)
	 * and onPrepareDialog(3) reads it. It is saved as a parcelable, so a recreated activity knows
	 * a lookup was in progress and loads with a max age of 0.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info lookup, cancelled by the progress dialog's cancel handler and by onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile so a write on one thread is seen by readers on another. isNewHtml treats a uri
	 * equal to it as not new, and for a live stream onPrepareDialog then shows empty metadata
	 * without starting a lookup.
	 */
	volatile String lastBadHtml;
	
	// Share permissions and services configuration
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Whether the share action stays on the toolbar; onCreateOptionsMenu removes it when false.
	 */
	private boolean shareShown = true;
	/**
	 * Next visibility the blinker gives the time label; flipped on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posting to it moves dialog work from the
	 * info callbacks onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Builds the share line. For example, title "T", artist "A", comment "C" gives "T (A, C)", and
	 * a remote item then adds " " plus its URI. Without a title the URI alone is used. The result
	 * is wrapped in the listening_to string, unless it is empty.
	 */
	private String buildNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String comment = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasComment = comment != null && comment.length() > 0;
				// Only non-empty parts enter the parentheses, joined by commas in the order
				// artist, album, year. For example, album "B" and year "C" with no artist give "T
				// (B, C)".
				if (hasArtist || hasAlbum || hasComment) {
					String details = " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasComment) {
							details += ", " + comment;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasComment) {
							details += ", " + comment;
						}
					} else if (hasComment) {
						details += comment;
					}
					details += ")";
					title += details;
				}
				// A remote item's uri is appended after a space, so the uri travels with the
				// shared text.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlaying = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		// An empty result is returned as "" without the wrapper, and callers then use the station
		// name instead.
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Second step of the ringtone chain, after write-settings access. The type and index are
	 * stored first because the permission answer arrives later in onRequestPermissionsResult,
	 * which reads them there. With storage already granted the work runs at once and the pending
	 * pair is cleared; otherwise the type becomes the request code.
	 */
	private void requestStoragePermission(int type, int ringtoneIndex) {
		pendingType = type;
		pendingIndex = ringtoneIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog is shown only when the platform reports one is due. Its OK button
			// issues the same request, and any other answer or a cancel drops the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String permissionRequestMessage = getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionRequestMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio77129.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		} else {
			// Request type 3 means an alarm, whose sound type for setRingtoneFor is 4, while types
			// 1 and 2 pass through unchanged; onRequestPermissionsResult uses the same mapping.
			switch (type) {
				case 1:
					setRingtoneFor(ringtoneIndex, 1);
					break;
				case 2:
					setRingtoneFor(ringtoneIndex, 2);
					break;
				case 3:
					setRingtoneFor(ringtoneIndex, 4);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis with
	 * it. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
	 * makes the receiver call expandPlaylist. Callers pass 0 while track info is in play, or
	 * 1000*60*60*24 = 86,400,000 ms, one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77129.PlaylistManager.action.LOAD", null, this,
				Radio77129_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77129_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Runs on the handler, so the dialog calls happen on the activity's thread whichever thread
	 * the callback used. It clears the lookup state, removes progress dialog 3, writes the dialog
	 * fields and shows dialog 2, whose content onPrepareDialog then fills.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String statusText = "";
					// A metadata object that is the very one returned by TrackMetadata.empty() is
					// handled like null: the title is the item title alone and the status section
					// stays empty. Otherwise a song title is appended below a blank line, so item
					// "Radio" and song "S" give "Radio", two line separators, then "S".
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackTitle = audioItem.title + eol + eol + metadata.getSongTitle();
						} else {
							trackTitle = audioItem.title;
						}
						// One line each: offline when status is 0 and online otherwise, then
						// current and unique listeners, peak, maximum and bitrate, joined by the
						// platform line separator.
						statusText =
								getString((metadata.status == 0)
										? R.string.metadata_status_offline : R.string.metadata_status_online) + eol +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = audioItem.title;
					}
					trackShoutcast = statusText;
					// Artist, album and year are emptied so sections from a previously shown track
					// do not reappear.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode to both the activity's playlist and the service's playlist, which may be
	 * separate objects, and stores its name under PLAYLIST_MODE, the first source
	 * currentShuffleMode reads. The toast shows only for a non-empty prompt, so the menu items,
	 * which pass null, change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	/**
	 * Applies the mode through the service's setter and to the activity's playlist, stores its
	 * name under REPEAT_MODE, and shows the prompt only when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = preferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (prompt != null && prompt.length() > 0) {
			showToast(prompt);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant. Back
	 * or an outside touch goes to the cancel listener instead, so callers clear their pending
	 * request in both.
	 */
	private void showPermissionDialog(String prompt,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	/**
	 * The pause button shows and the play button hides only when the service reports playing and
	 * holds this activity's playlist; when another list is playing, the play button stays. Both
	 * buttons are looked up on first use.
	 */
	private void updateControls(boolean isPlaying) {
		final boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri never counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone chain when write-settings access is missing. OK opens the system
	 * screen for this package with request code 50, and onActivityResult checks the grant on
	 * return and moves on to requestStoragePermission with the stored pending pair. Any other
	 * answer drops the pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int ringtoneIndex) {
		pendingType = type;
		pendingIndex = ringtoneIndex;
		String permissionRequestMessage = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionRequestMessage, new DialogInterface.OnClickListener() {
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
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Gives a newly loaded or expanded playlist to the service, copying the service's playback
	 * state onto it. If the service's list matches the activity's list, no index work is done. If
	 * it matches neither that list nor, by isSameAs, the loaded one, the method returns early and
	 * the service keeps its own list. A service with no list receives the loaded one directly.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the service's current
					// item; otherwise that item is searched in the loaded list, first as an item,
					// then by uri. Example: the service plays uri X, found at index 6 in the
					// loaded list, so that list's current index becomes 6. An index that fails
					// isValidIndex is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Null or empty prompts are ignored; the single toast is created once and then retitled.
	 */
	private void showToast(String prompt) {
		if (prompt != null && prompt.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(prompt);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means take it from the theme: the toolbar theme's primary color becomes
	 * themeColor, and if the theme attribute resolves to 0 the previous themeColor stays.
	 * themeColorAlt is the theme's accent color, falling back to themeColor. Play, pause and stop
	 * icons are tinted with SRC_IN, which keeps their shape and replaces their color, and the
	 * title and time text take the same color.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = primaryColor;
				this.themeColor = primaryColor;
			}
		} else {
			this.themeColor = themeColor;
		}
		themeColorAlt = this.themeColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.themeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.themeColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Takes sound type 1, 2 or 4 and refuses with a toast when external storage is not mounted, no
	 * playlist exists, the index is invalid, the item is a live stream, or a ringtone is asked for
	 * while isNotStandardPhone is false. Otherwise it hands the item, the playlist folder and the
	 * type to SetRingtoneService, whose result broadcasts go to SetRingtoneReceiver. typeLabel
	 * throws for any other type.
	 */
	private void setRingtoneFor(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!isNotStandardPhone() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time label is looked up once and cached; a layout without it is skipped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves the activity's playlist to the index, then, if the adapter has an item there and the
	 * service is known, hands the list over with auto-play off and starts the play action with the
	 * index. startService comes before any bind, so playback does not depend on the binding.
	 * Unbound, it binds and lets onServiceConnected sync the screen; bound, it syncs at once. With
	 * no service only the playlist index moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Records the text in statusText as well, so it is saved with the instance and the Stopped
	 * handler can tell whether a title is showing.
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

	/**
	 * Maps sound types to their label: 1 ringtone, 2 notification, 4 alarm. Request type 3 is not
	 * accepted here; it must be mapped to 4 first, or the method throws IllegalArgumentException.
	 */
	private String typeLabel(int type) {
		int stringId;
		switch (type) {
			case 1:
				stringId = R.string.ringtone;
				break;
			case 2:
				stringId = R.string.notification_sound;
				break;
			case 4:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringId);
	}

	/**
	 * Gives "radio_event", the lower-cased activity type plus a suffix.
	 */
	private static String activityEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays. The expander
	 * built here carries only name, source, modes and owner, and is published with
	 * setCurrentPlaylist before the service starts because the intent holds only resource IDs and
	 * the file name. The service saves after expanding; PLAYLIST_EXPANDED, or an ERROR broadcast
	 * with status ERROR_EXPANDING, stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77129.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio77129_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio77129/radio_playlist_30";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = currentShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio77129_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77129_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77129_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77129_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77129_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77129_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once, passing the activity for its first three arguments, and afterwards
	 * only swaps its playlist; then restores the saved scroll position. Auto-play runs here only
	 * when both a playlist and the service exist, and otherwise waits for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist, R.layout.audio_list_row_radio77129);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// A track starts only if the service is stopped, or paused on a different list, so a
			// paused track of this list is not restarted. autoPlayTrack is consumed either way and
			// autoPlayFirst is cleared after either branch. Example: fresh launch, service
			// stopped, autoPlayFirst true, so track 0 plays.
			if (autoPlayTrack >= 0) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isSameList = playlist.isSameAs(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isSameList = playlist.isSameAs(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any code opening the same name
	 * sees the same values.
	 */
	private SharedPreferences preferences() {
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sources in order: the stored PLAYLIST_MODE name, then the activity's playlist, then the
	 * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException, which is caught so the next source is tried. Example: a
	 * stored "SHUFFLE" wins even if the playlist says SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = preferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			try {
				shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
			} catch (IllegalArgumentException e) {
				shuffleMode = null;
			}
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the listIndex written by saveListState from this activity's own preferences, 0 when
	 * absent, and scrolls there.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index; nothing is saved before the layout manager exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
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
	 * True whenever the service holds the same list as this activity, whether it plays, pauses or
	 * is stopped; callers that need actual playback also ask isPlaying.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so access counts as given.
	 */
	private boolean canWriteSettings() {
		boolean permitted = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is anything but NONE; only then
	 * is the ringtone entry offered or a ringtone set.
	 */
	private boolean isNotStandardPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks the shared storage state against MEDIA_MOUNTED, the state in which it can be read and
	 * written.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * With the refresh action present its action view is expanded as the spinner; without it the
	 * request is parked in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean progress = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progress = false;
		}
		progressWhenReady = progress;
	}

	/**
	 * Collapses the spinner if present and drops any parked request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Pulls state from the service and does nothing unless it holds this list. The title is
	 * fetched only while trackTitleView is uncached, a position of -1 shows "0:00", and while
	 * playing progressRunnable is posted to tick after 1000 ms. The buttons follow isPlaying last.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				int trackPosition = audioService.getPosition();
				String timeText =
						(trackPosition != -1) ? TimeFormatter.format(trackPosition) : "0:00";
				setTimeText(timeText);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			updateControls(playing);
		}
	}

	/**
	 * The intent holds only the file name, so the activity's playlist is published to the manager
	 * through setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.gardario.Music70s.radio.Radio77129.PlaylistManager.action.SAVE", null,
				this, Radio77129_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77129_playlist.json");
		Radio77129_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
	 * starts that track.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		activityEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. The group ID names the action and the item ID
	 * carries the row position, which onContextItemSelected reads back: 6 track info, 1 ringtone,
	 * 2 notification sound, 3 alarm sound, 4 share. With a null item the header falls back to a
	 * generic title and no info entry is added.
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
			if (ringtoneAllowed && isNotStandardPhone()) {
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
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77129_activity_title);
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

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * access is now granted and a request is pending, the chain continues with the storage step;
	 * if not, the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						requestStoragePermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's list to the service and starts the play action at its current
	 * index, or 0 without a list; pause and stop send their own actions. Each of the three needs a
	 * known service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					activityEventName();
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
			} else {
				// Previous and next go to the service when it holds this list; otherwise only the
				// activity's playlist cursor moves and the rows are redrawn, without starting
				// playback.
				if (id == R.id.prev) {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if (id == R.id.indicator_shuffle) {
					// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE from
					// currentShuffleMode, and the repeat indicator cycles OFF, ONE_TRACK,
					// ALL_TRACKS and back to OFF, treating a missing playlist or mode as OFF; each
					// change shows a toast.
					if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode;
					repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;
					}
				}
			}
		}
	}

	/**
	 * The item ID is the row position and the group ID the action. Groups 1 to 3 start the
	 * ringtone chain, going straight to the storage step when settings may be written and through
	 * the write-settings screen first otherwise. 14 and 15 play the row, 11 and 12 download, 13
	 * cancels, 19 deletes the cached copy, 16 pauses, 17 stops, 18 resets progress, 6 shows info
	 * and 4 shares. Unknown groups and an ID of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position;
		AudioItem audioItem;
		Intent intent;
		position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					activityEventName();
					getActivityTitleForAnalytics();
					break;
				case 11:
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Downloads apply only to downloadable items that are not live
							// streams. Group 11 downloads and then plays, group 12 only queues.
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									if (menuItem.getGroupId() == 11) {
										// Each PendingIntent gets its own request code from
										// RequestCodes.next, so it is not matched with an earlier
										// one that differs only in extras. The play intent carries
										// the row, player type 3, the playlist ID, the manager
										// prefix, the title when non-empty and a PendingIntent
										// that reloads the saved playlist file.
										int requestCode = RequestCodes.next();
										Playlist savePlaylist = playlist;
										String audioTitle = audioItem.title;
										Intent p_play_intent = new Intent(
												"com.gardario.Music70s.radio.audio.action.PLAY",
												null, this, AudioService.class);
										p_play_intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
										p_play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
										if (savePlaylist != null) {
											p_play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
													savePlaylist.id);
										}
										p_play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
												Radio77129_PlaylistManager.getPackagePrefix());
										if (audioTitle != null && !audioTitle.isEmpty()) {
											p_play_intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", audioTitle);
										}
										String fileName = "Radio77129_playlist.json";
										Intent saveIntent = Radio77129_PlaylistManager.createLoadIntent(this, fileName);
										p_play_intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), saveIntent, 0));
										// When no PendingIntent comes back the download is skipped
										// and an error toast shows. With a live cache service it
										// downloads directly; otherwise a DOWNLOAD intent with
										// AUTOPLAY true carries the play PendingIntent.
										PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, p_play_intent, 0);
										if (pendingIntent != null) {
											if (audioCacheService != null) {
												audioCacheService.download(audioItem.uri,
														false, true, pendingIntent);
											} else {
												Intent download_intent = new Intent(
														"com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
														getApplicationContext(), AudioCacheService.class);
												download_intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
												download_intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
												download_intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
												startService(download_intent);
											}
											activityEventName();
											getActivityTitleForAnalytics();
										} else {
											Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										}
									} else {
										if (audioCacheService != null) {
											audioCacheService.queueDownload(audioItem.uri);
										} else {
											intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
											startService(intent);
										}
									}
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the live cache service reference; without it nothing
					// happens.
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							} else {
								intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case 16:
					// Pause and stop act only when the row is the current item of the list the
					// service holds; any other row does nothing.
					if (audioService != null && playlist != null) {
						boolean playingList = playlist.isSameAs(audioService.getPlaylist());
						if (playingList) {
							playingList = playlist.isCurrentIndex(position);
							if (playingList) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent p_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(p_intent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean playingList = playlist.isSameAs(audioService.getPlaylist());
						if (playingList) {
							playingList = playlist.isCurrentIndex(position);
							if (playingList) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				case 18:
					// Resets the row's saved progress to 0. For the row playing now, playback is
					// stopped first; for other rows the reset needs the cache service, and the
					// rows are redrawn only when a reset happened.
					if (audioService != null && playlist != null) {
						boolean reset = false;
						boolean playingList = playlist.isSameAs(audioService.getPlaylist());
						boolean playingTrack = playingList && playlist.isCurrentIndex(position);
						if (playingTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 6:
					// Parks the item and opens the progress dialog; onPrepareDialog(3) then starts
					// the lookup for pendingTrack.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							pendingTrack = trackItem;
							showDialog(3);
						}
					}
					break;
				case 4:
					// Shares the row's text from buildNowPlaying as plain text through
					// ACTION_SEND, falling back to the station name when that text is empty.
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String sharedText = buildNowPlaying(selectedItem);
								if (sharedText.length() == 0) {
									sharedText = getString(R.string.listening_to,
											StationNames.getName(this, stationId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
				default:
					return super.onContextItemSelected(menuItem);
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Builds the screen: inflates the radio controls into the stub, wires the three buttons, sets
	 * up the list, restores saved dialog and refresh state, works out auto-play and then starts or
	 * waits for the playlist. Ads, volume stream, rotation and theme color follow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77129_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the ID from its own layout; if inflation yields
			// nothing the stub is hidden.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}
		boolean startPlaylist = false;
		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote, under the same keys. A saved pendingTrack marks
		// a lookup that was running when the activity went away.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is requested only on a fresh start that did not come from the
		// notification, so reopening from the notification leaves current playback alone.
		startPlaylist = savedInstanceState == null && !fromNotification;
		autoPlayFirst = startPlaylist;
		// When the manager is idle, an expandable list keeps the refresh action and is loaded with
		// a max age of 0 while track info is showing or loading, one day otherwise; a plain list
		// is built at once from the four resource arrays and shown. When the manager is busy, its
		// broadcast will deliver the list: a fresh start only recomputes expandability, and a
		// running expansion shows the spinner.
		if (!Radio77129_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio77129_track_types,
							R.array.Radio77129_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long staleTime = (showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(staleTime);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Radio77129/radio_playlist_30";
				playlistExpander = playlistExpander
						.addTracks(this, R.array.Radio77129_track_files,
								R.array.Radio77129_track_titles,
								R.array.Radio77129_track_descriptions,
								R.array.Radio77129_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = currentShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio77129_track_types,
								R.array.Radio77129_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio77129_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout controlsAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, controlsAdLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColor to resolve the color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Creates each dialog once per ID, and onPrepareDialog fills it on every show. Dialog 2 is the
	 * track info view, whose OK and cancel both clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog; cancelling it while a lookup runs cancels that lookup, clears
	 * pendingTrack and removes the dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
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
			case 3:
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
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

	/**
	 * The share action is forced to always show with its icon, or removed when shareShown is
	 * false. The refresh action is kept only when refreshNeeded, and a spinner parked in
	 * progressWhenReady starts now that the item exists; otherwise the action is removed and
	 * refreshItem cleared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareShown) {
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
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the content ad again into the controls ad layout after the base class's delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout controlsAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, controlsAdLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any running lookup, then drops the pending item and the service reference.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items change the mode silently but leave handled false, so the base class also
	 * receives them. Repeat items act only with a playlist, and refresh saves the scroll state
	 * before starting an expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				activityEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share prefers the service's now-playing text, unless it equals the no_track
				// string, and adds the uri of a remote current item. Without a service track it
				// builds the text from the playlist's current item. If both give nothing, the
				// station name is used, as with no track and no current index.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlaying(audioItem);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							StationNames.getName(this, stationId));
				}
				Intent share_intent = new Intent(Intent.ACTION_SEND);
				share_intent.setType("text/plain");
				share_intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share_intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves list position and playback index while the activity is still alive, before it may
		// be stopped or killed.
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Runs before every show of a dialog: for 2 it fills the track info view, for 3 it starts the
	 * lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section, meaning heading, divider line and text, is shown with its value or
				// hidden as a whole when the value is null or empty; a missing title shows the
				// track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String displayTitle =
								(trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
						titleText.setText(displayTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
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
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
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
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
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
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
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
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is applied in a posted runnable, after layout, because
							// before layout the view has no content height to scroll into.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, scrollY);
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				// A live stream whose uri isNewHtml accepts starts the live-stream info task;
				// otherwise empty metadata goes straight to showTrackInfo. Other tracks start the
				// asset task or the stream task with a track info callback, and with no pending
				// item the error runnable is posted.
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.type.isLiveStream()) {
						if (isNewHtml(track.uri)) {
							pendingTrack = track;
							Radio77129ResultListener streamInfoCallback = new Radio77129ResultListener(this, track);
							ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamInfoCallback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(track.uri);
						} else {
							showTrackInfo(track, TrackMetadata.empty());
						}
					} else {
						pendingTrack = track;
						Radio77129TrackInfoCallback assetInfoCallback = new Radio77129TrackInfoCallback(this, track);
						if (track.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoCallback);
							infoTask = assetInfoTask;
							try {
								// Asset names are resolved inside the playlist folder when one is
								// set, so folder "music" and uri "a.mp3" open "music/a.mp3". If
								// opening fails, the lookup state is cleared and the track info
								// runnable is posted.
								String assetName = track.uri;
								String assetPath = playlist != null ? playlist.folder : null;
								if (assetPath != null && !"".equals(assetPath)) {
									assetName = assetPath + "/" + assetName;
								}
								AssetFileDescriptor assetFD = getAssets().openFd(assetName);
								assetInfoTask.execute(assetFD);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Radio77129TrackInfoRunnable(this, track));
								}
							}
						} else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfoCallback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(track.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Radio77129ErrorRunnable(this));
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

	/**
	 * Request codes 1 to 3 are the pending types, and a grant calls setRingtoneFor with
	 * pendingIndex and sound type 1, 2 or 4. An empty result array, as when the request is
	 * interrupted, counts as refused. The pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Returning from the stopped state with an expandable list refreshes the ad and lets the
	 * manager's status pick the next step: EXPANDED expands again and SAVED reloads the file with
	 * a one-day max age. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio77129_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long staleTime = 1000 * 60 * 60 * 24;
				loadPlaylist(staleTime);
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
		// Marks the retain callback; onPause clears the mark again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads. The scroll offset is read from the live dialog only while
	 * track info shows; otherwise no offset is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with the START action and player type 3 unless a bind is done or in
	 * flight, then registers the playback, ringtone and playlist manager receivers, each only when
	 * not already registered. onStop nulls each receiver, so the next onStart registers fresh
	 * ones. It ends by syncing the playback UI.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio77129.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio77129.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio77129.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache sync, unbinds and unregisters the receivers. The time label is set visible after the
	 * blinker stops so it is not left hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean playlistManagerChanging = Radio77129_PlaylistManager.isSavingOrExpanding(this);
			if (!playlistManagerChanging) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		// progressRunnable may be posted on either the time label or the seek bar, so both are
		// cleared before the view caches are dropped.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 means none and leaves the controls' background alone; the theme color,
	 * possibly -1, then goes to applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColor(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ticks the time label, and the seek bar when found, once a second while the service plays. It
	 * reposts itself on the seek bar if one exists and otherwise on the time label, and stops
	 * reposting as soon as the service is not playing. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						String timeText = TimeFormatter.format(trackPosition);
						setTimeText(timeText);
					} else {
						String timeText = "0:00";
						seekBar.setProgress(trackPosition);
						setTimeText(timeText);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						String timeText = TimeFormatter.format(trackPosition);
						setTimeText(timeText);
					} else {
						String timeText = "0:00";
						setTimeText(timeText);
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible, so a paused track blinks. It
	 * starts on pause, and the Preparing, Playing and Stopped broadcasts and onStop stop it and
	 * set the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connect the service comes from the binder's serviceRef, the screen is synced, and a
	 * paused track of this list starts blinking. With an activity playlist the two lists are
	 * reconciled: a non-empty service list that is the same list replaces the activity's object,
	 * so both share one index and state, while an empty or missing service list is given the
	 * activity's list.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder activityBinder = (ServiceBinder) binder;
			audioService = (AudioService) activityBinder.serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					boolean samePlaylist = playlist.isSameAs(audioPlaylist);
					if (samePlaylist) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Pending auto-play from the launch intent or a fresh start runs here once the
				// service is reachable and is stopped, or paused on a different list, then both
				// requests are cleared.
				boolean idle = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (idle) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		// Only the bound flag is reset; the service reference is kept.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it selects audio_cache.dat as the cache's current file and queues a merge of this
	 * activity's own cache file into it; on disconnect it clears the bound flag and cacheRequest.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder activityBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) activityBinder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77129_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Walks the playlist on a background thread to bring cache records in line with files on disk
	 * and with playback, returning whether anything changed. The activity field is read without a
	 * null check, so it must be set before execute. Each loop checks isCancelled between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio77129 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean save = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifiOrEthernet = NetworkState.isWifi();
				boolean anyNetwork = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							// A record's file counts as present only when NetworkState.isWifi()
							// reported true, the record names a file and that file exists. A
							// flagged record without it is unflagged, and an unflagged DOWNLOADED
							// record is flagged if present and reset to NONE if not.
							if (activity.audioCacheService.isRegistered(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								boolean cachedFileExists = false;
								if (cacheItem.flagged) {
									cachedFileExists =
											wifiOrEthernet &&
													activity.audioCacheService != null &&
													cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (!cachedFileExists) {
										activity.audioCacheService.setFlagged(audioUri, false);
										save = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										cachedFileExists =
												wifiOrEthernet &&
														activity.audioCacheService != null &&
														cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
										if (cachedFileExists) {
											activity.audioCacheService.setFlagged(audioUri, true);
										} else {
											activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
										}
										save = true;
									}
								}

								// A QUEUED record is queued again when isDownloadAllowed reported
								// true, unless the item is a live stream or not downloadable. A
								// PLAYING or STREAMING record that is not the current item of the
								// list in the service becomes STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (anyNetwork && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											activity.audioCacheService.queueDownload(audioItem.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!(playingThisList && isCurrentItem)) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
										save = true;
									}
								}
							}

							// The current item's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the record is
							// left and the loop moves on.
							if (playingThisList && isCurrentItem) {
								CacheItem.CacheState cacheState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								activity.audioCacheService.setStatus(audioUri, cacheState);
								save = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run.
					save = false;
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); ++index) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							if (activity.audioCacheService.isRegistered(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
								boolean cachedFileExists = false;
								if (cacheItem.flagged) {
									cachedFileExists =
											wifiOrEthernet &&
													activity.audioCacheService != null &&
													cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
													(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (!cachedFileExists) {
										save = true;
										activity.audioCacheService.setFlagged(audioUri, false);
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										cachedFileExists =
												wifiOrEthernet &&
														activity.audioCacheService != null &&
														cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
														(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
										if (cachedFileExists) {
											activity.audioCacheService.setFlagged(audioUri, true);
										} else {
											activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
										}
										save = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return save;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the rows only for a finished run that reported a change.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed) {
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
		}
	}

	/**
	 * Ignores every broadcast while the service holds another list. Each state change ends with a
	 * redraw of the rows so their play state follows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must name an AudioService.PlaybackState constant, since valueOf
				// throws for any other name.
				String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				int playerType = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing shows the title and pause button, stops blinking and resets the
					// position to "0:00"; Playing syncs, which restarts the progress ticks; Paused
					// shows play and blinks; Stopped resets position and controls and clears the
					// title unless it already shows no_track.
					case Preparing:
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updateControls(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						syncPlaybackUi();
						updateControls(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateControls(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0; it updates the seek bar when one was found and
				// the time label either way.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				} else {
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track string. A non-empty text while stopped clears
				// the title unless the title shows no_track: stopped with the old track name
				// shown, a new text arrives and the title becomes empty.
				String title = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				// A playback error replaces the title with its message when one is given.
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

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
	 * Takes the playlist the manager publishes after loading or expanding and makes it the
	 * activity's list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service held this list, or none, is decided before the playlist
				// field is replaced, since afterwards the comparison would use the new list. The
				// loaded list gets repeat OFF and the current shuffle mode, goes to
				// applyLoadedPlaylist, is shown (which may run pending auto-play), is saved back,
				// and is handed to the service when it held this list. A paused track of this list
				// starts blinking.
				boolean playingManagedList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist managedList = Radio77129_PlaylistManager.getCurrentPlaylist();
				if (managedList != null) {
					playlist = managedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playingManagedList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is expanded from the resource arrays.
				expandPlaylist();
			} else if ("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as loading except nothing is saved, since the expand request already asked
				// the manager to save, and the spinner stops whether or not a list came back.
				boolean playingManagedList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist managedList = Radio77129_PlaylistManager.getCurrentPlaylist();
				if (managedList != null) {
					playlist = managedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshList();
					if (playingManagedList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.gardario.Music70s.radio.Radio77129.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner; the status extra must name a
				// PlaylistStatus constant for valueOf.
				String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
}
