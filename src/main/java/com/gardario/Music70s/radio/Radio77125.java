/*
 * Presents one radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService, while a separate playlist manager service loads, expands
 * and saves the playlist file. onCreate either builds the playlist from resource arrays or asks
 * the manager for it. The manager answers with local broadcasts handled by
 * PlaylistManagerReceiver, which adopts the result, syncs it with the service and fills the
 * adapter. onStart binds the audio service and registers three local receivers, and
 * onServiceConnected reconciles the activity's playlist with the service's and runs the one-shot
 * auto-play; onStop undoes the bindings and registrations and saves the playlist.
 * AudioServiceReceiver turns service broadcasts into button, time, title and blinker updates, and
 * context-menu actions reach ringtone setting through chained permission prompts.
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
import android.content.res.AssetManager;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list, which is why setupPlaylistView passes this three times when
 * it builds the PlaylistAdapter.
 */
public class Radio77125 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Static and therefore shared by every instance; in this class it is read only by
	 * isParentReachable, which asks it whether the "material" theme is reachable from this
	 * activity.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	// Set to true while the configuration is changing.
	private boolean configChanging;

	/**
	 * Looked up in onCreate from R.id.recycler without a null check, so the audio_main layout must
	 * contain it. Many methods cast its adapter to PlaylistAdapter, which holds because
	 * setupPlaylistView is the only place that installs an adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only in onCreateOptionsMenu, and only when needRefreshAction is true; otherwise null.
	 * While it is null, startRefreshSpinner cannot expand it and records the request in
	 * startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A deferred spinner request. startRefreshSpinner sets it when the refresh item does not exist
	 * yet, and onCreateOptionsMenu consumes it. It is saved in the instance state so a spinner
	 * requested before a rotation resumes afterwards.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu entry is kept. It is true only for an expandable playlist,
	 * and it is restored from the saved state on recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Stays -1 until onCreate replaces it with StationNames' default index; the share paths use it
	 * to build a fallback text with the station name.
	 */
	int stationId = -1;
	/**
	 * Carries the sound type (1 ringtone, 2 notification, 3 alarm, matching the context-menu
	 * groups) across permission dialogs; -1 means nothing is pending. It also serves as the
	 * runtime-permission request code, so onRequestPermissionsResult can switch on it.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index of the item waiting for a permission grant; it is reset to -1 together with
	 * pendingRequestType whenever a request ends, whether granted, denied or cancelled.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart, so a preference change made elsewhere
	 * takes effect the next time the activity becomes visible.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each of the three receivers is non-null only between onStart and onStop; onStart uses that
	 * null test to avoid registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * URL of the last live stream whose info lookup returned no metadata. The case 3 dialog path
	 * skips the lookup for that same URL and shows empty info instead. It is kept across
	 * recreation through the saved state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It selects
	 * the load-from-file path in onCreate, the status check in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True from the moment showTrackInfo posts dialog 2 until that dialog is confirmed or
	 * cancelled. onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState
	 * records the scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest cacheRequest;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * These four flags are fixed at construction. They decide which entries
	 * onCreateItemContextMenu adds and whether the matching group handlers in
	 * onContextItemSelected act at all.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Current phase of the blink: the blinker runnable shows the time view when it is true, hides
	 * it when it is false, and then flips the flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created without a looper argument, so it binds to the thread that constructs the activity,
	 * the main thread. Runnables posted to it from the info callbacks therefore touch views on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh launch; -1 means none. Whichever
	 * of onServiceConnected and setupPlaylistView first sees both a playlist and a bound service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	@Override protected String getActivityTitleForAnalytics()
	{	
		return getString(R.string.Radio77125_activity_title);
	}
	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }

	/**
	 * Inflates audio_main. onCreate then expects that layout to hold the music_controls stub, the
	 * recycler view and contentAdLayout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean	isDetailActivity() { return false; }
	/**
	 * Delegates to the shared ThemeHelper; the answer depends only on whether the "material" theme
	 * is reachable from this activity.
	 */
	@Override protected boolean isParentReachable() { return themeHelper.isReachable(this, "material"); }

	/**
	 * True only on a fresh launch that did not come from a notification. It asks for track 0 to be
	 * played once the playlist and the service are both ready, and it is cleared after that single
	 * check.
	 */
	private boolean autoPlayOnStart;

	@Override protected boolean isToolbarEnabled() { return true; }

	/**
	 * Receives the toolbar palette. Either argument may be -1 for "no color". A missing status bar
	 * color leaves the control background alone, while a missing primary color makes
	 * applyToolbarColors fall back to the toolbar theme.
	 */
	@Override protected void onToolbarSwatchReady(final int statusBarColor, final int primaryColor)
	{
		// Apply the status bar color to the player controls background.
		if (statusBarColor != -1) {
			// Kept so the color is known later, though here it is also applied immediately to the
			// control strip when that strip is present.
			toolbarColor = statusBarColor;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}

		// Set the control colors from the primary color.
		applyToolbarColors(primaryColor);
	}

	/**
	 * Works out iconColor, taking primaryColor or, when that is -1, the primary color of the theme
	 * named by the toolbar_theme attribute. It then derives accentColor and tints the play, pause
	 * and stop icons and the title and time texts. For example, onCreate passes Color.WHITE, so
	 * every control starts white until onToolbarSwatchReady supplies a palette color.
	 */
	private void applyToolbarColors(int primaryColor)
	{
		if (primaryColor == -1) {
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				// When the toolbar theme attribute does not resolve (0), iconColor keeps its
				// previous value, which starts as the field initializer.
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			iconColor = primaryColor;
		}
		// Accent defaults to the icon color, so it still has a value when no toolbar theme is
		// available for getAccentColor.
		accentColor = iconColor;

		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), iconColor);
		}

		// Every lookup is null-checked because applyToolbarColors can run before or without the
		// control layout being inflated.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// This broadcast receiver will get messages from the audio caching service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Tracks whether the cache service connection is live; it is set and cleared only by
	 * cacheServiceConnection.
	 */
	private boolean cacheBound;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef holds the
			// AudioCacheService; any other binder type would fail this cast.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is named as current first, and this activity's own cache file
			// is then queued for merging into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77125_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Along with the bound flag, any pending cache request is dropped; the
			// audioCacheService field itself keeps its last value.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Reconciles each playlist item's cache record with the files on disk and, when the audio
	 * service is bound, with the track it is playing. It returns a Boolean saying whether any
	 * record changed, and onPostExecute redraws the list only in that case. The activity field
	 * must be assigned before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Radio77125 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			boolean playingThisPlaylist;
			AudioItem currentItem;

			// With no playlist or no cache service nothing is checked, and the task returns false,
			// so no redraw happens.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Network state is sampled once per run, so a Wi-Fi change during the loop does
				// not affect items that come later.
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, currentItem is the empty item. No
					// playlist item then matches it, and the current-track sync below never runs.
					currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					CacheItem.CacheState status;

					// The cancellation check is part of the loop condition, so a cancelled run
					// stops between items and returns whatever changes it has already made.
					for (int songIndex = 0, songCount = activity.playlist.size(); songIndex < songCount && !isCancelled(); songIndex++) {
						AudioItem item = activity.playlist.getItem(songIndex);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							// Playlist item
							if (activity.audioCacheService.isRegistered(url)) {
								// This item is in the cache.
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// Flagged items keep their flag only while on Wi-Fi and their file
								// still exists. Off Wi-Fi, fileExists stays false, so the flag is
								// always cleared there.
								if (cacheItem.flagged) {
									// This item is flagged to clear from the cache when disconnected from WiFi.
									boolean fileExists = false;
									if (wifi) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (cacheFile != null) {
												fileExists = cacheFile.exists();
											}
										}
									}
									if (!fileExists) {
										// Clear the cache status.
										activity.audioCacheService.setFlagged(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// This item is cached on disk.
									boolean fileExists = false;
									// A downloaded item is either flagged, when on Wi-Fi with its
									// file present, or reset to NONE. Both outcomes count as a
									// change, so any DOWNLOADED item triggers a redraw.
									if (wifi) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (cacheFile != null) {
												fileExists = cacheFile.exists();
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setFlagged(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// A QUEUED item is re-queued only when downloads are allowed and
								// the item is a downloadable non-live file.
								status = cacheItem.state;
								if (online && status == CacheItem.CacheState.QUEUED) {
									// This item is queued for download.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// If this item is not now playing... (i.e. it was in the past)
									if (!playingThisPlaylist || !currentTrack) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// record as it is.
							if (playingThisPlaylist && currentTrack) {
								// Synchronize the cache service with the audio service.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the disk checks run, and no playback
					// states are touched.
					for (int songIndex = 0, songCount = activity.playlist.size(); songIndex < songCount && !isCancelled(); songIndex++) {
						AudioItem item = activity.playlist.getItem(songIndex);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isRegistered(url)) {
								// This item is in the cache.
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.flagged) {
									// This item is flagged to clear from the cache when disconnected from WiFi.
									boolean fileExists = false;
									if (wifi) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (cacheFile != null) {
												fileExists = cacheFile.exists();
											}
										}
									}
									if (!fileExists) {
										// Clear the cache status.
										activity.audioCacheService.setFlagged(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// This item is cached on disk.
									boolean fileExists = false;
									if (wifi) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (cacheFile != null) {
												fileExists = cacheFile.exists();
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setFlagged(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * A cancelled run never touches the adapter, even if it recorded changes before stopping.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The audio service.
	private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a bind
     * already issued, so onStart does not bind again while the connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound; /* = false */
	private boolean serviceBindRequested; /* = false */
	 
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // As with the cache service, the binder is cast to ServiceBinder and the service is
            // taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

	        // The controls are refreshed first, from the service's current state, before any
	        // playlist handover below can change it.
	        updatePlaybackUi();

	        // If the player is paused, start the blinker.
	        if (audioService != null && isPlayingThisPlaylist()) {
		        if (audioService.getState() == AudioService.PlaybackState.Paused) {
			        if (blinker != null) {
				        blinker.start();
			        }
		        }
	        }

			// Check if this activity has a new playlist.
			if (playlist != null) {
				if (audioService != null) {
					// Check if the playlist in the service is the same.
					Playlist servicePlaylist = audioService.getPlaylist();
					// Three outcomes. If the service holds a non-empty playlist with the same
					// items, the activity adopts the service's instance, with its index and state,
					// and shows it in the adapter. If the service holds different items, nothing
					// is handed over. If it holds none or an empty one, the activity's playlist is
					// given to the service.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// Computed after the handover, so it reflects what the service now holds.
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Play the track specified in the activity, if there is one.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
							playTrack(autoPlayTrack);
						}
						// Set the member variables so the auto-play track is only used once.
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					}
					else if (autoPlayOnStart) {
						// Play when the service is stopped, or paused on another playlist.
						if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
        }
 
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only serviceBound is cleared here. serviceBindRequested stays true, so onStart does
            // not issue a new bind until onStop has reset both flags.
            serviceBound = false;
        }
    };
	
	// General.
	private View trackInfoView;
	/**
	 * Scroll offset of the description in dialog 2. onPrepareDialog restores it,
	 * onSaveInstanceState captures it, and showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	// Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
	void clearTrackInfo() {}
	void refreshTrackInfoViews() {}
	void prepareTrackInfoDialog() {}
	/**
	 * These texts are filled by showTrackInfo, read by onPrepareDialog and carried through the
	 * saved state, so dialog 2 can be refilled after recreation without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the context-menu request until
	 * showTrackInfo or a cancel clears it. It is saved as a parcelable, and onCreate treats a
	 * restored one as info still showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, if any. Cancelling dialog 3 and onDestroy both cancel it;
	 * showTrackInfo only forgets it.
	 */
	TrackInfoTask infoTask;

	/**
	 * One Toast is created lazily and reused, so a new message replaces the one on screen instead
	 * of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Both colors hold their initializer values until applyToolbarColors runs, which onCreate does
	 * at its end.
	 */
	private int iconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * The last text passed to setTrackTitle, saved and restored through the instance state. The
	 * Stopped handling compares it with the no_track string to decide whether the title should be
	 * blanked.
	 */
	private String statusText;

	/**
	 * Sets up the controls and the list, restores the saved state, reads the launch extras, and
	 * then picks one of three playlist paths. Those paths are building the playlist from resources
	 * now, asking the manager to load it, or waiting on a manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a local broadcast manager to run receivers only within this app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title.
		setToolbarTitle(R.string.Radio77125_activity_title);

		// Inflate the player controls.
		android.view.ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated from a stub, so the music_controls id refers to the stub until
		// inflate() replaces it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from radio_controls instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get references to the player control buttons.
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

		// Setup the main list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean showingInfo = false;
		// The restored values include the track-info texts and the refresh flags. The status text
		// goes straight back into the title view, so the label survives rotation without waiting
		// for the service.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A pending lookup counts as info showing. This makes the playlist load below use
				// a maximum age of 0 instead of one day.
				showingInfo = true;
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
		// Get and check for the AutoPlayTrack intent value.

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// The extra is honored only on a fresh creation; after recreation it is ignored, so a
			// rotation never restarts auto-play.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Save a flag that will specify whether to play on start.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, an expandable playlist is requested from the saved file and a
		// fixed one is built right away. When the manager is busy, the activity waits for its
		// broadcast and shows the spinner if an expansion is running.
		if (!Radio77125_PlaylistManager.isLoadingOrExpanding(Radio77125.this)) {
			// Check if the playlist has to be expanded from the defined playlist when not loading or expanding.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77125_track_types, R.array.Radio77125_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is 86,400,000 ms. That age is passed on to the manager as
				// MAX_AGE_MILLISECS.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 1 day in milliseconds
				if (showingTrackInfo || showingInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Get the playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio77125/radio_playlist_27";
				// addTracks returns the expander that receives the remaining settings and builds
				// the playlist; the repeat mode starts OFF and the shuffle mode comes from
				// getPlaybackOrder.
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(Radio77125.this,
						R.array.Radio77125_track_files, R.array.Radio77125_track_titles,
						R.array.Radio77125_track_descriptions, R.array.Radio77125_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				// The adapter is attached as soon as the playlist exists. The service is usually
				// not bound yet, so auto-play is normally left to onServiceConnected.
				playlist = resourceExpander.build();

				setupPlaylistView();			
			}
		}
		else {
			// The playlist was saved and/or an expansion is in progress.
			if (savedInstanceState == null) {
				// Only a fresh launch recomputes these flags; a recreated activity keeps the
				// values restored above.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio77125_track_types, R.array.Radio77125_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Check if the expansion is in progress.
			if (Radio77125_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

	    // Hardware volume keys adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// Get the current rotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay can return null, in which case lastRotation keeps -1.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Gives the controls a starting tint; onToolbarSwatchReady can replace it later with a
		// palette color.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Indicate that the configuration is changing.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The playlist itself goes into the manager's static slot via setLoadedPlaylist, and only the
	 * file name travels in the SAVE intent, so the slot is filled before the service is started.
	 */
	private void savePlaylist()
	{
		// Save the playlist to disk.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77125.PlaylistManager.action.SAVE",
				null, this, Radio77125_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77125_playlist.json");
		
		Radio77125_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Acts only while the service plays this playlist. The title is rewritten only when
	 * trackTitleView is null, which holds after playTrack or onStop. A position of -1 shows 0:00,
	 * and while playing the progress runnable is scheduled one second out.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String formatted = "0:00";
				if (position != -1) {
					formatted = TimeFormatter.format(position);
				}
				setTimeText(formatted);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable,1000);
				}
			} else {
				setTimeText("0:00");
			}
			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * When both buttons exist, exactly one of them is visible. Pause shows only while playing and
	 * the service holds this playlist, so a playing service on another playlist still shows Play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Show the pause button only while this playlist is playing.
		boolean showPause = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares item sets through isSameAs, not object identity, so a reloaded copy of the same
	 * playlist still counts as this playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Returns false for a null URL and for the URL of the last failed live-stream lookup; any
	 * other URL is new.
	 */
	private boolean isNewBadHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Builds "radio_event" by lowercasing the type name.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Resolves the shuffle mode in priority order: the stored preference, then the activity's
	 * playlist, then the service, then SEQUENTIAL. A stored name that matches no ShuffleMode
	 * constant makes valueOf throw an IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The mode is written to both the activity's and the service's playlist, which may be one
	 * object, and it is persisted under PLAYLIST_MODE with a synchronous commit. A null or empty
	 * message skips the toast, which the menu path uses.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaybackOrder. The service is updated through setRepeatMode, the local
	 * playlist directly, and the preference is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Empty or null messages are ignored, so callers can pass null to mean "no feedback".
	 */
	private void showToast(String message)
	{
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

	// Builds the "listening to" text: the title with artist, album and year, followed by the URL when shown.
	private String buildNowPlayingText(AudioItem item)
	{
		// Worked examples for title "Song": artist "Ann" and album "Best" give "Song (Ann, Best)";
		// album "Best" and year Y give "Song (Best, Y)"; year alone gives "Song (Y)". A remote
		// item then has " " and its URI appended, and an item without a title uses its URI alone.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesis is opened only when at least one detail exists, so a bare title
				// is never followed by "()".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					// The ternary keeps a single space between title and URI. The title is
					// non-empty at this point, so the space is always added.
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text goes through listening_to only when it is not empty.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Dispatches on the clicked view's id. Play, pause and stop go to the service as
	 * started-service intents; previous and next fall back to moving the local playlist when the
	 * service is busy with another playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Tell the audio to play and pass it the current playlist and index.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Tell the audio service to pause.
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Tell the audio service to stop.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// Only when the service holds this playlist does it move tracks. Otherwise just
				// the local cursor moves and the list is redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					// Tell the audio service to play the previous track.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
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
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Tell the audio service to play the next track.
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Acts as a toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL, with a toast either way.
				Playlist.ShuffleMode mode = getPlaybackOrder();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// repeat mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (mode) {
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
			}
		}
	}

	/**
	 * Binds the audio service and registers the three local receivers, each guarded so repeated
	 * starts without a stop do not duplicate them. It then refreshes the controls, which does
	 * nothing until the service connection arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
        if (!serviceBound && !serviceBindRequested) {
	        serviceBindRequested = true;
	        // BIND_AUTO_CREATE creates the service if needed. The START action and player-type
	        // extra travel with the bind intent.
	        Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START",
			        null, this, AudioService.class);
	        intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
	    }
	 
		// Register the broadcast receivers.
		if (audioServiceReceiver == null) {
			// Register the audio service broadcast receiver.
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
			// Register the set ringtone broadcast receiver.
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Register the playlist manager broadcast receiver.
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		updatePlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores the list position on every pause, so it is available when the playlist view is
	 * rebuilt. Clearing configChanging here ends the window opened by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For an expandable playlist, the manager's stored status decides the action on return to the
	 * activity. EXPANDED triggers a new expansion, SAVED reloads the file with a one-day maximum
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Get the playlist status.
			PlaylistStatus playlistStatus = Radio77125_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 1 day in milliseconds
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	// Load saved Playlist
	private void loadPlaylist(long cacheTimeMillis)
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77125.PlaylistManager.action.LOAD",
				null, this, Radio77125_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77125_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillis);
		startService(intent);
	}

	/**
	 * Puts a seed playlist, with name, order and owner but no tracks, into the manager's static
	 * slot. It then sends the four resource array ids and asks for a save after expanding. The
	 * reply arrives as PLAYLIST_EXPANDED or as an ERROR carrying ERROR_EXPANDING, and both stop
	 * the spinner started here.
	 */
	private void expandPlaylist()
	{
		// Ask the playlist manager to expand the playlist.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio77125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77125_PlaylistManager.class);

		// Create a simple playlist to pass to the playlist manager.
		Playlist.PlaylistExpander playlistSeed = new Playlist.PlaylistExpander(this);
		playlistSeed.name = "Radio77125/radio_playlist_27";
		playlistSeed.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistSeed.shuffleMode = getPlaybackOrder();
		playlistSeed.repeatMode = Playlist.RepeatMode.OFF;
		playlistSeed.ownerClassName = getClass().getName();
		Radio77125_PlaylistManager.setLoadedPlaylist(playlistSeed.build());
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77125_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77125_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77125_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77125_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77125_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Keeps or removes the share and refresh entries according to showShareAction and
	 * needRefreshAction, and captures the refresh item for the spinner helpers.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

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

		if (needRefreshAction) {
			// If a spinner was requested before the menu existed, it starts here, now that the
			// item is known.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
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

	/**
	 * Most entries set handled, which suppresses the super call. The shuffle entries leave handled
	 * false, so after the mode is stored super.onOptionsItemSelected also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();// save the current list position
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Share text priority: the service's now-playing text plus the remote URI, then the
			// playlist's selected track, then the station name. Plain-text ACTION_SEND lets the
			// user pick the target app.
			case R.id.share: {
				// Get the currently selected track and share it.
				String messageText = "";
				if (audioService != null && audioService.hasTrack()) { // We get metadata from the service.
					// Get the current track title and description.
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing, so it is skipped and the URI
					// or the station name fills in.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, trackTitle);
					}
					// Add the current track URI.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// We use the metadata from the currently selected track in the playlist.
					messageText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, StationNames.getName(Radio77125.this, stationId));
				}

				// Share the selected track using text.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}
		
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each entry encodes the list position as its item id and the action as its group id, and
	 * onContextItemSelected decodes both. An invalid position adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) {
		    return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone is offered only when hasTelephony reports a phone; setItemAsSound repeats that
		// check before starting the service.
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

	/**
	 * Decodes the position from the item id and the action from the group id. Groups 1 to 3 run
	 * the two-stage permission flow, 4 shares, 6 opens track info, and 11 to 19 act on download,
	 * cache and playback state.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    Intent intent = null;
	    boolean handled = false;

	    int position = item.getItemId();
	    if (position == -1) { // Not one of our list items
		    return super.onContextItemSelected(item);
	    }

	    int menuItemGroupId = item.getGroupId();
	    switch (menuItemGroupId) {
		    // Writing system settings is checked first. If it is missing, the settings screen is
		    // requested and onActivityResult re-enters setSoundWithPermission once it is granted.
		    case 1: // Set ringtone.
			    if (ringtoneEnabled) {
				    if (canWriteSettings()) {
					    setSoundWithPermission(1, position);
				    }
				    else {
					    requestWriteSettingsPermission(1, position);
				    }
			    }
			    handled = true;
			    break;
		    case 2: // Set notification sound.
			    if (notificationSoundEnabled) {
				    if (canWriteSettings()) {
					    setSoundWithPermission(2, position);
				    }
				    else {
					    requestWriteSettingsPermission(2, position);
				    }
			    }
			    handled = true;
			    break;
		    case 3: // Set alarm sound.
			    if (alarmSoundEnabled) {
				    if (canWriteSettings()) {
					    setSoundWithPermission(3, position);
				    }
				    else {
					    requestWriteSettingsPermission(3, position);
				    }
			    }
			    handled = true;
			    break;
		    case 4: // Share selected item.
			    if (shareEnabled) {
				    String messageText = "";
				    // Get the selected item and share it.
				    if (playlist != null) {
					    AudioItem selectedItem = playlist.getItem(position);
					    if (selectedItem != null) {
						    // An empty text, as for an item with neither title nor URI, falls back
						    // to the station name, so the share never sends an empty message.
						    messageText = buildNowPlayingText(selectedItem);
						    if (messageText.length() == 0) {
							    messageText = getString(R.string.listening_to, StationNames.getName(Radio77125.this, stationId));
						    }

						    // Share the selected track using text.
						    Intent shareIntent = new Intent(Intent.ACTION_SEND);
						    shareIntent.setType("text/plain");
						    shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
						    intent = shareIntent;
					    }
					    else {
						    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					    }
				    }
				    else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }

				    if (intent != null) {
					    startActivity(intent);
				    }
			    }
			    handled = true;
			    break;
		    case 6: // Show track info.
			    // Get the object that represents the current track.
			    AudioItem currentItem = null;
			    if (playlist != null) {
				    currentItem = playlist.getItem(position);
			    }
			    if (currentItem != null) {
				    // The item is stored before showDialog(3), because onPrepareDialog for that id
				    // reads trackInfoItem to start the lookup.
				    trackInfoItem = currentItem;
				    showDialog(3); // Show a spinner while getting the track info.
			    }
			    handled = true;
			    break;
		    case 11: { // Download and Play
			    // Request the download and set up the auto play intent.
			    if (playlist != null) {
				    AudioItem audioItem = playlist.getItem(position);
				    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					    // Set up the auto play intent.
					    int requestCode = RequestCodes.next();
					    Playlist playlistRef = playlist;
					    String itemTitle = audioItem.title;
					    Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
							    null, this, AudioService.class);
					    playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
					    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					    if (playlistRef != null) {
						    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlistRef.id);
					    }
					    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77125_PlaylistManager.getPreferencePrefix());
					    if (itemTitle != null && !itemTitle.isEmpty()) {
						    playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", itemTitle);
					    }
					    // The load intent travels inside the play request, which lets the service
					    // reload this activity's playlist file when it acts on the play request.
					    Intent loadIntent = Radio77125_PlaylistManager.buildLoadIntent(this, "Radio77125_playlist.json");
					    PendingIntent pendingLoadIntent = PendingIntent.getService(this,
						        RequestCodes.next(), loadIntent, 0);
					    // Add the activity's playlist loader to the play request.
					    playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

					    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					    // Start the download/cache process and play the file when complete.
					    if (pendingPlayIntent != null) {
						    // With a bound cache service the download is requested directly,
						    // together with the play PendingIntent to fire on completion.
						    // Otherwise the same request is sent as a DOWNLOAD intent carrying
						    // AUTOPLAY.
						    if (audioCacheService != null) {
							    audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
						    }
						    else {
							    Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
									    null, getApplicationContext(), AudioCacheService.class);
							    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
							    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							    startService(downloadIntent);
						    }
						    getEventName();
						    getActivityTitleForAnalytics();
					    }
					    else {
						    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					    }
				    }
			    }
			    handled = true;
			    break;
		    }
		    case 12: { // Download
			    if (playlist != null) {
				    AudioItem audioItem = playlist.getItem(position);
				    // Live streams and non-downloadable items are ignored here, as in group 11.
				    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					    if (audioCacheService != null) {
						    audioCacheService.queueDownload(audioItem.uri);
					    }
					    else {
						    // Ask the cache service to download the item.
						    Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
								    null, getApplicationContext(), AudioCacheService.class);
						    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
						    downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
						    startService(downloadIntent);
					    }
				    }
			    }
			    handled = true;
			    break;
		    }
			case 13: { // Cancel download
				// Cancelling needs the bound cache service; unlike download and delete there is no
				// intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			}
			// Groups 14 and 15 both reduce to playTrack on the selected position.
			case 14: { // Play from cache
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case 15: { // Play and stream from disk
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case 16: { // Pause
				if (audioService != null && playlist != null) {
					// Check if the service is playing this playlist and this item.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				handled = true;
				break;
			}
			case 17: { // Stop
				if (audioService != null && playlist != null) {
					// Check if the service is playing this playlist and this item.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				handled = true;
				break;
			}
			case 18: { // Clear stored position
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// Check if the service is playing this playlist and this item.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						refresh = true;
					}
					if (refresh) {
						// Update the list.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			case 19: { // Delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						}
						else {
							// Without a bound cache service, deletion is requested through a
							// DELETE intent carrying the item's URI.
							Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
						            null, getApplicationContext(), AudioCacheService.class);
					        downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
					        startService(downloadIntent);
						}
					}
				}
				handled = true;
				break;
			}
	    }

	    return (handled || super.onContextItemSelected(item));
	}

	/**
	 * Records the pending action, then checks storage permission. When it is missing, a rationale
	 * dialog or a direct request follows, with the sound type as the request code so
	 * onRequestPermissionsResult cases 1 to 3 can resume. When it is granted, the sound is set at
	 * once and the pending values are cleared.
	 */
	private void setSoundWithPermission(int soundType, int itemIndex)
	{
		pendingRequestType = soundType;
		pendingItemIndex = itemIndex;
		
		// Check if external storage permission has been granted.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request permission from the user.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio77125.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType is read when the user taps OK, so it must
								// still hold the type stored above; a cancel in between would have
								// reset it to -1.
								ActivityCompat.requestPermissions(Radio77125.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		}
		else {
			// The permission was granted. Perform the pending set action using the item index.
			switch (soundType) {
				case 1:
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument;
	 * dismissing without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		Dialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Builds the two managed dialogs: 2 shows the collected track info and 3 is the indeterminate
	 * spinner shown during a lookup. A managed dialog is created once and then reused, so per-show
	 * content is set in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id) {
			case 2: {// Track Info
				LayoutInflater inflater = LayoutInflater.from(Radio77125.this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Radio77125.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Confirming or cancelling clears showingTrackInfo, so a later save
							// records the dialog as closed and onPrepareDialog stops refilling it.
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

			case 3: {// Get Track Info
				ProgressDialog loadingDialog = new ProgressDialog(this);
				dialog = loadingDialog;
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the lookup and removes dialog 3, so the next
				// showDialog(3) builds a fresh one. Nothing happens when no task is running.
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

        	default:
        		dialog = super.onCreateDialog(id);
        		break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2: {// Show Track Info
				// Each optional section (artist, album, year, stream statistics, description)
				// shows its heading, line and text only when its text is non-empty, and hides all
				// three otherwise; a missing title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String codeText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
						titleTextView.setText(codeText);
					}

					View artistHeading_View = (View) trackInfoView.findViewById(R.id.artist_heading);
					View artistLine_View = (View) trackInfoView.findViewById(R.id.artist_line);
					TextView artistText_TextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading_View != null) {
							artistHeading_View.setVisibility(View.VISIBLE);
						}
						if (artistLine_View != null) {
							artistLine_View.setVisibility(View.VISIBLE);
						}
						if (artistText_TextView != null) {
							artistText_TextView.setText(trackInfoArtist);
							artistText_TextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading_View != null) {
							artistHeading_View.setVisibility(View.GONE);
						}
						if (artistLine_View != null) {
							artistLine_View.setVisibility(View.GONE);
						}
						if (artistText_TextView != null) {
							artistText_TextView.setVisibility(View.GONE);
						}
					}

					View albumHeading_View = (View) trackInfoView.findViewById(R.id.album_heading);
					View albumLine_View = (View) trackInfoView.findViewById(R.id.album_line);
					TextView albumText_TextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading_View != null) {
							albumHeading_View.setVisibility(View.VISIBLE);
						}
						if (albumLine_View != null) {
							albumLine_View.setVisibility(View.VISIBLE);
						}
						if (albumText_TextView != null) {
							albumText_TextView.setText(trackInfoAlbum);
							albumText_TextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading_View != null) {
							albumHeading_View.setVisibility(View.GONE);
						}
						if (albumLine_View != null) {
							albumLine_View.setVisibility(View.GONE);
						}
						if (albumText_TextView != null) {
							albumText_TextView.setVisibility(View.GONE);
						}
					}
					
					View yearHeading_View = (View) trackInfoView.findViewById(R.id.year_heading);
					View yearLine_View = (View) trackInfoView.findViewById(R.id.year_line);
					TextView yearText_TextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading_View != null) {
							yearHeading_View.setVisibility(View.VISIBLE);
						}
						if (yearLine_View != null) {
							yearLine_View.setVisibility(View.VISIBLE);
						}
						if (yearText_TextView != null) {
							yearText_TextView.setText(trackInfoYear);
							yearText_TextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading_View != null) {
							yearHeading_View.setVisibility(View.GONE);
						}
						if (yearLine_View != null) {
							yearLine_View.setVisibility(View.GONE);
						}
						if (yearText_TextView != null) {
							yearText_TextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading_View = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine_View = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText_TextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading_View != null) {
							shoutcastHeading_View.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine_View != null) {
							shoutcastLine_View.setVisibility(View.VISIBLE);
						}
						if (shoutcastText_TextView != null) {
							shoutcastText_TextView.setText(trackInfoShoutcast);
							shoutcastText_TextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading_View != null) {
							shoutcastHeading_View.setVisibility(View.GONE);
						}
						if (shoutcastLine_View != null) {
							shoutcastLine_View.setVisibility(View.GONE);
						}
						if (shoutcastText_TextView != null) {
							shoutcastText_TextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading_View = (View)trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine_View = (View)trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText_TextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading_View != null) {
							descriptionHeading_View.setVisibility(View.VISIBLE);
						}
						if (descriptionLine_View != null) {
							descriptionLine_View.setVisibility(View.VISIBLE);
						}
						if (descriptionText_TextView != null) {
							descriptionText_TextView.setText(trackInfoDescription);
							descriptionText_TextView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
					else {
						if (descriptionHeading_View != null) {
							descriptionHeading_View.setVisibility(View.GONE);
						}
						if (descriptionLine_View != null) {
							descriptionLine_View.setVisibility(View.GONE);
						}
						if (descriptionText_TextView != null) {
							descriptionText_TextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {// Show indeterminate spinner while getting track info
				// Runs on every showDialog(3). A live stream gets a stream lookup unless its URL
				// equals lastBadHtml. A local item is read from the assets with the playlist
				// folder prefixed. Anything else goes through StreamInfoTask. Every path ends in
				// showTrackInfo.
				final AudioItem item = trackInfoItem;
				if (item != null)  {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override public void onTrackInfo(TrackMetadata trackInfo)
								{
									// A failed lookup (null) marks the URL, so it is not queried again.
									if (trackInfo == null)
										lastBadHtml = item.uri;
									showTrackInfo(item, trackInfo);
								}
							};
							// Stored in infoTask so that cancelling the spinner or destroying the
							// activity can stop it.
							ShoutcastInfoTask resolveTask = new ShoutcastInfoTask(listener);
							infoTask = resolveTask;
							resolveTask.execute(item.uri);
						}
						else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						trackInfoItem = item;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackMetadata trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								AssetManager assets = getAssets();
								String filename = item.uri;
								// A playlist folder is prefixed to the asset name; for example,
								// folder "music" and URI "a.mp3" open "music/a.mp3". An empty or
								// null folder leaves the URI unchanged.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/" + filename;
								}
								AssetFileDescriptor fd = assets.openFd(filename);
								assetTask.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						}
						else {
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				}
				else {
					// With no pending item, for instance after the lookup was cleared, the spinner
					// has nothing to wait for. It is removed on the next main-loop pass rather
					// than during its own preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3); // Remove the indeterminate spinner.
							}
						});
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Clears the lookup state right away, then on the main thread removes the spinner, builds the
	 * title and the statistics text, resets the other fields and opens dialog 2.
	 * TrackMetadata.empty() is matched by reference, so only that shared instance counts as "no
	 * metadata".
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Fill in the track info from the item and the obtained metadata.
					String shoutcast = "";

					if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						String details = trackInfo.getSongTitle();

						// Example: item title "Song" and stream song title "Now" give "Song", two
						// line separators, then "Now"; an empty stream title leaves "Song" alone.
						if (details.length() > 0)	 {
							trackInfoTitle = item.title + newLine + newLine + details;
						}
						else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						
						// Add the status.
						sb.append(getString((trackInfo.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)));
						sb.append(newLine);
						String listenerText = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						sb.append(listenerText);
						sb.append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

						shoutcast = sb.toString();
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;

					// Artist, album and year are always blanked here, so those sections stay
					// hidden in dialog 2, and the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// The result of this check is not used.
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Rows report their adapter position; a negative value, such as a row being removed, is
	 * ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		// See if the index of the clicked track is valid.
		if (position < 0) {
			// The position was not valid.
			return;
		}

		// Tell the audio service to play the specified track.
		playTrack(position);
		
		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor first, so the choice is kept even when nothing plays. Playback
	 * starts only when the adapter returns an item and the service is bound. Clearing
	 * trackTitleView makes updatePlaybackUi rewrite the title, and when not yet bound the play
	 * intent doubles as the bind intent.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = adapter.getItem(trackIndex);
		}
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	// Match the new playlist's current track with the audio service and give the playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist. A service without a playlist
		// receives the new one directly, with no index alignment.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service playlist already matches the activity's playlist, index
				// alignment is skipped; when its items differ from the new playlist, the method
				// returns without handing anything over.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// From here on, the new playlist and the service playlist contain the same items.
					int currentPlaylistItemIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the service's
					// current item; otherwise the new playlist is searched by item and then by
					// URI. Example: service index -1, current URI found at position 5 by
					// indexOfUri, so the new playlist's cursor becomes 5. A -1 result leaves the
					// cursor unchanged.
					if (currentPlaylistItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlaylistItemIndex), audioService.getCurrentItem())) {
						// Set the index of the playlist item to match the current of the service.
						AudioItem item = audioService.getCurrentItem();
						int index = -1;
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						currentPlaylistItemIndex = index;
					}

					if (newPlaylist.isValidIndex(currentPlaylistItemIndex)) {
						newPlaylist.setCurrentIndex(currentPlaylistItemIndex);
					}
				}
				// The new playlist takes over the service's playback state, which saveListPosition
				// later stores.
				newPlaylist.playbackState = audioService.getState();
			}
			// Set the playlist of the associated audio service.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Save the list position and the player state.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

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
	 * Only the row index is read back; the stored player state and current track are not applied
	 * here. A missing value scrolls to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, which keeps the row layout
	 * and listeners. The auto-play block repeats onServiceConnected's rule for the case where the
	 * service connected before the playlist arrived.
	 */
	private void setupPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77125));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// If a playlist exists, and the auto play track value is not -1, play a track.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Play when the service is preparing, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
					
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Play when the service is preparing, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Checks whether the device has telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so the method returns
	 * true; from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean permitted = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted = Settings.System.canWrite(this);
		}
		
		return permitted;
	}

	/**
	 * Stores the pending action and offers the system write-settings screen for this package under
	 * request code 50, which onActivityResult matches. Declining or cancelling clears the pending
	 * values.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
	{
		this.pendingRequestType = ringtoneType;
		this.pendingItemIndex = itemIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Launch settings permission screen with this packages URI.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void setItemAsSound(int position, int ringtoneType)
	{
		// Check if external storage is available.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					// Don't allow live streams as ringtones.
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// If this is a call ringtone, don't allow setting without telephony.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// Start the service.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String name = "";
		int resId = -1;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
			name = getString(resId);
			return name;
	}

	private static boolean isExternalStorageMounted()
	{
		// Check if external storage is available.
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it remembers the
	 * request, so onCreateOptionsMenu can start the spinner later, for example when onCreate
	 * begins an expansion before the menu is built.
	 */
	private void startRefreshSpinner()
	{
		boolean refreshAsap = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			refreshAsap = true;
		}
		startProgressWhenReady = refreshAsap;
	}

	/**
	 * Collapses the action view and cancels any deferred request, so a menu built afterwards shows
	 * no spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Holds the shuffle and repeat modes (PLAYLIST_MODE, REPEAT_MODE) in a named file shared
	 * across activities, separate from the per-activity preferences used for the list position.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The keys mirror those read in onCreate. The scroll offset is captured from the live dialog
	 * view only while dialog 2 is showing; otherwise the last stored value, if any, is left out of
	 * the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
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

	/**
	 * Teardown order: save the playlist, cancel the cache sync, unbind, unregister the receivers,
	 * stop the blinker with the time left visible, remove pending progress ticks, drop cached
	 * views and stop the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio77125_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancel the cache sync task if it's running.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service.
        if (serviceBound || serviceBindRequested) {
	        // Unbinding also covers a bind that is still pending, which is why
	        // serviceBindRequested is part of the test.
	        unbindService(audioServiceConnection);
	        serviceBound = false;
	        serviceBindRequested = false;
	    }
		
		// Unregister broadcast receivers.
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
		if (timeCurrentView != null) {
			// The progress runnable can be queued on either view, depending on whether a seek bar
			// was cached, so both queues are cleared.
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		// Drop the view references.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Cancels any running lookup before the activity goes away and drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by setSoundWithPermission. A grant resumes
	 * setItemAsSound with the stored index, and an empty result array means the request was
	 * cancelled. The pending values are cleared after every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission was granted. Perform the pending set action using the item index.
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission was granted. Perform the pending set action using the item index.
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The permission was granted. Perform the pending set action using the item index.
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Reset the pending data.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Request code 50 returns from the write-settings screen. The result code is ignored and the
	 * permission is re-checked directly. When it is granted, the flow continues to the storage
	 * check in setSoundWithPermission, and otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handle the result of settings permission request.
		if (requestCode == 50) {
			boolean granted = false;
			
			if (canWriteSettings()) {
				// Permission granted.
				granted = true;
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingItemIndex);
				}
			}
			
			if (!granted) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// This broadcast receiver will get messages from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Check if the current audio service matches this activity.
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist) {
				return;
			}

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				// The STATE extra must name a PlaybackState constant; valueOf throws for anything
				// else, including a null value.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				int playerType = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				switch (state) {
				// Preparing already shows Pause and resets the time to 0:00, so the controls react
				// before playback actually begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Change to Pause button.
					updatePlayPauseButtons(true);

					// Stop the blinker.
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Clear the seek bar.
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					// Change to Pause button.
					updatePlayPauseButtons(true);

					// Stop the blinker.
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows Play and starts the blinker on the time text; every other state
				// stops it and leaves the text visible.
				case Paused:
					// Change to Play button.
					updatePlayPauseButtons(false);
					// Start the blinker.
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						// The seek bar is looked up only here, so in the other branches it is null
						// until a Stopped broadcast has arrived since the last start.
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					// Clear the seek bar.
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					// Change to Play button.
					updatePlayPauseButtons(false);

					// Stop the blinker.
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// Clear the track title unless it shows no track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				
				// Every state change redraws the rows, because row appearance depends on which
				// track is playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { 
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text is always updated; the seek bar only when it has been found.
				int seekPosition = 0;
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. A real text that arrives while
				// the service is stopped becomes blank, unless the current title is the
				// placeholder, so a stopped player does not show a stale track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				// An error occurred.
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				// Errors take over the title line; the next state or text broadcast overwrites
				// them.
				if (errorMessage != null) {
					// Show the error message in the now playing text bar.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// This broadcast receiver will get SetRingtoneService messages.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// This broadcast receiver will get messages from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the set of playlist items has changed.
				boolean isSamePlaylist = true;
				// Because && binds tighter than ||, the check reads: no service, or a service
				// playlist that exists and differs. A service with no playlist therefore counts as
				// the same.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isSamePlaylist = false;
				}
				// A loaded playlist always gets repeat mode OFF and the stored shuffle order,
				// whatever the file held.
				Playlist.RepeatMode repeatMode = Radio77125.getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				
				Playlist loaded = Radio77125_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the adapter is set up, so setupPlaylistView's
					// auto-play check sees the service's updated playlist.
					syncServicePlaylist(playlist);

					// Set up the playlist in the adapter.
					setupPlaylistView();

					// Save the playlist back with the new shuffle mode.
					savePlaylist();

					if (isSamePlaylist) {
						if (audioService != null && playlist != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					updatePlaybackUi();

					// If the player is paused, start the blinker.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if the set of playlist items has changed.
				boolean isSamePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isSamePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Radio77125.getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				// The playlist was expanded.
				Playlist loaded = Radio77125_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Set up the playlist in the adapter.
					setupPlaylistView();

					if (isSamePlaylist) {
						if (audioService != null && playlist != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.gardario.Music70s.radio.Radio77125.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Refreshes the seek bar and time text from the service position and reposts itself one second
	 * later while the service is playing. A position of -1 shows 0:00, and the chain stops by
	 * itself once playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService !=null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable,1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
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
	 * Finds the time view on first use and caches it until onStop or its next lookup.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null) {// Save reference to progress text view.
			timeCurrentView = ((TextView) findViewById(R.id.time_current));
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and compared
	 * by the stop handling.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {// Save reference to track title view.
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Each Blinker tick flips the time view between visible and invisible; it runs while playback
	 * is paused, and every stop of it is followed by making the time visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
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

}
