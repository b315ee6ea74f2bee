/*
 * Shows a playlist of radio tracks, defined by resource arrays, in a RecyclerView and controls
 * playback by sending action intents to a bound AudioService. The playlist is built directly in
 * onCreate, or, when it is expandable, loaded, expanded and saved by Radio81507_PlaylistManager,
 * whose results arrive as local broadcasts that replace the playlist field. onStart binds the
 * service and registers three local receivers, and onStop undoes both. Context menu entries fetch
 * track info into managed dialogs 2 and 3, start cache downloads, or set a ringtone after
 * permission checks. Most methods read the playlist, the bound service and the auto-play flags.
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

/**
 * Acts as its own click listener for the transport buttons, and as the item-click and context-menu
 * listener that PlaylistAdapter calls for list rows.
 */
public class Radio81507 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it about the
	 * "material" theme.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private static boolean enabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private int toolbarColor;
	/**
	 * -1 means no station chosen yet; onCreate replaces it with the default index, and the share
	 * actions use it for their fallback "listening to" text.
	 */
	int stationIndex = -1;
	/**
	 * Holds the sound type (1 ringtone, 2 notification, 3 alarm) across permission dialogs and the
	 * system settings screen; -1 means nothing is pending, and every decline, cancel or completed
	 * request resets it.
	 */
	private int pendingPermissionType = -1;
	/**
	 * List position of the track waiting to become a ringtone, paired with pendingPermissionType
	 * and reset with it.
	 */
	private int pendingPermissionIndex = -1;
	/**
	 * Starts as STREAM but is replaced in onStart by the stored preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the text being shown instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Used to tint controls until applyThemeColors resolves a color from the toolbar theme or the
	 * palette swatch.
	 */
	private int toolbarTextColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean cacheBound;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; audioService can still
	 * be non-null after a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart does not bind twice while a connection is still
	 * on its way; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBindPending = false;
	private CacheSyncTask cacheTask;
	private CacheRequest pendingDownloadItem;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private View trackInfoView;
	/**
	 * Flipped on every blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private boolean playlistExpandable;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * True on a fresh launch not opened from a notification; cleared once a connection or adapter
	 * update has decided whether to start track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Controls whether the refresh item stays in the options menu; it is restored from the saved
	 * state.
	 */
	private boolean needRefresh;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean refreshAnimating;
	private MenuItem refreshItem;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; when set it wins over
	 * autoPlayPending, which only ever starts track 0.
	 */
	private int autoPlayIndex = -1;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Runs when the audio service binds: it reconciles the service's playlist with this screen's
	 * playlist, refreshes the now-playing views and carries out any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName className, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(progressBlinker != null)
					progressBlinker.start();
			}
			if(playlist != null && audioService != null)
			{
				// A service without tracks is handed this playlist without auto-play, and a
				// service already holding an equivalent playlist donates its own instance, so both
				// sides share one object, its current index and its state.
				final Playlist sharedPlaylist = audioService.getPlaylist();
				if(sharedPlaylist == null || sharedPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSameAs(sharedPlaylist))
				{
					playlist = sharedPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(sharedPlaylist);
				}
				// Computed after the hand-over above: if the service had an empty playlist it now
				// holds this one, so samePlaylist is true and a paused service is not restarted.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts a track only when the service is stopped, or paused on another
				// playlist; a service paused on this playlist keeps its place. Either branch
				// clears both auto-play markers so reconnecting does not replay.
				if(autoPlayIndex >= 0)
				{
					if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference stays set until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connection, the cache service is pointed at the shared cache file and asked to merge this
	 * screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName className, IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.queueMerge("Radio81507_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// A download waiting for the cache service is dropped once the connection is lost.
			pendingDownloadItem = null;
		}
	};
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Each tick flips the time text between visible and invisible, so a paused track shows a
	 * blinking time; the receiver starts and stops it on Paused and other states.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
		@Override public final void run()
		{
			if(timeView != null)
			{
				if(blinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second for the position and reschedules itself only while the
	 * service reports playing, so polling ends by itself after a pause or stop. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override public final void run()
		{
			if(audioService != null)
			{
				// The runnable is posted on the seek bar when there is one and on the time view
				// otherwise; onStop removes it from both.
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if(audioService.isPlaying())
						timeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Walks the playlist in the background and brings each registered cache entry into line with
	 * file presence, network state and what the service is playing, returning whether any entry
	 * changed. doInBackground reads activity without a null check, so that field must be assigned
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio81507 activity;

		@Override protected final Boolean doInBackground(Void... params)
		{
			boolean updated = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				// Being online is what allows a flag to stay on a cached entry; isDownloadAllowed
				// gates starting queued downloads.
				boolean isOnline = NetworkState.isOnline();
				boolean onWiFi = NetworkState.isDownloadAllowed();
				
				if(activity.audioService != null)
				{
					// Here isPlaying means the service holds this playlist, not that audio is
					// running; the service's own isPlaying is checked further down.
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playing;
					// When another playlist is active, items are compared against
					// AudioItem.empty() instead of the service's current item.
					if(isPlaying)
						playing = activity.audioService.getCurrentItem();
					else
						playing = AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is tested on every pass so the cancel made in onStop ends the
					// walk early.
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String path = item.uri;
							boolean foundCurrent = item.isSameAs(playing);
							if(activity.cacheService.isRegistered(path))
							{
								CacheItem cacheItem = activity.cacheService.getItem(path);
								// A flagged entry keeps its flag only when online and its cached
								// file still exists on disk; otherwise the flag is cleared and the
								// list needs redrawing.
								if(cacheItem.flagged)
								{
									boolean showFlag = false;
									if(isOnline)
									{
										if(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
											if(file.exists())
												showFlag = true;
										}
									}
									if(!showFlag)
									{
										activity.cacheService.setFlagged(path, false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean showFlag = false;
									if(isOnline)
									{
										if(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
											if(file.exists())
												showFlag = true;
										}
									}
									if(showFlag)
										activity.cacheService.setFlagged(path, true);
									else
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are sent for download only when download is
								// allowed on the current network, the item is downloadable and it
								// is not a live stream.
								if(onWiFi && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable())
									{
										if(!item.type.isLiveStream())
											activity.cacheService.queueDownload(item.uri);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if(!isPlaying || !foundCurrent)
									{
										activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							
							// The item the service is on gets STREAMING, PLAYING or PAUSED to
							// match the service; a stopped service leaves its status as it is.
							if(isPlaying && foundCurrent)
							{
								CacheItem.CacheState newState;
								AudioCacheService service;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
									service.setStatus(path, newState);
									updated = true;
								}
								else if(activity.audioService.isPaused())
								{
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
									service.setStatus(path, newState);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String path = item.uri;
							if(activity.cacheService.isRegistered(path))
							{
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if(cacheItem.flagged)
								{
									boolean showFlag = false;
									if(isOnline)
									{
										if(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
											if(file.exists())
												showFlag = true;
										}
									}
									if(!showFlag)
										activity.cacheService.setFlagged(path, false);
									else
										continue;
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean showFlag = false;
									if(isOnline)
									{
										if(activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
											if(file.exists())
												showFlag = true;
										}
									}
									if(showFlag)
										activity.cacheService.setFlagged(path, true);
									else
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
								}
								else
									continue;
								
								updated = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				final AudioCacheService cache = activity.cacheService;
			}
			return updated;
		}

		@Override protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only when the task was not cancelled and at least one entry changed.
		 */
		@Override protected final void onPostExecute(Boolean updated)
		{
			if(!isCancelled() && updated && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio81507_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returns the class names from a string array resource, which the base activity uses as this
	 * screen's parents.
	 */
	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	@Override protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio81507_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the ids defined in
		// radio_controls, which the later findViewById calls rely on, and the stub is hidden if
		// inflation yields nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only while its field is still null, and every button found
		// routes clicks to onClick.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		boolean gettingTrackInfo;
		// Restores the fields saved in onSaveInstanceState under the same keys; a track-info
		// dialog that was showing or a fetch in progress both count as gettingTrackInfo.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if(intent != null)
		{
			// The auto-play index is taken only on a fresh creation, so a recreation after
			// rotation does not start the track again.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;
		// For example: opened from the launcher gives true; opened from a notification or
		// recreated from saved state gives false.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the playlist manager is idle, an expandable playlist is loaded through it and shown
		// when PLAYLIST_LOADED arrives; otherwise the playlist is built at once from the four
		// parallel resource arrays.
		if(!Radio81507_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81507_track_types, R.array.Radio81507_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;
				// Reload a saved playlist only when it is older than a day, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The built playlist takes its shuffle mode from the stored preference, starts
				// with repeat off, and is tagged with this class name as owner before the adapter
				// is attached.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio81507/radio_playlist_54";
				final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio81507_track_files, R.array.Radio81507_track_titles, R.array.Radio81507_track_descriptions, R.array.Radio81507_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				updateAdapter();
			}
		}
		else
		{
			// While the manager is still busy, a fresh creation derives the refresh flags from the
			// arrays; a recreation keeps the values restored from the bundle. The spinner request
			// is postponed until the menu item exists.
			if(savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio81507_track_types, R.array.Radio81507_track_files);
			if(Radio81507_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// -1 asks applyThemeColors to resolve the color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The track-info task is cancelled before teardown, and its pending item cleared.
	 */
	@Override public void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Stores the list position and playlist state in preferences each time the screen leaves the
	 * foreground.
	 */
	@Override public void onPause()
	{
		super.onPause();

		saveListState();

		retainedForConfigChange = false;
	}

	/**
	 * Records type and index first because the dialog buttons and onRequestPermissionsResult read
	 * them later. Without storage permission it either explains and then asks, or asks at once,
	 * using the type (1 to 3) as request code; with permission it acts immediately.
	 */
	private void setSoundWithPermission(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, int which)
							{
								switch(which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending sound type, which
									// onRequestPermissionsResult maps back to a ringtone type.
									ActivityCompat.requestPermissions(Radio81507.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending request so a later permission
									// result does nothing.
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							public void onCancel(final DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission types 1-3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
			switch(pendingPermissionType)
			{
			case 1:
				setRingtoneFromTrack(pendingPermissionIndex, 1);
				break;
			case 2:
				setRingtoneFromTrack(pendingPermissionIndex, 2);
				break;
			case 3:
				setRingtoneFromTrack(pendingPermissionIndex, 4);
				break;
			}
			// Cleared after acting so a repeated callback cannot set the sound twice.
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist if it is older than the given age;
	 * 0 loads whatever is saved. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long loadIfOlderThanMilliseconds)
	{
		final String filename = "Radio81507_playlist.json";
		final Intent intent = new Intent("com.gardario.Music70s.radio.Radio81507.PlaylistManager.action.LOAD", null, this, Radio81507_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", loadIfOlderThanMilliseconds);

		startService(intent);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: returned from the system "modify system settings" screen
		if(requestCode == 50)
		{
			// When write access was granted and a request is still pending, it goes back through
			// setSoundWithPermission, which then checks the storage permission.
			if(canWriteSettings())
			{
				if(pendingPermissionType != -1 && pendingPermissionIndex != -1)
					setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission; an empty grantResults array, as after
	 * an interrupted request, sets nothing. The pending request is cleared in every case,
	 * including codes passed to super.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromTrack(pendingPermissionIndex, 1);
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromTrack(pendingPermissionIndex, 2);
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneFromTrack(pendingPermissionIndex, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Called by the track-info task listener, possibly off the main thread, so the dialog work is
	 * posted to the handler: the progress dialog 3 is removed, the fields are filled and dialog 2
	 * is shown.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public final void run()
				{
					removeDialog(3);

					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					// A live stream that returned no metadata has its URI stored, so the next info
					// request for the same URI skips the network fetch and shows the dialog at
					// once.
					if(item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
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

	/**
	 * Fills the fields dialog 2 displays. With metadata the title gets the song title after a
	 * blank line, e.g. "Station A" and "Song B" give "Station A", an empty line, "Song B", and the
	 * listener statistics form a multi-line block; artist, album and year are cleared so their
	 * sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		if(metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A nonzero status selects the "online" text, zero the "offline" text.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
			+ lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share okClickListener, which tells them apart by the which argument; the cancel
	 * listener handles back presses and taps outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Takes whether the service is playing: only when it is playing and on this playlist is the
	 * pause button shown and play hidden; in every other case it is the reverse.
	 */
	private void updatePlayPauseButtons(final boolean isAudio)
	{
		boolean isCurrentPlaylist = isAudio && isPlayingCurrentPlaylist() ? true : false;

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(isCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    /**
     * A null URI returns false, so a live stream without a URI goes straight to the empty-metadata
     * dialog.
     */
    private boolean isDifferentFromLastBad(String listId)
    {
        return listId != null && !listId.equals(lastBadHtml);
    }

	/**
	 * Dialog 2 is refilled from the trackInfo fields each time it is shown; dialog 3 starts the
	 * background fetch for pendingTrackInfoItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// 2: track info dialog
		if(id == 2)
		{
			// trackInfoView is set when onCreateDialog builds dialog 2; without it nothing is
			// filled.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView text;

				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(text != null)
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				// Each section shows its heading, divider and text only when its field is
				// non-empty, and hides all three otherwise; album, year, listener data and
				// description follow the same pattern.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Posted so the scroll happens after layout, restoring the offset saved
						// with the instance state or 0 for a newly fetched track.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null)
							scroll.post(new Runnable()
							{
								@Override public final void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(text != null)
						text.setVisibility(View.GONE);
				}
			}
			return;
		}

		// 3: progress dialog while track info is fetched
		if(id != 3)
			return;

		// The item comes from the context menu or from the restored instance state; without one
		// the progress dialog is removed and a "no current track" toast is shown.
		final AudioItem item = pendingTrackInfoItem;
		if(item == null)
		{
			if(handler != null)
				handler.post(new Runnable()
				{
					@Override public final void run()
					{
						Radio81507.this.removeDialog(3);

						showToast(Radio81507.this.getString(R.string.no_current_track));
					}
				});
			return;
		}
		
		// Live streams fetch listener statistics through ShoutcastInfoTask unless this URI
		// returned nothing last time, in which case the dialog opens with empty metadata.
		if(item.type.isLiveStream())
		{
		   if(isDifferentFromLastBad(item.uri))
		   {
		       pendingTrackInfoItem = item;
			    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
			    {
			    	@Override public final void onTrackInfo(final TrackMetadata metadata)
			    	{
			    		showTrackInfoDialog(item, metadata);
			    	}
			    };
			    ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
			    trackInfoTask = task;
			    task.execute(new String[]{item.uri});
            }
            else
                showTrackInfoDialog(item, TrackMetadata.empty());
            
            return;
		}
		
		pendingTrackInfoItem = item;

		// For other items the listener copies artist, album and year into the fields, with nulls
		// turned into empty strings so onPrepareDialog hides those sections; a null result shows a
		// "no info" toast instead of the dialog.
		final TrackInfoListener trackInfoListener = new TrackInfoListener()
		{
			@Override public final void onTrackInfo(TrackInfo info)
			{
				String artist = null, album = null, year = null, description = item.description; final String extra = null;
				final boolean emptyResults = info == null; final int errorResId = 0; final String errorArg = null;
				if(info != null) { artist = info.artist; album = info.album; year = info.year; }
				pendingTrackInfoItem = null;
				trackInfoTask = null;

				if(!emptyResults)
				{
					trackInfoTitle = item.title;
					trackInfoArtist = artist != null ? artist : "";
					trackInfoAlbum = album != null ? album : "";
					trackInfoYear = year != null ? year : "";
					trackInfoShoutcast = extra != null ? extra : "";
					trackInfoDescription = description != null ? description : "";
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override public final void run()
							{
								removeDialog(3);
								
								showDialog(2);
							}
						});
					}
				}
				else
				{
					if(handler != null)
						handler.post(new Runnable()
						{
							@Override public final void run()
							{
								removeDialog(3);
								
								String message = Radio81507.this.getString(R.string.track_has_no_info, item.title);
								if(emptyResults && errorResId != 0)
								{
									String error = null;
									if(errorArg != null)
										error = Radio81507.this.getString(errorResId, errorArg);
									else
										error = Radio81507.this.getString(errorResId);
									if(error != null)
										message += Radio81507.this.getString(R.string.error_finding_track_info, error);
								}
								showToast(message);
							}
						});
				}
			}
		};
		
		// Asset paths are prefixed with the playlist folder when one is set, e.g. folder "music"
		// and URI "a.mp3" open "music/a.mp3". If the asset cannot be opened, the task state is
		// cleared and an error toast replaces the progress dialog.
		if(item.isAsset())
		{
			AssetInfoTask task = new AssetInfoTask(trackInfoListener);
			trackInfoTask = task;
			try
			{
				String audioItemPath = item.uri;
				final String folder = playlist != null ? playlist.folder : null;
				if(folder != null && !"".equals(folder))
					audioItemPath = folder + "/" + audioItemPath;

				AssetFileDescriptor afd = getAssets().openFd(audioItemPath);
				task.execute(new AssetFileDescriptor[]{afd});
			}
			catch(IOException e)
			{
				e.printStackTrace();
				trackInfoTask = null;
				pendingTrackInfoItem = null;
				
				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override public final void run()
						{
							Radio81507.this.removeDialog(3);
							
							showToast(Radio81507.this.getString(R.string.error_could_not_open_item, item.uri));
						}
					});
				}
			}
		}
		else
		{
			// Non-asset items have their metadata read from the URI by StreamInfoTask.
			StreamInfoTask task = new StreamInfoTask(trackInfoListener);
			trackInfoTask = task;
			task.execute(new String[]{item.uri});
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if(message == null || message.length() == 0)
			return;
		
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * -1 means resolve the primary color of the toolbar theme; when that theme attribute is
	 * missing, toolbarTextColor keeps its previous value. The secondary color is the theme's
	 * accent, falling back to the text color, and the text color tints the buttons and both text
	 * views.
	 */
	private void applyThemeColors(int color)
	{
		if(color == -1)
		{
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				toolbarTextColor = color;
			}
		}
		else
			toolbarTextColor = color;

		secondaryColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null)
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null)
			pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setTextColor(toolbarTextColor);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setTextColor(toolbarTextColor);

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if(stopImage != null)
			stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
	 * and a phone radio when the type is 1 (ringtone); each failure shows a toast.
	 * SetRingtoneService then gets the item, playlist folder and type, and reports back by
	 * broadcast.
	 */
	private void setRingtoneFromTrack(int position, final int ringtoneType)
	{
		if(!isExternalStorageMounted())
		{
			Toast.makeText(Radio81507.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null)
		{
			AudioItem item = null;
			if(playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					Toast.makeText(Radio81507.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if(!hasCellularPhone() && ringtoneType == 1)
				{
					Toast.makeText(Radio81507.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(Radio81507.this, SetRingtoneService.class);
				intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
				Toast.makeText(Radio81507.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Radio81507.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Finds the time view lazily, since onStop drops other view references and the view can appear
	 * after inflation.
	 */
	private void setTimeText(final String timeText)
	{
		if(timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null)
			timeView.setText(timeText);
	}

   /**
    * Negative positions, such as a row no longer bound to the adapter, are ignored.
    */
   @Override public final void onItemClick(int position)
	{
		if(position < 0)
			return;

		playTrack(position);
		final String eventName = analyticsEventName();
		final String eventCategory = getActivityTitleForAnalytics();
	}

	/**
	 * The playlist's current index moves even when the service is not bound, so the list shows the
	 * selection. Playback starts only with an adapter item and a service reference; the play
	 * intent carries the index.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if(item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
		startService(intent);

		// Clearing titleView makes updateNowPlayingUi write the new track's title, since it sets
		// the title only while this field is null.
		titleView = null;

		// The play intent doubles as the bind intent when no connection exists yet;
		// onServiceConnected then refreshes the views.
		if(!serviceBound)
		{
			serviceBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateNowPlayingUi();
	}

	private void setTrackTitle(String statusText)
	{
		this.statusText = statusText;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(statusText);
	}

	/**
	 * Accepts the ringtone types 1, 2 and 4 used by setRingtoneFromTrack; any other value throws.
	 */
	private String getSoundTypeName(final int type)
	{
		final int stringId;
		switch(type)
		{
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

	private static String analyticsEventName()
	{
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a named playlist without tracks, carrying the shuffle, repeat and owner settings,
	 * as the manager's shared playlist, then sends the four resource array ids for the manager to
	 * expand into tracks and save to the JSON file. The result arrives as PLAYLIST_EXPANDED, and
	 * the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.gardario.Music70s.radio.Radio81507.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81507_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio81507/radio_playlist_54";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio81507_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81507_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81507_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81507_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81507_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81507_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Each entry carries the action as its group id and the row position as its item id, which
	 * onContextItemSelected decodes. Track info appears only for a real item, and the ringtone
	 * entry only on devices with a phone radio.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(ringtoneEnabled && hasCellularPhone())
            	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationSoundEnabled)
            	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmSoundEnabled)
            	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
            	menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override public void onClick(View v)
	{
		if(v == null)
			return;

		int id = v.getId();
		if(id == R.id.play)
		{
			// Play hands this playlist to the service and starts at its current index, or at 0
			// when there is no playlist.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);

				final String eventName = analyticsEventName();
				final String eventCategory = getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.prev)
		{
			// When the service plays this playlist the service steps tracks; otherwise only the
			// local current index moves and the list is redrawn.
			if(isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(Radio81507.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(Radio81507.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored or current mode.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
			// as OFF.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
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

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The stored preference wins, then the playlist's mode, then the service's, then SEQUENTIAL.
	 * valueOf throws if the stored text names no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffle = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if(shuffle == null)
		{
			if(playlist != null)
				shuffle = playlist.shuffleMode;
			else if(audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Applies the mode to both this playlist and the service's playlist, which may be separate
	 * objects, and stores it; commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
			playlist.shuffleMode = mode;

		Playlist sharedPlaylist;
		if(audioService != null)
			sharedPlaylist = audioService.getPlaylist();
		else
			sharedPlaylist = null;
		if(sharedPlaylist != null)
			sharedPlaylist.shuffleMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The stored REPEAT_MODE is not read back in the shown code: the PLAYLIST_LOADED and
	 * PLAYLIST_EXPANDED handlers set repeat to OFF on each new playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	@Override public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position set in onCreateItemContextMenu; -1 goes to super.
		int position = item.getItemId();
		// The position is the item id set in onCreateItemContextMenu.
		if(position == -1)
			return super.onContextItemSelected(item);

		switch(item.getGroupId())
		{
		case 6: // track info
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null)
				{
					// The pending item is read by onPrepareDialog for dialog 3, which starts the
					// fetch.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 1: // ringtone
			// Write-settings access is required first; once it is granted, setSoundWithPermission
			// goes on to the storage permission.
			if(ringtoneEnabled)
			{
				if(canWriteSettings())
					setSoundWithPermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
			}
			break;
		case 2: // notification sound
			if(notificationSoundEnabled)
			{
				if(canWriteSettings())
					setSoundWithPermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
			}
			break;
		case 3: // alarm sound
			if(alarmSoundEnabled)
			{
				if(canWriteSettings())
					setSoundWithPermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
			}
			break;
		case 4: // share
			if(shareEnabled)
			{
				Intent shareIntent = null;
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						// describeItem returns an empty string for items without title or URI; the
						// share text then falls back to the station name.
						String extra = describeItem(audioItem);
						if(extra.length() == 0)
							extra = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
					}
					else
						Toast.makeText(Radio81507.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Radio81507.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if(shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		// Builds a PendingIntent that makes AudioService play this track once the cache finishes
		// the download, with a nested PendingIntent to reload the JSON playlist. Separate
		// RequestCodes.next values keep the two PendingIntents from matching each other.
		case 11: // download and play
			if(playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					final int requestCode = RequestCodes.next();
					final String title = audioItem.title;
					Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81507_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty())
						playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
					Intent loadIntent = Radio81507_PlaylistManager.createLoadIntent(this, "Radio81507_playlist.json");
					playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent audioIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if(audioIntent != null)
					{
						// With the cache service bound the download is started directly; otherwise
						// a DOWNLOAD intent carries the URI and auto-play intent to it.
						if(cacheService != null)
							cacheService.download(audioItem.uri, false, true, audioIntent);
						else
						{
							Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", audioIntent);
							startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(Radio81507.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 12: // download
			if(playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Queues a download without auto-play, either directly or through a DOWNLOAD
					// intent when the cache service is not bound.
					if(cacheService != null)
						cacheService.queueDownload(audioItem.uri);
					else
					{
						Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13: // cancel download
			if(playlist != null)
			{
				if(cacheService != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15: // play
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause applies only when the chosen row is the current item of the playlist the service
		// is playing.
		case 16: // pause
			if(audioService != null)
			{
				boolean samePlaylist = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
				boolean itemSelected = samePlaylist && playlist.isCurrentIndex(position);
				if(itemSelected)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 17: // stop
			// Stop has the same rule as pause: only the row the service is currently on can be
			// stopped from here.
			if(audioService != null)
			{
				boolean samePlaylist = playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
				boolean itemSelected = samePlaylist && playlist.isCurrentIndex(position);
				if(itemSelected)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 18: // reset cached progress, stopping the track first if it is playing
			if(audioService != null && playlist != null)
			{
				boolean updated = false;
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					audioService.stopPlayback();
					if(cacheService != null)
						cacheService.setProgress(playlist.getUri(position), 0);
					updated = true;
				}
				else if(cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(position), 0);
					updated = true;
				}
				
				if(updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // delete cached file
			if(playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null)
				{
					// Deleting falls back to a DELETE intent when the cache service is not bound.
					if(cacheService != null)
						cacheService.deleteCached(audioItem.uri);
					else
					{
						Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
						startService(intent);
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
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.gardario.Music70s.radio"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					public void onCancel(final DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				}
		);
	}

	/**
	 * Share is shown as an always-visible action. The refresh item exists only when needRefresh is
	 * set, and a spinner requested before the menu existed is started now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareMenuVisible)
		{
			final MenuItem share = menu.findItem(R.id.share);
			if(share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if(needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Expands the refresh item's action view when the menu item exists; otherwise refreshAnimating
	 * records the request, e.g. a refresh during onCreate starts spinning once onCreateOptionsMenu
	 * runs.
	 */
	private void startRefreshAnimation()
	{
		boolean postpone = false;
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			postpone = false;
		}
		else
			postpone = true;
		refreshAnimating = postpone;
	}

	@Override protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case 2:
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override public final void onClick(DialogInterface dlg, int which)
				{
					// Dismissing dialog 2 either way clears showingTrackInfo, so it is not saved
					// as showing.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public final void onCancel(DialogInterface dlg)
				{
					showingTrackInfo = false;
				}
			}).create();
		}
		case 3:
		{
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public final void onCancel(DialogInterface dlg)
				{
					// Cancelling the progress dialog cancels the running fetch, so its listener
					// does not open dialog 2 afterwards.
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		if(id == R.id.refresh)
		{
			// The list position is saved before expanding so updateAdapter can scroll back to it
			// once the expanded playlist arrives.
			saveListState();
			expandPlaylist();

			final String eventName = analyticsEventName();
			final String eventCategory = getActivityTitleForAnalytics();

			handled = true;
		}
		else if(id == R.id.goto_current_track)
		{
			Toast.makeText(Radio81507.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if(id == R.id.share)
		{
			String extra = "";
			// With a track in the service, the share text is its now-playing text plus the URI of
			// a remote item; otherwise the playlist's current item is described, and last the
			// station name is used.
			if(audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					extra = getString(R.string.listening_to, title);

				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.isRemote())
				{
					if(extra.length() > 0)
						extra += " ";
					extra += audioItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
				extra = describeItem(playlist.getCurrentItem());

			if(extra.length() == 0)
				extra = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
			startActivity(shareIntent);
			handled = true;
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
		}
		else if(id == R.id.shuffle_mode_on)
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		else if(id == R.id.shuffle_mode_off)
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		else if(id == R.id.repeat_mode_single)
		{
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if(id == R.id.repeat_mode_all)
		{
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if(id == R.id.repeat_mode_off)
		{
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override protected void onRestart()
	{
		super.onRestart();

		// On return to the screen an expandable playlist is expanded again if the manager reports
		// EXPANDED, or reloaded when the saved copy is older than a day if it reports SAVED.
		if(playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Radio81507_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume()
	{
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onStart()
	{
		super.onStart();
		
		// The stored player type is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action prepares the service without choosing a track;
		// serviceBindPending stops a second bind before the connection arrives.
		if(!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters and
		// clears it, so a start/stop cycle never leaves a receiver registered twice.
		if(audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateNowPlayingUi();
	}

	/**
	 * True only when the service is known and its playlist counts as the same as this one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListState, or to the top when none was
	 * saved.
	 */
	private void restoreScrollPosition()
	{
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null)
		{
			final int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
	 * playback state and current track, in this activity's private preferences.
	 */
	private void saveListState()
	{
		if(layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
				index = 0;
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Attaches a new adapter or swaps the playlist into the existing one, restores the scroll
	 * position, then applies the same auto-play rule as onServiceConnected.
	 */
	private void updateAdapter()
	{
		if(recyclerView == null)
			return;
		
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81507));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		if(playlist != null && audioService != null)
		{
			if(autoPlayIndex >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else if(autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;
			
			// Reached only when one of the auto-play branches ran, so an index-based auto-play
			// also clears autoPlayPending.
			autoPlayPending = false;
		}
	}

	/**
	 * When the service's playlist differs from this one but is the same as the reloaded playlist,
	 * the reloaded copy gets the service's current track selected and its playback state, and then
	 * becomes the service's playlist. Any other playlist the service holds is left alone.
	 */
	private void syncWithServicePlaylist(Playlist sharedPlaylist)
	{
		if(audioService != null && sharedPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(sharedPlaylist))
						return;

					// Keep the track the service is playing selected in the reloaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index does not point at its current item, the item is
					// searched in the reloaded playlist by identity and then by URI, e.g. found at
					// 5 selects 5; a miss gives -1, which isValidIndex rejects.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = sharedPlaylist.indexOf(currentItem);
							if(index == -1)
								index = sharedPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if(sharedPlaylist.isValidIndex(index))
						sharedPlaylist.setCurrentIndex(index);
				}
				sharedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(sharedPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android M apps hold write-settings access without asking.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager is treated as a device with a phone radio.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One preference file holds the PLAYLIST_MODE and REPEAT_MODE keys.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, e.g. title "T", artist "B"
	 * and year "Y" give "T (B, Y)"; a remote item gets its URI appended after a space, and an
	 * untitled item uses its URI alone.
	 */
	private String describeItem(AudioItem item)
	{
		String extra = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String album =  item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if(showAlbum || showArtist || showYear)
				{
					extra += title + " (";
					if(showAlbum)
					{
						extra += album;
						if(showArtist)
							extra += ", " + artist;
						if(showYear)
							extra += ", " + year;
					}
					else if(showArtist)
					{
						extra += artist;
						if(showYear)
							extra += ", " + year;
					}
					else if(showYear)
						extra += year;
					extra += ")";
				}
				else
					extra += title;
				if(item.isRemote())
				{
					if(extra.length() > 0)
						extra += " ";
					extra += item.uri;
				}
			}
			else
			{
				final String uniqueId = item.uri;
				if(uniqueId != null && uniqueId.length() > 0)
					extra = item.uri;
			}
		}
		
		// Wrapped in listening_to, unless extra is empty; then the empty string is returned.
		return extra.length() == 0 ? "" : getString(R.string.listening_to, extra);
	}

	/**
	 * Runs only while the service plays this playlist. The title is written only when titleView is
	 * null, which holds after playTrack or onStop, and one-second polling is scheduled while audio
	 * is playing.
	 */
	private void updateNowPlayingUi()
	{
		if(audioService != null && isPlayingCurrentPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				if(position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				if(audioService.isPlaying() && timeView != null)
					timeView.postDelayed(progressRunnable, 1000);
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * -1 marks a missing swatch color: a dark color recolors the control bar, and a light color of
	 * -1 makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override protected void onToolbarSwatchReady(final int darkVibrantColor, final int lightVibrantColor)
	{
		if(darkVibrantColor != -1)
		{
			this.toolbarColor = darkVibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(lightVibrantColor);
	}

	/**
	 * Collapses the refresh item if the menu exists and clears any postponed spinner request.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshAnimating = false;
	}

	/**
	 * Stores the fields onCreate restores under the same keys; the dialog's scroll offset is read
	 * from the live view only while dialog 2 is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if(scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved only while the manager is neither saving nor expanding.
		if(playlistExpandable && !Radio81507_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding here means onStart binds again; both flags are reset so that bind is not
		// skipped.
		if(serviceBound || serviceBindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if(progressBlinker != null)
		{
			progressBlinker.stop();
			if(timeView != null)
				timeView.setVisibility(View.VISIBLE);
		}

		if(timeView != null)
			timeView.removeCallbacks(progressRunnable);
		if(seekBar != null)
			seekBar.removeCallbacks(progressRunnable);

		// Dropping the title view makes the next updateNowPlayingUi rewrite the now-playing title.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The intent carries only the file name: the playlist itself is handed over through the
	 * manager's static shared playlist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81507.PlaylistManager.action.SAVE", null, this, Radio81507_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81507_playlist.json");
		Radio81507_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	@Override protected void onUserLeaveHint()
	{
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the transport views from the service's local broadcasts and ignores them entirely
	 * while the service is on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if(!isPlayingCurrentPlaylist())
				return;
			
			if("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				int audioIndex = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// stateName must name a PlaybackState constant; valueOf throws for anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state)
				{
				case Preparing:
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if(progressBlinker != null && timeView != null)
					{
						progressBlinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if(seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if(progressBlinker != null && timeView != null)
					{
						progressBlinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if(progressBlinker != null)
						progressBlinker.start();
					break;
				case Stopped:
					if(seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if(seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if(progressBlinker != null && timeView != null)
					{
						progressBlinker.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					// A stop clears the title unless it already shows the "no track" text.
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}
				// Each state change redraws the list so the rows can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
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
			else if("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String stream = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows "no track"; while the service is stopped, any
				// text is replaced by an empty title unless the title already reads "no track".
				if(stream == null || stream.length() == 0)
					stream = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						stream = "";
				}
				setTrackTitle(stream);
			}
			else if("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Adopts playlists produced by the manager service, falls back to expanding when loading
	 * fails, and stops the refresh spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the previous playlist: true when the service has none or an equivalent one.
				boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				final Playlist.RepeatMode initialRepeat = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode initialShuffle = getShuffleMode();
				
				Playlist sharedPlaylist = Radio81507_PlaylistManager.getSharedPlaylist();
				if(sharedPlaylist != null)
				{
					// The loaded playlist starts with repeat off and the stored shuffle mode, is
					// matched to the service's current track, shown, and written back to the JSON
					// file.
					playlist = sharedPlaylist;
					playlist.repeatMode = initialRepeat;
					playlist.shuffleMode = initialShuffle;

					syncWithServicePlaylist(playlist);

					updateAdapter();
					savePlaylist();
					
					if(startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlayingUi();
					// Paused playback restarts the blinking time after the playlist swap.
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && progressBlinker != null)
						progressBlinker.start();
				}
			}
			else if("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Expansion follows the same steps as loading, except that the result is not saved
				// here and the spinner stops afterwards.
				boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				final Playlist.RepeatMode initialRepeat = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode initialShuffle = getShuffleMode();
				
				final Playlist sharedPlaylist = Radio81507_PlaylistManager.getSharedPlaylist();
				if(sharedPlaylist != null)
				{
					playlist = sharedPlaylist;
					playlist.repeatMode = initialRepeat;
					playlist.shuffleMode = initialShuffle;

					syncWithServicePlaylist(playlist);

					updateAdapter();
					
					if(startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.gardario.Music70s.radio.Radio81507.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusName = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// Only ERROR_EXPANDING is acted on, by stopping the spinner that
					// expandPlaylist started.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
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
}
