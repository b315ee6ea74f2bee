/*
 * Runs a radio station screen that shows one playlist in a RecyclerView, drives a bound
 * AudioService through action intents, and keeps the on-screen controls in step with the service's
 * local broadcasts. onCreate either builds the playlist from resource arrays or asks
 * Radio85925_PlaylistManager to load or expand it. The manager's answer comes back through
 * PlaylistManagerReceiver, which swaps in the new list and passes it to the service through
 * syncServicePlaylist. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so broadcasts reach the screen only between those two calls.
 * Context menus and option items add sharing, a track info dialog, cache downloads, and setting a
 * track as a ringtone, notification or alarm sound. That last action passes through a
 * write-settings step and a storage-permission step, which carry the choice in pendingSoundType
 * and pendingTrackIndex.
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

/**
 * Holds its own Playlist in the playlist field and shares it with the bound AudioService whenever
 * the two lists pass isSameAs. Most UI updates are gated on that match through
 * isPlayingCurrentPlaylist, so playback started from another screen's list does not move these
 * controls.
 */
public class Radio85925 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener

{
	// region Broadcast receivers ------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Drops every broadcast unless the service is playing this screen's list, then dispatches
		 * on the action string. State changes swap the play and pause buttons and start or stop
		 * the blinking time text; position and text broadcasts only update labels.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				int playerType = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException when the STATE extra names no
				// PlaybackState, and NullPointerException when the extra is missing, so the sender
				// must always include a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the service's now-playing text, shows the pause button,
					// starts the blinking time text and rewinds the seek bar and time label to
					// 0:00 before any position arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Playing resyncs the title, time and progress polling from the service
					// through syncPlaybackUi, then shows the pause button and the blinking time.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused only swaps the buttons back and halts the blinker; the position and
					// title are left as they are.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.stop();
						break;
					// Stopped rewinds the seek bar and time label and clears the title, but the
					// blinker is started again as in the Preparing case.
					case Stopped:
						setSeekBarToStart();
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it shows something other than the
						// no_track string, so that placeholder survives a stop while a real track
						// name does not.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// --- refresh playlist view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state broadcast redraws all rows so that row indicators follow the new
				// state. recyclerView is dereferenced without a check, so this relies on onCreate
				// having found R.id.recycler.
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches format SEEK_POSITION (0 when the extra is absent) into the time
				// label; only the seek bar update depends on seekBar, which is looked up solely in
				// setSeekBarToStart and set back to null by onStop.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string. A real text while the
				// service is stopped blanks the title instead, unless the title already shows
				// no_track; for example, a text arriving after Stopped has cleared the label
				// leaves it blank.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
				// --- nothing to do on track changes
			}
			else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
			{
				// A missing ERROR_MESSAGE extra leaves the title untouched; otherwise the error
				// text replaces it and is kept in statusText.
				String error = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitle(error);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded list replaces the field, a
	 * list that could not be loaded falls back to expansion from resources, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean sync;
            if ("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sync is computed from the outgoing playlist, before the swap. The new list is
                // therefore handed to the service directly only when the service had no playlist
                // or was playing this screen's list.
                sync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle are read before the swap and copied onto the loaded list, so
                // a reload keeps the user's modes. Shuffle comes first from the stored
                // PLAYLIST_MODE preference, and repeat comes from the old list.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                // getLastPlaylist is the manager's shared slot, which expandPlaylist and
                // savePlaylist also write. A null result leaves the current list and view
                // unchanged.
                Playlist newPlaylist = Radio85925_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;
					syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The adopted list is immediately queued for saving through the manager. That
                    // call also stores it again as the manager's last playlist.
                    savePlaylist();
                    if (sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the controls are resynced. A paused service stops the blinker
                    // here because syncPlaybackUi only swaps buttons and schedules progress; it
                    // never stops the blinker.
                    syncPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the list from resource arrays, which also
                // starts the refresh spinner until PLAYLIST_EXPANDED or an ERROR arrives.
                expandPlaylist();
            }
            else if ("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Adopts the list the same way as PLAYLIST_LOADED but does not save, because
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // stopped even when no playlist came back.
                sync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist newPlaylist = Radio85925_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;
					syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (sync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // --- nothing to do after saving
            }
            else if ("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING stops the spinner; other statuses leave it running. valueOf
                // throws if the STATUS extra names no PlaylistStatus.
                String statusName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	// endregion Broadcast receivers ---------------------------------------------------------------

	// region Support classes ----------------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist and services the task reads and updates. Every method
		 * dereferences it directly, so it has to be assigned before execute.
		 */
		Radio85925 radio;

		/**
		 * Runs on the main thread with the boolean from doInBackground and redraws every row only
		 * when at least one cache record was changed.
		 */
		@Override
        protected void onPostExecute(Object result)
		{
			boolean listChanged = (Boolean)result;
			if (isCancelled()) return;
			if (listChanged && (radio.recyclerView != null))
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
        protected void onCancelled()
		{
		}

		/**
		 * Reconciles each playlist item's cache record with whether its file exists, whether Wi-Fi
		 * is up, whether downloads are allowed and what the service is playing. It returns true if
		 * any record was flagged, unflagged or given a new status.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean listChanged = false;
			if ((radio.playlist != null) && (radio.audioCacheService != null))
			{
				// The network flags are read once per run, so a connection change during the loop
				// is picked up only by the next run.
				boolean wifi = NetworkState.isWifi();
				boolean connected = NetworkState.isDownloadAllowed();
				if (radio.audioService != null)
				{
					// When the service plays another list, AudioItem.empty() is used as the
					// current item. isCurrent only takes effect together with sync further down,
					// so no row of this list is then treated as playing.
					boolean sync = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem = (sync) ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = radio.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						// Checking for cancellation on each item lets onStop's cancel(true) end
						// the loop early. Changes already made still count toward the returned
						// flag.
						if (isCancelled()) break;
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;
						String fromUri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (radio.audioCacheService.isRegistered(fromUri))
						{
							CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
							// A flagged item keeps its flag only while Wi-Fi is up and its cached
							// file exists. For example, a flagged item whose file exists, seen
							// over mobile data, is unflagged and marks the list changed.
							if (cacheItem.flagged)
							{
								boolean hasFile = false;
								{
									if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										if (radio.audioCacheService != null)
										{
											File f = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = f.exists();
										}
									}
								}
								// --- if cached file exists and wifi is connected, remain cached
								if (!wifi || !hasFile)
								{
									radio.audioCacheService.setFlagged(fromUri, false);
									listChanged = true;
								}
								else
								{
									// --- cache flag remains set
								}
							}
							else
							{
								// An unflagged DOWNLOADED item is flagged when Wi-Fi is up and its
								// file exists; otherwise its status drops to NONE. Either way the
								// list counts as changed.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasFile = false;
									{
										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											if (radio.audioCacheService != null)
											{
												File f = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
												hasFile = f.exists();
											}
										}
									}
									// --- if cached file exists and wifi is connected, flag it as cached
									if (wifi && hasFile)
									{
										radio.audioCacheService.setFlagged(fromUri, true);
									}
									else
									{
										radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
							}
							// state comes from the cacheItem fetched before the flag and status
							// updates above, so those updates do not feed into the checks that
							// follow.
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are sent back to the download queue only when downloads
							// are allowed and the item is downloadable and not a live stream.
							if (connected && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									radio.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
							{
								// A row still marked PLAYING or STREAMING that is not the
								// service's current item of this list is reset to STOPPED.
								if (!sync || !isCurrent)
								{
									radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
						}
						// The current item's status is set from the service on every run:
						// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
						// service leaves the status as it was. Because this always marks the list
						// changed, a playing or paused track redraws the rows after each run.
						if (sync && isCurrent)
						{
							CacheItem.CacheState currentState;
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
								{
									currentState = CacheItem.CacheState.STREAMING;
									radio.audioCacheService.setStatus(fromUri, currentState);
									listChanged = true;
								}
								else
								{
									currentState = CacheItem.CacheState.PLAYING;
									radio.audioCacheService.setStatus(fromUri, currentState);
									listChanged = true;
								}
							}
							else if (radio.audioService.isPaused())
							{
								currentState = CacheItem.CacheState.PAUSED;
								radio.audioCacheService.setStatus(fromUri, currentState);
								listChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the flag and downloaded-file checks run;
					// queued downloads and playback statuses are left alone.
					int itemCount = radio.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled()) break;
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;
						String fromUri = item.uri;
						if (radio.audioCacheService.isRegistered(fromUri))
						{
							CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
							if (cacheItem.flagged)
							{
								boolean hasFile = false;
								{
									if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										if (radio.audioCacheService != null)
										{
											File f = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = f.exists();
										}
									}
								}
								// --- if cached file exists and wifi is connected, remain cached
								if (!wifi || !hasFile)
								{
									radio.audioCacheService.setFlagged(fromUri, false);
									listChanged = true;
								}
								else
								{
									// --- cache flag remains set
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasFile = false;
									{
										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
										{
											if (radio.audioCacheService != null)
											{
												File f = new File(radio.audioCacheService.getFilePath(cacheItem.fileName));
												hasFile = f.exists();
											}
										}
									}
									// --- if cached file exists and wifi is connected, flag it as cached
									if (wifi && hasFile)
									{
										radio.audioCacheService.setFlagged(fromUri, true);
									}
									else
									{
										radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (radio.playlist != null)
				{
					if (radio.audioCacheService == null)
					{
						// --- cache service is not connected
					}
				}
			}
			return listChanged;
		}
	}

	// endregion Support classes -------------------------------------------------------------------

	// region Event handlers -----------------------------------------------------------------------

	@Override
	public void onItemClick(int position)
	{
		// A negative position is ignored. Otherwise the row becomes the current index and starts
		// playing through playTrack.
		if (position < 0) return;
		playTrack(position);
		String eventName = getEventName();
		String screenName = getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry selects the action and the item id carries the row position,
	 * which onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound and 4 share, each shown only when its flag is on.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position or a missing playlist returns before any header or entry is added,
		// leaving the menu empty.
		if ((playlist == null) || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			// --- set the context menu header
			String title = item.title;
			menu.setHeaderTitle(title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			// --- no selected item, just set menu title
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs hasPhoneService, so a device reporting no phone type never
		// offers it.
		if (ringtoneEnabled)
		{
			if (hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The steps run in this order: controls are inflated and wired, saved state is restored,
		// autoplay is decided, and then the playlist is built, loaded or awaited from a running
		// manager job.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio85925_activity_title);
		// The controls stub is replaced by radio_controls. With setInflatedId(NO_ID) the inflated
		// root keeps whatever id its own layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if not already held and gets this activity as its click
		// listener; onClick tells them apart by view id.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		// recyclerView is used without a null check here and in several later methods, so
		// audio_main must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// stationIndex starts at -1 and is resolved once to the station default. It is later used
		// for the share fallback text.
		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Restores the values written by onSaveInstanceState. restoringTrackInfo becomes true
			// if the info dialog was showing or if a track info fetch was still pending, that is,
			// trackInfoItem was saved.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is pushed back into the track title view; setTrackTitle also keeps
			// it in statusText for the next save.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh create, so a recreated activity never
			// replays the launch track. A missing extra gives -1, which means no requested track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Playing the first track automatically is allowed only on a fresh launch that did not
		// come from the notification.
		autoPlayFirst = (savedInstanceState == null) && !fromNotification;
		if (!Radio85925_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When the manager is idle, an expandable list is loaded from
			// Radio85925_playlist.json, with the refresh action enabled. A non-expandable list is
			// built directly from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio85925_track_types, R.array.Radio85925_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 86400000 ms, that is 24 hours, on a normal start. It is 0
				// when the track info dialog is showing or being restored.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// The built list uses the stored shuffle mode, repeat OFF and this class name as
				// owner, and is shown at once through refreshPlaylistView.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio85925/radio_playlist_56";
				Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Radio85925_track_files,
						R.array.Radio85925_track_titles, R.array.Radio85925_track_descriptions,
						R.array.Radio85925_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is already loading or expanding, no request is sent; the result
			// arrives through PlaylistManagerReceiver once onStart registers it. On a fresh create
			// the expandable and refresh flags are computed here, because no saved state supplies
			// them.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio85925_track_types,
						R.array.Radio85925_track_files);
			}
			if (Radio85925_PlaylistManager.isExpanding(this))
			{
				// If the refresh menu item does not exist yet, startRefreshProgress only sets
				// startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
				startRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// Passing -1 means no palette swatch, so applyToolbarColors falls back to the toolbar
		// theme's primary color.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout once the delayed ad load fires.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles the control buttons. Play, pause and stop send actions to the service, and prev and
	 * next move the service when it plays this list and only the local index otherwise. Shuffle
	 * toggles, and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play needs a bound service. The service is given this list first so that
				// TRACK_INDEX refers to it; with no playlist the index sent is 0.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					String eventName = getEventName();
					String screenName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// If the service plays this list, it is told to step back. Otherwise only the
				// local current index moves and the rows redraw, so the next play starts from the
				// new index.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			else if (id == R.id.indicator_shuffle)
            {
                // --- toggle shuffle mode ---
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
	                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
	                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // --- cycle through repeat modes
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first press selects ONE_TRACK.
                switch (repeat)
                {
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
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set by onCreateItemContextMenu. -1 marks an entry from
		// elsewhere, which goes to the superclass.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
			case 1: // --- set as ringtone
			{
				if (ringtoneEnabled)
				{
					// Sound entries first need write-settings access, which canWriteSettings
					// always grants below Android M. Without it, requestWriteSettingsPermission
					// stores the choice and shows a dialog, and the flow resumes in
					// onActivityResult with request code 50.
					if (canWriteSettings())
					{
						setTrackAsSoundWithPermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: // --- set as notification sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setTrackAsSoundWithPermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: // --- set as alarm tone
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setTrackAsSoundWithPermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4: // --- share
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							// Shares the row's formatted now-playing text. An empty result falls
							// back to listening_to with the station name from stationIndex.
							String text = buildNowPlayingText(selected);
							if (text.length() == 0)
							{
								String appLabel = StationNames.getName(this, stationIndex);
								text = getString(R.string.listening_to, appLabel);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6: // --- show track info
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null)
					{
						// The row is stored for onPrepareDialog, which starts the metadata fetch
						// when progress dialog 3 is shown.
						trackInfoItem = selected;
						showDialog(3);
					}
				}
				break;
			}
			default:
			{
				// Group ids not handled above are matched again here, so cache and playback row
				// actions live in a second switch; unknown groups return to the superclass.
				switch (item.getGroupId())
				{
					case 11: // --- play selected item and begin download
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Builds a PLAY intent for this row and wraps it in a service
								// PendingIntent with its own request code, so the cache service
								// can start playback once the download is done. A second
								// PendingIntent that reloads Radio85925_playlist.json travels
								// inside it under PLAYLIST_LOAD_INTENT.
								int downloadRequestCode = RequestCodes.next();
								Playlist playlist = this.playlist;
								String title = audioItem.title;
								Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
								intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
								if (playlist != null) intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);
								intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio85925_PlaylistManager.getActionPrefix());
								if ((title != null) && !title.isEmpty()) intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
								Intent loadIntent = Radio85925_PlaylistManager.createLoadIntent(this, "Radio85925_playlist.json");
								PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0);
								intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
								PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode,
										intent, 0);
								if (pendingIntent != null)
								{
									// A bound cache service is called directly. Otherwise
									// AudioCacheService is started with the DOWNLOAD action
									// carrying the URI, AUTOPLAY true and the pending play intent.
									if (audioCacheService != null)
									{
										audioCacheService.download(audioItem.uri, false, true, pendingIntent);
									}
									else
									{
										Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									String eventName = getEventName();
									String screenName = getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					case 12: // --- queue and download selected item
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// Only downloadable, non-live items are queued. Without a bound
								// cache service the same DOWNLOAD action is sent with AUTOPLAY
								// false and no play intent.
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									if (audioCacheService != null)
									{
										audioCacheService.queueDownload(audioItem.uri);
									}
									else
									{
										Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
						break;
					}
					case 13: // --- cancel selected item download
					{
						// Cancelling a download needs the bound cache service; without it the
						// selection does nothing.
						if ((playlist != null) && (audioCacheService != null))
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}
					case 14: // --- play selected item
					case 15:
					{
						playTrack(position);
						String eventName = getEventName();
						String screenName = getActivityTitleForAnalytics();
						break;
					}
					case 16: // --- pause playing selected item
                    {
                        if ((audioService != null) && (playlist != null))
                        {
                            // Pause, stop and reset act only when the service plays this list and
                            // isCurrentIndex(position) holds.
                            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (isPlaying)
                            {
	                            // Turning auto-play off before pausing means the service does not
	                            // move on by itself after this explicit pause.
	                            audioService.playerType = 3;
	                            audioService.setAutoPlay(false);
	                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    case 17: // --- stop playing selected item
                    {
                        if ((audioService != null) && (playlist != null))
                        {
                            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (isPlaying)
                            {
	                            audioService.playerType = 3;
	                            audioService.setAutoPlay(false);
	                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    case 18: // --- reset selected item download progress
                    {
                        if ((audioService != null) && (playlist != null))
                        {
                            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (isPlaying)
                            {
	                            // For the current track, playback is stopped through a direct
	                            // service call rather than an intent before its cached progress is
	                            // zeroed. For any other row only the progress is zeroed, and only
	                            // when the cache service is bound.
	                            audioService.playerType = 3;
	                            audioService.setAutoPlay(false);
	                            audioService.stopPlayback();
                                if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    case 19: // --- delete any cached data for selected item
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // Deletes the row's cached data directly, or by starting
                                // AudioCacheService with the DELETE action and the URI when the
                                // service is not bound.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCached(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                    {
                        return super.onContextItemSelected(item);
                    }
				}
				break;
			}
		}
		// Reaching the end means the selection was handled here, so the menu system stops looking.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is forced into the toolbar when enabled and removed otherwise. The
		// refresh item stays only while needRefreshAction is set.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			// refreshMenuItem is the item that start and stop of refresh progress expand and
			// collapse. A start requested before the menu existed is applied now through
			// startProgressWhenReady.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String text = "";
				// When the service has a track, the text is listening_to with the now-playing
				// text, then a space and the URI if the current item is remote. For example,
				// now-playing "X" with remote URI U gives the listening_to text for "X", a space,
				// then U.
				if ((audioService != null) && audioService.hasTrack())
				{
					// --- part 1) now playing (if any)
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title, so a service showing it
					// falls through to the URI or the station fallback.
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					// --- part 2) add URL if it exists
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				}
				else
				{
					// Without a service track, the local current item is formatted by
					// buildNowPlayingText. A current index of -1 leaves the text empty for the
					// station fallback.
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0)
				{
					String appLabel = StationNames.getName(this, stationIndex);
					text = getString(R.string.listening_to, appLabel);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.shuffle_mode_on: // --- set shuffle mode on
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// result is false so the superclass also sees the item after the mode has been
				// stored; unlike the toolbar indicators, no toast is shown.
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: // --- set shuffle mode off
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_all: // --- set repeat all tracks mode
			{
				// Repeat modes are set only when a playlist exists; otherwise result stays false
				// and the superclass handles the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: // --- set repeat single track mode
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_off: // --- set repeat off
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: // --- reload listing
			{
				// The scroll position and state are saved before the manager is asked to expand
				// the list again from resources.
				savePlaylistState();
				expandPlaylist();
				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
				break;
			}
			default:
				result = false;
				break;
		}
		// The superclass is consulted only when this switch returned false.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Writes the keys that onCreate reads back. The dialog's scroll offset is captured only
		// while the track info dialog is showing and its view exists; otherwise the last stored
		// offset is saved.
		if (trackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves scroll position, playback state and current track to preferences each time the
		// screen leaves the foreground. retainingInstance is reset here and set again only by
		// onRetainCustomNonConfigurationInstance.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		// --- use default action ---
		super.onBackPressed();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists refresh on return: ads are refreshed, an EXPANDED status triggers
		// a new expansion and a SAVED status a load with a 24-hour maximum age. Other statuses
		// leave the list alone.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio85925_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
		// is now granted and a choice is pending, the storage permission step continues; otherwise
		// the pending choice is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
				{
					setTrackAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the menu group passed on by setTrackAsSoundWithPermission. Groups 1
		// and 2 map to sound types 1 and 2, and group 3 maps to type 4, the alarm sound in
		// getSoundTypeName.
		int soundType;
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					int trackIndex = pendingTrackIndex;
					soundType = 1;
					setTrackAsSound(trackIndex, soundType);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					int trackIndex = pendingTrackIndex;
					soundType = 2;
					setTrackAsSound(trackIndex, soundType);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					int trackIndex = pendingTrackIndex;
					soundType = 4;
					setTrackAsSound(trackIndex, soundType);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending choice is cleared after every result, whether granted, denied or for an
		// unrelated code, so a later request never reuses it.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

    @Override
    public void onStart()
    {
        super.onStart();
	    // Reads the player type preference on each start.
	    streamType = PodcastPreferences.getPlayerType(this);
	    if (!serviceBound && !serviceBinding)
        {
	        // serviceBinding is set before bindService so a second onStart does not bind again and
	        // onStop unbinds even when the connection has not been made yet.
	        serviceBinding = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field to null, so every start registers exactly once.
        if (audioServiceReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
	        filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
	        filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
	        filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        {
		        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        {
		        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardario.Music70s.radio.Radio85925.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        {
		        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
        }
	    // The UI is synced here too, although audioService is still null on a first start; the
	    // later onServiceConnected repeats the sync.
	    syncPlaybackUi();
    }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch: the controls background keeps its color, but the text and icon
		// colors are still reapplied from the theme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null)
			{
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
    public void onStop()
    {
        super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding, since an
		// expansion saves its own result.
		if (playlistExpandable)
		{
			if (!Radio85925_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// The cache sync task is cancelled with interruption and released; its loop checks
		// isCancelled on each item.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
	        serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
        }
	    if (playlistManagerReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
	    }
	    // progressUpdater may be posted on either view, so callbacks are removed from both. The
	    // title and seek bar views are then dropped and looked up again later.
	    if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
	    if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
	    trackTitleView = null;
	    seekBar = null;
	    stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
		// Cancels any running metadata fetch and clears the item and service reference before the
		// superclass tears down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	    trackInfoItem = null;
	    audioService = null;
	    super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio85925_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 shows track info. Its inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position; OK
            // and cancel both clear showingTrackInfo.
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
	                    .setTitle(R.string.track_info_dialog_title)
	                    .setView(trackInfoView)
	                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                    {
		                    @Override
		                    public void onClick(DialogInterface dialogInterface, int i)
		                    {
			                    showingTrackInfo = false;
		                    }
	                    })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener()
	                    {
		                    @Override
		                    public void onCancel(DialogInterface dialog)
		                    {
			                    showingTrackInfo = false;
		                    }
	                    })
	                    .create();
                break;
            }
            // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
	                        trackInfoItem = null;
	                        removeDialog(3);
                        }
                    }
                });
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields each time it is shown. Each empty field
		// hides its heading, divider line and text together, so a missing artist hides all three
		// artist views.
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView;
					View headingView;
					View lineView;
					// ---
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// A missing or empty title shows the track_has_no_title string instead of
						// a blank line.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// ---
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					// ---
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					// ---
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					// ---
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					// ---
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new description has
								// been laid out, which lets a saved offset, for example after
								// rotation, land on the right spot.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					// ---
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the fetch for trackInfoItem. Live streams use ShoutcastInfoTask,
			// assets use AssetInfoTask on an opened file descriptor, and other items use
			// StreamInfoTask; each reports through showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose URI is stored in lastBadHtml skips the fetch and shows
					// the dialog at once with empty metadata.
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener()
						{
                            @Override
							public void onTrackInfo(TrackMetadata trackMetadata)
							{
								showTrackInfo(item, trackMetadata);
							}
                        });
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
                    trackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
                        public void onTrackInfo(TrackMetadata trackMetadata)
						{
							showTrackInfo(item, trackMetadata);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String uri = item.uri;
							// A non-empty playlist folder is prefixed to the asset path. For
							// example, folder "music" and URI "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the URI as is.
							String path = (playlist != null) ? playlist.folder : null;
							if ((path != null) && !"".equals(path))
							{
								uri = path + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog still appears, posted to the handler, with empty metadata.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
                                    @Override
									public void run()
									{
										showTrackInfo(item, TrackMetadata.empty());
									}
                                });
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// --- no item: just dismiss the progress dialog
				if (handler != null)
				{
					// With no item to fetch, the progress dialog is removed through a posted
					// runnable instead of during its own preparation.
					handler.post(new Runnable()
					{
                        @Override
						public void run()
						{
							removeDialog(3);
                        }
                    });
				}
			}
		}
	}

	// endregion Event handlers --------------------------------------------------------------------

	// region Properties ---------------------------------------------------------------------------

	int stationIndex = -1;

	// endregion Properties ------------------------------------------------------------------------

	// region Fields -------------------------------------------------------------------------------

	private static AndromoActivity.ThemeHelper reachabilityChecker = new AndromoActivity.ThemeHelper();

	/**
	 * The list shown on this screen. Manager broadcasts replace it whole, and onServiceConnected
	 * may replace it with the service's own instance when the two pass isSameAs.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheRequest cacheStatusLoader;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Created in the constructor; onStart binds with it and onStop unbinds it.
	 */
	private ServiceConnection audioServiceConnection;
	/**
	 * Null until onServiceConnected and again after onDestroy. Nearly every playback path checks
	 * it first.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection. Cache actions fall back to intents for AudioCacheService
	 * when it is null.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ServiceConnection cacheServiceConnection;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Content view of dialog 2, created in onCreateDialog.
	 */
	View trackInfoView;
	/**
	 * Track info values shown by dialog 2. They are saved and restored with the instance state so
	 * the dialog reopens with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; cleared once showTrackInfo runs or the fetch is
	 * cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream that produced no metadata, so isNewHtml can skip fetching it
	 * again. It is volatile because the fetch result path and the main thread both touch it.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The toolbar refresh item, or null while the menu is not built or has no refresh action.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Whether the list comes from the playlist manager, whether the menu keeps a refresh action,
	 * and whether the spinner should start once the menu exists.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	/**
	 * serviceBinding is true from bindService until onStop; serviceBound is true only between
	 * onServiceConnected and a disconnect or onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheConnected;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean retainingInstance;
    private boolean autoPlayFirst;
    /**
     * Track index requested by the launch intent, or -1 for none; it is consumed by the first
     * autoplay check.
     */
    private int autoPlayTrack = -1;

    /**
     * Sound choice carried across the permission dialogs. pendingSoundType holds the menu group
     * (1, 2 or 3) and both fields are -1 when nothing is pending.
     */
    private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

	private int toolbarColor;
	private int themeTextColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	private int lastRotation = -1;

	private Toast toast = null;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread's
	 * looper.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Last text given to the title view, kept even while the view is not found so it can be saved
	 * and restored.
	 */
	private String statusText;
	private boolean blinkOn = false;
	/**
	 * Each tick toggles the time label's visibility. blinkOn starts false, so the first tick hides
	 * the label and the next shows it.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// endregion Fields ----------------------------------------------------------------------------

	// region Methods ------------------------------------------------------------------------------

	private String buildNowPlayingText(AudioItem item)
	{
		// For example, title "Song" with no artist, album "LP" and year "1975" gives "Song (LP,
		// 1975)", followed by a space and the URI if the item has a URL. An item without a title
		// uses its URI alone. A non-empty result is wrapped in listening_to; an empty one gives an
		// empty string.
		String nowPlaying = "";
		if (item != null)
		{
			nowPlaying = item.title;
			if ((nowPlaying != null) && (nowPlaying.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// With an artist, the parentheses hold the artist followed by any album and year,
				// each after ", ". For example, title "T", artist "A" and year "Y" give "T (A,
				// Y)".
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += " (";
					if (hasArtist)
					{
						nowPlaying += artist;
						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							nowPlaying += album;
							if (hasYear)
							{
								nowPlaying += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								nowPlaying += year;
							}
						}
					}
					nowPlaying += ")";
				}
				// --- part 2) add URL if it exists
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				// An item without a title uses its URI alone, without the remote check that
				// appends a URI to titled items.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
		}
		// The result is wrapped in the listening_to string, so callers test the returned length to
		// decide on their own fallback.
		return ((nowPlaying == null) || (nowPlaying.length() == 0)) ? "" : getString(R.string.listening_to, nowPlaying);
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view cannot be found, so a later save still carries
		// the text.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void setTimeText(String text)
	{
		// The time view is looked up only when not already held.
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void syncPlaybackUi()
	{
		// Does nothing unless the service is playing this list. The title is reloaded from the
		// service only when trackTitleView is null, which happens after playTrack or onStop has
		// dropped it.
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				// A position of -1 shows 0:00 instead of a formatted time.
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying())
				{
					// While playing, progressUpdater starts one second later and keeps reposting
					// itself until playback stops.
					if (timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setSeekBarToStart()
	{
		// This is the only place that looks up the seek bar view; until it runs, position updates
		// change only the time text.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void applyToolbarColors(int swatchTextColor)
	{
		// -1 takes the text color from the toolbar theme's primary color when the theme attribute
		// resolves, and otherwise keeps the current themeTextColor. Any other value is used
		// directly. The play, pause and stop icons and both labels are tinted with that color.
		if (swatchTextColor == -1)
		{
			// --- no swatch color: use the primary color of the toolbar theme, if any
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				themeTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			themeTextColor = swatchTextColor;
		}
		toolbarTextColor = themeTextColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			// toolbarTextColor takes the theme's accent color, falling back to themeTextColor when
			// there is no toolbar theme.
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeTextColor);
		}
			ImageView imageView = (ImageView) findViewById(R.id.play);
			if (imageView != null)
			{
				imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = (ImageView) findViewById(R.id.pause);
			if (imageView != null)
			{
				imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
			}
			TextView textView = (TextView) findViewById(R.id.track_title);
			if (textView != null)
			{
				textView.setTextColor(themeTextColor);
			}
			textView = (TextView) findViewById(R.id.time_current);
			if (textView != null)
			{
				textView.setTextColor(themeTextColor);
			}
			imageView = (ImageView) findViewById(R.id.stop);
			if (imageView != null)
			{
				imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
			}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is bound, a playlist exists and the service's list passes
		// isSameAs against it.
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isNewHtml(String html)
	{
		// --- true unless this is the last html that could not be used
		return (html != null) && !html.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The fetch state is cleared at once; the UI work is posted to the handler because the
		// task listener calls this method.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
                @Override
				public void run()
				{
					removeDialog(3);
					String metaStr;
					// The comparison with TrackMetadata.empty() is by reference, so only that
					// exact instance or null counts as missing metadata.
					if ((metadata == null) || (metadata == TrackMetadata.empty()))
					{
						trackInfoTitle = item.title;
						metaStr = "";
					}
					else
					{
						String EOL = System.getProperty("line.separator");
						// A song title is added under the item title after two line separators.
						// For example, item "Radio" with song "S" becomes "Radio", a blank line,
						// then "S".
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title + EOL + EOL + metadata.getSongTitle() : item.title;
						// A non-zero status shows the online string; zero shows offline. The
						// listener, peak, maximum and bitrate lines follow, one per line.
						String status = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
						String cl = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String pl = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String ml = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String br = getString(R.string.metadata_bitrate, metadata.bitrate);
						metaStr = status + EOL + cl + EOL + pl + EOL + ml + EOL + br;
					}
					trackInfoShoutcast = metaStr;
                    // Artist, album and year are set empty so their rows stay hidden; the scroll
                    // offset resets to 0 for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(2);
                    // A live stream that gave no metadata is remembered in lastBadHtml, so later
                    // requests for it skip the fetch.
                    if (item.type.isLiveStream() && ((metadata == null) || (metadata == TrackMetadata.empty())))
                        lastBadHtml = item.uri;
				}
            });
		}
	}

	// Track-info helper hooks: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo()
	{
	}

	void refreshTrackInfoViews()
	{
	}

	void prepareTrackInfoDialog()
	{
	}

	private void syncServicePlaylist(Playlist newList)
	{
		// Hands newList to the service while keeping the service's playing track selected. Callers
		// assign playlist before calling, so the matches test compares the service's list with
		// newList itself.
		if ((audioService != null) && (newList != null))
		{
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null)
			{
				Playlist.prepare();
				if (!oldList.matches(playlist))
				{
					// A service list that neither matches nor passes isSameAs against newList
					// belongs to other content, so the service is left untouched.
					if (!oldList.isSameAs(newList)) return;
					int index = oldList.getCurrentIndex();
					// The old index is kept if it still points at the service's current item.
					// Otherwise that item is searched in newList, first as an item and then by
					// URI; for example, a track moved from index 4 to 6 is found at 6.
					if ((index == -1) || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newList.indexOf(item);
							if (index == -1) index = newList.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index not found, such as -1, leaves newList's own current index.
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// The service's playback state is copied onto newList only when the service
				// already had a list.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	// endregion Methods ---------------------------------------------------------------------------

	// --- user methods ------------------------------------------------------------------

	private void showToast(String message)
	{
		// Null or empty messages are ignored. One Toast instance is created once and reused, with
		// its text updated for each message.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Second step of setting a sound, after write-settings access. The choice is stored first,
	 * then storage permission is requested if missing, with the menu group as request code, or the
	 * sound is set at once.
	 */
	private void setTrackAsSoundWithPermission(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, a confirm dialog explains the request first.
			// OK requests the permission, and cancel or dismissal clears the pending choice.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
                    @Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingSoundType, the menu group, is the request code, which
								// lets onRequestPermissionsResult tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Radio85925.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingSoundType);
								break;
							}
							default:
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
                };
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
                    @Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
                };
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
			}
		}
		else
		{
			// With permission already granted, group 3 becomes sound type 4 and the others pass
			// through. The argument order changes to track index first, and the pending choice is
			// cleared afterwards.
			switch (soundType)
			{
				case 1:
					setTrackAsSound(trackIndex, 1);
					break;
				case 3:
					setTrackAsSound(trackIndex, 4);
					break;
				case 2:
					setTrackAsSound(trackIndex, 2);
					break;
                default:
                    break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setTrackAsSound(int trackIndex, int soundType)
	{
		// Requires mounted external storage, a playlist, a valid index and a non-live item. Each
		// failure shows its own toast; the no-storage and live-stream toasts name the sound type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// --- a live stream cannot be set as a sound
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Ringtones (type 1) need a device with a phone type; notification and
						// alarm sounds do not.
						if (hasPhoneService() || (soundType != 1))
						{
							// SetRingtoneService gets the item, the playlist folder and the sound
							// type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							// --- cannot set a ringtone - there is no phone service ---
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					// --- invalid track selection ---
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			// --- cannot set any sound type without storage ---
		}
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service, so only a reported
		// PHONE_TYPE_NONE disables ringtones.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// --- if tm is null, we assume available :-)
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	private boolean canWriteSettings()
	{
		// Below Android M there is no per-app write-settings grant, so the check always passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsPermission(int soundType, int trackIndex)
	{
		// Stores the choice, then offers the system write-settings screen for this package. OK
		// opens it with request code 50, and any other button or dismissal clears the pending
		// choice.
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener;
		listener = new DialogInterface.OnClickListener()
		{
            @Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
        };
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
            @Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
        };
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void expandPlaylist()
	{
		// Builds an empty list with this screen's name, shuffle mode and owner, and stores it as
		// the manager's last playlist. The EXPAND intent carries the resource array ids and file
		// name, with saving after expansion turned on.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio85925.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio85925_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio85925/radio_playlist_56";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist unexpanded = expander.build();
		Radio85925_PlaylistManager.setLastPlaylist(unexpanded);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85925_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85925_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85925_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85925_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio85925_playlist.json");
        intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
		// PlaylistManagerReceiver.
		startRefreshProgress();
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load Radio85925_playlist.json within maxAge milliseconds. The answer
		// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio85925.PlaylistManager.action.LOAD", null, this, Radio85925_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio85925_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		// The intent names only the file. The playlist itself is handed over through
		// setLastPlaylist, which is set before the service is started.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio85925.PlaylistManager.action.SAVE", null, this, Radio85925_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio85925_playlist.json");
		Radio85925_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void playTrack(int index)
	{
		// The local index moves even without a service, so the row selection changes either way.
		// The item is read through the adapter, so an adapter that does not hold this index stops
		// playback from starting.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(intent);
            // Dropping the title view makes syncPlaybackUi reload the title from the service.
            trackTitleView = null;
			// When the service is not bound yet, the play intent is also used to bind, and the UI
			// sync then happens in onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

	private String getSoundTypeName(int soundType)
	{
		int id;
		// Accepts only sound types 1, 2 and 4; any other value, including menu group 3, throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case 1:
				id = R.string.ringtone;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(id);
	}

	private static String getEventName()
	{
		// Lower-cases the screen type, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Returns the list's repeat mode, which can be null; only a missing playlist gives OFF.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private void refreshPlaylistView()
	{
		// The adapter is created on the first call and retargeted to the new list later. The saved
		// scroll position is restored after each refresh.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			// --- set the adapter ---
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85925));
		}
		else
		{
			// --- update the adapter's playlist reference ---
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		// Autoplay runs once both a playlist and the service exist. A requested track is played
		// and consumed; otherwise the first track plays if allowed. autoPlayFirst is cleared
		// whenever this block runs.
		if ((playlist != null) && (audioService != null))
		{
            if (autoPlayTrack >= 0)
            {
                boolean sync = playlist.isSameAs(audioService.getPlaylist());
                // Java binds && before ||, so this plays when the service is stopped, or when it
                // is paused on a different list. A service paused on this same list is not
                // restarted.
                if ((audioService.isStopped() || (audioService.isPaused()) && !sync))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean sync = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused()) && !sync))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Shows pause only when the service is playing this screen's list. Exactly one of play and
		// pause is visible.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Polls the service position once per second while it plays. It reposts itself on the seek bar
	 * if one was found, otherwise on the time label, and stops when playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
        @Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private AlertDialog createConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument.
		// Dismissal goes to the separate cancel listener.
		return new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = createConfirmDialog(message, listener, cancelListener);
		dialog.show();
	}

	private void restoreScrollPosition()
	{
		// Scrolls to the listIndex row saved by savePlaylistState, or to row 0 when nothing was
		// saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	private void startRefreshProgress()
	{
		// Before the menu exists there is no item to expand, so the request is kept in
		// startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		// Also clears startProgressWhenReady, so a stop that arrives before the menu exists
		// cancels a deferred start.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void savePlaylistState()
	{
		if (layoutManager == null) return;
		// Saves the first fully visible row, with -1 stored as 0, plus the playlist's playback
		// state and current track. commit writes synchronously before returning.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = ((prefs != null)) ? prefs.edit() : null;
		if (edit != null)
		{
			edit.putInt("listIndex", listIndex);
			if (playlist != null)
			{
				edit.putString("playerState", playlist.playbackState.name());
				edit.putInt("currentTrack", playlist.getCurrentIndex());
			}
			edit.commit();
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// The stored PLAYLIST_MODE preference wins. Without it, the mode comes from the playlist,
		// then the service, then SEQUENTIAL. valueOf throws on an unknown stored name.
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
		}
		return shuffleMode;
	}

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is applied to this list, to whatever list the service holds and to the stored
        // preference; a non-empty message is shown as a toast.
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
        if (list != null) list.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = (prefs != null) ? prefs.edit() : null;
        if (edit != null)
        {
            edit.putString("PLAYLIST_MODE", mode.name());
            edit.commit();
        }
        // --- show a message briefly
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service through its setter, to this list and to the REPEAT_MODE
        // preference; a non-empty message is shown as a toast.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit = (prefs != null) ? prefs.edit() : null;
        if (edit != null)
        {
            edit.putString("REPEAT_MODE", mode.name());
            edit.commit();
        }
        // --- show a message briefly
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    // region Main ---------------------------------------------------------------------------------

	public Radio85925()
	{
		super();

		audioServiceReceiver = null;
		// The connection callbacks are created here so onStart and playTrack can bind with them.
		audioServiceConnection = new ServiceConnection()
		{
            @Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// The binder is cast to ServiceBinder and its serviceRef is read for the service
				// instance.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				syncPlaybackUi();
	            if ((audioService != null) && isPlayingCurrentPlaylist())
	            {
		            if (audioService.getState() == AudioService.PlaybackState.Paused)
		            {
			            if (blinkTimer != null) blinkTimer.stop();
		            }
	            }
	            // A non-empty service list that passes isSameAs is adopted as this screen's list,
	            // so both share one object and its current index. An empty or missing service list
	            // is replaced by ours. A different non-empty list is left alone.
	            if ((playlist != null) && (audioService != null))
				{
					Playlist newState = audioService.getPlaylist();
					if ((newState != null) && (newState.size() != 0))
					{
						if (playlist.isSameAs(newState))
						{
							playlist = newState;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(newState);
						}
						// --- if the playlist doesn't match, leave our copy alone ---
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
				    // sync is recomputed after the possible swap, then the same autoplay rule as
				    // refreshPlaylistView runs, and both autoplay flags are consumed.
				    boolean sync = playlist.isSameAs(audioService.getPlaylist());
				    if (autoPlayTrack >= 0)
				    {
					    if ((audioService.isStopped() || (audioService.isPaused()) && !sync))
					    {
						    playTrack(autoPlayTrack);
					    }
					    autoPlayTrack = -1;
					    autoPlayFirst = false;
				    }
				    else if (autoPlayFirst)
				    {
					    if ((audioService.isStopped() || (audioService.isPaused()) && !sync))
					    {
						    playTrack(0);
					    }
					    autoPlayFirst = false;
				    }
				}
			}

            @Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				// Only the bound flag is cleared; audioService keeps its last reference until
				// onDestroy.
				serviceBound = false;
			}
		};

		cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// The cache service is told which cache file to use and to merge this screen's
				// cache file.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheConnected = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.queueMerge("Radio85925_cache.dat");
			}

            @Override
			public void onServiceDisconnected(ComponentName arg0)
			{
				// Marks the cache service as disconnected and drops cacheStatusLoader;
				// audioCacheService keeps its last reference.
				cacheConnected = false;
				cacheStatusLoader = null;
			}
		};

		setRingtoneReceiver = null;
	}

	// endregion Main ------------------------------------------------------------------------------

}
