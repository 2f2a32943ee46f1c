/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: loading a saved
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving it. Each step records its progress through setStatus. That sets the volatile status field
 * and also writes its name to private SharedPreferences, so readStatus and the isLoading, isSaving
 * and isExpanding helpers can see it from other components. Results go out as local broadcasts.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which expand and save
 * read, so it must be set, by a load or by setCurrentPlaylist, before either has input. Cancel
 * requests arrive through onStartCommand on the main thread and set volatile flags that the worker
 * checks.
 */
package com.normeria.mpokorahitz;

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
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Audio616419_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the action and broadcast names; the extra keys below use a different
	 * prefix, so getActionPrefix does not match them.
	 */
	private static final String actionPrefix = "com.normeria.mpokorahitz.Audio616419.PlaylistManager.";

	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";

	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";

	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	/** When true and a filename is given, the playlist is saved after expanding */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.normeria.mpokorahitz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These keys are read from incoming intents and also put on outgoing broadcasts, so receivers
	 * must use these same strings.
	 */
	private static final String EXTRA_FILENAME = "com.normeria.mpokorahitz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.normeria.mpokorahitz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.normeria.mpokorahitz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.normeria.mpokorahitz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.normeria.mpokorahitz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.normeria.mpokorahitz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * PLAYLIST_LOADED carries the filename and playlist id; PLAYLIST_NOT_LOADED carries the
	 * filename and the status name that explains the miss.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_PLAYLIST_ID = "com.normeria.mpokorahitz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = "com.normeria.mpokorahitz.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

	/**
	 * ERROR always carries the status name, plus the filename or playlist id when the caller
	 * passes one.
	 */
	private static final String BROADCAST_ACTION_ERROR = actionPrefix + "broadcast.ERROR";

	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Private preferences file that mirrors status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.normeria.mpokorahitz.Audio616419.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; holds the last playlist loaded or expanded and
	 * is the input for expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status; only setStatus writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load and each save, so a cancel or onDestroy acts on whichever of the two
	 * ran last.
	 */
	private volatile Playlist.Loader loader;

	/**
	 * Kept after an expand ends and cleared only on an early cancel, so later loads still check
	 * whether it was cancelled.
	 */
	private volatile Playlist.Expander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel intent and never cleared, so later loads and expands in this service
	 * instance report as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds an intent that makes this service load the given playlist file,
	 * whatever its age. The result is sent as the
	 * BROADCAST_ACTION_PLAYLIST_LOADED broadcast.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio616419_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
		// without this extra gets one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio616419_PlaylistManager() {
		// The name labels the worker thread that the IntentService creates.
		super("Audio616419_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time; a null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// carries the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel flag wins over the result, even if a playlist was read; the playlist
				// is then dropped and currentPlaylist stays as it was.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current only here, after the cancel check, so
							// expand and save can then use it.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					} else {
						// Reached with a status such as STALE, NOT_FOUND or ERROR_LOADING, whose
						// name goes into the broadcast.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the current playlist, so without one it fails with an error
				// that carries no filename or id.
				final Playlist from = currentPlaylist;
				if (from == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean save = false;
				String playlistId = from.id;
				// Missing resource-id extras default to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only when the filename is not empty. A null filename still
				// reads the flag, and savePlaylist then reports ERROR_SAVING for it.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist to = expandPlaylist(from, filesResId, titlesResId, descResId, trackTypesResId);
				// A cancel seen inside expandPlaylist has already broadcast an error and left no
				// expander; this second check covers a cancel during addTracks.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (to != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(from);
					if (to != null) {
						Intent expanded = new Intent();
						expanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = to;
						expanded.putExtra(EXTRA_PLAYLIST_ID, to.id);
						broadcastManager.sendBroadcast(expanded);
					}
					if (save) {
						savePlaylist(to, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist from = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(from, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Builds a copy of the source playlist whose tracks come from four string-array resources;
	 * returns null on an early cancel or when no Resources object is available.
	 */
	private Playlist expandPlaylist(Playlist from, int filesResId, int titlesResId, int descResId, int trackTypesResId) {
		// Checked before any work: the cancel is reported here, and expander is cleared so the
		// caller's later check does not report it again.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, from.id);
			expander = null;
			return null;
		}
		if (from != null) {
			Resources resources = getResources();
			if (resources != null) {
				expander = new Playlist.Expander(from.id, from.name);
				if (expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					Playlist.Expander exp = expander;
					exp.description = from.description;
					exp.genre = from.genre;
					exp.creator = from.creator;
					exp.options = from.options;
					exp.className = from.className;
					// The expander keeps the source's id, name, description, genre, creator,
					// options and screen class name; only the tracks come from the resource
					// arrays, read as four parallel arrays.
					return exp.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return null;
	}

	/**
	 * Reads the file and returns its playlist only when it is fresh enough. Every outcome is left
	 * in status, and null is returned for any status other than FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The clock is read before readFile, so time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loader.savedAtMillis;

				// A maxAgeMillis of 0 or less skips the check. Otherwise an age past the limit, or
				// a negative age from a save time in the future, is STALE. Example: with a one-day
				// limit (86,400,000 ms), a file saved 25 hours earlier has age 90,000,000, so it
				// is STALE and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a fresh Loader. A null playlist, a null or empty filename, or a
	 * write failure each end in ERROR_SAVING with an error broadcast; only success sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saved);
				// Returning here skips the shared failure path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is committed synchronously to preferences, so the stored value follows
	 * the field and outlives this service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so this is ready for onHandleIntent and
		// broadcastError.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a loader that is loading or
		// saving is marked CANCELLED, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.Loader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel takes effect here, on the main thread, rather than from the worker's queue,
			// so it reaches a job the worker is running now.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent, a cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// prefix of the actions and broadcasts of this service
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Lets other code replace the playlist that expand and save work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio616419_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
