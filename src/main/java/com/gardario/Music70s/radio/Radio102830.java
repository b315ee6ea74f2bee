/*
 * Activity that lists a radio playlist, drives a bound AudioService and shows per-track info
 * dialogs. The playlist is either built from resource arrays in onCreate or, when expandable,
 * obtained from Radio102830_PlaylistManager through LOAD, EXPAND and SAVE intents; results come
 * back as local broadcasts, and the playlist itself passes through the manager's static current
 * playlist. The service is bound in onStart and unbound in onStop, and its broadcasts drive the
 * buttons, title and time text. Track info is fetched when dialog 3 is prepared and shown in
 * dialog 2, whose fields survive recreation through the saved instance state.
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

@SuppressWarnings("deprecation")
public class Radio102830 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Index passed to StationNames for the share-text fallback; -1 means unset, and onCreate then
	 * replaces it with StationNames.getDefaultIndex.
	 */
	int stationIndex = -1;

	/**
	 * Request codes for the storage permission prompt; onRequestPermissionsResult and
	 * saveAsSoundWithPermission map each one to its RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

	/**
	 * Managed dialog ids: 2 shows the collected track info, and 3 is the indeterminate progress
	 * dialog whose preparation starts the fetch.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Permission flow state kept across the settings screen and the permission prompt.
	 * pendingRingtoneType holds the second argument of saveAsSoundWithPermission or
	 * requestWriteSettingsPermission, which onContextItemSelected passes as the list position, and
	 * it is later handed to setTrackAsSound as the track index. Both reset to -1 when the flow
	 * ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	private static boolean defaultEnabled = true;

	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	private int controlsBackgroundColor;

	/**
	 * Last text given to setTrackTitle; it is saved across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Starting values only; applyToolbarTheme replaces both, and onCreate calls it at the end.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so registration follows the start/stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
	 * bind completes, which is why most methods check it first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceStartRequested marks a bind that has been asked for but may not have connected yet;
	 * onStart does not bind again while either flag is set, and onStop unbinds when either is set.
	 */
	private boolean serviceStartRequested = false;

	/**
	 * Filled only through cacheServiceConnection; while it is null, the download and delete
	 * actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheRequest cacheStatusLoader;

	/**
	 * Shows the message in one reused Toast, created on first use, so a new message replaces the
	 * text of the current toast rather than adding another; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(Radio102830.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True on a fresh launch not opened from the notification; the first place where both the
	 * playlist and the service exist (refreshPlaylistAdapter or onServiceConnected) may start
	 * track 0, and then clears it.
	 */
	private boolean startPlaybackPending;

	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * startProgressWhenReady remembers a refresh animation asked for before the options menu
	 * created refreshMenuItem, and onCreateOptionsMenu replays it. needRefreshAction decides
	 * whether the refresh item stays in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * True when the track resource arrays need the playlist manager to expand them; it switches
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Track index from the AutoPlayTrack intent extra, read only when the activity is created
	 * without saved state; -1 means none. The first auto-play check consumes it.
	 */
	private int autoPlayTrack = -1;

	private PlayerType audioSource = PlayerType.STREAM;

	/**
	 * Context-menu switches: the ringtone, notification and alarm entries start off and share
	 * starts on; shareMenuEnabled decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private boolean titleBlinkVisible = false;
	/**
	 * Each run flips currentTimeView between visible and invisible, so successive runs make the
	 * time text blink. AudioServiceReceiver starts it on Preparing, Stopped and Playing, and stops
	 * it on Paused.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private int displayRotation = -1;
	private final Handler handler = new Handler();
	/**
	 * Polls the service position and writes it to the seek bar, when one exists, and to the time
	 * text; a position of -1 shows 0:00. The next run is posted 1000 ms later only while
	 * isPlaying() is true, so the loop ends by itself on pause or stop, and onStop removes pending
	 * runs from both views.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Records the text in statusText even when no title view exists, then looks the view up
	 * lazily. playTrackAt and onStop reset trackTitleView to null, which is what lets
	 * updateUiFromService take the title from the service again.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException, so callers may pass only the ringtone, notification and alarm
	 * types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int type;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(type);
	}

	private void setCurrentTimeText(String newText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(newText);
		}
	}

	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio102830_activity_title);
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the first visible row and the playlist cursor to the activity's private preferences on
	 * every pause; restoreListScroll reads the row back when the adapter is refreshed.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		configRetained = false;
	}

	/**
	 * Applies only to an expandable playlist: after a stop and restart, the status stored by the
	 * manager decides the reload. EXPANDED starts a new expansion, SAVED loads the saved file with
	 * a one-day max age, and any other status keeps the current playlist.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio102830_PlaylistManager.readStatus(Radio102830.this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the configuration is being retained; onPause clears the flag again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Values shown in dialog 2, package-private so the track-info helper classes can fill them; a
	 * null or empty value hides its section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState while the dialog
	 * shows and reapplied in onPrepareDialog after the description is set.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched: set before showDialog(3), saved as a parcelable, and
	 * cleared when the fetch completes, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Written by the result listener on status-page errors and compared by isNewHtml; it is saved
	 * across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 should be showing; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The scroll offset is read from the live dialog view before saving, so a recreated activity
	 * reopens the info dialog at the same spot. The text fields are saved whether or not the
	 * dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int whichButton)
									{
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and forgets the pending
				// item. removeDialog drops the managed dialog, so the next showDialog(3) builds
				// and prepares it afresh, which starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the views; for
	 * dialog 3 it starts the fetch whose callback later closes dialog 3 and opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// A null or empty title shows the track_has_no_title string instead of hiding
					// the row; only the title row behaves this way.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// The artist, album, year, shoutcast and description sections each have a heading,
				// a divider line and a text view. All three are shown only when the matching field
				// is non-empty and set to GONE otherwise, so empty sections take no space.
				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingTextView != null)
					{
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingTextView != null)
					{
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingTextView != null)
					{
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingTextView != null)
					{
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingTextView != null)
					{
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingTextView != null)
					{
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingTextView != null)
					{
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingTextView != null)
					{
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingTextView != null)
					{
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description has been laid
						// out and the full scroll range exists; the offset is reapplied only when
						// a description is present.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
				else
				{
					if (descriptionHeadingTextView != null)
					{
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Without a pending item no fetch is made, and Radio102830ErrorRunnable is posted
			// instead.
			AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams use ShoutcastInfoTask on the stream uri, unless isNewHtml rejects
				// the uri; then empty metadata goes straight to showTrackInfo and no request is
				// made.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						Radio102830ResultListener callback = new Radio102830ResultListener(this, item);
						trackInfoTask = new ShoutcastInfoTask(callback);
						trackInfoTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					// Other items use AssetInfoTask for bundled assets and StreamInfoTask for
					// everything else, both reporting to Radio102830TrackInfoCallback; the pending
					// item stays set until that callback runs.
					pendingTrackInfoItem = item;

					Radio102830TrackInfoCallback callback = new Radio102830TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						trackInfoTask = new AssetInfoTask(callback);
						try
						{
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Example: folder music and uri track1.mp3 open music/track1.mp3; a
							// null or empty folder opens the uri as given.
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(filename);
							trackInfoTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the task and pending item are
							// cleared and Radio102830TrackInfoRunnable is posted for the item
							// instead.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Radio102830TrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						trackInfoTask = new StreamInfoTask(callback);
						trackInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Radio102830ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null string passes.
	 */
	private boolean isNewHtml(String newHtml)
	{
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	// Hooks of the track-info helpers: dialog 2 is refilled from the trackInfo fields in onPrepareDialog.
	void clearTrackInfo() { }
	void refreshTrackInfoViews() { }
	void prepareTrackInfoDialog() { }

	/**
	 * Clears the task and pending item at once, then posts the dialog swap to handler, which was
	 * created with the activity. Metadata other than the TrackMetadata.empty() instance fills the
	 * title and the shoutcast section; otherwise only the item's title remains and the shoutcast
	 * section is blank. Artist, album, year and the scroll offset are reset in both cases.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String metadataStr = "";

						String lineSeparator = System.getProperty("line.separator");

						// Example: item title Station and song title Tune give Station, a blank
						// line, then Tune, joined with the platform line separator; an empty song
						// title leaves just Station.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

						StringBuilder stringBuilder = new StringBuilder();
						// A status of 0 selects the offline string and any other value the online
						// one; listener counts, peak, maximum and bitrate then follow, one per
						// line.
						int serverStatusStringId = metadata.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline;
						stringBuilder.append(getString(serverStatusStringId))
										.append(lineSeparator)
										.append(getString(R.string.metadata_current_listeners,
														metadata.currentListeners,
														metadata.uniqueListeners))
										.append(lineSeparator)
										.append(getString(R.string.metadata_peak_listeners,
														metadata.peakListeners))
										.append(lineSeparator)
										.append(getString(R.string.metadata_max_listeners,
														metadata.maxListeners))
										.append(lineSeparator)
										.append(getString(R.string.metadata_bitrate, metadata.bitrate));

						metadataStr = stringBuilder.toString();

						trackInfoShoutcast = metadataStr;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreate(Bundle inState)
	{
		// Order matters here: the controls are inflated before the buttons are looked up, and the
		// recycler view exists before the playlist code below calls refreshPlaylistAdapter, which
		// needs it.
		super.onCreate(inState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio102830_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// The radio controls layout is inflated into the music_controls stub; if inflation
			// gives no view, the stub is hidden.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls layout keeps its own root id and is not
			// renamed to the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// The local flag is also set when a fetch was pending, so a restored activity with either
		// an open info dialog or a pending fetch loads the playlist below with max age 0 instead
		// of one day.
		boolean showingTrackInfo = false;
		if (inState != null)
		{
			showingTrackInfo = inState.getBoolean(SHOWING_TRACK_INFO_KEY);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = inState.getString(LAST_BAD_HTML_KEY);
			this.pendingTrackInfoItem = (AudioItem) inState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackInfoItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = inState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = inState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = inState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = inState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = inState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = inState.getString(TRACK_INFO_DESCRIPTION_KEY);
			this.trackInfoScrollY = inState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = inState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = inState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = inState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = inState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		boolean ignoreAutoPlay = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh creation; after recreation it is -1, so a
			// rotation does not restart playback. A true fromNotification extra suppresses the
			// automatic start of track 0.
			this.autoPlayTrack = inState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			ignoreAutoPlay = intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = inState == null && !ignoreAutoPlay;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. Only an expansion starts the refresh animation here.
		if (Radio102830_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (inState == null)
			{
				// On a fresh start during loading, the expandable flag is computed from the
				// resource arrays; after recreation it comes from the saved state instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio102830_track_types,
																			  R.array.Radio102830_track_files);
			}
			if (Radio102830_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio102830_track_types,
																			  R.array.Radio102830_track_files);
			// Expandable playlists come through the manager: PLAYLIST_LOADED delivers a stored
			// one, and PLAYLIST_NOT_LOADED triggers an expansion.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || this.showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with shuffle from getPlaybackMode and repeat off, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio102830/radio_playlist_59";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio102830_track_files,
											   R.array.Radio102830_track_titles,
											   R.array.Radio102830_track_descriptions,
											   R.array.Radio102830_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				Playlist staticPlaylist = resourceExpander.build();

				playlist = staticPlaylist;

				refreshPlaylistAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the text colour from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch colour.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reconciles AudioCacheService entries with the playlist in the background and returns whether
	 * anything changed. The activity field must be assigned before execute, since doInBackground
	 * reads it without a null check; nothing is done unless both the playlist and the cache
	 * service are present.
	 */
	@SuppressWarnings("WeakerAccess")
	final class CacheSyncTask extends AsyncTask
	{
		Radio102830 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;

			if (playlist != null && cacheService != null)
			{
				// Both network flags are read once per run. Each existence check below is ANDed
				// with network, so a run while offline treats every cached file as missing.
				boolean network = NetworkState.isOnline();
				boolean wifi = NetworkState.isDownloadAllowed();

				if (audioService != null)
				{
					// When the service holds this playlist, its current item is compared with each
					// row; otherwise the comparison uses AudioItem.empty().
					boolean isCurrentTrackPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentTrackPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					for (int position = 0; position < trackCount; position++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							String url = item.uri;
							boolean currentTrackItem = item.isSameAs(currentItem);

							if (cacheService.isRegistered(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);

								// A flagged entry whose file is missing is unflagged. An unflagged
								// DOWNLOADED entry is flagged when its file exists or reset to
								// NONE when not, and either outcome counts as a change.
								if (cacheItem.flagged)
								{
									boolean itemCacheExists = network && activity.cacheFileExists(cacheItem.fileName);
									if (!itemCacheExists)
									{
										cacheService.setFlagged(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean itemCacheExists = network && activity.cacheFileExists(cacheItem.fileName);
									if (itemCacheExists)
									{
										cacheService.setFlagged(url, true);
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are handed to the cache service again only when
								// NetworkState.isDownloadAllowed() allows it, and never for live
								// streams.
								if (wifi && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.queueDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is reset to STOPPED.
									if (!isCurrentTrackPlaylist || !currentTrackItem)
									{
										cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current row then takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, unchanged when stopped.
							// This runs even for URLs the cache service has not registered.
							if (isCurrentTrackPlaylist && currentTrackItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound AudioService only the flag and DOWNLOADED checks run; queued
					// and playing states are left as they are.
					int trackCount = activity.playlist.size();

					for (int position = 0; position < trackCount; position++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							String url = item.uri;

							if (cacheService.isRegistered(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);

								if (cacheItem.flagged)
								{
									boolean itemCacheExists = network && activity.cacheFileExists(cacheItem.fileName);
									if (!itemCacheExists)
									{
										cacheService.setFlagged(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean itemCacheExists = network && activity.cacheFileExists(cacheItem.fileName);
									if (itemCacheExists)
									{
										cacheService.setFlagged(url, true);
									}
									else
									{
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = ((Boolean) result);
			// The list is redrawn only when the task was not cancelled and doInBackground reported
			// a change.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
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

	private CacheSyncTask cacheSyncTask;

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the path the service gives for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
						&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Asks the playlist manager to load Radio102830_playlist.json with maxAge in milliseconds;
	 * onCreate passes one day normally and 0 when restoring with track info. The answer arrives as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.gardario.Music70s.radio.Radio102830.PlaylistManager.action.LOAD", null, this,
										 Radio102830_PlaylistManager.class);
		loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio102830_playlist.json");
		loadIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Publishes a playlist built without tracks, carrying this activity's name, shuffle mode,
	 * repeat off and owner class, through the manager's static current playlist, then sends the
	 * four resource array ids with an EXPAND intent that also saves the result. The refresh
	 * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.gardario.Music70s.radio.Radio102830.PlaylistManager.action.EXPAND", null,
										 getApplicationContext(), Radio102830_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio102830/radio_playlist_59";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio102830_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio102830_track_files);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio102830_track_titles);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio102830_track_descriptions);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio102830_track_types);
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio102830_playlist.json");
		expandIntent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, then
	 * restores the saved scroll row. Auto-play is tried here only when the service is already
	 * bound; onServiceConnected makes the same check when the bind finishes later.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio102830));
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

				// Auto-play starts only while the service is stopped, or while it is paused
				// on a different playlist. It never interrupts the service playing or paused on
				// this list. The flags are cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else
			{
				if (startPlaybackPending)
				{
					boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
					{
						playTrackAt(0);
					}

					startPlaybackPending = false;
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// When both buttons exist, exactly one is visible: pause only while playing with the
		// service holding this playlist, so playback of another playlist shows the play button.
		boolean showPauseButton = isPlaying && isServicePlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the bound service holds this playlist. The title is taken from the
	 * service only while trackTitleView is null, and the progress loop starts only while playing.
	 */
	private void updateUiFromService()
	{
		if (audioService != null)
		{
			if (isServicePlayingPlaylist())
			{
				if (audioService.hasTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
						{
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it later. The flag is also saved in the
	 * instance state.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared unconditionally, so a stop that arrives before the menu exists also cancels a
		// deferred start.
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is stored in the manager's static slot before the SAVE intent is sent; the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio102830.PlaylistManager.action.SAVE", null, this,
										 Radio102830_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio102830_playlist.json");
		Radio102830_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE with
	 * a synchronous commit; a null or empty message skips the toast, as the options menu uses.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String messageFormat)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (messageFormat != null && messageFormat.length() > 0)
		{
			showToast(messageFormat);
		}
	}

	/**
	 * Updates this playlist and the service's playlist, which may be a different object, then
	 * stores the name under PLAYLIST_MODE, the key getPlaybackMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String messageFormat)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
		}

		Playlist audioPlaylist;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		else
		{
			audioPlaylist = null;
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = newMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (messageFormat != null && messageFormat.length() > 0)
		{
			showToast(messageFormat);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, under listIndex, and
	 * with a playlist also its playback state and current index under playerState and
	 * currentTrack.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
	 * service is bound; recyclerView must already exist. The service gets this playlist and a PLAY
	 * intent with TRACK_INDEX; a lost connection is bound again, otherwise the controls refresh at
	 * once.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			track = adapter.getItem(trackIndex);
		}

		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceStartRequested = true;
					bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateUiFromService();
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Play resumes from the playlist's current index, or 0 without a playlist;
						// nothing is sent while the service is unbound.
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					{
						if (audioService != null)
						{
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case R.id.prev:
				{
					// Previous and next go through the service when it holds this playlist;
					// otherwise only the local cursor moves and the list redraws, with a toast
					// when there is no playlist.
					if (isServicePlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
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
							Toast.makeText(Radio102830.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				case R.id.next:
				{
					if (isServicePlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(Radio102830.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				case R.id.indicator_shuffle:
				{
					// The toggle reads the stored mode through getPlaybackMode, so it flips the
					// last saved mode rather than asking the service.
					if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
				case R.id.indicator_repeat:
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null playlist or
					// mode counts as OFF.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each menu item carries the list position as its id and the action as its group id; id -1
		// goes to the superclass. Groups 1 to 4 and 6 are those added in onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		boolean trackAnalytics = false;

		switch (groupId)
		{
			case 1:
				// Sound actions need write-settings access first; without it the settings screen
				// is offered and the flow resumes in onActivityResult. With it,
				// saveAsSoundWithPermission runs the storage permission check.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						saveAsSoundWithPermission(REQUEST_WRITE_PERMISSION_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						saveAsSoundWithPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						saveAsSoundWithPermission(REQUEST_WRITE_PERMISSION_ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, position);
					}
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String trackStr = buildTrackDescription(audioItem);
							// An item with neither title nor uri gives an empty description, which
							// falls back to the station name from StationNames.
							if (trackStr.length() == 0)
							{
								trackStr = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackStr);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
			{
				// Download and play when ready
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Builds a PLAY intent for this position and playlist, wraps it in a
						// PendingIntent and hands it to the cache service to fire when the track
						// is ready; it also carries a PendingIntent that reloads
						// Radio102830_playlist.json. Fresh request codes from RequestCodes.next
						// keep each PendingIntent from matching an earlier one with the same
						// intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
											Radio102830_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
						}
						Intent loadIntent = Radio102830_PlaylistManager.createLoadIntent(this, "Radio102830_playlist.json");
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
																   null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							trackAnalytics = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			case 12:
			{
				// Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Live streams and non-downloadable items are skipped. A bound cache
						// service queues the download; otherwise the service is started with a
						// DOWNLOAD intent and autoplay off.
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
															   null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
			}
			break;
			case 13:
			{
				// Cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			case 14:
			case 15:
				playTrackAt(position);
				trackAnalytics = true;
				break;
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track; other rows are ignored.
			case 16:
			{
				// Pause
				if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case 17:
			{
				// Stop
				if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case 18:
			{
				// Clear
				if (audioService != null && playlist != null)
				{
					// Resets the row's saved progress to 0. When the row is the service's current
					// track of this playlist, playback is stopped first; for other rows nothing
					// happens without a bound cache service.
					boolean cleared = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						cleared = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						cleared = true;
					}
					if (cleared)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19:
			{
				// Delete download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Without a bound cache service the delete is sent as a DELETE intent
						// carrying the item's uri.
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
															 null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}

		if (trackAnalytics)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Menu actualMenu = menu;

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, actualMenu);

		// The share action is always shown in the toolbar when enabled, and removed otherwise.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = actualMenu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			actualMenu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; holding a reference lets
		// startRefreshAnimation expand it and replays a start asked for before the menu existed.
		if (needRefreshAction)
		{
			refreshMenuItem = actualMenu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			actualMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, actualMenu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				// The shared text comes from the service's now-playing text when it has a track
				// (skipped if it equals no_track), with the uri appended for remote items;
				// otherwise from the playlist's current item via buildTrackDescription; otherwise
				// from the station name.
				String trackStr = "";
				AudioService audioService = this.audioService;
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						trackStr = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (trackStr.length() > 0)
						{
							trackStr += " ";
						}
						trackStr += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					trackStr = buildTrackDescription(currentItem);
				}

				if (trackStr.length() == 0)
				{
					trackStr = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackStr);
				startActivity(intent);

				handled = true;
			}
			break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored before any playback starts.
		if (position < 0) return;

		this.playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		// Entries are added only for valid positions; the ringtone entry also requires a phone,
		// matching the check in setTrackAsSound.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
			{
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.gardario.Music70s.radio.AudioActivity",
										 Context.MODE_PRIVATE);
	}

	/**
	 * The name stored under PLAYLIST_MODE wins; without one the playlist's mode, then the
	 * service's, then SEQUENTIAL is used. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// Moves the service's playback position and state over to the newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service and a new playlist. If the service holds a
		// playlist that neither matches the current one nor is the same as the new one, the method
		// returns and the service keeps its own.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is kept while it still points at the service's current
					// item; otherwise the item is looked up in the new playlist with indexOf, then
					// indexOfUri. Example: the service plays X at index 4 and the new playlist has
					// X at 6, so 6 becomes current; an index not found leaves the new cursor
					// unchanged.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if (serviceTrackIndex == RecyclerView.NO_POSITION || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							serviceTrackIndex = newPlaylist.indexOf(currentItem);
							if (serviceTrackIndex == RecyclerView.NO_POSITION)
							{
								serviceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							serviceTrackIndex = RecyclerView.NO_POSITION;
						}
					}
					if (newPlaylist.isValidIndex(serviceTrackIndex))
					{
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				// The service's playback state is copied so the new playlist's rows show the live
				// state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Binds the service with a START intent unless a bind is in place or requested, registers the
	 * three receivers, then refreshes the controls if the service is already bound.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		audioSource = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent startIntent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gardario.Music70s.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateUiFromService();
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the fetch here keeps its callback from opening a dialog on a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio102830_PlaylistManager.isSavingOrExpanding(Radio102830.this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also happens when a bind was requested but never connected; both flags reset
		// so the next onStart binds again.
		if (serviceBound || serviceStartRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Pending progress updates are removed from both views before the references are dropped.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		// A swatchColor of -1 leaves the controls background as it is; only the text colour is
		// reapplied.
		if (swatchColor != -1)
		{
			controlsBackgroundColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
	}

	/**
	 * Checks run in order: external storage must be mounted, the playlist and index must give an
	 * item, live streams are refused, and a ringtone needs a phone while notification and alarm
	 * sounds do not. The work itself is sent to SetRingtoneService with the item, the playlist
	 * folder and the type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String noticeMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
					Toast.makeText(Radio102830.this, noticeMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					boolean hasPhoneService = hasPhoneService();
					if (hasPhoneService || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				Toast.makeText(Radio102830.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio102830.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds title (artist, album, year), omitting empty parts, appends the uri for remote items,
	 * and wraps the result in listening_to. Example: title Song, artist Band, year 1975 and no
	 * album give Song (Band, 1975). Without a title the uri alone is used; with neither, the
	 * result is empty.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String trackStr = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				String artistAlbumYearStr = title;
				if (showArtist || showAlbum || showYear)
				{
					artistAlbumYearStr += " (";

					if (showArtist)
					{
						artistAlbumYearStr += artist;
						if (showAlbum)
						{
							artistAlbumYearStr += ", " + album;
						}
						if (showYear)
						{
							artistAlbumYearStr += ", " + year;
						}
					}
					else if (showAlbum)
					{
						artistAlbumYearStr += album;
						if (showYear)
						{
							artistAlbumYearStr += ", " + year;
						}
					}
					else if (showYear)
					{
						artistAlbumYearStr += year;
					}

					artistAlbumYearStr += ")";
				}

				trackStr = artistAlbumYearStr;

				if (item.isRemote())
				{
					if (trackStr.length() > 0)
					{
						trackStr += " ";
					}
					trackStr += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					trackStr = item.uri;
				}
			}
		}

		String resultStr;

		// A non-empty result is wrapped in the listening_to string; an empty one stays empty.
		resultStr = trackStr.length() == 0 ? "" : getString(R.string.listening_to, trackStr);
		return resultStr;
	}

	/**
	 * Only a grant in the first result continues to setTrackAsSound, with pendingRingtoneType as
	 * the track index. The pending pair is reset on every path, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_WRITE_PERMISSION_RINGTONE: {
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case REQUEST_WRITE_PERMISSION_ALARM: {
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Stores the request pair first, since the rationale dialog and the permission callback read
	 * it later. When storage permission is already granted the sound is set at once and the pair
	 * cleared; otherwise the request goes through the rationale dialog or straight to the system
	 * prompt, and the answer arrives in onRequestPermissionsResult.
	 */
	private void saveAsSoundWithPermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio102830.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case REQUEST_WRITE_PERMISSION_ALARM:
				{
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
				case REQUEST_WRITE_PERMISSION_NOTIFICATION:
				{
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case REQUEST_WRITE_PERMISSION_RINGTONE:
				{
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel, so it has to switch on the button value it receives.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio102830.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings check, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult matches; Cancel or dismissal clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen, access is checked again instead of relying on
		// resultCode; if it is granted and a request is pending, the storage permission step
		// continues.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					saveAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With -1 the text colour comes from the toolbar theme's primary colour when the theme
	 * attribute resolves; otherwise the swatch colour is used. The colour then tints the play,
	 * pause and stop icons and colours the title and time text.
	 */
	private void applyToolbarTheme(int swatchTextColor)
	{
		if (swatchTextColor == -1)
		{
			int themeAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeAttribute != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, themeAttribute);
				textColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else
		{
			textColor = swatchTextColor;
		}
		this.tintColor = textColor;
		int themeAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeAttribute != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, themeAttribute);
			tintColor = ThemeUtils.getAccentColor(themedContext, textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(textColor);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// The service's playlist is adopted when it is the same as this one, so both share one
		// object; an empty or missing service playlist is replaced by this one; a different
		// non-empty playlist is left in place. The auto-play rule of refreshPlaylistAdapter then
		// runs once.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateUiFromService();

			// With the service paused on this playlist, the blinker is stopped so the time text
			// stops blinking.
			if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.stop();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				// autoPlayTrack takes precedence over startPlaybackPending; the early return skips
				// the track-0 start, and both are cleared either way.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
					return;
				}

				if (startPlaybackPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
					{
						playTrackAt(0);
					}
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at audio_cache.dat and asked to merge
	 * Radio102830_cache.dat; a disconnect clears the bound flag and the loader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			String dummyTracksFilename = "Radio102830_cache.dat";
			audioCacheService.queueMerge(dummyTracksFilename);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheStatusLoader = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the bound service holds this playlist, so a
			// service playing another playlist does not touch these controls.
			if (! isServicePlayingPlaylist()) {
				return;
			}

			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold a PlaybackState name; valueOf throws on null or an
				// unknown value.
				String playerState = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playerState)) {
					// Preparing shows the pause button and the now-playing title, starts the
					// blinker and resets progress to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					} break;
					// Stopped resets progress and buttons, and clears a non-null title unless it
					// already reads no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
					} break;
					case Playing: {
						updateUiFromService();

						updatePlayPauseButtons(true);

						if (progressBlinker != null) {
							if (currentTimeView != null) {
								progressBlinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					} break;
					case Paused: {
						updatePlayPauseButtons(false);

						if (progressBlinker != null) {
							progressBlinker.stop();
						}
					} break;
					default:
						break;
				}

				// Every state change redraws the list so the row states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. While the service is stopped, a non-empty text
				// is replaced by an empty one unless the current title is the no_track string.
				String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's static current playlist, set repeat off and the
	 * stored shuffle mode, move the service's position onto it and refresh the list; LOADED also
	 * saves it back. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced: true when the service
				// is bound and has no playlist or the same one. When true, the service is handed
				// the new playlist after the sync.
				boolean playlistMatch = !(audioService == null ||
								audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist loadedPlaylist = Radio102830_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					savePlaylist();

					if (playlistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateUiFromService();

					if (audioService != null)
					{
						if (isServicePlayingPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (progressBlinker != null)
								{
									progressBlinker.stop();
								}
							}
						}
					}
				}
			}
			else if ("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistMatch = !(audioService == null ||
								audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist expandedPlaylist = Radio102830_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (playlistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager published no playlist.
				stopRefreshAnimation();
			}
			else if ("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
						}
						break;
						default:
							break;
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
			if ("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
