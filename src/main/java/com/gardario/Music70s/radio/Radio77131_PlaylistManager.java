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

/**
 * Runs each load, save or expand request one at a time on the single IntentService worker thread.
 * Every status change is also written to SharedPreferences, so clients can query progress through
 * readStatus() without binding to the service.
 */
public class Radio77131_PlaylistManager extends IntentService {
/*
 * 	class that manages saving, loading, and expanding playlists, in a background task
 */

	//==================== api for client via explicit intents ==================
	
		protected static final String POST="com.gardario.Music70s.radio.Radio77131.PlaylistManager.",
			ACTION_LOAD=POST+"action.LOAD", ACTION_SAVE=POST+"action.SAVE", ACTION_EXPAND=POST+"action.EXPAND", ACTION_CANCEL=POST+"action.CANCEL";
		
		/*
		 * 	replace the current playlist with a new playlist loaded from file
		 * 
		 * 	required parameters:
		 * 		EXTRA_FILENAME	  where to load from
		 * 
		 * 	optional parameters:
		 * 		EXTRA_MAX_AGE_MILLISECS	 this much time (millisecs) since last modification is acceptable -
		 * 			if the playlist file's timestamp is older (or in the future), then load will not be done;
		 * 			default 86400000 (1 day), 0 disables the check
		 */
		public static final String EXTRA_FILENAME="com.gardario.Music70s.radio.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_MAX_AGE_MILLISECS="com.gardario.Music70s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/**
		 * A max age of 0 turns off the staleness check, so this load accepts a file of any age.
		 * The one-day default applies only when the extra is absent.
		 */
		static Intent createLoadIntent(Context context, String filename) {
			Intent i = new Intent(ACTION_LOAD, null, context, Radio77131_PlaylistManager.class);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return i;
		}

		/*
		 * 	get the current playlist and save it to file
		 * 
		 * 	required parameters:
		 * 		EXTRA_FILENAME	  where to save
		 */
		
		/*
		 * 	expand the current playlist with the tracks listed in string array resources,
		 * 	and optionally save it back to file
		 *      
		 *  required parameters:
		 * 		EXTRA_FILES_RES_ID	 id of string array resource with the files
		 * 		EXTRA_TITLES_RES_ID
		 * 		EXTRA_DESCRIPTIONS_RES_ID
		 * 		EXTRA_TRACK_TYPES_RES_ID
		 * 
		 * 	optional parameters:
		 * 		EXTRA_SAVE_AFTER_EXPANDING, boolean, default is false
		 * 		EXTRA_FILENAME		where to save, iff EXTRA_SAVE_AFTER_EXPANDING is true
		 */
		public static final String
			EXTRA_FILES_RES_ID="com.gardario.Music70s.radio.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID="com.gardario.Music70s.radio.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID="com.gardario.Music70s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID="com.gardario.Music70s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING="com.gardario.Music70s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
		// actions of the intents sent to local broadcast receivers
		private static final String POST_BROADCAST=POST+"broadcast.";
		/**
		 * Request actions and broadcast actions share this prefix, because POST_BROADCAST is POST
		 * plus "broadcast.".
		 */
		public static String getActionPrefix() {
			return POST;
		}
		
		/*
		 * 	playlist was loaded;
		 * 	key "EXTRA_FILENAME" has the original filename passed on load,
		 * 	key "EXTRA_PLAYLIST_ID" has the id of the loaded playlist,
		 * 	and the new playlist is accessible via static method getCurrentPlaylist()
		 */
		public static final String POST_PLAYLIST_LOADED=POST_BROADCAST+"PLAYLIST_LOADED";
		public static final String EXTRA_PLAYLIST_ID="com.gardario.Music70s.radio.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * Replaced only after a load or expand succeeds and was not cancelled. A failed or
		 * cancelled request leaves the previous playlist in place.
		 */
		static Playlist currentPlaylist;
		static Playlist getCurrentPlaylist() { return currentPlaylist; }
		static void setCurrentPlaylist(Playlist playlist) { currentPlaylist=playlist; }
		
		
		/*
		 * 	the requested load could not be completed - playlist file not found, stale or unreadable;
		 * 	key "EXTRA_STATUS" has the status of current activity,
		 * 	key "EXTRA_FILENAME" has the filename passed on load
		 */
		public static final String POST_PLAYLIST_NOT_LOADED=POST_BROADCAST+"PLAYLIST_NOT_LOADED";
		public static final String EXTRA_STATUS="com.gardario.Music70s.radio.PlaylistManager.extra.STATUS";

		/*
		 * 	the current playlist was expanded;
		 * 	key "EXTRA_PLAYLIST_ID" has the id of the expanded playlist
		 */
		public static final String POST_PLAYLIST_EXPANDED=POST_BROADCAST+"PLAYLIST_EXPANDED";

		/*
		 * 	the playlist was saved;
		 * 	key "EXTRA_FILENAME" has the filename it was saved to
		 */
		public static final String POST_PLAYLIST_SAVED=POST_BROADCAST+"PLAYLIST_SAVED";

		/*
		 * 	an operation failed or was cancelled;
		 * 	key "EXTRA_STATUS" has the status, "EXTRA_FILENAME" and "EXTRA_PLAYLIST_ID" are optional
		 */
		public static final String POST_ERROR=POST_BROADCAST+"ERROR";


		/**
		 * Used as the SharedPreferences file name. readStatus() and putStatus() must use the same
		 * name, or status written by the service will not be read back.
		 */
		private static final String SAVE_PLAYLIST_CLASS_NAME="com.gardario.Music70s.radio.Radio77131.PlaylistManager";

		/*
		 * 	readStatus()
		 * 	
		 * 	reads the last status saved in SharedPreferences
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
			// Returned when no status has been stored yet.
			PlaylistStatus stat=PlaylistStatus.UNKNOWN;
			SharedPreferences prefs=context.getSharedPreferences(SAVE_PLAYLIST_CLASS_NAME, Context.MODE_PRIVATE);
			if (prefs!=null && prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a string that is not a
				// PlaylistStatus constant name. Renaming a constant therefore breaks reading a
				// status persisted under the old name.
				stat=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
			return stat;
		}
		

		/*
		 * 	boolean isExpanding (ContextWrapper context)
		 * 	
		 * 	utility for clients to ask if expansion in progress
		 * 		
		 */
		static boolean isExpanding(ContextWrapper context) {
			// This is the persisted value. If the process stopped mid-operation, the last status
			// written (e.g. EXPANDING) is still returned.
			PlaylistStatus save_status=readStatus(context);
			return save_status==PlaylistStatus.EXPANDING;
		}
		
		
		/*
		 * 	boolean isLoading (ContextWrapper context)
		 * 	
		 * 	utility for clients to ask if currently loading or expanding
		 * 	
		 */
		static boolean isLoading(ContextWrapper context) {
			
			PlaylistStatus save_status=readStatus(context);
			return save_status==PlaylistStatus.LOADING || save_status==PlaylistStatus.EXPANDING;
		}
		
		/*
		 * 	boolean isSavingOrExpanding (ContextWrapper context)
		 * 
		 * 	utility for clients to ask if currently saving or expanding
		 * 
		 */
		static boolean isSavingOrExpanding(ContextWrapper context) {
			PlaylistStatus save_status=readStatus(context);
			return save_status==PlaylistStatus.SAVING || save_status==PlaylistStatus.EXPANDING;
		}
	
		
		
	//========================= implementation ===================================
		
		private volatile Playlist.PlaylistLoader worker;
		
		private volatile Playlist.PlaylistExpander expander;

		
		/**
		 * Mirrors the persisted status and is the value sent as EXTRA_STATUS in broadcasts.
		 */
		private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN; 
	
		
		/**
		 * Set on the main thread and read on the worker thread, hence volatile. Once set, it stays
		 * true for the life of this service instance.
		 */
		private volatile boolean cancelled;
		
		public Radio77131_PlaylistManager() {
			super("Radio77131_PlaylistManager");
		}

		private LocalBroadcastManager broadcaster;
		
		@Override public void onCreate() {
			super.onCreate();
			broadcaster=LocalBroadcastManager.getInstance(this);
		}
		
		/**
		 * A running save is left to finish. A load is cancelled unless status is SAVING. The
		 * expander is always cancelled.
		 */
		@Override public void onDestroy() {
			if (status!=PlaylistStatus.SAVING) {
				// safe to abort worker
				if (worker!=null && (worker.isLoading() || worker.isSaving())) {
					worker.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
			if (expander!=null && (expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}
			super.onDestroy();
		}
		
		
		/**
		 * Runs on the main thread, so a cancel takes effect immediately instead of waiting behind
		 * queued intents. The intent is still passed to super and reaches onHandleIntent, where it
		 * does nothing.
		 */
		@Override public int onStartCommand(Intent intent, int flags, int startId) {
			if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				cancelled=true;
				if (worker != null) {
					worker.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
			return super.onStartCommand(intent, flags, startId);
		}
		
		
		/*
		 *  from an intent, perform requested action (load, save or expand)
		 */
		@Override protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final long max_age=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
					// A missing or empty filename sends POST_ERROR with ERROR_LOADING, not
					// POST_PLAYLIST_NOT_LOADED.
					if (filename==null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}
					final Playlist playlist=loadPlaylist(filename, max_age);
					// Checked after loading returns. A playlist that did load is discarded, and
					// currentPlaylist keeps its old value.
					if (cancelled || (worker!=null && worker.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return; // do NOT broadcast loaded !!
					}
					if (playlist!=null) {
						if (playlist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(POST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling
							// getCurrentPlaylist() see the new playlist. Status stays FRESH as set
							// in loadPlaylist().
							currentPlaylist=playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						return;
					}
					// else
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(POST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} // load
				
				else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);

					// Expansion needs an existing playlist. Without one, the request fails with
					// ERROR_EXPANDING.
					final Playlist playlist_in=currentPlaylist;
					if (playlist_in==null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					final String playlistId=playlist_in.id;
					// All four resource ids are required. A missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int compressedFilenamesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, but
					// savePlaylist() then reports ERROR_SAVING.
					final boolean saveAfterExpanding=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_in.id);
						expandedPlaylist=null;
						return;
					}
					else {
						Resources resources = getResources();
						if (resources!=null) {
							expander=new Playlist.PlaylistExpander(playlist_in.id, playlist_in.name);
							if (expander!=null) {
								final String[] compressedFilenames = resources.getStringArray(compressedFilenamesArrayResId);
								final String[] titles = resources.getStringArray(titlesArrayResId);
								final String[] descriptions = resources.getStringArray(descrArrayResId);
								final String[] aTrackTypes = resources.getStringArray(trackTypeArrayId);

								// populate
								expander.description=playlist_in.description;
								expander.author=playlist_in.author;
								expander.genre=playlist_in.genre;
								expander.category=playlist_in.category;

								// GO!
								expandedPlaylist=expander.expand(compressedFilenames, titles, descriptions, aTrackTypes).build();
							}
							else {
								expandedPlaylist=null;
							}
						}
						else {
							expandedPlaylist=null;
						}
					}
					// A cancel arriving during expand()/build() discards the result, and
					// currentPlaylist is left unchanged.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return; // do NOT broadcast expanded !!
					}
					if (expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist_in);
						if (expandedPlaylist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(POST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist=expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast. Its SAVING, SAVED or ERROR_SAVING
						// status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} // expand compressed
				
				else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);

					// Saves whatever currentPlaylist is when this intent is handled, i.e. after
					// any earlier queued load or expand. A null playlist or filename gives
					// ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					
				} // save
				
				else if (ACTION_CANCEL.equals(action)) {
					// handled in onStartCommand()
				} // cancel
				
			} // if intent
		} // onHandleIntent
		
		
		/*	loadPlaylist (String filename, long maxAge)
		 * 	
		 * 	load playlist from file - blocking
		 * 
		 * 	return new playlist, or null if the file is stale, could not be read,
		 * 	or loading was cancelled; status reflects this
		 */
		// blocking - call from worker thread
		private Playlist loadPlaylist(String filename, long maxAgeMilliSecondsAsPassedIn) {
			Playlist playlist=null;
			worker=new Playlist.PlaylistLoader();
			if (worker==null) {
				// no worker
			}
			else {
				try {
					// Time is taken before opening, so age is measured from when the request
					// started. Example: file timestamp 90000000 ms earlier, max age 86400000 →
					// STALE. A negative age (timestamp in the future) is also STALE.
					long now=System.currentTimeMillis();
	        		worker.load(this, filename);
		        	
		        	// If the loader reports cancelled or failed without throwing, null is returned
		        	// and status stays LOADING.
		        	if (!worker.isCancelled() && !worker.hasFailed()) {
		        		// ready
			        	long age=now-worker.timestamp;
			        	if (maxAgeMilliSecondsAsPassedIn>0 && (age<0 || age>maxAgeMilliSecondsAsPassedIn)) {
			        		setStatus(PlaylistStatus.STALE);
			        	}
			        	else {
			        		// good to go
			        		playlist=worker.createPlaylist(this);
			        		setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
			        	}
		        	}
				} catch (FileNotFoundException e) {
		        	// This catch must precede IOException: FileNotFoundException is a subclass and
		        	// would otherwise be reported as ERROR_LOADING.
		        	setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return playlist;
		} // loadPlaylist() 
	
		
		/*
		 * 	setStatus(status)
		 */
		private void setStatus(PlaylistStatus status) {
			// The field is updated first, so broadcasts sent afterwards carry the same status that
			// gets persisted.
			this.status=status;
			// status is now saved
			putStatus("STATUS", status);

		}
			
		/*
		 * 	broadcastPlaylistSaved
		 * 
		 */
		private void broadcastPlaylistSaved(String filename) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(POST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// save filename
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(broadcastIntent);
		}
		
		private void putStatus(final String key, final PlaylistStatus save_status) {
			final SharedPreferences prefs=getSharedPreferences(SAVE_PLAYLIST_CLASS_NAME, Context.MODE_PRIVATE);
			if (prefs!=null) {
				final SharedPreferences.Editor edit=prefs.edit();
				if (edit!=null) {
					edit.putString(key, save_status.name());
					// commit() writes synchronously, so the status is stored before the following
					// broadcast is sent.
					edit.commit();
				}
			}
		}
		
		/*
		 * 	savePlaylist(playlist_, filename)
		 */
		private void savePlaylist(Playlist playlist_, String filename) {
			// A null playlist or empty filename skips SAVING and goes straight to ERROR_SAVING.
			if (
					playlist_!=null
					&& filename!=null && !"".equals(filename)
				) {
				setStatus(PlaylistStatus.SAVING);

				// The loader field now holds this save. onDestroy() checks status SAVING so that
				// it does not cancel it.
				worker=new Playlist.PlaylistLoader(playlist_);
				
				
				if (worker==null) {
					return;
				}
				else {
					try {
						worker.save(this, filename);

						setStatus(PlaylistStatus.SAVED);

						broadcastPlaylistSaved(filename);
						
						return;
						
					} catch (IOException e) {
						// A failed write falls through to the ERROR_SAVING broadcast below.
						e.printStackTrace();
					}
				}				
			}
			// else fall through to error
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null); 
		} // savePlaylist

		/*
		 * 	private void broadcastError (String filename, String playlistId)
		 */
		private void broadcastError(String filename, String playlistId) {
			// EXTRA_STATUS is always included; filename and playlist id are added only when
			// non-null.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(POST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// save status
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());

			// save filename
			if (filename!=null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			// save current playlist id
			if (playlistId!=null) {
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}

			broadcaster.sendBroadcast(broadcastIntent);
		}

}
