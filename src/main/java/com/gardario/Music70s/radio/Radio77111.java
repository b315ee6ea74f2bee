/*
 * Shows one radio station's playlist in a RecyclerView with a play, pause and stop bar, and drives
 * a bound AudioService by sending it start intents that carry a track index. The playlist is
 * either built at once from resource arrays or requested from Radio77111_PlaylistManager, which
 * answers through local broadcasts that PlaylistManagerReceiver hands to the service before the
 * list view is redrawn. onStart binds the service and registers three local receivers, and onStop
 * undoes both and saves the playlist. The playlist, audioService and pending-permission fields are
 * shared by the click, context menu, dialog and receiver paths.
 */
package com.gardario.Music70s.radio;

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
import android.content.res.Resources;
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
 * Implements the control-bar click listener and the adapter's item-click and context-menu
 * callbacks, so PlaylistAdapter routes row taps and long presses back into playTrack and
 * onContextItemSelected.
 */
public class Radio77111 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;

	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

	// Menú de contexto - tipo de permiso de escritura pendiente, ID de elemento
	private int pendingPermissionType = -1;
	/**
	 * A value of -1 in both fields means no request is waiting. setRingtoneWithPermission and
	 * requestWriteSettings store them before leaving for a system dialog, and onActivityResult and
	 * onRequestPermissionsResult read them to resume. Types 1, 2 and 3 mean ringtone, notification
	 * and alarm, and also serve as the storage-permission request codes.
	 */
	private int pendingItemId = -1;

	/**
	 * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; both share paths use it
	 * to name the station when no track text is available.
	 */
	int stationId = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM; // Tipo de reproductor según las preferencias

	/**
	 * The activity's own list. onServiceConnected swaps it for the service's instance when both
	 * describe the same list, and PlaylistManagerReceiver replaces it with each loaded or expanded
	 * playlist.
	 */
	private Playlist playlist;

	private CacheRequest cacheObserver;

	private Toast toast = null;

	private int themeColor = -536870913;
	private int themeColorAccent = -536870913;

	/**
	 * audioBinding is set as soon as bindService is called and audioBound once onServiceConnected
	 * runs. onStart binds only when both are false, so a connection still pending is not bound a
	 * second time, and onStop clears both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Receivers para varios servicios
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Obtained in onCreate before onStart can use it. A non-null receiver field below means that
	 * receiver is registered with this manager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;

	// Tareas varias
	private CacheSyncTask cacheSyncTask;
	/**
	 * The metadata fetch in flight, if any. showTrackInfo clears it when results arrive, the
	 * progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;

	// Interfaz de usuario de la lista de reproducción
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Computed in onCreate from the track-type and track-file arrays and kept across rotation. It
	 * decides whether the playlist comes from the manager, whether onStop saves it and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * The last text given to setTrackTitle, stored even when no title view exists, so it can be
	 * saved in the instance state and compared against the no_track string.
	 */
	private String statusText;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	// Indica si el elemento debe reproducirse automáticamente cuando se inicia la actividad por primera vez
	private boolean autoPlayOnStart;

	/**
	 * Read from the "AutoPlayTrack" extra only on a fresh creation. Whichever of
	 * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
	 * it and resets it to -1, so the request plays at most once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * These gate both the context-menu entries and their handlers; with the false defaults the
	 * ringtone, notification and alarm entries are not added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	/**
	 * shareEnabled controls the context-menu share entry and showShareAction the toolbar share
	 * action.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Elementos de la interfaz de usuario de los controles de audio
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Looked up only when a Stopped state arrives and set to null in onStop; progressRunnable and
	 * the position broadcast update it only while it is non-null.
	 */
	private SeekBar seekBar;

	// Estado del parpadeo del tiempo actual
	private boolean titleBlinkVisible = false;

	/**
	 * Bound to the thread that creates the activity; the track-info paths post through it so
	 * dialog changes run as separate steps on that thread.
	 */
	private final Handler handler = new Handler();


	// Configuración de la apariencia y funcionalidad de Toolbar
	private MenuItem refreshMenuItem;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely.
	 */
	private boolean needRefresh;

	private int toolbarColor;
	/**
	 * True when a refresh animation was asked for but could not start yet because the menu item
	 * did not exist; onCreateOptionsMenu starts it later. Saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;

	// Datos para el diálogo de información de la pista
	boolean showingTrackInfo;
	/**
	 * Track info text filled by setTrackInfo, read by onPrepareDialog for dialog 2 and saved in
	 * the instance state so an open dialog survives rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; showing dialog 3 makes onPrepareDialog start a task
	 * for it. Saved as a parcelable so a fetch in progress can be resumed after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The URI of a live stream whose info fetch returned no metadata; isNewBadHtml compares
	 * against it so a second request for the same URI shows empty info at once instead of fetching
	 * again.
	 */
	volatile String lastBadHtml;
	private int screenRotation = -1;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog and onSaveInstanceState look up its child
	 * views.
	 */
	private View trackInfoView;

	/* Texto a compartir para la pista: título con los datos disponibles y, si aplica, su URI */
	private String buildTrackTitle( AudioItem item )
	{
		// Worked example: title "Song", artist "A", no album and year "1977" give "Song (A,
		// 1977)". Album "B" alone gives "Song (B)". With no title, the URI alone is used, or an
		// empty string if there is none. A non-empty result goes through the listening_to string.
		String text = "";
		// A null item, or one with neither title nor URI, leaves text empty.
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The detail parentheses are added only if at least one of artist, album or year
				// is present, so a bare title stays as it is.
				if ( hasArtist || hasAlbum || hasYear )
				{
					String details = title + " (";
					if ( hasArtist )
					{
						details = details + artist;
						if ( hasAlbum )
							details = details + ", " + album;
						if ( hasYear )
							details = details + ", " + year;
					}
					else if ( !hasAlbum )
					{
						// With no artist and no album the year alone goes in: "Song" with year
						// "1977" gives "Song (1977)".
						if ( hasYear )
							details = details + year;
					}
					else
					{
						details = details + album;
						if ( hasYear )
							details = details + ", " + year;
					}
					title = details + ")";
				}

				// Remote items get the URI appended after a space, so a shared message also tells
				// where the stream lives; local items share only the title.
				if ( item.isRemote() )
				{
					text = ( title.length() > 0 ? title + " " : title ) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
				{
					text = item.uri;
				}
			}
		}
		// An empty result is returned unformatted so callers can test its length and substitute
		// the station name instead.
		if ( text.length() == 0 )
			return text;
		return getString( com.gardario.Music70s.radio.R.string.listening_to, text );
	}

	/**
	 * Resumes or starts a ringtone, notification or alarm assignment once external storage may be
	 * written. The pending fields are saved first because both the rationale dialog and the system
	 * permission prompt return later through other callbacks. When permission is already granted,
	 * type 1, 2 or 3 is mapped to the RingtoneManager type and handed to setRingtoneFor, and the
	 * pending request is cleared.
	 */
	private void setRingtoneWithPermission( int permissionType, int itemId )
	{
		this.pendingPermissionType = permissionType;
		this.pendingItemId = itemId;

		// The permission string is written literally; it is the same value as the platform's
		// WRITE_EXTERNAL_STORAGE constant.
		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED )
		{
			// When the platform says a rationale should be shown, the user sees the explanation
			// first and the system prompt is requested only from its positive button.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) )
			{
				showPermissionDialog( getString( com.gardario.Music70s.radio.R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions( Radio77111.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType );
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingItemId = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							pendingPermissionType = -1;
							pendingItemId = -1;
						}
					} );
				return;
			}
			// The type doubles as the request code, so onRequestPermissionsResult can tell from
			// codes 1 to 3 which sound to set.
			ActivityCompat.requestPermissions( this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType );
			return;
		}

		// Any type other than 1, 2 or 3 does nothing here but still clears the pending request
		// below.
		switch ( permissionType )
		{
			case 1:
				setRingtoneFor( itemId, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setRingtoneFor( itemId, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setRingtoneFor( itemId, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
		}
		this.pendingPermissionType = -1;
		this.pendingItemId = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, telling it how old the
	 * data may be. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes PlaylistManagerReceiver call expandPlaylist. Callers pass 86400000 ms,
	 * that is 24 hours, or 0 from onCreate when a track info dialog is showing or pending.
	 */
	private void startLoadingPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.action.LOAD", null, this,
			Radio77111_PlaylistManager.class );
		intent.putExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77111_playlist.json" );
		intent.putExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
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

	/**
	 * Callback target of the track info tasks. The task and pending item are cleared at once, and
	 * the dialog work is posted: the progress dialog 3 is removed, the fields are filled, the
	 * scroll is reset to the top and dialog 2 is shown, whose onPrepareDialog copies the fields
	 * into its views.
	 */
	void showTrackInfo( final AudioItem item, final TrackMetadata metadata )
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );
					setTrackInfo( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					// A live stream that yields no metadata, whether null or the identical empty()
					// instance, has its URI remembered so a repeat request skips the network
					// fetch.
					if ( item.type.isLiveStream() && ( metadata == null || metadata == TrackMetadata.empty() ) && isNewBadHtml( item.uri ) )
						lastBadHtml = item.uri;
				}
			} );
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, since they may be
	 * different objects, then stores it under "PLAYLIST_MODE", which getPlaylistMode reads back.
	 * The toast appears only for a non-empty message; the options-menu items pass null.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// commit writes synchronously, so the next getPlaylistMode call, such as a second shuffle
		// tap, already sees the new value.
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * Same pattern as setShuffleMode but for repeat, stored under "REPEAT_MODE". The
	 * playlist-manager broadcasts reset the activity list's repeat mode to OFF whenever a new list
	 * arrives.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * Builds the dialog text from the item and optional stream metadata. With metadata, a song
	 * title "X" under item title "Station" gives "Station", two line separators, then "X", and a
	 * five-line block of status, current and unique listeners, peak, maximum and bitrate.
	 */
	private void setTrackInfo( AudioItem item, TrackMetadata metadata )
	{
		String shoutcast;
		// Compared by identity with TrackMetadata.empty(), so only that shared instance, or null,
		// counts as no metadata.
		if ( metadata != null && metadata != TrackMetadata.empty() )
		{
			String lineSeparator = System.getProperty( "line.separator" );
			// An empty song title leaves just the item title, without the blank lines.
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
				.append( getString( metadata.status != 0 ? com.gardario.Music70s.radio.R.string.metadata_status_online
					: com.gardario.Music70s.radio.R.string.metadata_status_offline ) ).append( lineSeparator )
				.append( getString( com.gardario.Music70s.radio.R.string.metadata_current_listeners,
					Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) ).append( lineSeparator )
				.append( getString( com.gardario.Music70s.radio.R.string.metadata_peak_listeners,
					Integer.valueOf( metadata.peakListeners ) ) ).append( lineSeparator )
				.append( getString( com.gardario.Music70s.radio.R.string.metadata_max_listeners,
					Integer.valueOf( metadata.maxListeners ) ) ).append( lineSeparator )
				.append( getString( com.gardario.Music70s.radio.R.string.metadata_bitrate,
					Integer.valueOf( metadata.bitrate ) ) ).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections after any fetch.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers the back key and touches outside.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * The pause button appears only if the service is playing and the list it plays is this
	 * activity's; otherwise play shows, so another screen's playback never shows pause here.
	 * Buttons are looked up lazily and skipped when absent.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if ( playButton == null )
			playButton = (ImageButton) findViewById( com.gardario.Music70s.radio.R.id.play );
		if ( playButton != null )
		{
			playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( com.gardario.Music70s.radio.R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the file
	 * at the service's path must exist on disk.
	 */
	private boolean isCachedFileExisting( String fileName )
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File( audioCacheService.getFilePath( fileName ) ).exists();
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml( String url )
	{
		return url != null && !url.equals( lastBadHtml );
	}

	/**
	 * From API 23 on, changing system sounds needs the separate write-settings grant, which only a
	 * system screen can give. The positive button opens that screen for this package with request
	 * code 50, which onActivityResult checks; negative or cancel drops the pending request.
	 */
	private void requestWriteSettings( int permissionType, int itemId )
	{
		this.pendingPermissionType = permissionType;
		this.pendingItemId = itemId;

		showPermissionDialog( getString( com.gardario.Music70s.radio.R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
							intent.setData( Uri.parse( "package:com.gardario.Music70s.radio" ) );
							startActivityForResult( intent, 50 );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingItemId = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingPermissionType = -1;
					pendingItemId = -1;
				}
			} );
	}

	/* Pasa la lista de reproducción recibida al servicio, conservando la pista actual si es la misma lista */
	private void setPlaylistFromBroadcast( Playlist newPlaylist )
	{
		// Hands a newly loaded list to the service without losing its place.
		// PlaylistManagerReceiver assigns the new list to the playlist field before calling, so
		// the matches check below compares the service's list with the new one too. A service with
		// no list simply receives it.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				// When the service's list does not match, its cursor must be carried over; if it
				// is a different list altogether, the service is left untouched playing its own.
				if ( !servicePlaylist.matches( playlist ) )
				{
					if ( !servicePlaylist.isSameAs( newPlaylist ) )
					{
						return;
					}
					// The service's own index is trusted only when its item is the one actually
					// playing. Otherwise the playing item is searched in the new list by item,
					// then by URI: if the service plays an item found at index 2 of the new list,
					// the new list's cursor becomes 2.
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's cursor as it was.
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// Copies the live playback state so the new list reports the same playing, paused
				// or stopped state as the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is created lazily and reused, so rapid messages replace the text shown instead of
	 * queueing separate toasts. Null or empty messages are ignored.
	 */
	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Tints the control bar from a text color. A color of -1 means resolve the primary color of
	 * the toolbar_theme attribute; if that attribute resolves to 0, themeColor keeps its earlier
	 * value. The accent color is derived the same way with themeColor as fallback.
	 */
	private void applyToolbarTheme( int color )
	{
		if ( color == -1 )
		{
			int themeResId = ThemeUtils.resolveAttribute( this, com.gardario.Music70s.radio.R.attr.toolbar_theme );
			if ( themeResId != 0 )
			{
				color = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeResId ) );
				this.themeColor = color;
			}
		}
		else
		{
			this.themeColor = color;
		}
		// The accent starts as the main color so it still has a value when no toolbar theme
		// exists.
		themeColorAccent = this.themeColor;
		int themeResId = ThemeUtils.resolveAttribute( this, com.gardario.Music70s.radio.R.attr.toolbar_theme );
		if ( themeResId != 0 )
		{
			themeColorAccent = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, themeResId ), this.themeColor );
		}

		ImageView playView = (ImageView) findViewById( com.gardario.Music70s.radio.R.id.play );
		if ( playView != null )
		{
			playView.setColorFilter( this.themeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseView = (ImageView) findViewById( com.gardario.Music70s.radio.R.id.pause );
		if ( pauseView != null )
		{
			pauseView.setColorFilter( this.themeColor, PorterDuff.Mode.SRC_IN );
		}
		TextView titleView = (TextView) findViewById( com.gardario.Music70s.radio.R.id.track_title );
		if ( titleView != null )
		{
			titleView.setTextColor( this.themeColor );
		}
		TextView timeView = (TextView) findViewById( com.gardario.Music70s.radio.R.id.time_current );
		if ( timeView != null )
		{
			timeView.setTextColor( this.themeColor );
		}
		ImageView stopView = (ImageView) findViewById( com.gardario.Music70s.radio.R.id.stop );
		if ( stopView != null )
		{
			stopView.setColorFilter( this.themeColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Checks run in a fixed order, each showing a toast and returning on failure: storage mounted,
	 * playlist present, index valid, item not a live stream, and for ringtones a phone radio. Only
	 * then is SetRingtoneService started; its outcome is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFor( int itemIndex, int ringtoneType )
	{
		// getRingtoneTypeName throws for types other than ringtone, notification and alarm, so
		// callers pass only those three RingtoneManager values.
		if ( !isExternalStorageMounted() )
		{
			Toast.makeText( this, getString( com.gardario.Music70s.radio.R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}
		if ( playlist == null )
		{
			Toast.makeText( this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item;
		if ( playlist.isValidIndex( itemIndex ) )
		{
			item = playlist.getItem( itemIndex );
		}
		else
		{
			item = null;
		}
		if ( item == null )
		{
			Toast.makeText( this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}
		if ( item.type.isLiveStream() )
		{
			Toast.makeText( this,
				getString( com.gardario.Music70s.radio.R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ),
				Toast.LENGTH_LONG ).show();
			return;
		}
		// Only the ringtone type needs telephony; notification and alarm sounds are allowed on
		// devices without a phone radio.
		if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText( this, com.gardario.Music70s.radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;
		}
		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "com.gardario.Music70s.radio.SetRingtoneService.AUDIO_ITEM", item );
		intent.putExtra( "com.gardario.Music70s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
		intent.putExtra( "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
		startService( intent );
	}

	private void setCurrentTimeText( String text )
	{
		if ( timeCurrentView == null )
		{
			timeCurrentView = (TextView) findViewById( com.gardario.Music70s.radio.R.id.time_current );
		}
		if ( timeCurrentView != null )
		{
			timeCurrentView.setText( text );
		}
	}

	/**
	 * Moves the playlist cursor first, so the row shows as current even without a service.
	 * Playback starts only when the adapter has an item at the index and the service exists: the
	 * service receives the list, auto-play is disabled and a play intent carries the index.
	 */
	private void playTrack( int index )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( index );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( ( adapter != null ? adapter.getItem( index ) : null ) != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.gardario.Music70s.radio.extra.TRACK_INDEX", index );
			startService( intent );
			// Clearing the cached title view makes syncPlaybackUi fetch the new now-playing text
			// instead of keeping the old title.
			trackTitleView = null;
			// When not yet bound, the same intent is used to bind and the method returns;
			// onServiceConnected then runs syncPlaybackUi.
			if ( !audioBound )
			{
				audioBinding = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			syncPlaybackUi();
		}
	}

	/**
	 * Records the text in statusText before touching the view, so the saved state and the Stopped
	 * comparison see it even when the view is missing.
	 */
	private void setTrackTitle( String title )
	{
		statusText = title;
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( com.gardario.Music70s.radio.R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts, throwing
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName( int ringtoneType )
	{
		int resId;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_ALARM:
				resId = com.gardario.Music70s.radio.R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.gardario.Music70s.radio.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.gardario.Music70s.radio.R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( ringtoneType ) ) );
		}
		return getString( resId );
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it as the
	 * JSON file. A bare playlist holding the name, source, modes and owner class is published
	 * first through setCurrentPlaylist for the service to fill. The answer arrives as
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the refresh animation
	 * started at the end.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio77111_PlaylistManager.class );
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.name = "Radio77111/radio_playlist_13";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio77111_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
			com.gardario.Music70s.radio.R.array.Radio77111_track_files );
		intent.putExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
			com.gardario.Music70s.radio.R.array.Radio77111_track_titles );
		intent.putExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.gardario.Music70s.radio.R.array.Radio77111_track_descriptions );
		intent.putExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.gardario.Music70s.radio.R.array.Radio77111_track_types );
		intent.putExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77111_playlist.json" );
		intent.putExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshAnimation();
	}

	/**
	 * Does nothing until onCreate has set up the RecyclerView. The first call creates the adapter,
	 * later calls swap the list into it, and the saved scroll position is reapplied each time.
	 * Auto-play is then decided only once both playlist and service exist; otherwise
	 * onServiceConnected decides it.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
		{
			return;
		}
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
				com.gardario.Music70s.radio.R.layout.audio_list_row_radio77111 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		restoreListPosition();

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrackIndex >= 0 )
			{
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				// && binds tighter than ||: play when the service is stopped, or paused on another
				// list. Paused on this list does not restart, so a listener's pause is kept.
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
				{
					playTrack( autoPlayTrackIndex );
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				// With neither an auto-play index nor a first start pending, the list is only
				// shown.
				if ( !autoPlayOnStart )
				{
					return;
				}
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
				{
					playTrack( 0 );
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Mode 0 is private; the file name is shared with any other screen using the same name, so
	 * shuffle and repeat choices carry between them.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences( "com.gardario.Music70s.radio.AudioActivity", 0 );
	}

	/**
	 * Looks up the shuffle mode in order: stored preference, activity list, service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		// Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
		// constant.
		String storedMode = preferences != null ? preferences.getString( "PLAYLIST_MODE", null ) : null;
		if ( storedMode != null )
			shuffleMode = Playlist.ShuffleMode.valueOf( storedMode );
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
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

	/**
	 * Uses the activity's own private preferences, separate from getAudioPreferences; with nothing
	 * saved the list starts at row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences( 0 );
		if ( preferences != null )
		{
			int listIndex = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	/**
	 * Records the first fully visible row so restoreListPosition returns to it. When no row is
	 * fully visible the finder returns -1, which is stored as 0. The playlist's state and cursor
	 * are stored too.
	 */
	private void saveListState()
	{
		if ( layoutManager != null )
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == -1 )
			{
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences( 0 );
			if ( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", firstVisible );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The guard used throughout to tell this screen's playback from playback started elsewhere:
	 * true only when the service is set and its list isSameAs this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite( this ) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Expanding the refresh item's action view is what shows the animation. Without the item yet,
	 * refreshAnimating records the request and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			pending = false;
		}
		else
		{
			// Sin elemento de menú todavía: se inicia cuando se cree el menú
			pending = true;
		}
		refreshAnimating = pending;
	}

	/**
	 * Collapses the action view if the item exists and always clears the pending flag, so a later
	 * menu creation does not restart it.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshAnimating = false;
	}

	/**
	 * Brings the control bar in line with the service, but only when the service plays this list.
	 */
	private void syncPlaybackUi()
	{
		if ( audioService != null && isPlayingThisPlaylist() )
		{
			if ( audioService.hasTrack() )
			{
				// The title is fetched only when the cached view is null, which playTrack and
				// onStop arrange; otherwise broadcasts keep it current.
				if ( trackTitleView == null )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int position = audioService.getPosition();
				// A position of -1 shows "0:00". While playing, progressRunnable is scheduled one
				// second later and keeps rescheduling itself.
				setCurrentTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
				if ( audioService.isPlaying() && timeCurrentView != null )
				{
					timeCurrentView.postDelayed( progressRunnable, 1000L );
				}
			}
			else
			{
				setCurrentTimeText( "0:00" );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/**
	 * The manager reads the list published through setCurrentPlaylist, so that static call must
	 * come before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.action.SAVE", null, this,
			Radio77111_PlaylistManager.class );
		intent.putExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME", "Radio77111_playlist.json" );
		Radio77111_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by requestWriteSettings. If the
	 * grant is now present and a request is pending, setRingtoneWithPermission continues with the
	 * storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Acceso de escritura a la configuración para el tono de llamada, alarma, etc.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingPermissionType != -1 && pendingItemId != -1 )
				{
					setRingtoneWithPermission( pendingPermissionType, pendingItemId );
				}
			}
			else
			{
				// Limpieza de solicitudes pendientes de tono de llamada, alarma, etc.
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes control-bar and indicator taps by view id. Play, pause and stop need the service;
	 * previous and next fall back to moving the list cursor when the service plays something else.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view == null )
			return;

		int id = view.getId();

		if ( id == com.gardario.Music70s.radio.R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );

				audioService.playerType = 3;

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				// The service starts at the list's current index, or 0 when no list exists.
				intent.putExtra( "com.gardario.Music70s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3 );
				startService( intent );

				String event = getEventName();
				String activityName = getActivityTitleForAnalytics();
			}
		}
		else if ( id == com.gardario.Music70s.radio.R.id.pause )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == com.gardario.Music70s.radio.R.id.stop )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == com.gardario.Music70s.radio.R.id.prev )
		{
			// When another list is playing, only the cursor moves and rows redraw, so the screen's
			// selection changes without disturbing that playback.
			if ( isPlayingThisPlaylist() )
			{
				Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				// No se está reproduciendo esta lista: solo se mueve la pista actual y se actualiza la vista
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == com.gardario.Music70s.radio.R.id.next )
		{
			if ( isPlayingThisPlaylist() )
			{
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				// No se está reproduciendo esta lista: solo se mueve la pista actual y se actualiza la vista
				playlist.next( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		// Activar o desactivar el modo aleatorio
		else if ( id == com.gardario.Music70s.radio.R.id.indicator_shuffle )
		{
			// The stored mode decides the toggle, so SEQUENTIAL becomes SHUFFLE and every other
			// value becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( com.gardario.Music70s.radio.R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( com.gardario.Music70s.radio.R.string.audio_shuffle_is_off ) );
			}
		}
		// Cambiar el modo de repetición
		else if ( id == com.gardario.Music70s.radio.R.id.indicator_repeat )
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast; without a
			// list or mode the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch ( repeatMode )
			{
				// Off -> one track
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( com.gardario.Music70s.radio.R.string.repeating_current_song ) );
					break;

				// One track -> All tracks
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( com.gardario.Music70s.radio.R.string.repeating_all_songs ) );
					break;

				// All -> off
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( com.gardario.Music70s.radio.R.string.repeat_is_off ) );
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Negative indexes are ignored; any other index goes to playTrack, which checks it against the
	 * adapter.
	 */
	@Override
	public void onItemClick( int index )
	{
		if ( index < 0 )
			return;

		playTrack( index );

		String event = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/* Preparar menú de contexto para la canción seleccionada */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int index )
	{
		// The group id of each entry names the action and its item id carries the track index,
		// which onContextItemSelected decodes. No menu is built for a missing playlist or invalid
		// index.
		if ( playlist == null || !playlist.isValidIndex( index ) )
			return;

		AudioItem item = playlist.getItem( index );

		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			// Track info
			menu.add( 6, index, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( com.gardario.Music70s.radio.R.string.audio_context_menu_title );
		}

		// The ringtone entry also requires a phone radio, matching the check in setRingtoneFor.
		if ( ringtoneEnabled && hasTelephony() )
		{
			// Ringtone
			menu.add( 1, index, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_ringtone );
		}
		if ( notificationSoundEnabled )
		{
			// Notification sound
			menu.add( 2, index, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_notification_sound );
		}
		if ( alarmSoundEnabled )
		{
			// Alarm sound
			menu.add( 3, index, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_alarm_sound );
		}
		if ( shareEnabled )
		{
			menu.add( 4, index, 0, com.gardario.Music70s.radio.R.string.audio_context_menu_share );
		}
	}

	/**
	 * Decodes entries by group id: 6 track info, 1 to 3 sound assignment, 4 share, 11 to 19 cache
	 * and playback actions. An item id of -1 or an unknown group goes to the superclass; handled
	 * groups return true.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int itemId = item.getItemId();
		if ( itemId == -1 )
			return super.onContextItemSelected( item );

		// For group 6 the item is stored in pendingTrackItem and dialog 3 shown, whose
		// onPrepareDialog starts the fetch.
		int groupId = item.getGroupId();

		// Información de la pista
		if ( groupId == 6 )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( itemId );
				if ( audioItem != null )
				{
					pendingTrackItem = audioItem;
					showDialog( 3 );
				}
			}
			return true;
		}

		// Sound entries first need the write-settings grant; if absent, requestWriteSettings
		// detours through the system screen and onActivityResult comes back to
		// setRingtoneWithPermission.
		switch ( groupId )
		{
			case 1:
				if ( ringtoneEnabled )
				{
					if ( canWriteSettings() )
						setRingtoneWithPermission( 1, itemId );
					else
						requestWriteSettings( 1, itemId );
				}
				break;

			case 2:
				if ( notificationSoundEnabled )
				{
					if ( canWriteSettings() )
						setRingtoneWithPermission( 2, itemId );
					else
						requestWriteSettings( 2, itemId );
				}
				break;

			case 3:
				if ( alarmSoundEnabled )
				{
					if ( canWriteSettings() )
						setRingtoneWithPermission( 3, itemId );
					else
						requestWriteSettings( 3, itemId );
				}
				break;

			case 4:
				if ( shareEnabled )
				{
					Intent shareIntent = null;
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( itemId );
						if ( audioItem != null )
						{
							// Share text falls back to the station name when the item yields
							// nothing.
							String trackTitle = buildTrackTitle( audioItem );
							if ( trackTitle.length() == 0 )
								trackTitle = getString( com.gardario.Music70s.radio.R.string.listening_to,
									StationNames.getName( this, stationId ) );
							shareIntent = new Intent( android.content.Intent.ACTION_SEND );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, trackTitle );
						}
						else
						{
							Toast.makeText( this, com.gardario.Music70s.radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, com.gardario.Music70s.radio.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( shareIntent != null )
					{
						startActivity( shareIntent );
					}
				}
				break;

			// Descargar y reproducir
			case 11:
				// Download and play: a play intent is wrapped in a PendingIntent that the cache
				// service fires after the download, so playback starts from the cached file. Live
				// streams and items that are not downloadable are skipped.
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						// Separate request codes from RequestCodes.next keep the two
						// PendingIntents distinct, since the platform reuses a PendingIntent whose
						// request code and matching intent are the same.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent( "com.gardario.Music70s.radio.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.gardario.Music70s.radio.extra.TRACK_INDEX", itemId );
						playIntent.putExtra( "com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3 );
						if ( currentPlaylist != null )
						{
							playIntent.putExtra( "com.gardario.Music70s.radio.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						playIntent.putExtra( "com.gardario.Music70s.radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio77111_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() )
						{
							playIntent.putExtra( "com.gardario.Music70s.radio.extra.TITLE", title );
						}
						// Also passes a PendingIntent to the playlist manager's load intent, so
						// the playlist can be reloaded when the download finishes.
						Intent loadIntent = Radio77111_PlaylistManager.createLoadIntent( this, "Radio77111_playlist.json" );
						playIntent.putExtra( "com.gardario.Music70s.radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
						PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if ( autoplayIntent != null )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.download( audioItem.uri, false, true, autoplayIntent );
							}
							else
							{
								Intent downloadIntent = new Intent( "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri );
								downloadIntent.putExtra( "com.gardario.Music70s.radio.extra.AUTOPLAY", true );
								downloadIntent.putExtra( "com.gardario.Music70s.radio.extra.AUTOPLAY_INTENT", autoplayIntent );
								startService( downloadIntent );
							}
							String event = getEventName();
							String activityName = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText( this, com.gardario.Music70s.radio.R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;

			// Descargar
			case 12:
				// Download only: a bound cache service queues it directly; otherwise an intent
				// with autoplay false starts the service.
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
					{
						if ( audioCacheService == null )
						{
							Intent downloadIntent = new Intent( "com.gardario.Music70s.radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri );
							downloadIntent.putExtra( "com.gardario.Music70s.radio.extra.AUTOPLAY", false );
							startService( downloadIntent );
						}
						else
						{
							audioCacheService.queueDownload( audioItem.uri );
						}
					}
				}
				break;

			// Cancelar descarga
			case 13:
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null )
					{
						audioCacheService.cancelDownload( audioItem.uri );
					}
				}
				break;

			// Both groups start the selected track through playTrack.
			case 14:
			case 15:
				playTrack( itemId );
				String event = getEventName();
				String activityName = getActivityTitleForAnalytics();
				break;

			// Pausa
			case 16:
				// Pause and stop apply only when the chosen row is the current track of the list
				// the service is playing.
				if ( audioService != null && playlist != null
					&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
				break;

			// Detener
			case 17:
				if ( audioService != null && playlist != null
					&& playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				break;

			// Quitar de la caché
			case 18:
				// Resets the item's cache progress to 0, stopping playback first if it is the
				// current track here, and redraws rows only when something changed. Without a
				// bound cache service only the current-track case acts.
				if ( audioService != null && playlist != null )
				{
					boolean changed = false;
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						audioService.stopPlayback();
						if ( audioCacheService != null )
						{
							audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
						}
						changed = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
						changed = true;
					}
					if ( changed )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Borrar el archivo descargado
			case 19:
				// Deletes the cached file, directly through a bound cache service or with a DELETE
				// intent otherwise.
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( itemId );
					if ( audioItem != null )
					{
						if ( audioCacheService == null )
						{
							Intent deleteIntent = new Intent( "com.gardario.Music70s.radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class );
							deleteIntent.putExtra( "com.gardario.Music70s.radio.extra.FROM_URI", audioItem.uri );
							startService( deleteIntent );
						}
						else
						{
							audioCacheService.deleteCached( audioItem.uri );
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected( item );
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( com.gardario.Music70s.radio.R.string.Radio77111_activity_title );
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

	/**
	 * Reads the names of the parent activity classes from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		return res.getStringArray( com.gardario.Music70s.radio.R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable( this, "material" );
	}

	@Override protected boolean isToolbarEnabled() { return true; }

	/**
	 * Sets up views, restores saved dialog and title state, decides auto-play, then gets a
	 * playlist either from the manager or by building it in place. The RecyclerView and layout
	 * manager must exist before refreshPlaylistView runs in the non-expandable branch.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( com.gardario.Music70s.radio.R.string.Radio77111_activity_title );

		// Inflar la barra de controles de audio (se oculta si no se pudo inflar)
		ViewStub controlBarStub = (ViewStub) findViewById( com.gardario.Music70s.radio.R.id.music_controls );
		if ( controlBarStub != null )
		{
			controlBarStub.setLayoutResource( com.gardario.Music70s.radio.R.layout.radio_controls );
			// With View.NO_ID the inflated bar keeps the id from its own layout.
			controlBarStub.setInflatedId( View.NO_ID );
			View controlBarView = controlBarStub.inflate();
			if ( controlBarView == null )
				controlBarStub.setVisibility( View.GONE );
		}

		// Control principal
		if ( playButton == null )
			playButton = (ImageButton) findViewById( com.gardario.Music70s.radio.R.id.play );
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( com.gardario.Music70s.radio.R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		if ( stopButton == null )
			stopButton = (ImageButton) findViewById( com.gardario.Music70s.radio.R.id.stop );
		if ( stopButton != null )
			stopButton.setOnClickListener( this );

		// Referencia a la lista de reproducción recycler view
		recyclerView = (RecyclerView) findViewById( com.gardario.Music70s.radio.R.id.recycler );
		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize( true );

		// Usar un administrador lineal con recycler view
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Keeps any id already set and otherwise takes the default station index.
		if ( stationId == -1 )
		{
			stationId = StationNames.getDefaultIndex( this );
		}

		boolean autoPlayRequested = false;
		boolean trackInfoPending;

		// trackInfoPending becomes true when the info dialog was open or a fetch was in progress;
		// onCreate then asks for a fresh load with max age 0.
		if ( savedInstanceState != null )
		{
			// Datos del diálogo de información de la pista, si los hay
			trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			// The key must match onSaveInstanceState's "GettingTrackInfo"; a restored item means
			// the fetch is still pending.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackItem != null )
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// Obtener el título de la pista
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			// Restored so onCreateOptionsMenu starts a refresh animation that was pending before
			// recreation.
			refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if ( intent != null )
		{
			// The auto-play index is honoured only on first creation, so a rotation does not
			// replay the track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			autoPlayRequested = intent.getBooleanExtra( "fromNotification", false );
		}

		// Primera creación sin venir de la notificación -> comenzar a reproducir
		autoPlayOnStart = ( savedInstanceState == null && !autoPlayRequested );

		// When the manager is already loading or expanding, a new request is not sent; the result
		// of the running one will still reach PlaylistManagerReceiver.
		if ( !Radio77111_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this,
				com.gardario.Music70s.radio.R.array.Radio77111_track_types,
				com.gardario.Music70s.radio.R.array.Radio77111_track_files );

			// An expandable list keeps the refresh item and is requested from the manager; a fixed
			// list is built now from the four resource arrays and shown immediately.
			if ( playlistExpandable )
			{
				needRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed when a track info dialog is involved.
				long maxAgeMillis = ( showingTrackInfo || trackInfoPending ) ? 0L : 86400000L;

				// Cargamos la lista de reproducción (u obtenemos actualizaciones)
				startLoadingPlaylist( maxAgeMillis );
			}
			// Si no es expandible, generarla ahora
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.name = "Radio77111/radio_playlist_13";

				// Generar tracks desde los arrays de recursos
				builder = builder.addTracks( this,
					com.gardario.Music70s.radio.R.array.Radio77111_track_files,
					com.gardario.Music70s.radio.R.array.Radio77111_track_titles,
					com.gardario.Music70s.radio.R.array.Radio77111_track_descriptions,
					com.gardario.Music70s.radio.R.array.Radio77111_track_types );

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();

				// Generar lista de reproducción
				playlist = builder.build();

				// Actualizar adaptador y vista
				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation expandable and needRefresh are already restored, so they are
			// recomputed only on a fresh start.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this,
					com.gardario.Music70s.radio.R.array.Radio77111_track_types,
					com.gardario.Music70s.radio.R.array.Radio77111_track_files );
				needRefresh = playlistExpandable;
			}

			// Shows the animation for an expansion started earlier; the PLAYLIST_EXPANDED
			// broadcast stops it.
			if ( Radio77111_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}

		// Los botones de volumen controlan el volumen de la música
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, (LinearLayout) findViewById( com.gardario.Music70s.radio.R.id.contentAdLayout ) );

		// Display screen rotation
		WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
		// The rotation is kept in screenRotation.
		@SuppressWarnings( "deprecation" )
        Display display = wm.getDefaultDisplay();
		if ( display != null )
		{
			screenRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme resolve the color from the toolbar theme;
		// onToolbarSwatchReady later calls it again with a real text color.
		applyToolbarTheme( -1 );
	}

	/**
	 * Creates the managed dialogs: 2 for track info and 3 for the progress shown while info is
	 * fetched. Content is filled later in onPrepareDialog, which runs before each showing.
	 */
	@Override
	@SuppressWarnings( "deprecation" )
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		switch ( id )
		{
			// Información de la pista
			case 2:
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState look up its children.
				trackInfoView = LayoutInflater.from( this ).inflate( com.gardario.Music70s.radio.R.layout.audio_track_info, null );

				dialog = new android.support.v7.app.AlertDialog.Builder( this )
					.setTitle( com.gardario.Music70s.radio.R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int button )
                        {
                            showingTrackInfo = false;
                        }
                    } )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} )
					.create();

				break;

			// Obteniendo la información de la pista
			case 3:
				// The progress dialog is indeterminate because fetch tasks report only their final
				// result.
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;

				progressDialog.setMessage( getString( com.gardario.Music70s.radio.R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );

				// Cancelling stops and clears the running task and removes the dialog so the next
				// showDialog(3) creates and prepares it afresh.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelar la obtención de la información
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog( 3 );
						}
					}
				} );
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	/**
	 * Share becomes an always-visible action when enabled, or is removed. The refresh item is kept
	 * only when needRefresh is true, and a pending animation starts once that item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater;
		menuInflater = getMenuInflater();

		menuInflater.inflate( com.gardario.Music70s.radio.R.menu.radio_list_options_menu, menu );

		if ( showShareAction )
		{
			MenuItem shareItem = menu.findItem( com.gardario.Music70s.radio.R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setIcon( com.gardario.Music70s.radio.R.drawable.ic_share_black_24dp );
			}
		}
		else
		{
			menu.removeItem( com.gardario.Music70s.radio.R.id.share );
		}

		if ( needRefresh )
		{
			refreshMenuItem = menu.findItem( com.gardario.Music70s.radio.R.id.refresh );

			// Iniciar la animación pendiente ahora que existe el elemento de menú
			if ( refreshAnimating )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( com.gardario.Music70s.radio.R.id.refresh );
		}

		// Passes the inflater and menu on to the superclass's three-argument variant.
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd( this, (LinearLayout) findViewById( com.gardario.Music70s.radio.R.id.contentAdLayout ) );
	}


	/**
	 * Stops any running fetch so its callback cannot post dialogs for a finishing activity. The
	 * service was unbound in onStop; here only the reference is dropped.
	 */
	@Override
	public void onDestroy()
	{

		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Options menu items set handled when processed here. The shuffle items do not set it, so
	 * those selections also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() )
		{
			// Ir a la reproducción actual
			case com.gardario.Music70s.radio.R.id.goto_current_track:
				// This item always shows the no_current_track toast.
				Toast.makeText( this, com.gardario.Music70s.radio.R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			// Actualizar la lista de reproducción
			case com.gardario.Music70s.radio.R.id.refresh:
				// Saves the scroll position before expandPlaylist replaces the list, so
				// refreshPlaylistView can return to it.
				saveListState();

				expandPlaylist();

				String event = getEventName();
				String activityName = getActivityTitleForAnalytics();

				handled = true;
				break;

			// Modo de repetición
			case com.gardario.Music70s.radio.R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case com.gardario.Music70s.radio.R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case com.gardario.Music70s.radio.R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			// Modo Aleatorio
			case com.gardario.Music70s.radio.R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case com.gardario.Music70s.radio.R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			// Compartir lo que se está escuchando
			case com.gardario.Music70s.radio.R.id.share:
				String trackTitle = "";
				AudioItem currentItem;

				// Share prefers the service's now-playing text, then the list's current item
				// through buildTrackTitle, then the station name.
				if ( audioService != null && audioService.hasTrack() )
				{
					String nowPlaying = audioService.getNowPlayingText();
					String status = Radio77111.this.getString( com.gardario.Music70s.radio.R.string.no_track );

					// The no_track placeholder is not treated as a title, so a stopped service
					// falls through to the URI or station fallback.
					if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( status ) )
					{
						trackTitle = getString( com.gardario.Music70s.radio.R.string.listening_to, nowPlaying );
					}

					currentItem = audioService.getCurrentItem();
					// As in buildTrackTitle, a remote item's URI follows the text after a space.
					if ( currentItem != null && currentItem.isRemote() )
					{
						if ( trackTitle.length() > 0 )
							trackTitle += " ";
						trackTitle += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					currentItem = playlist.getCurrentItem();
					trackTitle = buildTrackTitle( currentItem );
				}

				// Valor predeterminado: si no hay nada que compartir, se usa el nombre de la emisora
				if ( trackTitle.length() == 0 )
					trackTitle = getString( com.gardario.Music70s.radio.R.string.listening_to,
						StationNames.getName( this, stationId ) );

				// Crea el texto del mensaje
				Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, trackTitle );

				startActivity( shareIntent );

				handled = true;
				break;

			// Detener
			case com.gardario.Music70s.radio.R.id.stop:
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;

			default:
				break;
		}

		if ( !handled )
			handled = super.onOptionsItemSelected( item );

		return handled;
	}

	/**
	 * Saves the list position every time the screen leaves the foreground and clears
	 * retainingInstance.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		retainingInstance = false;
	}

	/**
	 * Prepara diálogos especiales antes de mostrarlos
	 *
	 * @param id - Identificador del diálogo
	 * @param dialog - Diálogo a preparar
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		// Dialog 2 copies the track info fields into its views, hiding each heading, rule and text
		// for an empty value. Dialog 3 starts the fetch that will later replace it with dialog 2.
		super.onPrepareDialog( id, dialog );

		if ( id == 2 )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				// Title
				TextView titleTextView;
				titleTextView = (TextView) trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.title_text );
				if ( titleTextView != null )
				{
					String trackTitle = Radio77111.this.trackInfoTitle;
					// An empty title shows the track_has_no_title string instead of a blank line.
					if ( trackTitle == null || trackTitle.length() == 0 )
						trackTitle = Radio77111.this.getString( com.gardario.Music70s.radio.R.string.track_has_no_title );
					titleTextView.setText( trackTitle );
				}

				// Artist
				View artistHeading = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.artist_line );
				TextView artistTextView = (TextView) trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistTextView != null )
					{
						artistTextView.setText( trackInfoArtist );
						artistTextView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistTextView != null )
						artistTextView.setVisibility( View.GONE );
				}

				// Album
				View albumHeading = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.album_heading );
				View albumLine = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.album_line );
				TextView albumTextView = (TextView) trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( albumTextView != null )
					{
						albumTextView.setText( trackInfoAlbum );
						albumTextView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( albumTextView != null )
						albumTextView.setVisibility( View.GONE );
				}

				// Year
				View yearHeading = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.year_heading );
				View yearLine = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.year_line );
				TextView yearTextView = (TextView) trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( yearTextView != null )
					{
						yearTextView.setText( trackInfoYear );
						yearTextView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( yearTextView != null )
						yearTextView.setVisibility( View.GONE );
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.shoutcast_line );
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastTextView != null )
					{
						shoutcastTextView.setText( trackInfoShoutcast );
						shoutcastTextView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastTextView != null )
						shoutcastTextView.setVisibility( View.GONE );
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.description_line );
				TextView descriptionTextView = (TextView) trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionTextView != null )
					{
						descriptionTextView.setText( trackInfoDescription );
						descriptionTextView.setVisibility( View.VISIBLE );

						// Restaurar la posición de desplazamiento guardada
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.scrollview );
						// The scroll is posted so it runs after the dialog lays out its text;
						// scrolling earlier would be clamped to the old content height.
						if ( scrollView != null )
						{
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( descriptionTextView != null )
						descriptionTextView.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == 3 )
		{
			// Copied into a final local so the listener closures keep this item even if the field
			// changes before the task finishes.
			final AudioItem trackItem = pendingTrackItem;
			if ( trackItem != null )
			{

				// Live streams use ShoutcastInfoTask, unless this URI already returned nothing, in
				// which case empty info is shown without a network request.
				if ( trackItem.type.isLiveStream() )
				{
					// Only launch a stream info task for a different bad HTML page
					if ( isNewBadHtml( trackItem.uri ) )
					{
						pendingTrackItem = trackItem;

						TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener()
						{

							@Override
							public void onTrackInfo( TrackMetadata streamMetadata )
							{
								showTrackInfo( trackItem, streamMetadata );
							}
						};

						ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask( infoCallback );
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute( new String[] { trackItem.uri } );
					}
					else
					{
						showTrackInfo( trackItem, TrackMetadata.empty() );
					}
				}

				// No es un stream
				else
				{
					pendingTrackItem = trackItem;

					TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
					{

						@Override
						public void onTrackInfo( TrackMetadata trackMetadata )
						{
							showTrackInfo( trackItem, trackMetadata );
						}
					};
					// Los archivos incluidos en los assets se leen de forma especial
					if ( trackItem.isAsset() )
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask( metadataListener );
						trackInfoTask = assetInfoTask;

						try
						{
							// Asset paths are relative to the playlist folder: folder "tracks" and
							// URI "a.mp3" open "tracks/a.mp3". A null or empty folder leaves the
							// URI as it is.
							String assetPath = trackItem.uri;
							String folderName;
							if ( playlist != null )
							{
								folderName = playlist.folder;
							}
							else
							{
								folderName = null;
							}

							if ( folderName != null && !"".equals( folderName ) )
							{
								assetPath = folderName + "/" + assetPath;
							}

							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor; the catch below then clears the fetch state.
							AssetFileDescriptor afd = getAssets().openFd( assetPath );
							assetInfoTask.execute( new AssetFileDescriptor[] { afd } );

						}
						catch ( IOException e )
						{
							// The removal is posted so it runs after this preparation returns
							// rather than during it.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if ( handler != null )
							{
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										// Error: cerrar "Obteniendo información de la pista"
										removeDialog( 3 );
									}
								} );
							}
						}
					}
					else
					{
						// Any other item, neither stream nor asset, is read by StreamInfoTask from
						// its URI.
						StreamInfoTask remoteMetadataTask = new StreamInfoTask( metadataListener );
						trackInfoTask = remoteMetadataTask;

						remoteMetadataTask.execute( new String[] { trackItem.uri } );
					}
				}
			}
			else
			{
				// No hay elemento pendiente
				if ( handler != null )
				{
					// With no pending item, as after recreation without a saved item, the progress
					// dialog is removed instead of waiting forever.
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							// Error: cerrar "Obteniendo información de la pista"
							removeDialog( 3 );
						}
					} );
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission and map to the three RingtoneManager types.
	 * A denial, or an empty result from an interrupted request, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			// Solicitudes de tono de llamada, notificación o alarma (1, 2 o 3)
			case 1:
				// Si el permiso ha sido otorgado... proceder
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFor( pendingItemId, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFor( pendingItemId, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFor( pendingItemId, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Limpiar la solicitud pendiente, independientemente del resultado
		pendingPermissionType = -1;
		// Cleared for every code, including those passed to the superclass, so a stale request
		// cannot fire later.
		pendingItemId = -1;
	}

	/**
	 * Only for an expandable list: a list the manager had expanded is expanded again, and a saved
	 * one is reloaded with the 24-hour max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status = Radio77111_PlaylistManager.loadStatus( Radio77111.this );

			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				startLoadingPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Guardar el estado actual de la actividad (rotación de pantalla, etc.)
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		// Keys must match those read in onCreate, including the spelling "LastBad7Html".
		super.onSaveInstanceState( savedInstanceState );

		if ( pendingTrackItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		savedInstanceState.putString( "LastBad7Html", lastBadHtml );

		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll is read from the live view only while the dialog is open; otherwise the
		// earlier value is not written.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( com.gardario.Music70s.radio.R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();

				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}

		}
		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );

		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		savedInstanceState.putString( "StatusText", statusText );
	}

	/**
	 * The service binding and all three local receivers exist only between onStart and onStop.
	 * Each receiver is registered only when its field is null, so a second onStart does not
	 * register it twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// The START intent both names the service and carries player type 3; the connection
		// callback sets audioService.
		if ( !audioBound && !audioBinding )
		{
			audioBinding = true;
			Intent boundIntent = new Intent( "com.gardario.Music70s.radio.audio.action.START", null, this, AudioService.class );
			boundIntent.putExtra( "com.gardario.Music70s.radio.extra.PLAYER_TYPE", 3 );
			bindService( boundIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// Register for audio broadcasts (state, now playing text changed, etc.)
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.gardario.Music70s.radio.broadcast.STATE_CHANGED" );
			filter.addAction( "com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.gardario.Music70s.radio.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.gardario.Music70s.radio.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.gardario.Music70s.radio.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioReceiver, filter );
			}
		}

		// Register for ringtone set broadcasts (success, error)
		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.gardario.Music70s.radio.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		// Register for playlist manager broadcasts
		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}

		// If our service was already running, update the UI for track time, etc.
		syncPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels cache syncing, unbinds, unregisters receivers, and stops the blinker and
	 * progress updates.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if ( playlistExpandable )
		{
			if ( !Radio77111_PlaylistManager.isSavingOrExpanding( this ) )
			{
				savePlaylist();
			}
		}

		// Stop the cache sync task
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinds a finished or pending connection; audioService itself is kept until onDestroy.
		if ( audioBound || audioBinding )
		{
			// This unbinds a completed or still pending connection; audioService itself is kept
			// until onDestroy.
			unbindService( audioConnection );
			audioBound = false;
			audioBinding = false;
		}

		// Stop observing AudioService events
		if ( audioReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		// Stop receiving ringtone broadcasts
		if ( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		// Stop receiving playlist manager broadcasts
		if ( playlistReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// onServiceConnected starts the blinker again if playback is still paused.
		if ( blinker != null )
		{
			// The time view is made visible again so it is not left hidden by a blink in progress.
			blinker.stop();
			if ( timeCurrentView != null )
				timeCurrentView.setVisibility( View.VISIBLE );
		}

		// Both views may hold a scheduled progressRunnable, so both are cleared.
		if ( timeCurrentView != null )
			timeCurrentView.removeCallbacks( progressRunnable );
		if ( seekBar != null )
			seekBar.removeCallbacks( progressRunnable );

		// Nulling these views forces fresh lookups, and in syncPlaybackUi a fresh title, after the
		// next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

 	/**
	 * Actualiza la barra de controles con el color de la barra de herramientas.
	 *
	 * @param swatchColor  int ARGB color de fondo
	 * @param textColor    int ARGB color de texto
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor )
	{
		// A swatch of -1 leaves the bar background alone; the text color is applied in both cases.
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout controlBarGroup = (LinearLayout) findViewById( com.gardario.Music70s.radio.R.id.music_controls );
			if ( controlBarGroup != null )
				controlBarGroup.setBackgroundColor( toolbarColor );
		}

		applyToolbarTheme( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
        setContentView( com.gardario.Music70s.radio.R.layout.audio_main );
	}


	/* Sincroniza el estado de la caché de audio con la lista de reproducción */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{

		/**
		 * The activity whose playlist and services the task reads; it must be set before execute.
		 */
		Radio77111 activity;

		/**
		 * Runs off the main thread and reconciles each playlist item's cache entry with the files
		 * on disk and the player state. It returns true when any entry changed, which makes
		 * onPostExecute redraw the list.
		 */
		@Override
		protected Object doInBackground( Object... params )
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Nothing is checked without both a playlist and a bound cache service.
			if ( currentPlaylist != null && activity.audioCacheService != null )
			{
				boolean networkAvailable = NetworkState.isOnline();
				boolean canAutoDownload = NetworkState.isDownloadAllowed();

				if ( activity.audioService != null )
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item.
					AudioItem currentItem = ( isPlayingThisPlaylist ) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();

					// Cancellation is checked once per item, so a cancelled task stops between
					// items.
					for ( int i = 0; i < numItems; i++ )
					{
						if ( isCancelled() )
							break;
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
							continue;

						String identifier = item.uri;
						boolean isCurrentItem = ( item.isSameAs( currentItem ) );

						// Check cache state
						if ( activity.audioCacheService.isRegistered( identifier ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getItem( identifier );

							// A flagged entry whose file is gone is unflagged. Availability also
							// requires the network, so offline every flagged entry is unflagged.
							if ( cacheItem.flagged )
							{
								boolean reallyCached = networkAvailable && activity.isCachedFileExisting( cacheItem.fileName );

								if ( !reallyCached )
								{
									activity.audioCacheService.setFlagged( identifier, false );
									changed = true;
								}
							}
							// Si está descargado, comprobar que el archivo sigue existiendo
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// A downloaded entry becomes flagged when its file is present,
								// otherwise it returns to NONE; either way the row changes.
								boolean reallyCached = networkAvailable && activity.isCachedFileExisting( cacheItem.fileName );

								if ( reallyCached )
								{
									activity.audioCacheService.setFlagged( identifier, true );
								}
								else
								{
									activity.audioCacheService.setStatus( identifier, CacheItem.CacheState.NONE );
								}

								changed = true;
							}

							// Descargar automáticamente un elemento en cola (que no sea un stream en directo)
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries download only when downloading is allowed, and never
							// for live streams or items that are not downloadable.
							if ( canAutoDownload && cacheState == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLiveStream() )
								{
									activity.audioCacheService.queueDownload( item.uri );
								}
							}

							// If cache is in a "playing" state and it is not current, stop it
							else if ( cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING )
							{
								// A PLAYING or STREAMING mark on any item not actually current in
								// this list is set to STOPPED.
								if ( !isPlayingThisPlaylist || !isCurrentItem )
								{
									activity.audioCacheService.setStatus( identifier, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
						}

						// Sincronizar el estado del elemento actual con el reproductor
						if ( isCurrentItem && isPlayingThisPlaylist )
						{

							// The current item's mark follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
								{
									activity.audioCacheService.setStatus( identifier,
										CacheItem.CacheState.STREAMING );
								}
								else
								{
									activity.audioCacheService.setStatus( identifier,
										CacheItem.CacheState.PLAYING );
								}
								changed = true;
							}
							else if ( activity.audioService.isPaused() )
							{
								activity.audioCacheService.setStatus( identifier, CacheItem.CacheState.PAUSED );
								changed = true;
							}
						}
					}
				}

				// Sin servicio - solo se sincroniza la caché
				else
				{
					// Without a service only the file checks run; a flagged entry that still
					// exists is skipped and left as it is.
					int numItems = activity.playlist.size();

					for ( int i = 0; i < numItems; i++ )
					{
						if ( isCancelled() )
							break;
						AudioItem item = activity.playlist.getItem( i );

						if ( item == null )
							continue;

						String identifier = item.uri;

						if ( activity.audioCacheService.isRegistered( identifier ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getItem( identifier );

							if ( cacheItem.flagged )
							{
								boolean reallyCached = networkAvailable && activity.isCachedFileExisting( cacheItem.fileName );

								if ( reallyCached )
								{
									continue;
								}

								activity.audioCacheService.setFlagged( identifier, false );

								changed = true;
							}
							// Si está descargado, comprobar que el archivo sigue existiendo
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean reallyCached = networkAvailable && activity.isCachedFileExisting( cacheItem.fileName );

								if ( reallyCached )
								{
									activity.audioCacheService.setFlagged( identifier, true );
								}
								else
								{
									activity.audioCacheService.setStatus( identifier, CacheItem.CacheState.NONE );
								}

								changed = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * The Boolean from doInBackground triggers a redraw only when true and the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute( Object result )
		{
			if ( !isCancelled() && (Boolean) result && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Parpadeo del tiempo actual mientras está en pausa
	private Blinker blinker = new Blinker( new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips titleBlinkVisible and shows the time view in the other state, so the
			// paused time blinks.
			if ( timeCurrentView != null )
			{
				timeCurrentView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	} );

	/**
	 * Updates the position display and reschedules itself every 1000 ms while the service plays.
	 * It posts on the seek bar if there is one, else on the time view, matching the views onStop
	 * clears. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTimeText( "0:00" );
					}
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressRunnable, 1000L );
				}
				else
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else
					{
						setCurrentTimeText( "0:00" );
					}
					if ( audioService.isPlaying() )
						timeCurrentView.postDelayed( progressRunnable, 1000L );
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// The binder holds a reference to the service; audioBound is set once the service is
			// known.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			audioBound = true;

			syncPlaybackUi();

			// Playback paused in this list starts the blinker straight away, since no state
			// broadcast arrives for a pause that already happened.
			if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
			{
				if ( blinker != null )
					blinker.start();
			}

			// La lista pudo cargarse antes de conectar con el servicio
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with a non-empty list the same as ours shares its instance, so cursor
				// and state are common to both. A service with no list, or an empty one, receives
				// ours; a different non-empty list is left alone.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSameAs( servicePlaylist ) )
					{
						// Usar la versión del servicio
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay( false );

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}

				// Same auto-play rule as refreshPlaylistView: play when stopped, or paused on
				// another list. Both auto-play flags are cleared so it happens once.
				if ( autoPlayTrackIndex >= 0 )
				{
					if ( audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) )
						playTrack( autoPlayTrackIndex );
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
					return;
				}

				if ( autoPlayOnStart )
				{
					if ( audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) )
						playTrack( 0 );
					autoPlayOnStart = false;
				}
			}
		}

		// Only the bound flag is cleared; the stale audioService reference remains until
		// onDestroy.
		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// Selects the shared cache file and queues a merge of this activity's own cache file
			// into it.
			audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.queueMerge( "Radio77111_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.gardario.Music70s.radio.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.gardario.Music70s.radio.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			// Broadcasts are ignored unless the service plays this list, so another screen's
			// playback does not change these controls.
			String action = intent.getAction();

			// Solo se actualiza la interfaz si el servicio reproduce esta lista
			if ( !isPlayingThisPlaylist() )
			{
				return;
			}

			if ( "com.gardario.Music70s.radio.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateString = intent.getStringExtra( "com.gardario.Music70s.radio.extra.STATE" );
				int playerTypeInt = intent.getIntExtra( "com.gardario.Music70s.radio.extra.PLAYER_TYPE", 0 );
				// valueOf throws IllegalArgumentException for a state name that matches no
				// PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );

				switch ( state )
				{
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the progress to 0.
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}

						updatePlayPauseButtons( true );

						if ( blinker != null && timeCurrentView != null )
						{
							blinker.stop();
							timeCurrentView.setVisibility( View.VISIBLE );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );

						break;

					// syncPlaybackUi also schedules progressRunnable, so the position resumes
					// updating.
					case Playing:
						syncPlaybackUi();

						updatePlayPauseButtons( true );

						if ( blinker != null && timeCurrentView != null )
						{
							blinker.stop();
							timeCurrentView.setVisibility( View.VISIBLE );
						}
						break;

					// A pause starts the blinker; Preparing, Playing and Stopped stop it.
					case Paused:
						updatePlayPauseButtons( false );

						if ( blinker != null )
						{
							blinker.start();
						}
						break;

					// Stopped resets the seek bar, looked up here if needed, and the time.
					case Stopped:

						if ( seekBar == null )
						{
							seekBar = (SeekBar) findViewById( com.gardario.Music70s.radio.R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );

						updatePlayPauseButtons( false );

						if ( blinker != null && timeCurrentView != null )
						{
							blinker.stop();
							timeCurrentView.setVisibility( View.VISIBLE );
						}

						// The title is blanked unless it already reads no_track or was never set.
						String noTrack = Radio77111.this.getString( com.gardario.Music70s.radio.R.string.no_track );
						if ( statusText != null && !statusText.equals( noTrack ) )
						{
							setTrackTitle( "" );
						}
						break;

					default:
						break;
				}
				// Each state change redraws the rows so the current row's icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if ( "com.gardario.Music70s.radio.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// A missing position extra counts as 0.
				if ( seekBar != null )
				{
					int seekPosition = intent.getIntExtra( "com.gardario.Music70s.radio.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTimeText( TimeFormatter.format( seekPosition ) );
				}
				else
				{
					int seekPosition = intent.getIntExtra( "com.gardario.Music70s.radio.extra.SEEK_POSITION", 0 );
					setCurrentTimeText( TimeFormatter.format( seekPosition ) );
				}
			}
			else if ( "com.gardario.Music70s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String newText = intent.getStringExtra( "com.gardario.Music70s.radio.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes no_track. While stopped, a real text is blanked unless the
				// title already reads no_track, matching the Stopped case above.
				if ( newText == null || newText.length() == 0 )
				{
					newText = getString( com.gardario.Music70s.radio.R.string.no_track );
				}
				else
				{
					// Con el reproductor detenido no se muestra el texto recibido
					if ( audioService != null )
					{
						if ( audioService.getState() == AudioService.PlaybackState.Stopped )
						{
							String noTrack = Radio77111.this.getString( com.gardario.Music70s.radio.R.string.no_track );
							if ( statusText != null && !statusText.equals( noTrack ) )
							{
								newText = "";
							}
						}
					}
				}
				setTrackTitle( newText );
			}
			else if ( "com.gardario.Music70s.radio.broadcast.ERROR".equals( action ) )
			{
				// Error messages replace the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra( "com.gardario.Music70s.radio.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Handles the manager's answers to load and expand requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// La lista de reproducción se ha cargado
			if ( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Comprueba si es necesario actualizar el servicio
				boolean notifyService = false;
				// Decided before the playlist field is replaced: the service is updated afterwards
				// if it has no list or had our old one.
				if ( audioService != null )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( servicePlaylist == null || servicePlaylist.isSameAs( playlist ) )
					{
						notifyService = true;
					}
				}

				// Each delivered list gets repeat OFF and the stored shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist responsePlaylist = Radio77111_PlaylistManager.getCurrentPlaylist();

				if ( responsePlaylist != null )
				{
					// setPlaylistFromBroadcast may leave the service alone; when notifyService is
					// true the list is set on the service anyway below.
					playlist = responsePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Pasar la lista al servicio
					setPlaylistFromBroadcast( playlist );

					// Actualizar la vista
					refreshPlaylistView();

					// Guardar la lista de reproducción
					savePlaylist();

					if ( notifyService )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}

					// Once the new list is in place the controls are synced, and a paused player
					// starts the blinker.
					syncPlaybackUi();

					if ( audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if ( blinker != null )
							blinker.start();
					}
				}
			}
			// La lista no se pudo cargar - expandirla
			else if ( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// A list that could not be loaded is expanded from the resource arrays instead.
				expandPlaylist();
			}
			else if ( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Comprueba si es necesario actualizar el servicio
				boolean notifyService = false;
				// Same hand-over as the loaded case, without savePlaylist here because the expand
				// request already asked the manager to save.
				if ( audioService != null )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( servicePlaylist == null || servicePlaylist.isSameAs( playlist ) )
					{
						notifyService = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist responsePlaylist = Radio77111_PlaylistManager.getCurrentPlaylist();

				if ( responsePlaylist != null )
				{
					playlist = responsePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Pasar la lista al servicio
					setPlaylistFromBroadcast( playlist );

					// Actualizar la vista
					refreshPlaylistView();

					if ( notifyService )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}

				// The animation stops even when no playlist came back.
				stopRefreshAnimation();

			}
			else if ( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{

			}
			else if ( "com.gardario.Music70s.radio.Radio77111.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusString = intent.getStringExtra( "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS" );
				if ( statusString != null )
				{
					// valueOf throws IllegalArgumentException for a status name that matches no
					// PlaylistStatus constant; only ERROR_EXPANDING is acted on, by stopping the
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch ( status )
					{
						// Error al expandir la lista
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
