/*
 * Runs playlist jobs on the IntentService worker thread one request at a time: load a playlist
 * from a file with an optional age limit, expand the in-memory playlist with tracks taken from
 * string-array resources, save a playlist to a file, and cancel. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static readStatus, isLoading, isSaving and isExpanding helpers.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. The loaded
 * or expanded playlist is kept in a static field that expand and save both read, so a load or
 * setCurrentPlaylist must come before them. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the running loader or expander; the worker checks those flags after
 * its long steps.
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

// IntentService that loads, expands and saves playlists in the background
public class Audio616430_PlaylistManager extends IntentService {
    /**
     * Lets other classes build their own action names on the same prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * IntentService needs a name for its worker thread; this string becomes that name.
     */
    public Audio616430_PlaylistManager() {
        super("Audio616430_PlaylistManager");
    }

    /**
     * Set in onCreate. Every result is sent through it, so broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * With its trailing dot removed, this prefix also serves as the name of the SharedPreferences
     * file that holds the status.
     */
    private static final String ACTION_PREFIX =
            "com.normeria.mpokorahitz.Audio616430.PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Extra keys shared by requests and broadcasts. Unlike the action names, they are not built
     * from ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME =
            "com.normeria.mpokorahitz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.normeria.mpokorahitz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.normeria.mpokorahitz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.normeria.mpokorahitz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.normeria.mpokorahitz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * A value of zero or less turns off the staleness check. When the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.normeria.mpokorahitz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), which readers can turn back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.normeria.mpokorahitz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.normeria.mpokorahitz.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.normeria.mpokorahitz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent back to receivers. Each one carries Intent.CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy and
     * broadcastError read it, possibly from a thread other than the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The worker thread assigns these, while onStartCommand and onDestroy on the main thread
     * cancel them. Volatile makes sure the main thread sees the instance that is currently
     * running.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a cancel request. onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance within the process. Load and expand replace
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0L turns off the age check, so a file saved at any time is accepted, unlike the
     * one-day default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio616430_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // return the intent
        return intent;
    }

    /**
     * Starts from ERROR_SAVING, so a null playlist, a null or empty filename, or an IOException
     * all end in the error broadcast at the bottom. Success returns early with SAVED and a saved
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus finalStatus = PlaylistStatus.ERROR_SAVING;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a cancel request can reach it. onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this, filename);
                    finalStatus = PlaylistStatus.SAVED;
                    setStatus(finalStatus);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                    return;
                } catch (IOException ex) {
                    // Falls through to the shared error path below.
                    ex.printStackTrace();
                }
            }
        }
        setStatus(finalStatus);
        broadcastError(filename, null);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without
     * binding. EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    /**
     * Also returns true during EXPANDING, the same as isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio616430_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Updates the field first, because broadcastError reads it right after. commit() writes
     * synchronously, so a poller reads the new value before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the status before calling. A null
     * filename or playlist id is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // add extras to the intent
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ready before any request reaches onHandleIntent, since onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns the playlist only for a FRESH result and returns null otherwise, leaving the reason
     * in the status. The age is now minus loader.savedAtMillis. For example, a maxAge of
     * 86,400,000 with a file saved 90,000,000 ms ago gives STALE. An age below zero, meaning a
     * save time in the future, is also STALE. A maxAge of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long now, age;
        Playlist playlist = null;
        PlaylistStatus finalStatus = PlaylistStatus.UNKNOWN;
        boolean error = false;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.readFile(this, filename);
                // The loader can report cancellation or failure through its state without
                // throwing.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = now - loader.savedAtMillis;
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        finalStatus = PlaylistStatus.STALE;
                        error = true;
                    } else {
                        playlist = loader.getPlaylist(this);
                        finalStatus = PlaylistStatus.FRESH;
                        setStatus(finalStatus);
                        // AudioService hears about the playlist before the LOADED broadcast goes
                        // out from onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    finalStatus = loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
                    error = true;
                }
            } catch (FileNotFoundException ex) {
                // Caught ahead of IOException because it is a subclass. It maps to NOT_FOUND
                // without printing a stack trace.
                finalStatus = PlaylistStatus.NOT_FOUND;
                error = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                finalStatus = PlaylistStatus.ERROR_LOADING;
                error = true;
            }
        }
        // Status is written here only for the error, cancel and failure outcomes; FRESH was
        // already set above.
        if (error)
            setStatus(finalStatus);
        return playlist;
    }

    /**
     * Called on the worker thread for one queued intent at a time, so requests never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so pollers see activity right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and sends no read
                // attempt.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // After the long-running load, make sure we haven't been cancelled
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Replaces whatever loadPlaylist stored, even FRESH, so no LOADED broadcast is
                    // sent and currentPlaylist stays as it was.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                    return;
                }
                // Reached for STALE, NOT_FOUND, ERROR_LOADING and the other failed outcomes.
                // Receivers tell them apart by the status extra, since this is not ACTION_ERROR.
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works on this snapshot. With no current playlist, control goes to
                // the ERROR_EXPANDING branch at the end.
                Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;
                if (originalPlaylist != null)
                    originalPlaylistId = originalPlaylist.id;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    // Each id must name a string-array resource. A missing extra gives 0.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the flag set, it then
                    // reaches savePlaylist, which ends in ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the expansion started stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the original id and name. The metadata copied
                            // below carries over too, so only the tracks from the four resource
                            // arrays are new.
                            expander = new Playlist.Expander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.description = originalPlaylist.description;
                                expander.creator = originalPlaylist.creator;
                                expander.artwork = originalPlaylist.artwork;
                                expander.genre = originalPlaylist.genre;
                                expander.className = originalPlaylist.className;
                                expandedPlaylist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while addTracks and build were running.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, not the expanded one. The
                        // broadcast that follows carries the expanded playlist's id.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        // send broadcast of playlist expanded
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // If we're supposed to save the playlist after expanding it, do it
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING. Pollers therefore see the save's result as
                            // the final status.
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        // Reached when resources were unavailable or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its arguments pass the checks.
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports an error if there is no current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread when each intent arrives, before it is queued, so a cancel can reach
     * a job that is still running. The cancel intent is still passed to super and later reaches
     * the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is stopped by setting its state directly, while the expander is
                // stopped through cancel().
                if (loader != null)
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Leaves a loader alone during SAVING, so a write in progress is not cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        // Cancels an expansion that is running or still pending, so it does not go on after the
        // service is destroyed.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
