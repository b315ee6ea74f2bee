/*
 * Drives one radio-station screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, next and previous requests to a bound AudioService through
 * start-service intents. Local broadcasts from the audio service and the playlist manager service
 * come back through inner receivers, which update the title, time, seek bar and buttons, or swap
 * in a newly loaded or expanded playlist. onStart binds the service and registers the receivers;
 * onStop unbinds, unregisters and drops view references, so UI updates guard against nulls.
 * Long-press menus set ringtones after permission checks, share text, show track info dialogs and
 * drive the download cache.
 */
package com.gardario.Music70s.radio;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * One instance handles the control bar buttons, row clicks and row context menus; the adapter
 * reports row positions, which are also the playlist indices passed to playTrack, getItem and the
 * context menu item ids.
 */
public class Radio81502 extends AndromoActivity implements View.OnClickListener,
															PlaylistAdapter.ItemClickListener,
															PlaylistAdapter.ContextMenuListener {
	/*
	 * Constants
	 */

	// Dialog IDs
	final private static int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids used with showDialog and removeDialog. The track info dialog shows the
	 * trackInfo fields, while this one is the progress dialog whose onPrepareDialog starts the
	 * background lookup for pendingItem.
	 */
	final private static int DIALOG_GETTING_TRACK_INFO = 3;

	/*
	 * Static Fields
	 */

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it, with the "material" key, whether an
	 * up-navigation parent can be reached.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	/*
	 * Fields
	 */

	// Station ID
	int stationId = -1;

	// Preferences
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this holds an action across a permission round trip: the
	 * code is the menu group (1 ringtone, 2 notification, 3 alarm) and the arg is the playlist
	 * index. Both are set before any permission dialog and reset to -1 after a grant, refusal or
	 * cancel; -1 in either means nothing is pending.
	 */
	private int pendingRequestArg = -1;
	/**
	 * Overwritten in every onStart from PodcastPreferences.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Both start as a white with 0xdf alpha and are replaced by applyToolbarTheme, first in
	 * onCreate with -1 (theme colors) and later with the toolbar swatch's foreground color.
	 */
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * serviceStarting is raised as soon as bindService is called and serviceBound once the
	 * connection arrives. onStart checks both so a second bind is not issued while one is pending,
	 * and onStop unbinds if either is set, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
	 * recreation and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// track info dialog
	private View trackInfoView;
	/**
	 * Content of the track info dialog. Each lookup path writes these on the main thread just
	 * before showDialog(DIALOG_TRACK_INFO), onPrepareDialog reads them back, and
	 * onSaveInstanceState stores them all so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is up, and after
	 * recreation its presence makes onCreate treat the screen as restoring track info. pendingTask
	 * is the running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose metadata lookup gave no data. isNewBadHtml returns false
	 * for it, so asking again for the same stream shows empty metadata without a new query. Saved
	 * across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager service. The playlist
	 * then arrives asynchronously through PlaylistManagerReceiver and is written to
	 * Radio81502_playlist.json in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from the notification. It is consumed once, by
	 * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
	 * connected service.
	 */
	private boolean autoPlayFirst;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the lookup listeners run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * refreshItem exists only while the options menu keeps the refresh entry. showRefreshAction
	 * sets refreshPending when the menu is not built yet, and onCreateOptionsMenu replays it.
	 * needsRefresh decides whether the refresh entry stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean needsRefresh;

	/**
	 * Read once in onCreate from the default display; -1 when no display is returned.
	 */
	private int displayRotation = -1;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheRequest infoLoader;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, read only when there is no saved
	 * state; -1 means no explicit track. It takes priority over autoPlayFirst.
	 */
	private int autoPlayTrack = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * On connect it takes the service out of the binder, syncs the controls and reconciles
	 * playlists. A service with no or an empty playlist receives this activity's playlist; one
	 * that isSameAs the local playlist replaces the local field, so both sides share one object. A
	 * service playing a different playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef.get() may yield null; the checks on audioService that follow cover that
			// case.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			syncPlayerState();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					// A paused track keeps the time view blinking; onStop stopped the blinker, so
					// a reconnect restarts it here.
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				// See if service already has the playlist
				Playlist playlist = audioService.getPlaylist();
				// An empty service playlist counts as free, so this station's playlist is
				// installed without starting playback (autoplay off).
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Radio81502.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (Radio81502.this.playlist.isSameAs(playlist)) {
					// Adopting the service's object means the field, the adapter and the service
					// all point to one instance, so index changes made by the service show up in
					// the list.
					Radio81502.this.playlist = playlist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// An explicit AutoPlayTrack from the launching intent wins over autoPlayFirst.
				// Both are cleared so autoplay happens once. If playlist is still null here,
				// refreshPlaylistView performs it when the playlist arrives. As there, either
				// starts only when the service is stopped, or paused on a different playlist. The
				// local playlist shadows the field, hence Radio81502.this.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !Radio81502.this.playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		// Only the flag is lowered; audioService keeps its reference and is cleared only in
		// onDestroy, and serviceStarting stays as it was.
		@Override public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it selects audio_cache.dat as the current cache file and queues a merge of the
	 * station's Radio81502_cache.dat into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Set current cache file
			cacheService.setCurrentFile("audio_cache.dat");

			// Queue up loading of cache file
			cacheService.queueMerge("Radio81502_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// infoLoader is dropped together with the cache binding.
			infoLoader = null;
		}
	};

	/*
	 * Public Methods
	 */

	@Override public void onCreate(Bundle savedInstanceState) {

		// Views are looked up before the playlist is built because refreshPlaylistView needs
		// recyclerView and layoutManager to exist.
		super.onCreate(savedInstanceState);

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Radio81502_activity_title);

		// Inflate music controls
		{
			// The stub is replaced by radio_controls; with an inflated id of -1 the inflated root
			// keeps its own id. If inflation returns nothing the stub is hidden.
			ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
			if (viewStub != null) {
				viewStub.setLayoutResource(R.layout.radio_controls);
				viewStub.setInflatedId(-1);
				View view = viewStub.inflate();
				if (view == null) {
					viewStub.setVisibility(View.GONE);
				}
			}
		}

		// Set up player buttons
		if (playButton == null) {
			// Each control button is looked up once and gets this activity as listener; onClick
			// then dispatches on the view id.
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

		// Create recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when only item contents change
		// through notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get station ID
		if (stationId == -1) {
			// stationId names the station in share texts; without a preset value the default index
			// from StationNames is used.
			stationId = StationNames.getDefaultIndex(this);
		}

		// Restore instance state from savedInstanceState.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// restoringTrackInfo becomes true when the info dialog was showing or a lookup was
			// running; it later forces a maximum age of 0 when loading the playlist.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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

			// A refresh requested before the options menu existed is carried over so
			// onCreateOptionsMenu can show it.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// See if autoplay has been requested (start activity from service notification)
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is honored only on a fresh start, so a rotation does not restart the
			// requested track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay first track
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// When the playlist manager is idle, expandable tracks are requested from it and other
		// tracks are built at once from the resource arrays. When it is busy its result arrives by
		// broadcast, so only the flags are set here.
		if (!Radio81502_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist manager is not busy, so set up playlist
			playlistExpandable = Playlist.isExpandable(this,
															R.array.Radio81502_track_types,
															R.array.Radio81502_track_files);

			if (playlistExpandable) {
				// Load the saved playlist
				needsRefresh = true;
				// The age is passed as MAX_AGE_MILLISECS: 86400000 ms is 24 × 3600 × 1000, one
				// day. While track info is showing or being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// Build playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same name, source, modes and owner are used in expandPlaylist, so a locally
				// built playlist and an expanded one carry matching settings.
				expander.name = "Radio81502/radio_playlist_49";
				Playlist.PlaylistExpander expander2 = expander.addTracks(this,
														R.array.Radio81502_track_files,
														R.array.Radio81502_track_titles,
														R.array.Radio81502_track_descriptions,
														R.array.Radio81502_track_types);
				expander2.source = Playlist.PlaylistSource.AUTOMATIC;
				expander2.shuffleMode = getPlaylistMode();
				expander2.repeatMode = Playlist.RepeatMode.OFF;
				expander2.ownerClassName = getClass().getName();
				// audioService is normally still null during onCreate, so refreshPlaylistView only
				// fills the list and autoplay is left to onServiceConnected.
				playlist = expander2.build();
				refreshPlaylistView();
			}
		}
		else {
			// Playlist manager is busy
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
																R.array.Radio81502_track_types,
																R.array.Radio81502_track_files);
				// On a fresh start while the manager is busy, the refresh entry is wanted only for
				// expandable playlists; after recreation the restored value is kept.
				needsRefresh = playlistExpandable;
			}

			// If manager is refreshing, show refresh action
			if (Radio81502_PlaylistManager.isExpanding(this)) {
				// Before the menu exists this only sets refreshPending, which onCreateOptionsMenu
				// turns into the visible action.
				showRefreshAction();
			}
		}

		// Establish volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		LinearLayout topLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, topLayout);

		// Get the current display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies a real color.
		applyToolbarTheme(-1);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate our menu from the resources
		MenuInflater inflater = getMenuInflater();
		// Share and refresh entries are then kept or removed depending on the flags, before the
		// superclass adds its own items.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show share action, if shown
		if (showShareAction) {
			MenuItem searchItem = menu.findItem(R.id.share);
			if (searchItem != null) {
				searchItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}

			if (searchItem != null) {
			    searchItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			    searchItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only when needsRefresh is set; a refresh started before the
		// menu existed is shown now.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Pass on the menu and let superclass add items as necessary
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {

		// result true marks the item as handled. Shuffle items leave it false and, like unknown
		// ids and repeat items without a playlist, also reach the superclass.
		boolean result = false;

		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.stop: {
				if (audioService != null) {
					// Playback commands go through startService with the service's own action
					// string, not through a direct method call.
					Intent intent = new Intent(audioService.getStopAction(),
												null,
												this,
												audioService.getClass());
					startService(intent);
				}

				result = true;

				break;
			}

			case R.id.share: {
				String message = "";

				// The message prefers the service's now-playing text plus the URI of a remote
				// current item, then a description of the playlist's current item, then a generic
				// line naming the station. For example, now-playing "Song X" on a remote item at u
				// gives the listening_to text for "Song X" followed by a space and u.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeItem(currentItem);
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to,
										StationNames.getName(this, stationId));
				}

				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(i);

				result = true;

				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;
			}

			case R.id.goto_current_track: {
				// This item only shows the no_current_track toast; it never scrolls the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;

				break;
			}

			case R.id.refresh: {
				// Scroll position and current track are stored before the manager rebuilds the
				// playlist, so restoreScrollPosition can return to them when the expanded playlist
				// arrives.
				savePlaylistState();
				expandPlaylist();

				result = true;

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}

			default: {
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override protected void onRestoreInstanceState(Bundle state) {

		super.onRestoreInstanceState(state);
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {

		// Called only when the activity is recreated for a configuration change; onPause lowers
		// the flag again.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected Dialog onCreateDialog(int id) {

		// Managed dialogs are built once per id; onPrepareDialog fills them before every show, and
		// removeDialog discards one so the next showDialog builds it afresh.
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int which) {

							// Both OK and cancel clear showingTrackInfo, so a closed dialog is not
							// reopened after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override public void onCancel(DialogInterface dialog) {

							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);

				dialog = dlg;

				dlg.setMessage(getString(R.string.getting_track_info));

				dlg.setIndeterminate(true);

				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface dialog) {

						// Cancelling the progress dialog aborts the lookup and forgets the item,
						// so no info dialog follows and nothing is restored after recreation.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;

							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// For the info dialog every section (artist, album, year, stream status, description)
		// shows its heading, divider and text only when the field is non-empty; otherwise all
		// three are GONE. A missing title falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Set title
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
									? trackInfoTitle
									: getString(R.string.track_has_no_title);

					titleTextView.setText(title);
				}

				// Set artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Set album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// Set year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// Set shoutcast info
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Set description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out;
							// scrolling before layout has no content height to move within.
							scrollView.post(new Runnable() {

								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog is what starts the lookup, so reopening it after
			// recreation with a restored pendingItem starts the fetch again.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live items ask ShoutcastInfoTask for stream metadata unless the URL equals
				// lastBadHtml; in that case the item is shown with empty metadata. Other items use
				// AssetInfoTask or StreamInfoTask, and all of them report through listeners.
				if (item.type.isLiveStream()) {
					// See if we need to get new info
					if (isNewBadHtml(item.uri)) {
						// Save item for retrieval
						pendingItem = item;

						// Get info
						ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {

							@Override public void onTrackInfo(TrackMetadata metadata) {

								showTrackInfo(item, metadata);
							}
						});
						// Stored so a cancel of the progress dialog or onDestroy can stop the
						// task.
						pendingTask = task;
						task.execute(item.uri);
					}
					else {
						// Just show what we have
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					// Save item for retrieval
					pendingItem = item;

					// One listener serves both asset and stream lookups. It clears the pending
					// fields immediately and posts the dialog swap. The title and description come
					// from the item itself; artist, album and year come from info, or are empty
					// when info is null.
					final TrackInfoListener listener = new TrackInfoListener() {

						@Override public void onTrackInfo(final TrackInfo info) {

							pendingTask = null;
							pendingItem = null;

							// Call back to main thread
							if (handler != null) {
								handler.post(new Runnable() {

									@Override public void run() {

										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;

										trackInfoDescription = item.description;

										// Show dialog
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;

						// Get asset file descriptor
						try {
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "music" and uri "a.mp3" open "music/a.mp3".
							String filename = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						}
						catch(IOException x) {
							// If the asset cannot be opened, the info dialog still appears with
							// the item's own title and description and empty metadata.
							x.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							// Call back to main thread
							if (handler != null) {
								handler.post(new Runnable() {

									@Override public void run() {

										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = item.title;

										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoScrollY = 0;

										trackInfoDescription = item.description;

										// Show dialog
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// Call back to main thread
				if (handler != null) {
					// With no item there is nothing to fetch, so the progress dialog is removed on
					// a later turn of the main loop, after this prepare call has returned.
					handler.post(new Runnable() {

						@Override public void run() {

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override protected boolean isToolbarEnabled() {

		return true;
	}

	@Override protected boolean isDetailActivity() {

		return false;
	}

	@Override protected boolean isParentReachable() {

		// Reachability of the up-navigation parent is decided by the shared ThemeHelper.
		return parentChecker.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray() {

		// Class names of possible parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio81502_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {

		return "Radio";
	}

	@Override protected boolean getHandleCustomWindowColor() {

		return false;
	}

	/**
	 * Overridden without calling super, so the base class's handling of this hint never runs for
	 * this screen.
	 */
	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override public void onBackPressed() {

		super.onBackPressed();
	}

	@Override public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout topLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, topLayout);
	}

	@Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

		// -1 means the swatch has no background color; then only the text colors are updated.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(foregroundColor);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 50 matches the write-settings screen opened by requestSettingsPermission. A
		// pending action resumes only when permission was given and both pending values are set;
		// otherwise both are cleared.
		if (requestCode == 50) {	// WRITE_SETTINGS permission
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onRequestPermissionsResult(int requestCode,
														String[] permissions,
														int[] grantResults) {

        // Cases 1 to 3 match the codes passed as request codes by setRingtoneWithPermission. The
        // second argument of setRingtone is 1, 2 or 4, which are the values of
        // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending values are
        // cleared after every result, including codes handled by the superclass.
        switch (requestCode) {
        	case 1: {	// set ringtone permission granted
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setRingtone(pendingRequestArg, 1);	// RINGTONE
            	}

            	break;
            }

        	case 2: {	// set notification permission granted
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setRingtone(pendingRequestArg, 2);	// NOTIFICATION_SOUND
            	}

            	break;
            }

        	case 3: {	// set alarm permission granted
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setRingtone(pendingRequestArg, 4);	// ALARM_SOUND
            	}

            	break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override public boolean onContextItemSelected(MenuItem item) {

		// Item IDs are the playlist positions set in onCreateItemContextMenu, and the group ID
		// selects the action. An item ID of -1 goes to the superclass.
		boolean result = true;

		final int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Groups 1 to 3 first need write-settings access: with it they go on to the
					// storage permission check, without it the permission dialog is shown and the
					// action resumes in onActivityResult.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, itemId);	// RINGTONE
						}
						else {
							requestSettingsPermission(1, itemId);
						}
					}

					break;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, itemId);	// NOTIFICATION_SOUND
						}
						else {
							requestSettingsPermission(2, itemId);
						}
					}

					break;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, itemId);	// ALARM_SOUND
						}
						else {
							requestSettingsPermission(3, itemId);
						}
					}

					break;
				}

				case 4: {
					// The shared text uses describeItem on the long-pressed row, falling back to a
					// line naming the station when that gives nothing.
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String message = describeItem(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
														StationNames.getName(this, stationId));
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", message);
							}
							else {
								Toast.makeText(this,
												R.string.error_could_not_get_selected_item,
												1).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				}

				// Only remembers the item and opens the progress dialog; the lookup itself starts
				// in onPrepareDialog.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				// A PendingIntent is built that, once the download ends, asks AudioService to play
				// row itemId of this playlist, carrying the playlist id, the manager's preference
				// prefix, the title and a second PendingIntent that reloads
				// Radio81502_playlist.json. Each PendingIntent gets its own request code from
				// RequestCodes.next(), so the two are not matched as one.
				case 11: {	// download 1 & play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							String answerTitle = audioItem.title;
							
							Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
															null,
															this,
															AudioService.class);
							playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null) {
								playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID",
														currentPlaylist.id);
							}

							String actionPrefix = Radio81502_PlaylistManager.getPreferenceNamePrefix();
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
													actionPrefix);
							if (answerTitle != null && !answerTitle.isEmpty()) {
								playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE",
													answerTitle);
							}

							String filename = "Radio81502_playlist.json";
							Intent intent = Radio81502_PlaylistManager.buildLoadIntent(this, filename);
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
																			RequestCodes.next(),
																			intent,
																			0);
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
													loadPendingIntent);

							PendingIntent autoPlayIntent = PendingIntent.getService(this,
																					requestCode,
																					playIntent,
																					0);
							// With the cache service bound the download is handed over directly;
							// otherwise the same request is sent as a DOWNLOAD intent that starts
							// the cache service.
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri,
															false,
															true,
															autoPlayIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
																null,
																getApplicationContext(),
																AudioCacheService.class);
									downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
														autoPlayIntent);

									startService(downloadIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case 12: {	// download 1
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							Intent intent;

							if (cacheService == null) {
								intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
								intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);

								startService(intent);
							}
							else {
								cacheService.queueDownload(audioItem.uri);
							}
						}
					}

					break;
				}

				case 13: {	// cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				case 14:	// play (playlist screen)
				case 15: {	// play (items screen)
					playTrack(itemId);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case 16: {	// pause
					// Pause and stop act only when the service plays this playlist and the
					// long-pressed row is its current track; other rows are ignored.
					if (audioService != null && playlist != null) {
						boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist())
														&& playlist.isCurrentIndex(itemId);
						if (isPlayingPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Pause audio service
							Intent intent = new Intent(audioService.getPauseAction(),
								null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}

					break;
				}

				case 17: {	// stop
					if (audioService != null && playlist != null) {
						boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist())
														&& playlist.isCurrentIndex(itemId);
						if (isPlayingPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Stop audio service
							Intent intent = new Intent(audioService.getStopAction(),
								null,
									this,
									audioService.getClass());

							startService(intent);
						}
					}

					break;
				}

				// Resets the stored playback progress of the row's URI to 0. If that row is the
				// current track of the playing playlist, playback is stopped first. The list is
				// redrawn only when something changed.
				case 18: {	// reset
					if (audioService != null && playlist != null) {
						boolean changed = false;

						// Reset the track for the next play operation
						boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist())
														&& playlist.isCurrentIndex(itemId);
						if (isPlayingPlaylist) {	// is playing the playlist
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}

							changed = true;
						}
						else if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);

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

				// With the cache service bound the cached file is deleted directly; otherwise a
				// DELETE intent starts the service to do it.
				case 19: {	// delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
													null,
													getApplicationContext(),
													AudioCacheService.class);
								intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
							else {
								cacheService.deleteCached(audioItem.uri);
							}
						}
					}

					break;
				}

				default: {
					// Groups not listed here, and item id -1, are left to the superclass.
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override public void onStart() {

		super.onStart();

		// Read preferences
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Start and bind to audio service
		if (!serviceBound && !serviceStarting) {	// only start if not started
			// The service is bound, not started: BIND_AUTO_CREATE creates it if needed, and
			// serviceStarting blocks another bind until onStop unbinds.
			serviceStarting = true;

			// Start audio service
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START",
										null,
										this,
										AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Radio81502.this.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (audioReceiver == null) {

			// Register audio service receiver
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Receivers are registered with LocalBroadcastManager, so only broadcasts from inside
			// this app arrive. Each field stays set until onStop unregisters it, which keeps
			// registration to one per start.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {

			// Register ringtone receiver
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {

			// Register playlist loader receiver
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Sync with player
		syncPlayerState();
	}
    
    @Override public void onResume() {

		super.onResume();
    }

	@Override public void onPause() {

		super.onPause();

		// Scroll position and current track are written on every pause, so they survive even if
		// the activity is killed afterwards.
		savePlaylistState();

		configChanging = false;
	}

    @Override public void onStop() {

    	super.onStop();

		// Skipped while the manager is saving or expanding; an expand started here is sent with
		// SAVE_AFTER_EXPANDING, so it writes the file itself.
		if (playlistExpandable && !Radio81502_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// Stop cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even while the connection is still pending, so a bind from onStart or playTrack
		// is always matched.
		if (serviceBound || serviceStarting) {
			// Unbind from audio service
			unbindService(playerConnection);

			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister broadcast receivers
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
		if (blinkController != null) {
			blinkController.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// progressUpdater may be queued on either the time view or the seek bar, so both queues
		// are cleared.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Null UI objects to ensure no attempt is made to update them
		titleView = null;
		// With seekBar null, progressUpdater and POSITION_CHANGED skip the seek bar; setTrackTitle
		// looks the title view up again on its next call. The seek bar is looked up again only on
		// a Stopped state broadcast.
		seekBar = null;

		// Hide refresh progress
		hideRefreshAction();
    }

	@Override public void onDestroy() {

		// Cancelling here stops a running lookup from showing a dialog on a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// Release references
		audioService = null;

		super.onDestroy();
	}

	@Override protected void onRestart() {

		super.onRestart();

		// On return from the background, an EXPANDED status triggers a new expand and a SAVED
		// status reloads the file with the one-day limit; any other status keeps the current
		// playlist.
		if (playlistExpandable) {
			// Refresh the ad
			AdManager.refresh();

			// Get status of playlist
			PlaylistStatus status = Radio81502_PlaylistManager.readStatus(this);

			// Expand or reload the playlist depending on its status
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// If still getting track info, save the item
		if (pendingItem != null) {
			// A lookup still running is saved so onCreate can reopen the progress dialog and fetch
			// again.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Save last bad 7 info
		outState.putString("LastBad7Html", lastBadHtml);

		// If showing track info, save that state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If the track info dialog is open, save its scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read live from the dialog's view, since trackInfoScrollY is
				// only updated here.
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

		// Save progress action state
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);

		outState.putBoolean("NeedRefreshAction", needsRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	// OnClickListener

	@Override public void onClick(View view) {

		if (view != null) {
			Intent intent;
			final int viewId = view.getId();

			// Play hands this activity's playlist to the service and starts it at the playlist's
			// current index, or 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Start playing
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(),
											null,
											this,
											audioService.getClass());
					intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Pause audio service
					intent = new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					// Stop audio service
					intent = new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service plays this playlist it moves to the previous track itself;
				// otherwise only the local current index moves and the list is redrawn, without
				// starting playback. Next works the same way.
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
											null,
											this,
											audioService.getClass());
					startService(intent);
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
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
											null,
											this,
											audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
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
			}
			else if (viewId == R.id.indicator_shuffle) {
				// The current mode comes from getPlaylistMode, so the stored preference decides
				// which way the toggle goes.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
									getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
									getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
				// playlist or mode counts as OFF.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
										getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	// PlaylistAdapter.ItemClickListener

	@Override public void onItemClick(int position) {

		// Negative positions, such as a row no longer bound to an index, are ignored.
		if (position >= 0) {
			// Request playing from service
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	// PlaylistAdapter.ContextMenuListener

	@Override public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Add context menu based on position and current item
		if (playlist != null && playlist.isValidIndex(position)) {
			// Group ids here are the action codes checked in onContextItemSelected, and every item
			// id is the row position. The ringtone action is offered only on devices with a phone
			// radio.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add ringtone action
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			// Add notification action
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			// Add alarm action
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Add share action
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// BroadcastReceiver

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this playlist, so another station's
			// playback never changes these controls.
			final boolean isCurrentPlaylist = isPlayingPlaylist();
			if (!isCurrentPlaylist) {
				return;
			}

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				int playerType = intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant, since
				// valueOf rejects any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				// Preparing and Playing show the pause button, Paused and Stopped show the play
				// button, and only Paused makes the time blink. After any state the list is
				// redrawn to mark the current row.
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					}

					case Playing: {
						syncPlayerState();

						updatePlayButtons(true);
						stopBlinking();

						break;
					}

					case Paused: {
						updatePlayButtons(false);
						startBlinking();

						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();

						// On stop a real title is blanked, while the no_track placeholder is left
						// in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);

				if (seekBar != null) {
					seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. A real text that arrives after
				// playback has stopped, while a real title is showing, is turned into an empty
				// title instead.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			}
			else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			// Nothing to do
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Walks the playlist in the background and reconciles each item's cache record. Flagged
	 * entries lose the flag unless on Wi-Fi with the file present; DOWNLOADED entries gain the
	 * flag when the file is present on Wi-Fi, otherwise fall back to NONE. Queued items are
	 * submitted when downloads are allowed, and PLAYING or STREAMING records that are no longer
	 * current become STOPPED. The current item is set to PLAYING, STREAMING or PAUSED. A true
	 * result makes onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Integer, Integer, Boolean> {

			// Reference to container
			Radio81502 activity;

		@Override protected final Boolean doInBackground(Integer... params) {

			// Assume no UI change
			boolean result = false;

			// Sync audio cache
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean wifiConnected = NetworkState.isWifi();
				final boolean connected = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item is compared
					// instead of the service's current item.
					AudioItem currentItem = isSamePlaylist
												? activity.audioService.getCurrentItem()
												: AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
                            boolean match = item.isSameAs(currentItem);
                            
                            // Update cache status
							if (activity.cacheService.isRegistered(path)) {	// file already in cache
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.flagged) {
                                    // Being cached requires Wi-Fi as well as the file: for
                                    // example, with the file present but no Wi-Fi, cached is false
                                    // and the flag is cleared.
                                    boolean cached = wifiConnected
                        								&& activity.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
										// No longer cached
										activity.cacheService.setFlagged(path, false);
										result = true;
                                    }
                                }
                                else {
                                	if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {	// file is downloaded
										// See if the file is cached
										boolean cached = wifiConnected
															&& activity.isCachedFile(cacheItem.fileName);
										if (cached) {
											// Set item as cached
											activity.cacheService.setFlagged(path, true);
										}
										else {
											activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
										
										// Something changed
										result = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// connected reflects whether downloads are currently allowed, so
								// queued items wait until then.
								if (connected && state == CacheItem.CacheState.QUEUED) {	// item is queued
									// See if this item is cacheable
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Submit for download
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {	// file is playing/streaming
                                    // A record still marked as playing or streaming is stopped
                                    // once the service is on another playlist or another item.
                                    if (!isSamePlaylist || !match) {
										// No longer playing/streaming
										activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
                            
                            // Update playing status
                            if (isSamePlaylist && match) {
                                // Only the matching item of the service's own playlist gets a
                                // playback status; streaming and local playback are told apart by
                                // the service.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    // Something changed
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);

                                    // Something changed
                                    result = true;
                                }
                            }
						}
					}
				}
				else {
					// Without a service only the cache flags are reconciled; no playback status is
					// set.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;

							if (activity.cacheService.isRegistered(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.flagged) {
									boolean cached = wifiConnected
														&& activity.isCachedFile(cacheItem.fileName);
									if (!cached) {
										// No longer cached
										activity.cacheService.setFlagged(path, false);

										// Something changed
										result = true;
									}
                                }
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = wifiConnected
														&& activity.isCachedFile(cacheItem.fileName);
                                    if (cached) {
										// Set item as cached
										activity.cacheService.setFlagged(path, true);
                                    }
                                    else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
                                    
                                    // Something changed
                                    result = true;
                                }
							}
						}
					}
				}
			}

			return result;
		}

		@Override protected final void onCancelled() {

			// Do nothing
		}

		@Override protected final void onPostExecute(Boolean result) {

			// result is true when at least one record changed; the adapter redraw then shows the
			// new cache state.
			if (!isCancelled()) {
				if (result) {
					// Refresh list to show updated cached info
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a cache file name to its path through the cache service and checks that the file
	 * exists; false without a bound service or with a null or empty name.
	 */
	private boolean isCachedFile(String path) {

		return cacheService != null
				&& path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private void savePlaylistFile() {

		// The playlist does not travel in the intent: it is handed to the manager through the
		// static setCurrentPlaylist before the service is started, so it is in place when the SAVE
		// request is handled.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81502.PlaylistManager.action.SAVE",
									null,
									this,
									Radio81502_PlaylistManager.class);
		String filename = "Radio81502_playlist.json";
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);

		Radio81502_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void syncPlayerState() {

		// Does nothing unless the service plays this playlist. The title is fetched only when
		// titleView is null, which is the case after onStop or playTrack; a position of -1 shows
		// 0:00, and the progress updater is queued only while playing.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();
				setCurrentTime(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else {
				setCurrentTime("0:00");
			}

			// Update UI
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private boolean hasTelephony() {

		// Defaults to true when no TelephonyManager is available; otherwise a phone type of NONE
		// means no telephony.
		boolean result = true;

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private void showRefreshAction() {

		// Show the refresh action or set flag so it will show progress when created
		if (refreshItem != null) {
			// The refresh item's action view is expanded to show progress; without a menu item the
			// request waits in refreshPending.
			MenuItemCompat.expandActionView(refreshItem);

			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshPending = false;
	}

	private void setTrackTitle(String title) {

		// Save status text
		statusText = title;

		// The view is looked up lazily because onStop clears titleView and the controls are
		// inflated from a stub.
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
	
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Each run flips the time view's visibility and then the flag, so successive runs alternate
	 * between visible and invisible; the scheduling is left to Blinker.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
	
		@Override public void run() {

			if (currentTimeView != null) {
				// Blink the currentTimeView
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {

		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {

		// The time view is forced visible after stopping so it never stays hidden mid-blink; if
		// the view was never looked up, nothing is stopped.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-queues itself every 1000 ms while the service is playing and stops re-queuing otherwise.
	 * It runs on the seek bar when one exists, else on the time view, so onStop must clear both.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override public void run() {

			// A position of -1 resets the display to 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					// Update seek bar
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
	
					// Sync update of position
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					// Update current time view
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						setCurrentTime("0:00");
					}
	
					// Sync update of position
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private boolean isPlayingPlaylist() {

		// True only when a service is connected, a playlist is loaded and the service's playlist
		// isSameAs this one.
		boolean result = audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());

		return result;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// The mode is applied to both the local and the service playlist and stored by enum name
		// under PLAYLIST_MODE, which getPlaylistMode reads. Menu callers pass a null message, so
		// only the indicator button shows a toast.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null
								? audioService.getPlaylist()
								: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {

		// A named preferences file holds the shuffle and repeat modes, separate from the
		// activity's own preferences used for scroll and track state.
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	private void setRingtoneWithPermission(int code, int itemId) {

		// The pending action is recorded first so it can resume after any permission dialog.
		// Without WRITE_EXTERNAL_STORAGE the permission is requested with code as request code,
		// after an explanation dialog when the platform suggests one, and
		// onRequestPermissionsResult finishes the job. With it the ringtone is set at once and the
		// pending state cleared.
		pendingRequestCode = code;
		pendingRequestArg = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
										 != PackageManager.PERMISSION_GRANTED) {	// no permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
									new DialogInterface.OnClickListener() {

						@Override public void onClick(DialogInterface dialog, int which) {

							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// pendingRequestCode equals the code passed in, so the result
									// arrives under the same 1, 2 or 3 handled in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Radio81502.this,
																		new String[] {
																			Manifest.permission.WRITE_EXTERNAL_STORAGE },
																		pendingRequestCode);

									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingRequestArg = -1;

									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {

						@Override public void onCancel(DialogInterface dialog) {

							pendingRequestCode = -1;
							pendingRequestArg = -1;
						}
					});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
													new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
													code);
			}
		}
		else {
			// Permission granted
			switch (code) {
				case 1: {	// RINGTONE
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {	// NOTIFICATION_SOUND
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {	// ALARM_SOUND
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}

				default: {
					// Do nothing
				}
			}

			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	private static boolean isExternalStorageMounted() {
		// Only the fully mounted state counts; read-only or absent storage returns false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * for ringtones a phone radio; each failure shows its own toast. On success the item, the
	 * playlist folder and the ringtone type are sent to SetRingtoneService.
	 */
	private void setRingtone(int itemId, int ringtoneType) {

		// Make sure external storage is available
		if (isExternalStorageMounted()) {
			// Set given item as ringtone
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId)
									? playlist.getItem(itemId)
									: null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream,
													getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
							String folder = playlist.folder;
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", folder);
							intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage,
										getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	private static String getAnalyticsEventName() {

		// Always yields "radio_event".
		String station = "Radio".toLowerCase();

		return station + "_event";
	}

	private void showPermissionDialog(String message,
										DialogInterface.OnClickListener listener,
										DialogInterface.OnCancelListener cancelListener) {

			// The same listener serves OK and Cancel, which it tells apart by the button argument;
			// dismissing the dialog another way goes to cancelListener.
			new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@TargetApi(23) private boolean canWriteSettings() {

		// Before API 23 there is no runtime grant for system settings, so the result is true; from
		// 23 on Settings.System.canWrite decides.
		boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, handled in
	 * onActivityResult; Cancel or dismissal clears the pending action.
	 */
	private void requestSettingsPermission(final int type, int itemId) {

		// Request permission to write settings
		pendingRequestCode = type; 
		pendingRequestArg = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {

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
								pendingRequestArg = -1;

								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface dialog) {

						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	/**
	 * A color of -1 takes the text color from the toolbar theme attribute; any other value is used
	 * as is. The accent starts as the text color and is replaced by the theme's accent when the
	 * attribute resolves. Play, pause, stop, the title and the time are tinted with the text
	 * color.
	 */
	private void applyToolbarTheme(int color) {

		// Set text colors
		if (color == -1) {
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else {
			textColor = color;
		}

		accentColor = textColor;

		int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (attr != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr),
										textColor);
		}

		// Set play button color
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Set pause button color
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		// Set track title color
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}

		// Set time color
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}

		// Set stop button color
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void playTrack(int itemId) {

		// The local current index is set even when playback cannot start. Play is sent only when
		// the adapter has an item at that index and a service reference exists; titleView is
		// cleared so the next syncPlayerState reloads the title.
		if (playlist != null) {
			playlist.setCurrentIndex(itemId);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(itemId) : null;
		if (item != null && audioService != null) {
			// Start playing
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
										null,
										this,
										audioService.getClass());
			intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
			startService(intent);
			titleView = null;
			// When not yet bound, binding with the PLAY intent lets onServiceConnected run the
			// sync; otherwise the sync runs now.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Radio81502.this.BIND_AUTO_CREATE);
			}
			else {
				syncPlayerState();
			}
		}
	}

	private void savePlaylistState() {

		// Uses this activity's own preferences, which restoreScrollPosition reads back.
		if (layoutManager != null) {
			// Save index of first visible track
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, for instance an empty list, and is stored as
			// 0.
			if (firstPosition == -1) {
				firstPosition = 0;
			}

			// Save list scroll position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);

					// Save player state
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {

		// The manager loads Radio81502_playlist.json if it is not older than maxAgeMillis and
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81502.PlaylistManager.action.LOAD",
									null,
									this,
									Radio81502_PlaylistManager.class);
		String filename = "Radio81502_playlist.json";
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {

		// The manager receives a playlist built from settings only, without addTracks, through
		// setCurrentPlaylist, and the resource array ids in the intent; it expands the tracks and
		// saves them to the JSON file. The refresh action shows progress until PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING status hides it.
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81502.PlaylistManager.action.EXPAND",
									null,
									getApplicationContext(),
									Radio81502_PlaylistManager.class);

			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.name = "Radio81502/radio_playlist_49";
			expander.source = Playlist.PlaylistSource.AUTOMATIC;
			expander.shuffleMode = getPlaylistMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.ownerClassName = getClass().getName();

			// Set playlist to expand
			Radio81502_PlaylistManager.setCurrentPlaylist(expander.build());

		// Expand URLs in playlist
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio81502_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio81502_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio81502_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio81502_track_types);

		// Save playlist after expanding
		String filename = "Radio81502_playlist.json";
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show refresh progress
		showRefreshAction();
	}

	private void refreshPlaylistView() {

		// The first call creates the adapter; later calls only swap the playlist into it. Scroll
		// position is then restored and a pending autoplay runs if the service is already
		// connected.
		if (recyclerView == null) {
			return;
		}

		// Show playlist
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
														this,
														this,
														playlist,
														R.layout.audio_list_row_radio81502);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		restoreScrollPosition();

		// As in onServiceConnected, playback starts only when the service is stopped, or paused on
		// a different playlist, and both autoplay flags are cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}

				autoPlayFirst = false;
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {

		// A stored PLAYLIST_MODE name wins; otherwise the local playlist's mode, then the
		// service's, then SEQUENTIAL. A stored name must be an exact ShuffleMode constant, since
		// valueOf rejects anything else.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private void restoreScrollPosition() {

		// Retrieve list scroll position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// 0 is used when no position was saved, so a first visit starts at the top.
			int topItemIndex = preferences.getInt("listIndex", 0);

			// Scroll to desired position
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topItemIndex);
			}
		}
	}

	private void updatePlayButtons(final boolean isPlaying) {

		// Pause is shown only when the service is playing and playing this playlist; play and
		// pause are always set to opposite visibility.
		boolean playing = isPlaying && isPlayingPlaylist();
		
		// play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// The mode goes to the service, the local playlist and the REPEAT_MODE preference; a toast
		// appears only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private String getRingtoneTypeName(int type) {

		// Only the three RingtoneManager types have a display name; any other value throws.
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}

		return getString(resId);
	}

	private void showToast(String message) {

		// One Toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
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

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then appends a shareable URL.
	 * For example, Song with artist A and album B gives "Song (A, B)". Without a title only the
	 * URL is used. A non-empty result is wrapped in listening_to.
	 */
	private String describeItem(AudioItem item) {

		String result = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				// Get artist, album and year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}

				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				// The URL is appended only for remote items, so local assets are shared by title
				// alone.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				result = title;
			}
			else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					result = item.uri;
				}
			}
		}

		// Add prefix
		return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
	}

	private boolean isNewBadHtml(String url) {

		// False for a null URL as well, so such an item is shown with empty metadata without a
		// lookup.
		boolean result = url != null && !url.equals(lastBadHtml);

		return result;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata info) {

		// Called from the lookup's listener; the pending fields are cleared at once and the dialog
		// work is posted to the main thread.
		pendingTask = null;
		pendingItem = null;

		// Call back to main thread
		if (handler != null) {
			handler.post(new Runnable() {

				@Override public void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);

					StringBuilder builder = new StringBuilder();

					// Set track info
					String result = "";
					// TrackMetadata.empty() is compared by identity, so only that exact object
					// counts as having no data; real metadata builds a status block with online
					// state, listeners, peak, maximum and bitrate, one per line.
					if (info != null && info != TrackMetadata.empty()) {
						String delim = System.getProperty("line.separator");

						// A song title is placed below the item title after a blank line; for
						// example "Station" and "Tune" give "Station", two line separators, then
						// "Tune".
						trackInfoTitle = info.getSongTitle().length() > 0
											? item.title + delim + delim + info.getSongTitle()
											: item.title;

						if (info.status != 0) {
							builder.append(getString(R.string.metadata_status_online))
								.append(delim);			
						}
						else {
							builder.append(getString(R.string.metadata_status_offline))
								.append(delim);			
						}
						builder.append(getString(R.string.metadata_current_listeners,
													info.currentListeners,
													info.uniqueListeners))
							.append(delim)
							.append(getString(R.string.metadata_peak_listeners,
												info.peakListeners))
							.append(delim)
							.append(getString(R.string.metadata_max_listeners,
												info.maxListeners))
							.append(delim)
							.append(getString(R.string.metadata_bitrate,
												info.bitrate));

						result = builder.toString();
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = result;

					// Leave other info blank
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// Show dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A live stream that gave no data is remembered, so the next lookup of the
					// same URL skips the query and shows empty info.
					if (item.type.isLiveStream() && (info == null || info == TrackMetadata.empty())
							&& isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	// Track-info helper hooks: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo() {
	}

	void refreshTrackInfoViews() {
	}

	void prepareTrackInfoDialog() {
	}

	private void syncServicePlaylist(Playlist newPlaylist) {

		// Hands a new playlist to the service while keeping what it is playing. A service playing
		// an unrelated playlist is left untouched. Otherwise the service's current item is located
		// in the new playlist, by object and then by URI, and its playback state is copied over.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.matches(playlist)) {
					// Leave the service alone if it plays another playlist
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Synchronize current track from old playlist
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is reused only if it still points at the item the service is
					// playing; otherwise the new playlist is searched. An index the new playlist
					// does not accept is not applied.
					if (currentIndex == -1
							|| !AudioItem.areSame(oldPlaylist.getItem(currentIndex),
													audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Search by object
							currentIndex = newPlaylist.indexOf(currentItem);

							// Fall back to searching by URI
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copying the service's state keeps the new playlist's playbackState in step with
				// actual playback, which savePlaylistState later stores.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, force repeat OFF, reapply the
	 * stored shuffle mode, sync the service and redraw. LOADED also saves the file and resyncs the
	 * controls; EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding, and an
	 * ERROR with status ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See if the service uses the current playlist
				boolean isSamePlaylist = audioService != null
											&& (audioService.getPlaylist() == null
												|| audioService.getPlaylist().isSameAs(playlist));

				// Set repeat mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				// Set shuffle mode
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// isSamePlaylist was computed above against the old field, before this
				// replacement; a service with no playlist counted as the same, so it receives the
				// new object below.
				Playlist newPlaylist = Radio81502_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh views
					refreshPlaylistView();

					// Save playlist
					savePlaylistFile();

					// If service is reusing playlist, reassign it
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Sync with any running player
					syncPlayerState();

					// Blink the time while paused
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be loaded, the tracks are expanded from the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// See if the service uses the current playlist
				boolean isSamePlaylist = audioService != null
											&& (audioService.getPlaylist() == null
												|| audioService.getPlaylist().isSameAs(playlist));

				// Set repeat mode
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				// Set shuffle mode
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio81502_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh views
					refreshPlaylistView();

					// If service is reusing playlist, reassign it
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hide refresh button
				hideRefreshAction();
			}
			else if ("com.gardario.Music70s.radio.Radio81502.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be an exact PlaylistStatus name, since valueOf rejects
					// anything else.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							// Hide refresh button
							hideRefreshAction();
							break;
						}

						default: {
							// Do nothing
						}
					}
				}
			}
		}
	}

}
