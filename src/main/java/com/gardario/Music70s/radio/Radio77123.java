/*
 * Shows the station's track list and drives playback through a bound AudioService, with extra
 * actions for track info, sharing and setting ringtones. onCreate either builds the playlist from
 * resource arrays or asks Radio77123_PlaylistManager to load or expand it; the manager replies by
 * local broadcast, and PlaylistManagerReceiver adopts the result, hands it to the service and
 * redraws the RecyclerView. onStart binds the service and registers the receivers, and onStop
 * undoes both, so service calls check audioService for null. Playback changes come back through
 * AudioServiceReceiver and progressUpdater, which update the buttons, title, elapsed time and seek
 * bar.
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

/**
 * Provides a list of tracks in the playlist, and allows the user to play them.
 */
public class Radio77123 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" style.
	 */
	private static AndromoActivity.ThemeHelper aboutDialogHelper = new AndromoActivity.ThemeHelper();

	/** Background colour taken from the toolbar swatch */
	private int toolbarColor;

	/** Text shown in the track title view */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and only cleared in onDestroy, so it can outlive
	 * an unbind done in onStop.
	 */
	private AudioService audioService;

	/** Interacts with AudioService */
	private AudioServiceReceiver audioServiceReceiver;

	/** Whether we are currently bound to AudioCacheService */
	private boolean cacheServiceBound;

	/**
	 * Set when cacheConnection connects; the download, delete and release actions call it directly
	 * when present and fall back to intents for AudioCacheService when null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Registered in onStart only while null, then unregistered and nulled in onStop, so each start
	 * registers it once.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Carries the in-process broadcasts from the audio service, the ringtone service and the
	 * playlist manager to the receivers below.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop so a sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/** For the track info we display to the user */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of dialog 2's scroll view; captured in onSaveInstanceState, reapplied
	 * in onPrepareDialog, and reset to 0 whenever new info is loaded.
	 */
	int trackInfoScrollY;
	// Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
	void clearTrackInfo() {}
	void refreshTrackInfoViews() {}
	void prepareTrackInfoDialog() {}

	/**
	 * The trackInfo fields hold the text of dialog 2; they are filled by showTrackInfo or the tag
	 * listener, saved in the bundle, and an empty or null field hides its section.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info dialog 3 is fetching; saved as GettingTrackInfo and cleared when the fetch
	 * ends or is cancelled.
	 */
	AudioItem pendingAudioItem;

	/**
	 * Running info fetch, kept so that cancelling dialog 3 and onDestroy can cancel it.
	 */
	TrackInfoTask pendingTask;

	/** Uri of the last stream whose metadata could not be read */
	volatile String lastBadHtml;

	/**
	 * Chooses between loading or expanding through the manager and building the list directly; it
	 * also decides saving in onStop and reloading in onRestart, and survives recreation in the
	 * bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * True on a fresh launch that did not come from the notification; consumed by
	 * onServiceConnected or refreshList, whichever first has both playlist and service.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, and null again when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
	 * it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should be up; both ways of closing it clear the flag, and the flag is
	 * saved so recreation can restore the dialog.
	 */
	boolean showingTrackInfo;

	/** The currently displayed playlist, or null */
	private Playlist playlist;

	private CacheRequest pendingCacheState;

	/**
	 * Looked up lazily by resetProgress and dropped in onStop; while null, progress goes to the
	 * time text only.
	 */
	private SeekBar seekBar;

	/** Elapsed time view */
	private TextView timeCurrentView;

	/** Shows the track title */
	private TextView trackTitleView;

	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * -1 until onCreate puts the default station here; the share actions name that station when no
	 * track text is available.
	 */
	int stationIndex = -1;

	/**
	 * Together with pendingItemIndex, -1 means no request; the pair carries a ringtone request
	 * across the permission dialog and the settings screen.
	 */
	private int pendingRequestCode = -1;

	private int pendingItemIndex = -1;

	/** Player type read from the preferences */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast is reused, so quick messages replace each other instead of queuing.
	 */
	private Toast toast = null;

	/** Text color we've set on several of our views */
	private int themeColor = -536870913, themeColorAlt = -536870913;

	/** Whether we are currently bound to AudioService */
	private boolean serviceBound = false;

	/** Whether we are in the process of binding / being bound to AudioService */
	private boolean serviceBinding = false;

	/**
	 * These flags gate adding the ringtone, notification and alarm entries to the context menu and
	 * also acting on them; a false flag makes the selection do nothing.
	 */
	private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	/** Whether the blinking time view is shown on the next blink */
	private boolean titleBlinkState = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from background task
	 * listeners run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/** Display rotation when the activity was created */
	private int lastRotation = -1;

	/** If >=0, starts to autoplay the specified track (using playlist order) as soon as connected to AudioService */
	private int autoPlayTrack = -1;

	/**
	 * Bound in onStart and playTrack, unbound in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// It refreshes the controls, restarts the blinker if this playlist is paused, then
		// reconciles playlists. If the service holds a non-empty playlist that isSameAs ours, the
		// activity adopts the service's object, so both share one current index and state. If the
		// service holds none or an empty one, ours is handed over. Last it consumes any pending
		// autoplay request.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					/** If the service already holds this playlist, adopt the service's copy. */
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// An explicit track from the launching intent takes priority over the generic
				// autoplay, and both flags are cleared either way so the request runs at most
				// once. Example: with autoPlayTrack 4 and the service stopped, track 4 plays; with
				// the service paused on this same playlist nothing starts, but the request is
				// still dropped.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// A fresh launch with no chosen track starts at track 0, under the same rule: the
				// service must be stopped, or paused on another playlist.
				if (autoPlayPending) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77123_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Losing the connection also discards the stored cache request state.
			cacheServiceBound = false;

			pendingCacheState = null;
		}
	};

	/** Blinks the elapsed time view while playback is paused */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
				titleBlinkState = !titleBlinkState;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself one second later only while playing, so
	 * the loop ends by itself when playback stops; onStop removes any pending post. It posts on
	 * the seek bar when there is one, otherwise on the time view, and a position of -1 is shown as
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	/**
	 * Builds share text for one item: the title, then whichever of album, artist and year are
	 * non-empty in parentheses with commas between, then the uri for remote items. Example: title
	 * Song, no album, artist Band, year 1975, remote uri U gives Song (Band, 1975) U, which is
	 * passed through R.string.listening_to. With no title the bare uri is used; with neither the
	 * result is the empty string, which callers replace with the station name.
	 */
	private String describeItem(AudioItem ai) {
		String detailText = "";
		if (ai != null) {
			String trackDesc, desc;
			if ((trackDesc = ai.title) != null && trackDesc.length() > 0) {
				String album, artist, year;
				album = ai.album;
				artist = ai.artist;
				year = ai.year;
				boolean hasAlbum, hasArtist, hasYear;
				hasAlbum = !(album == null || album.length() == 0);
				hasArtist = !(artist == null || artist.length() == 0);
				hasYear = !(year == null || year.length() == 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackDesc += " (";
					if (hasAlbum) {
						trackDesc += album;
						if (hasArtist) {
							trackDesc += ", " + artist;
						}
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else
						if (hasArtist) {
							trackDesc += artist;
							if (hasYear) {
								trackDesc += ", " + year;
							}
						} else
							if (hasYear) {
								trackDesc += year;
							}
					trackDesc += ")";
				}

				if (ai.isRemote()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += ai.uri;
				}

				detailText = trackDesc;
			} else
				if ((desc = ai.uri) != null && desc.length() > 0) {
					detailText = ai.uri;
				}
		}
		return detailText.length() > 0 ? getString(R.string.listening_to, detailText) : "";
	}


	/** Requests WRITE_EXTERNAL_STORAGE if necessary, then calls setRingtone if granted */
	private void requestRingtoneWithPermission(int requestCode, int itemIndex) {
		// The pair survives the asynchronous permission dialog: onRequestPermissionsResult reads
		// pendingItemIndex back, and the request code picks the type. Code 1 maps to type 1, code
		// 2 to type 2 and code 3 to type 4.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Without the storage grant, the code first explains when the system says a rationale is
		// due, or asks directly otherwise; either way the work resumes in
		// onRequestPermissionsResult.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both buttons share this listener, so which tells them apart; anything
						// except OK drops the pending request.
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio77123.this,
															  new String[] {
																  Manifest.permission.WRITE_EXTERNAL_STORAGE
															  },
															  pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
												  new String[] {
													  Manifest.permission.WRITE_EXTERNAL_STORAGE
												  },
												  requestCode);
				// requestCode is returned later, when the user acts on
				// the permission request dialog.
			}
		} else {
			// Permission is already granted, so the code acts now and clears the pending pair.
			// Example: an alarm selection arrives as code 3 and becomes setRingtone(index, 4);
			// unknown codes do nothing.
			switch (requestCode) {
			case 1:
				setRingtone(itemIndex, 1);
				break;
			case 2:
				setRingtone(itemIndex, 2);
				break;

			case 3:
				setRingtone(itemIndex, 4);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}


	/** Asks the user to allow changing system settings, then opens the settings screen. */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// Stores the pending pair, and if the user agrees, opens the system screen for this
		// package's write-settings access with request code 50; onActivityResult continues from
		// there. Cancel, back or a tap outside clears the pair.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}


	/**
	 * Asks the manager to load the saved playlist file; it replies with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles. The age limit is passed through
	 * unchanged; callers pass one day (86,400,000 ms) or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.gardario.Music70s.radio.Radio77123.PlaylistManager.action.LOAD", null, this,
										  Radio77123_PlaylistManager.class);

		// data extras
		serviceIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77123_playlist.json");
		serviceIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(serviceIntent);
	}


	/**
	 * Called from the fetch listener, so the dialog work is posted to the UI thread. The pending
	 * fetch is cleared first, the progress dialog removed, the info fields filled with album,
	 * artist and year blanked, and dialog 2 shown, which onPrepareDialog then fills from those
	 * fields.
	 */
	void showTrackInfo(final AudioItem ai, final TrackMetadata metadata) {
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcastDescription;
					// Metadata counts only when it is non-null and not the same object that
					// TrackMetadata.empty() returns; a failed fetch passes exactly that object and
					// so gets the plain title.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String numEol = System.getProperty("line.separator");
						// A non-empty song title is appended below the item title after a blank
						// line, using the platform line separator.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? ai.title + numEol + numEol
								+ metadata.getSongTitle() : ai.title;
						// A status of 0 reads as offline and any other value as online; listener
						// counts, peak, maximum and bitrate follow, one per line.
						shoutcastDescription = getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ numEol + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + numEol
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + numEol
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + numEol
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = ai.title;
						shoutcastDescription = "";
					}
					trackInfoShoutcast = shoutcastDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = ai.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewTrack(ai.uri);
				}
			});
		}
	}


	/**
	 * Sets the mode on both the activity's playlist and the service's copy, which can be separate
	 * objects, then stores it as PLAYLIST_MODE for getPlaylistMode. A null or empty message
	 * suppresses the toast, as the options menu calls do.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
		}
		SharedPreferences audioPlayerPrefs = getPrefs();
		if (audioPlayerPrefs != null) {
			SharedPreferences.Editor ed = audioPlayerPrefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", newShuffleMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * Goes through the service's setter rather than its field, then updates the local playlist and
	 * stores the name as REPEAT_MODE; PlaylistManagerReceiver sets each newly loaded or expanded
	 * playlist back to OFF.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", newRepeatMode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * Both buttons get the same click listener, so callers switch on which; back or a tap outside
	 * reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).
		setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).
		setNegativeButton(android.R.string.cancel, onClickListener).
		setOnCancelListener(onCancelListener).
		create().show();

	}


	/**
	 * Exactly one of play and pause is visible: pause only when checkPlayback is true and the
	 * service holds this playlist. The buttons are looked up lazily while still null.
	 */
	private void updateControls(boolean checkPlayback) {
		boolean fullPlay = (checkPlayback && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (fullPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (fullPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/** Whether a cached file with this name exists on disk */
	private boolean cachedFileExists(String fileName) {
		// Returns false for a missing cache service or an empty name, so no path is ever built
		// from a blank name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}


	/**
	 * True unless the uri is the stream whose metadata last failed, which keeps dialog 3 from
	 * refetching it; null is never new.
	 */
	private boolean isNewTrack(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}


	/** Hands the given playlist to the service, keeping the current track if it is still present. */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing without a service or loaded playlist. If the service's playlist does not
		// match the activity's and is not the same playlist as the loaded one, the method returns
		// without handing anything over. Otherwise the loaded copy takes over the service's
		// current track and playback state before the service receives it. A service with no
		// playlist just receives the loaded one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int currentQueryIndex = servicePlaylist.getCurrentIndex();
					// Example: if the service's index 3 still holds the playing item, 3 is kept;
					// if the item now sits at 7 in the loaded copy, indexOf finds 7; if that
					// fails, indexOfUri tries the uri; an invalid result leaves the loaded index
					// unchanged.
					if (currentQueryIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentQueryIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentQueryIndex = loadedPlaylist.indexOf(currentItem);
							if (currentQueryIndex == -1) {
								currentQueryIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentQueryIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentQueryIndex)) {
						loadedPlaylist.setCurrentIndex(currentQueryIndex);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * Empty text is ignored; otherwise the reused Toast gets the new text and is shown again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	/**
	 * If newThemeColor is -1, the theme's default is used.
	 */
	private void applyThemeColor(int newThemeColor) {
		// For -1 the primary color of the toolbar theme is used, and if the theme attribute is
		// missing, themeColor keeps its previous value. themeColorAlt becomes the theme's accent,
		// falling back to themeColor. The color then tints play, pause and stop, and colors the
		// title and time text.
		if (newThemeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				newThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = newThemeColor;
			}
		} else {
			themeColor = newThemeColor;
		}
		themeColorAlt = themeColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
											  themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Checks the item and the device, then passes the item to SetRingtoneService.
	 */
	private void setRingtone(int index, int ringtoneType) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid
		// and the item is not a live stream; each failure shows a long toast. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the type, which must be 1,
		// 2 or 4 because ringtoneTypeName throws for other values.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem ai;
				if (playlist.isValidIndex(index)) {
					ai = playlist.getItem(index);
				} else {
					ai = null;
				}
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						String errMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(Radio77123.this, errMessage, Toast.LENGTH_LONG).show();
					} else {
						// Only type 1 needs a phone radio; the other types go ahead on any device.
						if (hasCellularPhone() || ringtoneType != 1) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							String errMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(Radio77123.this, errMessage, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					String errMessage = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Radio77123.this, errMessage, Toast.LENGTH_LONG).show();
				}
			} else {
				final String errMessage = getString(R.string.error_no_playlist);
				Toast.makeText(Radio77123.this, errMessage, Toast.LENGTH_LONG).show();
			}

		} else {
			final String errMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
		}
	}


	private void setTimeText(String text) {
		// Looks the view up lazily and does nothing if the layout has no time view.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}


	private void playTrack(int trackNumber) {
		// The current index is set before the service gets the playlist, so the service starts at
		// the chosen row. The item comes from the adapter, which shares this playlist; without an
		// adapter, an item or a service, nothing is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = adapter != null ? adapter.getItem(trackNumber) : null;
		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, Radio77123.this,
											 audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackNumber);
			startService(intent);

			// Dropping the cached title view makes syncPlaybackUi look it up again and show the
			// service's now-playing text.
			trackTitleView = null;

			// When not yet bound, the same intent is used to bind, and onServiceConnected does the
			// UI sync, so the direct sync is skipped.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}


	private void setTrackTitle(String title) {
		// statusText is kept even without a view, so it can be saved in the bundle and compared
		// against no_track by the receivers.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	private String ringtoneTypeName(int ringtoneType) {
		// Only 1, 2 and 4 are accepted and anything else throws, so request code 3 must be turned
		// into type 4 before it gets here.
		switch (ringtoneType) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}


	private static String getEventName() {
		return (("Radio".toLowerCase() + "_event"));
	}


	/** Builds and launches an expand playlist service intent. */
	private void expandPlaylist() {
		// Registers a template with the manager that carries the playlist's name, source, modes
		// and owner, then asks the manager to expand the four track resource arrays and save the
		// result to the playlist file; PLAYLIST_EXPANDED arrives later. Repeat is fixed to OFF,
		// and shuffle comes from getPlaylistMode. The spinner stays until hideRefreshAction runs.
		final Intent serviceIntent = new Intent("com.gardario.Music70s.radio.Radio77123.PlaylistManager.action.EXPAND", null,
											getApplicationContext(), Radio77123_PlaylistManager.class);

		final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Radio77123/radio_playlist_25";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio77123_PlaylistManager.setCurrentPlaylist(pe.build());

		serviceIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77123_track_files);
		serviceIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77123_track_titles);
		serviceIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							   R.array.Radio77123_track_descriptions);
		serviceIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77123_track_types);

		// data extras
		serviceIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77123_playlist.json");
		serviceIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshAction();
	}


	private void refreshList() {
		// Creates the adapter on the first call; after that it only swaps the playlist in, which
		// keeps the existing rows. It restores the saved scroll position, then applies the same
		// autoplay rules as onServiceConnected.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Radio77123.this, this, this, playlist,
									R.layout.audio_list_row_radio77123));
		} else {
			/** The following code is less disruptive than resetting
			 * the adapter.
			 */
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}


	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry carries the track position as its item id and the action as its group id: 6
		// track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
		// dispatches on the group. Ringtone also needs a phone radio, and an invalid position adds
		// nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem ai = playlist.getItem(position);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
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
		return getString(R.string.Radio77123_activity_title);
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
		return aboutDialogHelper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Handles the indeterminate progress indicator in the Toolbar, if shown.
	 */
	private void showRefreshAction() {
		// Before the options menu exists there is no item to expand, so the request is recorded
		// and onCreateOptionsMenu replays it; once the item exists, its action view is expanded at
		// once.
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}


	private void hideRefreshAction() {
		// Also drops any deferred request, so a menu created later starts without the spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}


	private SharedPreferences getPrefs() {
		// These preferences hold PLAYLIST_MODE and REPEAT_MODE under the AudioActivity name; they
		// are separate from getPreferences, which holds the list position.
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
	}


	private Playlist.ShuffleMode getPlaylistMode() {
		// Looks first at the stored preference, then the playlist, then the service, and finally
		// falls back to SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf
		// throw.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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


	private void restoreScrollPosition() {
		// Reads the listIndex written by saveListState, or 0 when it is absent.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	private void saveListState() {
		// Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition
		// returns -1, plus the playlist's playback state and current index in this activity's
		// private preferences.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}


	private void stopBlinking() {
		// Forces the time view visible, so stopping in the middle of a blink does not leave it
		// hidden.
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}


	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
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


	private boolean isPlayingCurrentPlaylist() {
		// Gate for service-driven updates: true only when the service's playlist isSameAs the
		// activity's.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}


	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M, write access to system settings came with the install, so only newer
		// versions are checked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}


	/**
	 * @return False if the device reports no phone radio, otherwise true.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen. If access is now granted and a
		// request is still pending, the flow moves on to the storage permission step; otherwise
		// the pending pair is cleared. Every result also reaches the superclass.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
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
		// Play hands the playlist to the service and sends the play action for the playlist's
		// current index, or 0 without a playlist. Prev and next go to the service only when it
		// holds this playlist; otherwise they move the list's own cursor and redraw the rows.
		if (view == null) {
			return;
		}

		final Intent intent;

		int actionId = view.getId();
		switch (actionId) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, Radio77123.this, audioService.getClass());
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Radio77123.this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio77123.this, audioService.getClass()));
			}
			break;

		case R.id.prev:
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, Radio77123.this, audioService.getClass()));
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
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, Radio77123.this, audioService.getClass()));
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
			break;
		case R.id.indicator_shuffle:
			// Toggles on the mode getPlaylistMode reports, so the stored preference decides before
			// the playlist's own field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			break;

		default:
			break;
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		AudioItem ai;

		// The item id is the track position and the group id the action, as set up in
		// onCreateItemContextMenu; an item id of -1 is not one of these entries and goes to the
		// superclass.
		final int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		final int groupId = menuItem.getGroupId();
		// Track info is fetched asynchronously: the item is parked in pendingAudioItem and dialog
		// 3 is shown, and its onPrepareDialog starts the fetch.
		if (groupId == 6) { /* track info */
			if (playlist != null) {
				ai = playlist.getItem(trackIndex);
				if (ai != null) {
					pendingAudioItem = ai;
					showDialog(3);
				}
			}
			return true;
		}

		boolean logEvent = false;
		switch (groupId) {
		case 1: /* ringtone */
			// Ringtone, alarm and notification all take the same two steps: write access to system
			// settings through the settings screen, then storage permission, then setRingtone.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtoneWithPermission(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 3: /* alarm sound */
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestRingtoneWithPermission(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;

		case 2: /* notification sound */
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestRingtoneWithPermission(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 4: /* share */
			if (shareEnabled) {
				intent = null;
				if (playlist != null) {
					ai = playlist.getItem(trackIndex);
					if (ai != null) {
						String trackDetails = describeItem(ai);
						// An empty description falls back to the station name.
						if (trackDetails.length() == 0) {
							trackDetails = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackDetails);
					} else {
						Toast.makeText(Radio77123.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio77123.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 18: /* remove from cache */
			// If the row is the track the service is playing from this playlist, playback stops
			// before its cache progress is reset to 0; other rows only have their progress reset,
			// and only when the cache service is bound.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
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

		case 17: /* stop */
			// Stop and pause are sent only for the service's current track of this playlist; other
			// rows are ignored.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				startService(new Intent(audioService.getStopAction(), null, Radio77123.this, audioService.getClass()));
			}
			break;

		case 16: /* pause */
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				startService(new Intent(audioService.getPauseAction(), null, Radio77123.this, audioService.getClass()));
			}
			break;

		case 15: /* play */
		case 14: /* play */
			playTrack(trackIndex);
			logEvent = true;
			break;

		case 19: /* delete */
			if (playlist == null) {
				break;
			}
			ai = playlist.getItem(trackIndex);
			if (ai != null) {
				// Without a bound cache service the delete goes as an intent to AudioCacheService;
				// with one it is called directly.
				if (audioCacheService == null) {
					intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
					intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", ai.uri);

					startService(intent);
				} else {
					audioCacheService.deleteCached(ai.uri);
				}
			}
			break;

		case 13: /* release */
			if (playlist != null && audioCacheService != null) {
				ai = playlist.getItem(trackIndex);
				if (ai != null) {
					audioCacheService.cancelDownload(ai.uri);
				}
			}
			break;

		case 12: /* download */
			if (playlist == null) {
				break;
			}
			ai = playlist.getItem(trackIndex);
			// Only downloadable items that are not live streams are downloaded.
			if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
				if (audioCacheService == null) {
					intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", ai.uri);
					intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);

					startService(intent);
				} else {
					audioCacheService.queueDownload(ai.uri);
				}
			}
			break;
		case 11: /* download and play */
			if (playlist == null) {
				break;
			}
			ai = playlist.getItem(trackIndex);
			if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
				// Builds a PendingIntent that plays this track once the download is done; it
				// carries the playlist id, the manager prefix, the title and a second
				// PendingIntent that reloads the playlist file. The download is then handed to the
				// cache service directly or by intent.
				AudioItem autoPlayItem = ai;
				final int requestCode = RequestCodes.next();

				Playlist currentPlaylist = playlist;
				String title = autoPlayItem.title;

				Intent autoPlayIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
				autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
				autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

				if (currentPlaylist != null) {
					autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
										Radio77123_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
				}

				// Add the reload intent too, as an extra
				Intent loadIntent = Radio77123_PlaylistManager.createLoadIntent(this, "Radio77123_playlist.json");
				autoPlayIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				// Each PendingIntent gets its own code from RequestCodes. PendingIntents
				// that differ only in extras count as equal, so reusing a code would return the
				// earlier intent with its old TRACK_INDEX and PLAYLIST_ID.
				final PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

				if (pi != null) {
					if (audioCacheService != null) {
						audioCacheService.download(autoPlayItem.uri, false, true, pi);
					} else {
						intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", autoPlayItem.uri);
						intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
						intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pi);

						startService(intent);
					}
					logEvent = true;
				} else {
					Toast.makeText(Radio77123.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77123_activity_title);

		// The controls stub is switched to the radio layout and its inflated id set to NO_ID, so
		// the inflated root keeps whatever id radio_controls gives it.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.radio_controls);
			musicStub.setInflatedId(View.NO_ID);
			if (musicStub.inflate() == null) {
				musicStub.setVisibility(View.GONE);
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

		// A recreated instance starts again at -1, so the default station is looked up here on
		// every create.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		/** Whether track info was shown or being fetched before the restart */
		boolean restoringTrackInfo;
		// Reads back every key onSaveInstanceState writes; a pending track-info item also counts
		// as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			if ((statusText = savedInstanceState.getString("StatusText")) != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A track from the intent applies only on a fresh start, so a recreated activity does
			// not start it again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Generic autoplay is armed only on a fresh launch that did not come from the
		// notification.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, this decides how to get the playlist. An expandable list is
		// loaded from the saved file, and a failed load leads to an expand through
		// PLAYLIST_NOT_LOADED. Other lists are built directly from the four resource arrays and
		// shown at once. While the manager is busy its later broadcast delivers the list, and only
		// the spinner is restored if it is expanding.
		if (!Radio77123_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77123_track_types,
										R.array.Radio77123_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// One day, 24*60*60*1000 = 86,400,000 ms; 0 is passed instead while track info is
				// shown or being fetched.
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;

				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.name = "Radio77123/radio_playlist_25";

				Playlist.PlaylistExpander filled = pe.addTracks(this, R.array.Radio77123_track_files,
									R.array.Radio77123_track_titles,
									R.array.Radio77123_track_descriptions,
									R.array.Radio77123_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getPlaylistMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77123_track_types,
											R.array.Radio77123_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio77123_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}

		// -1 selects the theme's default color until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}


	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Dialog 2 shows track info; its inflated view is kept in trackInfoView for
		// onPrepareDialog and onSaveInstanceState, and closing it either way clears
		// showingTrackInfo. Dialog 3 is the indeterminate progress dialog shown during a fetch.
		Dialog dialog;
		switch (dialogId) {
		case 2:
			trackInfoView = LayoutInflater.from(this).
							inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
			setTitle(R.string.track_info_dialog_title).
			setView(trackInfoView).
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).
			create();
			break;
		case 3:
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes dialog 3, so
					// the next request builds a fresh one.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingAudioItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When visible, share is forced into the toolbar; otherwise it is removed. The refresh
		// item is kept only when needRefreshAction is set, and a spinner request made before the
		// menu existed is replayed here.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(mi, menu, false);

	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onDestroy() {

		// Cancels any running info fetch and drops the service reference before the superclass
		// tears down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingAudioItem = null;

		audioService = null;

		super.onDestroy();

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		Intent intent = null;
		switch (menuItem.getItemId()) {
		case R.id.share:
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the uri for remote items. Without a service track it describes the
			// playlist's current item, and the station name is the last resort.
			String trackDetails = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					trackDetails = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (trackDetails.length() > 0) {
						trackDetails += " ";
					}
					trackDetails += currentItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {trackDetails = describeItem(playlist.getCurrentItem());}
			}
			if (trackDetails.length() == 0) {
				trackDetails = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackDetails);
			startActivity(intent);

			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio77123.this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false, so the shuffle selection also reaches the superclass.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists; otherwise they pass to
			// the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		default:
			handled = false;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}


	@Override
	public void onPause() {
		super.onPause();


		// Saves the list position and current track on every pause.
		saveListState();

		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {

		// Runs each time a managed dialog is shown. For dialog 2 it fills each section from the
		// trackInfo fields, hiding the heading, divider and text together when a field is empty.
		// For dialog 3 it starts the background fetch, which ends in dialog 2.
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null &&
										  trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistTextView != null) { artistTextView.setText(trackInfoArtist);
												  artistTextView.setVisibility(View.VISIBLE); }
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumTextView != null) { albumTextView.setText(trackInfoAlbum);
												 albumTextView.setVisibility(View.VISIBLE); }
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearTextView != null) { yearTextView.setText(trackInfoYear);
												yearTextView.setVisibility(View.VISIBLE); }
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastTextView != null) { shoutcastTextView.setText(trackInfoShoutcast);
													 shoutcastTextView.setVisibility(View.VISIBLE); }
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
					if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
					if (descriptionTextView != null) {descriptionTextView.setText(trackInfoDescription);
													  descriptionTextView.setVisibility(View.VISIBLE);
													  // The scroll is posted so it runs after the new text
													  // is laid out; scrolling earlier would be limited by
													  // the old content height.
													  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
													  if (scrollView != null) {
														  scrollView.post(new Runnable() {
															  @Override
															  public final void run() {
																  scrollView.scrollTo(0, trackInfoScrollY);
															  }
														  });
													  }
					}
				} else {
					if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
					if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
					if (descriptionTextView != null) {descriptionTextView.setVisibility(View.GONE);}
				}

			}
		} else if (dialogId == 3) {
			// Routes the fetch. Live streams ask the stream server for metadata unless their uri
			// last failed. Asset files are read through an AssetFileDescriptor, and anything else
			// is read as a stream. Each path stores its task in pendingTask so it can be
			// cancelled.
			final AudioItem ai = pendingAudioItem;
			if (ai != null) {

				if (ai.type.isLiveStream()) {
					if (isNewTrack(ai.uri)) {
						pendingAudioItem = ai;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								// A success clears the failure marker; either way showTrackInfo
								// removes dialog 3 and shows the result.
								if (metadata != null) {
									lastBadHtml = null;
									showTrackInfo(ai, metadata);
								} else {
									// Remember the stream so its metadata is not fetched again
									lastBadHtml = ai.uri;
									showTrackInfo(ai, TrackMetadata.empty());
								}
							}
						};

						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { ai.uri });
						return;
					}
					showTrackInfo(ai, TrackMetadata.empty());
					return;
				}

				pendingAudioItem = ai;

				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A file without tags gives no info; its fields stay empty.
						final String title = info != null ? info.title : null;
						final String album = info != null ? info.album : null;
						final String artist = info != null ? info.artist : null;
						final String year = info != null ? info.year : null;
						// Clears the fetch state on the task's callback, then moves the dialog
						// work to the UI thread through handler.
						pendingTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									// An empty or missing tag title falls back to the playlist
									// title.
									trackInfoTitle = title != null && title.length() > 0 ? title : ai.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = ai.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (ai.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String afPath = ai.uri;
						String afFolder = playlist != null ? playlist.folder : null;
						// The asset path is folder/uri when the playlist has a non-empty folder,
						// otherwise the uri alone; for example, folder a and uri b.mp3 give
						// a/b.mp3.
						String s = afFolder != null && !"".equals(afFolder) ? afFolder + "/" + afPath : afPath;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(s) });
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									String errMessage = getString(R.string.error_getting_track_info);
									Toast.makeText(Radio77123.this, errMessage, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				pendingTask = task;
				task.execute(new String[] { ai.uri });
				return;
			}
			// Without a pending item, the progress dialog is closed with an error toast.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						String errMessage = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(Radio77123.this, errMessage, Toast.LENGTH_LONG).show();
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
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Request codes 1, 2 and 3 select ringtone types 1, 2 and 4 for the item in
		// pendingItemIndex; an empty result array (a cancelled request) or a denial does nothing.
		// The pending pair is cleared afterwards for every code.
		switch (requestCode) {
		case 1:
			// If the request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// When the activity returns from stopped, an expandable playlist is refreshed from the
		// manager's last status: EXPANDED expands again, SAVED reloads with a one-day age limit,
		// and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio77123_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys that onCreate reads back. The scroll position is captured from the live
		// view only while dialog 2 is up; otherwise no TrackInfoScrollY is written and onCreate
		// defaults it to 0.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingAudioItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bind while one is in flight; onServiceConnected then
		// sets serviceBound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, Radio77123.this,
									 AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}


		// A receiver is created and registered only while null, and onStop nulls it, so each is
		// registered once per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls at once when a service reference from an earlier bind is still
		// held; after a fresh bind, onServiceConnected does the same.
		syncPlaybackUi();
	}


	@Override
	public void onStop() {

		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio77123_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in flight, so both flags are reset.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		// progressUpdater can be queued on either view, so both are cleared.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// The cached views are dropped so they are looked up again, and the next syncPlaybackUi
		// sets the title anew.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}


	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {

		// A color of -1 means no swatch color and leaves the control bar background alone; the
		// text color, possibly -1, goes to applyThemeColor, which resolves -1 to the theme
		// default.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}


	@Override
	protected void onUserLeaveHint() {}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	private void syncPlaybackUi() {
		// Acts only when the service holds this playlist. The title is set only when
		// trackTitleView was dropped by playTrack or onStop, so a title set by a receiver is not
		// overwritten on every sync. A position of -1 shows as 0:00, and while playing,
		// progressUpdater starts one second later.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}


	private void savePlaylist() {
		// The playlist object passes through a static slot on the manager rather than through the
		// intent; the intent names the file to write.
		Intent serviceIntent = new Intent("com.gardario.Music70s.radio.Radio77123.PlaylistManager.action.SAVE", null, this,
										  Radio77123_PlaylistManager.class);

		// data extras
		serviceIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77123_playlist.json");

		Radio77123_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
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
			// LOADED and EXPANDED both adopt the manager's playlist, reset repeat to OFF, apply
			// the stored shuffle mode, sync the service and redraw the list. LOADED also saves the
			// playlist and refreshes the playback UI, while EXPANDED stops the spinner. NOT_LOADED
			// falls back to expanding the resource arrays.
			final String action = intent.getAction();

			boolean matched;
			matched = "com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (matched) {
				// Captured before the playlist is replaced: if the service had no playlist or the
				// old one, it receives the new one below even when syncServicePlaylist returned
				// early.
				boolean expandedPlaylistInService = (audioService != null &&
													 (audioService.getPlaylist()
													  == null || audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio77123_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();
					if (expandedPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			matched = "com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
			if (matched) {
				expandPlaylist();
				return;
			}

			matched = "com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			if (matched) {
				boolean expandedPlaylistInService = (audioService != null &&
													 (audioService.getPlaylist()
													  == null || audioService.getPlaylist().isSameAs(playlist)));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio77123_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					if (expandedPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}

			if (!"com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.gardario.Music70s.radio.Radio77123.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String displayValue = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (displayValue != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
					// ERROR_EXPANDING stops the spinner, and other statuses are ignored.
					final PlaylistStatus status = PlaylistStatus.valueOf(displayValue);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about any other playlist are ignored entirely.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			boolean matched;
			matched = "com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action);
			if (matched) {
				String s = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

				// Preparing and Playing show pause; Stopped and Paused show play. Paused starts
				// the time blinking, and the other three stop it. Stopped also resets the progress
				// and blanks the title unless it shows the no_track text. Each state change
				// redraws the rows.
				switch (AudioService.PlaybackState.valueOf(s)) {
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

				case Stopped:
					resetProgress();

					updateControls(false);

					stopBlinking();

					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					syncPlaybackUi();

					updateControls(true);

					stopBlinking();
					break;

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

				return;
			}

			matched = "com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action);
			if (matched) {
				int progress;
				if (seekBar != null) {
					// A missing extra counts as position 0.
					progress = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
					return;
				}
				progress = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(progress));

				return;
			}

			matched = "com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
			if (matched) {
				String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track placeholder; a real text that arrives while the
				// service is stopped is blanked if a title other than no_track is showing, which
				// matches the Stopped handling.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
				return;
			}

			// Only ERROR is acted on, and its message replaces the title.
			if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/** Brings the cache states of the playlist's items in line with the files on disk and the player. */
	final class CacheSyncTask extends AsyncTask {

		Radio77123 activity;


		@Override
		protected final Object doInBackground(Object[] params) {
			// Touches only the playlist and the two services, no views; the Boolean result tells
			// onPostExecute whether any cache entry was written, and the loops stop early once the
			// task is cancelled.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifiEnabled = NetworkState.isWifi();
				boolean cellularEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isRegistered(uri)) {
								CacheItem item = activity.audioCacheService.getItem(uri);

								// A flagged entry keeps its flag only while on Wi-Fi with its file
								// on disk. An unflagged DOWNLOADED entry gains the flag under the
								// same condition and otherwise falls back to NONE. Example: off
								// Wi-Fi, a downloaded entry is reset to NONE even though its file
								// exists.
								if (item.flagged) {
									if (!(wifiEnabled && activity.cachedFileExists(item.fileName))) {
										activity.audioCacheService.setFlagged(uri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiEnabled && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setFlagged(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = item.state;
								// Queued items start downloading only while downloads are allowed,
								// and never for live streams.
								if (cellularEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING)
										   && (!isCurrentPlaylist || !isCurrentItem)) {
									// An entry marked PLAYING or STREAMING that is not the
									// service's current item is set to STOPPED, so only the row
									// actually playing shows as active.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the flag and DOWNLOADED checks run; entries needing
					// no change are skipped with continue, so changed is set only when an entry
					// was written.
					int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isRegistered(uri)) {
								CacheItem item = activity.audioCacheService.getItem(uri);

								if (item.flagged) {
									if (wifiEnabled && activity.cachedFileExists(item.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlagged(uri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiEnabled && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setFlagged(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}


		@Override
		protected final void onCancelled() {
		}


		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();

			// The rows are redrawn only when the run finished without being cancelled, something
			// changed and the list still exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
