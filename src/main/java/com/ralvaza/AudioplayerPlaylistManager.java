package com.ralvaza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on a worker thread. Each status change is
 * committed to shared preferences, so the static helpers can read it from any context, and each
 * result is sent as a local broadcast.
 */
public class AudioplayerPlaylistManager
		extends IntentService {

	//--- the broadcast constants
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ACTION_ERROR = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.broadcast.ERROR";
	

	//--- the action constants
	private static final String ACTION_PREFIX = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.";
	
	public  static final String ACTION_LOAD = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.action.LOAD";
	public  static final String ACTION_EXPAND = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.action.EXPAND";
	public  static final String ACTION_SAVE = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.ralvaza.Audioplayer_1596639220_7e60d187dd.PlaylistManager.action.CANCEL";
	
	//--- the extra constants
	static final String EXTRA_FILENAME = "com.ralvaza.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_PLAYLIST_AGE = "com.ralvaza.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RESOURCE = "com.ralvaza.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESOURCE = "com.ralvaza.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESOURCE = "com.ralvaza.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RESOURCE = "com.ralvaza.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvaza.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	 
	private static final String EXTRA_STATUS = "com.ralvaza.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ralvaza.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * This is ACTION_PREFIX without its last character, the trailing dot.
	 */
	private final static String SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private final static String SHARED_PREF_STATUS_KEY = "STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance. It is read by getCurrentPlaylist and
	 * written by loading, expanding and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	//-----
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	

	/**
	 * Called to load, expand or save a playlist.
	 * See {@link #createLoadIntent} for creating the Intent to load a playlist.
	 */
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1596639220_7e60d187dd_PlaylistManager");
	}

	/**
	 * Creates an Intent, which loads the specified playlist file.
	 * A maximal age of 0 is passed, so an already cached playlist is accepted regardless of its age.
	 * @param context the context, which the loading is initiated in
	 * @param filename the filename of the playlist file
	 * @return  the Intent, which can be used to start this Service
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximal age of 0 turns the age check off, because loadPlaylist only checks age when
		// the limit is above 0.
		loadIntent.putExtra(EXTRA_MAX_PLAYLIST_AGE, 0L);

		return loadIntent;
	}
	
	/**
	 * Loads a playlist from the file.
	 * @param filename the filename, from which the playlist should be loaded
	 * @param maxAgeMillisecs the maximal age of an accepted already cached playlist in milliseconds;
	 * 			if the age of an already cached playlist exceeds this period, it will not be re-used
	 * @return the playlist or null if loading the playlist was not possible
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Returns null when loading is cancelled, fails, is stale or throws. Status becomes STALE,
		// FRESH, NOT_FOUND or ERROR_LOADING, and the cancelled path leaves it unchanged.
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// if the current loading was cancelled or failed, do not use the playlist
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return result;
				}

				// if the loaded playlist exceeded the maximal age, do not re-use the playlist
				long age = now - playlistLoader.timestamp;

				// A negative age, meaning a timestamp in the future, also counts as stale. With
				// the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old is rejected.
				if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);

					return result;
				}
				
				result = playlistLoader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told about the playlist before onHandleIntent sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns the current PlaylistStatus.
	 * @param contextWrapper the ContextWrapper to get the Context, in which the Shared Preferences are read in
	 * @return  the current PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status is stored. If the stored text names no PlaylistStatus
		// constant, valueOf throws IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
			SHARED_PREFS, Context.MODE_PRIVATE);

		if ((sharedPrefs != null) && (sharedPrefs.contains(SHARED_PREF_STATUS_KEY))) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns the prefix of the message actions send by Intents from/to the PlaylistManager Service.
	 * @return the message action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist new playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
		// without trying to write.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Call this before any broadcast that reads status, because the error and not-loaded intents
	 * carry status.name().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		persistStatus(SHARED_PREF_STATUS_KEY, this.status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent playlistSavedIntent = new Intent();

		playlistSavedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	private void persistStatus(final String key, final PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(
			SHARED_PREFS, Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());

				// commit() writes synchronously, so the stored status is current before the next
				// broadcast is sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the current playlist.
	 * @return  the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true, if the current PlaylistManager is currently expanding a raw playlist.
	 * @param contextWrapper the ContextWrapper to get the Context, in which the Shared Preferences are read in
	 * @return  true, if the current PlaylistManager is currently expanding a raw playlist, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true, if the current PlaylistManager is currently loading or expanding a playlist.
	 * @param contextWrapper the ContextWrapper to get the Context, in which the Shared Preferences are read in
	 * @return  true, if the current PlaylistManager is currently loading or expanding a playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true, if the current PlaylistManager is currently saving or expanding a playlist.
	 * @param contextWrapper the ContextWrapper to get the Context, in which the Shared Preferences are read in
	 * @return  true, if the current PlaylistManager is currently saving or expanding a playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	//--- from Service ---
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager =	LocalBroadcastManager.getInstance(
			AudioplayerPlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here. Only loading and expanding are stopped.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && ((playlistLoader.isRunning()) ||
			    (playlistLoader.isPending()))) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((playlistExpander != null) && ((playlistExpander.isRunning()) ||
		    (playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximal age: one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after the load returns, and it wins over a loaded
					// playlist. A cancel that arrives during loading therefore sends no
					// PLAYLIST_LOADED.
					if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
					    ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							Intent playlistLoadedIntent = createPlaylistLoadedIntent(playlist, filename);

							if (playlistLoadedIntent != null) {
								// createPlaylistLoadedIntent has already set this field, so the
								// playlist is current even before the broadcast.
								currentPlaylist = playlist;
								
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
						else {
							// A null playlist here covers stale, missing and unreadable files. The
							// status extra tells them apart.
							Intent errorIntent = new Intent();

							errorIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(errorIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;

				// EXPAND always works on the static current playlist as its raw input. With none
				// set, it fails right away.
				final Playlist rawPlaylist = currentPlaylist;
				
				if (rawPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				
				String rawPlaylistId = rawPlaylist.id;
				
				// Each of these four extras must name a string-array resource, and the default 0
				// names none. The arrays are passed to the expander in this order.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE, 0);
				
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				boolean alsoSave = !("".equals(filename)) &&
				    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, rawPlaylist.id);

					return;
				}
				else {
					if (rawPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);

							if (playlistExpander != null) {
								final String[] resourceFileIds = resources.getStringArray(filesResourceId);
								final String[] resourceTitles = resources.getStringArray(titlesResourceId);
								
								final String[] resourceDescriptions = resources.getStringArray(descriptionsResourceId);
								final String[] resourceTrackTypes = resources.getStringArray(trackTypesResourceId);
								
								playlistExpander.description = rawPlaylist.description;
								playlistExpander.copyright = rawPlaylist.copyright;
								playlistExpander.author = rawPlaylist.author;
								playlistExpander.artwork = rawPlaylist.artwork;

								newPlaylist = playlistExpander.expand(resourceFileIds, resourceTitles,
									resourceDescriptions, resourceTrackTypes).build();
							}
						}
					}
				}

				// A cancelled expander wins over a playlist it has already built.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, rawPlaylistId);
				}
				else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(newPlaylist);
						
						Intent playlistExpandedIntent = createPlaylistExpandedIntent(newPlaylist);
						
						if (playlistExpandedIntent != null) {
							currentPlaylist = newPlaylist;
							
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (alsoSave) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, rawPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, because onHandleIntent would only reach it
		// after every queued intent had finished. The cancelled flag is never reset, so later LOAD
		// and EXPAND intents on this instance report cancellation.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// stopSelf() without a start id ends the service, and onDestroy then cancels any
			// running loader or expander.
			stopSelf();
		}
		
		// The CANCEL intent is still passed on, so it reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Creates and returns an Intent to be broadcasted, if a playlist was successfully loaded.
	 * @param playlist the loaded playlist
	 * @param filename the filename, from which the playlist was loaded
	 * @return  the Intent to be broadcasted, if the loading was successful
	 */
	private Intent createPlaylistLoadedIntent(final Playlist playlist, final String filename) {
		Intent result = null;

		if (playlist != null) {
			result = new Intent();

			result.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			result.addCategory(Intent.CATEGORY_DEFAULT);

			// Building the intent already makes this playlist the current one.
			currentPlaylist = playlist;
			
			result.putExtra(EXTRA_FILENAME, filename);
			
			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		return result;
	}

	/**
	 * Creates and returns an Intent to be broadcasted, if a playlist was successfully expanded.
	 * @param playlist the expanded playlist
	 * @return  the Intent to be broadcasted, if the expanding was successful
	 */
	private Intent createPlaylistExpandedIntent(final Playlist playlist) {
		Intent result = null;

		if (playlist != null) {
			result = new Intent();

			result.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			result.addCategory(Intent.CATEGORY_DEFAULT);

			// As with loading, creating the intent sets the current playlist.
			currentPlaylist = playlist;

			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		return result;
	}
}
