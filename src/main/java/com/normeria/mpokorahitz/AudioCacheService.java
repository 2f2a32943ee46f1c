/*
 * Keeps one in-memory audio cache map for the current cache file and drives the helper services
 * that download audio, load and save cache files, and update other cache files, listening for
 * their answers through four local broadcast receivers. Clients call setCacheFile, queueDownload,
 * deleteFromCache and the query methods, or send start intents handled in onStartCommand.
 * queueDownload counts started downloads in activeDownloads; each finished, cancelled or failed
 * download lowers it, and at zero the cache is saved if changed and the service leaves the
 * foreground. savingFile and loadingFile track the save and load in progress, and lastChangeTime
 * against lastSaveTime decides whether a save is needed. Maps are shared through the static
 * cacheMaps registry keyed by cache file name, and saveFile registers the map there before
 * starting the saver with only the file name.
 */
package com.normeria.mpokorahitz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Name of the cache file whose map is held in cache. An empty value means no file is set yet,
     * and setCacheFile then merges the existing entries into the first file's map.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadFile and the loader receiver clear it when that name is loaded.
     */
    private String queuedFile = "";

    private NotificationManager notificationManager;

    /**
     * Created lazily by getNotificationBuilder and reused, so progress updates and startForeground
     * change one notification instead of building new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate. Every outgoing AudioCache broadcast and every receiver registration goes
     * through it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Start time of the last save whose SAVED reply arrived, taken from saveStartTime.
     * hasChangedSinceSave compares it with lastChangeTime.
     */
    private long lastSaveTime;

    /**
     * Time the running save was started in saveFile. It only becomes lastSaveTime once the saver
     * reports SAVED for that file.
     */
    private long saveStartTime;

    /**
     * Stamped by every status change, every plain load and every merge, so any of these makes
     * hasChangedSinceSave true.
     */
    private long lastChangeTime;

    /**
     * Number of downloads started by queueDownload that have not yet ended. It is clamped at zero,
     * and reaching zero triggers saveCurrentCache and stopForeground.
     */
    private int activeDownloads;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the load in progress, or empty when there is none. loadFile refuses to start the
     * same name twice, and cancel, not-found and error replies are only reported when they match
     * it.
     */
    private String loadingFile;

    /**
     * Name of the save in progress, or empty. saveFile refuses a second save of the same name, and
     * saver replies are only acted on when their FILENAME matches it.
     */
    private String savingFile;

    /**
     * Keys this service marked as downloading. It is null rather than empty when nothing is
     * pending: every removal sets it to null once empty, so other code must test it through
     * isPending or a null check.
     */
    private Set<String> pendingDownloads;

    /**
     * When non-null, statusListener forwards each status change to it after broadcasting
     * STATUS_CHANGE.
     */
    private AudioCacheListener.StatusCallback listener;

    /**
     * Handles the saver's replies. A reply counts only when its file name equals savingFile, so
     * replies for a save this instance did not start are ignored. Each outcome clears savingFile
     * and then loads queuedFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.normeria.mpokorahitz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.normeria.mpokorahitz.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Setting lastSaveTime here, not when the save starts, keeps
                    // hasChangedSinceSave true until the write has actually finished; it takes
                    // the start time, so a change made while saving still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.normeria.mpokorahitz.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets a later saveFile for the same file start again.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.normeria.mpokorahitz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.normeria.mpokorahitz.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    notifyCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.normeria.mpokorahitz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.normeria.mpokorahitz.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies of two kinds. Loads started by requestMerge carry MERGE_AND_DELETE
     * and are merged into the current map. Plain loads started by loadFile are taken only while
     * their file is still currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.normeria.mpokorahitz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.normeria.mpokorahitz.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.normeria.mpokorahitz.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache with our current cache.
                        boolean handled = false;
                        // A merge only applies to a file other than the current one. The loaded
                        // map is taken from the registry under that file name, and when none is
                        // registered nothing is merged and no LOADED broadcast is sent.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                handled = true;
                                loadedMap.deleteListener = mapListener;
                                loadedMap.statusCallback = statusListener;
                                // The loaded map absorbs the current entries and then becomes the
                                // current cache, registered under currentFile, so later saves of
                                // currentFile write the merged result.
                                if (loadedMap != cache && cache != null) {
                                    loadedMap.merge(cache);
                                }
                                cache = loadedMap;
                                registerCacheMap(currentFile, cache);

                                // delete the merged cache file and remember that it is gone
                                File cacheFile = getFileStreamPath(filename);
                                if (cacheFile.exists()) {
                                    new FileRemoveTask(new FileRemoveTask.RemoveCallback() {
                                        @Override
                                        public void onRemoved(boolean success) {

                                        }
                                    }).execute(cacheFile.getAbsolutePath());
                                }
                                // The not-found mark makes requestMerge skip this file from now
                                // on, and removing the registry entry drops the merged map from
                                // its old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (handled) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still current. With
                        // copyCurrent true, switchCache takes the map registered under this name
                        // and merges in the entries already held in memory, so items added while
                        // the load ran are kept.
                        if (filename.equals(currentFile)) {
                            switchCache(filename, true);

                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                            // Clearing loadingFile lets the same file be loaded again later.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.normeria.mpokorahitz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.normeria.mpokorahitz.extra.FILENAME");
                // Only the tracked plain load reports a cancel. A cancelled merge load sends
                // nothing.
                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.normeria.mpokorahitz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.normeria.mpokorahitz.extra.FILENAME");
                if (intent.getBooleanExtra("com.normeria.mpokorahitz.extra.MERGE_AND_DELETE", false)) {
                    // the cache file to merge does not exist, so make note of it in our preferences.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            } else if ("com.normeria.mpokorahitz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.normeria.mpokorahitz.extra.FILENAME");
                // Errors while loading a file for a merge are dropped without any broadcast. Only
                // a failed plain load that matches loadingFile is reported.
                if (!intent.getBooleanExtra("com.normeria.mpokorahitz.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's replies. Each reply carries AUDIO_CACHE_FILENAME, copied from
     * currentFile when the download was queued, and it is applied to the current map when that
     * name is still current or the key is already in the map. The download counter is lowered only
     * when the name is current or the key is still pending, so a reply for a download this
     * instance did not count leaves activeDownloads alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.normeria.mpokorahitz.extra.AUDIO_CACHE_FILENAME");
            // Example: a download queued while currentFile was "a" and replying after a switch to
            // "b" gives false, and then the reply is used only if "b"'s map already contains the
            // key.
            boolean intentFilenameIsCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.normeria.mpokorahitz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadKey = intent.getStringExtra("com.normeria.mpokorahitz.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0
                        && (intentFilenameIsCurrent || cache.contains(downloadKey))) {
                    String filePath = intent.getStringExtra("com.normeria.mpokorahitz.extra.TO_PATH");
                    cache.setStatus(downloadKey, CacheItem.CacheState.DOWNLOADING);
                    // Marking the key pending here as well as in queueDownload lets the end of
                    // this download lower the counter even after the cache file has changed.
                    markPending(downloadKey);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", downloadKey);
                    downloadingIntent.putExtra("com.normeria.mpokorahitz.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The action checks are separate ifs, but an intent has a single action, so at most
            // one branch runs.
            if ("com.normeria.mpokorahitz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.normeria.mpokorahitz.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (intentFilenameIsCurrent || cache.contains(downloadKey)) {
                        String filePath = intent.getStringExtra("com.normeria.mpokorahitz.extra.TO_PATH");
                        cache.setDownloaded(downloadKey, true);
                        cache.setStatus(downloadKey, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is sent only after the item is recorded as
                        // downloaded. A cancelled PendingIntent is skipped silently.
                        if (intent.getBooleanExtra("com.normeria.mpokorahitz.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.normeria.mpokorahitz.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // This is computed before the key is removed from pendingDownloads, since
                        // after the removal isPending would return false.
                        boolean decrementCount = intentFilenameIsCurrent || isPending(downloadKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(downloadKey, filePath);
                        if (decrementCount) {
                            --activeDownloads;
                            // When the last download ends, the cache is written only if something
                            // changed since the last save, and stopForeground(true) also removes
                            // the download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // downloads made for another cache file are handed to the updater
                    if (!intentFilenameIsCurrent) {
                        // The updater gets all of the downloader's extras plus the cache file
                        // name, KEY and PATH. This happens even when the key was also found in the
                        // current map, and its answers return through AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.normeria.mpokorahitz.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0
                                && downloadKey != null && downloadKey.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.normeria.mpokorahitz.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.normeria.mpokorahitz.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.normeria.mpokorahitz.extra.KEY", downloadKey);
                            updaterIntent.putExtra("com.normeria.mpokorahitz.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.normeria.mpokorahitz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadKey = intent.getStringExtra("com.normeria.mpokorahitz.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (intentFilenameIsCurrent || cache.contains(downloadKey)) {
                        long progressBytes = intent.getLongExtra("com.normeria.mpokorahitz.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.normeria.mpokorahitz.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("com.normeria.mpokorahitz.extra.TO_PATH");
                        String filename = "";
                        if (filePath != null) {
                            // The notification shows only the last path segment. For example,
                            // "/cache/audio/x.mp3" gives "x.mp3". Backslash is tried only when
                            // there is no slash, and a path with neither separator is shown whole.
                            int lastSlash = filePath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filePath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                filename = filePath.substring(lastSlash + 1);
                            } else {
                                filename = filePath;
                            }
                        }
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // This uses the same id passed to startForeground, so each update replaces
                        // the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }
            if ("com.normeria.mpokorahitz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.normeria.mpokorahitz.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (intentFilenameIsCurrent || cache.contains(downloadKey)) {
                        // A cancelled download is only marked CANCELLED. It sends no AudioCache
                        // broadcast, unlike DOWNLOADED and ERROR.
                        cache.setStatus(downloadKey, CacheItem.CacheState.CANCELLED);
                        boolean decrementCount = intentFilenameIsCurrent || isPending(downloadKey);
                        if (decrementCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.normeria.mpokorahitz.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadKey = intent.getStringExtra("com.normeria.mpokorahitz.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (intentFilenameIsCurrent || cache.contains(downloadKey)) {
                        // The item is marked ERROR before anything is broadcast, so a
                        // STATUS_CHANGE goes out ahead of the error broadcast.
                        cache.setStatus(downloadKey, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.normeria.mpokorahitz.extra.ERROR_MESSAGE");
                        // When the downloader supplies an error message it is sent with the
                        // file; without one a generic error with an empty FILE is broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.normeria.mpokorahitz.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.normeria.mpokorahitz.extra.FILE", downloadKey);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            notifyError();
                        }
                        // The counter rule is the same as for DOWNLOADED and CANCELLED: only
                        // current-file or pending downloads lower activeDownloads.
                        boolean decrementCount = intentFilenameIsCurrent || isPending(downloadKey);
                        if (decrementCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads made for a cache file other than
     * the current one. Replies are keyed by the KEY extra, and activeDownloads is adjusted only
     * for keys this instance still has pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.normeria.mpokorahitz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.normeria.mpokorahitz.extra.KEY");
                if (downloadKey != null && downloadKey.length() > 0) {
                    String filePath = intent.getStringExtra("com.normeria.mpokorahitz.extra.PATH");
                    // The autoplay extras arrive here because the updater was given all of the
                    // downloader's original extras.
                    if (intent.getBooleanExtra("com.normeria.mpokorahitz.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.normeria.mpokorahitz.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Only keys this service marked pending decrement the counter; a true isPending
                    // also means pendingDownloads is non-null for the removal below.
                    if (isPending(downloadKey)) {
                        pendingDownloads.remove(downloadKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        notifyDownloaded(downloadKey, filePath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast even for keys that are not pending, so listeners
                        // learn of every file the updater saved.
                        notifyDownloaded(downloadKey, filePath);
                    }
                }
            } else if ("com.normeria.mpokorahitz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.normeria.mpokorahitz.extra.KEY");
                // A cancel or error from the updater only releases a pending key and its count. No
                // broadcast is sent.
                if (downloadKey != null && downloadKey.length() > 0 && isPending(downloadKey)) {
                    pendingDownloads.remove(downloadKey);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.normeria.mpokorahitz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String downloadKey = intent.getStringExtra("com.normeria.mpokorahitz.extra.KEY");
                if (downloadKey != null && downloadKey.length() > 0 && isPending(downloadKey)) {
                    pendingDownloads.remove(downloadKey);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives deletion results from AudioCacheMap. Success broadcasts DELETED with the key and
     * path, and failure broadcasts ERROR with the formatted unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                notifyDeleted(key, filePath);
            } else {
                notifyFileError(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Process-wide registry shared by every service instance, mapping a cache file name to its
     * map. It is null until the first registerCacheMap call and then a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The current map. It is created by the field initializer before onCreate, replaced by
     * switchCache and by merges, and set to null in onDestroy.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastChangeTime so a later save is not skipped, broadcasts
     * STATUS_CHANGE with the enum's name, and then calls the optional listener.
     */
    private AudioCacheListener.StatusCallback statusListener = new AudioCacheListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.normeria.mpokorahitz.extra.STATUS", status.name());
            intent.putExtra("com.normeria.mpokorahitz.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Null or empty names are ignored. A null map removes the entry, so registerCacheMap("a",
     * null) unregisters "a".
     */
    public static void registerCacheMap(String keyFile, AudioCacheMap map) {
        if (keyFile != null && keyFile.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(keyFile, map);
                } else {
                    cacheMaps.remove(keyFile);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String keyFile) {
        if (keyFile != null && keyFile.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(keyFile);
        }
        return null;
    }

    /**
     * The comparison is strict. With lastSaveTime 1000, a change at 1500 returns true, while a
     * change stamped exactly 1000 counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Skips the save when nothing changed since the last completed save, or when no save has
     * completed and nothing has changed.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            saveFile(currentFile, cache);
        }
    }

    /**
     * Stores "notfound_" plus the file name as true in the private preferences file
     * "AudioCacheService", the same key requestMerge reads. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + file, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name whose save is still running.
     * The start time is recorded before the saver is started, so changes made from then on stay
     * newer than the eventual lastSaveTime.
     */
    private void saveFile(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, because the save
            // intent carries only the name.
            registerCacheMap(filename, map);
            saveIntent.putExtra("com.normeria.mpokorahitz.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Saves the current map under any name, whether or not it changed. Only saveCurrentCache and
     * the SAVE_CACHE action with ONLY_IF_CHANGED check for changes first.
     */
    private void saveCache(String filename) {
        saveFile(filename, cache);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that same name is already loading. The
     * reply comes back through loaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.normeria.mpokorahitz.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loadIntent);

                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * With a map already registered under toFile, this rebinds that map's callbacks to this
     * service and, if asked, merges the current entries into it. Otherwise it starts a new empty
     * map, registers it and begins loading the file. For example, setCacheFile("b") with nothing
     * registered makes an empty map for "b" and loads "b", and the LOADED reply calls
     * switchCache("b", true) again, which then finds the map registered under "b".
     */
    private void switchCache(String toFile, boolean copyCurrent) {
        AudioCacheMap newMap = getCacheMap(toFile);
        if (newMap == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusCallback = statusListener;
            registerCacheMap(toFile, cache);
            loadFile(toFile);
        } else {
            // A registered map may still hold listeners from another service instance, so both are
            // pointed at this one.
            newMap.deleteListener = mapListener;
            newMap.statusCallback = statusListener;
            if (copyCurrent && cache != null && newMap != cache) {
                newMap.merge(cache);
            }
            cache = newMap;
        }
        // currentFile changes only after cache has been replaced, so the two always name the same
        // file once this returns.
        currentFile = toFile;
    }

    /**
     * Tells listeners an item's file was removed. It is used for map deletions and by
     * deleteFromCache.
     */
    final void notifyDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", key);
        intent.putExtra("com.normeria.mpokorahitz.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the finished download with its source key and local path, for downloads made
     * either directly or through the updater.
     */
    final void notifyDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", key);
        intent.putExtra("com.normeria.mpokorahitz.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast after a plain load is applied and after a merge.
     */
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normeria.mpokorahitz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normeria.mpokorahitz.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyFileError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normeria.mpokorahitz.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.normeria.mpokorahitz.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error has an empty FILE and no ERROR_MESSAGE, unlike notifyFileError.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normeria.mpokorahitz.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use, because it is set to null whenever it empties.
     */
    private void markPending(String file) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(file);
    }

    /**
     * Safe to call with a null set or a null key. Both give false.
     */
    final boolean isPending(String file) {
        return pendingDownloads != null && file != null && pendingDownloads.contains(file);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shorthand for a plain queued download with no overwrite and no autoplay.
     */
    public final boolean download(String file) {
        return queueDownload(file, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached copy exists, or when a download
     * was started. It returns false when cache is null, the key is null or empty, or CachePolicy
     * is disabled.
     */
    public final boolean queueDownload(String file, boolean overwriteCache, boolean autoplay, PendingIntent autoPlayIntent) {
        if (isPending(file)) {
            return true;
        }
        // The notification is built before any check, with its text cleared, because
        // startForeground needs it further down.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache != null) {
            if (file != null && file.length() > 0) {
                // An item marked downloaded whose file still exists is reported as
                // ALREADY_IN_CACHE without a download. If the file is gone, the code falls through
                // and downloads it again. overwriteCache only skips this check.
                if (!overwriteCache && cache.isDownloaded(file)) {
                    String path = cache.getPath(file);
                    if (new File(path).exists()) {
                        cache.setStatus(file, CacheItem.CacheState.READY);
                        // we are already in the cache, so just notify
                        Intent intent = new Intent();
                        intent.setAction("com.normeria.mpokorahitz.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", file);
                        intent.putExtra("com.normeria.mpokorahitz.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (CachePolicy.isEnabled()) {
                    cache.setStatus(file, CacheItem.CacheState.QUEUED);
                    File cacheDir = new File(cache.getDirectory());
                    // The directory may already exist, and the result of mkdirs is not checked.
                    cacheDir.mkdirs();
                    String cacheFile = cache.createFileName(file);
                    // The generated file name is stored before getPath is called, so TO_PATH
                    // points at that new name.
                    cache.setFileName(file, cacheFile);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", file);
                    downloadIntent.putExtra("com.normeria.mpokorahitz.extra.TO_PATH", cache.getPath(file));
                    downloadIntent.putExtra("com.normeria.mpokorahitz.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.normeria.mpokorahitz.extra.AUTOPLAY", autoplay);
                    // The current cache file name travels with the download, so its replies can
                    // still be matched after a switch to another file.
                    downloadIntent.putExtra("com.normeria.mpokorahitz.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.normeria.mpokorahitz.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.normeria.mpokorahitz.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The downloader is always told OVERWRITE false, whatever overwriteCache was.
                    downloadIntent.putExtra("com.normeria.mpokorahitz.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.normeria.mpokorahitz.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The count rises before the downloader starts, so a reply can never find it
                    // already at zero for this download.
                    ++activeDownloads;
                    // Started, not only bound, so the download's answers still reach this service
                    // after the screens unbind.
                    startService(new Intent("com.normeria.mpokorahitz.AudioCache.action.START", null, this, AudioCacheService.class));
                    // Shares its notification id with the progress updates in
                    // FileDownloaderReceiver.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    // The key becomes pending only after the downloader has been started, and from
                    // then on repeat calls return true at once.
                    markPending(file);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever the item is marked downloaded and CachePolicy is enabled, even if the
     * path is empty or the deletion has not finished. The real outcome arrives later as a DELETED
     * or ERROR broadcast.
     */
    public final boolean deleteFromCache(final String file) {
        boolean attempted = false;
        if (cache != null && file != null && file.length() > 0) {
            if (CachePolicy.isEnabled()) {
                if (cache.isDownloaded(file)) {
                    final String path = cache.getPath(file);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The map is kept for the callback, which may run after onDestroy.
                            final AudioCacheMap map = cache;
                            new FileRemoveTask(new FileRemoveTask.RemoveCallback() {
                                @Override
                                public void onRemoved(boolean success) {
                                    if (success) {
                                        // Updates the captured map rather than cache, which may
                                        // have been switched or set to null by the time the
                                        // removal finishes.
                                        map.setDownloaded(file, false);
                                        map.setStatus(file, CacheItem.CacheState.READY);
                                        notifyDeleted(file, path);
                                    } else {
                                        notifyFileError(file, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // If the file is already gone, the item is only reset to not
                            // downloaded and READY, with no DELETED broadcast.
                            cache.setDownloaded(file, false);
                            cache.setStatus(file, CacheItem.CacheState.READY);
                        }
                    }
                    attempted = true;
                }
            }
        }
        return attempted;
    }

    /**
     * Like the next two setters, this forwards to the current map and is ignored once onDestroy
     * has set cache to null.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Asks the loader to read another cache file for merging into the current one. Files marked
     * not found and the current file are skipped. The file must not be null, and the loader's
     * reply is handled by the MERGE_AND_DELETE branch of loaderReceiver.
     */
    public final void requestMerge(String file) {
        if (file.length() > 0) {
            boolean prefNotFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    prefNotFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (!prefNotFound && !file.equals(currentFile)) {
                // load the named file, merge it with the current cache, then delete it.
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.normeria.mpokorahitz.extra.FILENAME", file);
                loadIntent.putExtra("com.normeria.mpokorahitz.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Switching to the file already current does nothing. With no current file yet, the switch
     * merges the entries held so far into the new file's map. Otherwise the current map is
     * registered and saved under its own name, whether changed or not, and the switch starts from
     * the new file's map without merging. For example, current "a" and setCacheFile("b") start a
     * save of "a" and make "b"'s map current.
     */
    public final void setCacheFile(String toFile) {
        if (toFile.length() > 0) {
            if (cache != null) {
                if (toFile.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(toFile, true);
                    return;
                }
                registerCacheMap(currentFile, cache);
                saveCache(currentFile);
            }
            // This is also reached when cache is null, and then switchCache has no entries to
            // merge.
            switchCache(toFile, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items send CANCEL to the downloader. Its answer arrives as a
     * CANCELLED broadcast and lowers the download count there.
     */
    public final void cancelDownload(String file) {
        if (cache != null && file != null && file.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(file);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.normeria.mpokorahitz.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.normeria.mpokorahitz.extra.FROM_URI", file);
                cancelIntent.putExtra("com.normeria.mpokorahitz.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.normeria.mpokorahitz.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * This and the next three queries return defaults (false, empty string, CacheItem.empty())
     * once onDestroy has set cache to null.
     */
    public final boolean contains(String file) {
        if (cache != null) {
            return cache.contains(file);
        }
        return false;
    }

    public final boolean isDownloaded(String file) {
        if (cache != null) {
            return cache.isDownloaded(file);
        }
        return false;
    }

    public final String getPath(String file) {
        if (cache != null) {
            return cache.getPath(file);
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Hands clients a binder that wraps this service, so they call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onUnbind returns true so the system calls onRebind when clients bind again.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is set first because the receivers registered below and every
        // notify method depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Sets the directory shared by all AudioCacheMap instances to an "audio" folder inside the
        // app's cache directory.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        // Notification channels exist from Android O on. This one is quiet: low importance, hidden
        // on the lock screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced, so the callback assignment below
        // never lands on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusCallback = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normeria.mpokorahitz.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.normeria.mpokorahitz.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.normeria.mpokorahitz.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.normeria.mpokorahitz.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.normeria.mpokorahitz.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normeria.mpokorahitz.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.normeria.mpokorahitz.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.normeria.mpokorahitz.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Each registration resets the tracked save name, so no save is considered in
                // progress for a new instance.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normeria.mpokorahitz.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.normeria.mpokorahitz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.normeria.mpokorahitz.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.normeria.mpokorahitz.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normeria.mpokorahitz.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.normeria.mpokorahitz.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.normeria.mpokorahitz.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply reaches a service that is shutting down. The
     * final save then starts with savingFile already cleared, and the callbacks are detached so
     * the map left in the static registry no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START is only used to keep the service started while downloads run, and SET_ITEM takes
        // no action.
        String action = intent.getAction();
        if (action.equals("com.normeria.mpokorahitz.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.normeria.mpokorahitz.AudioCache.action.SAVE_CACHE")) {
            String toSave = intent.getStringExtra("com.normeria.mpokorahitz.extra.FILENAME");
            // When no name is given, the current file is used. If both are empty, saveCache
            // ignores the request.
            if (toSave == null || toSave.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    toSave = currentFile;
                }
            }
            // With ONLY_IF_CHANGED false the save always runs, and with it true only after a
            // change since the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.normeria.mpokorahitz.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(toSave);
            }
        } else if (action.equals("com.normeria.mpokorahitz.AudioCache.action.LOAD_CACHE")) {
            String toLoad = intent.getStringExtra("com.normeria.mpokorahitz.extra.FILENAME");
            if (toLoad == null || toLoad.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    toLoad = currentFile;
                }
            }
            loadFile(toLoad);
        } else if (action.equals("com.normeria.mpokorahitz.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.normeria.mpokorahitz.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.normeria.mpokorahitz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.normeria.mpokorahitz.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.normeria.mpokorahitz.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.normeria.mpokorahitz.extra.AUTOPLAY_INTENT");
            // The DOWNLOAD action passes the intent's overwrite and autoplay extras to
            // queueDownload and ignores its result.
            queueDownload(from, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.normeria.mpokorahitz.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.normeria.mpokorahitz.extra.FROM_URI");
            deleteFromCache(key);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // redeliver nothing.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
