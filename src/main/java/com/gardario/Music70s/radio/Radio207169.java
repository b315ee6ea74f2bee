/*
 * An Android screen that lists a radio playlist, drives a bound audio playback service through
 * intents, and mirrors that service's state in play, pause and stop buttons, a track title, an
 * elapsed time view and the list rows. The playlist is either built directly from resource arrays
 * or loaded, expanded and saved by a playlist manager service that replies with local broadcasts.
 * onStart binds the player and registers the broadcast receivers, and onStop undoes both. Most UI
 * updates pass first through isPlaybackActive, which compares the screen's playlist with the
 * service's. Context menu actions show track info in dialogs 2 and 3 through background metadata
 * tasks, set a track as a system sound after permission steps, share it, or pass cache operations
 * to the cache service.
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
 * Handles clicks on its own player buttons, and receives row clicks and context menu creation from
 * PlaylistAdapter, which gets this activity as its listener in refreshPlaylistView.
 */
public class Radio207169 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();
	/**
	 * Background colour taken from the toolbar swatch and painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even while the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection while the cache service is connected, and cleared on disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference.
	 */
	private Radio207169.CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Together with the next five fields, the content of dialog 2; fillTrackInfo writes them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
	 * section whose text is empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for dialog 3; a non-null value is saved as
	 * "GettingTrackInfo", and on restore it makes onCreate treat the track info as still in
	 * progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Fetch task currently running for dialog 3; cancelling the progress dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI of the last live stream whose metadata lookup came back null or as the shared empty
	 * value. It is written from the task listener and read on the UI thread, and onPrepareDialog
	 * skips querying that URI again.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch not opened from a notification; it asks for track 0 to play
	 * once the service and playlist are both available, and is cleared when consumed.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a non-configuration instance, and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Marks a refresh spinner that must start once the refresh menu item exists;
	 * onSaveInstanceState keeps it so the spinner survives recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel set it back to false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest mediaInfo;
	private SeekBar progressSeekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Index passed to StationNames.getName for share text when no track text can be built; -1
	 * means onCreate still has to pick the default.
	 */
	int fallbackNameRes = -1;
	/**
	 * This field and the next form one pending sound request, with -1 meaning none. Every dialog
	 * callback, permission result and completed request resets both, so a stale track index is
	 * never reused.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for the controls; applyToolbarColors overwrites it from the theme or from the
	 * swatch colour.
	 */
	private int themeColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set by onServiceConnected, and bindingPending is set as soon as bindService
	 * is called. Together they keep onStart and playTrack from binding twice, and onStop unbinds
	 * when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * These flags decide which context menu entries appear and which selections are acted on; with
	 * the values here only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Which visibility the blinker applies next; it flips on every tick.
	 */
	private boolean textBlinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread even when the poster is
	 * a task callback.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
	 * state; -1 means no request.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Links the screen to the playback service and, once connected, reconciles the two playlists
	 * and replays any autoplay request that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; get() can return null, which the null
			// checks below allow for.
			Radio207169.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Radio207169.this.serviceBound = true;
			// Refreshes title, time and buttons now; it does nothing unless the playlists match.
			Radio207169.this.updatePlaybackUi();
			// onStop stops the blinker, so it is restarted here when the service is paused on this
			// playlist.
			if(Radio207169.this.audioService != null
				&& Radio207169.this.isPlaybackActive()
				&& Radio207169.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio207169.this.startBlinking();
			}

			// When the service already holds a non-empty playlist that isSameAs this one, the
			// service's instance is adopted so both sides share one object with its current index
			// and state. A different non-empty playlist is left alone, and an empty or missing one
			// is replaced by this screen's playlist.
			if(Radio207169.this.playlist != null && Radio207169.this.audioService != null) {
				Playlist servicePlaylist = Radio207169.this.audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Radio207169.this.playlist.isSameAs(servicePlaylist)) {
						Radio207169.this.playlist = servicePlaylist;
						Radio207169.this.audioService.playerType = 3;
						Radio207169.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Radio207169.this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service had no usable playlist, so it receives this screen's list
					// without autoplay.
					Radio207169.this.audioService.setPlaylist(Radio207169.this.playlist);
					Radio207169.this.audioService.playerType = 3;
					Radio207169.this.audioService.setAutoPlay(false);
				}

				// A track named in the launch intent wins over the default play-from-start. Both
				// requests are cleared so a later reconnect does not start playback again. As in
				// refreshList, playback starts only when the service is stopped, or is paused on
				// another playlist.
				boolean samePlaylist = Radio207169.this.playlist.isSameAs(Radio207169.this.audioService.getPlaylist());
				boolean canAutoPlay = Radio207169.this.audioService.isStopped() || Radio207169.this.audioService.isPaused() && !samePlaylist;
				if(Radio207169.this.autoPlayTrack >= 0) {
					if(canAutoPlay) {
						Radio207169.this.playTrack(Radio207169.this.autoPlayTrack);
					}
					Radio207169.this.autoPlayTrack = -1;
					Radio207169.this.autoPlayPending = false;
					return;
				}

				// Reached only when no launch track was requested; track 0 is played under the
				// same service-state rule as the launch track.
				if(Radio207169.this.autoPlayPending) {
					if(canAutoPlay) {
						Radio207169.this.playTrack(0);
					}
					Radio207169.this.autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value and bindingPending is
			// left as it is, so onStop is what resets the binding state.
			Radio207169.this.serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service; on connect it selects the shared cache file and queues a
	 * merge of this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Radio207169.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Radio207169.this.cacheBound = true;
			Radio207169.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio207169.this.audioCacheService.queueMerge("Radio207169_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// mediaInfo is dropped with the connection.
			Radio207169.this.cacheBound = false;
			Radio207169.this.mediaInfo = null;
		}
	};
	// Toggles the elapsed time view on and off while playback is paused.
	private Blinker blinkRunnable = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Until the time view has been found there is nothing to blink.
			if(Radio207169.this.timeCurrentView != null) {
				TextView view;
				int visibility;
				// Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the view's
				// space, so the controls row does not shift while blinking.
				if(Radio207169.this.textBlinkVisible) {
					view = Radio207169.this.timeCurrentView;
					visibility = 0;
				} else {
					view = Radio207169.this.timeCurrentView;
					visibility = 4;
				}

				view.setVisibility(visibility);
				Radio207169.this.textBlinkVisible = !Radio207169.this.textBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second. It reposts itself only while isPlaying is true, so
	 * a pause or stop ends the loop, and onStop removes it from both views that may host it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// With no service there is nothing to show, and the loop ends.
			if(Radio207169.this.audioService != null) {
				if(Radio207169.this.progressSeekBar != null) {
					int position = Radio207169.this.audioService.getPosition();
					// A position of -1 is shown as "0:00"; otherwise TimeFormatter turns the
					// position into the elapsed text.
					if(position != -1) {
						Radio207169.this.progressSeekBar.setProgress(position);
						Radio207169.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio207169.this.progressSeekBar.setProgress(position);
						Radio207169.this.setTimeText("0:00");
					}

					// The seek bar hosts the loop when it exists; otherwise the time view does,
					// matching the two views onStop clears callbacks from.
					if(Radio207169.this.audioService.isPlaying()) {
						Radio207169.this.progressSeekBar.postDelayed(Radio207169.this.progressRunnable, 1000L);
					}
					return;
				}

				// Same update without a seek bar: only the elapsed text changes.
				int position = Radio207169.this.audioService.getPosition();
				if(position != -1) {
					Radio207169.this.setTimeText(TimeFormatter.format(position));
				} else {
					Radio207169.this.setTimeText("0:00");
				}

				if(Radio207169.this.audioService.isPlaying()) {
					Radio207169.this.timeCurrentView.postDelayed(Radio207169.this.progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text. Title "Song", album "Live", artist "Band" and no year give "Song
	 * (Live, Band)"; with only a year Y the result is "Song (Y)". Remote items append the URL
	 * after a space. With no title the URL alone is used, and with neither an empty string is
	 * returned.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if(item != null) {
			// Only a non-empty title gets the parenthesised details; otherwise the URI alone is
			// used.
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum;
				if(album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}

				boolean hasArtist;
				if(artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}

				boolean hasYear;
				if(year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}

				// Parentheses are added only when at least one detail exists, so a bare title
				// stays bare.
				if(hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if(hasAlbum) {
						details = details + album;
						if(hasArtist) {
							details = details + ", " + artist;
						}

						if(hasYear) {
							details = new StringBuilder().append(details).append(", ").append(year).toString();
						}
					} else if(!hasArtist) {
						if(hasYear) {
							details = new StringBuilder().append(details).append(year).toString();
						}
					} else {
						details = details + artist;
						if(hasYear) {
							details = new StringBuilder().append(details).append(", ").append(year).toString();
						}
					}

					// Artist only, with a year: "Song (Band, 1975)".
					title = details + ")";
				}

				// Remote items add the URI after a space, for example "Song (Band) " followed by
				// the stream URL.
				if(item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String url = item.uri;
				if(url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Any non-empty text is wrapped in the listening_to string; an empty result lets callers
		// substitute the station name.
		return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
	}

	/**
	 * Final step before a track becomes a system sound. The request code doubles as the context
	 * menu group and the permission request code: 1 ringtone, 2 notification, 3 alarm. The pair is
	 * stored first so that the dialog callbacks and onRequestPermissionsResult can finish or clear
	 * it.
	 */
	private void requestAndSetSound(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		// A result other than PERMISSION_GRANTED means storage access has not been granted
		// yet.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the confirm dialog explains the
			// storage request before asking.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						// Any button other than BUTTON_POSITIVE, like a cancel,
						// clears the pending request.
						case DialogInterface.BUTTON_POSITIVE:
							// The stored code is used, so onRequestPermissionsResult can map the
							// answer back to a sound type.
							ActivityCompat.requestPermissions(Radio207169.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio207169.this.permissionRequestCode);
							return;
						default:
							Radio207169.this.permissionRequestCode = -1;
							Radio207169.this.permissionTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio207169.this.permissionRequestCode = -1;
						Radio207169.this.permissionTrackIndex = -1;
					}
				});
				return;
			}

			// Asked directly; the answer arrives in onRequestPermissionsResult under the same
			// code, which then reads permissionTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Permission is already held: the sound is set at once, and codes other than 1 to 3 do
		// nothing.
		switch(requestCode) {
		case 1:
			this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
	 * milliseconds. Success or failure comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio207169.PlaylistManager.action.LOAD", (Uri)null, this, Radio207169_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio207169_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	// Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo() { }
	void refreshTrackInfoViews() { }
	void prepareTrackInfoDialog() { }

	/**
	 * Called by metadata task listeners and by the asset error path. It clears the fetch state,
	 * then on the UI thread swaps the progress dialog for dialog 2. fillTrackInfo has to run
	 * before showDialog(2) because onPrepareDialog reads the fields it writes.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.metadataTask = null;
		this.pendingTrackItem = null;
		// handler is final and set at construction, so this check always passes.
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing rather than dismissing dialog 3 makes the next info request build a
					// fresh progress dialog.
					Radio207169.this.removeDialog(3);
					Radio207169.this.fillTrackInfo(item, metadata);
					Radio207169.this.trackInfoScrollY = 0;
					Radio207169.this.showingTrackInfo = true;
					Radio207169.this.showDialog(2);
					Radio207169.this.isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * The local and service playlists can be separate objects, so both receive the mode. It is
	 * then stored under PLAYLIST_MODE, which getPlaylistMode reads before anything else, and an
	 * empty or null message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		// The service may not hold a playlist yet, in which case only the local one and the
		// preference change.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = this.getStatePreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter while the local playlist gets the field. The
	 * choice is stored under REPEAT_MODE, and a toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = this.getStatePreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Fills the dialog 2 fields from a track and optional stream metadata. Artist, album and year
	 * are always reset to empty, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// The identity check against TrackMetadata.empty() treats the shared empty instance as no
		// metadata at all.
		if(metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is placed two line breaks under the item title, giving
			// "Station", a blank line, then "Song".
			this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Five lines: online or offline (any non-zero status counts as online), current and
			// unique listeners, peak, maximum and bitrate.
			shoutcastText = new StringBuilder()
				.append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
				.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
				.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
				.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}

		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument; back
	 * or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the pause button only while the service plays this screen's playlist; in every other
	 * case the play button is shown. Both views are looked up lazily because the controls come
	 * from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if(playing && this.isPlaybackActive()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path exists.
	 */
	private boolean isCachedFile(String filename) {
		return this.audioCacheService != null && filename != null && filename.length() > 0 && (new File(this.audioCacheService.getFilePath(filename))).exists();
	}

	/**
	 * A null URL counts as not different, which sends it to the empty-info path.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings page for this package under
	 * request code 50. onActivityResult then rechecks and continues with the storage step; any
	 * other answer clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
					Radio207169.this.startActivityForResult(intent, 50);
					return;
				default:
					Radio207169.this.permissionRequestCode = -1;
					Radio207169.this.permissionTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio207169.this.permissionRequestCode = -1;
				Radio207169.this.permissionTrackIndex = -1;
			}
		});
	}

	// Aligns the player's playlist with a freshly loaded one, keeping the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs after a load or expand has replaced this.playlist; with no service or no new list
		// nothing happens.
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list no longer matches this screen's, it must be the same
				// playlist as the new list or it is left untouched; in that case the current track
				// is carried over into the new list.
				if(!servicePlaylist.matches(this.playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is trusted when the item at that index is still the
					// player's current item. Otherwise the item is looked up in the new list,
					// first as an item and then by URI; a track reordered to position 5 gives
					// setCurrentIndex(5).
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own current index
					// as it is.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the player's state so that rows and buttons show the
				// track as playing or paused.
				newPlaylist.playbackState = this.audioService.getState();
			}

			// Reached when the service has no playlist too, which hands it the new list directly.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so rapid mode changes replace the visible message instead of queueing
	 * several.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Tints the play, pause and stop icons and the title and time text. A colour of -1 asks for
	 * the toolbar theme's primary colour; if that theme attribute is missing, themeColor keeps its
	 * previous value.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(themeRes != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
				this.themeColor = color;
			}
		} else {
			this.themeColor = color;
		}

		// The accent colour falls back to themeColor when the toolbar theme cannot be resolved.
		this.secondaryColor = this.themeColor;
		int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(themeRes != 0) {
			this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.themeColor);
		}

		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(this.themeColor);
		}

		TextView timeView = (TextView)this.findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(this.themeColor);
		}

		ImageView stopView = (ImageView)this.findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for ringtones only, that the device has telephony. It then
	 * hands the item, its folder and the sound type to SetRingtoneService, and every failed check
	 * shows its own long toast.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if(isExternalStorageMounted()) {
			if(this.playlist != null) {
				AudioItem item;
				if(this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed without telephony; only ringtones
					// are refused.
					if(!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up lazily because the controls are inflated from a stub and onStop may
	 * run before it is found.
	 */
	private void setTimeText(String text) {
		if(this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the index before the service is touched so that the handed-over playlist already points
	 * at the track. Nothing is sent when the adapter cannot supply the row or the service is not
	 * connected.
	 */
	private void playTrack(int trackIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		// The adapter lookup checks that the row exists before the service is asked to play it.
		if((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
			// text, since it sets the title only when this reference is null.
			this.trackTitleView = null;
			// The service is started and also bound with the same intent, so it keeps running
			// after unbinding; when not yet bound, the UI refresh waits for onServiceConnected.
			if(!this.serviceBound) {
				this.bindingPending = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updatePlaybackUi();
		}
	}

	/**
	 * statusText is updated even when the view is missing, so a saved state still restores the
	 * title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps RingtoneManager types 1, 2 and 4 to display names; any other value, 3 included, throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch(soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case 3:
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
		}

		return name;
	}

	/**
	 * Yields "radio_event" after lowercasing the prefix.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Puts a named playlist without tracks in the manager's static slot, then sends EXPAND with
	 * the resource arrays that describe the tracks. The manager is asked to save after expanding,
	 * and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio207169.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio207169_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio207169/radio_playlist_68";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// Shuffle keeps the stored choice while repeat is reset to OFF, matching
		// getDefaultRepeatMode.
		builder.shuffleMode = this.getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio207169_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio207169_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio207169_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio207169_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio207169_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio207169_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, with this activity as its click and menu listener; later
	 * calls swap the playlist in. It then restores the scroll position and consumes autoplay
	 * requests.
	 */
	private void refreshPlaylistView() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio207169));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		// Without a connected service the requests stay set, and onServiceConnected consumes them
		// later.
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or is paused on another
				// playlist, so a track already playing from this playlist is not restarted. Either
				// way the request is consumed.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				// With neither request there is nothing to play.
				if(!this.autoPlayPending) {
					return;
				}

				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}

			// Cleared after a launch-track request as well, so play-from-start never follows a
			// specific track request.
			this.autoPlayPending = false;
		}
	}

	/**
	 * A named preference file shared by these mode settings, separate from the per-activity file
	 * used for the list position.
	 */
	private SharedPreferences getStatePreferences() {
		return this.getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins. Without one, the mode comes from the local playlist, then the service,
	 * then SEQUENTIAL, and valueOf throws if the stored text names no mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = this.getStatePreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if(shuffleMode == null) {
			if(this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scrolls back to the row index stored by saveListPosition, defaulting to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row along with the playlist's state name and current index in
	 * the per-activity preferences; commit writes them synchronously.
	 */
	private void saveListPosition() {
		if(this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as in an empty or fully scrolled list, so row 0 is
			// stored instead.
			if(firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The view is forced visible so that stopping mid-blink never leaves the time hidden.
	 */
	private void stopBlinking() {
		if(this.blinkRunnable != null && this.timeCurrentView != null) {
			this.blinkRunnable.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The gate for most UI updates: true only when the service is connected and its playlist
	 * isSameAs this screen's, so state from another screen's playlist is ignored.
	 */
	private boolean isPlaybackActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 the permission is granted at install time, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Clears the seek bar and time text when the player stops.
	 */
	private void resetProgress() {
		if(this.progressSeekBar == null) {
			this.progressSeekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.progressSeekBar != null) {
			this.progressSeekBar.setProgress(0);
		}

		this.setTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Compares with the literal "mounted", the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu is not built yet, the request is recorded in refreshSpinning and
	 * onCreateOptionsMenu replays it; once the item expands, the flag is false again.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		this.refreshSpinning = pending;
	}

	/**
	 * Also clears any pending request, so a spinner asked for before the menu existed will not
	 * start later.
	 */
	private void stopRefreshSpinner() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshSpinning = false;
	}

	private void startBlinking() {
		if(this.blinkRunnable != null) {
			this.blinkRunnable.start();
		}
	}

	/**
	 * Refreshes title, time, progress loop and buttons, but only while this playlist is the
	 * service's.
	 */
	private void updatePlaybackUi() {
		if(this.audioService != null && this.isPlaybackActive()) {
			if(this.audioService.hasTrack()) {
				// The title is written only after the cached view was cleared by playTrack or
				// onStop, so per-track text updates come from the broadcast receiver instead.
				if(this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getPosition();
				this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Starts the once-a-second progress loop while audio is playing.
				if(this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The playlist is passed through the manager's static slot, so that slot must be set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio207169.PlaylistManager.action.SAVE", (Uri)null, this, Radio207169_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio207169_playlist.json");
		Radio207169_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
		if(trackIndex < 0) {
			return;
		}

		this.playTrack(trackIndex);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Info is offered only when the row has an item; otherwise the generic header is
				// shown.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone entries also need telephony, matching the check in setAsSound.
			if(this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio207169_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
					this.requestAndSetSound(this.permissionRequestCode, this.permissionTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}

		// Other request codes go straight to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// With the service on another playlist, previous only moves this list's current
				// index and redraws the rows.
				if(this.isPlaybackActive()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlaybackActive()) {
					this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
				// getPlaylistMode resolves.
				if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// it reads as OFF, so the first tap sets ONE_TRACK on the service only.
				Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the superclass handles it.
		if(itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if(groupId != 6) {
			switch(groupId) {
			case 1:
				// Each sound group acts only while its flag allows it. Without write-settings
				// permission it asks for that first, and otherwise it goes straight to the storage
				// permission step.
				if(this.ringtoneAllowed) {
					if(this.canWriteSettings()) {
						this.requestAndSetSound(1, itemId);
					} else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if(this.notificationAllowed) {
					if(this.canWriteSettings()) {
						this.requestAndSetSound(2, itemId);
					} else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if(this.alarmAllowed) {
					if(this.canWriteSettings()) {
						this.requestAndSetSound(3, itemId);
					} else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if(this.shareAllowed) {
					Intent shareIntent = null;
					if(this.playlist != null) {
						AudioItem track = this.playlist.getItem(itemId);
						if(track != null) {
							String text = this.buildListeningText(track);
							// An empty track text falls back to "listening to" with the station
							// name.
							String shareText = text.length() == 0
								? this.getString(R.string.listening_to, StationNames.getName(this, this.fallbackNameRes)) : text;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Download the track, then play it when the download completes.
				if(this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets its own request code, so the play and load
						// intents do not replace each other in the system's PendingIntent cache.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = track.title;
						// The play intent carries the track, player type, playlist id, manager
						// prefix, optional title and a PendingIntent for a playlist load, so it
						// can be fired after this screen has gone.
						Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", (Uri)null, this, AudioService.class);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio207169_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
						}

						Intent loadIntent = Radio207169_PlaylistManager.createLoadIntent(this, "Radio207169_playlist.json");
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// intent starts it with autoplay on.
							if(this.audioCacheService != null) {
								this.audioCacheService.download(track.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
								this.startService(downloadIntent);
							}

							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					// Same download as group 11 but without autoplay, for downloadable tracks that
					// are not live streams.
					if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if(this.audioCacheService == null) {
							Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						} else {
							this.audioCacheService.queueDownload(track.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one the selection does nothing.
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if(track != null) {
						this.audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the selected track.
			case 14:
			case 15:
				this.playTrack(itemId);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause, like stop below, acts only when the selected track is the service's
				// current track on this playlist.
				if(this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				// Rewind the track to the beginning.
				if(this.audioService != null && this.playlist != null) {
					boolean changed = false;
					// For the current track, playback stops and its saved progress goes back to 0;
					// for other tracks only the saved progress is reset, which needs the cache
					// service.
					if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						}

						changed = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}

					// Rows are redrawn only when something changed.
					if(changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					AudioItem track = this.playlist.getItem(itemId);
					if(track != null) {
						if(this.audioCacheService == null) {
							Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", track.uri);
							this.startService(deleteIntent);
						} else {
							this.audioCacheService.deleteCached(track.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else if(this.playlist != null) {
			// Stores the track and shows progress dialog 3, whose onPrepareDialog starts the
			// metadata fetch.
			AudioItem track = this.playlist.getItem(itemId);
			if(track != null) {
				this.pendingTrackItem = track;
				this.showDialog(3);
			}
		}

		// Handled groups return true even when a precondition made them do nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio207169_activity_title);
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden.
			if(controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if(this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}

		if(this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Picks the default station name index once; a later value is kept.
		if(this.fallbackNameRes == -1) {
			this.fallbackNameRes = StationNames.getDefaultIndex(this);
		}

		boolean restoringTrackInfo;
		if(savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was cut short, so the track info counts as being
			// restored.
			if(this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once rather than waiting for a broadcast.
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		boolean fromNotification;
		if(intent != null) {
			// The launch track is read only on a fresh start, so recreation after rotation does
			// not replay it.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// Opening from a notification, or recreation, never starts playback by itself.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the playlist.
		if(!Radio207169_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio207169_track_types, R.array.Radio207169_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// Normally passes 86400000 ms, that is 24 hours, as the age limit; 0 is passed
				// while track info is shown or being restored.
				this.loadPlaylistIfStale(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built in place from the four resource arrays and
				// shown without waiting for the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio207169/radio_playlist_68";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio207169_track_files, R.array.Radio207169_track_titles, R.array.Radio207169_track_descriptions, R.array.Radio207169_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			// On a fresh start during a busy manager, the expandable flags are still computed so
			// the refresh item appears.
			if(savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio207169_track_types, R.array.Radio207169_track_files);
			}

			// An expand already in progress gets its spinner back.
			if(Radio207169_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}

		// The hardware volume keys control playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// The rotation at creation time is stored in lastRotation.
		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take its colours from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2:
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Radio207169.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio207169.this.showingTrackInfo = false;
					}
				}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress cancels the running task and removes the dialog, so no
			// result arrives later.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if(Radio207169.this.metadataTask != null) {
						Radio207169.this.metadataTask.cancel(true);
						Radio207169.this.metadataTask = null;
						Radio207169.this.pendingTrackItem = null;
						Radio207169.this.removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if(this.shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshSpinning) {
				this.startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if(this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the expand replaces the playlist.
			this.saveListPosition();
			this.expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// The repeat items need a playlist; without one they fall through to the superclass.
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String text = "";
			// While the service has a track, the text is its now-playing text unless that reads
			// no_track. A remote item's URI is appended outside the listening_to wrapper, giving
			// for example listening_to("Song") followed by a space and the URL.
			if(this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, title);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if(currentItem != null && currentItem.isRemote()) {
					if(text.length() > 0) {
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				// Without a service track, the text is built from this playlist's current item.
				text = this.buildListeningText(this.playlist.getCurrentItem());
			}

			// When no text could be built, the station name fills in.
			String shareText = text.length() == 0
				? this.getString(R.string.listening_to, StationNames.getName(this, this.fallbackNameRes)) : text;
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
			handled = false;
			break;
		// The stop item sends the stop action and is always reported as handled.
		case R.id.stop:
			if(this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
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
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Nothing is filled while the dialog is not meant to be showing or its view was never
			// built.
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					// An empty title is shown as track_has_no_title.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
						: this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, divider and text together, or hides all
				// three when the text is empty.
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable because the ScrollView
						// has no content height until layout.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio207169.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if(id == 3) {
			// A live stream is queried as a stream unless its URL matches lastBadHtml; assets are
			// read from the app's assets; any other item uses StreamInfoTask. Each path stores its
			// task in metadataTask so it can be cancelled.
			final AudioItem item = this.pendingTrackItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// A stream whose URL equals lastBadHtml is not queried again and shows empty
					// info.
					if(this.isDifferentFromLastBad(item.uri)) {
						this.pendingTrackItem = item;
						TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(TrackMetadata metadata) {
								// A failed lookup records the URL so the next request for it skips
								// the network.
								if(metadata == null || metadata == TrackMetadata.empty()) {
									Radio207169.this.lastBadHtml = item.uri;
								}
								Radio207169.this.showTrackInfo(item, metadata);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
						this.metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}

					this.showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				this.pendingTrackItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfo(TrackMetadata metadata) {
						Radio207169.this.showTrackInfo(item, metadata);
					}
				};
				// Assets are opened relative to the playlist folder: folder "music" and uri
				// "a.mp3" give "music/a.mp3", and an empty folder uses the uri alone.
				if(item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					this.metadataTask = assetTask;
					try {
						String url = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch(IOException e) {
						// On an open failure the fetch state is cleared and empty info is shown
						// through the handler.
						e.printStackTrace();
						this.metadataTask = null;
						this.pendingTrackItem = null;
						if(this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Radio207169.this.showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}

				StreamInfoTask streamTask = new StreamInfoTask(listener);
				this.metadataTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}

			// With no pending item the progress dialog is removed in a posted runnable, so the
			// removal happens after this prepare call returns.
			if(this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio207169.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			// An empty result array counts as a denial. The pending
			// request is cleared in every case.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared here for every request code.
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio207169_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(86400000L);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The stored player type is read each time the screen starts.
		this.streamType = PodcastPreferences.getPlayerType(this);
		// Binding is started only when neither connected nor already pending; BIND_AUTO_CREATE
		// creates the service if needed.
		if(!this.serviceBound && !this.bindingPending) {
			this.bindingPending = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", (Uri)null, this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only while their fields are null; onStop unregisters them and
		// nulls the fields, so each start registers them again.
		if(this.audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}

		// Does nothing until the service connects, at which point onServiceConnected refreshes
		// again.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Radio207169_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinding also covers a bind still pending, so a connection made after onStop is not
		// leaked.
		if(this.serviceBound || this.bindingPending) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindingPending = false;
		}

		if(this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if(this.blinkRunnable != null) {
			this.blinkRunnable.stop();
			if(this.timeCurrentView != null) {
				this.timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// The progress loop may be posted on either view, so both are cleared.
		if(this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressRunnable);
		}

		if(this.progressSeekBar != null) {
			this.progressSeekBar.removeCallbacks(this.progressRunnable);
		}

		this.trackTitleView = null;
		this.progressSeekBar = null;
		// Hides the spinner and clears any pending request.
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if(backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded list replaces this.playlist, is
	 * synced with the service and redrawn; a list that could not be loaded is rebuilt by expanding
	 * from resources. An ERROR broadcast with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if(loaded) {
				// Decided before this.playlist is replaced. The service keeps a different non-null
				// playlist of its own, while one with no playlist receives the new list.
				if(Radio207169.this.audioService == null
					|| Radio207169.this.audioService.getPlaylist() != null && !Radio207169.this.audioService.getPlaylist().isSameAs(Radio207169.this.playlist)) {
					updateService = false;
				}

				// Repeat returns to OFF and shuffle comes from the stored preference on every
				// load.
				Playlist.RepeatMode repeatMode = Radio207169.getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio207169.this.getPlaylistMode();
				Playlist loadedPlaylist = Radio207169_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					Radio207169.this.playlist = loadedPlaylist;
					Radio207169.this.playlist.repeatMode = repeatMode;
					Radio207169.this.playlist.shuffleMode = shuffleMode;
					// Syncing carries the current track into the new list before the view and
					// service see it.
					Radio207169.this.syncServicePlaylist(Radio207169.this.playlist);
					Radio207169.this.refreshPlaylistView();
					// Saved after loading so that onRestart finds a SAVED status.
					Radio207169.this.savePlaylist();
					if(updateService) {
						Radio207169.this.audioService.setPlaylist(Radio207169.this.playlist);
						Radio207169.this.audioService.playerType = 3;
					}

					// A load can happen while playback is paused, so the blinker is restarted if
					// needed.
					Radio207169.this.updatePlaybackUi();
					if(Radio207169.this.audioService != null && Radio207169.this.isPlaybackActive()
						&& Radio207169.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio207169.this.startBlinking();
					}
				}
				return;
			}

			if("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio207169.this.expandPlaylist();
				return;
			}

			// Same as a load but without saving, since the expand request already asked the
			// manager to save.
			if("com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(Radio207169.this.audioService == null
					|| Radio207169.this.audioService.getPlaylist() != null && !Radio207169.this.audioService.getPlaylist().isSameAs(Radio207169.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Radio207169.getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio207169.this.getPlaylistMode();
				Playlist expandedPlaylist = Radio207169_PlaylistManager.getLoadedPlaylist();
				if(expandedPlaylist != null) {
					Radio207169.this.playlist = expandedPlaylist;
					Radio207169.this.playlist.repeatMode = repeatMode;
					Radio207169.this.playlist.shuffleMode = shuffleMode;
					Radio207169.this.syncServicePlaylist(Radio207169.this.playlist);
					Radio207169.this.refreshPlaylistView();
					if(updateService) {
						Radio207169.this.audioService.setPlaylist(Radio207169.this.playlist);
						Radio207169.this.audioService.playerType = 3;
					}
				}

				// The spinner stops even when no expanded playlist was handed over.
				Radio207169.this.stopRefreshSpinner();
				return;
			}

			if(!"com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.gardario.Music70s.radio.Radio207169.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
					case ERROR_EXPANDING:
						Radio207169.this.stopRefreshSpinner();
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

	/**
	 * Turns playback service broadcasts into UI updates. Every broadcast is ignored unless the
	 * service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Radio207169.this.isPlaybackActive()) {
				return;
			}

			// Preparing and Stopped reset the time display, Playing refreshes it and Paused starts
			// the blinker. The rows are then redrawn so their state indicators follow the player.
			if("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if(Radio207169.this.audioService != null) {
						Radio207169.this.setTrackTitle(Radio207169.this.audioService.getNowPlayingText());
					}

					Radio207169.this.updatePlayPauseButtons(true);
					Radio207169.this.stopBlinking();
					if(Radio207169.this.progressSeekBar != null) {
						Radio207169.this.progressSeekBar.setProgress(0);
					}

					Radio207169.this.setTimeText("0:00");
					break;
				// A stopped player blanks a real title but keeps the no_track text.
				case Stopped:
					Radio207169.this.resetProgress();
					Radio207169.this.updatePlayPauseButtons(false);
					Radio207169.this.stopBlinking();
					if(Radio207169.this.statusText != null
						&& !Radio207169.this.statusText.equals(Radio207169.this.getString(R.string.no_track))) {
						Radio207169.this.setTrackTitle("");
					}
					break;
				case Playing:
					Radio207169.this.updatePlaybackUi();
					Radio207169.this.updatePlayPauseButtons(true);
					Radio207169.this.stopBlinking();
					break;
				case Paused:
					Radio207169.this.updatePlayPauseButtons(false);
					Radio207169.this.startBlinking();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = Radio207169.this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Seek position broadcasts update the bar when it exists and the time text in either
			// case; a missing extra reads as 0.
			if("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if(Radio207169.this.progressSeekBar != null) {
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					Radio207169.this.progressSeekBar.setProgress(position);
					Radio207169.this.setTimeText(TimeFormatter.format(position));
					return;
				}

				int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
				Radio207169.this.setTimeText(TimeFormatter.format(position));
				return;
			}

			// An empty or missing now-playing text shows no_track. While the player is stopped and
			// a real title is showing, the new text is blanked instead, which keeps the title
			// cleared after a stop.
			if("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				if(nowPlaying != null && nowPlaying.length() != 0) {
					if(Radio207169.this.audioService != null && Radio207169.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Radio207169.this.statusText != null
						&& !Radio207169.this.statusText.equals(Radio207169.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Radio207169.this.getString(R.string.no_track);
				}

				Radio207169.this.setTrackTitle(nowPlaying);
				return;
			}

			// An error message replaces the title, and a null message leaves it unchanged.
			if(!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
				&& "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					Radio207169.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Reconciles the cache state of every playlist track with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and both
		 * services from the background thread.
		 */
		Radio207169 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if(currentPlaylist != null && this.activity.audioCacheService != null) {
				// storageAvailable comes from NetworkState.isWifi and gates whether a cached file
				// counts as present; networkAvailable comes from isDownloadAllowed and gates
				// requeueing.
				boolean storageAvailable = NetworkState.isWifi();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if(this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the player holds another playlist, tracks are compared with an empty
					// item instead of its current one.
					AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					for(int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if(track != null) {
							String url = track.uri;
							boolean isPlayingItem = track.isSameAs(playingItem);
							if(this.activity.audioCacheService.isRegistered(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if(cacheItem.flagged) {
									if(!(storageAvailable && this.activity.isCachedFile(cacheItem.fileName))) {
										this.activity.audioCacheService.setFlagged(url, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageAvailable && this.activity.isCachedFile(cacheItem.fileName)) {
										this.activity.audioCacheService.setFlagged(url, true);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Only downloadable tracks that are not live streams are queued
								// again.
								if(networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if(track.isDownloadable() && !track.type.isLiveStream()) {
										this.activity.audioCacheService.queueDownload(track.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track becomes STREAMING or PLAYING while playing and
							// PAUSED while paused; a stopped player leaves its state untouched.
							if(samePlaylist && isPlayingItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!this.activity.audioService.isPaused()) {
										continue;
									}

									service = this.activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}

								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the flag and DOWNLOADED checks run; entries that need
					// no change are skipped before changed is set.
					int size = this.activity.playlist.size();
					changed = false;
					for(int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if(track != null) {
							String url = track.uri;
							if(this.activity.audioCacheService.isRegistered(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if(cacheItem.flagged) {
									if(storageAvailable && this.activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}

									this.activity.audioCacheService.setFlagged(url, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if(storageAvailable && this.activity.isCachedFile(cacheItem.fileName)) {
										this.activity.audioCacheService.setFlagged(url, true);
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if(this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task or an unchanged result leaves the list as it is.
			if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
