/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and hands playback to a bound AudioService while a bound AudioCacheService
 * keeps cache records. onCreate either builds a fixed playlist from resource arrays or asks
 * Radio81501_PlaylistManager to load or expand one. onStart binds the player service and registers
 * three local broadcast receivers, and onStop saves, unbinds and unregisters them again. The
 * service connection and PlaylistManagerReceiver both reconcile this screen's playlist with the
 * service's copy and may fire one auto-play. Context-menu rows drive ringtone, share, cache and
 * track-info actions, the last through two managed dialogs filled from shared trackInfo fields.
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
 * Besides the Android click listener for the transport buttons, it implements the adapter's two
 * callbacks. The adapter reports a tapped row to onItemClick, and it builds each row's long-press
 * menu through onCreateItemContextMenu, whose choices come back in onContextItemSelected.
 */
public class Radio81501 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Holds the swatch background only after onToolbarSwatchReady receives a colour other than -1;
	 * that same value is painted behind the music_controls layout.
	 */
	private int toolbarSwatchColor;

	/**
	 * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
	 * the share paths use the station name as fallback text when a track yields nothing.
	 */
	int stationId = -1;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" so onCreate can put it back, and the Stopped and NOW_PLAYING_TEXT_CHANGED
	 * handlers compare it with the no_track string.
	 */
	private String statusText;

	private static boolean flagEnabled = true;
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio81501_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ThemeHelper reachabilityChecker = new AndromoActivity.ThemeHelper();
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A bgColor of -1 leaves the controls background untouched. The text colour goes to
	 * applyThemeColors either way, where -1 makes it fall back to the toolbar theme's primary
	 * colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// Only a real colour is stored and painted; findViewById may return null before the
		// controls stub has been inflated, so the layout is checked first.
		if (bgColor != -1)
		{
			toolbarSwatchColor = bgColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarSwatchColor);
		}

		applyThemeColors(textColor);
	}

	/**
	 * Pending sound request kept across permission dialogs and the settings screen: 1 ringtone, 2
	 * notification, 3 alarm. -1 here together with -1 in permissionItemIndex means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist row waiting for the pending sound request. Every dismissal, denial or completion
	 * resets both fields to -1 so a late result cannot act on a stale row.
	 */
	private int permissionItemIndex = -1;
	/**
	 * The trackInfo fields are the content of dialog 2. onPrepareDialog reads them each time the
	 * dialog is prepared, and onSaveInstanceState stores them so the dialog can be refilled after
	 * the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view; captured only while the dialog is showing and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Row whose details are being fetched. Non-null means dialog 3 is in progress; it is saved as
	 * "GettingTrackInfo", and onCreate treats a restored value as active track info, which turns
	 * off the day-old playlist cache.
	 */
	AudioItem trackInfoItem;

	private Playlist playlist;
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType preferredPlayerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheRequest pendingCacheUpdate;
	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Toast toast = null;
	private int toolbarColor = -536870913, toolbarAccentColor = -536870913;

	/**
	 * Set when the framework retains state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChangeRetained;
	/**
	 * playerBinding is true from the bindService call on; playerBound is true between
	 * onServiceConnected and a disconnect or onStop. Checking both keeps onStart and playTrackAt
	 * from binding twice, and onStop unbinds if either is set.
	 */
	private boolean playerBinding = false;
	private boolean playerBound = false;
	private boolean cacheServiceBound;

	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the menu existed;
	 * onCreateOptionsMenu shows it once refreshItem is found, and the flag is saved across
	 * recreation.
	 */
	private boolean refreshProgress;

	/**
	 * True when the track arrays must be expanded by the playlist manager instead of being built
	 * in place; it decides whether onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
	 */
	private boolean refreshNeeded;
	/**
	 * autoPlayPending starts track 0 on a fresh launch that did not come from the notification.
	 * autoPlayTrack, from the AutoPlayTrack extra, takes precedence. Both are cleared after the
	 * first attempt.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * These flags gate both which context-menu entries are added and whether a chosen entry is
	 * acted on; with the first three false, the ringtone, notification and alarm entries are not
	 * offered.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Cancelled and dropped in onStop; its loops check isCancelled so cancellation ends them
	 * early.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Visibility the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here run there; it carries
	 * dialog removal and showTrackInfo work from task callbacks to the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * True while dialog 2 is open; its OK and cancel handlers reset it, and onCreate uses it to
	 * turn off the cached-playlist age.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back null or empty; isNewTrackHtml refuses
	 * to query that uri again. It is saved across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Rotation of the default display read once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Bind callback for AudioService. On connect it stores the service, refreshes the controls,
	 * resumes the paused blink, merges the playlists and runs the pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// The binder is cast to ServiceBinder and its serviceRef dereferenced; the reference
			// can yield null, which is why every step below checks audioService.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			playerBound = true;
			updatePlaybackUi();

			// onStop stops the blinker, so a service found paused on this playlist restarts it
			// here.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Three cases: the service has no usable playlist and takes this one; it holds an
			// equal playlist and this screen adopts the service's object and shows it; or it plays
			// another playlist and both stay as they are.
			if (playlist != null && audioService != null)
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist == null || playingPlaylist.size() == 0)
				{
					// the service doesn't have a playlist, so we copy this one to it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(playingPlaylist))
				{
					// the service already holds this playlist, so use its copy
					playlist = playingPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playingPlaylist);
				}

				// autoPlayTrack wins over autoPlayPending. As in refreshPlaylistView, either starts
				// only when the service is stopped, or paused on another playlist. Both are cleared
				// so the auto-start happens at most once per launch.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Example: launched with AutoPlayTrack 5 while the service is stopped, track 5
				// starts; if the service is already playing this playlist nothing starts, but both
				// flags are still cleared.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			playerBound = false;
		}
	};

	/**
	 * Bind callback for AudioCacheService; on connect it names the shared cache file and queues
	 * the per-screen file for merging into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio81501_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			pendingCacheUpdate = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time text between visible and invisible; startBlinking and
	 * stopBlinking drive it to mark a paused track.
	 */
	private Blinker visibilityBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position, shows it on the seek bar and time text, and re-posts itself
	 * every 1000 ms while the service reports playing; once playback stops, the chain ends by
	 * itself.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int newValue = audioService.getPosition();
					// getPosition returns -1 when there is no position; the text then shows
					// "0:00".
					if (newValue != -1)
					{
						seekBar.setProgress(newValue);
						setTimeText(TimeFormatter.format(newValue));
					}
					else
					{
						seekBar.setProgress(newValue);
						setTimeText("0:00");
					}
					// The re-post goes through whichever view is present; onStop removes the
					// runnable from both views, which ends the chain.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					int newValue = audioService.getPosition();
					if (newValue != -1)
						setTimeText(TimeFormatter.format(newValue));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Derives toolbarColor and toolbarAccentColor and tints the play, pause and stop icons and the
	 * title and time text. With -1 the colour comes from the toolbar_theme attribute's primary
	 * colour; if that attribute resolves to 0, toolbarColor keeps its previous value.
	 */
	private void applyThemeColors(int contentColor)
	{
		if (contentColor == -1)
		{
			int themeToUse = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeToUse != 0)
			{
				contentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeToUse));
				toolbarColor = contentColor;
			}
		}
		else
		{
			toolbarColor = contentColor;
		}
		// The accent starts as the toolbar colour and is replaced only when the theme attribute
		// resolves; only toolbarColor is applied to the views below.
		toolbarAccentColor = toolbarColor;
		int themeToUse = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeToUse != 0)
		{
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeToUse), toolbarColor);
		}

		// SRC_IN keeps each icon's shape and fills it with the colour; every view is optional, so
		// missing ones are skipped.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarColor);

		TextView trackTime = (TextView) findViewById(R.id.time_current);
		if (trackTime != null)
			trackTime.setTextColor(toolbarColor);

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds the controls and list, restores saved state, then either requests the playlist from
	 * the manager service or builds it in place. Service binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio81501_activity_title);

		// The stub is replaced by radio_controls; an inflated id of -1 (View.NO_ID) lets the
		// inflated root keep its own id. If inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// Must be set before inflate(), which applies it to the new view.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated so controls from that layout can be
		// found.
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

		// allocate the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// recyclerView is used without a null check here and later, so the audio_main layout has
		// to provide R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the default -1 is replaced, so a station set earlier is kept.
		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		boolean trackInfoActive;
		// After recreation, restores dialog state, the title line, the refresh spinner request and
		// the expandable flag; a fresh launch starts with track info inactive.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A fetch that was running when the activity was destroyed counts as active track
			// info, which later forces a fresh playlist load.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoActive = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		boolean fromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// The extra is honoured only on a fresh launch, so a rotation does not start the track
			// again.
			autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		// A launch from the notification returns to playback already in progress, so it does not
		// auto-play.
		autoPlayPending = (savedInstanceState == null && !fromNotification) ? true : false;

		// If the manager is idle, an expandable playlist is loaded from its saved file; a plain
		// one is built now. If the manager is busy, its broadcast will deliver the playlist later.
		if (!Radio81501_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81501_track_types, R.array.Radio81501_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// a saved playlist may be up to a day old, unless track info is being shown or fetched
				long maxAge = (!showingTrackInfo && !trackInfoActive) ? 1000 * 60 * 60 * 24 : 0;
				// Saved playlists up to one day old are accepted: 1000*60*60*24 = 86,400,000 ms.
				// With track info shown or being fetched the age is 0. The answer comes to
				// PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				startPlaylistLoad(maxAge);
			}
			else
			{
				// create a playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The builder combines the files, titles, descriptions and types arrays index by
				// index; the shuffle mode comes from stored preferences and repeat starts OFF.
				expander.name = "Radio81501/radio_playlist_48";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio81501_track_files, R.array.Radio81501_track_titles, R.array.Radio81501_track_descriptions, R.array.Radio81501_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				// Attaches the adapter; auto-play happens here only if the service is already
				// bound, otherwise onServiceConnected does it.
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh launch the flags are recomputed; after recreation the restored values
			// stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81501_track_types, R.array.Radio81501_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows the spinner so an expansion already in progress stays visible.
			if (Radio81501_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Rotation is captured once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes the toolbar theme supply the tint until onToolbarSwatchReady sends a real
		// colour.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that state is being retained for a configuration change before delegating.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog contents, the last bad stream uri, the title line and the
	 * refresh flags; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Only put when a fetch is running; an absent key restores as null.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while dialog 2 is open; otherwise the previous
		// trackInfoScrollY is left out.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds the player,
	 * unregisters the three receivers, stops the blink and progress updates, and hides the
	 * spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding, since a second save request
		// would overlap it.
		if (playlistExpandable && !Radio81501_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistState();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds after either a finished or a still-pending bind, then clears both flags so
		// onStart binds again.
		if (playerBound || playerBinding)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}

		// Each receiver is nulled after unregistering; onStart recreates any receiver that is
		// null.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if (visibilityBlinker != null)
		{
			visibilityBlinker.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Both views may hold the posted updater, so it is removed from each.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// Nulling these forces fresh lookups, and a null trackTitleView makes updatePlaybackUi
		// rewrite the title after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancels a running track-info fetch and drops the service and item references before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Binds the player with the START action and player type 3, registers the player, ringtone and
	 * playlist-manager receivers on the local broadcast manager, and refreshes the controls from
	 * whatever service is already known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Reloaded on every start, so a preference changed elsewhere is picked up on return.
		preferredPlayerType = PodcastPreferences.getPlayerType(this);

		// Guarded so a start during a pending bind does not bind a second time.
		if (!playerBound && !playerBinding)
		{
			playerBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
			// then arrive on the main thread.
			Intent startIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Local broadcasts stay inside the app process; these five actions cover state, title,
		// position, track changes and errors from the player.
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updatePlaybackUi();
	}

	/**
	 * On return from the stopped state an expandable playlist is refreshed: an EXPANDED status
	 * triggers another expansion, a SAVED status reloads a file up to 86,400,000 ms (one day) old,
	 * and any other status leaves things as they are.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			// The early return after expandPlaylist keeps the load below from also running.
			PlaylistStatus status = Radio81501_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}

	/**
	 * Applies the shuffle mode to both this screen's playlist and the service's (which may be the
	 * same object), stores it under PLAYLIST_MODE, and toasts the message if one is given.
	 * getPlaylistMode reads that preference first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notificationMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		// commit() writes synchronously, so the new mode is stored before the toast shows.
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		// Menu callers pass null for no toast; the shuffle button passes the on or off string.
		if (notificationMessage != null && notificationMessage.length() > 0)
			showToast(notificationMessage);
	}

	/**
	 * Tells the service and this playlist the new repeat mode and stores it under REPEAT_MODE.
	 * getRepeatMode reads the playlist, not this preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notificationMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (notificationMessage != null && notificationMessage.length() > 0)
			showToast(notificationMessage);
	}

	/**
	 * Ignores null or empty text and reuses one Toast, changing its text each time.
	 */
	private void showToast(String messageToShow)
	{
		if (messageToShow != null && messageToShow.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Radio81501.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(messageToShow);
				toast.show();
			}
		}
	}

	/**
	 * Saves the scroll row, playback state and selected track on every pause; restoreListPosition
	 * reads them back when the list is next filled.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		configChangeRetained = false;
	}

	/**
	 * Inflates the menu, promotes share to an always-shown action with its icon or removes it,
	 * keeps refresh only when refreshNeeded, and shows the spinner if it was requested before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept so showRefreshAction and hideRefreshAction can expand or collapse
		// its action view later.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgress)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands off to the base class's three-argument overload with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Loads the content ad again into the same container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Background pass that reconciles cache-service records with the playlist. It returns Boolean
	 * true when any record changed, and onPostExecute then redraws the list. With the player bound
	 * it also marks the current track with the player's state; without it only flag and DOWNLOADED
	 * records are reconciled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Every read in doInBackground goes through this reference, so it has to be assigned
		 * before the task runs.
		 */
		Radio81501 activity;

		/**
		 * Runs off the main thread while reading the activity's playlist and services; a null
		 * playlist or cache service ends the pass with false.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Flagged files are kept only on Wi-Fi when the file exists; queued downloads
				// restart only when NetworkState allows downloads.
				boolean downloadsAllowed = NetworkState.isWifi();
				boolean queueingAllowed = NetworkState.isDownloadAllowed();
				// With a bound player the pass also settles PLAYING, STREAMING and PAUSED states;
				// without it only flag and DOWNLOADED reconciliation runs.
				if (activity.audioService != null)
				{
					boolean isAudioPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist the comparison target is
					// AudioItem.empty().
					AudioItem audioServiceItem = isAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is tested each step, so onStop's cancel ends a long list early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String audioUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(audioServiceItem);
							if (activity.audioCacheService.isRegistered(audioUri))
							{
								CacheItem item = activity.audioCacheService.getItem(audioUri);
								// A flagged item loses its flag unless downloads are allowed and
								// its file exists. A DOWNLOADED item gains the flag under the same
								// test and otherwise falls back to NONE.
								if (item.flagged)
								{
									if (!(downloadsAllowed && activity.hasCachedFile(item.fileName)))
									{
										activity.audioCacheService.setFlagged(audioUri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (downloadsAllowed && activity.hasCachedFile(item.fileName))
										activity.audioCacheService.setFlagged(audioUri, true);
									else
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = item.state;
								// A QUEUED item is requested again only when it is downloadable
								// and not a live stream; a PLAYING or STREAMING record for any
								// item other than the service's current one is set to STOPPED.
								if (queueingAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.queueDownload(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isAudioPlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// mark the item the service is on with the service's state
							if (isAudioPlaylist && isCurrentItem)
							{
								// The current item gets STREAMING or PLAYING while playing, PAUSED
								// while paused, and keeps its record otherwise.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player, items already consistent hit continue and do not count as
					// changes; every other registered item ends with changed set.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String audioUri = audioItem.uri;
							if (activity.audioCacheService.isRegistered(audioUri))
							{
								CacheItem item = activity.audioCacheService.getItem(audioUri);
								if (item.flagged)
								{
									if (downloadsAllowed && activity.hasCachedFile(item.fileName))
										continue;
									activity.audioCacheService.setFlagged(audioUri, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (downloadsAllowed && activity.hasCachedFile(item.fileName))
										activity.audioCacheService.setFlagged(audioUri, true);
									else
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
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
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when the task was not cancelled, something changed, and the list still
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * False for a missing service or a null or empty name; otherwise checks that the file exists
	 * at the service's path for it.
	 */
	private boolean hasCachedFile(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Finds the time view on first use and skips silently when the layout lacks it.
	 */
	private void setTimeText(String newText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(newText);
	}

	/**
	 * statusText is stored before the view check, so the text survives in saved state even without
	 * a title view.
	 */
	private void setTrackTitle(String newText)
	{
		statusText = newText;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newText);
	}

	/**
	 * Zeroes the seek bar and shows "0:00"; used when playback stops.
	 */
	private void resetProgressViews()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void startBlinking()
	{
		if (visibilityBlinker != null)
			visibilityBlinker.start();
	}

	/**
	 * Only runs when the time view is known, and leaves it visible since the blinker may have
	 * stopped it while hidden.
	 */
	private void stopBlinking()
	{
		if (visibilityBlinker != null && timeCurrentView != null)
		{
			visibilityBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles options-menu picks. The repeat cases fall to the base class when there is no
	 * playlist, and the shuffle cases fall through to the base class after setting the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// This item shows the no_current_track message for every selection.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			// The list position is saved first so restoreListPosition can return to it when the
			// expanded playlist arrives.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			// The text comes from the service first, then from this playlist's current item, then
			// from the station name.
			case R.id.share:
			{
				String msgToShare = "";
				// Example: now-playing text "Song" on a remote item with uri u gives
				// listening_to("Song") + " " + u; text equal to no_track is left out, leaving just
				// u.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						msgToShare = getString(R.string.listening_to, nowPlaying);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (msgToShare.length() > 0)
							msgToShare += " ";
						msgToShare += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// buildNowPlayingText already wraps its result in listening_to, or returns ""
					// for an item with no title or uri.
					AudioItem audioItem = playlist.getCurrentItem();
					msgToShare = buildNowPlayingText(audioItem);
				}
				// An empty result at this point falls back to the station name so the share sheet
				// never gets empty text.
				if (msgToShare.length() == 0)
					msgToShare = getString(R.string.listening_to, StationNames.getName(this, stationId));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msgToShare);
				startActivity(sendIntent);
				return true;
			}
			// Unlike the other cases, the shuffle items return through the base class after the
			// change.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// The stop request goes through startService with the service's own stop action, so it
			// reaches the running service.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
			default:
			{
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Android 6.0 (API 23) and later need the user to allow system-settings writes; earlier
	 * versions allow them without a check.
	 */
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite reports whether this app may currently write system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; neither one changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing is shown to the user
			}
			else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
			{
				// nothing is shown to the user
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for a ringtone (type 1), that the device has telephony. It
	 * then starts SetRingtoneService with the item, folder and type; each failure shows its own
	 * toast.
	 */
	private void setAudioAsSound(int itemIndex, int ringtoneType)
	{
		// Every failure message names the sound type through getSoundTypeName.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);
				if (audioItem != null)
				{
					// A live stream has no fixed file to use as a sound.
					if (audioItem.type.isLiveStream())
					{
						// a stream
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					}
					else if (hasTelephony() || ringtoneType != 1)
					{
						// Notification (2) and alarm (4) sounds are allowed without telephony;
						// only the ringtone needs it.
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
						startIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(startIntent);
					}
					else
					{
						// the device has no telephony, so we can't set ringtones
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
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
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps sound types to their display names: 4 alarm, 2 notification, 1 ringtone. Any other
	 * value throws IllegalArgumentException, and the callers in this class pass only these three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			case 4:	// alarm
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			case 2:	// notification
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			case 1:	// ringtone
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return typeName;
	}

	/**
	 * Second step of the sound flow after the write-settings check. It stores the pending request,
	 * then either shows a rationale dialog, asks for storage permission directly, or, when
	 * permission is already granted, acts at once and clears the pending fields.
	 */
	private void setAudioAsSoundWithPermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		// When permission is missing, the result arrives later in onRequestPermissionsResult,
		// which reads permissionItemIndex.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// OK requests the permission with the stored code, so the callback
							// sees the same 1, 2 or 3.
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio81501.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							}
							// Cancel drops the pending request.
							default:
							{
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
			// (alarm).
			switch (requestCode)
			{
				case 1:
				{
					setAudioAsSound(itemIndex, 1);
					break;
				}
				case 2:
				{
					setAudioAsSound(itemIndex, 2);
					break;
				}
				case 3:
				{
					setAudioAsSound(itemIndex, 4);
					break;
				}
			}
			// Cleared so a later callback cannot repeat the action.
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Stores the pending request and explains why system-settings access is needed; OK opens the
	 * system screen, and onActivityResult resumes the flow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the write-settings page for this package; result code 50 is
						// matched in onActivityResult.
						Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						startIntent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
						startActivityForResult(startIntent, 50);
						break;
					}
					default:
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by which; dismissing with back
	 * or outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * On return from the write-settings screen (code 50) it checks the permission again. If writes
	 * are now allowed and a request is pending, it moves on to the storage-permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
					setAudioAsSoundWithPermission(permissionRequestCode, permissionItemIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps codes 1, 2 and 3 to sound types 1, 2 and 4 and acts on the stored row only when the
	 * first result is a grant. Pending state is cleared afterwards for every code, including ones
	 * passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAsSound(permissionItemIndex, 1);
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAsSound(permissionItemIndex, 2);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAudioAsSound(permissionItemIndex, 4);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Serves the transport and mode buttons. Play, pause and stop need a bound service. Prev and
	 * next act on the service only while it plays this playlist; otherwise they move this
	 * playlist's cursor locally.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Hands the playlist over first so the play request refers to this list, and
				// starts at its current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(startIntent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist the service moves; otherwise only the local
			// cursor moves and the list is redrawn.
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				// A MANUAL reason is given for next; previous takes none.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle reads the stored mode through getPlaylistMode, so it follows the
			// persisted preference.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * This is called by the PlaylistAdapter when the user selects an item to play.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; any other position starts that row through playTrackAt.
		if (position < 0)
			return;
		playTrackAt(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the row index; onContextItemSelected
	 * decodes both. Entries are added only for a valid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Group 6 opens track info and is offered only when the row's item exists.
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setAudioAsSound.
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row index, with -1 meaning "not a row entry", and the group id selects
	 * the action. Handled groups return true; unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Sound entries first check write-settings access and then storage permission before
			// setAudioAsSound runs.
			case 1:	// Use as ringtone
			{
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						setAudioAsSoundWithPermission(1, itemIndex);
					else
						requestWriteSettingsPermission(1, itemIndex);
				}
				break;
			}
			case 2:	// Use as notification sound
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setAudioAsSoundWithPermission(2, itemIndex);
					else
						requestWriteSettingsPermission(2, itemIndex);
				}
				break;
			}
			case 3:	// Use as alarm sound
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setAudioAsSoundWithPermission(3, itemIndex);
					else
						requestWriteSettingsPermission(3, itemIndex);
				}
				break;
			}
			// Shares the row's text, or the station name when the row gives none; a missing
			// playlist or item shows an error toast instead.
			case 4:	// Share
			{
				if (shareMenuEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String audioText = buildNowPlayingText(audioItem);
							if (audioText.length() == 0)
								audioText = getString(R.string.listening_to, StationNames.getName(this, stationId));

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, audioText);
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

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			}
			// Starts a download that plays the row when it finishes. The play request is wrapped
			// in a PendingIntent together with the playlist id, manager prefix, title and a second
			// PendingIntent that reloads Radio81501_playlist.json.
			case 11:	// download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Two separate RequestCodes.next() values keep the two PendingIntents from
						// matching each other, since they differ only in their extras.
						int nextRequestCode = RequestCodes.next();
						Playlist foregroundPlaylist = playlist;
						String foregroundWhat = audioItem.title;
						Intent foregroundSender = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
						foregroundSender.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemIndex);
						foregroundSender.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if (foregroundPlaylist != null)
							foregroundSender.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", foregroundPlaylist.id);
						foregroundSender.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81501_PlaylistManager.getActionPrefix());
						if (foregroundWhat != null && !foregroundWhat.isEmpty())
							foregroundSender.putExtra("com.gardario.Music70s.radio.extra.TITLE", foregroundWhat);
						Intent loadIntent = Radio81501_PlaylistManager.createLoadIntent(this, "Radio81501_playlist.json");
						foregroundSender.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent foregroundIntent = PendingIntent.getService(this, nextRequestCode, foregroundSender, 0);
						if (foregroundIntent != null)
						{
							// With the cache service bound the download goes straight to it;
							// otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the
							// play PendingIntent.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, foregroundIntent);
							else
							{
								Intent queueSender = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								queueSender.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								queueSender.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								queueSender.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", foregroundIntent);
								startService(queueSender);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Queues the row for download without auto-play, directly or through a DOWNLOAD intent
			// with AUTOPLAY false; live or non-downloadable items are ignored.
			case 12:	// queue
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.queueDownload(audioItem.uri);
						else
						{
							Intent queueSender = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueSender.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							queueSender.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(queueSender);
						}
					}
				}
				break;
			}
			// Cancel needs the bound cache service; there is no intent fallback here.
			case 13:	// cancel
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			// Both groups start the row through the same path as a tap.
			case 14: case 15: // play
			{
				playTrackAt(itemIndex);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; other rows are left alone.
			case 16:	// pause
			{
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			}
			case 17:	// stop
			{
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				break;
			}
			// Resets stored progress to 0. If the row is the service's current track, playback
			// stops first; a redraw follows only when something was done.
			case 18:	// clear progress
			{
				if (audioService != null && playlist != null)
				{
					boolean wasPlayingSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					boolean needUpdate = false;
					if (wasPlayingSelectedItem)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						needUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						needUpdate = true;
					}
					if (needUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached file for the row, directly or through a DELETE intent when the
			// cache service is not bound.
			case 19:	// delete
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCached(audioItem.uri);
						else
						{
							Intent deleteSender = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteSender.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							startService(deleteSender);
						}
					}
				}
				break;
			}
			// Stores the row and opens progress dialog 3; onPrepareDialog then starts the fetch
			// for trackInfoItem.
			case 6:	// show track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * This class handles broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Updates the controls from player broadcasts, but only while the service plays this
		 * screen's playlist; broadcasts about any other playlist are dropped.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				// PlaybackState.valueOf throws if the state extra is missing or not one of its
				// names.
				String state = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the new title and the pause button and zeroes progress
					// before audio starts.
					case Preparing:
					{
						// show track title
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					// Stopped resets progress and clears the title unless it already shows
					// no_track.
					case Stopped:
					{
						resetProgressViews();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					// Playing goes through updatePlaybackUi, which also starts the once-per-second
					// progress updater.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button and blinks the time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}
				// Every state change redraws the list so row indicators match the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0, shown as "0:00"-style text.
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track; while stopped, a real title is blanked unless
				// no_track is already shown, which keeps the Stopped handler's cleared line.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
				// do nothing
			}
			else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
			{
				// The error text replaces the title line; a missing message changes nothing.
				String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * This class handles broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces this one, a
	 * missing saved file triggers an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds one equal to the current one, and only then is the new
				// playlist pushed to the service below.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Both modes are read before the swap; the repeat mode therefore comes from the
				// old playlist object, the shuffle mode from preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes the playlist through its static current-playlist slot, not
				// through the intent.
				Playlist loadedPlaylist = Radio81501_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();

					// Writes the loaded playlist back so its carried-over modes and index are
					// saved.
					savePlaylistState();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// A paused service on this playlist restarts the blink, as in
					// onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED without the save, since expandPlaylist already
				// asks the manager to save after expanding.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio81501_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.Radio81501.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name; valueOf throws on an unknown name. Only
				// ERROR_EXPANDING hides the spinner.
				String statusValue = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	// hands the given playlist to the service, carrying over the service's current track
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// If the service holds a playlist, the new one takes over its current track and playback
		// state before replacing it. A service playlist that neither matches nor equals the new
		// one is left alone, and the method returns without handing over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				// Playlist.prepare runs before the match check.
				Playlist.prepare();
				// Callers assign playlist before calling, so this compares against the new
				// playlist.
				if (!audioServicePlaylist.matches(playlist))
				{
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;
					// If the service's index does not point at the service's current item, the
					// item is looked up in the new list, first by item and then by uri. Example: a
					// track at index 3 in the old list found at 5 in the new one sets index 5.
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's state is copied so the list can mark the playing row.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Moves the cursor to index, then, when the adapter has that row and the service is bound,
	 * hands this playlist to the service and sends a play request for the index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item is read through the adapter, so nothing plays before refreshPlaylistView has
		// attached one.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Nulling the title view makes updatePlaybackUi write the new track's title.
			trackTitleView = null;
			// bind to the service if it isn't bound yet
			if (!playerBound)
			{
				// If the service is not bound yet, the same play intent is used to bind, and
				// onServiceConnected then updates the controls.
				playerBinding = true;
				bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Applies the service's state to the controls when it plays this playlist. The title is
	 * written only when trackTitleView is null, which is after onStop, playTrackAt or before the
	 * first lookup.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int newValue = audioService.getPosition();
				setTimeText((newValue != -1) ? TimeFormatter.format(newValue) : "0:00");
				// Starts the progress chain; the runnable re-posts itself while playback
				// continues.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restores the saved scroll row,
	 * and then runs the pending auto-play with the same rules as onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81501));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The row comes from getPreferences, written by saveListPosition.
		restoreListPosition();

		// start the requested track unless the service is already busy with this playlist
		if (playlist == null || audioService == null)
			return;
		// Auto-play needs both a playlist and a bound service, so it runs either here or in
		// onServiceConnected, whichever happens second.
		if (autoPlayTrack >= 0)
		{
			boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				playTrackAt(autoPlayTrack);
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending)
		{
			boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				playTrackAt(0);
			autoPlayPending = false;
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED, read-only included as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Asks the manager to write Radio81501_playlist.json; the playlist goes through the static
	 * slot, set before the service is started.
	 */
	private void savePlaylistState()
	{
		Intent sender = new Intent("com.gardario.Music70s.radio.Radio81501.PlaylistManager.action.SAVE", null, this, Radio81501_PlaylistManager.class);
		sender.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81501_playlist.json");
		Radio81501_PlaylistManager.setCurrentPlaylist(playlist);
		startService(sender);
	}

	/**
	 * maxAge is in milliseconds; a saved file older than that is not used, and 0 rejects any saved
	 * file.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent sender = new Intent("com.gardario.Music70s.radio.Radio81501.PlaylistManager.action.LOAD", null, this, Radio81501_PlaylistManager.class);
		sender.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81501_playlist.json");
		sender.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(sender);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays, starting from an
	 * empty template in the static slot, and to save the result; PLAYLIST_EXPANDED brings it back.
	 * The spinner shows meanwhile.
	 */
	private void expandPlaylist()
	{
		// The application context is used for the intent.
		Intent sender = new Intent("com.gardario.Music70s.radio.Radio81501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81501_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio81501/radio_playlist_48";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio81501_PlaylistManager.setCurrentPlaylist(expander.build());
		sender.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81501_track_files);
		sender.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81501_track_titles);
		sender.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81501_track_descriptions);
		sender.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81501_track_types);
		sender.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81501_playlist.json");
		// The manager saves after expanding, which is why PLAYLIST_EXPANDED does not save again.
		sender.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(sender);
		showRefreshAction();
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * App-wide file for shuffle and repeat modes, separate from the per-activity preferences that
	 * hold list position.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing entry scrolls to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
	 * name and current track index.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1)
			position = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putInt("listIndex", position);
				if (playlist != null)
				{
					ed.putString("playerState", playlist.playbackState.name());
					int selectedIndex = playlist.getCurrentIndex();
					ed.putInt("currentTrack", selectedIndex);
				}
				ed.commit();
			}
		}
	}

	/**
	 * A stored PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getAppPrefs();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Reads the playlist only; with no playlist or no mode it reports OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it sets refreshProgress
	 * so onCreateOptionsMenu shows the spinner later. Example: called from onCreate before the
	 * menu exists, it leaves refreshProgress true.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		refreshProgress = refreshItem != null ? false : true;
	}

	/**
	 * Collapses the spinner if shown and clears the deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshProgress = false;
	}

	/**
	 * Shows exactly one of play and pause. A service busy with another playlist counts as not
	 * playing here, so play stays visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False with no service or no playlist; otherwise uses Playlist.isSameAs.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Id 2 is the track-info dialog and id 3 the "getting track info" progress dialog. The
	 * framework keeps a created dialog and calls onPrepareDialog before each show, which is where
	 * both are filled.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:	// trackinfo
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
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
			}
			case 3:	// track info progress
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
				// builds and prepares a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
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

	/**
	 * Case 2 fills the track-info dialog from the trackInfo fields. Case 3 starts the fetch that
	 * ends in dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Each section (artist, album, year, stream details, description) shows its
				// heading, line and text only when its field is non-empty, and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty title falls back to track_has_no_title instead of hiding the
						// title.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the restored
							// offset can be applied.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Starts the fetch for trackInfoItem. A live stream queries stream metadata unless its
			// uri was already found empty; an asset reads tags from the packaged file; anything
			// else reads from its uri.
			case 3:
			{
				final AudioItem item = trackInfoItem;
				// No item means nothing to fetch; removal is posted so it runs after showDialog
				// finishes.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				else if (item.type.isLiveStream())
				{
					if (isNewTrackHtml(item.uri))
					{
						trackInfoItem = item;
						// Results reach showTrackInfo, which posts its UI work to the handler.
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackMetadata metadata)
							{
								// remember a stream without metadata so it isn't queried again
								if (metadata == null || metadata == TrackMetadata.empty())
									lastBadHtml = item.uri;
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{ item.uri });
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					// Shared by the asset and uri paths: it closes dialog 3, fills the fields from
					// the result and opens dialog 2; a null result leaves artist, album and year
					// null, which hides those sections.
					TrackInfoListener trackInfoListener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							String artist = null, album = null, year = null;
							if (info != null) { artist = info.artist; album = info.album; year = info.year; }
							removeDialog(3);
							trackInfoTask = null;
							trackInfoItem = null;
							trackInfoTitle = item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							// An empty stream field hides that section for file tracks.
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Asset paths are relative to the playlist folder when one is set, so "f.mp3"
					// in folder "d" opens "d/f.mp3".
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try
						{
							String uri = item.uri;
							String playlistFolder = (playlist != null) ? playlist.folder : null;
							if (playlistFolder != null && !"".equals(playlistFolder))
							{
								uri = playlistFolder + "/" + uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[]{ fd });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, dialog 2 is shown with the title
							// and description only, through the handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						// Non-asset files are read from their uri by StreamInfoTask.
						StreamInfoTask fileTask = new StreamInfoTask(trackInfoListener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{ item.uri });
					}
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * True for any uri except null and the last one that returned no metadata.
	 */
	private boolean isNewTrackHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap to the handler, which lets
	 * callers on any thread use it. Stream metadata fills the title and a five-line details block;
	 * with none, only the item's title and description remain.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String shoutcastText;
					if (info != null && info != TrackMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// Example: item title "Radio" and song "Tune" gives "Radio", two line
						// separators, then "Tune"; an empty song title leaves "Radio".
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + info.getSongTitle()
								: item.title;
						// A non-zero status reads as online; the listener and bitrate lines follow
						// in a fixed order.
						String listenerTypeText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListenersText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListenersText = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListenersText = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
						StringBuilder shoutcastBuilder = new StringBuilder();
						shoutcastBuilder.append(listenerTypeText).append(lineSeparator);
						shoutcastBuilder.append(currentListenersText).append(lineSeparator);
						shoutcastBuilder.append(peakListenersText).append(lineSeparator);
						shoutcastBuilder.append(maxListenersText).append(lineSeparator);
						shoutcastBuilder.append(bitrateText);
						shoutcastText = shoutcastBuilder.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are blanked so those sections are hidden for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.uri);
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
	 * Title "Song", artist "A", year "1975" gives "Song (A, 1975)", followed by " " and the uri
	 * when the item has a web uri. With no title, the uri alone is used. A non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Items with no title and no uri give "", which the share paths replace with the station
		// name.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts present are joined with ", "; a year alone gives "Song (1975)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear)
					{
						details = details + year;
					}
					title = details + ")";
				}
				// Remote items get their uri appended after a space; local items use the title
				// alone.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				// With no title the uri is used as is, remote or not.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		// The result is wrapped in listening_to only when something was found.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}
}
