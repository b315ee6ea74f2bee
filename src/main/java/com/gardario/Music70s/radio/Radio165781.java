/*
 * Runs one radio screen: a RecyclerView of stations or tracks with play, pause and stop controls
 * that drive playback through a bound AudioService. The playlist is either built straight from
 * resource arrays or, when expandable, loaded, expanded and saved by Radio165781_PlaylistManager.
 * That manager answers through local broadcasts to PlaylistManagerReceiver, and each playlist that
 * arrives is handed to the service when the service has none or the same one. onStart binds the
 * service and registers three local receivers; onStop saves, unbinds and unregisters them. Track
 * details are fetched in background tasks behind dialog 3 and shown in dialog 2.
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

import com.gardario.Music70s.radio.AudioService.PlaybackState;
import com.gardario.Music70s.radio.CacheItem.CacheState;
import com.gardario.Music70s.radio.Playlist.AdvanceReason;
import com.gardario.Music70s.radio.Playlist.PlaylistSource;
import com.gardario.Music70s.radio.Playlist.RepeatMode;
import com.gardario.Music70s.radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own control clicks (play, pause, stop, prev, next, shuffle, repeat) and the row
 * clicks and long-press menus of PlaylistAdapter, which is given this activity as both listeners
 * in refreshList.
 */
public class Radio165781 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean debugEnabled = true;

	/**
	 * Static and shared by every instance; isParentReachable asks it whether a parent screen can
	 * be reached, passing the "material" key.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * Together with the next field, records a save-as-sound request that is waiting on a
	 * permission answer: the request is 1 for ringtone, 2 for notification and 3 for alarm, and
	 * the action is the playlist position. Both hold -1 when nothing is pending, and both are
	 * cleared on every outcome, so a later result cannot act on a stale position.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionAction = -1;

	/**
	 * The trackInfo fields are filled just before dialog 2 is shown, read back by onPrepareDialog
	 * and written to the saved-instance Bundle, so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while dialog 3 is up; saved as "GettingTrackInfo", so a
	 * non-null value after restore means a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running details fetch; it is cancelled when dialog 3 is cancelled and in onDestroy, and
	 * cleared when a result arrives.
	 */
	TrackInfoTask loadTask;
	/**
	 * URI of the last live stream that gave no metadata; isNewBadHtml compares against it so that
	 * stream is not queried again, and it is kept through the saved-instance Bundle.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Stays -1 until onCreate asks StationNames for the default; share actions fall back to that
	 * station's name when no track text can be built.
	 */
	int stationIndex = -1;
	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) rather than
	 * being built in place; restored from saved state and checked again in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; the first of
	 * onServiceConnected or refreshList to have both a playlist and the service plays track 0 and
	 * clears it, so reopening from the notification does not restart playback.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh menu item is kept at all; true for expandable playlists and removed from
	 * the menu otherwise.
	 */
	private boolean refreshNeeded;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * One Toast reused by showToast, so quick repeated messages replace each other instead of
	 * queueing up.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarTheme when an explicit colour is passed or a toolbar theme resolves;
	 * the accent colour below is re-derived from it at the same time.
	 */
	private int toolbarTextColor = -536870913;

	private int toolbarAccentColor = -536870913;
	/**
	 * Swatch colour from onToolbarSwatchReady, painted onto the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * serviceBinding is raised before bindService so onStart does not bind twice while a
	 * connection is pending; it stays true after connecting, and onStop unbinds when either flag
	 * is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder's serviceRef on connection and dropped in onDestroy; nearly every
	 * method checks it for null because it can be missing before binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * These flags gate both the long-press menu entries and the matching cases in
	 * onContextItemSelected, so an entry that is hidden also cannot be acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept and pinned to the toolbar or
	 * removed.
	 */
	private boolean showShareAction = true;

	private SeekBar seekBar;
	private TextView timeText;
	private TextView titleText;
	/**
	 * Cancelled and dropped in onStop so a reconcile pass does not outlive the visible screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once in onCreateDialog(2); onPrepareDialog fills its rows and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean timeBlinkOn = false;
	/**
	 * Each tick of the blinker flips the time text between visible and invisible, which is how a
	 * paused player is shown; timeBlinkOn holds the state for the next tick.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run()
		{
			if (timeText != null)
			{
				// Shows the text when the flag is set and hides it otherwise, then flips the flag,
				// so consecutive ticks alternate between the two states.
				timeText.setVisibility(timeBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Created with the activity, so dialog changes posted from the track-info callbacks run on the
	 * thread that created it rather than on the task's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded from the default display in onCreate, or left at -1 if there is no display.
	 */
	private int lastRotation = -1;

	private Playlist playlist;
	private CacheRequest cacheTracker;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh creation; -1
	 * means none. onServiceConnected or refreshList plays it once and resets it, whichever first
	 * has both the service and a playlist.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Read from PodcastPreferences in onStart; the intents and service fields in this file use
	 * player type 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTitleText; saved and restored, and compared with the no_track string
	 * to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * On connection, reconciles this activity's playlist with the service's copy, then handles any
	 * pending auto-play. The order matters: the playlist must be settled before thisPlaylist is
	 * computed, or auto-play would judge against the old one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			showsProgress();
			updateNowPlaying();

			// Show that the player is paused
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == PlaybackState.Paused)
				startTimeBlink();

			// Three cases: the service holds the same playlist (adopt its copy), it holds none or
			// an empty one (hand ours over), or it holds a different one (leave it alone, and only
			// the auto-play checks below run).
			if (playlist != null && audioService != null)
			{
				// Is it the same playlist as the service has?
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's object means the current index and playback state are
					// shared rather than copied, and the adapter is switched to it so the rows
					// reflect the service's position.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the service's copy of the playlist
						playlist = servicePlaylist;
						// Player type 3 is set on the service every time this activity gives it or
						// takes its playlist.
						audioService.playerType = 3;
						audioService.setAutoPlay(usesAudioCache());
						usesAudioCache();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					// The service has no playlist, give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(usesAudioCache());
				}
				usesAudioCache();

				// Worked case: the service is paused on another station's playlist, so
				// thisPlaylist is false and the auto-play below starts our track; if it is playing
				// any playlist, neither stopped nor paused holds and nothing starts.
				boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// An explicit track from the intent wins over the generic auto-play; both flags
				// are cleared here so track 0 does not start right after it.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped()
							|| audioService.isPaused() && !thisPlaylist)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					if (audioService.isStopped()
							|| audioService.isPaused() && !thisPlaylist)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy, so later
			// null checks still pass.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is told which cache file to use and which file to merge into
	 * it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio165781_cache.dat");
			usesAudioCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Losing the cache service also drops cacheTracker.
			cacheTracker = null;
			usesAudioCache();
		}
	};

	/**
	 * Refreshes the position display, then posts itself again after 1000 ms for as long as the
	 * service reports it is playing; once playback stops the chain ends by itself. It is posted on
	 * seekBar when present and otherwise on timeText, so onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 shows "0:00"; any other value is in milliseconds and is
					// formatted by getTimeDisplay.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(getTimeDisplay(position));
					} else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
				{
					// Without a seek bar only the time text is updated; setTimeText looks the view
					// up first, so timeText is set before it is used to repost.
					showsProgress();
					int position = audioService.getPosition();

					if (position != -1)
						setTimeText(getTimeDisplay(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeText.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/** Builds the "listening to" text for the given item */
	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; a remote item then
		// gets " " plus its URI. With no title the URI alone is used, and with neither the method
		// returns an empty string rather than a formatted "listening to" line, so callers can test
		// the length and substitute the station name.
		String ret = "";

		if (item != null)
		{
			// Does it have a title?
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Yes, add album, artist and/or year
				String albumName = item.album;
				String artistName = item.artist;
				String year = item.year;

				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasArtist = (artistName != null && artistName
						.length() > 0);
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += albumName;
						if (hasArtist)
							title += ", " + artistName;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist)
					{
						title += artistName;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
						title += year;

					title += ")";
				}

				if (item.isRemote())
				{
					// Append the URI as well
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				ret = title;
			} else
			{
				// No title, use the URI if there is one
				String header = item.uri;
				if (header != null && header.length() > 0)
				{
					ret = item.uri;
				}
			}
		}

		// Format with "listening to" and return; an empty text stays empty
		return ret.length() == 0 ? "" : getString(R.string.listening_to, ret);
	}

	/**
	 * The id picks the sound type (1 ringtone, 2 notification, 3 alarm) and the position picks the
	 * playlist item. When storage permission is already granted the sound is set at once;
	 * otherwise an explanation dialog or the system prompt is shown, and
	 * onRequestPermissionsResult finishes the job using the saved fields.
	 */
	private void requestSavePermission(int id, int position)
	{
		// Save id and position
		pendingPermissionRequest = id;
		pendingPermissionAction = position;

		// Do we need permission?
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation to the user?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case Dialog.BUTTON_POSITIVE:
							// The pending request id doubles as the permission request code, which
							// is what lets onRequestPermissionsResult switch on 1, 2 or 3 to pick
							// the sound type.
							ActivityCompat.requestPermissions(Radio165781.this, new String[]
							{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;

						default:
							// Cancel and back both clear the pending request, so a later
							// permission result finds nothing to act on.
							pendingPermissionRequest = -1;
							pendingPermissionAction = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionAction = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]
				{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, id);
			}
		} else
		{
			// Already granted, save
			switch (id)
			{
			// Same id-to-type mapping as onRequestPermissionsResult; any other id does nothing but
			// still clears the pending fields.
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionAction = -1;
		}
	}

	private void requestSettingsPermission(int id, int position)
	{
		// First step for sound actions on systems that gate WRITE_SETTINGS: after the user agrees,
		// the system settings screen opens with request code 50, and onActivityResult resumes with
		// requestSavePermission using the fields saved here.
		pendingPermissionRequest = id;
		pendingPermissionAction = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The data URI names the package whose write-settings toggle the screen should
					// open.
					intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingPermissionRequest = -1;
					pendingPermissionAction = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionAction = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; a cancel
		// by back or an outside tap goes to the separate cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	// ---------------------------------------------------------------------------
	// Convenience functions to check e.g. whether we are playing this playlist
	// ---------------------------------------------------------------------------
	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound, this activity has a playlist and Playlist.isSameAs
		// judges the two the same; most broadcast and button handling hinges on this.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Fixed settings for this screen: track changes are not shown, progress and now-playing text
	 * are, the audio cache is not used, and playlists start with repeat off.
	 */
	private static boolean showsTrackChanges()
	{
		return false;
	}

	private static boolean showsProgress()
	{
		return true;
	}

	private static boolean showsNowPlayingText()
	{
		return true;
	}

	private static boolean usesAudioCache()
	{
		return false;
	}

	private static RepeatMode getRepeatMode()
	{
		return RepeatMode.OFF;
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// Needs the bound cache service to map a name to its file path; a null or empty name gives
		// false before the file system is touched.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/** Brings the given playlist in line with the one the service has */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Brings the service's current track and state into newPlaylist before handing it over. If
		// the service already has a playlist that neither matches ours nor is the same as
		// newPlaylist, the method returns and the service keeps its own. With no service playlist,
		// newPlaylist is handed over unchanged.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist matches the current one, the index step is skipped
				// and only the playback state is copied.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is the one the service
					// is playing; otherwise that item is searched for in newPlaylist, first as an
					// item and then by URI.
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
									audioService.getCurrentItem()))
					{
						// Try to find the item that the service thinks is
						// playing
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(item.uri);
						} else
							currentTrack = -1;
					}
					// An index that was not found (-1) or is out of range leaves newPlaylist's own
					// current index as it is.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Copy the playlist to the service
			audioService.setPlaylist(newPlaylist);
			// Player type 3 is set whenever the service receives a playlist from this activity.
			audioService.playerType = 3;
		}
	}

	private void startTimeBlink()
	{
		// Does nothing until timeText has been found, so a blink requested before the views exist
		// is dropped.
		if (blinker != null && timeText != null)
		{
			blinker.start();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the time again, since the last toggle may have hidden it.
	 */
	private void stopTimeBlink()
	{
		if (blinker != null)
			blinker.stop();
		if (timeText != null)
			timeText.setVisibility(View.VISIBLE);
	}

	private void resetProgress()
	{
		// onStop nulls seekBar, so it is looked up again here before being reset.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	// ---------------------------------------------------------------------------
	// BroadcastReceiver to receive info about PlaylistManager activity
	// ---------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// LOADED adopts the manager's shared playlist and saves it again; NOT_LOADED starts a
			// fresh expansion, for example when the saved file is older than the requested maximum
			// age; EXPANDED adopts the result and stops the spinner; SAVED needs no action; ERROR
			// stops the spinner only for ERROR_EXPANDING.
			if ("com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the playlist to the service if it has none or the same one
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));

				// updateService, worked out above while playlist still holds the previous list, is
				// true only when the service is bound and has no playlist or the same one; a
				// service playing another station is left alone. The repeat and shuffle modes then
				// override whatever the loaded file carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist sharedPlaylist = Radio165781_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null)
				{
					playlist = sharedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncs before the view refresh so the adapter's rows already show the
					// service's current track.
					syncServicePlaylist(playlist);

					// Update the view
					refreshList();

					// Unlike the EXPANDED branch, a loaded playlist is written back here;
					// expansion asks the manager to save on its own through SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					showsTrackChanges();
					showsProgress();
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == PlaybackState.Paused)
					{
						// Show that the player is paused
						startTimeBlink();
					}
					usesAudioCache();
				}
			} else if ("com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We don't have a playlist, or it's too old, expand a new one
				expandPlaylist();
			} else if ("com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover rule as for LOADED; the spinner below is stopped even when no
				// shared playlist is available.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist sharedPlaylist = Radio165781_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null)
				{
					playlist = sharedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the view
					refreshList();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					usesAudioCache();
				}

				// Stop the refresh animation
				stopRefreshAnimation();
			} else if (!"com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Reached only for ERROR broadcasts; the STATUS extra must be a PlaylistStatus
				// name, since valueOf throws on any other text.
				String ext = intent
						.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (ext != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(ext);
					switch (status)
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

	/** Handles a long-click on the list */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id is the action and its item id is the playlist position;
		// onContextItemSelected reads both back. Group 6 (track info) is added only when the item
		// exists.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtone needs a phone-capable device as well as the flag; see isPhoneCapable.
			if (ringtoneAllowed && isPhoneCapable())
				menu.add(1, position,
						0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2,
						position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio165781_activity_title);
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
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes the "material" key to the shared parentChecker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used when requestSettingsPermission opens the write-settings screen. If
		// the permission is now granted and a request is still pending, the flow goes on to the
		// storage permission step; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			// See if we got the WRITE_SETTINGS permission
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1
						&& pendingPermissionAction != -1)
					requestSavePermission(pendingPermissionRequest,
							pendingPermissionAction);
			} else
			{
				// No, reset and bail
				pendingPermissionRequest = -1;
				pendingPermissionAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Handles button clicks in the title bar */
	@Override
	public void onClick(View v)
	{
		// prev and next behave differently depending on ownership: when the service plays this
		// playlist they go to the service, otherwise only this playlist's cursor moves and the
		// list is redrawn, without starting playback.
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands our playlist to the service unconditionally, so pressing it takes
					// over a service that was playing another station, and starts at our current
					// index (0 when there is no playlist).
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent i = new Intent(audioService.getPlayAction(),
							null, Radio165781.this, audioService.getClass());
					i.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					i.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					startService(i);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(),
							null, Radio165781.this,
							audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(),
							null, Radio165781.this,
							audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					// We are playing this playlist, so do the normal thing
					Intent i = new Intent(audioService.getPreviousAction(),
							null, Radio165781.this, audioService.getClass());
					startService(i);
				} else
				{
					// We are playing some other playlist, or we're not
					// playing; just update this one
					if (playlist != null)
					{
						playlist.previous();

						// Force the view to refresh itself
						RecyclerView
								.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast toast = Toast.makeText(Radio165781.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					// We are playing this playlist, so do the normal thing
					Intent i = new Intent(audioService.getNextAction(),
							null, Radio165781.this, audioService.getClass());
					startService(i);
				} else
				{
					// We are playing some other playlist, or we're not
					// playing; just update this one
					if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);

						// Force the view to refresh itself
						RecyclerView
								.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
					{
						Toast toast = Toast.makeText(Radio165781.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE using the stored mode and confirms with a
				// toast.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat)
			{
				// Cycle: Off -> current song -> All songs -> Off -> ...
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : getRepeatMode();
				// Uses the playlist's own mode when it has one and the OFF default otherwise; each
				// press moves one step and toasts the new mode.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the playlist position and the group id the action, as set in
		// onCreateItemContextMenu; an id of -1 is passed to the base class.
		int index = menuItem.getItemId();

		if (index != -1)
		{
			int action = menuItem.getGroupId();

			if (action != 6)
			{
				Intent i = null;

				// For 1 to 3, a device without WRITE_SETTINGS goes through
				// requestSettingsPermission first. Worked flow for a ringtone: settings screen,
				// onActivityResult(50), requestSavePermission(1, index), runtime prompt,
				// onRequestPermissionsResult(1), setAsSound(index, TYPE_RINGTONE).
				switch (action)
				{
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							requestSavePermission(1, index);
						else
							requestSettingsPermission(1, index);
					}
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestSavePermission(2, index);
						else
							requestSettingsPermission(2, index);
					}
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							requestSavePermission(3, index);
						else
							requestSettingsPermission(3, index);
					}
					break;

				case 4:
					if (shareAllowed)
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								String text = buildNowPlayingText(item);
								// An item that yields no text is shared as "listening to" plus the
								// current station's name.
								if (text.length() == 0)
									text = getString(R.string.listening_to,
											StationNames.getName(this, stationIndex));

								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, text);
							} else
							{
								Toast toast = Toast
										.makeText(
												Radio165781.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG);
								toast.show();
							}
						} else
						{
							Toast toast = Toast.makeText(Radio165781.this,
									R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}

						if (i != null)
							startActivity(i);
					}
					break;

				case 11:
					// Download the track and play it when done
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);

						// Live streams and items that cannot be downloaded are ignored by the
						// download actions.
						if (item != null && item.isDownloadable()
								&& !item.type.isLiveStream())
						{
							// Two separate RequestCodes.next() values keep the play and load
							// PendingIntents from sharing a code; PendingIntents created with the
							// same code and an equal intent would be the same one.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = item.title;

							// Build the intent we're going to send to the
							// AudioService
							Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, Radio165781.this, AudioService.class);
							// This play intent is wrapped in a PendingIntent and handed to the
							// cache service, so playback of this index starts once the download
							// finishes. The playlist id, manager prefix, title and a pending load
							// intent for the saved playlist file go with it.
							playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);

							if (playlist != null)
								playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio165781_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);

							// Add the loader intent
							Intent intent = Radio165781_PlaylistManager.createLoadIntent(
									Radio165781.this, "Radio165781_playlist.json");
							PendingIntent loadIntent = PendingIntent
									.getService(Radio165781.this,
											RequestCodes.next(), intent, 0);
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", loadIntent);

							// Now create a PendingIntent out of the whole thing
							PendingIntent pi = PendingIntent.getService(Radio165781.this, requestCode, playIntent, 0);
							if (pi != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the AUTOPLAY extras starts the service.
								if (audioCacheService != null)
								{
									audioCacheService.download(item.uri, false, true, pi);
								} else
								{
									i = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									i.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
									i.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY",
											true);
									i.putExtra(
											"com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT",
											pi);
									startService(i);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else
							{
								Toast toast = Toast.makeText(Radio165781.this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
					break;

				case 12:
					// Download the track
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null && item.isDownloadable()
								&& !item.type.isLiveStream())
						{
							// Plain download without auto-play: a DOWNLOAD intent when the cache
							// service is not bound, otherwise a queued download on the bound
							// service.
							if (audioCacheService == null)
							{
								i = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								i.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
								i.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
								startService(i);
							} else
								audioCacheService.queueDownload(item.uri);
						}
					}
					break;

				case 13:
					// Cancel the download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(index);

						// Cancelling is only possible through a bound cache service; without one
						// this case does nothing.
						if (item != null)
							audioCacheService.cancelDownload(item.uri);
					}
					break;

				case 14:
				case 15:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause and stop apply only when the chosen row is the service's current track
					// of this same playlist; auto-play is switched off first.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						i = new Intent(audioService.getPauseAction(),
								null, Radio165781.this, audioService.getClass());
						startService(i);
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						i = new Intent(audioService.getStopAction(),
								null, Radio165781.this, audioService.getClass());
						startService(i);
					}
					break;

				case 18:
					// Clear the cached track
					if (audioService != null && playlist != null)
					{
						boolean cleared = false;

						// Clearing the current track stops playback before its saved progress is
						// reset to 0; for any other track only the progress is reset, and that
						// needs the cache service.
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(index), 0);
							cleared = true;
						} else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							cleared = true;
						}

						// The list is redrawn only when a reset actually happened.
						if (cleared)
						{
							// Update the list
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					// Delete the cached track
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							if (audioCacheService == null)
							{
								i = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								i.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", item.uri);
								startService(i);
							} else
								audioCacheService.deleteCached(item.uri);
						}
					}
					break;

				// Unknown groups go to the base class; every handled group falls through to return
				// true even if no action was possible.
				default:
					return super.onContextItemSelected(menuItem);
				}
			} else if (playlist != null)
			{
				// Show the track info
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					// Showing dialog 3 is what starts the fetch, because onPrepareDialog(3) reads
					// pendingItem.
					pendingItem = item;
					showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: views and the recycler must exist before refreshList can fill them,
		// and saved flags must be restored before deciding whether to load, expand or build the
		// playlist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio165781_activity_title);

		// Inflate the radio controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout's root keeping its own id.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				// Something went wrong, hide the area
				viewStub.setVisibility(View.GONE);
		}

		// Find the control buttons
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

		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

		// Restore saved state
		boolean gettingTrackInfo;

		// A saved pendingItem means a details fetch was running, so gettingTrackInfo is raised; it
		// and showingTrackInfo decide the maximum playlist age used below.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else
			gettingTrackInfo = false;

		Intent i = getIntent();
		boolean fromNoti = false;

		if (i != null)
		{
			// The auto-play extras are honoured only on a fresh creation, never after recreation
			// from saved state.
			autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNoti = i.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNoti);

		// Is the playlist loading?
		if (!Radio165781_PlaylistManager.isLoading(this))
		{
			// See if we can expand a new playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio165781_track_types, R.array.Radio165781_track_files);

			// An expandable playlist is requested from the manager and arrives later through
			// PlaylistManagerReceiver; a fixed playlist is built here from the resource arrays and
			// shown immediately.
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Accept a saved playlist up to one day old, unless track
				// info is involved
				long maxAge = 24 * 60 * 60 * 1000; // One day
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else
			{
				// Build the playlist from the resources
				Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);

				ex.name = "Radio165781/radio_playlist_61";
				Playlist.PlaylistExpander tracks = ex.addTracks(this, R.array.Radio165781_track_files, R.array.Radio165781_track_titles, R.array.Radio165781_track_descriptions, R.array.Radio165781_track_types);

				tracks.source = PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();

				// No service handover happens here; onServiceConnected does that once the service
				// binds.
				playlist = tracks.build();
				refreshList();
			}
		} else
		{
			// It's still loading
			if (savedInstanceState == null)
			{
				// While the manager is still loading, the flags are worked out only on a fresh
				// start, since after recreation they were restored above.
				refreshNeeded = Playlist.isExpandable(this, R.array.Radio165781_track_types, R.array.Radio165781_track_files);

				playlistExpandable = refreshNeeded;
			}
			// The spinner may be requested before the menu exists, in which case
			// startRefreshAnimation defers it through refreshPending.
			if (Radio165781_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Allow media controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Dialog 2 shows track details and dialog 3 is the wait indicator during a fetch; both are
		// managed dialogs, so onPrepareDialog runs each time they are shown.
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing dialog 2 in either way clears showingTrackInfo so it is not
							// shown again after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			// Progress dialog shown while we try to get track info
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;

			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the wait aborts the fetch, forgets the item and discards the
					// dialog, so the next request starts from scratch; with no task running, the
					// cancel does nothing.
					if (loadTask != null)
					{
						loadTask.cancel(true);
						loadTask = null;
						pendingItem = null;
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is kept and pinned to the toolbar when showShareAction is set, and
		// removed otherwise.
		if (showShareAction)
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
		} else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists; once it exists, a deferred
		// spinner request is honoured.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshAnimation();
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Ask the parent class to add the items it wants to the menu
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancel any pending track info fetch
		if (loadTask != null)
		{
			// Cancels a running details fetch so its result is not delivered to a destroyed
			// activity.
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		// Don't leak the service
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		// This screen has no current-track jump, so the item always answers with the
		// no_current_track toast.
		case R.id.goto_current_track:
			Toast toast = Toast.makeText(Radio165781.this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding so refreshList can scroll back to it
			// once the new playlist arrives.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.repeat_mode_off:
		case R.id.repeat_mode_all:
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				RepeatMode repeatMode = RepeatMode.OFF;

				switch (item.getItemId())
				{
				case R.id.repeat_mode_off:
					repeatMode = RepeatMode.OFF;
					break;

				case R.id.repeat_mode_all:
					repeatMode = RepeatMode.ALL_TRACKS;
					break;

				case R.id.repeat_mode_single:
					repeatMode = RepeatMode.ONE_TRACK;
					break;
				}

				// Choosing from the menu shows no toast, unlike the repeat button.
				setRepeatMode(repeatMode, null);

				handled = true;
			} else
				handled = false;
			break;

		case R.id.share:
		{
			String text = "";

			// The service's now-playing text is preferred whenever it has a track, whether or not
			// that track belongs to this playlist; the no_track placeholder is ignored and a
			// remote item's URI is appended.
			if (audioService != null && audioService.hasTrack())
			{
				String header = audioService.getNowPlayingText();
				if (header != null && header.length() > 0
						&& !header.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, header);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1)
			{
				// Use our own information
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			// With nothing else known, the share text names the current station.
			if (text.length() == 0)
				text = getString(R.string.listening_to,
						StationNames.getName(this, stationIndex));

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(i);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			// handled stays false, so the base class also gets the shuffle item after the mode is
			// set.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(),
						null, Radio165781.this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list position and playlist state every time the screen leaves the foreground.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For dialog 2 each optional field controls three views together (heading, divider line,
		// text): all shown when the field has text, all gone when it is null or empty. The title
		// row always shows, with a placeholder when there is no title.
		if (id == 2)
		{
			if (this.showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null)
					{
						String text;
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0)
							text = trackInfoTitle;
						else
							text = getString(R.string.track_has_no_title);
						textView.setText(text);
					}

					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView
							.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView
							.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							// The scroll is posted so scrollTo runs after the view has taken the
							// new description text.
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {

									@Override
									public void run()
									{
										scrollView
												.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3)
		{
			// For dialog 3 this starts the fetch: live streams go to ShoutcastInfoTask, asset
			// tracks to AssetInfoTask and other tracks to StreamInfoTask. Each result is delivered
			// through showTrackInfo or a handler post, which removes dialog 3 and shows dialog 2.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream that gave no metadata last time skips the network and shows empty
					// metadata at once.
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

							@Override
							public void onTrackInfo(
									TrackMetadata metadata)
							{
								loadTask = null;
								showTrackInfo(item, metadata);
							}
						};
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
						loadTask = streamTask;
						streamTask.execute(new String[]
						{ item.uri });
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				// item is a track
				pendingItem = item;
				TrackInfoListener listener = new TrackInfoListener() {

					@Override
					public void onTrackInfo(
							final TrackInfo metadata)
					{
						loadTask = null;
						pendingItem = null;

						if (handler != null)
							handler.post(new Runnable() {

								@Override
								public void run()
								{
									removeDialog(3);

									// The metadata title wins only when it is non-empty; album,
									// artist and year become "" only when there is no metadata at
									// all, and otherwise take the metadata's values as they are.
									trackInfoTitle = metadata != null && metadata.title != null
											&& metadata.title.length() > 0 ? metadata.title : item.title;
									trackInfoAlbum = metadata != null ? metadata.album : "";
									trackInfoArtist = metadata != null ? metadata.artist : "";
									trackInfoYear = metadata != null ? metadata.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(2);
								}
							});
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					loadTask = assetTask;
					try
					{
						// Read the metadata from the asset
						String name = item.uri;
						// Example: folder "f" and URI "x.mp3" open the asset "f/x.mp3"; a null or
						// empty folder opens "x.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;

						assetTask.execute(new AssetFileDescriptor[]
						{ getAssets().openFd(path) });
						return;
					} catch (IOException e)
					{
						// A missing asset ends the fetch at once: the wait dialog is removed and a
						// toast names the track.
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;

						if (handler != null)
							handler.post(new Runnable() {

								@Override
								public void run()
								{
									removeDialog(3);

									Toast t = Toast.makeText(
											Radio165781.this,
											getString(
													R.string.unable_to_open_music_file,
													item.title),
											Toast.LENGTH_LONG);
									t.show();
								}
							});
						return;
					}
				}

				StreamInfoTask trackTask = new StreamInfoTask(listener);
				loadTask = trackTask;
				trackTask.execute(new String[]
				{ item.uri });
				return;
			}

			// There is no item to get info for
			if (handler != null)
				handler.post(new Runnable() {

					@Override
					public void run()
					{
						// Reached when dialog 3 is shown with no pendingItem, such as when the
						// activity is recreated after the fetch ended.
						removeDialog(3);

						Toast t = Toast
								.makeText(
										Radio165781.this,
										R.string.unable_to_get_track_info_service_null,
										Toast.LENGTH_LONG);
						t.show();
					}
				});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from requestSavePermission; an empty grantResults array means
		// the prompt was dismissed, and then nothing is set.
		switch (requestCode)
		{
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared on every result, including codes handled by the base
		// class.
		pendingPermissionRequest = -1;
		pendingPermissionAction = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: a manager status of EXPANDED triggers
		// a new expansion, and SAVED reloads the file if it is at most a day old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio165781_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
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
		// Remember that a configuration change is in progress
		configChanging = true;

		// Nothing of this activity's own is retained; only the flag above is set.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// These keys must match those read in onCreate, including "LastBad7Html" as spelled.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The dialog's scroll offset is read only while dialog 2 is showing; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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
		savedInstanceState
				.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState
				.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		// Binds the service, registers the receivers and refreshes the now-playing display; that
		// refresh does nothing until the service is bound, and onServiceConnected repeats it.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			// The START intent carries player type 3; BIND_AUTO_CREATE creates the service if it
			// is not running.
			serviceBinding = true;
			Intent i = new Intent("com.gardario.Music70s.radio.audio.action.START",
									null, Radio165781.this, AudioService.class);
			i.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Register to receive broadcasts from the music service
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and onStop nulls it after
			// unregistering, so repeated starts never register twice. All three go through
			// LocalBroadcastManager and hear only this app's broadcasts.
			IntentFilter intentFilter = new IntentFilter(
					"com.gardario.Music70s.radio.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register to receive broadcasts from the ringtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter f = new IntentFilter(
					"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");

			f.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");

			f.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, f);
		}

		// Register to receive broadcasts from the playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter f = new IntentFilter(
					"com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.PLAYLIST_LOADED");

			f.addAction("com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.gardario.Music70s.radio.Radio165781.PlaylistManager.broadcast.ERROR");

			f.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, f);
		}

		// Update the display of the current track, if any
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable)
		{
			// An expandable playlist is saved on stop unless the manager is already saving one.
			if (!Radio165781_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		// Clean up threads
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind and stop receiving broadcasts
		if (serviceBound || serviceBinding)
		{
			// Unbinding is also done while binding is still pending, since bindService was already
			// called.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		stopTimeBlink();

		// The progress updater may be posted on either view, so it is removed from both.
		if (timeText != null)
			timeText.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		// Clean up miscellaneous stuff
		titleText = null;
		// Together with titleText, forces later lookups; a null titleText also makes
		// updateNowPlaying set the title again.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int monochrome)
	{
		// -1 means no swatch was found; the controls bar then keeps its colour while the text
		// colour is still applied.
		if (swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout actionBar = (LinearLayout) findViewById(R.id.music_controls);
			if (actionBar != null)
				actionBar.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(monochrome);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** Handles actions from AudioService */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only broadcasts about this playlist are handled; the rest are ignored.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				// We aren't playing this playlist, so any broadcast from the
				// music service is not relevant to this activity
				return;

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be a PlaybackState name for the switch below.
				String stateString = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

				switch (PlaybackState.valueOf(stateString))
				{
				// Preparing shows the pause button, the service's text and a zeroed position;
				// Stopped resets progress and blanks the title unless it is the no_track
				// placeholder; Playing refreshes the display; Paused starts the blink.
				case Preparing:
					if (audioService != null)
						setTitleText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTitleText("");
					break;

				case Playing:
					showsTrackChanges();
					showsProgress();
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;

				default:
					break;
				}

				// After any state change the rows are redrawn so each reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position arrives in milliseconds and is used for both the seek bar and
					// the time text.
					int progress = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(getTimeDisplay(progress));
				} else
				{
					showsProgress();
					int progress = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(getTimeDisplay(progress));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlayingText();
				String nowPlaying = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder; while stopped, other text is
				// blanked unless the title already shows the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					// Clear the text while stopped
					nowPlaying = "";

				setTitleText(nowPlaying);
			} else if (!"com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the title; a missing message leaves it
				// unchanged.
				String message = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTitleText(message);
				}
			}
		}
	}

	/** Handles actions from SetRingtoneService */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			usesAudioCache();
		}
	}

	/** Brings the cache states of the playlist items up to date */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground and onPostExecute read everything
		 * through it.
		 */
		Radio165781 radio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reconciles the cache records of the playlist's items with the files on disk and the
			// service's state, and returns whether any record changed so onPostExecute can redraw.
			// The loops check isCancelled on each item to stop early.
			Playlist playlist = radio.playlist;
			boolean needRefresh = false;

			if (playlist != null && radio.audioCacheService != null)
			{
				// Both NetworkState results gate the checks below: the first must hold for a
				// cached file to count as present, the second for queued items to start
				// downloading.
				boolean storageReady = NetworkState.isWifi();
				boolean connected = NetworkState.isDownloadAllowed();

				if (radio.audioService != null)
				{
					boolean thisPlaylist = radio.playlist
							.isSameAs(radio.audioService.getPlaylist());
					// When the service is on another playlist, an empty item is used, so no row
					// counts as playing now.
					AudioItem playItem = thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					needRefresh = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);

						if (item != null)
						{
							String fileName = item.uri;
							boolean playingNow = item.isSameAs(playItem);

							if (radio.audioCacheService.isRegistered(fileName))
							{
								CacheItem cacheItem = radio.audioCacheService
										.getItem(fileName);

								// A flagged record whose file cannot be confirmed is unflagged; an
								// unflagged DOWNLOADED record is flagged if its file exists and
								// reset to NONE otherwise.
								if (cacheItem.flagged)
								{
									// The file is gone, unflag it
									if (!(storageReady && radio.isCachedFileAvailable(cacheItem.fileName)))
									{
										radio.audioCacheService
												.setFlagged(fileName,
														false);
										needRefresh = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName))
										radio.audioCacheService
												.setFlagged(fileName, true);
									else
										radio.audioCacheService.setStatus(
												fileName, CacheState.NONE);
									needRefresh = true;
								}
								CacheState itemState = cacheItem.state;

								// Queued items start downloading only when the second check allows
								// it, and only if they are downloadable and not live streams. Rows
								// still marked PLAYING or STREAMING that are not the service's
								// current track are set to STOPPED.
								if (connected
										&& itemState == CacheState.QUEUED)
								{
									if (item.isDownloadable()
											&& !item.type.isLiveStream())
										radio.audioCacheService.queueDownload(item.uri);
								} else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
										&& (!thisPlaylist || !playingNow))
								{
									radio.audioCacheService
											.setStatus(fileName,
													CacheState.STOPPED);
									needRefresh = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; when the service is neither playing nor paused the item is
							// skipped and its record is left alone.
							if (thisPlaylist && playingNow)
							{
								CacheState state;
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
										state = CacheState.STREAMING;
									else
										state = CacheState.PLAYING;
								} else
								{
									if (!radio.audioService.isPaused())
										continue;
									state = CacheState.PAUSED;
								}
								radio.audioCacheService.setStatus(
										fileName, state);
								needRefresh = true;
							}
						}
					}
				} else
				{
					// No music service, so do a little bit less checking
					int count = radio.playlist.size();
					// Without the service only the flag and file checks run, since there is no
					// playing state to mirror.
					needRefresh = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);

						if (item != null)
						{
							String fileName = item.uri;
							if (radio.audioCacheService.isRegistered(fileName))
							{
								CacheItem cacheItem = radio.audioCacheService
										.getItem(fileName);
								if (cacheItem.flagged)
								{
									if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName))
										continue;
									radio.audioCacheService
											.setFlagged(fileName,
													false);
								} else
								{
									if (cacheItem.state != CacheState.DOWNLOADED)
										continue;
									if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName))
										radio.audioCacheService
												.setFlagged(fileName, true);
									else
										radio.audioCacheService.setStatus(
												fileName, CacheState.NONE);
								}
								needRefresh = true;
							}
						}
					}
				}
			} else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}

			return needRefresh;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean) result;

			// Nothing is redrawn after a cancel or when no record changed.
			if (!isCancelled() && needRefresh && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void applyToolbarTheme(int selectedTextColor)
	{
		// -1 means take the text colour from the toolbar theme's primary colour; any other value
		// is used as it is. The accent colour is then derived from the theme and that text colour,
		// and the text colour tints the play, pause and stop icons and colours the title and time.
		if (selectedTextColor == -1)
		{
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				int monochrome = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));

				toolbarTextColor = monochrome;
			}
		} else
			toolbarTextColor = selectedTextColor;
		toolbarAccentColor = toolbarTextColor;

		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			int accented = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
					toolbarTextColor);

			toolbarAccentColor = accented;
		}

		ImageView textView = (ImageView) findViewById(R.id.play);
		if (textView != null)
			textView.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		textView = (ImageView) findViewById(R.id.pause);
		if (textView != null)
			textView.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarTextColor);
		trackTitle = (TextView) findViewById(R.id.time_current);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarTextColor);
		ImageView imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
	}

	private boolean canWriteSettings()
	{
		boolean ret;

		// Before Android 6.0 there is no WRITE_SETTINGS gate, so this is true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			ret = Settings.System.canWrite(this);
		else
			ret = true;

		return ret;
	}

	private boolean isPhoneCapable()
	{
		boolean ret;

		// Can't set ringtone on a tablet
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules the
		// device out.
		ret = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return ret;
	}

	private static boolean isExternalStorageMounted()
	{
		boolean ret = false;

		ret = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		return ret;
	}

	private void setTitleText(String text)
	{
		// Stored even when the view cannot be found yet, so onSaveInstanceState can save the text.
		statusText = text;

		if (titleText == null)
			titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setText(text);
	}

	private String getSoundTypeName(int soundType)
	{
		int res;

		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;

		default:
			// Only the three RingtoneManager types used in this file are valid; any other value
			// throws.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(res);
	}

	private void savePlaylist()
	{
		// Request a save
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio165781.PlaylistManager.action.SAVE", null, this, Radio165781_PlaylistManager.class);

		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165781_playlist.json");
		// The playlist is passed to the manager through its shared static slot, not as an extra,
		// so it must be set before the service starts.
		Radio165781_PlaylistManager.setSharedPlaylist(playlist);

		startService(intent);
	}

	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private void setAsSound(int index, int soundType)
	{
		// We can't work with SD cards unless externalStorage is mounted
		if (!isExternalStorageMounted())
		{
			// Needs mounted external storage, a valid index, a non-live item, and a phone-capable
			// device for ringtones; each failure shows its own toast. Otherwise SetRingtoneService
			// gets the item, the playlist folder and the sound type.
			String typeName = getSoundTypeName(soundType);

			Toast toast = Toast
					.makeText(
							this,
							getString(
									R.string.unable_to_set_no_external_storage,
									typeName), Toast.LENGTH_LONG);
			toast.show();
		} else if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

			if (item != null)
			{
				// Stream or track?
				if (item.type
						.isLiveStream())
				{
					// Unable to set a sound from a live stream
					String typeName = getSoundTypeName(soundType);

					Toast toast = Toast
							.makeText(
									this,
									getString(
											R.string.unable_to_set_live_stream,
											typeName), Toast.LENGTH_LONG);
					toast.show();
				}
				// Can't make phone calls on a tablet
				else if (!isPhoneCapable()
						&& soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast toast = Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG);
					toast.show();
				} else
				{
					// Start the service and set the sound
					Intent i = new Intent(this, SetRingtoneService.class);

					i.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(i);
				}
			} else
			{
				Toast toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else
		{
			Toast toast = Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTimeText(String s)
	{
		if (timeText == null)
		{
			// Looked up lazily, because this can run before or after onStop has cleared the views.
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null)
			timeText.setText(s);
	}

	// ---------------------------------------------------------------------------
	// Code to play the specified track
	// ---------------------------------------------------------------------------
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The index is set on our playlist first, so the service receives it with the right
			// current track.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; without an adapter, or before the service is bound,
		// nothing plays.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-play is turned off because the user picked this track explicitly.
			audioService.setAutoPlay(false);

			// Start the service with the track index
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
					index);

			startService(i);

			// Clearing titleText makes updateNowPlaying write the new track's title; if the
			// service is not bound yet, binding starts and onServiceConnected refreshes the
			// display instead.
			titleText = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(i, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else
				updateNowPlaying();
		}
	}

	/** Returns a small representation of a time in milliseconds. */
	private static String getTimeDisplay(int milliseconds)
	{
		// Input is in milliseconds, as reported by the service and the POSITION_CHANGED broadcast.
		return TimeFormatter.format(milliseconds);
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as its listeners; later calls swap
		// in the new playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(Radio165781.this,
					Radio165781.this, Radio165781.this, playlist, R.layout.audio_list_row_radio165781));
		else
		{
			// Give the adapter the new Playlist
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// Same auto-play rule as onServiceConnected: play only if the service is stopped, or
			// paused on another playlist. autoPlayPending is cleared even when nothing plays, and
			// left as it is when the service or playlist is missing.
			if (autoPlayTrack >= 0)
			{
				boolean thisPlaylist = playlist
						.isSameAs(audioService
								.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !thisPlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else
			{
				if (!autoPlayPending)
					return;
				boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !thisPlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Mode 0 is MODE_PRIVATE; the shuffle and repeat choices live in this named preferences
		// file.
		return this.getSharedPreferences("com.gardario.Music70s.radio.AudioActivity",
				0);
	}

	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode ret = null;

		SharedPreferences prefs = getPrefs();
		String mode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored name must be a ShuffleMode constant, or valueOf throws.
		if (mode != null)
			ret = ShuffleMode.valueOf(mode);

		// Without a stored mode, falls back to the playlist's mode, then the service's, then
		// SEQUENTIAL.
		if (ret == null)
		{
			if (playlist != null)
				ret = playlist.shuffleMode;
			else if (audioService != null)
				ret = audioService.getShuffleMode();
			else
				ret = ShuffleMode.SEQUENTIAL;
		}

		return ret;
	}

	private void restoreScrollPosition()
	{
		// Reads the row saved by savePlaybackState from this activity's own preferences; 0 if none
		// was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Restore the start position
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			// With no row fully visible, row 0 is stored.
			if (listIndex == RecyclerView.NO_POSITION)
				// nothing visible yet, row 0
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				// Save the start position
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Save the player and playlist states
					if (playlist != null)
					{
						// The playback state and current index are stored beside the list
						// position; commit writes synchronously before returning.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a click on a row that is being removed, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void setShuffleMode(ShuffleMode newMode, String s)
	{
		if (playlist != null)
			playlist.shuffleMode = newMode;

		// Update the service's playlist
		Playlist nextPlaylist = audioService != null ? audioService.getPlaylist()
				: null;

		// The service's playlist may be the same object as ours; setting both covers the case
		// where they differ.
		if (nextPlaylist != null)
			nextPlaylist.shuffleMode = newMode;

		// Persist it
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Persisted so getPlaylistMode returns it on the next launch and for new
				// expansions.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (s != null && s.length() > 0)
			showToast(s);
	}

	private void setRepeatMode(RepeatMode newMode, String s)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);

		if (playlist != null)
			playlist.repeatMode = newMode;

		// Persist it
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// The repeat mode is stored under REPEAT_MODE.
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (s != null && s.length() > 0)
			showToast(s);
	}

	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.gardario.Music70s.radio.Radio165781.PlaylistManager.action.LOAD", null, this, Radio165781_PlaylistManager.class);

		loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165781_playlist.json");
		// The manager rejects a saved file older than maxAge and then broadcasts
		// PLAYLIST_NOT_LOADED, which leads to a new expansion.
		loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// OK, send the intent
		startService(loadIntent);
	}

	private void expandPlaylist()
	{
		// Request an expand
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio165781.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165781_PlaylistManager.class);

		// Configure the expander
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Radio165781/radio_playlist_61";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getPlaylistMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		// The built playlist carries name, source, modes and owner; the track resource arrays
		// travel as extras for the manager to expand, and the result is saved afterwards.
		Radio165781_PlaylistManager.setSharedPlaylist(playlistExpander.build());

		// Pass the info over to our intent
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165781_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165781_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165781_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165781_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio165781_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	// Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo() { }
	void refreshTrackInfoViews() { }
	void prepareTrackInfoDialog() { }

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clears the fetch state immediately, while the dialog swap is posted to the handler's
		// thread.
		pendingItem = null;
		loadTask = null;

		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// A live stream that gave no metadata is remembered, so the next details
					// request for the same URI skips the network.
					if (item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()))
						lastBadHtml = item.uri;
				}
			});
	}

	/** Sets up the variables onPrepareDialog() needs */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;

		// The empty marker is compared by reference, just like null.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String br = System.getProperty("line.separator");

			// With a song title, the shown title is the item title, a blank line and then the song
			// title.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + br
					+ br + metadata.getSongTitle() : item.title;

			// Lines for status (online when status is non-zero), current and unique listeners,
			// peak, maximum and bitrate, joined with the platform line separator.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ br
					+ getString(
							R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners))
					+ br
					+ getString(
							R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))
					+ br
					+ getString(
							R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))
					+ br
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate));
		} else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Streams have no artist, album or year, so those rows are hidden in dialog 2.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String badHtml)
	{
		// Null is never new; any other URI is new unless it equals the one remembered in
		// lastBadHtml.
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	private void startRefreshAnimation()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else
			refreshPending = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created once and reused; only its text changes.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean autoShow)
	{
		// Pause replaces play only when asked to and when the service is playing this playlist;
		// otherwise play shows.
		boolean wantBoth = autoShow && isPlayingThisPlaylist();

		if (this.playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (wantBoth)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (this.pauseButton != null)
		{
			if (wantBoth)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateNowPlaying()
	{
		// Acts only for this playlist. The title is set only when titleText is null, and the
		// progress updater is started only while playing, so paused or stopped players show a
		// fixed time.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// Track title
				if (titleText == null)
					setTitleText(audioService.getNowPlayingText());

				// Track progress
				int position = audioService.getPosition();

				if (position != -1)
					setTimeText(getTimeDisplay(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
				{
					if (timeText != null)
						timeText.postDelayed(progressUpdater, 1000);
				}
			} else
				setTimeText("0:00");

			// Buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
