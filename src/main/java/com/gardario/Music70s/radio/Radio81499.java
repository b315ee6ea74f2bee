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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshList hands this instance to PlaylistAdapter for those
 * roles.
 */
public class Radio81499 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Lowercases the type name and appends a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }
	@Override
	protected String getActivityTypeForAnalytics()
		{ return "Radio"; }
	@Override
	protected String getActivityTitleForAnalytics()
		{ return getString(R.string.Radio81499_activity_title); }
	@Override
	protected boolean isParentReachable()
	{
		// Uses the one helper instance that all instances of this class share, passing the
		// "material" key as it stands.
		return parentChecker.isReachable(this, "material");
	}
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	
	@Override
	protected boolean isDetailActivity()
		{ return false; }
	
	@Override
	protected boolean isToolbarEnabled()
		{ return true; }
	
	/**
	 * Builds a playlist from this screen's name and current modes, makes it the manager's current
	 * playlist before the EXPAND action starts, then passes the four track resource arrays, the
	 * JSON file name and a save-after-expanding flag. The reply arrives in PlaylistManagerReceiver
	 * as PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING, and both of those stop the
	 * refresh progress that this method starts.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81499.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio81499_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		// The same name is given to the playlist built directly in onCreate, so both paths produce
		// a list under one name.
		expander.name = "Radio81499/radio_playlist_46";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		
		// Set before startService, so the manager already holds this playlist when it handles the
		// EXPAND intent.
		Radio81499_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio81499_track_files);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio81499_track_titles);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio81499_track_descriptions);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio81499_track_types);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME",
			"Radio81499_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		
		// If the refresh menu item does not exist yet, this only sets progressWhenReady, and
		// onCreateOptionsMenu starts the progress once the menu is built.
		startRefreshProgress();
	}
	
	/**
	 * Asks the manager to LOAD the JSON playlist, passing maxAge in milliseconds. Callers pass
	 * 86400000 (24 hours) or 0. A PLAYLIST_LOADED reply installs the list, and PLAYLIST_NOT_LOADED
	 * makes the receiver fall back to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81499.PlaylistManager.action.LOAD",
			null, this, Radio81499_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81499_playlist.json");
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
		{ return false; }
	
	/**
	 * Holds the last toolbar background colour that was actually supplied; it is also applied to
	 * the music_controls strip.
	 */
	private int toolbarColor;
	
	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor)
	{
		// -1 means no background colour was supplied, and the control strip then keeps its current
		// background.
		if (toolbarBgColor != -1)
		{
			toolbarColor = toolbarBgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(toolbarTextColor);
	}
	
	/**
	 * Decides themeColor and accentColor and tints the play, pause and stop buttons and the title
	 * and time texts with themeColor. Given -1, the colour comes from the primary colour of the
	 * toolbar_theme style. If that attribute does not resolve either, themeColor keeps its
	 * previous value, which starts as the field's initial constant.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			// No color given: take it from the toolbar theme, if there is one
			int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// resolveAttribute yields 0 when the theme defines no toolbar_theme, and no themed
			// context can be built from that.
			if (styleId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
				themeColor = textColor;
			}
		}
		else
		{
			themeColor = textColor;
		}
		
		// The accent starts equal to themeColor and is replaced only when a toolbar theme exists
		// to derive it from; it is stored but not applied to any view in this method.
		accentColor = themeColor;
		int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), themeColor);
		}
		
		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null)
			imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null)
			imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);
		imgView = (ImageView) findViewById(R.id.stop);
		if (imgView != null)
			imgView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Keeps exactly one of play and pause visible. Pause shows only when the argument is true and
	 * this screen's playlist is the one held by the service. For example, the Preparing case
	 * passes true, so pause appears while a track buffers on this list; if another list is in the
	 * service, play shows whatever the argument is.
	 */
	private void updatePlayPauseButtons(boolean paused)
	{
		boolean isThisPlaylistPlaying = (paused && isPlaylistPlaying());
		
		// The button is looked up once and cached; onStop does not clear this cache.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isThisPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isThisPlaylistPlaying)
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
	 * Looks up the time view once and caches it; a missing view makes the call do nothing.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}
	
	/**
	 * Does nothing unless a service is bound and it holds this playlist. With a track loaded it
	 * shows the position, where -1 reads as 0:00, and while playing it schedules progressRunnable
	 * one second later to keep the clock moving. Without a track it shows 0:00. In every case that
	 * passes the first check it finishes by resetting the play/pause buttons.
	 */
	private void refreshPlaybackState()
	{
		if ((audioService == null) || !isPlaylistPlaying())
			return;
		
		if (audioService.hasTrack())
		{
			// trackTitleView is null only before the first lookup or after playTrack or onStop
			// cleared it. setTrackTitle looks it up again, so the service's title is pulled once
			// after each clearing.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int playbackPosition = audioService.getPosition();
			setTimeText((playbackPosition != -1) ? TimeFormatter.format(playbackPosition) : "0:00");
			if ((audioService.isPlaying()) && (timeCurrentView != null))
				timeCurrentView.postDelayed(progressRunnable, 1000L);
		}
		else
		{
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * Also records the text in statusText, which is saved to the bundle and compared against
	 * no_track when playback stops.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Takes the sound type values 1, 2 and 4, not the menu group numbers 1 to 3. Any other value
	 * throws IllegalArgumentException, so callers must map group 3 to 4 first, as
	 * requestRingtonePermission and onRequestPermissionsResult do.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager telMgr = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		// Defaults to true, so a device that returns no TelephonyManager is treated as a phone;
		// only PHONE_TYPE_NONE gives false.
		boolean hasTelephony = true;
		if (telMgr != null)
		{
			if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		return hasTelephony;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}
	
	private boolean canWriteSettings()
	{
		// Before Android M the write-settings permission is not checked at runtime, so the answer
		// is always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return (Settings.System.canWrite(this));
		else
			return true;
	}
	
	/**
	 * First step of setting a sound when settings cannot be written. It records the menu group (1
	 * to 3) and track index, then asks the user. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult continues from there. Cancel, or
	 * dismissing the dialog, resets both pending values to -1.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingRequestMode = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.gardario.Music70s.radio"));
							startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
							return;
						}
						case Dialog.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingRequestMode = -1;
							return;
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
					pendingRequestMode = -1;
				}
			}
		);
	}
	
	/**
	 * Handles only request code 50. If settings are now writable and both pending values are still
	 * set, it continues to the storage-permission step with those values. Otherwise it clears
	 * them. The result is always passed on to super as well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
			{
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) &&
						(pendingRequestMode != -1))
					{
						requestRingtonePermission(pendingRequestCode, pendingRequestMode);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestMode = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Second step, with ringtoneType holding the menu group 1 to 3. If storage write is already
	 * granted, it maps group 1, 2 or 3 to type 1, 2 or 4, calls setAsRingtone at once and clears
	 * the pending values. Otherwise it either shows a rationale dialog first or requests the
	 * permission directly, using the group number as the request code. onRequestPermissionsResult
	 * then applies the same mapping. For example, alarm (group 3) is requested with code 3 and
	 * ends in setAsRingtone(index, 4).
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingRequestMode = trackIndex;
		boolean hasPermission;
		
		hasPermission =
			(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		
		if (hasPermission)
		{
			// A group outside 1 to 3 matches no case, so nothing is set but the pending values are
			// still cleared below.
			switch (ringtoneType)
			{
				case 1:
				{
					setAsRingtone(trackIndex, 1);
					break;
				}
				case 2:
				{
					setAsRingtone(trackIndex, 2);
					break;
				}
				case 3:
				{
					setAsRingtone(trackIndex, 4);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestMode = -1;
			return;
		}
		else
		{
			// The rationale dialog's OK requests the permission with pendingRequestCode, which
			// still holds the group number set at the top of this method.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions((Radio81499.this),
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									return;
								}
								case Dialog.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingRequestMode = -1;
									return;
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
							pendingRequestMode = -1;
						}
					}
				);
				return;
			}
			
			ActivityCompat.requestPermissions((Radio81499.this),
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				ringtoneType);
		}
	}

	/**
	 * Takes a sound type of 1, 2 or 4. Checks run in this order: external storage mounted,
	 * playlist present, index valid and item found, item not a live stream, and telephony present
	 * when the type is 1. Each failure shows a long toast and returns. On success the item, the
	 * playlist folder and the type go to SetRingtoneService as extras.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		AudioItem item = null;
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && (ringtoneType == 1))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				return;
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Matches the RINGTONE_SET and ERROR broadcasts of the ringtone service while it is registered
	 * between onStart and onStop.
	 */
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
	
	// Hands the given playlist to the audio service, keeping the service's current track if it is the same list
	private void syncServicePlaylist(Playlist playlistToSave)
	{
		// Does nothing when either the service or the given playlist is missing.
		if ((audioService != null) && (playlistToSave != null))
		{
			Playlist playlistInUse = audioService.getPlaylist();
			// If the service holds no playlist, only the hand-off at the end runs, and the index
			// and playback state are left as they are.
			if (playlistInUse != null)
			{
				Playlist.prepare();
				// This compares against the playlist field, not the parameter; both callers in
				// PlaylistManagerReceiver pass the field itself, so the two are the same list
				// there.
				if (!playlistInUse.matches(playlist))
				{
					// A service list that is unrelated to the new one is left alone, and the
					// method returns without handing anything over.
					if (!playlistInUse.isSameAs(playlistToSave))
						return;
					// Picks the index to carry over. The service list's current index is kept only
					// if its item equals the service's current item; otherwise the current item is
					// looked up in the new list, first by item and then by URI. For example, if
					// the service plays item Y but its list's index 4 holds X, the index becomes
					// -1, and Y found at 7 in the new list makes 7 the current index.
					int idx = playlistInUse.getCurrentIndex();
					if (idx != -1)
					{
						AudioItem curr = playlistInUse.getItem(idx);
						if (!AudioItem.areSame(curr, audioService.getCurrentItem()))
							idx = -1;
					}
					if (idx == -1)
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							idx = playlistToSave.indexOf(audioItem);
							if (idx == -1)
								idx = playlistToSave.indexOfUri(audioItem.uri);
						}
					}
					if (playlistToSave.isValidIndex(idx))
					{
						playlistToSave.setCurrentIndex(idx);
					}
				}
				// Copies the service's state so that saveListState later writes the real playback
				// state for the new list.
				playlistToSave.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlistToSave);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the manager's current playlist
	 * into this screen and, when needed, into the service. NOT_LOADED falls back to expanding from
	 * resources. SAVED is matched but takes no action. ERROR stops the refresh progress when
	 * expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean syncService;
				// Worked out before the playlist field is replaced, so it describes the old list:
				// true when a service exists and either holds no list or holds one that isSameAs
				// the current field.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
				{
					syncService = false;
				}
				else
				{
					syncService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's list is taken as it stands, except that repeat is forced to OFF
				// and shuffle is set to getShuffleMode(), which prefers the saved preference.
				Playlist myPlaylist = Radio81499_PlaylistManager.getCurrentPlaylist();
				if (myPlaylist != null)
				{
					playlist = myPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					// The load path saves the list again at once; the expand path does not,
					// because its request already asked the manager to save after expanding.
					savePlaylist();
					
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackState();
					// Restarts the blinking clock when the service is paused on this list, since
					// the list swap above does not produce a fresh Paused broadcast.
					if ((audioService != null) &&
						isPlaylistPlaying() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			}
			else if ("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncService;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
				{
					syncService = false;
				}
				else
				{
					syncService = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist myPlaylist = Radio81499_PlaylistManager.getCurrentPlaylist();
				if (myPlaylist != null)
				{
					playlist = myPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshList();
					
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress stops even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.gardario.Music70s.radio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant, so
					// the manager must send a valid name; only ERROR_EXPANDING has an effect here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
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
	 * Mirrors the audio service's broadcasts into the controls. Every broadcast is ignored unless
	 * the service holds this screen's playlist, so playback of another list does not touch this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			int playbackPosition;
			
			if (!isPlaylistPlaying())
				return;
			
			if ("com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.gardario.Music70s.radio.extra.STATE");
				intent.getIntExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				switch (AudioService.PlaybackState.valueOf(playerStateName))
				{
					// A new track is buffering: the title comes from the service, the clock and
					// seek bar reset to zero, and any blinking stops with the clock left visible.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if ((blinkTask != null) && (timeCurrentView != null))
						{
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// The seek bar is looked up here if it was not cached before; the title is
					// cleared unless it already shows no_track, so a stopped player shows an empty
					// title.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTask != null) && (timeCurrentView != null))
						{
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// refreshPlaybackState reschedules progressRunnable, so the clock starts
					// ticking once playback begins.
					case Playing:
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						if ((blinkTask != null) && (timeCurrentView != null))
						{
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// While paused the clock blinks until the next Preparing, Stopped or Playing
					// state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.start();
						break;
					default:
						break;
				}
				// The list is redrawn after any state change. recyclerView is set in onCreate and
				// is assumed to be non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches show the time; only a cached seek bar is moved. The seek bar is
				// cached only by the Stopped case and is cleared in onStop.
				if (seekBar != null)
				{
					playbackPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playbackPosition);
					setTimeText(TimeFormatter.format(playbackPosition));
				}
				else
				{
					playbackPosition = intent.getIntExtra("com.gardario.Music70s.radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(playbackPosition));
				}
			}
			else if ("com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text reads as no_track. A real text is blanked when the
				// service is stopped and the title is not no_track, which keeps the title cleared
				// by the Stopped case from coming back.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.gardario.Music70s.radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.gardario.Music70s.radio.broadcast.ERROR".equals(action))
			{
				// An error message from the service replaces the title.
				String errorMessage = intent.getStringExtra("com.gardario.Music70s.radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	private static boolean enabled = true;
	
	/**
	 * Initial tint colours, used as they are when applyThemeColors finds no toolbar theme.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	
	/**
	 * The last title shown by setTrackTitle; it is saved in and restored from the instance bundle.
	 */
	private String statusText;
	
	/**
	 * Shows share as an icon-if-room action when shareIconEnabled is set, and removes it
	 * otherwise. Keeps refresh only when needRefresh is set, which onCreate does for expandable
	 * playlists, and captures that item so the progress helpers can expand and collapse it. A
	 * progress start deferred while the menu did not exist is carried out here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareIconEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes false as the third argument of the parent's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Refresh saves the scroll position first, so that restoreListPosition in refreshList returns
	 * to the same row after the expanded list arrives. Repeat items count as handled only when a
	 * playlist exists. Shuffle items change the mode but leave handled false, so
	 * super.onOptionsItemSelected is still called for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int i = item.getItemId();
		boolean handled = false;
		switch (i)
		{
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			// Builds the share text from the first source that has one. First is the service's
			// now-playing title, unless it is no_track, followed by a space and the URI for a
			// remote item. Next is the playlist's current item through buildNowPlayingText. Last
			// is the station name. For example, title "Song" on a remote stream gives listening_to
			// formatted with "Song", a space, then the stream URI.
			case R.id.share:
			{
				String shareText = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem playlistItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(playlistItem);
				}
				
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
			}
			break;
			// Always answers with the no_current_track toast and does nothing else.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		return (handled || super.onOptionsItemSelected(item));
	}
	
	/**
	 * Example: title "Song", artist "Band", year "Y" and no album give "Song (Band, Y)". Adding
	 * album "LP" gives "Song (LP, Band, Y)". A non-empty result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		boolean hasArtist = false, hasYear = false, hasAlbum = false;
		String titleText = "";
		if (item != null)
		{
			String title = "", artist = "", album = "", year = "", extraText = "";
			
			title = item.title;
			// With no title, the URI alone becomes the text, with no extras and no second URI. If
			// the URI is empty too, the result is the empty string.
			if ((title == null) || (title.length() <= 0))
			{
				if ((item.uri != null) && (item.uri.length() > 0))
					titleText = item.uri;
			}
			else
			{
				album = item.album;
				artist = item.artist;
				year = item.year;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				if (year != null && year.length() > 0)
					hasYear = true;
				if (hasAlbum || hasArtist || hasYear)
				{
					extraText = " (";
					if (hasAlbum)
					{
						extraText += album;
						if (hasArtist)
							extraText += ", " + artist;
						if (hasYear)
							extraText = extraText + ", " + year;
					}
					else if (hasArtist)
					{
						extraText += artist;
						if (hasYear)
							extraText = extraText + ", " + year;
					}
					else if (hasYear)
						extraText += year;
					extraText += ")";
				}
				titleText = title + extraText;
				// A remote item also gets its URI after a space; for example, "Song (Band, Y)" for
				// a remote track becomes "Song (Band, Y) " followed by the URI.
				if (item.isRemote())
				{
					if (titleText.length() > 0)
						titleText += " ";
					titleText += item.uri;
				}
			}
		}
		
		return (titleText.length() > 0) ? getString(R.string.listening_to, titleText) : "";
	}
	
	/**
	 * Makes the playlist field the manager's current playlist and asks the manager to save it to
	 * the JSON file. The PLAYLIST_SAVED reply takes no action in the receiver.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.gardario.Music70s.radio.Radio81499.PlaylistManager.action.SAVE",
			null, this, Radio81499_PlaylistManager.class);
		intent.putExtra("com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio81499_playlist.json");
		Radio81499_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public String[] getParentClassNamesArray()
		{ return getResources().getStringArray(R.array.activity_000_classes); }
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate fills.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection is established. serviceBindRequested stops onStart
	 * from binding a second time while a bind is still pending. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * Receives the service instance through the binder's serviceRef. If that yields null,
	 * refreshPlaybackState returns at once and the method stops at the null check below. It then
	 * reconciles this screen's playlist with the service's and carries out any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			refreshPlaybackState();
			if ((audioService != null) && isPlaylistPlaying())
			{
				// The clock blinks when the activity reconnects to a paused service on this list,
				// since onStop stopped the blinker.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
						blinkTask.start();
				}
			}

			if ((playlist == null) || (audioService == null))
				return;
			
			// A service with no list or an empty list gets this screen's list without auto-play.
			// One holding the same list is kept, and this screen adopts the service's instance so
			// the adapter shows its current index. One holding a different list is left alone.
			Playlist playlistInUse = audioService.getPlaylist();
			if ((playlistInUse == null) || (playlistInUse.size() == 0))
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else
			{
				if (playlist.isSameAs(playlistInUse))
				{
					playlist = playlistInUse;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlistInUse);
				}
			}

			// An index from the launching intent wins over the plain first-track auto-play. As in
			// refreshList, either starts only when the service is stopped, or paused on another
			// list. Both are cleared so auto-play happens once.
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
			if (autoPlayTrackIndex >= 0)
			{
				if (canAutoPlay)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else
			{
				if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * autoPlayPending is true on a fresh launch that did not come from a notification.
	 * autoPlayTrackIndex comes from the launching intent's AutoPlayTrack extra on a fresh launch,
	 * and -1 means none. refreshList and onServiceConnected consume both.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Sets the index on the playlist, but takes the item from the adapter, so without an adapter
	 * or without a service nothing is played. It hands the playlist to the service and sends the
	 * play action with TRACK_INDEX. Clearing trackTitleView makes the next refreshPlaybackState
	 * pull the new title. When not bound, it binds with the play intent, and onServiceConnected
	 * later refreshes the controls.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else
					refreshPlaybackState();
			}
		}
	}
	
	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * saved scroll row. With both a playlist and a service it runs the one-time auto-play: the
	 * intent's index wins over track 0. Either plays only if the service is stopped, or paused on
	 * a different list. For example, with the service paused on this same list and index 2
	 * requested, the index is cleared without playing.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio81499));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else
			{
				// With no pending auto-play it returns early, leaving autoPlayPending false as it
				// already was.
				if (!autoPlayPending)
					return;
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(0);
			}
			// Reached after either branch, so a fresh launch auto-plays at most once even when the
			// service was busy.
			autoPlayPending = false;
		}
	}
	
	/**
	 * When connected, points the cache service at audio_cache.dat and queues a merge of this
	 * screen's cache file. Disconnection clears the bound flag and the cache helper.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.queueMerge("Radio81499_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	private AudioCacheService audioCacheService;
	private CacheRequest cacheHelper;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Gate the context menu items. With these initial values the ringtone, notification and alarm
	 * items are never added and share is, alongside the info item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;
	
	/**
	 * The same click listener serves OK and Cancel, and tells them apart by the which argument.
	 * Back or an outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	/**
	 * Applies the mode to the service and the playlist, then persists it under REPEAT_MODE with a
	 * synchronous commit. The toast is shown only for a non-empty message, which is why menu
	 * callers pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	
	/**
	 * Updates both this screen's list and the service's list, which may be different objects. The
	 * mode is stored under PLAYLIST_MODE, which getShuffleMode reads first, so the saved choice
	 * overrides the list's own mode on later loads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist playlistInUse = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlistInUse != null)
			playlistInUse.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	
	/**
	 * Reuses one Toast and changes its text, so quick toggles replace the message instead of
	 * queuing several toasts.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each run flips the clock between visible and invisible, which makes the time blink while
	 * paused. The Paused broadcast starts it; Preparing, Stopped, Playing and onStop stop it and
	 * force the clock visible.
	 */
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (titleBlinkState)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				titleBlinkState = !titleBlinkState;
			}
		}
	});
	/**
	 * The texts shown in the track-info dialog. showTrackInfo fills them, onPrepareDialog reads
	 * them, and they survive recreation through the instance bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is saved to the bundle so that a recreated activity
	 * knows a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask infoTask;
	/**
	 * Holds the URI of the last live stream whose status could not be read. It is written from the
	 * info task's callback and read on the main thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean configChanging;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private boolean progressWhenReady;
	private boolean needRefresh;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * True when the service's list isSameAs this screen's, whatever the playback state; most
	 * receivers and controls use it to decide whether a service event concerns this screen.
	 */
	private boolean isPlaylistPlaying()
	{
		return ((audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * The saved mode, else the list's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws if the stored text is not a ShuffleMode constant name; setShuffleMode
		// only ever stores name() values.
		Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private MenuItem refreshMenuItem;
	
	/**
	 * Example: onCreate calls this before the menu exists, so only progressWhenReady is set, and
	 * onCreateOptionsMenu later expands the refresh item.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}
	
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}
	
	private final Handler handler = new Handler();
	
	private boolean titleBlinkState = false;
	
	/**
	 * Polls the service's position and shows it. A position of -1 shows 0:00 and is also passed to
	 * the seek bar. It reposts itself after one second only while playing, on the seek bar if
	 * cached and otherwise on the clock view. onStop removes it from both views.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int playbackPosition = audioService.getPosition();
					if (playbackPosition != -1)
					{
						seekBar.setProgress(playbackPosition);
						setTimeText(TimeFormatter.format(playbackPosition));
					}
					else
					{
						seekBar.setProgress(playbackPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					int playbackPosition = audioService.getPosition();
					if (playbackPosition != -1)
						setTimeText(TimeFormatter.format(playbackPosition));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
	
	private Playlist playlist;
	
	/**
	 * Reads the row saved by saveListState from this activity's own preferences, defaulting to the
	 * top row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
		if (myPrefs != null)
		{
			int listIndex = myPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// A row that is not completely visible gives NO_POSITION, which is stored as 0.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION)
				first = 0;
			SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
			if (myPrefs != null)
			{
				SharedPreferences.Editor editor = myPrefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);
					if (playlist != null)
					{
						// playlist.playbackState must be non-null here, or name() throws.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
		
	/**
	 * A shared preferences file for the repeat and shuffle modes, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private static final String PREFS_NAME = "com.gardario.Music70s.radio.AudioActivity";
	
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	
	/**
	 * -1 means no sound request is pending. The code holds the menu group 1 to 3 and the mode
	 * holds the track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestMode = -1;
	/**
	 * The request code for the system write-settings screen; onActivityResult checks it.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Set to the default station in onCreate; used for the share text when nothing better is
	 * available.
	 */
	int stationIndex = -1;
	
	private int displayRotation = -1;
	
	/**
	 * True only for a non-null URI that differs from the last failed stream. For example, after
	 * stream U failed, lastBadHtml holds U, so isNewHtml(U) is false and the next info request for
	 * U shows its info without fetching.
	 */
	private boolean isNewHtml(String html)
	{
		boolean result = false;
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
				result = true;
		}
		return result;
	}
	
	/**
	 * Called from the info tasks' callbacks and from the skip path in onPrepareDialog. It clears
	 * the task and the pending item, then posts the work to the main thread, where it removes the
	 * progress dialog, fills the trackInfo fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info)
	{
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String shoutcastInfo = "";
					removeDialog(PLAYLIST_ITEM_INFO_PROGRESS);
					// Compared by reference with the marker from TrackMetadata.empty().
					if ((info != null) && (info != TrackMetadata.empty()))
					{
						String lineSep = System.getProperty("line.separator");
						// With a stream song title, the dialog title becomes the item title, two
						// line separators, then that song title.
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						
						// The stream section lists online or offline status, current and unique
						// listeners, peak, maximum and bitrate, each on its own line.
						shoutcastInfo = getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline
							) + lineSep;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_peak_listeners,
							info.peakListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_max_listeners,
							info.maxListeners) + lineSep;
						shoutcastInfo += getString(R.string.metadata_bitrate,
							info.bitrate
							);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(PLAYLIST_ITEM_INFO);
					isNewHtml(item.uri);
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
	
	private View trackInfoView;
	
	boolean showingTrackInfo;
	
	/**
	 * Dialog ids for showDialog: the info dialog and the indeterminate progress shown while the
	 * info is fetched.
	 */
	private static final int PLAYLIST_ITEM_INFO = 2;
	private static final int PLAYLIST_ITEM_INFO_PROGRESS = 3;
	
	/**
	 * For the info dialog, each section is shown only when its text is non-empty, and the title
	 * falls back to track_has_no_title. For the progress dialog, preparing it is what starts the
	 * info fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case PLAYLIST_ITEM_INFO:
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
						trackInfoTitle :
						getString(R.string.track_has_no_title)
					);
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted rather than run at once, so it happens on a later
						// main-thread pass after the description text is set; the offset comes
						// from the bundle after recreation.
						if (scrollView != null)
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
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		break;
		case PLAYLIST_ITEM_INFO_PROGRESS:
		{
			// Chooses the fetcher by item kind. A live stream uses ShoutcastInfoTask unless it
			// just failed. An asset uses AssetInfoTask on a descriptor opened from the assets.
			// Anything else uses StreamInfoTask. A missing item closes the dialog with an error
			// toast.
			final AudioItem selectedItem = pendingTrackItem;
			if (selectedItem != null)
			{
				if (selectedItem.type.isLiveStream())
				{
					if (!isNewHtml(selectedItem.uri))
					{
						showTrackInfo(selectedItem, TrackMetadata.empty());
						return;
					}
					
					// Kept set while the task runs, so onSaveInstanceState can store the item if
					// the activity is recreated mid-fetch.
					pendingTrackItem = selectedItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackMetadata info)
						{
							// Remember a stream whose status page could not be read
							if ((info == null) || (info == TrackMetadata.empty()))
								lastBadHtml = selectedItem.uri;
							else
								lastBadHtml = null;
							showTrackInfo(selectedItem, info);
						}
					};
					ShoutcastInfoTask asyncTask = new ShoutcastInfoTask(callback);
					infoTask = asyncTask;
					asyncTask.execute(new String[] { selectedItem.uri });
				}
				else
				{
					pendingTrackItem = selectedItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackMetadata info)
						{
							showTrackInfo(selectedItem, info);
						}
					};
					if (selectedItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							String fileName = selectedItem.uri;
							// A non-empty playlist folder is prefixed: folder "audio" and URI
							// "a.mp3" open "audio/a.mp3".
							String audioFolder = (playlist != null) ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
								fileName = audioFolder + "/" + fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the task never runs, so the state is
							// cleared here and the progress dialog is closed with a toast instead.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(PLAYLIST_ITEM_INFO_PROGRESS);
										Toast.makeText(Radio81499.this,
											getString(R.string.could_not_get_asset_info, selectedItem.uri),
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] { selectedItem.uri });
					}
				}
			}
			else
			{
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(PLAYLIST_ITEM_INFO_PROGRESS);
							showToast(getString(R.string.could_not_get_stream_info,
								getString(R.string.error_could_not_get_selected_item)));
						}
					});
			}
		}
		break;
		}
	}
	
	/**
	 * The info dialog inflates trackInfoView once, and onPrepareDialog refills it. OK and cancel
	 * clear showingTrackInfo so that it is not restored after recreation. Cancelling the progress
	 * dialog cancels a running fetch and removes the dialog, so the next request creates and
	 * prepares it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case PLAYLIST_ITEM_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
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
		}
		break;
		case PLAYLIST_ITEM_INFO_PROGRESS:
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
						removeDialog(PLAYLIST_ITEM_INFO_PROGRESS);
					}
				}
			});
			dialog = progress;
		}
		break;
		default:
		{
			dialog = super.onCreateDialog(id);
		}
		break;
		}
		return dialog;
	}
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; a valid row plays at once.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Every item is added with the row position as its id, which onContextItemSelected reads back
	 * as the track index. The group number selects the action: 6 info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share. The ringtone item also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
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
		// Play hands this list to the service and plays its current index, or 0 when there is no
		// playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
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
			// Prev and next go through the service only when it holds this list. Otherwise they
			// move the list's own cursor and redraw the rows without playing anything.
			if (isPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle according to the effective mode, which may
			// come from the saved preference.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, treating a missing list or mode
			// as OFF. For example, OFF becomes ONE_TRACK with the repeating_current_song toast.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	 * Dispatches by group, using the item id as the track index set in onCreateItemContextMenu. An
	 * id of -1 and unknown groups go to super, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					// Only stores the item. Showing the progress dialog runs onPrepareDialog,
					// which starts the fetch for pendingTrackItem.
					pendingTrackItem = audioItem;
					showDialog(PLAYLIST_ITEM_INFO_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1:
				if (ringtoneEnabled)
				{
					// Each sound group starts at the write-settings step unless settings are
					// already writable, and then goes on to the storage-permission step.
					if (canWriteSettings())
						requestRingtonePermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Downloads and then plays the track. A PendingIntent for the audio service's play
			// action carries the index, playlist id, manager prefix, title and a nested
			// PendingIntent that reloads the playlist. Each PendingIntent gets its own fresh
			// request code from RequestCodes.next(). The bound cache service is used directly if
			// present; otherwise a DOWNLOAD intent with auto-play is started.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.gardario.Music70s.radio.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio81499_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.gardario.Music70s.radio.extra.TITLE", title);
						Intent loadIntent = Radio81499_PlaylistManager.createLoadIntent(this, "Radio81499_playlist.json");
						playIntent.putExtra("com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, service);
							}
							else
							{
								Intent downloadIntent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download with no auto-play, through the bound cache service or through a
			// DOWNLOAD intent.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gardario.Music70s.radio.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop (group 17 below) act only when the chosen row is the current track of
			// the list that the service holds.
			case 16:
				if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the cached playback progress of the chosen track to 0, and first stops
			// playback if that track is currently playing from this list. The rows are redrawn
			// only if something changed.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file, through the bound cache service or through a DELETE intent.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.gardario.Music70s.radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCached(audioItem.uri);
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
	 * Inflates the controls into the stub, wires the buttons and the list, and restores the
	 * track-info and refresh state from the bundle. It then obtains the playlist: an idle manager
	 * with an expandable playlist gets a LOAD request, a non-expandable playlist is built here
	 * from resource arrays, and a busy manager is left to finish and answer through the receiver.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio81499_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
			// find the inflated controls rather than the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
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
		
		boolean gettingTrackInfo;
		if (bundle != null)
		{
			gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			// A saved item means a fetch was in progress, and it counts as getting track info even
			// if the dialog was not showing.
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// The intent's track index is read only on a fresh start, and auto-play is pending
			// only on a fresh start not opened from a notification, so recreation does not restart
			// playback.
			if (bundle == null)
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		autoPlayPending = (bundle == null) && !fromNotification;
		
		if (!Radio81499_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81499_track_types,
				R.array.Radio81499_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The maximum age is 86400000 ms (24 hours), or 0 when the info dialog was showing
				// or a fetch was pending.
				startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio81499/radio_playlist_46";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio81499_track_files,
					R.array.Radio81499_track_titles,
					R.array.Radio81499_track_descriptions,
					R.array.Radio81499_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			if (bundle == null)
			{
				// On a fresh start while the manager is busy, expandability is recomputed so the
				// refresh item appears; after recreation the values restored from the bundle are
				// used.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio81499_track_types,
					R.array.Radio81499_track_files);
			}
			if (Radio81499_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		applyThemeColors(-1);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels an info fetch so its callback cannot post into a destroyed activity. Unbinding
		// from the service happens in onStop, not here.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll row and playback state each time the screen leaves the foreground.
		saveListState();
		configChanging = false;
	}
	
	/**
	 * Request codes 1, 2 and 3 are the menu groups and map to sound types 1, 2 and 4 when granted.
	 * Other codes go to super. The pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingRequestMode, 1);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingRequestMode, 2);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingRequestMode, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestMode = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on return: a manager status of EXPANDED re-runs
		// the expansion, and SAVED reloads the file with a maximum age of one day.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio81499_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise the
		// stored offset is not written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Refreshed from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent only once per start cycle; the bind flags stop a second
		// request before onServiceConnected arrives.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.gardario.Music70s.radio.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.broadcast.STATE_CHANGED");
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
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardario.Music70s.radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardario.Music70s.radio.Radio81499.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// audioService keeps its value after onStop, so on a restart this can refresh the controls
		// from the old reference before the new connection arrives.
		refreshPlaybackState();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is not saved while the manager is still saving or expanding.
		if (playlistExpandable && !Radio81499_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when a bind was only requested as well, so a bind still in flight is released
		// too.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// onServiceConnected starts the blinker again if playback is still paused.
		if (blinkTask != null)
		{
			blinkTask.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}
		// Removes pending clock updates from both views, because progressRunnable may have been
		// posted on either.
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);
		if (seekBar != null)
			seekBar.removeCallbacks(progressRunnable);
		// Cleared so the next lookups find fresh views, and so the title is pulled again from the
		// service after the restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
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
	 * Reconciles each track's cache record with the files on disk and with what the service is
	 * playing, then redraws the list if anything changed. activity must be assigned before
	 * execute, because both doInBackground and onPostExecute use it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio81499 activity;
		
		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean bChanged = (Boolean) result;
			if (!isCancelled() && bChanged)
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
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean bChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// When storageReady, which takes NetworkState.isWifi(), is false, no file counts
				// as present, so flagged tracks are unflagged and downloaded ones drop to NONE.
				boolean storageReady = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, each track is compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							boolean currentIsThisTrack = track.isSameAs(currentTrack);
							if (activity.audioCacheService.isRegistered(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A flagged record whose file is missing is unflagged. A
								// DOWNLOADED record is flagged when its file exists and reset to
								// NONE otherwise, and counts as a change either way.
								if (cacheItem.flagged)
								{
									boolean usbValid = false;
									if (storageReady && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										usbValid = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if (!usbValid)
									{
										activity.audioCacheService.setFlagged(url, false);
										bChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean usbValid = false;
									if (storageReady && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										usbValid = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if (usbValid)
										activity.audioCacheService.setFlagged(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									bChanged = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// Uses the state read before the updates above. Downloads still
								// QUEUED are queued again when downloads are allowed, the track is
								// downloadable and it is not a live stream.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
								{
									if (track.isDownloadable())
									{
										if (!track.type.isLiveStream())
										{
											activity.audioCacheService.queueDownload(track.uri);
										}
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING record for a track that is not the
									// service's current track of this list becomes STOPPED.
									if (!playlistPlaying || !currentIsThisTrack)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										bChanged = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and no change otherwise.
							if (playlistPlaying && currentIsThisTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									bChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									bChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run. A flagged track whose file still
					// exists, and a record that is neither flagged nor DOWNLOADED, skip the change
					// mark. For example, a DOWNLOADED track with its file present is flagged and
					// counts as a change.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							if (activity.audioCacheService.isRegistered(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.flagged)
								{
									boolean usbValid = false;
									if (storageReady && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										usbValid = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if (usbValid)
										continue;
									else
										activity.audioCacheService.setFlagged(url, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean usbValid = false;
									if (storageReady && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										usbValid = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if (usbValid)
										activity.audioCacheService.setFlagged(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								else
									continue;
								
								bChanged = true;
							}
						}
					}
				}
			}
			// Boxed to Boolean, which onPostExecute casts back and tests before redrawing.
			return bChanged;
		}
	}
}
