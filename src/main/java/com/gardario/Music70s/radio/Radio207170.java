/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService. The list comes from resource arrays in one of two ways.
 * It is built directly in onCreate, or, when it can be expanded, it is loaded, expanded and saved
 * by the Radio207170_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into the shared playlist field. onStart binds the playback service
 * and registers the receivers, and onStop undoes both. playbackConnection and
 * refreshPlaylistAdapter share the autoPlay and autoPlayTrackIndex flags, so a launch starts
 * playback at most once, whichever of them runs with a bound service first. Context-menu actions
 * cover ringtones after permission prompts, track-info dialogs fed by background metadata tasks,
 * sharing, and cache operations.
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
import android.support.v4.content.ContextCompat;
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

import com.gardario.Music70s.radio.AudioService.PlaybackState;
import com.gardario.Music70s.radio.CacheItem.CacheState;
import com.gardario.Music70s.radio.Playlist.AdvanceReason;
import com.gardario.Music70s.radio.Playlist.PlaylistExpander;
import com.gardario.Music70s.radio.Playlist.ShuffleMode;
import com.gardario.Music70s.radio.Playlist.PlaylistSource;
import com.gardario.Music70s.radio.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and it is passed as both the
 * item-click and the context-menu listener of the PlaylistAdapter built in refreshPlaylistAdapter.
 * Most handlers only reach the service when audioService is non-null, so actions taken before the
 * binding completes fall back to local list changes or do nothing.
 */
public class Radio207170 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledFlag = true;

	/**
	 * The one playlist file name used for LOAD, SAVE and EXPAND requests to the manager service,
	 * and in the reload intent attached to cache-and-play.
	 */
	private final static String fileName = "Radio207170_playlist.json";
	/**
	 * Keys in the activity's own getPreferences file, written together by savePlaybackState.
	 * Within this class only listIndexKey is read back, by restoreScrollPosition.
	 */
	private final static String listIndexKey = "listIndex";
	private final static String playerStateKey = "playerState";
	private final static String currentTrackKey = "currentTrack";

	/**
	 * The two ids go through showDialog, onCreateDialog and onPrepareDialog. The progress dialog
	 * (3) starts a metadata lookup, and that lookup replaces it with the info dialog (2).
	 */
	private final static int TRACK_INFO_DIALOG_ID = 2;

	private final static int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Static, so every instance of this activity shares one helper; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper sharedHelper = new AndromoActivity.ThemeHelper();

	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Set when playbackConnection connects and cleared in onDestroy. onServiceDisconnected leaves
	 * it set, so code checks both this and the flags below.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set just before bindService, so onStart does not bind a second time while the connection is
	 * pending, and onStop still unbinds a binding that has not connected yet.
	 */
	private boolean serviceStarting = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private boolean playlistExpandable;
	private boolean autoPlay;
	/**
	 * Track index from the launch intent, with -1 meaning none. The first code path that has both
	 * a playlist and a bound service consumes it.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Ringtone request kept across the write-settings and storage permission dialogs: the type (1
	 * ringtone, 2 notification, 3 alarm) and the list row. Both go back to -1 when the request
	 * ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * -1 until onCreate replaces it with StationNames.getDefaultIndex; the share fallbacks use it
	 * for the station name.
	 */
	int stationId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean configChanging;
	private Toast toast = null;

	/**
	 * Contents of the track-info dialog. fillTrackInfo sets them, onPrepareDialog displays them,
	 * and they travel through the instance-state bundle so the dialog survives recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoTitle;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Item whose metadata is being fetched. It is set before the progress dialog is shown and
	 * cleared when the lookup ends or is cancelled. It is saved as a Parcelable so a recreated
	 * activity knows a lookup was running.
	 */
	AudioItem pendingTrack;
	TrackInfoTask currentTask;
	/**
	 * URI of the last live stream whose lookup gave null or empty metadata. isNewBadHtml compares
	 * against it so the same stream is not queried again. It is volatile because the task listener
	 * writes it.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	private int toolbarTextColor = -536870913;
	private int toolbarIconColor = -536870913;

	/**
	 * Flipped on each blinker tick, so the time text alternates between visible and invisible.
	 */
	private boolean trackTitleVisible = false;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a refresh spinner requested before the menu existed, and
	 * onCreateOptionsMenu starts it. needRefresh decides whether the refresh item stays in the
	 * menu. Both are kept in the bundle.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefresh;

	private Playlist playlist;

	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;

	private TextView trackTitleView;
	private String statusText;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it. Dialog work
	 * from metadata callbacks goes through here.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Cancelled and dropped in onStop. Its onPostExecute checks isCancelled, so a cancelled run
	 * never redraws the list.
	 */
	private CacheSyncTask pendingTask;
	private CacheRequest adHelper;

	/**
	 * Connection to the playback service. On each connect it refreshes the controls, reconciles
	 * the service's playlist with this activity's, and performs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance through serviceRef, so calls
			// go straight to the AudioService object without IPC.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// When the service is paused on this list, the blinker is stopped so the time text
			// stops toggling.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			// Reconciliation has three outcomes. If the service holds a non-empty list that
			// isSameAs ours, the activity adopts the service's instance, so both share the current
			// index and state. If the service holds a different non-empty list, nothing is handed
			// over. If it holds no list or an empty one, ours is given to it.
			if (playlist != null && audioService != null) {
				// Sync the service's playlist to the activity's playlist.
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					if (playlist.isSameAs(current)) {
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track index from the launch intent wins over plain autoplay. Both
				// flags are cleared, so the start happens at most once. As in refreshList, a
				// stopped service, or one paused on a different list, autoplays.
				boolean idle = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
				// The return skips the plain-autoplay branch. For example, with AutoPlayTrack 4 on
				// a stopped service, track 4 plays and track 0 is never started.
				if (autoPlayTrackIndex >= 0) {
					if (idle) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlay = false;
					return;
				}
				if (autoPlay) {
					if (idle) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect it names the active cache data file and then queues a merge of this activity's
	 * own cache file into it. setCurrentFile runs first so the merge has a target.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio207170_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			adHelper = null;
		}
	};

	/**
	 * Each time the Blinker runs this runnable, the time text is shown or hidden according to
	 * trackTitleVisible and the flag is inverted, which makes it blink. It is started on Stopped,
	 * Preparing and Playing, and stopped on Paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(trackTitleVisible ? View.VISIBLE : View.INVISIBLE);
				trackTitleVisible = !trackTitleVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing. The seek bar is preferred as the view
	 * to post on; the time text is used when the seek bar is gone. A position of -1 shows "0:00",
	 * and otherwise TimeFormatter formats the position. Rescheduling stops as soon as isPlaying is
	 * false, so a pause ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Receives playback broadcasts from the service and updates the controls, title and time text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service's playlist isSameAs this activity's,
			// so playback of another list never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant. A missing or
				// unknown value makes valueOf throw.
				PlaybackState state = PlaybackState.valueOf(stateText);

				// Each state sets the play/pause buttons and the blinker. Stopped and Preparing
				// also reset the seek bar and the time to "0:00".
				switch (state) {
					case Stopped: {
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Erase the track title when the media player has stopped.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					}

					default:
						break;
				}

				// Redrawn after every state change so each row's playing indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. Otherwise, while the
				// service is Stopped, the title is blanked unless it already shows no_track. For
				// example, statusText "Song A" with a new text of "Song B" on a stopped service
				// gives "".
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						// Erase the track title only after the media player has stopped.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				// An error message replaces the title only when one is present; a null extra
				// leaves the title as it is.
				String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (nowPlaying != null) {
					setTrackTitle(nowPlaying);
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

	/**
	 * Handles the manager service's results. LOADED and EXPANDED both install the manager's
	 * current playlist, NOT_LOADED falls back to expanding from resources, and ERROR with
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares against the old
				// list. It is true when the service is bound and either holds no list or holds one
				// that isSameAs ours. Despite its name, it does not test whether audio is playing.
				boolean isPlaying = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				// Every loaded list is reset to repeat OFF, and its shuffle mode is taken from
				// getPlaylistMode, so a stored PLAYLIST_MODE wins over what the file held.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode order = getPlaylistMode();

				Playlist current = Radio207170_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;

					// syncServicePlaylist may give the list to the service with its current index
					// repaired. The adapter is then pointed at the new instance, and a loaded list
					// is written back through savePlaylist.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					savePlaylist();

					// This second hand-over covers the case syncServicePlaylist returns early
					// from, where the service's list is not the same as the new one.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			}
			else if ("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We'll have to expand the playlist from the default resources.
				expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED except the save. The expand request already asked the
				// manager to save after expanding.
				boolean isPlaying = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode order = getPlaylistMode();

				Playlist current = Radio207170_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Ends the spinner that expandPlaylist started.
				hideRefreshAction();
			}
			else if (!"com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must name a PlaylistStatus constant exactly, or valueOf
					// throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Nothing to do for either result.
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio207170_activity_title);

		// The stub in audio_main is swapped for the radio_controls layout. With NO_ID the inflated
		// root keeps the id it has in its own layout. If inflation gives nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View contents = stub.inflate();
			if (contents == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up only if its field is still empty, and this activity is set as
		// its click listener.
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

		// Resolved only once, while it still holds -1.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean trackInfoActive;

		// Restores the track-info dialog fields, the title text and the spinner flags. A non-null
		// pendingTrack means a lookup was in progress, and that counts as track info being active.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoActive = true;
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoActive = false;
		}

		boolean fromNotification;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh start, so a recreated activity does not
			// restart the chosen track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}

		// Plain autoplay is allowed only on a fresh launch that did not come from the playback
		// notification.
		autoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is requested from the saved file. The
		// maximum age is 86400000 ms (24 hours) normally and 0 when track info is active. The
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		if (!Radio207170_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio207170_track_types, R.array.Radio207170_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// Reload without an age limit while track info is being shown.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else
			{
				// Populate the track list from the resources.
				PlaylistExpander builder = new PlaylistExpander(this);
				// The same name, source, modes and owner as expandPlaylist. The difference is that
				// here the tracks are added at once, so the list is ready before onStart binds the
				// service.
				builder.name = "Radio207170/radio_playlist_69";
				PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio207170_track_files, R.array.Radio207170_track_titles, R.array.Radio207170_track_descriptions, R.array.Radio207170_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already busy. On a fresh start the expandable flag is computed again;
			// after recreation the bundled value stands. A running expansion gets its spinner
			// back.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio207170_track_types, R.array.Radio207170_track_files);
			}

			if (Radio207170_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only expandable playlists react. An EXPANDED status starts a new expansion and returns. A
	 * SAVED status reloads the file with the 24-hour age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio207170_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Reload the playlist if the saved file is too old.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the request code requestWriteSettingsPermission gives the system
		// write-settings screen. If the permission is now granted, the stored ringtone request
		// continues. Otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					handleRingtonePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Negative positions are ignored, so a row that is no longer bound cannot start playback.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The index is set on the playlist first, so the service starts from that row. Without a bound
	 * service only the index changes. With one, the list is handed over and a play intent carrying
	 * TRACK_INDEX is started. If the service is not bound yet, it is bound and the UI waits for
	 * onServiceConnected.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
			startService(intent);

			// Ensure that the title is set again.
			this.trackTitleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Each menu item uses its group id for the action and its item id for the row.
	 * onContextItemSelected reads both back. For example, the ringtone entry on row 4 is group 1
	 * with item id 4.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only if the device reports a phone type. Notification and
		// alarm sounds depend only on their flags.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no row, so it goes to the superclass.
		int position = item.getItemId();
		Intent intent = null;
		boolean tracked = false;

		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		switch (groupId) {
			// Only pendingTrack is set here. onPrepareDialog for the progress dialog reads it and
			// starts the lookup.
			case 6: {
				// Track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrack = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			}

			// Cases 1 to 3 differ only in type. When write-settings access already exists, they go
			// straight to the storage-permission step. Otherwise the type and row are stored while
			// the settings screen is opened.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleRingtonePermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// An item with neither title nor URI gives "", and the share text then
							// names the station instead.
							String messageText = listeningToText(audioItem);
							if (messageText.length() == 0) {
								messageText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Cache-and-play, for downloadable items that are not live streams. A PendingIntent
			// that restarts AudioService with the row, player type 3, playlist id, manager prefix,
			// title and a reload PendingIntent is handed to the cache service as its completion
			// action. A bound cache service gets the call directly; otherwise the same request
			// goes out as a DOWNLOAD intent. Each PendingIntent takes its own code from
			// RequestCodes.next, so they do not replace each other.
			case 11: {
				// Cache and play.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						Playlist current = playlist;

						String title = audioItem.title;

						Intent startPlaying = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
						startPlaying.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
						startPlaying.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if (current != null) {
							startPlaying.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", current.id);
						}
						startPlaying.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio207170_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							startPlaying.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
						}
						Intent updateIntent = Radio207170_PlaylistManager.createLoadIntent(this, fileName);
						startPlaying.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), updateIntent, 0));

						PendingIntent onSuccess = PendingIntent.getService(this, requestCode, startPlaying, 0);
						if (onSuccess != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, onSuccess);
							}
							else {
								Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", onSuccess);
								startService(downloadIntent);
							}
							tracked = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: {
				// Cache.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service, the download intent is only built here
						// and started after the switch.
						if (audioCacheService == null) {
							intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
						}
						else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}

			case 13: {
				// Cancel caching.
				if (playlist != null && audioCacheService != null) {
					AudioItem podcast = playlist.getItem(position);
					if (podcast != null) {
						audioCacheService.cancelDownload(podcast.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				playTrack(position);
				tracked = true;
				break;
			}

			// Pause and stop act only when the service holds this list and the row is its current
			// track. The intent built here is started after the switch.
			case 16: {
				// Pause.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				}
				break;
			}
			case 17: {
				// Stop.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				}
				break;
			}

			// On the current track, restart stops playback and resets that URI's cached progress
			// to 0. On any other row only the progress is reset, and only when the cache service
			// is bound. The list redraws only if something changed.
			case 18: {
				// Restart.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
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
			}

			case 19: {
				// Delete the cached file.
				if (playlist != null) {
					AudioItem podcast = playlist.getItem(position);
					if (podcast != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", podcast.uri);
						}
						else {
							audioCacheService.deleteCached(podcast.uri);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Starts whichever service intent a case left behind: cache, pause, stop or delete.
		if (intent != null) {
			startService(intent);
		}

		if (tracked) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		// Every group handled above reports the selection as consumed, even when a guard made it
		// do nothing.
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the
		// last stored trackInfoScrollY is not saved again.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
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
	 * The scroll position and the playlist state are committed each time the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Saves an expandable list unless the manager is already saving. It then cancels cache
	 * syncing, unbinds from the service, and unregisters the three receivers. The progress updater
	 * is removed from both views because it may have been posted on either. The view fields are
	 * cleared so that later calls look the views up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio207170_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Unbind from the service when this activity is stopped.
		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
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

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels a running metadata lookup so its listener does not open dialogs on a destroyed
		// activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The player type is read from the preferences on every start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Use the preferred type of player for the audio service.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running, and the START action with
		// player type 3 goes with the bind intent.
		if (!serviceBound && !serviceStarting) {
			// Bind to the playback service when this activity is started.
			serviceStarting = true;
			Intent playAudio = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			playAudio.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(playAudio, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is empty, and onStop
		// empties the fields, so repeated starts do not register duplicates.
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
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio207170.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// With a service still bound from an earlier start, this brings the controls up to date at
		// once. Otherwise onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share item is forced into the toolbar or removed. The refresh item is kept only when
	 * needRefresh is set. Its reference is stored so showRefreshAction can expand it, and a
	 * spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status;

		switch (item.getItemId()) {
			// The scroll and playback state are saved before the list is rebuilt through
			// expandPlaylist.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				status = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				status = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopPlaying = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopPlaying);
				}
				status = true;
				break;
			}

			// The shuffle items return false, so super.onOptionsItemSelected also sees them. The
			// repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_on: {
				ShuffleMode order = ShuffleMode.SHUFFLE;
				setShuffleMode(order, null);
				status = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				ShuffleMode order = ShuffleMode.SEQUENTIAL;
				setShuffleMode(order, null);
				status = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					status = true;
				} else {
					status = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					status = true;
				} else {
					status = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					RepeatMode mode = RepeatMode.OFF;
					setRepeatMode(mode, null);
					status = true;
				} else {
					status = false;
				}
				break;
			}

			// The text is built in this order: the service's now-playing text plus the URI of its
			// current item when that item is remote; else the text for the playlist's current
			// item; else the station name. For example, now-playing "Song" with a remote item
			// gives listening_to("Song"), a space, then the item's URI.
			case R.id.share: {
				// Share what is currently playing.
				String messageText = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, trackName);
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					messageText = listeningToText(playlist.getCurrentItem());
				}

				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);

				startActivity(intent);

				status = true;
				break;
			}

			default: {
				status = false;
				break;
			}
		}

		return status || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio207170_activity_title);
	}

	/**
	 * The info dialog is rebuilt from the track-info fields each time it is shown. Each of the
	 * five sections (artist, album, year, the trackInfoShoutcast text, description) shows its
	 * heading, line and text only when its field is non-empty, and hides all three otherwise. The
	 * title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View headingMargin = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingMargin != null) headingMargin.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingMargin != null) headingMargin.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					headingMargin = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingMargin != null) headingMargin.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingMargin != null) headingMargin.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					headingMargin = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingMargin != null) headingMargin.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingMargin != null) headingMargin.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					headingMargin = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingMargin != null) headingMargin.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingMargin != null) headingMargin.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					headingMargin = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (headingMargin != null) headingMargin.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// Restore the saved scroll position once the layout is done.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling earlier would be limited by the old content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (headingMargin != null) headingMargin.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Live streams are queried only if their URI differs from lastBadHtml; a known bad one
			// shows empty metadata at once. Other items use AssetInfoTask or StreamInfoTask. Every
			// path ends in showTrackInfo, which replaces this progress dialog.
			case GETTING_TRACK_INFO_DIALOG_ID: {
				final AudioItem audioItem = pendingTrack;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewBadHtml(audioItem.uri)) {
							pendingTrack = audioItem;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(TrackMetadata metadata) {
									// A null or empty result records the URI, so the next request
									// for the same stream skips the network lookup.
									if (metadata == null || metadata == TrackMetadata.empty()) {
										lastBadHtml = audioItem.uri;
									}
									showTrackInfo(audioItem, metadata);
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							currentTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					}
					else {
						pendingTrack = audioItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;
							try {
								String filename = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets are opened relative to the playlist folder when it is
								// set. For example, folder "music" and uri "a.mp3" give
								// "music/a.mp3", and an empty folder gives "a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e) {
								e.printStackTrace();

								currentTask = null;

								// If the asset cannot be opened, the pending state is cleared and
								// the dialog shows the item with empty metadata.
								pendingTrack = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(audioItem, TrackMetadata.empty());
										}
									});
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(callback);
							currentTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no pending item, for example after a cancel, the progress dialog is
					// removed. The removal is posted so it runs after showDialog has returned.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
			// The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset. Both OK and cancel clear
			// showingTrackInfo, so the dialog is not restored after recreation.
			case TRACK_INFO_DIALOG_ID: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling aborts the lookup and removes the dialog, so the next request builds
				// a fresh one. This happens only if a task is still running.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancel the task.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Stores the pending type and row, then asks for confirmation. OK opens the system
	 * write-settings screen for this package with request code 50. Cancel, the negative button or
	 * dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Second step for ringtones: storage write permission. When the permission is missing, a
	 * rationale dialog may come first. The request code passed to the system is the ringtone type,
	 * which onRequestPermissionsResult maps back. When the permission is already granted, the
	 * matching RingtoneManager type is applied and the pending request cleared.
	 */
	private void handleRingtonePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// Show an explanation dialog; after the user sees it, ask for the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Radio207170.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
				return;
			}

			// The result of the request will be delivered to onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this,
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
				requestCode);
			return;
		}

		// Permission has already been granted.
		switch (requestCode) {
			case 1: {
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the ringtone types passed in handleRingtonePermission, and the
		// row comes from pendingItemIndex. The pending request is cleared whatever the result.
		switch (requestCode)
		{
			case 1:
			{
				// grantResults is empty when the request is interrupted, so the length check comes
				// first.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * A color of -1 leaves the control bar background unchanged. The text color is passed on, and
	 * applyToolbarColors resolves -1 from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1) {
			toolbarColor = color;

			LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * If -1 is given and the theme attribute does not resolve, toolbarTextColor keeps its previous
	 * value. The play, pause and stop icons and the two texts are all tinted with
	 * toolbarTextColor.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1) {
			int layout = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (layout != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, layout));
				toolbarTextColor = textColor;
			}
		}
		else {
			toolbarTextColor = textColor;
		}

		toolbarIconColor = toolbarTextColor;

		int layout = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (layout != 0) {
			toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, layout), toolbarTextColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(toolbarTextColor);

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) timeText.setTextColor(toolbarTextColor);

		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) stopIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Play gives the service this playlist and its current index, or 0 without a playlist.
	 * Previous and next go to the service only when it plays this list. Otherwise they just move
	 * the local index and redraw, without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playAudio.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playAudio.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

				startService(playAudio);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pausePlaying = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pausePlaying);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopPlaying = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopPlaying);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevSong = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevSong);
			}
			else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextSong = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextSong);
			}
			else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			String text;
			ShuffleMode order;
			// Toggles from the effective mode, so any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				order = ShuffleMode.SHUFFLE;
				text = getString(R.string.audio_shuffle_is_on);
			} else {
				order = ShuffleMode.SEQUENTIAL;
				text = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(order, text);
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap moves the playlist's mode on: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;

			switch (mode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, because onSaveInstanceState saves it
	 * and the receiver compares against it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts. Any other value
	 * throws, for example "Invalid type: 7".
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE: {
					nameId = R.string.ringtone;
					break;
				}
				case RingtoneManager.TYPE_NOTIFICATION: {
					nameId = R.string.notification_sound;
					break;
				}
				default: {
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
				}
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	/**
	 * Checks run in order: external storage, playlist, valid row, not a live stream, and telephony
	 * for ringtones. Each failure shows a toast and returns. On success the item, its playlist
	 * folder and the type go to SetRingtoneService, which reports back through
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure the user has telephony available before allowing them to set the ringtone.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 write-settings access needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), the playlist's playback
	 * state name and current index. commit writes synchronously, so the values are stored before
	 * the activity can be killed.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			// Get the current visible item.
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == -1) {
				firstPos = 0;
			}

			// Save the scroll position.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(listIndexKey, firstPos);

					if (playlist != null) {
						editor.putString(playerStateKey, playlist.playbackState.name());
						editor.putInt(currentTrackKey, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the row savePlaybackState stored, or 0 when nothing was stored.
	 */
	private void restoreScrollPosition()
	{
		// Read the current visible item.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt(listIndexKey, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist. Then it restores
	 * the scroll position and, with a bound service, runs the same once-only autoplay as
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio207170));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Operator precedence makes this isStopped() || (isPaused() && !sameList). A
				// stopped service always autoplays, while a paused one autoplays only if it is
				// paused on a different list.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					// Autoplay the user-selected track.
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlay) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					// Autoplay the first track.
					playTrack(0);
				}
			}
			else {
				// No autoplay is pending, so the flags are left as they are.
				return;
			}

			autoPlay = false;
		}
	}

	/**
	 * Yields the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode()
	{
		// A stored value that is not a ShuffleMode constant makes valueOf throw. The fallbacks are
		// used only when nothing is stored.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode order = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			}
			else if (audioService != null) {
				order = audioService.getShuffleMode();
			}
			else {
				order = ShuffleMode.SEQUENTIAL;
			}
		}

		return order;
	}

	private SharedPreferences getPrefs()
	{
		// One preference file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
		// getPreferences file used for the scroll position.
		return this.getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Asks the manager to read fileName if it is younger than the given age. The reply comes as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expirationInterval)
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio207170.PlaylistManager.action.LOAD", null, this, Radio207170_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);
		startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name. The list itself is passed through the manager's
	 * static current playlist, so it is set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent playlistMgr = new Intent("com.gardario.Music70s.radio.Radio207170.PlaylistManager.action.SAVE", null, this, Radio207170_PlaylistManager.class);
		playlistMgr.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
		Radio207170_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistMgr);
	}

	/**
	 * Seeds the manager with an empty playlist that has the name, modes and owner. The resource
	 * array ids go in the intent, and the manager fills the list, saves it, and broadcasts
	 * PLAYLIST_EXPANDED. The spinner runs until that broadcast or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio207170.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio207170_PlaylistManager.class);

		PlaylistExpander builder = new PlaylistExpander(this);
		builder.name = "Radio207170/radio_playlist_69";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio207170_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio207170_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio207170_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio207170_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio207170_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void showRefreshAction()
	{
		boolean delay;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			delay = false;
		}
		else {
			// The menu item doesn't exist yet; start once the menu is created.
			delay = true;
		}

		// True only when the spinner was deferred. onCreateOptionsMenu reads it back and the
		// bundle keeps it.
		startProgressWhenReady = delay;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * False when unbound or without a playlist. Almost every playback action and broadcast is
	 * gated on this.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Hands newPlaylist to the service and keeps it pointing at the service's track. If the
	 * service holds a list that is not the same as the new one, it returns without handing
	 * anything over. For example, if the old index is 5 but row 5 of the new list differs from the
	 * service's current item, the item is searched, then its URI, and a valid hit becomes the new
	 * current index. The service's state is copied in either case.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When this test holds, the index repair is skipped and only the playback state is
				// copied before the hand-over.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service still holds this playlist, so keep pointing at the track it is playing.
					int playlistTrackIndex = oldPlaylist.getCurrentIndex();
					if (playlistTrackIndex == -1 || !newPlaylist.isValidIndex(playlistTrackIndex) || !AudioItem.areSame(newPlaylist.getItem(playlistTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							// First try to find the item itself. If that fails, try using its URI.
							playlistTrackIndex = newPlaylist.indexOf(currentTrack);
							if (playlistTrackIndex == -1) {
								playlistTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							playlistTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistTrackIndex)) {
						newPlaylist.setCurrentIndex(playlistTrackIndex);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Acts only when the service plays this list. The title is set only while trackTitleView is
	 * unset, which happens after playTrack or onStop. A playing service starts progressUpdater one
	 * second later.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while playing this list; play is shown in every other case.
		boolean set = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (set) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (set) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The mode is written to the service, the playlist and REPEAT_MODE, and a toast shows when a
	 * message is given. The menu passes null, so menu changes are silent.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both the activity's list and the service's list are updated, and they may be one instance.
	 * PLAYLIST_MODE is stored, and getPlaylistMode reads it first, so later loads and expansions
	 * keep the choice.
	 */
	private void setShuffleMode(ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0) return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * The same listener serves both buttons, and its which argument tells them apart.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	// Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo() { }
	void refreshTrackInfoViews() { }
	void prepareTrackInfoDialog() { }

	/**
	 * Pending state is cleared on the calling thread. The dialog work is posted to the UI thread:
	 * remove the progress dialog, fill the fields, reset the scroll to the top, and show the info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		currentTask = null;
		pendingTrack = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With metadata, a non-empty song title is added below the item title after two line
	 * separators, for example "Station", a blank line, then "Song". The status line says online
	 * when status is nonzero. Artist, album and year are always emptied, so onPrepareDialog hides
	 * those sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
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
	 * False for a null URI, so no lookup starts without one.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise the file is
	 * checked on disk.
	 */
	private boolean cachedFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Builds the share text. For example, title "Song" with artist "A" and year "1975" gives "Song
	 * (A, 1975)", followed by a space and the URI when the item is shareable. With no title, only
	 * the URI is used. With neither, the text is empty.
	 */
	private String listeningToText(AudioItem item)
	{
		String trackName = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean artist = trackArtist != null && trackArtist.length() > 0;
				boolean album = trackAlbum != null && trackAlbum.length() > 0;
				boolean year = trackYear != null && trackYear.length() > 0;

				trackName = item.title;
				// Only present parts are joined with ", ". For example, no artist with album "B"
				// and year "1975" gives "Song (B, 1975)", and year alone gives "Song (1975)".
				if (artist || album || year) {
					trackName += " (";
					if (artist) {
						trackName += trackArtist;
						if (album) {
							trackName += ", " + trackAlbum;
						}
						if (year) {
							trackName += ", " + trackYear;
						}
					}
					else if (album) {
						trackName += trackAlbum;
						if (year) {
							trackName += ", " + trackYear;
						}
					}
					else if (year) {
						trackName += trackYear;
					}

					trackName += ")";
				}

				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					trackName = item.uri;
				}
			}
		}

		// The result is wrapped in the listening_to string. An empty result stays empty so callers
		// can fall back to the station name.
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	/**
	 * Brings cache entries for this playlist in line with the files on disk and the playback
	 * state. It reads the activity's fields off the UI thread, so activity must be set before
	 * execute. It reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio207170 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean onWifi = NetworkState.isWifi();
				boolean onMobile = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// A current track exists only when the service plays this list.
					boolean currentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For other lists AudioItem.empty() is used, so no item is treated as the
					// current track.
					AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Queue downloads of QUEUED items while on mobile data, and reset the status of
					// PLAYING or STREAMING items that are no longer the current item.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.isRegistered(itemUrl)) {
								CacheItem info = activity.audioCacheService.getItem(itemUrl);

								// See if the cached file still exists.
								if (info.flagged) {
									if (!(onWifi && activity.cachedFileExists(info.fileName))) {
										activity.audioCacheService.setFlagged(itemUrl, false);
										changed = true;
									}
								}
								else if (info.state == CacheState.DOWNLOADED) {
									if (onWifi && activity.cachedFileExists(info.fileName)) {
										activity.audioCacheService.setFlagged(itemUrl, true);
									}
									else {
										activity.audioCacheService.setStatus(itemUrl, CacheState.NONE);
									}
									changed = true;
								}

								CacheState state = info.state;
								// A QUEUED downloadable, non-live item is queued again only when
								// downloads are allowed. A PLAYING or STREAMING entry that is no
								// longer the current track becomes STOPPED.
								if (onMobile && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!currentList || !currentTrack)) {
									activity.audioCacheService.setStatus(itemUrl, CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if (currentList && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUrl, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(itemUrl, CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUrl, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound service only the file checks run. continue skips entries
					// that stay unchanged, so changed is set only for real updates.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							if (activity.audioCacheService.isRegistered(itemUrl)) {
								CacheItem info = activity.audioCacheService.getItem(itemUrl);

								// See if the cached file still exists.
								if (info.flagged) {
									if (onWifi && activity.cachedFileExists(info.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlagged(itemUrl, false);
								}
								else {
									if (info.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (onWifi && activity.cachedFileExists(info.fileName)) {
										activity.audioCacheService.setFlagged(itemUrl, true);
									}
									else {
										activity.audioCacheService.setStatus(itemUrl, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the list only when something changed and the task was not cancelled, so a
			// task cancelled in onStop leaves the views alone.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
