/*
 * Shows one radio station's track list in a RecyclerView and drives playback through a bound
 * AudioService, with context-menu actions for track info, sharing, sounds and the audio cache. The
 * playlist is either built at once from resource arrays or requested from
 * Radio77098_PlaylistManager through LOAD, EXPAND and SAVE intents, and its result comes back as
 * local broadcasts that PlaylistManagerReceiver handles. onStart binds the service and registers
 * the three receivers, and onStop unbinds, unregisters and saves, so each start is paired with a
 * stop. The playlist, the audioService reference and the auto-play flags are shared by the
 * connection callback, the receivers and refreshPlaylistView. Track info runs through progress
 * dialog 3, whose prepare step starts a background fetch, and then dialog 2, which is filled from
 * the trackInfo fields.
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the tracks of the radio station.
 */
public class Radio77098 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstStart = true;
	/**
	 * One static helper is shared by every instance; isParentReachable asks it whether the
	 * "material" theme can be reached.
	 */
	private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

    // Cached theme color(s) for use in code
    private int themeColor = 0xDFFFFFFF; // Initialize to 7/8 white
    /**
     * Set only from a muted swatch in onToolbarSwatchReady and used as the background of the
     * playback controls wrapper.
     */
    private int toolbarColor;
    private int themeAccentColor = 0xDFFFFFFF;

	// The integer number of the station we're representing
	int stationNumber = -1;

	// Which context menu items are offered
 	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Of these four flags only share starts true. onCreateItemContextMenu and
	 * onContextItemSelected check the same flag, so an entry that is never added is also never
	 * handled.
	 */
	private boolean shareAllowed = true;
	
	// Preference setting for sharing of track title
	private boolean shareMenuShown = true;

	// Pending request while a permission is being asked for
	private int pendingPermissionType = -1;	// The requested sound type
	/**
	 * Both fields at -1 mean no request is pending. requestRingtonePermission and
	 * requestSettingsPermission set them together, and every dialog answer or permission result
	 * clears them together. onActivityResult resumes only when both are set.
	 */
	private int pendingPermissionTrack = -1;// The track number to set
	
	// Info about the currently playing item
	private String statusText;

	/**
	 * The audio service client(s).
	 */
    private AudioService audioService;
	/**
	 * Assigned only by cacheConnection. While it is null, download and delete actions fall back to
	 * startService intents, and cancel-download is skipped.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Whether the audio service(s) are bound.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onServiceConnected, so onStart does not bind a second
	 * time. onStop unbinds when either flag is set, which releases a bind still in flight.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound = false;

	/**
	 * State used when loading the configured track(s)
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared at the
	 * first chance to auto-play, either in onServiceConnected or in refreshPlaylistView, whichever
	 * runs with both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands back a retained instance for a configuration change, and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored, so a
	 * recreated activity keeps the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Comes from the "AutoPlayTrack" extra on a fresh launch only. A value of 0 or more takes
	 * precedence over autoPlayPending, and -1 means no particular track.
	 */
	private int autoPlayTrackIndex = -1;

	// The playlist shown by this activity
	private Playlist playlist;
	private CacheRequest pendingDownload;
	/**
	 * Read from the podcast preferences each time the activity starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// The recycler view for displaying the playlist
	protected RecyclerView recyclerView;
	/**
	 * Kept as a field so saveListState and restoreListPosition can read and set the first visible
	 * row.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Whether the Refresh menu action is async-refreshing
	private boolean refreshInProgress;
	
	// The action bar menu item to be refreshed externally
	private MenuItem refreshMenuItem;

	// The playback control views
	private SeekBar seekBar;
	/**
	 * These control views are found lazily with findViewById by the setters that use them. onStop
	 * nulls trackTitleView and seekBar so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	// The broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * A non-null receiver means it is registered. onStart registers only null receivers, and
	 * onStop unregisters each one and nulls it, so registration and unregistration stay paired.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	// The toast used to show status messages
	private Toast toast = null;

	// Whether the time display is visible in the current blink phase
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from background-task
	 * callbacks touch dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	// Blinks the time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Shows the time view when blinkVisible is set and hides it otherwise, then flips
				// the flag, so successive runs alternate between visible and invisible.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Background AsyncTask to synchronize with audio cache service.
	 */
    final class CacheSyncTask extends AsyncTask {
		
		// The activity we are working with
		Radio77098 activity;
		
		/**
		 * Walks every playlist entry on a background thread and brings the cache service's per-URI
		 * state in line with the files on disk and with the audio service's playback state.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// The result becomes true as soon as any cache entry is changed, so onPostExecute
			// knows whether the list rows need a redraw.
			boolean listChanged = false;
			// Without a playlist or a bound cache service nothing is checked, and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
                // Get the current network connected state
                boolean networkIsConnected = NetworkState.isOnline();
                boolean networkIsWifi = NetworkState.isDownloadAllowed();

                // With the audio service bound, the walk also syncs the playing, streaming and
                // paused states. The other branch checks flags and files only.
                if (activity.audioService != null) {
                    // Determine if this playlist is the one currently playing
                    boolean isPlaying = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When this list is not the one the service is playing, the comparison item is
                    // the empty placeholder rather than null.
                    AudioItem currentItem = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Check each item in the playlist and update its status
                    int nTracks = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < nTracks; itemIndex++) {
                        // Cancellation is checked before each item, so cancel(true) from onStop
                        // stops the walk between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isRegistered(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A flagged entry keeps its flag only while the network is up and
                                // its cache file exists. For example, going offline unflags every
                                // flagged entry and marks the list as changed.
                                if (cacheItem.flagged) {
                                    boolean needReset = !networkIsConnected ||
                                            !activity.cacheFileExists(cacheItem.fileName);
                                    if (needReset) {
                                        // Cache item is flagged but its file is not available; reset it
                                        activity.audioCacheService.setFlagged(itemUri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = networkIsConnected &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setFlagged(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued download starts only when NetworkState allows
                                // downloads, and only for a downloadable item that is not a live
                                // stream.
                                if (networkIsWifi && status == CacheItem.CacheState.QUEUED) {
                                    // Queued download; start download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
											status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on an entry that is not the
									// service's current item is turned into STOPPED.
									if (!isPlaying || !isCurrent) {
										activity.audioCacheService.setStatus(itemUri,
												CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
                            }
							if (isPlaying) {
								if (isCurrent) {
									CacheItem.CacheState newState;
									// The current entry takes the service's live state: STREAMING
									// or PLAYING while it plays, PAUSED while paused. In any other
									// state, continue skips both the update and the change flag.
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming())
											newState = CacheItem.CacheState.STREAMING;
										else
											newState = CacheItem.CacheState.PLAYING;
									} else if (activity.audioService.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
									} else {
										continue;
									}
									activity.audioCacheService.setStatus(itemUri, newState);
									listChanged = true;
								}
							}
                        }
                    }
                } else {
                    // Check each item in the playlist and update its status
                    int nTracks = activity.playlist.size();
                    // Without the audio service only the flag and file checks run, and play states
                    // are left as they are.
                    for (int itemIndex = 0; itemIndex < nTracks; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isRegistered(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.flagged) {
                                    boolean needReset = !networkIsConnected ||
                                            !activity.cacheFileExists(cacheItem.fileName);
                                    if (needReset) {
                                        // Cache item is flagged but its file is not available; reset it
                                        activity.audioCacheService.setFlagged(itemUri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = networkIsConnected &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setFlagged(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
			return listChanged;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean listChanged = (Boolean) resultObject;
			// The adapter is redrawn only when the task was not cancelled and the walk changed
			// something.
			if (!isCancelled() && listChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The background AsyncTask to sync the audio cache UI state with the audio cache service.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * State of the Show Track Info dialog.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Scroll offset for the Show Track Info dialog
	 */
	int trackInfoScrollY;

	/**
	 * Contents of the Show Track Info dialog
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The Track Info dialog's view, for reassignment on config change.
	 */
	private View trackInfoView;

	/**
	 * The track item that is pending in the AsyncTask.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The background AsyncTask that fetches the track info.
	 */
	TrackInfoTask trackInfoTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize data
		broadcastManager = LocalBroadcastManager.getInstance(this);

    	// Set the Toolbar title
    	setToolbarTitle(R.string.Radio77098_activity_title);

		// Initialize the media controls stub's view objects
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id,
		// and the stub is hidden when inflation yields nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after the stub inflation, and a click listener is attached
		// only to a button that is found.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Initialize the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Marks the RecyclerView's size as fixed so adapter changes do not re-measure it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Determine the station number and save it
		if (stationNumber == -1)
			stationNumber = StationNames.getDefaultIndex(this);

		// Restore our data
		boolean trackInfoRequested = false;
		// These keys mirror onSaveInstanceState. trackInfoRequested becomes true when the info
		// dialog was showing or a fetch was pending, which later drops the playlist load's age
		// limit to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is written straight back to the title view.
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the items from the activity's creating intent
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is read only when there is no saved state, so a rotation does not restart
			// the requested track.
			autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Get the auto-play flag
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Load the playlist
		boolean loadingPlaylist = Radio77098_PlaylistManager.isLoading(this);	
		// When the manager is not already loading, the playlist is either requested from the
		// manager or built at once from the resource arrays. Which one is decided by
		// Playlist.isExpandable.
		if (!loadingPlaylist) {
			// Let's see if we can create the playlist from the persistent data
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77098_track_types,
					R.array.Radio77098_track_files);
			if (playlistExpandable) {
	            needRefreshAction = true;
	            // The age limit is 24*60*60*1000 = 86,400,000 ms, or one day. It becomes 0 when
	            // the track info dialog was showing or being fetched.
	            loadPlaylist((!showingTrackInfo && !trackInfoRequested) ? 24*60*60*1000L : 0L);
	        } else {
				// Create the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable list is built synchronously with this station's playlist name,
				// shuffle from preferences and repeat off. refreshPlaylistView then attaches it to
				// the adapter.
				expander.name = "Radio77098/radio_playlist_0";
				expander = expander.addTracks(this,
						R.array.Radio77098_track_files,
						R.array.Radio77098_track_titles,
						R.array.Radio77098_track_descriptions,
						R.array.Radio77098_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
	            refreshPlaylistView();
	        }
		} else {
			// Determine if there is a playlist we can load
			if (savedInstanceState == null) {
				// A load is already running, so on a fresh start only the refresh-action flag is
				// worked out. The list itself arrives later through the PLAYLIST_LOADED broadcast.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio77098_track_types,
						R.array.Radio77098_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Check for a previously-initiated playlist expansion in progress
			if (Radio77098_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

    	// Allow the volume controls to adjust the stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Try to load the ads
        AdManager.loadContentAd(this,
        		(LinearLayout) findViewById(R.id.contentAdLayout));
        
    	// Remember the display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// Records the display rotation at creation time.
		if (display != null)
			rotation = display.getRotation();

		// Apply the theme color
		applyThemeColor(-1);
  	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
		// Marks that a configuration-change instance is being retained. onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending track item is written only when present. The scroll offset is written only
		// while the info dialog shows and its scroll view exists, so otherwise restore reads
		// getInt's default of 0.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(
						R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
				    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int themeColor) {
    	// A muted color of -1 means none, and in that case the toolbar color and the controls
    	// background are left unchanged.
    	if (mutedColor != -1) {
    		toolbarColor = mutedColor;
			LinearLayout controlsWrapper = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsWrapper != null)
				controlsWrapper.setBackgroundColor(toolbarColor);
    	}
		applyThemeColor(themeColor);
	}

	/**
	 * Applies the given color (or the toolbar theme's color for -1) to the playback controls.
	 */
	private void applyThemeColor(int color) {
		// -1 asks for the toolbar theme's primary color. If the theme attribute does not resolve,
		// themeColor keeps its earlier value, which starts at 0xDFFFFFFF. Because -1 is the
		// sentinel, an opaque white argument (0xFFFFFFFF) also takes the lookup path.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		themeAccentColor = themeColor;
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		// Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
		// its color. The title and time texts get the same color.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(themeColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(themeColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its icon when shareMenuShown is set, and
		// removed otherwise.
		if (shareMenuShown) {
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
		// The refresh item is kept only when a refresh action is needed. If a refresh began before
		// the menu existed, refreshInProgress is still set, so its progress is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// Refresh saves the scroll position first, so the rebuilt list can return to it, and then
		// starts an expansion.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		// The repeat choices need a playlist to count as handled. The shuffle choices leave
		// consumed false, so super.onOptionsItemSelected also receives them.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.share:
		{
			// The share text is built in this order: the service's now-playing text (unless it is
			// empty or equals no_track) plus the URI for a remote item, then a description of the
			// playlist's current item, and finally the station name.
			String msg = "";

			if (audioService != null &&
					audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(
								R.string.no_track)))
					msg = getString(R.string.listening_to, nowPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null &&
						currentItem.isRemote()) {
					if (msg.length() > 0)
						msg += " ";
					msg += currentItem.uri;
				}
			} else if (playlist != null && playlist
					.getCurrentIndex() != -1) {
				msg = describeTrack(
						playlist.getCurrentItem());
			}
			if (msg.length() == 0)
				msg = getString(R.string.listening_to,
						StationNames.getName(this, stationNumber));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					msg);
			startActivity(shareIntent);
			consumed = true;
		}
		break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService
						.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			consumed = true;
			break;
		// This choice shows the no-current-track toast in every case.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		}
		return (consumed || super.onOptionsItemSelected(item));
	}

	/** Called when the activity is finishing */
	@Override
	public void onDestroy() {
		
		// Cancel any pending metadata task
		if (trackInfoTask != null) {
			// Cancelling with interruption stops an info fetch that is still running. Clearing
			// pendingTrackItem keeps a later prepare of dialog 3 from starting it again.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		// Get rid of our client object references
		audioService = null;

		super.onDestroy();
	}

	/** Called when the activity is about to be paused */
	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and playback state on every pause.
		saveListState();
		retainingInstance = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Update the ads and reload the playlist if needed
		if (playlistExpandable) {
			AdManager.refresh();
			// With an expandable list, a restart re-reads the manager's status: EXPANDED triggers
			// a new expansion, SAVED reloads with a 24-hour age limit, and any other status does
			// nothing.
			PlaylistStatus plStatus = Radio77098_PlaylistManager.readStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (plStatus == PlaylistStatus.SAVED)
				loadPlaylist(24*60*60*1000);	// 24 hours
		}
	}

	/** Called when the activity is becoming visible to the user. */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

        // Start and bind the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart does not bind twice.
            // BIND_AUTO_CREATE creates the service if it is not yet running.
            serviceBinding = true;
            Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		// Register the broadcast receiver(s)
		if (audioReceiver == null) {
			// The receiver listens for five audio-service actions in the default category.
			// Registration goes through LocalBroadcastManager, so only in-process broadcasts
			// arrive.
			IntentFilter filter =
					new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Before the service connects, audioService is null and this call changes nothing.
		// onServiceConnected repeats it once the service is bound.
		updatePlaybackUi();
	}

	/** Called when the activity is stopped. */
	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when it is expandable and the manager is not already saving or
		// expanding it.
		if (playlistExpandable && !Radio77098_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stops a cache sync that is still running so it does not touch the list after the
		// activity stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The connection is released whether it finished binding or was still binding, and both
		// flags are reset.
		if (serviceBound || serviceBinding) {
		    unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinker != null) {
			// The blink stops and the time view is forced visible, so it is not left hidden during
			// a blink phase.
			blinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}

		// progressUpdater reposts itself on either the seek bar or the time view, so it is removed
		// from both.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// Clear control view objects
		trackTitleView = null;
		seekBar = null;

		// Collapses any refresh progress and clears refreshInProgress.
		hideRefreshProgress();
	}	

	// Handle the delayed loading of ads by reloading them at runtime
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Returns the parent activity class names from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Request code 50 comes from requestSettingsPermission. If write access was granted, the
		// pending sound request goes on to the storage permission step; if not, it is dropped.
		case 50:	// Returned from the write settings screen
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean canWriteSettings() {
        // Check for the WRITE_SETTINGS permission (Android 6.0+)
        boolean canWriteSettings = true;
        // Before Android 6.0 the write-settings permission is granted at install, so true is
        // returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        	canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
	}
	
	private boolean hasTelephony() {
        TelephonyManager telephonyManager =
        		(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports a
        // device without a phone.
        boolean hasTelephony = telephonyManager == null ||
        		telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
	}

	private void requestRingtonePermission(int ringtoneType, int playlistItem) {
		// Save the data for resuming in onRequestPermissionsResult()
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = playlistItem;
 
		// Check the storage writing permission (Android 6.0+)
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        		PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms. Negative,
            // any other button or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(
                		R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                            		Radio77098.this, new String[]{
                            				Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            					pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                    		pendingPermissionType = -1;
                    		pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
			    		pendingPermissionType = -1;
			    		pendingPermissionTrack = -1;
					}
                });
            } else {
                ActivityCompat.requestPermissions(
                		this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                		ringtoneType);
            }
		} else {
			// Call setAsRingtone() directly
			switch (ringtoneType) {
			// 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm sound. The
			// same mapping is used in onRequestPermissionsResult.
			case 1:
				setAsRingtone(playlistItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(playlistItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(playlistItem, RingtoneManager.TYPE_ALARM);
				break;
			}
    		// Storage access was already granted, so the request completes here and the pending
    		// fields are cleared.
    		pendingPermissionType = -1;
    		pendingPermissionTrack = -1;
		}
	}

	@Override
	public void
	onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The Android 6.0+ permission request callback
		switch (requestCode) {
		// The sound is set only when the first result is a grant. Denied or empty results do
		// nothing, unknown codes go to super, and the pending fields are cleared in every case.
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Asks the manager to load the saved playlist file with an age limit in milliseconds. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Load the playlist
		Intent intent = new Intent(
				"com.gardario.Music70s.radio.Radio77098.PlaylistManager.action.LOAD",
				null,
				this,
				Radio77098_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
				"Radio77098_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Track info ready for display, so save and show the Show Track Info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Called from a fetch callback. The task references are cleared at once, and all dialog
		// and field work is posted to the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removes the progress dialog 3 before info dialog 2 is shown.
					removeDialog(3);
					// The metadata is compared with the shared empty instance by reference.
					if (metadata != null && metadata
								!= TrackMetadata.empty()) {
						// A blank line separates the station title from the song title. For
						// example, "Radio" and "Song" give "Radio", an empty line, then "Song". An
						// empty song title leaves the item title alone.
						String br = System.getProperty("line.separator");
						String separator = br + br;
						trackInfoTitle = (metadata.getSongTitle().length() > 0)
								? item.title + separator
								+ metadata.getSongTitle() : item.title;
						// A status of 0 shows the offline status and any other value the
						// online one. Listener counts, peak, maximum and bitrate follow on
						// separate lines.
						StringBuilder sb = new StringBuilder(
								getString((metadata.status != 0) ?
										R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(br).append(getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners))
								.append(br).append(getString(R.string.metadata_peak_listeners,
										metadata.peakListeners))
								.append(br).append(getString(R.string.metadata_max_listeners,
										metadata.maxListeners))
								.append(br).append(getString(R.string.metadata_bitrate,
										metadata.bitrate))
								;
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those rows for
					// a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that returned no metadata is remembered, so the next request
					// for the same URL skips the network in onPrepareDialog.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty())
							&& isNewFailedUrl(item.uri))
						lastFailedUrl = item.uri;
				}
			});
		}
	}

	// Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
	void clearTrackInfo() {
	}
	void refreshTrackInfoViews() {
	}
	void prepareTrackInfoDialog() {
	}

	/**
	 * The same click handler serves both buttons and tells them apart by the button id it
	 * receives.
	 */
	private void showPermissionDialog(String msg,
			DialogInterface.OnClickListener buttonHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, buttonHandler)
				.setNegativeButton(android.R.string.cancel, buttonHandler)
				.setOnCancelListener(cancelHandler)
		.create().show();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and sends its current index, or 0
					// when there is no playlist, together with player type 3.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE",
							3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is not playing this list, previous and next only move the local
				// selection and redraw the rows. Otherwise the service's own action is sent.
				if (!isPlayingThisPlaylist()) {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					startService(new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.next) {
				if (!isPlayingThisPlaylist()) {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					startService(new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle the playlist's shuffle mode
				Playlist.ShuffleMode mode = getPlaylistMode();
				// Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, and confirms
				// the change with a toast.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
				// or repeat mode counts as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// On connect the cache service is given the shared cache file and asked to merge this
			// station's cache file. On disconnect the pending download is dropped.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77098_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingDownload = null;
		}
	};

    /**
     * The audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service object comes through the binder's reference. serviceBound is set before
            // the UI refresh.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Update the track title and control button(s)
            updatePlaybackUi();
	        // Restarts the blink when playback on this list is paused, which balances the
	        // blinker.stop() in onStop.
	        if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
            if (playlist != null && audioService != null) {
            	Playlist newList = audioService.getPlaylist();
            	// If the service has a non-empty list that is the same as this one, the activity
            	// takes the service's instance, so both share index and state. If the service list
            	// is empty, this list is handed over. A different non-empty list is left
            	// untouched.
            	if (newList != null && newList.size() != 0) {
					if (playlist.isSameAs(newList)) {
						playlist = newList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newList);
					}
                } else {
            		audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
            	}
            	
            	// Start playing if autoplay is pending, only when the service is stopped or paused on
				// some other playlist, as in refreshPlaylistView.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track index wins over the generic flag. Both are cleared even when
				// canAutoPlay is false, so auto-play is tried only once. For example, another
				// station still playing blocks it without interruption.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
                    autoPlayPending = false;
				}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The playlist manager receiver class.
     */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// isCurrent is computed before the playlist field is replaced, so it compares the
			// service's list with the list that was shown before.
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// React to the playlist(s) being loaded
				boolean isCurrent =
						(audioService != null && ((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(playlist))));
				// Repeat always comes back as OFF, and shuffle comes from preferences or from the
				// current list.
				Playlist.RepeatMode repeatMode = getPlaylistRepeat();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio77098_PlaylistManager.getLastPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupLoadedPlaylist(playlist);
					refreshPlaylistView();
					// A loaded list is saved again. The expanded branch below does not save,
					// because the expand request already carried SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
			        if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// React to none of the lists being loaded by expanding the default list
				expandPlaylist();
			} else if ("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// React to the playlist(s) being expanded
				boolean isCurrent =
						(audioService != null && ((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = getPlaylistRepeat();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio77098_PlaylistManager.getLastPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupLoadedPlaylist(playlist);
					refreshPlaylistView();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is hidden after an expansion even when no list arrived.
				hideRefreshProgress();
			} else if ("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do after saving the playlist
			} else if ("com.gardario.Music70s.radio.Radio77098.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Handle an error from the playlist manager service
				String statusString = intent.getStringExtra(
						"com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes anything.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(statusString);
					switch (statusCode) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
	    }
	}

	/**
	 * Hands a loaded playlist to the audio service, keeping its current track if it is the
	 * playlist being played.
	 */
	private void setupLoadedPlaylist(Playlist loadedPlaylist) {
		// Hands a new list to the service while keeping the service's current track. If the
		// service's list does not match the current one, the new list must be the same list, or
		// nothing is done. The track is then found by item and then by URI. For example, if index
		// 4 no longer holds the current item, the new list is searched.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// The new list takes on the service's playback state before it replaces the
				// service's list.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The audio cache service receiver class.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	
	/**
	 * The set ringtone receiver class.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				// Ringtone set
			} else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR"
					.equals(action)) {
				// Error setting the ringtone
			}
	    }
	}

	/**
	 * The audio service receiver class.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this list, which also drops any
			// that arrive before binding.
			String action = intent.getAction();
			
			// Ignore the broadcast if we're not playing this playlist
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.gardario.Music70s.radio.extra.STATE");
			    intent.getIntExtra(
			    		"com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must be an exact PlaybackState name. valueOf throws on an
				// unknown name and on null.
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(state);
				switch (status) {
                // Preparing shows the new title and the pause button, stops the blink, and resets
                // the bar and the time to 0:00.
                case Preparing:
				    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Reset the track progress display to 0
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
                    break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// The seek bar is looked up again here because onStop nulls it. The title is
				// cleared unless it already reads no_track.
				case Stopped:
					// Reset the track progress display to 0
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// Update the status text as needed
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
                		setTrackTitle("");
					}
					break;
				// Paused shows the play button and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				default:
					break;
				}
				// Every state change redraws the rows so each one shows its current state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the track seek bar
				if (seekBar != null) {
					// One millisecond value drives both the seek bar progress and the formatted
					// time text.
					int milliseconds = intent.getIntExtra(
							"com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(milliseconds);
					setTimeText(TimeFormatter.format(milliseconds));
				} else {
					int milliseconds = intent.getIntExtra(
							"com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(milliseconds));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the "Now Playing" textbox
				String nowPlayingText = intent.getStringExtra(
						"com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text that arrives after playback
				// stopped is cleared, unless the title already reads no_track.
				if (nowPlayingText == null ||
						nowPlayingText.length() == 0) {
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						// Playback has stopped, so clear the text
						nowPlayingText = "";
					}
				}
	            setTrackTitle(nowPlayingText);
			} else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on a track change
			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				// Show an error from the audio service
				String msg = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				// An error message replaces the track title, and a missing message is ignored.
				if (msg != null)
                    setTrackTitle(msg);
			}
		}
	}

	/**
	 * Starts playback of the selected track.
	 */
	private void playTrack(int index) {

		// Mark the track to play as selected
		if (playlist != null) {
			// The index is selected even when playback cannot start. Nothing is played without an
			// adapter item or a bound service.
			playlist.setCurrentIndex(index);
		}

		// Get the AudioItem to play
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
				adapter.getItem(index) : null;

		// Start playing the selected track
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Radio77098.this,
					audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(intent);

			// Update the main UI
			trackTitleView = null;
			
			// If the audio service is not bound, bind it now
			if (!serviceBound) {
				// When the service is not bound, the play intent is reused to bind it, and
				// onServiceConnected refreshes the UI later. Otherwise the UI is refreshed now,
				// and the nulled title view makes it reread the title.
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}


	/**
	 * Saves the list scroll position to activity-specific shared preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is. With a playlist it also
			// stores the playback state name and the current index. commit writes synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// A missing saved index scrolls to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}


	/**
	 * Refreshes the playlist view.
	 */
	private void refreshPlaylistView() {
		// The adapter is created once and later only given the new list. Then the scroll position
		// is restored and auto-play runs under the same rules as in onServiceConnected.
		if (recyclerView == null)
			return;
		// Refresh the views depending on the playlist state
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio77098));
		} else {
			// Update the adapter data model
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		
		// Start playback of the selected or first track if needed
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isCurrent = playlist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isCurrent = playlist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrent))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}


	/**
	 * Displays playback progress to the timer and seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Updates the bar and time from the service position, showing 0:00 for -1. It reposts
			// itself every 1000 ms only while the service is playing, so it stops on its own.
			if (audioService != null) {

				// Update the time display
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
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * The playlist is passed through the manager's static last-playlist slot, because the SAVE
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		// Save the playlist
		Intent intent = new Intent(
				"com.gardario.Music70s.radio.Radio77098.PlaylistManager.action.SAVE",
				null,
				this,
				Radio77098_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
				"Radio77098_playlist.json");
		Radio77098_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}
	

	private void expandPlaylist() {
		// Expand the playlist
		Intent intent = new Intent(
				"com.gardario.Music70s.radio.Radio77098.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio77098_PlaylistManager.class);
		// A playlist with this station's name, shuffle mode and repeat off is stored as the last
		// playlist. The manager receives the resource array ids to fill it, with the application
		// context as the target.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio77098/radio_playlist_0";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio77098_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio77098_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio77098_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio77098_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio77098_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
				"Radio77098_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshProgress();
	}

	/**
	 * Updates the status of the controls to the current playback state.
	 */
	private void updatePlaybackUi() {

        // Resume pending playback state
		if (audioService != null) {
			// Only acts while the service plays this list. The title is refreshed only when the
			// view is not cached, and the progress updater is scheduled after 1 s while playing.
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					setTimeText(
							(currentPosition != -1)
									? TimeFormatter.format(currentPosition)
									: "0:00");
					if (audioService.isPlaying() && currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				} else {
					// Reset the timer
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Updates the play and pause button images.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only when playback is running on this list. Otherwise the play
		// button shows.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so the saved state still holds the
		// title.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The URL of the last URL that failed to start a Shoutcast or Icecast stream.
	 */
	volatile String lastFailedUrl;

	/**
	 * Returns whether the URL differs from the last failed stream URL.
	 */
	private boolean isNewFailedUrl(String uri) {
		// A null URI counts as not new, so it neither starts a stream fetch nor is recorded.
		return (uri != null && !uri.equals(lastFailedUrl));
	}

	/**
	 * Returns whether the cached file for the given name exists.
	 */
	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or with a null or empty name. Otherwise the file is
		// checked at the path the service gives for it.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		// The stored name must be an exact ShuffleMode constant, or valueOf throws. Without one,
		// the mode comes from the playlist, then the service, then SEQUENTIAL.
		String modeName = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (modeName != null) ? Playlist.ShuffleMode.valueOf(modeName) : null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Sets the shuffle mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Update the playlist's shuffle mode
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		// Update the audio service playlist's shuffle mode
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		// Both this list and the service's list are changed, so the mode holds whichever one plays
		// next.
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		
		// Persist the playlist shuffle mode
		SharedPreferences prefs = getPrefs();
		// The mode is persisted with commit. Menu callers pass no message, so they change the mode
		// without a toast.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Display the informative toast
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private static Playlist.RepeatMode getPlaylistRepeat() {
		// Returns OFF in every case, so lists from the playlist manager start with repeat off.
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Sets the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Update the audio service's repeat mode
		if (audioService != null)
			audioService.setRepeatMode(mode);

		// Update the playlist's repeat mode
		if (playlist != null)
			playlist.repeatMode = mode;
		
		// Persist the playlist repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Display the informative toast
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows the refresh progress on the menu item, or remembers to do so once it exists.
	 */
	private void showRefreshProgress() {
		// Expands the refresh item when the menu exists. Otherwise it sets the flag, and
		// onCreateOptionsMenu shows the progress once the item is created.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}
	
	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Radio");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77098_activity_title);
	}

	/**
	 * Returns whether this playlist is the audio service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// True only with a bound service and a playlist that is the same as the service's list.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onItemClick(int position) {
		// Missing or bogus argument
		if (position < 0)
			return;

		// Play the selected song
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the playlist position and the group id chooses the action, matching
		// how onCreateItemContextMenu adds them.
		int position = menuItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {
		case 6:
			// Show the track info for the selected item
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					// The item is stored and progress dialog 3 is shown. Its prepare step starts
					// the actual fetch.
					pendingTrackItem = selectedItem;
					showDialog(3);
				}
			}
			break;
		case 1:
 			// With settings access, the request goes on to the storage permission step. Otherwise
 			// the settings screen comes first, and the type 1, 2 or 3 travels with the request.
 			if (ringtoneAllowed) {
 	    		if (canWriteSettings())
 	    			requestRingtonePermission(1, position);
 	    		else
 	    			requestSettingsPermission(1, position);
	 		}
 			break;
 		case 2:
 			if (notificationAllowed) {
 	    		if (canWriteSettings())
 	    			requestRingtonePermission(2, position);
 	    		else
 	    			requestSettingsPermission(2, position);
	 		}
			break;
 		case 3:
 			if (alarmAllowed) {
 	    		if (canWriteSettings())
 	    			requestRingtonePermission(3, position);
 	    		else
 	    			requestSettingsPermission(3, position);
	 		}
			break;
 		case 4:
 			if (shareAllowed) {
 				Intent shareIntent = null;
 				if (playlist != null) {
	 				AudioItem item = playlist.getItem(position);
	 				if (item != null) {
	 		            String describeTrack = describeTrack(item);
	 		            // A track with no title and no URI falls back to the station name.
	 		            if (describeTrack.length() == 0)
	 		            	describeTrack = getString(R.string.listening_to, 
	 		            			StationNames.getName(this, stationNumber));
	 		            shareIntent = new Intent(Intent.ACTION_SEND);
	 	    			shareIntent.setType("text/plain");
	 	    			shareIntent.putExtra(Intent.EXTRA_TEXT, describeTrack);
	 				} else {
	 					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	 				}
 				} else {
 					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
 				}
 				if (shareIntent != null)
 		            startActivity(shareIntent);
	 		}
			break;
		case 11:
			// Download the item and play it when the download is done
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Each pending intent gets its own request code from RequestCodes.next, so an
					// existing one is not reused. The play intent carries the index, player type,
					// playlist id, manager prefix, title and a load intent that lets the service
					// reload the list.
					int requestCode = RequestCodes.next();
					Playlist selectedPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					if (selectedPlaylist != null)
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
								selectedPlaylist.id);
					playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio77098_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
					Intent loadIntent = Radio77098_PlaylistManager.createLoadIntent(this,
							"Radio77098_playlist.json");
					playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service downloads with the auto-play intent. Otherwise a
						// DOWNLOAD intent with the AUTOPLAY extras starts the cache service.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, autoplayIntent);
						} else {
							Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download the item
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Only a downloadable item that is not a live stream is queued. This is done
                    // through the bound service, or else through a DOWNLOAD intent with auto-play
                    // off.
                    if (audioCacheService == null) {
                        Intent intent = new Intent(
                                "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                item.uri);
                        intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.queueDownload(item.uri);
                    }
                }
            }
			break;
		case 13:
			// Cancel download for the item
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(
                            item.uri);
                }
            }
			break;
		// Both play entries behave the same way: they start the chosen track at once.
		case 14:
		case 15:
			// Play the selected track immediately
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause the current track
			if (audioService != null && playlist != null &&
					(playlist.isSameAs(
					audioService.getPlaylist()) && playlist.isCurrentIndex(
					position))) {
				// Pause is sent only when this list is the service's list and the chosen row is
				// its current track.
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			// Stop the current track
			if (audioService != null && playlist != null &&
					(playlist.isSameAs(
					audioService.getPlaylist()) && playlist.isCurrentIndex(
					position))) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			// Restart the track from the beginning
            if (audioService != null && playlist != null) {
            	// For the playing track, playback stops first and then the cached progress is
            	// zeroed. For any other track only the progress is zeroed, and only when the cache
            	// service is bound. The rows redraw only after a change.
            	boolean changed = false;
                boolean isCurrentTrack =
                		(playlist.isSameAs(
        				audioService.getPlaylist()) && playlist.isCurrentIndex(
        						position));
	            if (isCurrentTrack) {
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    
                    // Set the cached track's progress to 0
                    if (audioCacheService != null)
                    	audioCacheService.setProgress(
                                playlist.getUri(position), 0);
	    			changed = true;
                } else if (audioCacheService != null) {
                    // Set the cached track's progress to 0
                	audioCacheService.setProgress(
                            playlist.getUri(position), 0);
	    			changed = true;
                }
                if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
                }
            }
			break;
		case 19:
			// Delete the item from the cache
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Deletes through the bound cache service, or through a DELETE intent when it
                    // is not bound.
                    if (audioCacheService == null) {
                        Intent intent = new Intent(
                                "com.gardario.Music70s.radio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI",
                                item.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCached(
                                item.uri);
                    }
	    	    }
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
	    return true;
	}
	
	/**
	 * Opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult picks the request up again. The default case falls through to the negative
	 * case, so any button other than OK drops the request.
	 */
	private void requestSettingsPermission(final int ringtoneType, final int playlistItem) {
		// Save the data for resuming in onActivityResult()
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = playlistItem;

        showPermissionDialog(getString(
        		R.string.write_settings_permission_request),
        		new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Show the screen for the WRITE_SETTINGS permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                case DialogInterface.BUTTON_NEGATIVE:
            		pendingPermissionType = -1;
            		pendingPermissionTrack = -1;
                	break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
	    		pendingPermissionType = -1;
	    		pendingPermissionTrack = -1;
			}
        });
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		
		// Entries are added only for a valid index. Track info needs a non-null item, and the
		// ringtone entry also needs telephony. The group ids match onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
	        if (item != null) {
	        	menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
	        			R.string.audio_context_menu_track_info);
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
 			if (ringtoneAllowed && hasTelephony())
 				menu.add(1, position, Menu.NONE,
 						R.string.audio_context_menu_ringtone);
 			if (notificationAllowed)
 				menu.add(2, position, Menu.NONE,
 						R.string.audio_context_menu_notification_sound);
 			if (alarmAllowed)
 				menu.add(3, position, Menu.NONE,
 						R.string.audio_context_menu_alarm_sound);
 			if (shareAllowed) {
 				menu.add(4, position, Menu.NONE,
 						R.string.audio_context_menu_share);
 			}
		}
	}

	/**
	 * Needs mounted external storage, a valid item that is not a live stream, and, for a ringtone,
	 * telephony. The item, the list folder and the type are passed to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Check for external storage access
        if (isExternalStorageMounted()) {
			// Get the selected item from the playlist
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType ==
						RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Only the three RingtoneManager types are accepted, and any other value throws.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Builds the share text in this order: title, then artist, album and year in parentheses for
	 * those present, then the URI for web items, all wrapped in listening_to. Example: title Song,
	 * artist Band and year 1975 give Song (Band, 1975). With no title, the URI alone is used. With
	 * neither, an empty string is returned.
	 */
	private String describeTrack(AudioItem item) {
		String track = "";
		if (item != null) {
			String trackTitle = item.title;
			String trackArtist = item.artist;
			String trackAlbum = item.album;
			String trackYear = item.year;
			boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
			boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
			boolean hasYear = (trackYear != null && trackYear.length() > 0);
			if (trackTitle != null && trackTitle.length() > 0) {
				track = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					track += " (";
					if (hasArtist) {
						track += trackArtist;
						if (hasAlbum)
							track += ", " + trackAlbum;
						if (hasYear)
							track += ", " + trackYear;
					} else if (hasAlbum) {
						track += trackAlbum;
						if (hasYear)
							track += ", " + trackYear;
					} else if (hasYear) {
						track += trackYear;
					}
					track += ")";
				}
				if (item.isRemote()) {
					if (track.length() > 0)
						track += " ";
					track += item.uri;
				}
			} else {
				String message = item.uri;
				if (message != null && message.length() > 0)
					track = item.uri;
			}
		}
		return track.length() == 0 ? "" : getString(R.string.listening_to, track);
	}

	private void showToast(String msg) {
		// Show the message in a reused toast
		if (msg != null && msg.length() > 0) {
			// One toast is created and reused, so rapid changes replace its text instead of
			// queueing new toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:	// Track info
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach it.
            // OK and cancel both clear showingTrackInfo.
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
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
		case 3:	// Getting track info
			// Cancelling aborts the fetch and removes the dialog, so the next showDialog(3) builds
			// a new one and prepares it again.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

    @Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
	    super.onPrepareDialog(dialogId, dialog);
		// Each row's heading, separator line and text are shown only when its field is non-empty.
		// The title falls back to track_has_no_title.
		if (dialogId == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null &&
								trackInfoTitle.length() > 0) ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView	= (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView	= (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView	= (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView	= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView	= (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the new text has not been laid out
								// yet, and scrolling at once would not reach the saved offset.
								scrollView.post(new Runnable() { 
						        	@Override
						        	public final void run() {
						        		scrollView.scrollTo(0, trackInfoScrollY);
						    		}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// Start the async metadata task if we have a pending metadata request
			final AudioItem item = pendingTrackItem;
			// A live stream uses ShoutcastInfoTask, unless its URL failed last time, in which case
			// empty metadata is shown at once. An asset uses AssetInfoTask, and any other item
			// uses StreamInfoTask.
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewFailedUrl(item.uri)) {
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(
								new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
					}
                } else {
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo metadata) {
							// Clears the task and the pending item right away, then fills the
							// fields and swaps the dialogs on the handler's thread.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										if (metadata != null) {
											trackInfoTitle = metadata.title;
											trackInfoAlbum = metadata.album;
											trackInfoArtist = metadata.artist;
											trackInfoYear = metadata.year;
										} else {
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String track = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A folder prefixes the asset path: folder "music" with URI "a.mp3"
							// opens "music/a.mp3". A null or empty folder leaves the URI as it is.
							if (folder != null && !"".equals(folder))
								track = folder + "/" + track;
							AssetFileDescriptor afd = getAssets().openFd(track);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
							return;
						}
					} else {
						StreamInfoTask fileTask = new StreamInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

}
