package com.normeria.mpokorahitz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 * 
 * It takes a request from the UI into a worker thread, which will complete the
 * requested task.
 */

public class Audio616425_PlaylistManager extends IntentService {
	
	/**
	 * Shared preferences file name; the persisted status lives here, so other processes and
	 * components can read it with readStatus.
	 */
	private static final String PREFS_NAME =
		"com.normeria.mpokorahitz.Audio616425.PlaylistManager";	
	
    // Actions we handle via Intents
    public static final String ACTION_LOAD =
		"com.normeria.mpokorahitz.Audio616425.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
		"com.normeria.mpokorahitz.Audio616425.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
		"com.normeria.mpokorahitz.Audio616425.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
		"com.normeria.mpokorahitz.Audio616425.PlaylistManager.action.CANCEL";
	
	// Actions we broadcast
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.normeria.mpokorahitz.Audio616425.PlaylistManager."
		+	"broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.normeria.mpokorahitz.Audio616425.PlaylistManager."
			+	"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.normeria.mpokorahitz.Audio616425.PlaylistManager."
			+	"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.normeria.mpokorahitz.Audio616425.PlaylistManager."
					+	"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.normeria.mpokorahitz.Audio616425.PlaylistManager."
				+	"broadcast.ERROR";    
    
    // Parameters to the intent
    public static final String 
    	EXTRA_FILENAME = 
    		"com.normeria.mpokorahitz.PlaylistManager.extra.FILENAME";
    public static final String
    	EXTRA_FILES_RES_ID = 
    		"com.normeria.mpokorahitz.PlaylistManager.extra.FILES_RES_ID";
    public static final String
    	EXTRA_TITLES_RES_ID = 
    		"com.normeria.mpokorahitz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String
    	EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.normeria.mpokorahitz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String
    	EXTRA_TRACK_TYPES_RES_ID = 
        	"com.normeria.mpokorahitz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String
    	EXTRA_MAX_AGE_MILLISECS =
    		"com.normeria.mpokorahitz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String
		EXTRA_PLAYLIST_ID =
			"com.normeria.mpokorahitz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String
		EXTRA_SAVE_AFTER_EXPANDING =
				"com.normeria.mpokorahitz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
    public static final String
		EXTRA_STATUS =
			"com.normeria.mpokorahitz.PlaylistManager.extra.STATUS";
	/**
	 * Preference key under which writeStatus stores the PlaylistStatus name; readStatus parses it
	 * back with valueOf, so any stored value must be an enum constant name.
	 */
	private static final String KEY_STATUS = "STATUS";
			         
    // Parameter values
    public static final long DEFAULT_MAX_AGE_MILLISECS =
		1000 * 24 * 60 * 60;
         
    // Broadcast receiver manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    // The shared playlist, and the active loader and expander that a cancel or onDestroy stops
    private static Playlist currentPlaylist;
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;

    // State of current loading/expansion/saving, set by outer thread and polled
    // by inner worker.
    private volatile boolean cancelled;
    
    // Save status for use by external methods
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio616425_PlaylistManager() {
		// The name is given to the single worker thread, so all queued intents run one at a time
		// on it.
		super("Audio616425_PlaylistManager");
	}

	/////////////////////////////////////////////////////////////////////////
	// Static methods for issuing service call intents
    /////////////////////////////////////////////////////////////////////////	
	
    /** Creates an intent that starts this service to load the specified file into
     * the static playlist and broadcast the result.
     * If the service is already performing a task this action will be queued. */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = 
    		new Intent(ACTION_LOAD, null, context, Audio616425_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check in loadPlaylist off, so loads started through
		// this helper never report STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /////////////////////////////////////////////////////////////////////////
	// Static "getter" functions
    /////////////////////////////////////////////////////////////////////////
    
    /** Gets the prefix to use when writing or reading from the service's shared
     * preferences file */
    public static String getPrefix() {
    	return PREFS_NAME + ".";
    }
        
    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /** Retrieves the current playlist, if any. */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Reads the playlist manager's status from the shared preferences, where
     * the playlist manager writes its status.
     * 
     * @param context the context used to read the shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// A missing key yields UNKNOWN; a stored string that is not an enum constant name makes
    	// valueOf throw.
    	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences prefs =
    		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		if(prefs.contains(KEY_STATUS)) {
    			retval = PlaylistStatus.valueOf(
    				prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return retval;
    }
        
    /** Checks whether the service is loading or expanding the playlist */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Reads the persisted status, so the answer reflects the last written state even if this
		// service instance is not running.
		return status == PlaylistStatus.LOADING
			||	status == PlaylistStatus.EXPANDING;
    }
    
    /** Checks whether the service is saving or actively expanding the playlist */
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
    }
    
    /** Checks whether the service is actively expanding the playlist */
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }	

    /////////////////////////////////////////////////////////////////////////
    // Super lifecycle event overrides
    /////////////////////////////////////////////////////////////////////////    
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
	/** Interrupts any active worker task. */
	public void onDestroy() {
        // Interrupt worker task, if active
        if( // Don't interrupt the save operation
        	status != PlaylistStatus.SAVING
        	// Interrupt the loader if it is active
         	&&  playlistLoader != null
        	&&  (playlistLoader.isLoading() || playlistLoader.isSaving())) {
        	// A SAVING status skips this so an in-progress save is left to finish and the file is
        	// not left half written.
        	playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
         // The expander is cancelled regardless of status, including while a save after expansion
         // is pending.
         if(playlistExpander != null
         && (playlistExpander.isPending() || playlistExpander.isRunning())){
        	 playlistExpander.cancel();
         }
		super.onDestroy();
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier task.
		if(	intent!= null
		&&	ACTION_CANCEL.equals(intent.getAction())) {
			// For a cancel command, just set the flag and then stop the service
			// (this method is still running on the UI thread).
	        cancelled = true;
	        
	        // Also interrupt any atomic task that is running
	        if(playlistLoader != null) {
	        	playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
	        }
	        if(playlistExpander != null) {
	        	playlistExpander.cancel();
	        }	        

	        // The cancel intent is still passed to super, so it is also queued and reaches
	        // onHandleIntent, where it does nothing.
	        stopSelf();			
		}
		return super.onStartCommand(intent, flags, startId);		
	}
    
	/////////////////////////////////////////////////////////////////////////
	// Internal load playlist functions
	/////////////////////////////////////////////////////////////////////////	 

    /** Loads the specified playlist file and returns the loaded playlist */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist retval = null;
    	
    	playlistLoader = new Playlist.Loader();
    	if(playlistLoader != null) {    		
		    try {
		    	// The time is taken before loading so a slow read does not inflate the measured
		    	// age.
		    	final long now = System.currentTimeMillis();
		    	playlistLoader.readFile(this, filename);
		    	// A cancelled or failed load falls through with a null result and its final status.
		    	if(!playlistLoader.isCancelled()
		    	&&  !playlistLoader.hasFailed()) {
			    	// Make sure it wasn't cancelled!
			    	
		    		long ageMillis = now - playlistLoader.savedAtMillis;
			    	// Example: with the one-day default, a file saved 25 hours ago gives
			    	// 90,000,000 > 86,400,000 and is rejected as STALE.
			    	if(	maxAgeMillis > 0
			    	&&	(ageMillis < 0 || ageMillis > maxAgeMillis)) {
						writeStatus(PlaylistStatus.STALE);
			    		return null;
			    	}	    
	
			    	retval = playlistLoader.getPlaylist(this);
					writeStatus(PlaylistStatus.FRESH);
	
					AudioService.onPlaylistLoaded(retval);
		    	}
		    	else {
					writeStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
		    	}
		    }
		    catch(FileNotFoundException fnf) {
				writeStatus(PlaylistStatus.NOT_FOUND);
		    }
			catch(IOException ioe) {
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
	    		retval = null;
			}

    	}
    	
    	return retval;
    }
    
	/////////////////////////////////////////////////////////////////////////
	// Internal save playlist functions
	/////////////////////////////////////////////////////////////////////////	
    
    /** Saves the specified playlist to the specified file and broadcasts when
     * the save is complete. */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Null playlist, null or empty filename all fall through to ERROR_SAVING and an error
    	// broadcast.
    	if(	playlist != null
    	&&  filename != null
    	&&  !"".equals(filename)) {
    		// Sanity checks on parameters
    		
			writeStatus(PlaylistStatus.SAVING);
    		// The loader field is replaced, so onDestroy and a cancel now see this save task
    		// instead of any earlier load.
    		playlistLoader = new Playlist.Loader(playlist);
    		if(playlistLoader != null) {
    			try {
					playlistLoader.writeFile(this, filename);
			    	
			    	writeStatus(PlaylistStatus.SAVED);    
			    	
			    	// Broadcast 'playlist saved'
			    	Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					// Returning here skips the shared error path below, which every other outcome
					// reaches.
					return;
				}
    			catch (IOException ioe) {
    				ioe.printStackTrace();
    			}
			}
    	}
    	
		writeStatus(PlaylistStatus.ERROR_SAVING);			
		broadcastError(filename, null);    	
    }

	/////////////////////////////////////////////////////////////////////////
	// Internal status functions
	/////////////////////////////////////////////////////////////////////////	

    private void writeStatus(PlaylistStatus value) {
    	// Set status of playlist manager and persist it
		status = value;
		final SharedPreferences prefs =
    		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
    		SharedPreferences.Editor ed =
    			prefs.edit();
    		if(ed != null) {
    			ed.putString(KEY_STATUS, status.name());
    			// commit writes synchronously, so the status is on disk before any broadcast that
    			// follows.
    			ed.commit();
    		}
    	}
	}
	
    /**
     * Broadcasts a BROADCAST_ERROR broadcast with the specified filename and
     * playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send status which is based on exact individual error
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);    	
    }

	/////////////////////////////////////////////////////////////////////////
	// Main worker
	/////////////////////////////////////////////////////////////////////////	
	    
    @Override
	/**
	 * When another activity sends an intent, this function runs on its own
	 * thread so it can safely perform long-duration actions.
	 * 
	 */
	protected void onHandleIntent(Intent workIntent) {    	
        // Gets data from the incoming Intent
        if(workIntent != null) {
	    	final String action = workIntent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	    		// For loads, either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED (with the
	    		// status) is broadcast, unless loading was cancelled or failed
				writeStatus(PlaylistStatus.LOADING);	
	    		final String filename = workIntent.getStringExtra(EXTRA_FILENAME);	    		
	    		final long maxAgeMillis = workIntent.getLongExtra(
	    			EXTRA_MAX_AGE_MILLISECS,
	    			DEFAULT_MAX_AGE_MILLISECS);
	    		if(filename != null
	    		&& !"".equals(filename)) {
		    		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		
		    		// The cancel check runs before currentPlaylist is replaced, so a cancelled
		    		// load never changes the static playlist, even when the file was read.
		    		if(	cancelled
		    		||  (	playlistLoader != null
		    			&&	playlistLoader.isCancelled())
		    		||	(	playlistExpander != null
		    			&&	playlistExpander.isCancelled())) {
		    			// Check for cancellation before updating the static playlist
						writeStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
		    			return;
		    		}		
	    			
		    		if(playlist != null) {
			    		if(playlist != null) {
							// Broadcast 'playlist loaded'
			    			Intent loadedIntent = new Intent();
			    			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Update static variable
			    			currentPlaylist = playlist;
			    			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			    			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			
			    			broadcastManager.sendBroadcast(loadedIntent);
			    		}    			
		    		}
		    		else {
		    			Intent notLoadedIntent = new Intent();
		    			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// status here holds whatever loadPlaylist wrote, such as STALE,
		    			// NOT_FOUND or ERROR_LOADING.
		    			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		    			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(notLoadedIntent);
		    			return;
		    		}
	    		}
	    		else {
					writeStatus(PlaylistStatus.ERROR_LOADING);	
	    			broadcastError(filename, null);
	    		}
    		}
    		else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Copied once so a concurrent setCurrentPlaylist cannot swap the playlist partway
				// through expansion.
				final Playlist origPlaylist = currentPlaylist;
				if(origPlaylist != null) {
			    	final String playlistId = origPlaylist.id;
		    		
		    		// Resource ids default to 0 when absent; getStringArray then throws for lack
		    		// of a valid resource.
		    		final int filesResId =
		    			workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);	    		
		    		final int titlesResId =
			    		workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResId =
				    	workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId =
				    	workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filenameIfSaving =
		    			workIntent.getStringExtra(EXTRA_FILENAME);
		    		// A null filename passes this test, so a save requested without a filename
		    		// reaches savePlaylist and ends with ERROR_SAVING.
		    		final boolean saveAfterExpanding =
		    			!"".equals(filenameIfSaving)
		    		&&	workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		
		    		Playlist expandedPlaylist = null;
					// Only the flag from onStartCommand is checked here; expander cancellation is
					// checked after expand returns.
					if(cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
		    		else {
		    			// Expand current playlist if possible
		    			if(origPlaylist != null) {
		    				Resources resources = getResources();
				    		if(resources != null) {
		    					playlistExpander =
				    				new Playlist.Expander(origPlaylist.id, origPlaylist.name);
				    			if(playlistExpander != null) {
						    		final String[] files =
						    			resources.getStringArray(filesResId);
						    		final String[] titles =
						    			resources.getStringArray(titlesResId);
						    		final String[] descriptions =
										resources.getStringArray(descriptionsResId);
						    		final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
						    		
						    		// Copy the original playlist's metadata into the expander
						    		playlistExpander.artist = origPlaylist.artist;
						    		playlistExpander.genre = origPlaylist.genre;
						    		playlistExpander.album = origPlaylist.album;
						    		playlistExpander.year = origPlaylist.year;
						    		playlistExpander.className = origPlaylist.className;
				    	    		
						    		// Metadata is copied before expanding so the expanded playlist
						    		// keeps the original artist, genre, album, year and screen class name.
						    		expandedPlaylist = 
					    	    		playlistExpander
					    	    			.addTracks(files, titles, descriptions, trackTypes)
					    	    			.build();
				    			}
				    		}
		    			}
		    		}
		    		
			    	// A cancel during expansion discards the result, so currentPlaylist keeps the
			    	// original playlist.
			    	if(	playlistExpander != null
			    	&&  playlistExpander.isCancelled()) {
			    		// Check for cancellation
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
			    		return;
			    	}	    	
			    	
		    		if(expandedPlaylist != null) {
		    			writeStatus(PlaylistStatus.EXPANDED);
						
						// Notified with the original playlist, not the expanded one.
						AudioService.onPlaylistExpanded(origPlaylist);
		    			
						// Switch static playlist to newly expanded one that we will broadcast
						// here and also possibly save
		    			if(expandedPlaylist != null) {
							// Broadcast 'playlist expanded'
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Update static variable
			    			currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);					
		    			}
						
						// Save expanded playlist if requested.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameIfSaving);
						}

		    		}
		    		else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    		}
    		else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
    			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever the static playlist is now; if none was loaded, this yields
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action)) {
    			// Handled in onStartCommand(...)
    		}
        }
    }	
}
