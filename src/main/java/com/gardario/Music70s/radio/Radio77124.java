/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it start intents while reading its state back from local broadcasts.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio77124_PlaylistManager to load or expand a saved copy; PlaylistManagerReceiver installs the
 * manager's result and hands it to the service through syncServicePlaylist. onStart binds the
 * service and registers the receivers, and onStop unbinds, unregisters, saves an expandable
 * playlist and halts the blinker and progress ticker. Context menu choices set ringtones through
 * SetRingtoneService after permission checks, share "listening to" text, manage the audio cache,
 * or fetch track info into a dialog. Pending ringtone requests and track info text live in fields
 * that survive recreation through the saved instance state.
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

public class Radio77124 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * runs on every showDialog call, which is where the track info rows are filled and where the
	 * info fetch for the wait dialog starts.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and resumes
	 * the ringtone request saved in pendingRequestType and pendingItemIndex.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Name of the SharedPreferences file that the no-argument getPreferences opens, which holds
	 * the PLAYLIST_MODE and REPEAT_MODE entries written by setShuffleMode and setRepeatMode.
	 */
	private static final String
		PlaylistPrefsFile = "com.gardario.Music70s.radio.AudioActivity";

	// Private fields
	private static boolean VERBOSE = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the
	 * "material" parent screen can be reached.
	 */
	private static AndromoActivity.ThemeHelper parentHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Used for every receiver registration, so only broadcasts sent inside this process arrive.
	 * Each receiver field is null when not registered: onStart registers it only if null, and
	 * onStop unregisters it and sets it back to null.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop when set, so a running sync does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
	 * rows and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, saved as "TrackInfoScrollY" and reapplied by
	 * a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;
	// Hooks of the track info helpers: onPrepareDialog refills dialog 2 from the fields.
	void clearTrackInfo() {}
	void refreshTrackInfoViews() {}
	void prepareTrackInfoDialog() {}
	/**
	 * Texts shown by the track info dialog, written by showTrackInfo and carried across recreation
	 * in the saved state; a null or empty value hides that field's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. While it is non-null, preparing the wait dialog starts a
	 * fetch for it; it is saved as the "GettingTrackInfo" parcelable so a fetch restarts after
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch. The wait dialog's cancel listener and onDestroy cancel it; showTrackInfo
	 * clears it once a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose info query returned no metadata; isTrackChanged compares
	 * against it so a repeat request for that stream skips the query. Marked volatile so a write
	 * made on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is produced by the playlist manager rather than built directly from
	 * resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh start that did not come from a notification; whichever runs first with both
	 * playlist and service ready (onServiceConnected or refreshTrackList) plays track 0 when
	 * allowed and clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	/**
	 * Records that the refresh progress should show while the menu item does not exist yet;
	 * onCreateOptionsMenu shows it once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be up; both dialog buttons clear it, and
	 * onPrepareDialog fills the rows only while it is set.
	 */
	boolean showingTrackInfo;
	private boolean cacheBound;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved so the
	 * title survives recreation, and compared with the no_track string by the state receivers.
	 */
	private String statusText;
	private Playlist playlist;
	private CacheRequest pendingSession;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, or -1; like autoPlayOnStart it is
	 * consumed once the service and playlist are both ready.
	 */
	private int autoPlayTrack;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Refresh menu item kept so its action view can be expanded and collapsed to show progress;
	 * null when the menu was built without it.
	 */
	private MenuItem refreshItem;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private PlayerType streamType;
	/**
	 * Reused by showToast so a quick second message replaces the shown text instead of queueing a
	 * new toast.
	 */
	private Toast toast;
	private int themeColor;
	private int accentColor;
	/**
	 * serviceBinding means bindService was called but no connection has arrived yet. With both
	 * false onStart binds; onStop unbinds when either is true, so a pending bind is also released.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Gate the ringtone, notification, alarm and share context menu entries; the constructor
	 * enables only sharing.
	 */
	private boolean canSetRingtone;
	private boolean canSetNotificationSound;
	private boolean canSetAlarmSound;
	private boolean canShare;
	private boolean showShareAction;
	/**
	 * Visibility the next blinker tick applies to the time text; each tick flips it.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the constructing thread's looper; activities are constructed on the main
	 * thread, so runnables posted here can touch views and dialogs.
	 */
	private final Handler mainHandler;
	private Blinker blinker;
	private int displayRotation;
	/**
	 * Ringtone request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound,
	 * -1 for none. The type doubles as the permission request code so onRequestPermissionsResult
	 * can tell them apart.
	 */
	private int pendingRequestType;
	private int pendingItemIndex;
	private int toolbarColor;
	int stationIndex;
	/**
	 * Service instance taken from the binder in onServiceConnected; null until then and again
	 * after onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Updates the elapsed time once a second while the service plays, rescheduling itself only
	 * while playback continues.
	 */
	private Runnable progressTicker;

	// Public constructor
	public Radio77124()
	{
		super();
		// -1 marks "unset" for stationIndex, the pending request, the pending index, autoPlayTrack
		// and displayRotation.
		stationIndex = -1;
		// -1 in the fields set here means "unset"; the Handler is bound to the thread running this
		// constructor.
		mainHandler = new Handler();
		pendingRequestType = -1;
		pendingItemIndex = -1;
		autoPlayTrack = -1;
		streamType = PlayerType.STREAM;
		toast = null;
		themeColor = 0xDFFFFFFF;
		accentColor = 0xDFFFFFFF;
		serviceBound = false;
		serviceBinding = false;
		canSetRingtone = false;
		canSetNotificationSound = false;
		canSetAlarmSound = false;
		canShare = true;
		showShareAction = true;
		blinkVisible = false;
		displayRotation = -1;
		audioService = null;
		audioCacheService = null;
		audioConnection =
			new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder binder)
				{
					// The binder only carries a reference to the service, and get() may return
					// null, so the code below tests audioService before use.
					audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
					serviceBound = true;
					updatePlayerUi();
					if (audioService != null)
					{	// Set the blinker for the correct state
						// onStop halted the blinker, so a reconnection to a paused player on this
						// playlist starts the blinking time display again.
						if (isPlayingOurPlaylist())
						{	AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused)
							{	if (blinker != null)
									blinker.start();
							}
						}
					}
					// Hook the service up to our playlist, or take over the
					// service's copy if it holds the same playlist.
					if (playlist != null && audioService != null)
					{	Playlist servicePlaylist = audioService.getPlaylist();
						// An empty service receives our playlist; a service already holding the
						// same playlist keeps its own copy, which this activity and the adapter
						// then adopt, so the current index and playback state are shared rather
						// than reset.
						if (servicePlaylist == null || servicePlaylist.size() == 0)
						{	audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
						}
						else if (playlist.isSameAs(servicePlaylist))
						{	playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlist);
						}
						// Auto-play may start only when the service is stopped, or paused on a
						// different playlist. For example, a service paused on this very playlist
						// is left paused so the user's pause is kept.
						boolean serviceIsOnList =
							playlist.isSameAs(audioService.getPlaylist());
						boolean canStart = audioService.isStopped()
							|| audioService.isPaused() && !serviceIsOnList;
						// An explicit start track wins over autoPlayOnStart. Both flags are
						// cleared whether or not playback started, so a later reconnection does
						// not replay.
						if (autoPlayTrack >= 0)
						{	if (canStart)
								playTrackAt(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayOnStart = false;
						}
						else if (autoPlayOnStart)
						{	if (canStart)
								playTrackAt(0);
							autoPlayOnStart = false;
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					// Only the flag is cleared here; audioService still refers to the old
					// instance.
					serviceBound = false;
				}
			}
		;
		cacheConnection =
			new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder binder)
				{
					// On connection the cache service is pointed at "audio_cache.dat" and asked to
					// queue a merge of "Radio77124_cache.dat".
					audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
					cacheBound = true;
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.queueMerge("Radio77124_cache.dat");
				}

				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					cacheBound = false;
					pendingSession = null;
				}
			}
		;
		blinker =
			new Blinker(new Runnable()
			{
				@Override
				public void run() 
				{
					// Each run flips the time text between visible and invisible, which makes the
					// elapsed time blink while paused.
					if (timeCurrentView != null)
					{	timeCurrentView.setVisibility(
							blinkVisible? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
		);
		progressTicker =
			new Runnable()
			{
				@Override
				public void run()
				{
					// Shows the service's position formatted, or "0:00" when it reports -1, and
					// moves the seek bar when one exists. It reposts itself after 1000 ms only
					// while the service is playing, so the ticks stop on their own once playback
					// stops.
					if (audioService != null)
					{	if (seekBar != null)
						{	int pos = audioService.getPosition();
							if (pos != -1)
							{	seekBar.setProgress(pos);
								setTimeText(TimeFormatter.format(pos));
							}
							else
							{	seekBar.setProgress(pos);
								setTimeText("0:00");
							}
							// The repost goes to whichever view drew this tick; onStop removes the
							// callbacks from both the time view and the seek bar.
							if (audioService.isPlaying())
								seekBar.postDelayed(progressTicker, 1000L);
						}
						else
						{	int pos = audioService.getPosition();
							if (pos != -1)
								setTimeText(TimeFormatter.format(pos));
							else
								setTimeText("0:00");
							if (audioService.isPlaying())
								timeCurrentView.postDelayed(progressTicker, 1000L);
						}
					}	
				}
			}
		;
	}

	// Starts playing the track the user tapped
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getRadioEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{	menu.setHeaderTitle(item.title);
			// The group id encodes the action and the item id carries the track index;
			// onContextItemSelected dispatches on the group. Group 6 is track info, 1 ringtone, 2
			// notification sound, 3 alarm sound and 4 share.
			menu.add(6, index, 0,
				R.string.audio_context_menu_track_info);
		}
		else
		{	menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// A ringtone entry is offered only on devices with a phone radio, as reported by
		// hasTelephony.
		if (canSetRingtone && hasTelephony())
			menu.add(1, index, 0,
				R.string.audio_context_menu_ringtone);
		if (canSetNotificationSound)
			menu.add(2, index, 0,
				R.string.audio_context_menu_notification_sound);
		if (canSetAlarmSound)
			menu.add(3, index, 0,
				R.string.audio_context_menu_alarm_sound);
		if (canShare)
			menu.add(4, index, 0,
				R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{	return getString(R.string.Radio77124_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{	return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{	return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{	return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{	return false;
	}

	/**
	 * Answers through the shared static helper.
	 */
	@Override
	protected boolean isParentReachable()
	{	return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{	return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: if writing is now allowed the saved ringtone
		// request continues to the storage permission step, otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{	if (canWriteSystemSettings())
			{	if (pendingRequestType != -1 && pendingItemIndex != -1)
					setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
			}
			else
			{	pendingRequestType = -1;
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
	
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		// Play hands our playlist to the service and starts the play action at the playlist's
		// current index, or index 0 when there is no playlist, as player type 3.
		if (id == R.id.play)
		{	if (audioService != null)
			{	audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				i.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(i);
				getRadioEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{	if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{	if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{	if (isPlayingOurPlaylist())
			{	// If we're playing something, then tell the player to
				// skip to the previous track. If we aren't playing anything,
				// just communicate with the playlist object.
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{	playlist.previous();
				// While nothing of ours is playing, only the playlist's current index moves, so
				// the rows are redrawn to show the new current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{	if (isPlayingOurPlaylist())
			{	// If we're playing something, then tell the player to
				// skip to the next track. If we aren't playing anything,
				// just communicate with the playlist object.
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{	playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		// Button that toggles shuffle mode
		else if (id == R.id.indicator_shuffle)
		{	Playlist.ShuffleMode shuffle = getPlaybackShuffleMode();
			// The toggle has two states: SEQUENTIAL switches to SHUFFLE, and any other mode
			// switches back to SEQUENTIAL.
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
		// Button that cycles the repeat mode (none/single/all)
		else if (id == R.id.indicator_repeat)
		{	Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a
			// null mode counts as OFF, so the first press selects ONE_TRACK.
			switch(repeat)
			{	case OFF:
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Items with no id are left to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Track info only stores the item and shows the wait dialog; preparing that dialog starts
		// the fetch, and the fetch result replaces the dialog.
		if (groupId == 6)
		{	// Track info
			if (playlist != null)
			{	AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{	pendingItem = selected;
					showDialog(DIALOG_WAIT_TRACK_INFO);
				}
			}
			return true;
		}
		// Ringtone, notification and alarm choices first need permission to write system settings,
		// which canWriteSystemSettings reports as granted below API 23; without it the user is
		// sent to the settings screen and the request waits in the pending fields.
		switch (groupId)
		{	case 1:
				if (canSetRingtone)
				{	if (canWriteSystemSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettings(1, itemId);
				}
				break;
			case 2:
				if (canSetNotificationSound)
				{	if (canWriteSystemSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettings(2, itemId);
				}
				break;
			case 3:
				if (canSetAlarmSound)
				{	if (canWriteSystemSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettings(3, itemId);
				}
				break;
			case 4:
				if (canShare)
				{	Intent share = null;
					if (playlist != null)
					{	AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
						{	String nowPlaying = buildNowPlayingText(selected);
							// When the item yields no text, the share falls back to "listening to"
							// the station name.
							if (nowPlaying.length() == 0)
							{	nowPlaying = getString(R.string.listening_to,
									StationNames.getName(this, stationIndex));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (share != null)
						startActivity(share);
				}
				break;
			// Download then play: the play intent for this track is wrapped in a PendingIntent,
			// and the cache service fires it after the download, either through the bound service
			// or by passing it in a DOWNLOAD start intent with AUTOPLAY set.
			case 11:
				// Download to the cache, then play
				if (playlist != null)
				{	AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
					{	int requestCode = RequestCodes.next();
						Playlist current = playlist;
						String title = selected.title;
						Intent play = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
							null, this, AudioService.class);
						play.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
						play.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if (current != null)
							play.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", current.id);
						play.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio77124_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							play.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
						// The nested load intent lets the player reload the playlist file, so the
						// player can resolve the playlist id it is given.
						Intent load = Radio77124_PlaylistManager.createLoadIntent(this,
							"Radio77124_playlist.json");
						play.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), load, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, play, 0);
						// Only a created PendingIntent is handed over; otherwise the user sees a
						// toast that the audio service could not be started.
						if (service != null)
						{	if (audioCacheService != null)
								audioCacheService.download(selected.uri, false, true, service);
							else
							{	Intent download = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selected.uri);
								download.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								download.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", service);
								startService(download);
							}
							getRadioEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Download only: through the bound cache service when available, else through a
			// DOWNLOAD start intent with AUTOPLAY false. Live streams and items that are not
			// downloadable are skipped.
			case 12:
				// Download to the cache
				if (playlist != null)
				{	AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
					{	if (audioCacheService == null)
						{	Intent download = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selected.uri);
							download.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(download);
						}
						else
							audioCacheService.queueDownload(selected.uri);
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; without it the choice does
				// nothing.
				if (playlist != null && audioCacheService != null)
				{	AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
						audioCacheService.cancelDownload(selected.uri);
				}
				break;
			// Both groups simply play the chosen track.
			case 14:
			case 15:
				playTrackAt(itemId);
				getRadioEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause (16) and stop (17) act only when the chosen row is the current track of
				// the playlist the service is playing.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{	audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{	audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Remove from the cache, stopping the player first if it plays this track
				if (audioService != null && playlist != null)
				{	boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{	audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{	audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					// The adapter redraws only when a cache entry or the playback state was
					// changed.
					if (changed)
					{	RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy, through the bound cache service when present or through a
			// DELETE start intent otherwise.
			case 19:
				if (playlist != null)
				{	AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{	if (audioCacheService == null)
						{	Intent delete = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", selected.uri);
							startService(delete);
						}
						else
							audioCacheService.deleteCached(selected.uri);
					}
				}
				break;
			// Unknown groups go to the superclass. Every group handled above reports the item
			// consumed, even when its conditions skipped the action.
			default:
				return super.onContextItemSelected(item);
		}
		// Reached by every handled group.
		return true;
	}

	// Returns the "listening to" text for the given track
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds the share text as title, then the non-empty parts of album, artist and year in
		// parentheses, then a shareable uri. For example, title "Song", album "A" and year "1975"
		// give "Song (A, 1975)". Without a title the uri alone is used. The result is wrapped in
		// the listening_to string; with neither title nor uri it is an empty string.
		String nowPlaying = "";
		if (item != null)
		{	String text = item.title;
			if (text != null && text.length() > 0)
			{	boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (item.album != null && item.album.length() > 0)
					hasAlbum = true;
				if (item.artist != null && item.artist.length() > 0)
					hasArtist = true;
				if (item.year != null && item.year.length() > 0)
					hasYear = true;
				// If the track's album, artist or year have any text
				if (hasAlbum || hasArtist || hasYear)
				{	text += " (";
					if (hasAlbum)
					{	text += item.album;
						if (hasArtist)
						{	text += ", ";
							text += item.artist;
						}
						if (hasYear)
						{	text += ", ";
							text += item.year;
						}
					}
					else if (hasArtist)
					{	text += item.artist;
						if (hasYear)
						{	text += ", ";
							text += item.year;
						}
					}
					else if (hasYear)
					{	text += item.year;
					}
					text += ")";
				}
				// Remote items append their uri after a space, so the shared text points at the
				// stream.
				if (item.isRemote())
				{	if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
				nowPlaying = text;
			}
			else if (item.uri != null && item.uri.length() > 0)
				nowPlaying = item.uri;
		}
		// For example, title "Song" gives the listening_to string filled with "Song"; an item with
		// neither title nor uri gives "", which callers replace with the station name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	private void setRingtoneWithPermission(int type, int index)
	{
		// Save the type and index in case they need to grant permission
		pendingRequestType = type;
		pendingItemIndex = index;
		// The storage permission check comes only after the type and index were saved, so the
		// permission result and the dialog buttons can find them.
		int permissionCheck =
			ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{	// Explain why we need the permission before asking again
				// Shown when the user denied the permission before; OK requests it again with the
				// pending type as request code, while cancel, back or any other button drops the
				// pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{	@Override
						public void onClick(DialogInterface dialog, int id)
						{	switch(id)
							{	case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio77124.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
					{	@Override
						public void onCancel(DialogInterface dialog)
						{	pendingRequestType = -1;
							pendingItemIndex = -1;
						}						
					}
				);
			}
			else
			{	// The request code is the pending type
		        ActivityCompat.requestPermissions(this,
		            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
		            type);
			}
		}
		else
		{	// The user has already granted the permission, so just call the method
			// With the permission already held, the type maps to the RingtoneManager constant, the
			// request runs at once, and the pending fields are cleared because no callback will
			// follow.
			switch(type)
			{	case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Clear the pending operation
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	private void requestWriteSettings(int type, int index)
	{
		// The request is saved before the dialog so onActivityResult can continue it after the
		// settings screen closes.
		pendingRequestType = type;
		pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{	@Override
				public void onClick(DialogInterface dialog, int id)
				{	switch(id)
					{	case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The settings screen is opened for this app's package; its close
							// arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
							intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
			{	@Override
				public void onCancel(DialogInterface dialog)
				{	pendingRequestType = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio77124_activity_title);
		// Show the "current time" row instead of the seek bar control
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control row is inflated into the stub; if inflation yields no view the stub is
		// hidden.
		if (stub != null)
		{	stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of View.NO_ID lets the inflated layout keep its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// The buttons are looked up only when not yet known, and each one found gets this activity
		// as its click handler.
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The default station is used unless an index was already set.
		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{	gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a track info fetch was running, so the playlist load
			// below is asked for no saved-copy age allowance (0).
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		// The auto-play track is read only on a fresh start, so recreation after a configuration
		// change does not restart a track.
		if (intent != null)
		{	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch auto-plays track 0 unless it came from the notification.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		// When the manager is idle this decides how to obtain the playlist; when it is already
		// loading or expanding, its broadcast will deliver the playlist, so only the flags are
		// recomputed on a fresh start and the refresh progress shows during an expansion.
		if (Radio77124_PlaylistManager.isLoadingOrExpanding(this) == false)
		{	playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio77124_track_types,
				R.array.Radio77124_track_files);
			// An expandable playlist is loaded asynchronously; the result arrives as
			// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers an expansion.
			if (playlistExpandable)
			{	needRefreshAction = true;
				// Accept a day-old saved playlist unless track info is being shown
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{	// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.name = "Radio77124/radio_playlist_26";
				expander = expander.addTracks(this,
					R.array.Radio77124_track_files,
					R.array.Radio77124_track_titles,
					R.array.Radio77124_track_descriptions,
					R.array.Radio77124_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{	if (savedInstanceState == null)
			{	playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio77124_track_types,
					R.array.Radio77124_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Progress is shown now or, through progressPending, once the menu exists.
			if (Radio77124_PlaylistManager.isExpanding(this))
				showRefreshMenuItem();
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// DIALOG_TRACK_INFO inflates the view kept in trackInfoView, and both its OK button and
		// cancel clear showingTrackInfo so it is not reshown after recreation.
		// DIALOG_WAIT_TRACK_INFO is an indeterminate progress dialog whose cancel aborts the
		// fetch.
		switch(id)
		{	case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this);
				dialog =
					builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener()
						{	@Override
							public void onClick(DialogInterface dialog, int id) 
							{	// User clicked close button
								// Cleared so the rows are not refilled and the dialog state is not
								// saved as showing.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{	@Override
							public void onCancel(DialogInterface dialog)
							{	// User clicked cancel button, or backed out
								showingTrackInfo = false;
							}
						}
					)
				.create();
				break;
			case DIALOG_WAIT_TRACK_INFO:
				ProgressDialog waitDialog =
					new ProgressDialog(this);
				dialog = waitDialog;
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				// Cancelling removes the dialog, so the next showDialog builds a new one and runs
				// onPrepareDialog, which starts a fresh fetch.
				waitDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{	@Override
						public void onCancel(DialogInterface dialog)
						{	if (pendingTask != null)
						   	{	pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_WAIT_TRACK_INFO);
							}
						}
					}
				);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When shown, the share action is always in the toolbar with the share icon; otherwise it
		// is removed.
		if (showShareAction)
		{	MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		 		if (item != null)
		 		{	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		 			item.setIcon(R.drawable.ic_share_black_24dp);
		 		}
			}
		}
		else
		{	menu.removeItem(R.id.share);
		}
		// Without a refresh action the item is removed and refreshItem cleared, so
		// showRefreshMenuItem only records progressPending.
		if (needRefreshAction)
		{	// Save the menuitem for later for setting the progress flag
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshMenuItem();
		}
		else
		{	refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{	super.onDelayedAdLoad();
		LinearLayout adContainer =
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels any info fetch so its callback does not post dialogs for a destroyed activity.
		if (pendingTask != null)
		{	pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		// Handled items return true; shuffle items and repeat items without a playlist return
		// false so the superclass also sees them.
		switch(item.getItemId())
		{	case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list.
				saveListPosition();
				expandPlaylist();
				getRadioEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String nowPlaying = "";
				// The service's now-playing text is used whenever it has a track, even if it is
				// playing a different playlist; without a service track, the current playlist item
				// is described instead.
				if (audioService != null && audioService.hasTrack())
				{	String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 &&
						!track.equals(getString(R.string.no_track)))
					{	nowPlaying =
							getString(R.string.listening_to, track);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{	if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else
				{	if (playlist != null && playlist.getCurrentIndex() != -1)
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Falls back to the station name when no track text could be built.
				if (nowPlaying.length() == 0)
				{	nowPlaying = getString(R.string.listening_to,
						StationNames.getName(this, stationIndex));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The mode is applied and persisted, but the item is also passed to the
				// superclass.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;	
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each info row has a heading, a divider and a text view, all shown only when that text is
		// non-empty. For the wait dialog a fetch starts for pendingItem; with no pending item, the
		// wait dialog is removed by a posted runnable.
		if (id == DIALOG_TRACK_INFO)
		{	if (showingTrackInfo && trackInfoView != null)
			{	// Title
				String s;
				TextView tv =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				// A missing title shows the track_has_no_title string instead of an empty row.
				if (tv != null)
				{	s = (trackInfoTitle != null && trackInfoTitle.length() > 0?
						trackInfoTitle : getString(R.string.track_has_no_title));
					tv.setText(s);
				}
				// Artist
				View div =
					trackInfoView.findViewById(R.id.artist_heading);
				View viewLine =
					trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)
					trackInfoView.findViewById(R.id.artist_text);
				// The same show-or-hide pattern repeats for artist, album, year, stream info and
				// description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{	if (div != null)
						div.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{	tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{	if (div != null)
						div.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				// Album
				div =
					trackInfoView.findViewById(R.id.album_heading);
				viewLine =
					trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)
					trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{	if (div != null)
						div.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{	tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{	if (div != null)
						div.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				// Year
				div =
					trackInfoView.findViewById(R.id.year_heading);
				viewLine =
					trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)
					trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{	if (div != null)
						div.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{	tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{	if (div != null)
						div.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				// SHOUTcast
				div =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{	if (div != null)
						div.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{	tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{	if (div != null)
						div.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				// Description
				div =
					trackInfoView.findViewById(R.id.description_heading);
				viewLine =
					trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)
					trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{	if (div != null)
						div.setVisibility(View.VISIBLE);
					if (viewLine != null)
						viewLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{	tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog is laid out, when the
						// text height is known and the saved offset can be reached.
						final ScrollView scrollview =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{	scrollview.post(
								new Runnable()
								{	@Override
									public void run()
									{	scrollview.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{	if (div != null)
						div.setVisibility(View.GONE);
					if (viewLine != null)
						viewLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_WAIT_TRACK_INFO)
		{	// Start fetching the info for the pending item; the callback
			// replaces this dialog with the track info dialog.
			if (pendingItem != null)
			{	final AudioItem item = pendingItem;
				// A live stream is queried only when its uri differs from the last one that
				// failed; a known bad stream shows its item info at once with empty metadata.
				if (item.type.isLiveStream())
				{	if (isTrackChanged(item.uri))
					{	pendingItem = item;
						StreamInfoTaskCallback callback =
							new StreamInfoTaskCallback(item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{	showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{	pendingItem = item;
					StreamInfoTaskCallback callback =
						new StreamInfoTaskCallback(item);
					// Asset tracks are read from the app's assets under the playlist folder when
					// one is set, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3"; other
					// tracks use a stream query on the uri.
					if (item.isAsset())
					{	AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{	String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null &&
								"".equals(folder) == false)
							{	filename = folder + "/" + item.uri;
							}					
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException e)
						{	e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							// On a failed open, the wait dialog is removed in a posted runnable
							// rather than during this prepare call, and the info dialog shows with
							// null metadata.
							if (mainHandler != null)
							{	mainHandler.post(
									new Runnable()
									{	@Override
										public void run()
										{	removeDialog(DIALOG_WAIT_TRACK_INFO);
											showTrackInfo(item, null);
										}
									}
								);
							}
						}
					}
					else
					{	StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{	if (mainHandler != null)
				{	mainHandler.post(
						new Runnable()
						{	@Override
							public void run()
							{	removeDialog(DIALOG_WAIT_TRACK_INFO);
							}
						}
					);
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{	return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// The request code is the ringtone type saved when asking; the index comes from
		// pendingItemIndex. An empty grantResults array means the request was interrupted and is
		// treated as a denial.
		switch(requestCode)
		{	case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to the screen an expandable playlist is refreshed: re-expanded if the manager
		// last expanded it, or reloaded with a one-day age limit if it was saved.
		if (playlistExpandable)
		{	AdManager.refresh();
			PlaylistStatus status = Radio77124_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{	expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{	loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys written here match those read back in onCreate.
		if (pendingItem != null)
		{	outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise onCreate restores
		// the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{	View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{	trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The player type preference is reread on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind to the AudioService
		if (serviceBound == false && serviceBinding == false)
		{	serviceBinding = true;
			Intent i =
				new Intent("com.gardario.Music70s.radio.audio.action.START",
					null, this, AudioService.class);
			i.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Receives player state, now-playing text, position, track changes and errors;
		// AudioServiceReceiver ignores them unless the service plays this playlist.
		if (audioReceiver == null)
		{	IntentFilter filter =
				new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{	IntentFilter filter =
				new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{	IntentFilter filter =
				new IntentFilter("com.gardario.Music70s.radio.Radio77124.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77124.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio77124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio77124.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Refreshes the controls at once in case the service is already connected.
		updatePlayerUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && Radio77124_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylistToFile();
		if (cacheTask != null)
		{	cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind still in progress.
		if (serviceBound || serviceBinding)
		{	unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{	localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{	localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinker != null)
		{	blinker.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}
		// The ticker may have been posted on either view, so both queues are cleared.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressTicker);
		if (seekBar != null)
			seekBar.removeCallbacks(progressTicker);
		// The cached views are dropped; setTrackTitle and resetProgress look them up again, and a
		// null title view lets updatePlayerUi reapply the service's text.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenuItem();
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int buttonColor)
	{
		// -1 means no toolbar color; the control row keeps its background and only the buttons are
		// tinted.
		if (toolbarColor != -1)
		{	this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{	controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// Applies the button color to the player controls
		applyThemeColor(buttonColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{	setContentView(R.layout.audio_main);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		// The mode is set on both our playlist and the service's playlist, which may be the same
		// object, then stored by name under PLAYLIST_MODE for getPlaybackShuffleMode to read back.
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		// commit writes synchronously, so the stored mode is in place before anything reads it.
		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{	SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{	prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{	showToast(toast);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		// The service applies the repeat mode to its own playback; the mode is also set on our
		// playlist and stored by name under REPEAT_MODE.
		if (audioService != null)		
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{	SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{	prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}	
		if (toast != null && toast.length() > 0)
		{	showToast(toast);
		}
	}

	private boolean canWriteSystemSettings()
	{
		// Below API 23 no runtime grant exists for writing system settings, so the answer is true.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by the button id; the cancel
		// listener covers the back key and touches outside.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void playTrackAt(final int trackNum)
	{
		// The current index moves even when nothing can be played, so the list highlight follows
		// the tap.
		if (playlist != null)
			playlist.setCurrentIndex(trackNum);
		PlaylistAdapter adapter =
			(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(trackNum);
		// Playback starts only when the adapter has an item at that index and the service is
		// connected.
		if (item != null && audioService != null)
		{	audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent i =
				new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			i.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackNum);
			startService(i);
			// Dropping the title view makes updatePlayerUi set the title from the service's new
			// text.
			trackTitleView = null;
			// Binding reuses the play intent; onServiceConnected then refreshes the controls.
			if (serviceBound == false)
			{	serviceBinding = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getRadioEventName()
	{	return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		Intent i =
			new Intent("com.gardario.Music70s.radio.Radio77124.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio77124_PlaylistManager.class);
		// A playlist built from an expander that carries the name, modes and owner, with no tracks
		// added here, is handed to the manager as its current playlist before the expansion
		// starts.
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.name = "Radio77124/radio_playlist_26";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio77124_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio77124_track_files);
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio77124_track_titles);
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio77124_track_descriptions);
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio77124_track_types);
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77124_playlist.json");
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The manager expands from the resource arrays, saves the result to the file and answers
		// with PLAYLIST_EXPANDED, which hides the progress again.
		startService(i);
		showRefreshMenuItem();
	}

	/*
	 * Sends an intent to PlaylistManager to load the playlist,
	 * but does not wait for it to be loaded.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent i =
			new Intent("com.gardario.Music70s.radio.Radio77124.PlaylistManager.action.LOAD",
				null, this, Radio77124_PlaylistManager.class);
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77124_playlist.json");
		// maxAge is in milliseconds: 86400000 (24 * 60 * 60 * 1000) accepts a saved file up to a
		// day old, and 0 is passed while track info is shown or fetched.
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	private void savePlaylistToFile()
	{
		Intent i =
			new Intent("com.gardario.Music70s.radio.Radio77124.PlaylistManager.action.SAVE",
				null, this, Radio77124_PlaylistManager.class);
		i.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77124_playlist.json");
		// The manager takes the playlist from its static current slot, so it is set before the
		// save is started.
		Radio77124_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void refreshTrackList()
	{
		// The adapter is created once, with this activity as its click and context menu listener;
		// later calls only swap its playlist.
		if (recyclerView == null)
			return;
		// Create an adapter with the tracks and listen for clicks
		if (recyclerView.getAdapter() == null)
		{	recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio77124));
		}
		else
		{	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The saved scroll position is reapplied after every list swap.
		restoreListPosition();
		// Start the requested track once both the list and the service are ready
		if (playlist != null && audioService != null)
		{	if (autoPlayTrack >= 0)
			{	boolean serviceIsOnList =
					playlist.isSameAs(audioService.getPlaylist());
				// Same start rule as in onServiceConnected: stopped, or paused on another
				// playlist. For example, autoPlayTrack 3 with a stopped service plays track 3 and
				// then resets autoPlayTrack to -1.
				if (audioService.isStopped() || audioService.isPaused() && !serviceIsOnList)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{	if (!autoPlayOnStart)
					return;
				boolean serviceIsOnList =
					playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !serviceIsOnList)
					playTrackAt(0);
			}
			// Cleared only when the playlist and service are both present; otherwise
			// onServiceConnected decides later.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Named file shared with the shuffle and repeat modes; the list position code calls the
	 * framework's getPreferences(int), which opens the activity's own default file instead.
	 */
	private SharedPreferences getPreferences()
	{	return this.getSharedPreferences(PlaylistPrefsFile,
			Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaybackShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPreferences();
		// The saved name is converted back with valueOf, which throws for a name that is not a
		// ShuffleMode constant.
		String saved = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		if (saved != null)
			mode = Playlist.ShuffleMode.valueOf(saved);
		// Without a saved mode it falls back to the playlist's mode, then the service's, then
		// SEQUENTIAL.
		if (mode == null)
		{	if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/*
	 * Restore the scroll position for the track list
	 */
	private void restoreListPosition()
	{
		// Position 0 is used when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{	int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/*
	 * Save the scroll position for the track list
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{	int firstVisibleItem =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as 0.
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{	SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{	prefsEditor.putInt("listIndex", firstVisibleItem);
					// The playback state and current track are stored beside the scroll position.
					if (playlist != null)
					{	prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}					
					prefsEditor.commit();
				}
			}
		}
	}

	/*
	 * Returns true if our service is playing our playlist.
	 */
	private boolean isPlayingOurPlaylist()
	{
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayerUi()
	{
		// Nothing is updated unless the service is playing our playlist; the time shows "0:00"
		// when it has no track or reports position -1.
		if (audioService != null && isPlayingOurPlaylist())
		{	if (audioService.hasTrack())
			{	if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				String s;
				if (pos != -1)
					s = TimeFormatter.format(pos);
				else
					s = "0:00";
				setTimeText(s);
				// Starts the once-a-second ticker while playing.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressTicker, 1000L);
			}
			else
			{	setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows no toast.
		if (text != null && text.length() > 0)
		{	if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{	toast.setText(text);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The service only counts as playing when it plays our playlist, so another playlist's
		// playback still shows the Play button.
		isPlaying = (isPlaying && isPlayingOurPlaylist());
		// Show the Pause button and hide the Play button while playing
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{	if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);		
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{	if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean hasTelephony()
	{
		// Assumes a phone radio when no TelephonyManager is available; only PHONE_TYPE_NONE counts
		// as none.
		boolean hasTelephony = true;
		TelephonyManager tm =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{	int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)	// WIFI only device
				hasTelephony = false;
		}
		return hasTelephony;
	}

	private static boolean hasExternalStorage()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void showRefreshMenuItem()
	{
		// With the item present the progress shows now; otherwise progressPending stores the
		// request for onCreateOptionsMenu.
		if (refreshItem != null)
		{	MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void hideRefreshMenuItem()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		// Cleared even without a menu item, so a recreated menu does not show stale progress.
		progressPending = false;
	}

	private void stopBlinking()
	{
		// Stopping leaves the time text visible even if the last tick had hidden it.
		if (blinker != null && timeCurrentView != null)
		{	blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void resetProgress()
	{
		// The seek bar is looked up lazily; the time resets to "0:00" even without one.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0); 
		setTimeText("0:00");
	}

	private boolean cachedFileExists(String fileName)
	{
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the cache service reports.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{	Playlist serviceList = audioService.getPlaylist();
			// When the service has no playlist the new one is handed over directly.
			if (serviceList != null)
			{	Playlist.prepare();
				// If the service is on some other playlist that is not the same as the new one, it
				// is left alone. If the service is on the old version of this playlist, its
				// current track is located in the new one.
				if (!serviceList.matches(playlist))
				{	if (!serviceList.isSameAs(newPlaylist))
						return;
					int trackNum = serviceList.getCurrentIndex();
					// The service's index is trusted only while the item there matches the item
					// actually playing; otherwise the playing item is searched for, first as an
					// item and then by uri. For example, service index 4 holding item X, with X at
					// index 6 in the new list, sets the new current index to 6.
					if (trackNum == -1 || 
						!AudioItem.areSame(serviceList.getItem(trackNum),
						audioService.getCurrentItem()))
					{	AudioItem serviceItem =
							audioService.getCurrentItem();
						if (serviceItem != null)
						{	trackNum = newPlaylist.indexOf(serviceItem);
							if (trackNum == -1)
								trackNum = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
							trackNum = -1;
					}
					// An index not found (-1) leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(trackNum))
						newPlaylist.setCurrentIndex(trackNum);
				}
				// The new playlist takes the service's playback state so the rows show the live
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clearing the pending fields first means a later cancel of the wait dialog no longer
		// aborts anything, and a recreation does not restart the fetch.
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{	mainHandler.post(
				new Runnable()
				{	@Override
					public void run()
					{	removeDialog(DIALOG_WAIT_TRACK_INFO);
						String s;
						String newline = System.getProperty("line.separator");
						// Real metadata puts the song title two line breaks below the item title,
						// e.g. "Station" and "Artist - Song" give "Station", a blank line, then
						// "Artist - Song"; the stream block lists online status (status 0 is
						// offline), current and unique listeners, peak, maximum and bitrate, one
						// per line.
						if (metadata != null && metadata != TrackMetadata.empty())
						{	if (metadata.getSongTitle().length() > 0)
								trackInfoTitle = item.title + newline + newline
									+ metadata.getSongTitle();
							else
								trackInfoTitle = item.title;
							// A nonzero status reads as online.
							s = getString(metadata.status != 0?
								R.string.metadata_status_online 
								: R.string.metadata_status_offline);
							s += newline;
							s += getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners);
							s += newline;
							s += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
							s += newline;
							s += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
							s += newline;
							s += getString(R.string.metadata_bitrate,
								metadata.bitrate);
						}
						else
						{	// Shows the playlist item's title and no stream info
							trackInfoTitle = item.title;
							s = "";
						}
						trackInfoShoutcast = s;
						// Artist, album and year are cleared so their rows hide; the description
						// comes from the playlist item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isTrackChanged(item.uri);
					}
				}
			);
		}
	}

	private boolean isTrackChanged(String url)
	{
		// True for a non-null url that differs from the last failed stream; a null url gives
		// false.
		return url != null && url.equals(lastBadHtml) == false;
	}

	/*
	 * Asks SetRingtoneService to set the track at the index as the
	 * given ringtone type.
	 */
	private void setAsRingtone(int index, int type)
	{
		// Checks run in order: mounted external storage, a playlist, a valid index with an item,
		// not a live stream, and a phone radio when the type is ringtone; each failure shows its
		// own toast.
		if (hasExternalStorage())
		{	AudioItem item = null;
			if (playlist != null)
			{	if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				// An invalid index leaves the item null and lands in the could-not-get-item toast.
				if (item != null)
				{	if (item.type.isLiveStream())
					{	Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{	if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
						{	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}	
						else
						{	Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text)
	{
		// The view is looked up lazily; without one the text is dropped.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists, so the text can be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		// Only the three RingtoneManager types are accepted; anything else throws
		// IllegalArgumentException, and the shown callers pass only these three.
		switch(type)
		{	case RingtoneManager.TYPE_RINGTONE:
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
		return getString(resId);
	}

	private void applyThemeColor(int themeColor)
	{
		// -1 takes the primary color from the toolbar theme; if that theme attribute is missing,
		// the previous themeColor stays.
		if (themeColor == -1)
		{	int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0)
			{	themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				this.themeColor = themeColor;
			}
		}
		else
		{	this.themeColor = themeColor;
		}
		this.accentColor = this.themeColor;
		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (theme != 0)
		{	this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.themeColor);
		}
		// Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
		// its color; the title and time text get the same color.
		ImageView fab = (ImageView) findViewById(R.id.play);
		if (fab != null)
		{	fab.setColorFilter(this.themeColor,
				PorterDuff.Mode.SRC_IN);
		}
		fab = (ImageView) findViewById(R.id.pause);
		if (fab != null)
		{	fab.setColorFilter(this.themeColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(this.themeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.themeColor);
		fab = (ImageView) findViewById(R.id.stop);
		if (fab != null)
		{	fab.setColorFilter(this.themeColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	// Brings the cache states of the playlist's tracks in line with the
	// files on disk and the player's state
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads it from the worker thread without
		 * a null check.
		 */
		Radio77124 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean needNotifyDatasetChange = false;
			// Nothing is checked without a playlist and a bound cache service, and the result is
			// then false.
			if (activity.playlist != null &&
				activity.audioCacheService != null)
			{	boolean canReadCache = NetworkState.isWifi();
				// The cache counts as readable only while NetworkState.isWifi() is true; queued
				// downloads resume only when downloads are allowed.
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{	boolean playingUs = activity.playlist.isSameAs(activity.audioService.getPlaylist()); 
					// When the service plays another playlist, the empty item stands in for the
					// current item, so no track here matches it.
					AudioItem currentItem = playingUs
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i=0; i < size && !isCancelled(); i++)
					{	AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{	String fileName = item.uri;
							boolean thePlayingTrack =
								item.isSameAs(currentItem);
							if (activity.audioCacheService.isRegistered(fileName))
							{	CacheItem cacheItem =
									activity.audioCacheService.getItem(fileName);
								// A flagged entry whose file is missing or unreadable is
								// unflagged; an unflagged DOWNLOADED entry is flagged when its
								// file exists, else reset to NONE.
								if (cacheItem.flagged)
								{	if (!(canReadCache && activity.cachedFileExists(cacheItem.fileName)))
									{	activity.audioCacheService.setFlagged(fileName, false);
										needNotifyDatasetChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{	if (canReadCache && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setFlagged(fileName, true);
									else
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									needNotifyDatasetChange = true;
								}
								// A QUEUED entry is queued again when downloading is allowed; a
								// PLAYING or STREAMING entry that is not the track playing from
								// this playlist becomes STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && status == CacheItem.CacheState.QUEUED)
								{	if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								}
								else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!playingUs || !thePlayingTrack))
								{	activity.audioCacheService.setStatus(
										fileName, CacheItem.CacheState.STOPPED);
									needNotifyDatasetChange = true;
								}
							}
							// The track the service is playing from this playlist gets the
							// player's state: STREAMING or PLAYING while playing, PAUSED while
							// paused; when neither, the row keeps its status.
							if (playingUs && thePlayingTrack)
							{	CacheItem.CacheState playerStatus;
								// isCancelled is tested on each loop step, so a cancel from onStop
								// ends the scan early.
								if (activity.audioService.isPlaying())
								{	if (activity.audioService.isStreaming())
										playerStatus = CacheItem.CacheState.STREAMING;
									else
										playerStatus = CacheItem.CacheState.PLAYING;
								}
								else
								{	if (!activity.audioService.isPaused())
										continue;
									playerStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(fileName, playerStatus);
								needNotifyDatasetChange = true;
							}
						}
					}
				}
				else
				{	int size = activity.playlist.size();
					for (int i=0; i < size && !isCancelled(); i++)
					{	AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{	String fileName = item.uri;
							// Without a service only the flag and file checks run: a flagged entry
							// with a readable file, or an unflagged entry not DOWNLOADED, is
							// skipped without change.
							if (activity.audioCacheService.isRegistered(fileName))
							{	CacheItem cacheItem =
									activity.audioCacheService.getItem(fileName);
								if (cacheItem.flagged)
								{	if (canReadCache && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setFlagged(fileName, false);
								}
								else
								{	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (canReadCache && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setFlagged(fileName, true);
									else
										activity.audioCacheService.setStatus(
											fileName, CacheItem.CacheState.NONE);
								}
								needNotifyDatasetChange = true;
							}
						}
					}
				}
			}
			// Returns whether any entry changed, which onPostExecute uses to decide on a redraw.
			return needNotifyDatasetChange;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task leaves the list alone even if entries changed.
			if (isCancelled() == false && changed &&
				activity.recyclerView != null)
			{	RecyclerView.Adapter listAdapter =
					activity.recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this playlist.
			if (isPlayingOurPlaylist() == false)
				return;
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
			{	String stateString = intent.getStringExtra(
					"com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				switch(AudioService.PlaybackState.valueOf(stateString))
				{	case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// On stop the title is cleared unless it already reads no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Keeps a no_track title rather than blanking it.
						if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false)
						{	setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Pausing starts the time blinking; the other states stop it and leave the
					// time visible.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so the current row shows the new
				// state.
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
			{	if (seekBar != null)
				{	int pos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{	int pos = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{	String track = intent.getStringExtra(
					"com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string.
				if (track != null && track.length() != 0)
				{	// Don't show the text while stopped with a status already shown
					// While stopped with some other status already shown, the new text is blanked
					// rather than replacing that status.
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{	track = "";
					}
				}
				else
					track = getString(R.string.no_track);
				setTrackTitle(track);
			}
			else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
			{	String error = 
					intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				// A missing message leaves the title as it was.
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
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

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// playingOurPlaylist is computed before the playlist is replaced, against the old
			// playlist; a service holding no playlist also counts.
			if ("com.gardario.Music70s.radio.Radio77124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{	boolean playingOurPlaylist =
					(audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));
				// The new playlist starts with repeat OFF and the stored shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
				Playlist thisPlaylist =
					Radio77124_PlaylistManager.getCurrentPlaylist();
				// A null manager playlist leaves the current one in place.
				if (thisPlaylist != null)
				{	playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Saving right after loading rewrites the file.
					savePlaylistToFile();
					// The service receives the new playlist when it was playing the old one or had
					// none.
					if (playingOurPlaylist)
					{	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingOurPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{	startBlinking();
					}
				}
			}
			else if ("com.gardario.Music70s.radio.Radio77124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{	// No saved playlist, so build it
				expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio77124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{	boolean playingOurPlaylist =
					(audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
					getPlaybackShuffleMode();
				Playlist thisPlaylist =
					Radio77124_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null)
				{	playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (playingOurPlaylist)
					{	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The progress is hidden after every expansion, even when no playlist came back.
				hideRefreshMenuItem();
			}
			else if ("com.gardario.Music70s.radio.Radio77124.PlaylistManager.broadcast.ERROR".equals(action))
			{	String statusString =
					intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING reacts, by hiding the refresh progress; a missing status is
				// ignored.
				if (statusString != null)
				{	PlaylistStatus status =
						PlaylistStatus.valueOf(statusString);
					switch (status)
					{	case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private class StreamInfoTaskCallback
		implements TrackInfoTask.Listener
	{
		/**
		 * The item whose info was requested, captured when the fetch started.
		 */
		private AudioItem item;

		public StreamInfoTaskCallback(AudioItem item)
		{
	    	this.item = item;
		}
		
		@Override
		public void onTrackInfo(TrackMetadata metadata)
		{
			if (metadata == null)
			{	// A failed stream query marks its uri, so the next request skips the query.
				if (item.type.isLiveStream())
					lastBadHtml = item.uri;
				// Null is replaced with the empty sentinel, so showTrackInfo shows only the item's
				// title and description.
				metadata = TrackMetadata.empty();
			}
			showTrackInfo(item, metadata);
		}
	}
}
