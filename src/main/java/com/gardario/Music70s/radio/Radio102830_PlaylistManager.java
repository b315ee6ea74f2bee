/*
 * Loads, expands and saves a Playlist as a background IntentService, which handles queued intents
 * one at a time on a worker thread. Progress goes to a status kept in a private shared-preferences
 * file and to local broadcasts. Cancel intents also act at once in onStartCommand, by flagging the
 * cancelled field and the current loader or expander that the worker is using. The loaded or
 * expanded playlist lives in a static field, so expand and save act on whatever the last
 * successful load or expand left there. Static readers such as isExpanding read the persisted
 * status, so they work from any Context.
 */
package com.gardario.Music70s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio102830_PlaylistManager
extends IntentService
{
	/**
	 * The status is persisted here rather than only in the instance field so that readStatus can
	 * see it from outside the service.
	 */
	private static final String PREFS_FILE = "com.gardario.Music70s.radio.Radio102830.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	private static final String ACTION_LOAD = "com.gardario.Music70s.radio.Radio102830.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.gardario.Music70s.radio.Radio102830.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.gardario.Music70s.radio.Radio102830.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.gardario.Music70s.radio.Radio102830.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.gardario.Music70s.radio.Radio102830.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the life of this instance.
	 */
	private volatile boolean cancelled = false;


	public Radio102830_PlaylistManager() {
		super( "Radio102830_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone, so destroying the service does not
		// cancel a save midway.
		if ( status != PlaylistStatus.SAVING && loader != null ) {
			if ( loader.isLoading() || loader.isSaving() ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();

			// Cancel is handled here because onStartCommand runs on the main thread before the
			// intent is queued, so it takes effect while a long load or expand is still running.
			// The intent is still passed to super and later reaches onHandleIntent, which ignores
			// it.
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;

				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {

			final String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra the limit is 24 hours; createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

				if ( filename != null && ! "".equals( filename ) ) {
					final Playlist playlist = loadPlaylist( filename, maxAgeMillis );
					// Any of the three cancel sources wins over the load result, even when a
					// playlist was returned.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );

						broadcastError( filename, null );
					} else if ( playlist == null ) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( broadcastIntent );
					} else {
						if ( playlist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Stored before broadcasting so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
				} else {
					// filename must be null or empty
					setStatus( PlaylistStatus.ERROR_LOADING );

					broadcastError( filename, null );
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );

				// Snapshot of the static field, so later changes to it do not affect this
				// expansion.
				final Playlist playlist = currentPlaylist;

				if ( playlist != null ) {
					final String playlistId = playlist.id;
					Playlist newPlaylist = null;

					// A missing extra yields id 0, for which Resources.getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename passes the empty-string test; with the flag set,
					// savePlaylist then reports ERROR_SAVING.
					final boolean needToSave = ( ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						broadcastError( null, playlist.id );
						return;
					} else if ( playlist != null ) {
						final Resources res = getResources();
						if ( res == null ) {
							newPlaylist = null;
						} else {
							// Kept in the field so a cancel intent or onDestroy can reach the
							// running expander.
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
							if ( expander == null ) {
								newPlaylist = null;
							} else {
								final String[] files = res.getStringArray( filesResId );
								final String[] titles = res.getStringArray( titlesResId );
								final String[] descriptions = res.getStringArray( descriptionsResId );
								final String[] trackTypes = res.getStringArray( trackTypesResId );

								// The expanded playlist takes its metadata from the one being
								// expanded.
								expander.source = playlist.source;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.genre = playlist.genre;

								newPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else {
						if ( newPlaylist != null ) {
							setStatus( PlaylistStatus.EXPANDED );

							// AudioService is given the playlist as it was before expansion; the
							// expanded one is only stored and broadcast below.
							AudioService.onPlaylistExpanded( playlist );

							if ( newPlaylist != null ) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								currentPlaylist = newPlaylist; // Set current playlist
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
								broadcastManager.sendBroadcast( broadcastIntent );
							}

							if ( needToSave ) {
								// Saving runs after the EXPANDED broadcast, so status goes
								// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
								savePlaylist( newPlaylist, filename );
							}
						} else {
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, playlistId );
						}
					}
				} else {
					// there is no current playlist to expand, so we report an error
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );

				// Saves whatever the static field holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra( EXTRA_FILENAME )
				);
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand (above)
			}
		}
	}

	/**
	 * Loads the playlist from the given file.
	 *
	 * NB: status is updated in this method
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist newPlaylist = null;

		// Stored in the field so cancellation and onDestroy can reach it while load runs.
		loader = new Playlist.PlaylistLoader();

		if ( loader != null ) {
			try {
				// Time is taken before loading, so age is measured from the start of the load.
				final long currentTime = System.currentTimeMillis();

				loader.load( this, filename );

				if ( ! ( loader.isCancelled() || loader.hasFailed() ) ) {
					final long ageOfFile = ( currentTime - loader.timestamp );
					// With a limit of 86,400,000 and a file stamped 90,000,000 ms before
					// currentTime, age exceeds the limit and the file is reported stale. A
					// timestamp in the future gives a negative age and is also stale. A limit of
					// zero or less skips this test.
					if ( maxAgeMillis > 0 && ( ageOfFile < 0 || ageOfFile > maxAgeMillis ) ) {
						// File is older than allowed: report it as stale
						setStatus( PlaylistStatus.STALE );
					} else {
						newPlaylist = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );

						AudioService.onPlaylistLoaded( newPlaylist );
					}
				} else if ( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}

			} catch ( FileNotFoundException e ) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return newPlaylist;
	}

	/**
	 * Update status, both in this.status and in the shared preferences file.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		this.status = newStatus;
		saveStatus( STATUS_PREF, newStatus );
	}

	/***************************************************************************
	 * Information Methods
	 **************************************************************************/

	public static String getPrefix() {
		// Matches the start of the prefs, action and broadcast names above; the EXTRA_ keys use a
		// shorter prefix without the Radio102830 part.
		return "com.gardario.Music70s.radio.Radio102830.PlaylistManager.";
	}

	/**
	 * @param cw The ContextWrapper object for, say an Activity, Application, etc,
	 * that wants to use this method
	 * @return The value of the STATUS pref
	 */
	static PlaylistStatus readStatus( ContextWrapper cw ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );

		if ( prefs != null && prefs.contains( STATUS_PREF ) ) {
			String statusName = prefs.getString( STATUS_PREF, PlaylistStatus.UNKNOWN.name() );
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf( statusName );
		}

		return result;
	}

	/**
	 * Writes the status's enumeration name under the given key in the
	 * shared preferences file.
	 */
	private void saveStatus( String pref, PlaylistStatus status ) {
		final SharedPreferences prefs = getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );

		if ( prefs != null ) {
			SharedPreferences.Editor mEditor = prefs.edit();
			if ( mEditor != null ) {
				mEditor.putString( pref, status.name() );
				// commit writes synchronously, so the new value is stored before setStatus
				// returns.
				mEditor.commit();
			}
		}
	}

	/**
	 * Shared with other classes in the package, which can read or replace the playlist that expand
	 * and save use.
	 */
	static Playlist getCurrentPlaylist() {		return currentPlaylist; }
	static void setCurrentPlaylist( Playlist p ) {	currentPlaylist = p; }

	/**
	 * @param cw - The ContextWrapper object for, say an Activity, Application, etc,
	 * that wants to use this method
	 * @return True if expanding a playlist is in progress
	 */
	static boolean isExpanding( ContextWrapper cw ) {
		// Reads the persisted value, so a status left at EXPANDING still reads as in progress
		// after the service has stopped.
		return ( readStatus( cw ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * @param cw The ContextWrapper object for, say an Activity, Application, etc,
	 * that wants to use this method
	 * @return True if either expanding or loading a playlist is in progress
	 */
	static boolean isLoadingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus s = readStatus( cw );
		return ( s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING );
	}

	/**
	 * @param cw The ContextWrapper object for, say an Activity, Application, etc,
	 * that wants to use this method
	 * @return True if either saving or expanding a playlist is in progress
	 */
	static boolean isSavingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus s = readStatus( cw );
		return ( s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING );
	}

	/***************************************************************************
	 * Broadcast Methods
	 **************************************************************************/

	private void broadcastPlaylistSaved( String filename ) {
		// Carries only the filename; receivers can read the saved playlist through
		// getCurrentPlaylist.
		final Intent intent = new Intent();

		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Every error broadcast carries the status name; filename and playlist id are added only when
	 * non-null, so receivers must allow them to be absent.
	 */
	private void broadcastError( String filename, String playlistId ) {
		final Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		broadcastManager.sendBroadcast( intent );
	}

	/***************************************************************************
	 * Other Methods
	 **************************************************************************/

	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		} else {
			setStatus( PlaylistStatus.SAVING );
			// Replaces the load-time loader in the field, so a cancel intent now targets this
			// save; onDestroy does not, because status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
		}

		if ( loader != null ) {
			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				broadcastPlaylistSaved( filename );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}

	/**
	 * Builds an explicit intent for this service; a max age of 0 disables the staleness check, so
	 * an existing file loads whatever its timestamp.
	 */
	static Intent createLoadIntent( Context ctx, String filename ) {
		final Intent intent = new Intent( ACTION_LOAD, null, ctx, Radio102830_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}


}
