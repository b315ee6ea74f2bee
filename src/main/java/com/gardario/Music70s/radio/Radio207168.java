/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, an
 * AudioCacheService and the Radio207168_PlaylistManager service, all talking back over local
 * broadcasts. onCreate either asks the manager to load or expand the playlist or builds it
 * directly from resource arrays; onStart binds the audio service and registers the receivers, and
 * onStop saves, unbinds and unregisters them. The connection callback and the receivers reconcile
 * the activity's playlist with the service's, run any pending auto-play and keep the play and
 * pause buttons, seek bar, elapsed time and title text in step with the service's state. The track
 * context menu and options menu set tracks as system sounds after write-settings and storage
 * permission steps, share text, fetch track info through a progress dialog and an info dialog, and
 * manage cache downloads. Shuffle and repeat choices are written to shared preferences so later
 * playlists start with them.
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

public class Radio207168 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Index into StationNames; -1 means unset, and onCreate replaces it with the default index.
	 * Sharing uses the station name as fallback text when no track text can be built.
	 */
	int stationIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences before any binding happens.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so repeated shuffle or repeat taps replace the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Starting tint for the control icons and text; applyToolbarColor replaces both from the theme
	 * or the toolbar swatch.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and is cleared only in onStop, while
	 * serviceBound follows the connection callbacks. Together they keep onStart from binding twice
	 * and let onStop unbind a connection that has not connected yet.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Set and cleared by cacheConnection's callbacks.
	 */
	private boolean cacheBound;

	/**
	 * Feature switches read by onCreateItemContextMenu and onContextItemSelected; ringtone,
	 * notification and alarm entries are off by default and sharing is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * True when the track arrays are handed to the playlist manager to load or expand, false when
	 * onCreate builds the playlist itself. It gates the save in onStop and the reload in
	 * onRestart, and is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Visibility the blink runnable applies on its next call; it flips after each call.
	 */
	private boolean progressVisible = false;
	/**
	 * Main-thread handler used to move dialog work out of onPrepareDialog and out of the
	 * track-info listener callbacks.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Refresh menu item whose action view is expanded as a progress indicator while the playlist
	 * is being expanded; null when the menu has not been built or the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress made before refreshItem existed;
	 * onCreateOptionsMenu shows it once the item is found.
	 */
	private boolean startProgressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * The playlist the list shows; it can be replaced by the service's instance in
	 * onServiceConnected or by the manager's loaded playlist in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when none; reset to -1
	 * once it has been acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set on a fresh launch that did not come from a notification, so track 0 plays once both the
	 * playlist and the service are ready.
	 */
	private boolean autoPlayPending;

	/**
	 * Holds the sound type (1 ringtone, 2 notification, 3 alarm) of a pending set-as-sound
	 * request, and permissionRequestType below holds its track index; -1 in either means nothing
	 * is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest trackLoader;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Local broadcast manager that the three receivers below are registered with in onStart and
	 * removed from in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Item whose info is being fetched; while it is non-null onSaveInstanceState stores it, and
	 * onCreate then treats a dialog as being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * Last live-stream uri whose info lookup gave no metadata; isNewBadHtml compares against it so
	 * that uri is not fetched again, and it is carried across recreation in the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * Running info lookup, cancelled from the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the info dialog is meant to be visible; both of its exit paths clear it and
	 * onCreate restores it.
	 */
	boolean showingTrackInfo;
	/**
	 * These strings, with trackInfoShoutcast and trackInfoScrollY, are what onPrepareDialog writes
	 * into the info dialog; showTrackInfo fills them and the instance state keeps them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; saved and restored so the title survives recreation, and
	 * compared with the no_track text when playback stops.
	 */
	private String statusText;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoShoutcast;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * One helper shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	private static boolean enabled = true;

	//===========================================================
	// Listeners
	//===========================================================

	// These are to make sure that the service's playlist and ours are the same. If something happened while the
	// Activity was in the background, the Service can have a different Playlist than we do.
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Stores the service, marks it bound, refreshes the controls, restarts blinking when this
		// playlist is paused, then reconciles the two playlists and runs at most one pending
		// auto-play.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service comes out of the binder's reference, so it can be null here; the checks
			// below guard each use.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;

			// syncPlayerUi changes nothing unless the service is already holding this activity's
			// playlist.
			syncPlayerUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}

			// The service's playlist has priority over the Activity's if it's the same playlist.

			if (playlist != null && audioService != null)
			{
				// The service's playlist, if any, decides which instance the activity keeps.
				Playlist p = audioService.getPlaylist();

				if (p != null && p.size() != 0)
				{
					// Adopting the service's own instance keeps the activity's current index and
					// playback state equal to what the service is actually playing.
					if (playlist.isSameAs(p))
					{
						// Same playlist.

						playlist = p;
						// Each path in this class that hands the service a playlist also sets
						// playerType to 3, the same value sent as the PLAYER_TYPE extra.
						audioService.playerType = 3;
						// The service is not left to start by itself; starting playback is decided
						// by the canAutoPlay checks below.
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					// If the service has no playlist, connect it with our playlist.

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play waits for the service to be bound. An explicit AutoPlayTrack from the
				// intent wins over track 0, and both flags are cleared so a later reconnect does
				// not play again. As in refreshList, it starts only if the service is stopped, or
				// paused on a different playlist.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

				// Example: launched with AutoPlayTrack 2 while the service is paused on this same
				// playlist gives canAutoPlay false, so track 2 is not started, yet the flags are
				// still cleared.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy sets it
		// to null.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Pointing the cache service at audio_cache.dat and then queueing this activity's own
			// cache file for merging happens on each connection.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio207168_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// The track loader is tied to the connection, so it is dropped with it.
			cacheBound = false;

			trackLoader = null;
		}
	};

	/**
	 * Each call of this runnable flips currentTimeView between visible and invisible, making the
	 * elapsed time flash while paused. It is started on Paused and after reconnecting to a paused
	 * playlist, and stopped on Playing, Preparing, Stopped and in onStop, each stop followed by
	 * forcing the view visible.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Example: with progressVisible false the view is hidden and the flag becomes
				// true, so the next call shows it again.
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);

				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Reads the service position, writes it to the seek bar and time text, and reposts itself
	 * every 1000 ms only while the service reports playing, so a pause ends the loop. onStop
	 * removes it from both views it can be posted on.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int seekPosition;

				if (seekBar != null)
				{
					seekPosition = audioService.getPosition();

					// The service reports -1 when it has no position; the seek bar gets -1 as
					// well, which the progress bar clamps to its minimum, and the time reads 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * A negative position, such as a click on a row without a position, is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added item uses the track position as its item id and the action as its group: 6 info,
	 * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes the
	 * same pairs. Nothing is added for an index the playlist rejects.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// An index the playlist accepts but whose item is null gets a generic header and
				// no info entry.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
			{
				// The ringtone entry also needs a device with a phone radio; notification and
				// alarm sounds do not.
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
	}

	//**Events not in the Activity lifecycle.

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio207168_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The allowed parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor)
	{
		// -1 means no dark swatch, leaving the controls bar colour as it was; the vibrant colour
		// is passed on either way, and applyToolbarColor treats -1 as "use the theme".
		if (darkVibrantColor != -1)
		{
			toolbarColor = darkVibrantColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(vibrantColor);
	}

	/**
	 * Overridden without calling super, so the base class runs nothing here when the user leaves.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	//===========================================================
	// Receivers
	//===========================================================

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored while the service holds a different playlist, so another
		 * screen's playback never changes these controls. STATE_CHANGED and the position, text and
		 * error actions update the matching views.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				// If we're no longer playing our playlist, we don't need these messages.
				return;
			}

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

				// The STATE extra must carry a PlaybackState constant name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState)
				{
					// Playing shows the pause button, refreshes the title and time through
					// syncPlayerUi and stops the flashing.
					case Playing:
						syncPlayerUi();
						updatePlayPauseButtons(true);

						if (blinkHelper != null && currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHelper != null)
						{
							blinkHelper.start();
						}

						break;

					// Preparing resets the seek bar and time to zero and shows the new track's
					// title before playback begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkHelper != null && currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;

					case Stopped:
						// onStop clears seekBar, so after a restart the view is looked up again
						// before resetting it.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkHelper != null && currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stopped player blanks the title unless it already reads the no_track
						// text, which stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// The rows show per-track playback state, so the whole list is rebound after each
				// state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when missing, which shows 0:00.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Example: an empty or missing text shows no_track. A non-empty text arriving
				// while the service is stopped and the title is not no_track blanks the title, so
				// stale text does not appear on a stopped player.
				String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				String status;

				if (message == null || message.length() == 0)
				{
					message = getString(R.string.no_track);
					status = message;
				}
				else
				{
					status = message;

					// Clear the status text when the service is stopped and the text isn't "no track".

					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						status = "";
					}
				}

				setTrackTitle(status);
			}
			else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
			{
				// Without a message the current title is left as it is.
				String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else
			{
				if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The loaded playlist replaces the activity's, takes the saved shuffle mode with
			// repeat off, is reconciled with the service, rebound to the list and saved back, then
			// the controls are refreshed.
			if ("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is called when the service loads a new playlist. Perform the same steps as in the
				// ServiceConnection callback, but using the new playlist.

				boolean playlistLoaded = false;
				Playlist p;

				// Decided before the playlist is replaced: true when the service has no playlist
				// or holds the activity's current one, so it may be switched to the loaded
				// playlist.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					// If the service has no playlist or it's the same one, aim to change tracks.

					playlistLoaded = true;
				}

				// Repeat always restarts as OFF here, while shuffle comes from the saved
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands its result over through this static slot; expandPlaylist and
				// savePlaylist put playlists into the same slot before starting their requests.
				p = Radio207168_PlaylistManager.getLoadedPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and playback state into the new playlist
					// and gives it to the service.
					syncServicePlaylist(playlist);

					updateTrackList();
					// Writes the playlist back through the manager with the modes just applied.
					savePlaylist();

					if (playlistLoaded)
					{
						// playlistLoaded can only be true when audioService was non-null above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// This is called when there is no playlist saved, so expand the track resources into a playlist.

				expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This is called when the service expands the track resources to a playlist. Perform the same steps
				// as in the ServiceConnection callback, but using the new playlist.

				boolean playlistLoaded = false;
				Playlist p;

				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					// If the service has no playlist or it's the same one, aim to change tracks.

					playlistLoaded = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Same handover as the loaded case, but without the save, because the expand
				// request already asked the manager to save.
				p = Radio207168_PlaylistManager.getLoadedPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateTrackList();

					if (playlistLoaded)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh progress is collapsed whether or not a playlist came back.
				hideRefreshAction();
			}
			else
			{
				if ("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
				else
				{
					if ("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.ERROR".equals(action))
					{
						// The status extra uses the shorter PlaylistManager prefix, not the
						// activity-specific one used by the actions.
						String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");

						if (status != null)
						{
							PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

							switch (playlistStatus)
							{
								// Only an expansion failure ends the refresh progress; other
								// errors leave it as it is.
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
		}
	}

	//===========================================================
	// Event Handlers
	//===========================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
		// If the permission was granted and a request is still pending, the flow continues into
		// the storage-permission step; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionRequestType != -1)
				{
					setTrackAsSoundWithPermission(permissionRequestCode, permissionRequestType);
				}
			}
			else
			{
				// We can't do anything, reset the request vars.

				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the service this playlist and sends PLAY with the current index. Pause and stop
	 * forward to the service. Previous and next go to the service only when it holds this
	 * playlist, otherwise they move the local current index. The indicators cycle shuffle and
	 * repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				// Example: a playlist at index 4 sends TRACK_INDEX 4; without a playlist 0 is
				// sent.
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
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
			// If this is the active playlist, send the prev command to the Service.

			if (isPlayingThisPlaylist())
			{
				// isPlayingThisPlaylist is true only with a non-null audioService, so the service
				// is available on this path.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null)
			{
				// This will change the current track without playing it. The PLAY command will then use that new track.

				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// If this is the active playlist, send the next command to the Service.

			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else if (playlist != null)
			{
				// This will change the current track without playing it. The PLAY command will then use that new track.

				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE using the mode from preferences first, so it
			// matches the last saved choice.
			Playlist.ShuffleMode mode = getPlaylistMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode
			// counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index stored in onCreateItemContextMenu, and the group selects
		// the action.
		int track = item.getItemId();

		// Items without a track index are left to the base class.
		if (track == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 4 and 6 match the entries built in onCreateItemContextMenu; groups 11 to 19
		// are cache and playback actions on the same track index.
		switch (item.getGroupId())
		{
			case 1:
				// The flag is checked again at selection time. With write-settings access the
				// storage-permission step runs at once; otherwise the user is first sent to the
				// system settings screen.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setTrackAsSoundWithPermission(1, track);
					}
					else
					{
						requestWriteSettingsPermission(1, track);
					}
				}

				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setTrackAsSoundWithPermission(2, track);
					}
					else
					{
						requestWriteSettingsPermission(2, track);
					}
				}

				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setTrackAsSoundWithPermission(3, track);
					}
					else
					{
						requestWriteSettingsPermission(3, track);
					}
				}

				break;

			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					String text = "";

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(track);

						if (audioItem != null)
						{
							// Falls back to the station name when the item yields no text.
							text = buildNowPlayingText(audioItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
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

			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);

					if (audioItem != null)
					{
						// Only the item is recorded here; the progress dialog's onPrepareDialog
						// starts the lookup for it.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}

				break;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code per PendingIntent keeps it from matching an earlier
						// one for a different track, since pending intents with equal intents and
						// the same code are treated as one.
						int requestCode = RequestCodes.next();
						Intent intent;
						Playlist playlistCopy = playlist;
						String fileName = audioItem.title;

						// The PLAY intent is built now but fired later by the cache service once
						// the download finishes, carrying the track index, playlist id, manager
						// prefix, title and a pending load of the playlist file.
						intent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);

						intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", track);
						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

						if (playlistCopy != null)
						{
							intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlistCopy.id);
						}

						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio207168_PlaylistManager.getActionPrefix());

						if (fileName != null && !fileName.isEmpty())
						{
							intent.putExtra("com.gardario.Music70s.radio.extra.TITLE", fileName);
						}

						Intent loadIntent = Radio207168_PlaylistManager.createLoadIntent(this, "Radio207168_playlist.json");

						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (pendingIntent != null)
						{
							// Ask the CacheService to download the item and play it when done.

							if (audioCacheService != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same uri and pending intent starts it.
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						Intent intent;

						// Ask the CacheService to download the item.

						if (audioCacheService != null)
						{
							// Queues the download without the play-when-done step used by group
							// 11.
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}

				break;
			}

			case 13:
			{
				if (playlist != null)
				{
					// Cancelling needs a bound cache service; without one nothing happens.
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(track);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				playTrack(track);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case 16:
			{
				if (audioService != null && playlist != null)
				{
					// Pause and stop apply only when the selected row is the service's current
					// track in this same playlist.
					boolean isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);

					if (isServiceTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(intent);
					}
				}

				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);

					if (isServiceTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(intent);
					}
				}

				break;
			}

			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean refreshList = false;

					// If this is the service's track, clear the player first.

					boolean isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);

					if (isServiceTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// Stopping first keeps the service from continuing a track whose progress
						// is reset to 0 below.
						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(track), 0);
						}

						refreshList = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(track), 0);

							refreshList = true;
						}
					}

					// The list is rebound only when a cache progress was actually reset.
					if (refreshList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);

					if (audioItem != null)
					{
						Intent intent;

						if (audioCacheService != null)
						{
							// Deleting goes straight to a bound cache service, or through a DELETE
							// intent that starts it.
							audioCacheService.deleteCached(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group consumes the selection.
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the list is
	 * set up before any playlist is bound to it, saved state is read before the intent so restored
	 * dialogs change the playlist age, and only then is the playlist loaded, expanded or built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio207168_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id given in radio_controls instead of taking
			// a new one.
			stub.setInflatedId(View.NO_ID);

			View content = stub.inflate();

			if (content == null)
			{
				// Hide empty stub.

				stub.setVisibility(View.GONE);
			}
		}

		// The buttons only exist after the stub is inflated, so they are looked up here and wired
		// to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Use a linear layout manager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set once per instance from StationNames.
		if (stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		boolean showingDialog = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored info dialog, or a restored pending lookup, marks a dialog as being shown.
			showingDialog = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
			{
				showingDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null)
		{
			// Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not play
			// the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Set the flag here, after we've checked the intent extras.

		autoPlayPending = (savedInstanceState == null && !fromNotification) ? true : false;

		// While the manager is already loading or expanding, no new request is started; its
		// broadcast will deliver the playlist.
		if (!Radio207168_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Either load or expand the playlist, depending on current settings.

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio207168_track_types, R.array.Radio207168_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Allow a saved playlist up to a day old, unless a dialog is being restored.

				boolean resuming = !showingTrackInfo && !showingDialog;

				// Example: a plain start accepts a saved playlist up to 24 * 60 * 60 * 1000 =
				// 86,400,000 ms old; with a dialog being restored, 0 is passed instead.
				loadPlaylist((resuming) ? 24 * 60 * 60 * 1000 : 0);
			}
			else
			{
				// Without expansion the playlist is built in memory from the four track arrays and
				// bound at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio207168/radio_playlist_67";

				expander = expander.addTracks(this, R.array.Radio207168_track_files, R.array.Radio207168_track_titles, R.array.Radio207168_track_descriptions, R.array.Radio207168_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				updateTrackList();
			}
		}
		else
		{
			// After recreation the restored flags are kept; only a fresh launch works them out
			// again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio207168_track_types, R.array.Radio207168_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh progress, deferred until the menu exists if
			// needed.
			if (Radio207168_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 applies the theme's toolbar colours until a swatch arrives in onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	/**
	 * Id 2 is the info dialog, filled later in onPrepareDialog; id 3 is the indeterminate progress
	 * dialog shown while info is fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;

		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								// Both the OK button and cancelling clear showingTrackInfo, so a
								// closed dialog is not brought back after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and forgets its item,
						// and removing dialog 3 makes the next request build a fresh one.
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

			default:
				dialog = super.onCreateDialog(id);

				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show share as an action, or remove it.

		if (shareAsAction)
		{
			// With shareAsAction the share item is forced into the toolbar with the share icon;
			// otherwise it is removed.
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

		// Get the action when button is needed.

		if (needRefreshAction)
		{
			// The refresh item is kept and remembered only when refreshing applies, and a progress
			// request made before the menu existed is shown now.
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancel any tasks and let the system reclaim the objects.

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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Becomes the return value for handled items; shuffle items leave it false, so they also
		// reach super, and repeat items count as handled only when a playlist exists.
		boolean updatePlaylist = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					updatePlaylist = true;
				}

				break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					updatePlaylist = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					updatePlaylist = true;
				}

				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				updatePlaylist = true;

				break;

			case R.id.refresh:
			{
				// The scroll position is saved first so that updateTrackList can restore it when
				// the expanded playlist arrives.
				saveListScroll();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				updatePlaylist = true;

				break;
			}

			case R.id.share:
			{
				String text = "";

				// Prefers the service's now-playing text, skipping the no_track text, with the
				// stream uri appended for remote items; then the playlist's current item; then the
				// station name. Example: title "X" on a remote item gives the listening_to text
				// for X, a space and the uri.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				updatePlaylist = true;

				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				updatePlaylist = true;

				break;

			default:
				break;
		}

		// Handled items return true without calling super.
		return updatePlaylist || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position and current track are written to preferences each time the activity
		// pauses.
		saveListScroll();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled only while showingTrackInfo is set and its view exists; dialog 3
		// starts the info lookup for trackInfoItem.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				View heading = null;
				TextView textView = null;
				View line = null;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					String title;

					// An empty or missing title shows track_has_no_title instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}

					textView.setText(title);
				}

				// Each optional section is a heading, a divider line and a text view, shown
				// together when its text is non-empty and hidden together otherwise; artist,
				// album, year, stream statistics and description all follow this pattern.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// content; scrolling before layout would have no content to move
							// through.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Loading-track-info dialog.

			AudioItem audioItem = trackInfoItem;

			if (audioItem != null)
			{
				// Live streams are looked up through the stream-statistics task unless their uri
				// is the last one that failed; other items read tags from an asset or a stream.
				if (audioItem.type.isLiveStream())
				{
					// Radio stream. Skip the lookup if this URL already failed.

					if (isNewBadHtml(audioItem.uri))
					{
						// isNewBadHtml passed: the uri is non-null and differs from lastBadHtml.
						trackInfoItem = audioItem;
						TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
						{
							public final void onTrackInfo(TrackMetadata metadata)
							{
								// A failed lookup records the uri so the next request for it skips
								// straight to the empty-metadata dialog.
								if (metadata == null)
								{
									// Keep the last bad URL so we don't try to download it again.

									lastBadHtml = audioItem.uri;

									metadata = TrackMetadata.empty();
								}
								showTrackInfo(audioItem, metadata);
							}
						};

						trackInfoTask = new ShoutcastInfoTask(trackInfoListener);
						trackInfoTask.execute(new String[]{audioItem.uri});
					}
					else
					{
						// Show the dialog with whatever the track title is.

						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = audioItem;

					TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
					{
						public final void onTrackInfo(TrackMetadata metadata)
						{
							showTrackInfo(audioItem, metadata != null ? metadata : TrackMetadata.empty());
						}
					};

					// An asset uri is relative to playlist.folder when one is set, e.g.
					// folder "music" and uri "a.mp3" open as "music/a.mp3".
					if (audioItem.isAsset())
					{
						// Asset items open a file descriptor on the asset, using playlist.folder
						// as prefix when set.
						trackInfoTask = new AssetInfoTask(trackInfoListener);

						try
						{
							// If there's a folder, add the filename to it.

							String fileName = audioItem.uri;
							String path = playlist != null ? playlist.folder : null;

							if (path == null || "".equals(path))
							{
								// File is at the root directory.
							}
							else
							{
								fileName = path + "/" + fileName;
							}

							AssetFileDescriptor afd = getAssets().openFd(fileName);

							trackInfoTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// On a missing asset, the dialog work is posted instead of run here,
							// so dialog 3 is removed after showDialog has finished showing it, and
							// the info dialog then opens with the title only.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);

										// Show the dialog with whatever the track title is.

										showTrackInfo(audioItem, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						trackInfoTask = new StreamInfoTask(trackInfoListener);
						trackInfoTask.execute(new String[] {audioItem.uri});
					}
				}
			}
			else
			{
				// A progress dialog restored without an item has nothing to fetch, so it is
				// removed on the next main-loop pass.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the sound type passed to requestPermissions (1 ringtone, 2
		// notification, 3 alarm), and the track comes from permissionRequestType. Denial sets
		// nothing; the pending fields are cleared in every case.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}

		// Reset the request vars.

		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to an expandable list refreshes ads and follows the manager's saved status:
		// EXPANDED expands again, SAVED reloads a copy at most 24 hours old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio207168_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist if it's less than 24 hours old.

				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change recreation; onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only when set, so a null reads back as null and no progress
		// dialog is restored.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is captured only while it is showing; otherwise the last stored
		// value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read again on each start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binding happens once until onStop; the bind intent carries START and player type 3 so
		// the service is created with the same type every other request uses.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent bindIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and nulls the field, so a start never registers a receiver twice.
		if (audioReceiver == null)
		{
			IntentFilter commandFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			commandFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			commandFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			commandFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			commandFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			commandFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, commandFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio207168.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service is connected, so it changes nothing on a first start;
		// onServiceConnected syncs again.
		syncPlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding, so a
		// second request does not overlap a running one.
		if (playlistExpandable)
		{
			if (!Radio207168_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Cancel the cache sync task.

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even a binding still in progress, then clears both flags so the next onStart
		// binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinkHelper != null)
		{
			blinkHelper.stop();

			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// The progress loop may be posted on either view, so it is removed from both.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}

		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressRunnable);
		}

		// Dropping the cached title view makes the next syncPlayerUi look it up and set the title
		// from the service again.
		trackTitleView = null;
		seekBar = null;

		// The refresh progress is collapsed whenever the activity leaves view.
		hideRefreshAction();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * E.g. title "T", artist "A", album "B" gives "T (A, B)", and album alone gives "T (B)". A
	 * shareable item gets its uri appended after a space. An item without a title falls back to
	 * its uri. A non-empty result is wrapped in listening_to; an empty one is returned as is.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Returns the empty string for a null item or an item with neither title nor uri.
		String statusText = "";

		if (audioItem != null)
		{
			String nowPlayingText = audioItem.title;

			if (nowPlayingText != null && nowPlayingText.length() > 0)
			{
				String nowPlayingArtist;
				String nowPlayingAlbum;
				String nowPlayingYear;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;

				nowPlayingArtist = audioItem.artist;
				nowPlayingAlbum = audioItem.album;
				nowPlayingYear = audioItem.year;

				hasArtist = (nowPlayingArtist != null && nowPlayingArtist.length() > 0) ? true : false;
				hasAlbum = (nowPlayingAlbum != null && nowPlayingAlbum.length() > 0) ? true : false;
				hasYear = (nowPlayingYear != null && nowPlayingYear.length() > 0) ? true : false;

				// Example: artist "A" with year "Y" but no album gives "T (A, Y)", and a year
				// alone gives "T (Y)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String artistInfo = audioItem.title + " (";

					if (hasArtist)
					{
						artistInfo += nowPlayingArtist;

						if (hasAlbum)
						{
							artistInfo += ", ";
							artistInfo += nowPlayingAlbum;
						}

						if (hasYear)
						{
							artistInfo += ", ";
							artistInfo += nowPlayingYear;
						}
					}
					else
					{
						if (hasAlbum)
						{
							artistInfo += nowPlayingAlbum;

							if (hasYear)
							{
								artistInfo += ", ";
								artistInfo += nowPlayingYear;
							}
						}
						else
						{
							if (hasYear)
							{
								artistInfo += nowPlayingYear;
							}
						}
					}

					artistInfo += ")";

					nowPlayingText = artistInfo;
				}

				if (audioItem.isRemote())
				{
					// If there is text before it, add a space.

					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}

					nowPlayingText += audioItem.uri;
				}

				statusText = nowPlayingText;
			}
			else
			{
				// A title-less item shows its uri once; the remote-uri step above is skipped on
				// this path, so it is not added twice.
				if (audioItem.uri != null && audioItem.uri.length() > 0)
				{
					statusText = audioItem.uri;
				}
			}
		}

		if (statusText.length() > 0)
		{
			statusText = getString(R.string.listening_to, statusText);
		}

		return statusText;
	}

	private void requestWriteSettingsPermission(int type, int track)
	{
		// The sound type and track are stored before the dialog so onActivityResult can resume the
		// request after the settings screen returns.
		permissionRequestCode = type;
		permissionRequestType = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Positive opens the system write-settings page for this package under
						// request 50; negative or cancel drops the pending request.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));

						startActivityForResult(intent, 50);

						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionRequestType = -1;

						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface di)
			{
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		});
	}

	/**
	 * One click listener serves both buttons, so callers tell them apart by the whichButton value.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		AlertDialog confirmDialog = dialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();

		confirmDialog.show();
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored, and the single toast is created on first use.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	//===========================================================
	// Methods
	//===========================================================

	private void applyToolbarColor(int vibrantColor)
	{
		// -1 means no swatch colour: the text colour is taken from the toolbar theme's primary
		// colour, and is left unchanged if the theme attribute does not resolve. The accent colour
		// is then derived from the toolbar theme, and the play, pause and stop icons, title and
		// time take the text colour.
		if (vibrantColor == -1)
		{
			int currentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (currentTheme != 0)
			{
				Context toolbarContext = ThemeUtils.getThemedContext(this, currentTheme);

				textColor = ThemeUtils.getPrimaryColor(toolbarContext);
			}
		}
		else
		{
			textColor = vibrantColor;
		}

		accentColor = textColor;
		int currentTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if (currentTheme != 0)
		{
			Context toolbarContext = ThemeUtils.getThemedContext(this, currentTheme);

			accentColor = ThemeUtils.getAccentColor(toolbarContext, textColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * track is a playlist index and type a RingtoneManager type. Checks run in order: storage
	 * mounted, playlist present, valid item, not a live stream, and for ringtones a phone radio;
	 * each failure shows a toast and stops. Otherwise SetRingtoneService gets the item, folder and
	 * type.
	 */
	private void setTrackAsSound(int track, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(track)) ? playlist.getItem(track) : null;

				if (audioItem != null)
				{
					// Check the item and alert the user if this particular streaming radio can't be set.

					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily, so calls made before the controls exist do nothing.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Moves the playlist's current index, then sends PLAY for that track only if the adapter has
	 * an item there and the service object exists; otherwise only the index changes.
	 */
	private void playTrack(int track)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(track);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null)
		{
			audioItem = adapter.getItem(track);
		}

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", track);

				startService(intent);

				// Clearing the cached title view makes syncPlayerUi take the new track's text from
				// the service.
				trackTitleView = null;

				// When not yet bound, the same PLAY intent is also used to bind, so
				// onServiceConnected syncs the controls when the connection arrives.
				if (!serviceBound)
				{
					serviceBinding = true;

					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					syncPlayerUi();
				}
			}
		}
	}

	/**
	 * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
	 * and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Have the service load the playlist from its JSON file.

		Intent intent = new Intent("com.gardario.Music70s.radio.Radio207168.PlaylistManager.action.LOAD", null, this, Radio207168_PlaylistManager.class);

		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio207168_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void setTrackTitle(String trackTitle)
	{
		// The text is recorded even when the title view is missing, so it can be saved and shown
		// later.
		statusText = trackTitle;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;

				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;

				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;

				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		String name = getString(resId);

		return name;
	}

	/**
	 * Returns true when the uri is non-null and is not the last one that failed. Example: with
	 * lastBadHtml "u", asking for "u" gives false and for "v" gives true.
	 */
	private boolean isNewBadHtml(String url)
	{
		// This html has already failed before, don't try it again.

		boolean badHtml = url != null && !url.equals(lastBadHtml);

		return badHtml;
	}

	private static String getEventName()
	{
		// Always yields "radio_event".
		String event = "Radio".toLowerCase() + "_event";

		return event;
	}

	/**
	 * Places a playlist carrying the name, modes and owner in the manager's static slot, then asks
	 * the manager to expand the four track arrays and save the result to the JSON file. The
	 * outcome comes back as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown until
	 * then.
	 */
	private void expandPlaylist()
	{
		// Have the playlist manager service expand the track resources into a playlist and save it.

		Intent intent = new Intent("com.gardario.Music70s.radio.Radio207168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio207168_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio207168/radio_playlist_67";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio207168_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio207168_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio207168_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio207168_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio207168_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio207168_playlist.json");
		// Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	private void savePlaylist()
	{
		// The playlist goes into the static slot before the SAVE request starts, since the manager
		// reads it from there.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio207168.PlaylistManager.action.SAVE", null, this, Radio207168_PlaylistManager.class);

		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio207168_playlist.json");

		Radio207168_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	// Copies the current track and playback state from the service's playlist to the new one, then hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. When the service's old playlist
		// differs from the activity's and is not the same as the new one, it returns early and
		// leaves the service untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist old = audioService.getPlaylist();

			if (old != null)
			{
				Playlist.prepare();

				if (!old.matches(playlist))
				{
					if (!old.isSameAs(newPlaylist))
					{
						return;
					}

					// Example: old index 3 still holding the service's current item gives position
					// 3; otherwise the item is searched in the new playlist by identity, then by
					// uri, and an index the new playlist rejects leaves its own current index
					// unchanged.
					int index = old.getCurrentIndex();
					int position = -1;

					// Use the old index if it still points at the service's track, otherwise look the track up
					// in the new playlist.

					if (index != -1 && AudioItem.areSame(old.getItem(index), audioService.getCurrentItem()))
					{
						position = index;
					}
					else
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							position = newPlaylist.indexOf(current);

							if (position == -1)
							{
								position = newPlaylist.indexOfUri(current.uri);
							}
						}
					}

					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The playback state is copied whenever the service had a playlist, even when no
				// track lookup was needed.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The mode is written to both the activity's and the service's playlist so the next advance
	 * uses it at once, then stored under PLAYLIST_MODE, where getPlaylistMode finds it first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefEdit = prefs.edit();

			if (prefEdit != null)
			{
				prefEdit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the saved mode is in place before any later
				// read.
				prefEdit.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			// The service is told first, then the local playlist, then REPEAT_MODE is stored; a
			// null message skips the toast, as menu selections pass.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefEdit = prefs.edit();

			if (prefEdit != null)
			{
				prefEdit.putString("REPEAT_MODE", mode.name());
				prefEdit.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing and the service holds this playlist; exactly one of the
		// two buttons is visible afterwards.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void syncPlayerUi()
	{
		// Updates only while the service holds this playlist. The title is refreshed only when the
		// cached title view is null, that is on first use or after onStop or playTrack cleared it;
		// the progress loop starts when the service is playing.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void showRefreshAction()
	{
		// If the menu item isn't ready yet, show the progress once it is.

		if (refreshItem != null)
		{
			// Expands the refresh action view as progress; when the menu is not built yet the
			// request is remembered for onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshItem);

			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	private void hideRefreshAction()
	{
		// Clears any remembered request too, so a menu built later does not show stale progress.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressPending = false;
	}

	private boolean cachedFileExists(String fileName)
	{
		// False without a bound cache service or a non-empty file name; otherwise checks the file
		// at the path the cache service gives.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void updateTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and later given each new playlist, then the saved scroll
		// position is restored.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio207168));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Auto-play waits for both a playlist and the service; if either is missing the flags stay
		// set and onServiceConnected handles them.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Auto-play starts only if the service is stopped, or paused on a different
				// playlist, so a paused track of this playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				// An explicit track is tried once, even when the service state blocked it.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing was pending, so the flag is left untouched.
				return;
			}

			// Cleared after either auto-play branch, whether or not playback started.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPrefs()
	{
		// Preferences file shared by the shuffle and repeat settings.
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// A stored mode name wins; otherwise the local playlist's mode, then the service's, then
		// SEQUENTIAL.
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void restoreListScroll()
	{
		// getPreferences uses a file private to this activity class, separate from getAudioPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, with 0 when no row is fully visible, along
			// with the playlist's playback state name and current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor prefEdit = prefs.edit();

				if (prefEdit != null)
				{
					prefEdit.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						prefEdit.putString("playerState", playlist.playbackState.name());

						int position = playlist.getCurrentIndex();

						prefEdit.putInt("currentTrack", position);
					}

					prefEdit.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and playlist exist and the service holds the same playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean active = false;
		if (audioService != null && playlist != null)
		{
			active = playlist.isSameAs(audioService.getPlaylist());
		}
		return active;
	}

	private boolean canWriteSettings()
	{
		boolean enabled = true;

		// Before Android M no runtime check exists, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			enabled = Settings.System.canWrite(this);
		}

		return enabled;
	}

	private boolean hasPhoneService()
	{
		boolean hasService = true;

		// Without a TelephonyManager the device is assumed to have a phone; with one, any phone
		// type except NONE counts.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			hasService = false;

			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				hasService = true;
			}
		}

		return hasService;
	}

	private static boolean isExternalStorageMounted()
	{
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		return isMounted;
	}

	//===========================================================
	// Classes/Interfaces
	//===========================================================

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads; doInBackground dereferences it,
		 * so it must be set before execute.
		 */
		Radio207168 activity;

		@Override
		protected final Object doInBackground(Object[] data)
		{
			// Walks each playlist track the cache service has registered and reconciles its cache
			// state with the stored files and the service's playback, returning whether anything
			// changed so onPostExecute knows to rebind the list.
			boolean changesMade = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// The cached file is used only when allowWifi is true, and queued downloads start
				// only when allowMobile is true.
				boolean allowWifi = NetworkState.isWifi();
				boolean allowMobile = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// Get the current track to check for an URI match when syncing cache items that have the PLAYING state.

					boolean currentPlaylistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist active, AudioItem.empty() is compared instead, so no
					// track here matches the service's track.
					AudioItem serviceTrack = (currentPlaylistIsActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem playlistTrack = activity.playlist.getItem(i);

						if (playlistTrack != null)
						{
							String uri = playlistTrack.uri;
							// Compared against the service's track, or against the empty item when
							// another playlist is active.
							boolean itemIsServiceTrack = playlistTrack.isSameAs(serviceTrack);

							if (activity.audioCacheService.isRegistered(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A flagged item loses its flag when the file is missing or wifi
								// use is not allowed; a downloaded, unflagged item is flagged when
								// usable and otherwise reset to NONE.
								if (cacheItem.flagged)
								{
									// Clear the flag if the cached file can't be used.

									if (!(allowWifi && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setFlagged(uri, false);

										changesMade = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowWifi && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setFlagged(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changesMade = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// cacheState is read from cacheItem as fetched above; queued,
								// downloadable, non-live tracks are handed to the cache service's
								// download queue.
								if (allowMobile && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Download anything that is queued.

									if (playlistTrack.isDownloadable() && !playlistTrack.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(playlistTrack.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylistIsActive || !itemIsServiceTrack))
								{
									// This item isn't the service's track any more.

									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

									changesMade = true;
								}
							}

							// Set the service's track to streaming, playing or paused so the list shows the correct state.

							if (currentPlaylistIsActive && itemIsServiceTrack)
							{
								// The service's own track gets STREAMING or PLAYING while playing
								// and PAUSED while paused; other rows left in a playing state were
								// set to STOPPED above.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changesMade = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

									changesMade = true;
								}
							}
						}
					}
				}
				else
				{
					// There's no service. Just sync the items with the cached files.

					int itemCount = activity.playlist.size();

					// Without a service only the flag and file checks run; a flagged item with a
					// usable file, or an item not in DOWNLOADED, is skipped without counting as a
					// change.
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem playlistTrack = activity.playlist.getItem(i);

						if (playlistTrack != null)
						{
							String uri = playlistTrack.uri;

							if (activity.audioCacheService.isRegistered(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.flagged)
								{
									if (allowWifi && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}

									activity.audioCacheService.setFlagged(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (allowWifi && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setFlagged(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changesMade = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changesMade;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task or one that changed nothing leaves the list alone.
			boolean changesMade = (Boolean)result;

			if (!isCancelled())
			{
				if (changesMade && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void setTrackAsSoundWithPermission(int type, int track)
	{
		// The pending request is stored first, because the rationale dialog and
		// onRequestPermissionsResult read it back later.
		permissionRequestCode = type;
		permissionRequestType = track;

		// Without storage permission, a rationale dialog precedes the request when the platform
		// suggests one; the request code is the sound type, so onRequestPermissionsResult maps it
		// back. With permission granted the sound is set at once and the pending fields cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If permission is not granted, ask for it.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								switch (whichButton)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio207168.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionRequestType = -1;

										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface di)
						{
							permissionRequestCode = -1;
							permissionRequestType = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Type 1 is ringtone, 2 notification and 3 alarm; any other type sets nothing.
			switch (type)
			{
				case 1:
					setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);

					break;

				case 2:
					setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);

					break;

				case 3:
					setTrackAsSound(track, RingtoneManager.TYPE_ALARM);

					break;
			}

			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	// Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo() { }
	void refreshTrackInfoViews() { }
	void prepareTrackInfoDialog() { }

	/**
	 * The task and item are cleared at once so a recreation from here on does not restore the
	 * progress dialog. The posted work removes dialog 3, builds the title and stream statistics,
	 * fills the fields onPrepareDialog reads and shows dialog 2.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dismiss the progress dialog and open the track-info dialog.

					String title = item.title;
					String desc = "";
					String nl = System.getProperty("line.separator");

					removeDialog(3);

					// Set the data members that the dialog will need to set its fields.

					if (metadata != null && metadata != TrackMetadata.empty())
					{
						// Example: item title "R" with song title "S" gives "R", two line
						// separators, then "S".
						if (metadata.getSongTitle().length() > 0)
						{
							title = item.title + nl + nl + metadata.getSongTitle();
						}

						// A status of 0 reads as offline, and any other value reads as
						// online.
						int status = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;

						// The statistics block lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						desc = getString(status) + nl +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					trackInfoTitle = title;
					trackInfoShoutcast = desc;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for every item shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}
}
