/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives a bound AudioService by sending it start intents and reacting to its local broadcasts.
 * The playlist is built directly from resource arrays or, when the tracks need expanding, comes
 * from Radio77117_PlaylistManager, which loads, expands and saves a JSON file and reports back to
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Ringtone-type context actions pass
 * through a write-settings check and a storage permission check, and the pending request is held
 * in pendingRequestType and pendingRequestValue until they finish. Track info is fetched by an
 * async task behind a progress dialog, then shown in a second dialog that onPrepareDialog fills
 * from the trackInfo fields.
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
 * Listens for clicks on the control buttons and, through PlaylistAdapter, for row clicks and row
 * context menus; each of these paths ends in playTrack, a start intent to AudioService or a change
 * to the local playlist.
 */
public class Radio77117 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 until onCreate sets it from StationNames.getDefaultIndex.
	 */
	int stationId = -1;

	private static boolean enabled = true;
	/**
	 * Shared by all instances of the screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

	/**
	 * Set when the playback service connects and nulled only in onDestroy, so it can still be
	 * non-null after onStop has unbound and cleared serviceBound.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;

	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Request that is finished once the needed permission has been granted
	private int pendingRequestType = -1;
	/**
	 * Type 1, 2 or 3 selects ringtone, notification or alarm, and is also the request code given
	 * to requestPermissions so that onRequestPermissionsResult can switch on it. The value is the
	 * playlist index of the chosen track. Both fields are -1 while no request is waiting.
	 */
	private int pendingRequestValue = -1;

	/**
	 * True when the track arrays need expanding by the playlist manager; it turns on the refresh
	 * menu item, JSON load and save, and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it is cleared once an
	 * autoplay attempt has been made, so later reconnects do not start playback again.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * Request code for the system write-settings screen. It differs from the storage request codes
	 * 1 to 3, so onActivityResult can tell the two flows apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Sound types passed to SetRingtoneService
	private static final int TYPE_RINGTONE = 1;
	/**
	 * These values are not the request types: request type 3 maps to TYPE_ALARM, which is 4, so
	 * passing a request type where a sound type is expected reaches the throwing default in
	 * getSoundTypeName.
	 */
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	// Context menu groups
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * Each context entry's item id holds the playlist index, so onContextItemSelected reads the
	 * track from getItemId and the action from getGroupId. onCreateItemContextMenu adds only
	 * groups 1 to 4 and 6 itself.
	 */
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD_SINGLE = 12;
	private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD_SINGLE = 13;
	private static final int MENU_GROUP_PLAY_SINGLE = 14;
	private static final int MENU_GROUP_PLAY_SINGLE_2 = 15;
	private static final int MENU_GROUP_PAUSE_SINGLE = 16;
	private static final int MENU_GROUP_STOP_SINGLE = 17;
	private static final int MENU_GROUP_RESET_SINGLE = 18;
	private static final int MENU_GROUP_CACHE_DELETE_SINGLE = 19;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, and also null when the refresh item was removed because
	 * needRefresh is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; it is true for an expandable playlist and
	 * survives rotation as NeedRefreshAction.
	 */
	private boolean needRefresh;

	private CacheSyncTask cacheTask;
	/**
	 * Set before bindService so onStart does not bind twice, and so onStop can unbind a bind that
	 * has been requested but has not connected yet.
	 */
	private boolean bindRequested;

	private Playlist playlist;
	/**
	 * Track index from the launch extra AutoPlayTrack, or -1. refreshList or onServiceConnected
	 * consumes it, whichever first sees both a playlist and a service, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private CacheRequest dialogTask;

	// Controller views
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private  ImageButton playButton;
	private  ImageButton pauseButton;
	private ImageButton stopButton;

	// Services
	private AudioCacheService audioCacheService;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	// Track info dialog
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view; it is saved on rotation and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is open; it is cleared by the dialog's OK button and by its
	 * cancel listener, and it is saved so a rotation reopens the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is saved as GettingTrackInfo, so a progress dialog
	 * restored after rotation can start the fetch again.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose lookup returned no metadata. While it matches, isNewHtml
	 * returns false and the progress dialog shows empty info without starting a network task. It
	 * is saved under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	// Status
	private String statusText;

	// Toolbar
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Background color for the controls bar, taken from the toolbar swatch.
	 */
	private int toolbarColor;

	// Toast
	private Toast toast = null;

	// Dialogs
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	// Context menu options
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// Options menu items visibility
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean timerVisible = false;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, so
	 * runnables posted from task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	// Blinks the time display while audio is paused
	private Blinker progressTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// Applies the current flag and then flips it, so successive ticks alternate
				// visible and invisible; stopBlinking and onStop make the view visible again
				// afterwards.
				currentTimeView.setVisibility(timerVisible ? View.VISIBLE : View.INVISIBLE);
				timerVisible = !timerVisible;
			}
		}
	});

	/**
	 * Ticks once a second while the service plays, copying the position in seconds to the seek bar
	 * and time text. For example, a position of 75 sets progress 75 and the text formatTime(75).
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if( audioService != null)
			{
				// Build a time string and update the timer
				if(seekBar != null)
				{
					int seconds = audioService.getPosition();
					// getPosition returns -1 when no position is known; the text then falls back
					// to 0:00.
					if(seconds != -1)
					{
						seekBar.setProgress(seconds);
						setTimeText(formatTime(seconds));
					}
					else
					{
						seekBar.setProgress(seconds);
						setTimeText("0:00");
					}
					if( audioService.isPlaying() )
					{
						// Reposts itself one second later only while playing, so a pause or stop
						// ends the loop; onStop removes pending posts from both views.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					isProgressEnabled();
					int seconds = audioService.getPosition();
					if(seconds != -1)
					{
						setTimeText(formatTime(seconds));
					}
					else
					{
						setTimeText("0:00");
					}
					if( audioService.isPlaying() )
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if( "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	/**
	 * Receives the playback service once bindService in onStart or playTrack succeeds, syncs the
	 * two playlists and performs any autoplay left over from launch.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			isProgressEnabled();
			updatePlaybackUi();

			// onStop stops the blinker, so a paused track starts blinking again after a reconnect.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Synchronize the active playlist with the one in the service
			if(playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// When the service holds a non-empty playlist, it is adopted only if it is the
				// same list; otherwise the service is left with its own list. An empty or missing
				// service list is replaced by this screen's list.
				if(audioPlaylist != null && audioPlaylist.size() != 0 )
				{
					if(playlist.isSameAs(audioPlaylist))
					{
						// The playlist is running
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					// Update the service with this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();

				// An explicit track from the launch intent wins over autoplay of track 0.
				// autoPlayOnStart is cleared in both branches so a later reconnect does not start
				// playback again. As in refreshList, playback starts only when the service is
				// stopped, or paused on another list.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// For example, a service paused on this same list gives false, so reopening the
				// screen does not restart a paused track, while one paused on another list gives
				// true.
				boolean mayAutoPlay = audioService.isStopped() || ( audioService.isPaused() && !samePlaylist );
				if(autoPlayTrack >= 0)
				{
					if(mayAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if( autoPlayOnStart )
				{
					if(mayAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean audioCacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			audioCacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio77117_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheServiceBound = false;
			dialogTask = null;
			isCacheEnabled();
		}
	};

	private static boolean isMetadataEnabled()
	{
		return false;
	}

	private static boolean isProgressEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	/**
	 * A fixed switch; because it returns false, every setAutoPlay(isCacheEnabled()) call passes
	 * false.
	 */
	private static boolean isCacheEnabled()
	{
		return false;
	}

	private static String formatTime(int seconds)
	{
		return TimeFormatter.format(seconds);
	}

	// Writing system settings needs the user's approval from API 23 on
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having phone service; only a reported phone type of
		// PHONE_TYPE_NONE returns false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// True only when the cache service is connected, the name is non-empty and the resolved
		// file exists; CacheSyncTask uses it to decide whether a downloaded entry is still usable.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside touch goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettings(int requestType, int requestValue)
	{
		// Stored first so onActivityResult can resume the same request after the settings screen
		// returns.
		pendingRequestType = requestType;
		pendingRequestValue = requestValue;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// OK opens the system write-settings screen for this package; the result
						// comes back to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// Declining or dismissing drops the pending request, so a later settings
						// result does nothing.
						pendingRequestType = -1;
						pendingRequestValue = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		});
	}

	private void ensureStoragePermission(int requestType, int requestValue)
	{
		// When the permission is missing, the request is completed later by
		// onRequestPermissionsResult; when it is already held, the sound is set at once and the
		// pending fields are cleared.
		pendingRequestType = requestType;
		pendingRequestValue = requestValue;

		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show the rationale?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an interface to the user to allow them to grant the permission
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The field holds the requestType passed in, so the request code
								// is 1, 2 or 3 and matches the switch in
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio77117.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}
				});
			}
			else
			{
				// Request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			// Request type 1, 2 or 3 becomes ringtone, notification or alarm; any other value sets
			// nothing but still clears the pending fields.
			switch(requestType)
			{
				case 1:
					setAsRingtone(requestValue, TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(requestValue, TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(requestValue, TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingRequestValue = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				// An empty grantResults array, as on an interrupted request, counts as denied and
				// sets nothing.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestValue, TYPE_RINGTONE);
				}
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestValue, TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestValue, TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, granted or not, so a denial ends the request.
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch( requestCode )
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				// resultCode is not used; the write permission is checked again directly, and only
				// when it is now held and a request is still pending does the flow move on to the
				// storage check.
				if(canWriteSettings())
				{
					if(pendingRequestType != -1 && pendingRequestValue != -1)
					{
						ensureStoragePermission(pendingRequestType, pendingRequestValue);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingRequestValue = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setAsRingtone(int position, int soundType)
	{
		// Checks run in this order: external storage mounted, playlist loaded, valid index, not a
		// live stream, then for ringtones only, a phone-capable device. Each failure shows a toast
		// and stops.
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if( item != null )
				{
					if( !item.type.isLiveStream() )
					{
						// Is the device able to receive phone calls?
						if(!hasPhoneService() && soundType == TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						// Set the sound in the service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		int nameId;
		switch(soundType)
		{
			case TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				// Only the three TYPE_ constants are accepted; for example, passing request type 3
				// instead of TYPE_ALARM (4) throws here.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}

	private void setTimeText(String timeText)
	{
		// The view is looked up lazily and cached; if the layout has no time_current view, the
		// text is dropped.
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// Stored before the view lookup, so the text survives even when the title view is missing.
		statusText = trackTitle;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private boolean isNewHtml(String html)
	{
		// False for null or for a repeat of the last failing URI; for example, with lastBadHtml
		// equal to "u", isNewHtml("u") is false and any other URI is true.
		if(html == null || html.equals(lastBadHtml))
		{
			return false;
		}
		return true;
	}

	private void playTrack(int position)
	{
		if(playlist != null)
		{
			// The playlist index is moved even when no service is available, so the list shows the
			// chosen row as current.
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if(adapter != null)
		{
			// The item comes from the adapter at the same position; with no adapter or no item
			// there, nothing is sent to the service.
			audioItem = adapter.getItem(position);
		}

		if(audioItem != null)
		{
			if(audioService != null)
			{
				// Send intent with next track number
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Autoplay is turned off so that only the explicit TRACK_INDEX in the intent
				// chooses the track.
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
				startService(serviceIntent);

				// updatePlaybackUi writes the now-playing title only while trackTitleView is null,
				// so clearing it here makes the next refresh show the new track's title.
				trackTitleView = null;
				// audioService can be non-null while unbound after onStop, so the play intent is
				// also used to bind again; once connected, onServiceConnected updates the UI.
				if(!serviceBound)
				{
					bindRequested = true;
					bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;

		// TrackMetadata.empty() is compared by reference, so the shared empty instance counts as
		// no data, as does null.
		if(metadata != null && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");

			if(metadata.getSongTitle().length() > 0)
			{
				// For example, an item titled "Station" with song "Tune" gives "Station", a blank
				// line, then "Tune".
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// Five lines: online or offline status, current and unique listeners, peak, maximum
			// and bitrate, joined by the platform line separator.
			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blank here, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hooks called by the track-info helpers; the dialog is refilled from the fields in onPrepareDialog
	void clearTrackInfo()
	{
	}
	void refreshTrackInfoViews()
	{
	}
	void prepareTrackInfoDialog()
	{
	}

	void postMetadataLoad(final AudioItem item, final TrackMetadata metadata)
	{
		// Cleared before posting, so onSaveInstanceState no longer saves an item whose fetch has
		// finished.
		pendingTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Closes the progress dialog, fills the fields, resets the scroll and shows
					// the info dialog, all on the UI thread through the handler.
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					// A live stream that yields nothing is remembered, so the next request for the
					// same stream shows empty info without a network task.
					if(item.type.isLiveStream() && (metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if( text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Returns the SharedPreferences that manages settings/user config data
	 */
	private SharedPreferences getPrefs()
	{
		// Holds PLAYLIST_MODE and REPEAT_MODE; the list position is kept separately through
		// getPreferences.
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistModeDefault()
	{
		// A stored preference wins, then the playlist's own mode, then the service's, then
		// SEQUENTIAL. valueOf throws if a stored name is not a ShuffleMode constant.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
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

	private boolean isPlayingThisPlaylist()
	{
		// False when either side is missing; otherwise it asks the playlist whether the service's
		// list is the same playlist.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist audioFilePlaylist = audioService.getPlaylist();
			if(audioFilePlaylist != null)
			{
				Playlist.prepare();
				if(!audioFilePlaylist.matches(playlist))
				{
					if(!audioFilePlaylist.isSameAs(newPlaylist))
					{
						// The service is playing some other list, so it is left untouched and the
						// method returns before setPlaylist.
						return;
					}

					// Keep the track that the service is on
					int index = audioFilePlaylist.getCurrentIndex();
					// The service list's index is kept only if it still points at the service's
					// current item; otherwise the item is searched in the new list by identity,
					// then by URI. For example, service index -1 with current item X found at 2 in
					// the new list selects index 2.
					if(index == -1 || !AudioItem.areSame(audioFilePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so the adapter can show the
				// right state for its current row.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setPlaylistModeDefault(Playlist.ShuffleMode value, String message)
	{
		if(playlist != null)
		{
			// The mode is set on both this screen's list and the service's list, then persisted
			// with a synchronous commit.
			playlist.shuffleMode = value;
		}

		Playlist audioFilePlaylist = null;

		if(audioService != null)
		{
			audioFilePlaylist = audioService.getPlaylist();
		}

		if(audioFilePlaylist != null)
		{
			audioFilePlaylist.shuffleMode = value;
		}

		// Save the preference
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}

		// Menu-driven changes pass null and show no toast; button taps pass a message.
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatModeDefault()
	{
		// Read from the playlist only; with no playlist or no mode set, OFF.
		if(playlist != null && playlist.repeatMode != null)
		{
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.OFF;
	}

	private void setRepeatModeDefault(Playlist.RepeatMode value, String message)
	{
		// Notify running service
		if(audioService != null)
		{
			// The service is told first, so a running track picks up the new mode at once.
			audioService.setRepeatMode(value);
		}

		if(playlist != null)
		{
			playlist.repeatMode = value;
		}

		// Save the preference
		SharedPreferences preferences = getPrefs();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private static String getEventName()
	{
		// Always "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as an adapter's no-position value, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view)
	{
		if( view != null)
		{
			int id = view.getId();
			// A local copy so the branches that use it keep one reference throughout the handler.
			AudioService audioService = this.audioService;
			Intent serviceIntent;
			if(id == R.id.play)
			{
				if( audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback resumes at the playlist's current index, or at 0 when no playlist
					// is loaded.
					serviceIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service plays this list it moves the track; otherwise only the local
				// index moves and the list is redrawn, without starting playback.
				if(isPlayingThisPlaylist())
				{
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if( playlist != null)
					{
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
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if( playlist != null )
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getPlaylistModeDefault();
				// A tap toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
				// the same fallback chain as getPlaylistModeDefault.
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistModeDefault(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistModeDefault(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatModeDefault();
				// Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
				// own toast.
				switch( mode )
				{
					case OFF:
					{
						setRepeatModeDefault(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatModeDefault(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatModeDefault(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate menu from XML resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Sharing is forced onto the action bar with its icon; otherwise the item is removed from
		// the menu.
		if( shareMenuVisible )
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if( needRefresh )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed, for example during onCreate while the
			// manager was expanding, spins now.
			if(progressPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and menu for its own items.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before the list is rebuilt, so refreshList can
				// restore it when the expanded list arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatModeDefault(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatModeDefault(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatModeDefault(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.share:
			{
				String shareText = "";
				// Share text falls back in order: the service's now-playing text plus a remote
				// URI, then the playlist's current item, then the station name.
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as if it were a title.
					if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildListeningText(playlist.getCurrentItem());
				}

				if(shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistModeDefault(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Returning false also lets the base class see the shuffle items.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistModeDefault(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// Anything this switch does not handle goes to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// Called by the system before each show of a managed dialog, including one restored after
		// rotation, so the fields are applied again every time.
		super.onPrepareDialog(id, dialog);

		if(id == TRACK_INFO_DIALOG)
		{
			// trackInfoView is created in onCreateDialog; the dialog is refilled only while
			// showingTrackInfo is set.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(trackInfoTitleText != null)
				{
					trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistHorizontalLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section follows the same rule: a non-empty field shows its heading, divider
				// and text, and an empty one hides all three.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistHorizontalLineView != null)
					{
						artistHorizontalLineView.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistHorizontalLineView != null)
					{
						artistHorizontalLineView.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumHorizontalLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumHorizontalLineView != null)
					{
						albumHorizontalLineView.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumHorizontalLineView != null)
					{
						albumHorizontalLineView.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearHorizontalLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearHorizontalLineView != null)
					{
						yearHorizontalLineView.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearHorizontalLineView != null)
					{
						yearHorizontalLineView.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHorizontalLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastHorizontalLineView != null)
					{
						shoutcastHorizontalLineView.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastHorizontalLineView != null)
					{
						shoutcastHorizontalLineView.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Populate the description or hide it
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHorizontalLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionHorizontalLineView != null)
					{
						descriptionHorizontalLineView.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Set the scroll position of the scroller
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if( scroller != null)
						{
							// Posted so the scroll happens after layout, when the restored
							// trackInfoScrollY can take effect.
							scroller.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionHorizontalLineView != null)
					{
						descriptionHorizontalLineView.setVisibility(View.GONE);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == TRACK_INFO_PROGRESS_DIALOG)
		{
			// For this dialog the work is starting a fetch for pendingItem; each task reports to
			// postMetadataLoad, which closes this dialog and opens the info dialog.
			final AudioItem currentItem = pendingItem;

			if( currentItem != null )
			{
				if(currentItem.type.isLiveStream())
				{
					// Only load stream metadata when the page differs from the last bad one
					if(isNewHtml(currentItem.uri))
					{
						pendingItem = currentItem;
						TrackInfoTask.Listener metadataCallback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackMetadata metadata)
							{
								postMetadataLoad(currentItem, metadata);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(metadataCallback);
						// Kept in pendingTask so cancelling the dialog or onDestroy can cancel the
						// fetch.
						pendingTask = task;
						task.execute(new String[] { currentItem.uri });
						return;
					}

					// A stream known to give nothing goes straight to an empty result, which still
					// shows the info dialog with the title.
					postMetadataLoad(currentItem, TrackMetadata.empty());
					return;
				}

				pendingItem = currentItem;
				TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(TrackMetadata metadata)
					{
						postMetadataLoad(currentItem, metadata);
					}
				};

				// Assets are read through a file descriptor from the app's assets; other
				// non-stream items are fetched by URI with StreamInfoTask.
				if( currentItem.isAsset() )
				{
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					pendingTask = assetTask;
					try
					{
						String assetFile = currentItem.uri;
						// The asset name is built from folder and URI. For example, folder "music"
						// and uri "a.mp3" give "music/a.mp3", while a null or empty folder gives
						// "a.mp3" alone, as does a playlist not loaded yet (a restored dialog).
						String assetPath = (playlist != null) ? playlist.folder : null;
						String assetName = (assetPath != null && !"".equals(assetPath) ? assetPath + "/" + assetFile : assetFile);
						// openFd throws IOException for a missing asset, which leads to the catch
						// block below.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
					}
					catch(IOException e)
					{
						e.printStackTrace();

						// Cleared so a rotation does not retry the failed item; the dialog is
						// removed through a post rather than during this prepare call.
						pendingTask = null;
						pendingItem = null;

						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(TRACK_INFO_PROGRESS_DIALOG);
									Toast.makeText(Radio77117.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}

				StreamInfoTask task = new StreamInfoTask(infoCallback);
				pendingTask = task;
				task.execute(new String[] { currentItem.uri });
				return;
			}

			// No pending item, as after a restore with nothing in progress: the empty progress
			// dialog is removed through a post.
			if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Creates menu items for context menus created in the adapter
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// An invalid index leaves the menu empty.
		if(playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(index);
		if(audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// Track info is added for every real item; the other entries depend on the allowed
			// flags, and ringtone also needs a phone-capable device.
			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if(ringtoneAllowed && hasPhoneService())
		{
			menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if(notificationAllowed)
		{
			menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if(alarmAllowed)
		{
			menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(shareAllowed )
		{
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();

		// Entries without an item id are not rows from this list, so they go to the base class.
		if(id == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch(menuItem.getGroupId())
		{
			case MENU_GROUP_TRACK_INFO:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			}
			case MENU_GROUP_SET_RINGTONE:
			{
				// With write access already granted, the flow goes straight to the storage check;
				// otherwise the write-settings step runs first and resumes the same request from
				// onActivityResult.
				if(ringtoneAllowed)
				{
					if(canWriteSettings())
					{
						ensureStoragePermission(1, id);
					}
					else
					{
						requestWriteSettings(1, id);
					}
				}
				break;
			}
			case MENU_GROUP_SET_NOTIFICATION:
			{
				if(notificationAllowed)
				{
					if(canWriteSettings())
					{
						ensureStoragePermission(2, id);
					}
					else
					{
						requestWriteSettings(2, id);
					}
				}
				break;
			}
			case MENU_GROUP_SET_ALARM:
			{
				if(alarmAllowed)
				{
					if(canWriteSettings())
					{
						ensureStoragePermission(3, id);
					}
					else
					{
						requestWriteSettings(3, id);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE:
			{
				if( shareAllowed)
				{
					Intent intent = null;
					String shareText = "";

					if( playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							shareText = buildListeningText(audioItem);

							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

					if( intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}

			case MENU_GROUP_PLAY_AND_DOWNLOAD:
			{
				if(playlist != null)
				{
					AudioItem songToPlay = playlist.getItem(id);
					if(songToPlay != null && songToPlay.isDownloadable() && !songToPlay.type.isLiveStream())
					{
						// A fresh request code per call keeps each track's PendingIntent separate;
						// with flags 0 and a reused code, the system returns the earlier matching
						// PendingIntent, which keeps the earlier track's extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = songToPlay.title;

						// Intent that starts playback once the download allows it
						Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null)
						{
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77117_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
						}
						// A second pending intent that reloads Radio77117_playlist.json travels
						// with the play intent and has its own request code.
						Intent loadIntent = Radio77117_PlaylistManager.createLoadIntent(this, "Radio77117_playlist.json");
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// The bound cache service is called directly; without it, the cache
							// service is started with a DOWNLOAD intent carrying the same autoplay
							// pending intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(songToPlay.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", songToPlay.uri);
								serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(serviceIntent);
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

			// Cache single
			case MENU_GROUP_CACHE_DOWNLOAD_SINGLE:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false
						// starts it; otherwise the URI is queued directly.
						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						else
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case MENU_GROUP_CACHE_CANCEL_DOWNLOAD_SINGLE:
			{
				if(playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(id);
					if(item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}

			// Play single
			case MENU_GROUP_PLAY_SINGLE:
			case MENU_GROUP_PLAY_SINGLE_2:
			{
				playTrack(id);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_PAUSE_SINGLE:
			{
				// Pause and stop act only when the row is the current item of the list the service
				// is playing.
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_STOP_SINGLE:
			{
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_RESET_SINGLE:
			{
				boolean refresh = false;

				if(audioService != null && playlist != null)
				{
					// Resetting the track the service is on stops playback before its saved
					// progress is set to 0; any other row only has its progress reset, and that
					// needs the cache service.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						// The user is resetting the current item in the audio service's playlist
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}

						refresh = true;
					}
					else
					{
						if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(id), 0);
							refresh = true;
						}
					}

					// Refresh to display the reset time
					if(refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_CACHE_DELETE_SINGLE:
			{
				if(playlist != null )
				{
					AudioItem audioItem = playlist.getItem(id);
					if(audioItem != null)
					{
						// Same split as downloads: a DELETE intent when the cache service is not
						// bound, a direct call when it is.
						if( audioCacheService == null)
						{
							Intent serviceIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
						else
						{
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		// Every group handled above reports the item as consumed.
		return true;
	}

	/**
	 * Artist, album and year go in parentheses in that order, skipping empty ones, e.g. "Song
	 * (Band, 1975)". A URL item appends its URI after a space. Without a title, the URI alone is
	 * used. A non-empty result passes through the listening_to format; an empty one is returned
	 * as is.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String result = "";

		if(audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean artistSet = (artist != null && artist.length() > 0);
			boolean albumSet = (album != null && album.length() > 0);
			boolean yearSet = (year != null && year.length() > 0);

			result = audioItem.title;
			if(artistSet || albumSet || yearSet)
			{
				result += " (";
				// Commas go only between parts that are present; for example, artist "Band" and
				// year "1975" without an album give "Band, 1975".
				if(artistSet)
				{
					result += artist;
					if(albumSet)
					{
						result += ", " + album;
					}
					if(yearSet)
					{
						result += ", " + year;
					}
				}
				else if(albumSet)
				{
					result += album;
					if(yearSet)
					{
						result += ", " + year;
					}
				}
				else if(yearSet)
				{
					result += year;
				}
				result += ")";
			}

			if(audioItem.isRemote())
			{
				// The URI follows after a space; for example, "Song (Band) " then the item's URI.
				if(result.length() > 0)
				{
					result += " ";
				}
				result += audioItem.uri;
			}
		}
		else
		{
			// Fall back to the item's address
			if(audioItem != null)
			{
				String playlistUrl = audioItem.uri;
				if(playlistUrl != null)
				{
					if(playlistUrl.length() > 0)
					{
						result = audioItem.uri;
					}
				}
			}
		}

		// An empty result is returned unformatted, so callers can test its length and pick a
		// fallback.
		if(result.length() == 0)
		{
			return result;
		}
		return getString(R.string.listening_to, result);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio77117_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker, passing this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created before anything else because onStart registers receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77117_activity_title);

		// Add playback controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated root with the id its own layout gives it,
			// instead of taking one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			if(controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Add playback button listeners
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if( stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Setup the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that changes to the adapter's contents do not change
		// the view's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationId keeps the share fallback text tied to a station name.
		if(stationId == -1)
		{
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean savedInstanceExists = savedInstanceState != null;
		boolean trackInfoPending = false;

		// Restore data
		if(savedInstanceExists)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open info dialog or a pending fetch both count as track info in progress, which
			// changes the file age passed to the playlist load below.
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		boolean fromNotification = false;

		if(startIntent != null)
		{
			// Read only on a fresh creation, so a rotation does not replay the launch track.
			autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = (!savedInstanceExists && !fromNotification);

		// If the manager is already loading, nothing starts here; its result arrives later through
		// the receiver registered in onStart.
		if(!Radio77117_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77117_track_types, R.array.Radio77117_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;

				// Reload from the saved file unless it is older than one day
				long maxAge;
				if(!showingTrackInfo && !trackInfoPending)
				{
					// 24 hours is 86,400,000 ms, the same value onRestart passes as a literal;
					// with track info in progress the age passed is 0 instead.
					maxAge = 24
							* (1000 * 60 * 60);
				}
				else
				{
					maxAge = 0;
				}

				loadPlaylistFromFile(maxAge);
			}
			else
			{
				// Load the playlist to the adapter
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// A non-expandable list is built at once from the resource arrays and shown, with
				// repeat OFF and the saved shuffle mode.
				builder.name = "Radio77117/radio_playlist_19";
				builder = builder.addTracks(this, R.array.Radio77117_track_files, R.array.Radio77117_track_titles, R.array.Radio77117_track_descriptions, R.array.Radio77117_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistModeDefault();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			if(!savedInstanceExists)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77117_track_types, R.array.Radio77117_track_files);
				// On a fresh start during a load, the refresh item is shown if the list is
				// expandable; after rotation the saved flags are kept.
				needRefresh = playlistExpandable;
			}

			if(Radio77117_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Setup the ad(s)
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Get the current rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to resolve the colors from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case TRACK_INFO_DIALOG:
			{
				// The view is kept in trackInfoView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the info dialog clears showingTrackInfo, so it is not reopened
						// after a rotation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case TRACK_INFO_PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// A fetch still running is cancelled and its item dropped; when the task
						// has already finished, pendingTask is null and postMetadataLoad has
						// removed the dialog.
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The running info task is cancelled and the service reference dropped before the base
		// class tears down.
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the scroll position current for restoreListPosition.
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable list, the manager's status decides: EXPANDED expands again, and SAVED
		// reloads the file with a one-day (86,400,000 ms) age limit.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio77117_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(86400000L);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Every key written here is read back in onCreate, except TrackInfoScrollY, which is
		// written only when the dialog and its scroll view exist.
		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null)
			{
				// Taken from the live view, so the saved position matches what the user sees.
				trackInfoScrollY = scroller.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds only once per start; the START action carries player type 3.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay paired with the start and stop calls.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date right away when the service is still bound from before.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The list is saved unless the manager is already saving it.
		if(playlistExpandable && !Radio77117_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending is unbound as well.
		if(serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if(progressTimer != null)
		{
			progressTimer.stop();
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Pending progress ticks are removed from both views they may have been posted on.
		if(currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if(seekBar != null)
		{
			seekBar.removeCallbacks(progressRunnable);
		}

		// Cached view references are dropped; a null trackTitleView also makes the next
		// updatePlaybackUi write the title again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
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

	/**
	 * Walks the playlist and makes each registered cache entry agree with network state, file
	 * presence and the service's playback. It returns true when anything changed, so onPostExecute
	 * can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio77117 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object args[])
		{
			boolean refresh = false;

			AudioCacheService audioCacheService = activity.audioCacheService;

			if( activity.playlist != null && audioCacheService != null )
			{
				boolean networkConnected = NetworkState.isOnline();
				boolean wiFiConnected = NetworkState.isDownloadAllowed();

				AudioService audioService = activity.audioService;

				if( audioService != null)
				{
					boolean sameList = activity.playlist.isSameAs(audioService.getPlaylist());
					// When another list is playing, a placeholder item stands in; isCurrent only
					// matters below when sameList is true.
					AudioItem currentItem = (sameList ? audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String filename = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							// Check if the item is registered
							if( audioCacheService.isRegistered(filename))
							{
								CacheItem cacheItem = audioCacheService.getItem(filename);
								if(cacheItem.flagged)
								{
									// A flagged entry stays flagged only while online with its
									// file present; otherwise the flag is cleared.
									if(!(networkConnected && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										audioCacheService.setFlagged(filename, false);
										refresh = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry is flagged when usable, or reset to NONE
									// when offline or its file is gone.
									if(networkConnected && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										audioCacheService.setFlagged(filename, true);
									}
									else
									{
										audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								CacheItem.CacheState currentStatus = cacheItem.state;
								// Queued entries are queued again only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if(wiFiConnected && currentStatus == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.queueDownload(item.uri);
									}
								}
								else if((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent))
								{
									// Fix the item's status if it is set to playing but it should be stopped
									audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							if(sameList && isCurrent)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									// The current item keeps its status when the service is
									// neither playing nor paused, and no refresh is flagged for
									// it.
									if(!audioService.isPaused())
									{
										continue;
									}
									audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
								}
								refresh = true;
							}
						}
					}
				}
				else
				{
					// With no playback service, only the flag and downloaded checks run; there is
					// no playing status to correct.
					int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String filename = item.uri;

							// Check if the item is registered
							if( audioCacheService.isRegistered(filename))
							{
								CacheItem cacheItem = audioCacheService.getItem(filename);
								if(cacheItem.flagged)
								{
									if(networkConnected && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.setFlagged(filename, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(networkConnected && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										audioCacheService.setFlagged(filename, true);
									}
									else
									{
										audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								refresh = true;
							}
						}
					}
				}
			}

			return refresh;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean)result;

			// Only refresh the adapter when a recycler view is visible
			if(!isCancelled() && refresh && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void applyThemeColor(int color)
	{
		// -1 asks for the primary color of the toolbar theme; if that theme attribute is missing,
		// primaryColor keeps its current value.
		if( color == -1)
		{
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(theme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				this.primaryColor = color;
			}
		}
		else
		{
			this.primaryColor = color;
		}

		// The accent defaults to the primary color and is replaced when the toolbar theme gives
		// one; the buttons, title and time below all use the primary color.
		this.accentColor = primaryColor;

		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if( theme != 0)
		{
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		// Set the play button color
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the pause button color
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the track info color
		TextView trackName = (TextView)findViewById(R.id.track_title);
		if (trackName != null)
		{
			trackName.setTextColor(primaryColor);
		}

		TextView counter = (TextView)findViewById(R.id.time_current);
		if (counter != null)
		{
			counter.setTextColor(primaryColor);
		}

		// Set the stop button color
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// A primary of -1 leaves the controls background unchanged.
		if( primaryColor != -1)
		{
			this.toolbarColor = primaryColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// The accent becomes the controls' color; an accent of -1 makes applyThemeColor look the
		// color up from the theme.
		applyThemeColor(accentColor);
	}

	/**
	 * The manager gets a playlist built without addTracks, plus the resource ids of the track
	 * arrays. It expands them and saves to Radio77117_playlist.json. The outcome arrives as
	 * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.gardario.Music70s.radio.Radio77117.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77117_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio77117/radio_playlist_19";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistModeDefault();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The empty playlist is handed over through the manager's static slot before startService,
		// so the service finds it when the intent arrives.
		Radio77117_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77117_track_files);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77117_track_titles);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77117_track_descriptions);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77117_track_types);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77117_playlist.json");
		// Saving after expanding is why the EXPANDED branch of the receiver, unlike the LOADED
		// branch, does not call savePlaylist.
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Set the spinning refresh action item
		startRefreshSpinner();
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.gardario.Music70s.radio.Radio77117.PlaylistManager.action.SAVE", null, this, Radio77117_PlaylistManager.class);
		saveIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77117_playlist.json");

		// The current list is handed over through the same static slot as in expandPlaylist,
		// before the SAVE intent starts the manager.
		Radio77117_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylistFromFile(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list instead.
		Intent loadIntent = new Intent("com.gardario.Music70s.radio.Radio77117.PlaylistManager.action.LOAD", null, this, Radio77117_PlaylistManager.class);
		loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77117_playlist.json");
		loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77117));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay needs both a playlist and a service; if the service is not connected yet,
		// onServiceConnected makes the attempt.
		if(playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if( !autoPlayOnStart )
				{
					// Returns without clearing autoPlayOnStart, which is already false on this
					// path.
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ))
				{
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Reads listIndex from this activity's own preferences, 0 when not yet saved.
			int firstVisibleItem = prefs.getInt("listIndex", 0);

			if(this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so position 0 is stored.
			if(firstVisibleItem == -1)
			{
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	private void startRefreshSpinner()
	{
		// Show the refresh action item
		if(refreshMenuItem != null)
		{
			// The refresh item's action view is expanded as the spinner; without a menu item yet,
			// the request waits in progressPending.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			this.progressPending = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a stale request is not replayed by
		// onCreateOptionsMenu.
		this.progressPending = false;
	}

	private void startBlinking()
	{
		if(progressTimer != null)
		{
			progressTimer.start();
		}
	}

	private void stopBlinking()
	{
		// Does nothing while the time view is unknown; otherwise it stops the blinker and makes
		// the view visible again, because a tick may have left it hidden.
		if(progressTimer != null && currentTimeView != null)
		{
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the playlist to a service that has none or already plays this one
				boolean updateService = true;
				// && binds tighter than ||, so this reads: no service, or a service holding a
				// different non-null list. A service with no list at all still gets the new one.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}

				// Read before the field changes, because both getters read this.playlist; this
				// carries the current modes over to the loaded list.
				Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode oldShuffleMode = getPlaylistModeDefault();

				Playlist newPlaylist = Radio77117_PlaylistManager.getLoadedPlaylist();
				if( newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Tell the service what happened
					syncPlaylistWithService(playlist);

					refreshList();
					// The loaded list is saved again right away.
					savePlaylist();

					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isMetadataEnabled();
					isProgressEnabled();
					updatePlaybackUi();

					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}

					isCacheEnabled();
				}
			}
			else if( "com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode oldShuffleMode = getPlaylistModeDefault();

				Playlist newPlaylist = Radio77117_PlaylistManager.getLoadedPlaylist();
				if( newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Tell the service what happened
					syncPlaylistWithService(playlist);
					refreshList();

					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				// Stop the refresh spinner
				stopRefreshSpinner();
			}
			else if( "com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.gardario.Music70s.radio.Radio77117.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");

				if(status != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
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

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while playing this screen's list; otherwise the play button
		// shows, so exactly one of the two is visible.
		boolean showPause = (isPlaying && isPlayingThisPlaylist());

		// Get the views that need to be updated
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's list.
			if(!isPlayingThisPlaylist())
			{
				return;
			}

			if( "com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state)
				{
					case Preparing:
					{
						if( audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						// Preparing and Playing stop the blinker, Paused starts it, and Stopped
						// also clears the progress and any real title.
						stopBlinking();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();

						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						isMetadataEnabled();
						isProgressEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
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

				// Inform the adapter to update its state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else
				{
					isProgressEnabled();
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(position));
				}
			}
			else if("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				if(nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if( audioService != null)
					{
						// For example, when the service is stopped and statusText holds a real
						// title, the new text is replaced by an empty title; an empty incoming
						// text shows the no_track string.
						if(audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
						{
							nowPlayingText = "";
						}
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if( "com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void updatePlaybackUi()
	{
		// Nothing changes unless the service is playing this screen's list.
		AudioService audioService = this.audioService;

		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				if(trackTitleView == null)
				{
					// The title is written only while trackTitleView is null, which playTrack and
					// onStop arrange by clearing it.
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String timeString = "0:00";
				if(position != -1)
				{
					timeString = TimeFormatter.format(position);
				}
				setTimeText(timeString);

				if(audioService.isPlaying() && currentTimeView != null)
				{
					// Starts the one-second progress loop, which keeps reposting itself while
					// playback continues.
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
