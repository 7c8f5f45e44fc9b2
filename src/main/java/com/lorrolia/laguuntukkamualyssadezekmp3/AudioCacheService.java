/*
 * Runs an Android service that owns the active audio cache map, whose entries are keyed by remote
 * URI, and coordinates the helper services that load, save, update and download it. Callers either
 * send start intents carrying the ACTION_* values or call the public methods through the binder.
 * Downloads go to FileDownloader, saves to AudioCacheSaver and loads to AudioCacheLoader, and
 * their outcomes come back as local broadcasts caught by the four inner receivers, which update
 * the map and rebroadcast under the BROADCAST_* actions. Maps are shared with the helpers through
 * the static cacheMaps registry, keyed by cache filename. Running downloads are tracked in
 * downloadingSet and the activeDownloads counter; when the counter drops to zero the service saves
 * if anything changed and leaves the foreground.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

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

/**
 * cacheMap is set at construction and replaced only by non-null maps, except in onDestroy, which
 * nulls it; that is why the accessors near the end fall back to empty values.
 */
public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Name of the SharedPreferences file in which markNotFound records its flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prepended to a cache filename to form the boolean preference key, so the file "a.cache" is
     * flagged under "notfound_a.cache".
     */
    public static final String KEY_PREFIX = "notfound_";

    /**
     * Start-intent actions dispatched in onStartCommand; ACTION_START and ACTION_SET_ITEM match
     * empty branches, so they only get the service running.
     */
    public static final String ACTION_LOAD_CACHE = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.action.START";

    public static final String EXTRA_AUTOPLAY = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.FILENAME";
    public static final String EXTRA_FILE = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.OVERWRITE";
    /**
     * Used with ACTION_SAVE_CACHE: when true, the save happens only if isSaveNeeded reports a
     * change since the last successful save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.ONLY_IF_CHANGED";

    /**
     * Static, so it outlives any single service instance; registerMap creates it on first use as a
     * ConcurrentHashMap, and getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public static final String EXTRA_KEY = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.KEY";
    /**
     * Set by the loader on its results to mark a load whose map should be folded into the current
     * cache and whose file should then be deleted, instead of a load that switches the current
     * cache.
     */
    public static final String EXTRA_MERGE_AND_DELETE
            = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.MERGE_AND_DELETE";
    public static final String EXTRA_STATUS = "com.lorrolia.laguuntukkamualyssadezekmp3.extra.STATUS";

    public static final String BROADCAST_SAVED = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lorrolia.laguuntukkamualyssadezekmp3.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Filename the active cacheMap belongs to; save and load requests without a filename fall back
     * to it, and downloads are tagged with it so receivers can tell whether a result belongs to
     * the active cache.
     */
    String currentFilename = "";
    /**
     * Compared by isSaveNeeded; the status listener and successful loads stamp lastChangeTime, and
     * only a successful save stamps lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Filename of the save in progress, or empty when idle; startSaver skips a second save of the
     * same file while this matches.
     */
    private String savingFilename;
    /**
     * Filename of the load in progress, or empty when idle; loader results are matched against it,
     * so results for any other file are not reported as cancelled or failed.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to end; every saver outcome starts it and clears it, and
     * startLoader clears it once it has been started directly.
     */
    private String queuedFilename = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives outcomes from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that finished for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A successful update fires the autoplay intent if one was requested, broadcasts the
            // download, and releases the download slot if the key is still tracked.
            if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent
                                = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored so the download bookkeeping
                                // below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Only a key still present in downloadingSet decrements activeDownloads, so a
                    // duplicate report for the same key cannot lower the counter twice.
                    if (AudioCacheService.this.isDownloading(key)) {
                        if (AudioCacheService.this.downloadingSet != null) {
                            AudioCacheService.this.downloadingSet.remove(key);
                            if (AudioCacheService.this.downloadingSet.isEmpty()) {
                                // The set is dropped once empty; isDownloading treats a null set
                                // as holding nothing.
                                AudioCacheService.this.downloadingSet = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        // The counter is clamped at zero; when the last download ends the cache is
                        // saved if changed and stopForeground(true) removes the download
                        // notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // An untracked key is still broadcast as downloaded so listeners learn
                        // about it, but the counter is left alone.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the download slot; no broadcast is sent for it.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.downloadingSet != null) {
                        AudioCacheService.this.downloadingSet.remove(key);
                        if (AudioCacheService.this.downloadingSet.isEmpty()) {
                            AudioCacheService.this.downloadingSet = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancellation: the slot is released but no
                // error is broadcast from here.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.downloadingSet != null) {
                        AudioCacheService.this.downloadingSet.remove(key);
                        if (AudioCacheService.this.downloadingSet.isEmpty()) {
                            AudioCacheService.this.downloadingSet = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives outcomes from AudioCacheLoader and applies them either as a merge into the current
     * cache or as the completion of a switch to a new current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (merge) {
                        // mergeInMemory returns false when the filename is the current one or no
                        // map is registered for it, and then nothing is broadcast.
                        if (mergeInMemory(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // useExisting is true, so the map the loader registered is activated and
                        // given the in-memory map through merge before it replaces it.
                        AudioCacheService.this.setCurrentCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamping lastChangeTime makes isSaveNeeded true, so the next
                        // saveIfChanged writes the combined state back.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancellations for any file other than the one being loaded are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge source is only recorded in preferences; callers get no broadcast
                // for it.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are dropped silently; only an error for the plain load
                // in progress is broadcast.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Folds the map loaded under filename into the active cache and then discards filename: its
     * file in internal storage is deleted, it is flagged as not found, and it leaves the registry.
     * For example, with currentFilename "main" and a loaded "old", the map for "old" gets the
     * current map through merge, becomes cacheMap, is registered as "main", and "old" is removed.
     */
    private boolean mergeInMemory(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0 && ! filename.equals(currentFilename)) {
            AudioCacheMap map = getMap(filename);
            if (map != null) {

                // Rebind the map
                map.deleteListener = deleteListener;
                map.statusListener = statusChangeListener;
                // merge is skipped when both references are the same object or there is no current
                // map; it must run before the swap below, which drops the only reference to the
                // old current map.
                if (map != cacheMap && cacheMap != null) {
                    map.merge(cacheMap);
                }
                cacheMap = map;
                // Registering the merged map under currentFilename makes later saves of the
                // current file write it.
                registerMap(currentFilename, cacheMap);

                // Delete from internal storage
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // FileDeleter runs asynchronously; its callback only reports failure, since
                    // the in-memory state has already been updated by then.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(final boolean result) {
                            if (!result) {
                                broadcastErrorMessage(filename,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }

                // The flag is written and the registry entry removed at once, without waiting for
                // the asynchronous deletion to finish.
                markNotFound(AudioCacheService.this, filename);
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Receives outcomes from AudioCacheSaver; each outcome for the save in progress clears
     * savingFilename and only then starts any queued load, so a queued load never runs alongside
     * the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime, so after a cancel or error
                    // isSaveNeeded stays true and a later saveIfChanged retries.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives outcomes from FileDownloader and updates the current cache; the extra cache
     * filename tells which cache file the download was started for.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.AUDIO_CACHE_FILENAME");
            // Results for another cache file are still applied to the active map when it happens
            // to hold an entry for the same URI.
            final boolean currentCache = filename != null
                    && filename.equals(currentFilename);

            // This is a separate if, not an else-if, but the actions differ, so at most one branch
            // handles a given intent.
            if ("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (currentCache || cacheMap.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // enqueueDownload has usually added the key already; the set ignores the
                    // repeat.
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the entry as cached before setting its status, so anything
                        // reacting to the DOWNLOADED status sees it as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent
                                    = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Computed before the key is removed from the set; for the current cache
                        // it is always true, so every current-cache download decrements the
                        // counter once.
                        boolean wasDownloading = currentCache || isDownloading(fromUri);
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        // Listeners are told about the download before the counter is updated and
                        // a possible save starts.
                        broadcastDownloaded(fromUri, toPath);
                        if (wasDownloading) {
                            AudioCacheService.this.activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is handed to AudioCacheUpdater so that
                    // file's stored map can be updated; this also runs when the active map held
                    // the same URI and was updated above.
                    if (! currentCache) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Any missing piece (cache filename, URI or target path) ends the handling
                        // without starting the updater.
                        if (filename == null || filename.isEmpty()) {
                            return;
                        }
                        if (fromUri == null || fromUri.isEmpty()) {
                            return;
                        }
                        if (path == null || path.isEmpty()) {
                            return;
                        }
                        Intent updaterIntent = new Intent("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // All of the downloader's extras, including any autoplay intent, are
                        // copied first; the three puts that follow set the names the updater
                        // reads.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                        updaterIntent.putExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.PATH", path);
                        // Started as a foreground service; ContextCompat picks
                        // startForegroundService on Android O and later and startService before
                        // that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (currentCache || cacheMap.hasEntry(fromUri))) {
                    // Both byte counts default to 0 when absent and are cast to int for the
                    // progress bar.
                    long bytesRead = intent.getLongExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    String title = "";
                    if (path != null) {
                        // The title is the last path segment, falling back to backslash
                        // separators, so "/data/music/song.mp3" shows "song.mp3" and a path with
                        // no separator shows as is.
                        int posF = path.lastIndexOf('/');
                        if (posF < 0) {
                            posF = path.lastIndexOf('\\');
                        }
                        if (posF >= 0) {
                            title = path.substring(posF + 1);
                        } else {
                            title = path;
                        }
                    }

                    final Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalSize, (int) bytesRead, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (currentCache || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Same rule as for downloads: the current cache always counts as downloading,
                    // other caches only if the URI is tracked.
                    boolean wasDownloading = currentCache || isDownloading(fromUri);

                    if (wasDownloading) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (currentCache || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // A message from the downloader is forwarded as BROADCAST_ERROR with that
                    // message; without one a generic error with an empty file is sent.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    boolean wasDownloading = currentCache || isDownloading(fromUri);
                    if (wasDownloading) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both managers are obtained in onCreate and are null before it runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /**
     * Attached to every map this service activates; reports the outcome of deletions done by
     * AudioCacheMap as a deleted or error broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(
                final String key,
                final String path,
                final boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to every map this service activates; each status change stamps lastChangeTime,
     * which is what makes isSaveNeeded true, then broadcasts the change and passes it on to
     * statusListener.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional further listener for status changes; when null, changes are only broadcast.
     */
    private StatusListener statusListener;

    /**
     * Created during construction, before onCreate, and without the status listener, which
     * onCreate attaches.
     */
    AudioCacheMap cacheMap
            = new AudioCacheMap(getDefaultSize(), deleteListener);

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // The id "audio_cache" must match the one used in getNotificationBuilder, or
            // notifications on Android O and later have no channel.
            NotificationChannel channel = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced by a fresh one, so changes are never
        // made to the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultSize(), deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            final IntentFilter fileFilter
                    = new IntentFilter("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.DOWNLOADING");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(downloaderReceiver, fileFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter fileFilter = new IntentFilter("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheSaver.broadcast.SAVED");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheSaver.broadcast.CANCELLED");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheSaver.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(saverReceiver, fileFilter);
            // Resetting the in-progress names here and in onDestroy keeps a stale name from
            // blocking the first save or load.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter fileFilter = new IntentFilter("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheLoader.broadcast.LOADED");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheLoader.broadcast.CANCELLED");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheLoader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(loaderReceiver, fileFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter fileFilter
                    = new IntentFilter("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheUpdater.broadcast.SAVED");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheUpdater.broadcast.CANCELLED");
            fileFilter.addAction("com.lorrolia.laguuntukkamualyssadezekmp3.AudioCacheUpdater.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(updaterReceiver, fileFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no filename in the intent and no current filename, filename stays empty and
            // startSaver does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save is unconditional; with it, a save happens
            // only if a change was stamped after the last successful save.
            if (! onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else {
            if (action.equals(ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                startLoader(filename);
            } else if (action.equals(ACTION_SET_ITEM)) {
            } else if (action.equals(ACTION_DOWNLOAD)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                // The return value is dropped here; callers learn the outcome only from
                // broadcasts.
                enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
            } else if (action.equals(ACTION_DELETE)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                this.deleteCache(fromUri);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Counts downloads that called showForeground and have not finished; every outcome handler
     * decrements it and clamps it at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Built once in getNotificationBuilder and reused for the foreground and progress
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each new download raises the counter and calls startForeground again with the same id, which
     * replaces the notification rather than adding one.
     */
    private void showForeground(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFilename only when something changed since the last successful save.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            saveCache(currentFilename);
        }
    }

    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map under filename and then starts AudioCacheSaver; an empty filename or null
     * map does nothing. While "a.cache" is being saved, a second request for "a.cache" is skipped,
     * but a request for "b.cache" starts at once and replaces savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {

                // Avoid duplication
                if (! filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registration comes before the start so the map can be found under filename
                    // by the time the saver runs.
                    registerMap(filename, map);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless that same file is already loading; it uses
     * startService, unlike the saver and updater, which are started as foreground services.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {

            // Avoid duplication
            if (! filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                // A load started directly satisfies a queued request for the same file, so the
                // saver receiver will not start it again.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * An empty or null key is ignored; a null map removes the entry instead of storing null, which
     * ConcurrentHashMap would reject.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before the registry exists, or when nothing is registered
     * under key.
     */
    public static AudioCacheMap getMap(String key) {
        return key != null && key.length() > 0
                && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultSize() {
        return 1024;
    }

    /**
     * Makes the map registered under filename the current cache. With no registered map a blank
     * one is created, registered and made current at once, and a load of filename is started.
     */
    final void setCurrentCache(String filename, boolean useExisting) {
        AudioCacheMap existing = AudioCacheService.getMap(filename);
        if (existing == null) {

            // Create a new cache and register it
            cacheMap = new AudioCacheMap(getDefaultSize(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {

            // Activate the existing cache
            existing.deleteListener = deleteListener;
            existing.statusListener = statusChangeListener;
            // With useExisting, the outgoing map is handed to merge before the swap; when false it
            // is simply dropped.
            if (useExisting && cacheMap != null && existing != cacheMap) {
                existing.merge(cacheMap);
            }
            cacheMap = existing;
        }
        currentFilename = filename;
    }

    /**
     * Compares timestamps rather than using a dirty flag, e.g. a change at 2000 ms after a save at
     * 1500 ms needs a save, while a save at 2500 ms does not.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * URIs with a download in flight, created on first add and set back to null whenever it
     * empties.
     */
    private Set<String> downloadingSet;
    private void addDownloading(String key) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<String>();
        }
        downloadingSet.add(key);
    }

    /**
     * A null key or a null set both count as not downloading.
     */
    final boolean isDownloading(String key) {
        return downloadingSet != null
                && key != null && downloadingSet.contains(key);
    }

    public final boolean download(String fromUri) {
        // Plain download without overwrite or autoplay.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once; callers set the content text on each use before building, since the shared
     * builder keeps whatever text was set last.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, is cached with its file present, or a new
     * download was started; returns false for a null map, an empty URI, or no connectivity when a
     * download would be needed.
     */
    public final boolean enqueueDownload(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        boolean enqueued = false;
        if (isDownloading(fromUri)) {
            enqueued = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // With overwrite set, the cached-file check is skipped and a new download is
                // started even if the file exists.
                if (! overwrite && cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getFilePath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        // An existing file short-circuits the download: status goes to READY and
                        // listeners get an already-in-cache broadcast instead.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        enqueued = true;
                        broadcastAlreadyInCache(fromUri, path);
                    }
                }
                // Connectivity is checked only when a real download is needed.
                if (enqueued || ConnectivityChecker.isConnected()) {
                    if (! enqueued) {
                        final Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // The service goes to the foreground before the downloader starts, and the
                        // counter rises here, balanced by the receiver handlers.
                        showForeground(notification);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        File dir = new File(cacheMap.getDirectory());
                        dir.mkdirs();
                        // A fresh target path is generated and stored in the entry, then read back
                        // from the map for the intent.
                        String templatePath = cacheMap.generateFilePath(fromUri);
                        cacheMap.setFilePath(fromUri, templatePath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH,
                                cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // Tags the download with the cache file current at this moment, which the
                        // receivers compare later to choose between updating this cache and
                        // starting AudioCacheUpdater.
                        intent.putExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        final long now = System.currentTimeMillis();
                        intent.putExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.TIMESTAMP", now);
                        if (autoplayIntent != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }

                        // The downloader always receives false here; the caller's overwrite flag
                        // only decides whether the cached-file check above is skipped.
                        intent.putExtra(EXTRA_OVERWRITE, false);

                        ArrayList<String> blacklist = new ArrayList<String>();
                        blacklist.add("text/html");
                        intent.putStringArrayListExtra("com.lorrolia.laguuntukkamualyssadezekmp3.extra.UNACCEPTABLE_MIME_TYPES", blacklist);

                        startService(intent);

                        // Tracked only after the start call, so a repeat request for the same URI
                        // returns true early from the isDownloading check.
                        addDownloading(fromUri);
                    }

                    enqueued = true;
                } else {

                    // Network is disconnected
                }
            }
        }

        return enqueued;
    }

    /**
     * Returns true whenever the entry is marked cached, even if its path is empty or the
     * asynchronous deletion later fails; the actual outcome comes as a deleted or error broadcast.
     */
    public final boolean deleteCache(String fromUri) {
        boolean queued = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(final boolean result) {
                                if (result) {
                                    // Only a successful deletion clears the cached flag; on
                                    // failure the entry stays marked as cached.
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // With the file already gone, the entry is cleared at once and no
                        // broadcast is sent.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                queued = true;
            }
        }
        return queued;
    }

    /**
     * This and the accessors below delegate to cacheMap and return an empty string,
     * CacheItem.empty(), false or nothing when the map is null, which only happens after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null
                ? cacheMap.getDirectory()
                : "";
    }

    public final CacheItem getItem(String key) {
        return cacheMap != null
                ? cacheMap.getItem(key)
                : CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        return cacheMap != null
                ? cacheMap.hasEntry(key)
                : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null
                ? cacheMap.isCached(key)
                : false;
    }

    /**
     * Pinning maps onto the cached flag of the entry.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        return cacheMap != null
                ? cacheMap.getFilePath(key)
                : "";
    }

    public final String getFileName(String key) {
        return cacheMap != null
                ? cacheMap.getFileName(key)
                : "";
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    // Broadcast our specific events so other parts of the app can react

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers must turn it back with
        // CacheStatus.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file and no message, used when the failing item or reason is not
     * known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records the not-found flag under KEY_PREFIX plus filename; apply writes asynchronously, and
     * an empty or null filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key = KEY_PREFIX + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
}
