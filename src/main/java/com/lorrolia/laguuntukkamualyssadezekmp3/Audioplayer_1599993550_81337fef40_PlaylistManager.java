/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * onHandleIntent picks the work from the intent's action and reports each outcome through local
 * broadcasts. The playlist produced by a load or expand is kept in a static field that callers
 * read back with getSharedPlaylist. Expand and save both start from that field, so a load, or an
 * earlier setSharedPlaylist call, must come first. Each status change is written to a private
 * preferences file, where other components read it with readStatus and the is... helpers. A cancel
 * request arrives on the main thread, raises a flag and cancels the live loader or expander, which
 * the worker checks after each long step.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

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

public class Audioplayer_1599993550_81337fef40_PlaylistManager extends IntentService {
    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * STATUS; setStatus writes it and readStatus reads it.
     */
    private static final String PREFSFILE =
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager";

    /**
     * Prefix shared by the action and broadcast names below; the extra names use a shorter prefix
     * and do not start with it.
     */
    private static final String ACTION_PREFIX =
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.";

    /**
     * Action to load a playlist from a file.
     */
    protected static final String ACTION_LOAD = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.action.LOAD";

    /**
     * Extra: filename of the playlist file.
     */
    protected static final String EXTRA_FILENAME = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.PlaylistManager.extra.FILENAME";

    /**
     * Extra: the maximum age of the playlist in milliseconds. If the loaded
     * playlist is older than the specified age, then it is marked as stale.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Broadcast Intent to report that the (shared) playlist has been loaded successfully.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast Intent to report that something went wrong...
     */
    protected static final String BROADCAST_ERROR = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast Intent to report that no playlist could be loaded from the file.
     */
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /** 
     * Broadcast action received when the expansion of a playlist has been completed. 
     */
    protected static final String BROADCAST_PLAYLIST_EXPANDED = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Action to expand a playlist. If a non-expanded playlist is (pre-)loaded, the playlist
     * can be expanded to include additional tracks.
     */
    protected static final String ACTION_EXPAND = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.action.EXPAND";
    
    /**
     * Extra: resource ID for an array of track filenames to be added to the playlist.
     */
    protected static final String EXTRA_FILES_RES_ID = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Extra: resource ID for an array of track titles.
     */
    protected static final String EXTRA_TITLES_RES_ID = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra: resource ID for an array of track descriptions to be added to the tracks.
     */
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Extra: resource ID for an array of track types to be added to the tracks.
     */
    protected static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra: if true, the expanded playlist is saved to the file given by
     * {@link #EXTRA_FILENAME}.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorrolia.laguuntukkamualyssadezekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Action to write the shared playlist to the file named by EXTRA_FILENAME; success sends
     * BROADCAST_PLAYLIST_SAVED, and failure sends BROADCAST_ERROR with status ERROR_SAVING.
     */
    protected static final String ACTION_SAVE = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.action.SAVE";

    /**
     * Broadcast Intent to report that the playlist has been saved successfully.
     */
    protected static final String BROADCAST_PLAYLIST_SAVED = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Handled in onStartCommand on the main thread before the request is queued, so it can reach a
     * load or expand the worker thread is already busy with; when onHandleIntent later receives
     * it, nothing happens.
     */
    protected static final String ACTION_CANCEL =
            "com.lorrolia.laguuntukkamualyssadezekmp3.Audioplayer_1599993550_81337fef40.PlaylistManager.action.CANCEL";

    /**
     * Extra: name of the current status, sent with error and not-loaded broadcasts.
     */
    protected static final String EXTRA_STATUS = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.PlaylistManager.extra.STATUS";

    /**
     * Extra: ID of the loaded or expanded playlist (also in error broadcasts, if known).
     */
    protected static final String EXTRA_PLAYLIST_ID = 
            "com.lorrolia.laguuntukkamualyssadezekmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it is shared with callers independently of any one service instance; this service
     * replaces it only after a successful load or expand.
     */
    private static Playlist sharedPlaylist;

    /**
     * Used both in loading and saving operation. Marked volatile to make sure
     * all cores share synchronized access.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Used in expand operations. Marked volatile to make 
     * sure all cores share synchronized access.
     */
    private volatile Playlist.PlaylistExpander expander;

    //*******************************************************************************
    // State and State-Transition Handling 
    //*******************************************************************************

    /** 
     * Marked volatile to make sure all cores share synchronized access.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Marked volatile to make sure all cores share synchronized access.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, before any intent is handled, because every outcome path sends its
     * broadcast through it and these broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /* The current playlist, shared between this service and its callers. */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * The name passed up labels the worker thread that IntentService creates to run
     * onHandleIntent.
     */
    public Audioplayer_1599993550_81337fef40_PlaylistManager() {
        super("Audioplayer_1599993550_81337fef40_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through the loader field, so while the status is SAVING the loader is
        // not marked cancelled; otherwise a pending or running load is.
        if(status != PlaylistStatus.SAVING) {
            /* If loader not null and if there is an operation waiting or running, then cancel it: */
            if(loader != null && 
               (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An expander that is waiting or working is asked to stop whatever the current status is.
        if(expander != null &&
           (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
            expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // Cancelling works on three levels: the service-wide flag checked by onHandleIntent,
            // the loader's state checked by loadPlaylist, and the expander's own cancel; stopSelf
            // then asks the service to stop, which leads to onDestroy.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed on so that IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        else {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any file access, so isLoadingOrExpanding reports
                // true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day; createLoadIntent sends 0, which turns the
                // staleness test in loadPlaylist off.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist loadedPlaylist;
                // A null or empty filename skips loading entirely and fails at once with
                // ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxage);

                    // After loading returns, a cancel can show up through the flag, the loader's
                    // state or an expander left from an earlier request; each case ends with
                    // CANCELLED_LOADING and an error broadcast, and the shared playlist is left
                    // unchanged.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    else if(loader != null && loader.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    else if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // A null result without cancellation means the file was stale, missing or
                // unreadable; the NOT_LOADED broadcast carries the current status name so
                // receivers can tell which.
                if(loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is replaced before the broadcast goes out, so a receiver
                    // that calls getSharedPlaylist sees the new one.
                    setSharedPlaylist(loadedPlaylist);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on the shared playlist, so an earlier load must have succeeded;
                // without one the request fails with ERROR_EXPANDING and an error broadcast that
                // has neither filename nor ID.
                Playlist loadedPlaylist = getSharedPlaylist();
                if(loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,null);
                    return;
                }

                Playlist expandedPlaylist = null;
                // The ID is kept in a local so the error broadcasts sent after the expander runs
                // can still name the playlist.
                String playlistId = loadedPlaylist.id;

                // Each of the four arrays is looked up by a resource ID taken from the intent,
                // with 0 when the extra is missing.
                final int fileList = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleList = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descList = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typeList = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Autosave needs the flag set and a filename that is not empty; a null filename
                // still passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean autosave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander is stored in the field rather than a local so that
                        // onStartCommand or onDestroy can cancel it while expand is running.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        String[] fileArray = resources.getStringArray(fileList);
                        String[] titleArray = resources.getStringArray(titleList);
                        String[] descArray = resources.getStringArray(descList);
                        String[] typeArray = resources.getStringArray(typeList);

                        // The current track, position, play mode and repeat mode are copied so the
                        // expanded playlist carries the same playback state as the loaded one.
                        expander.currentTrack = loadedPlaylist.currentTrack;
                        expander.currentPosition = loadedPlaylist.currentPosition;
                        expander.playMode = loadedPlaylist.playMode;
                        expander.repeatMode = loadedPlaylist.repeatMode;

                        expandedPlaylist = expander.expand(fileArray, titleArray, 
                                    descArray, typeArray).build();
                    }
                }

                // If a cancel arrived during expand, any result is thrown away and the shared
                // playlist keeps the previous one.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // AudioService is told of the new playlist before the shared field is replaced and
                // the EXPANDED broadcast is sent.
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,playlistId);
                    return;
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                setSharedPlaylist(expandedPlaylist);

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                
                // The save runs only after the EXPANDED broadcast, so receivers learn of the new
                // playlist even if the save then fails; the save sends its own SAVED or error
                // broadcast.
                if(autosave) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The shared playlist is saved as it stands; if it is null, or the filename is
                // null or empty, savePlaylist ends with ERROR_SAVING.
                Playlist p = getSharedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Reads the file through a new loader and returns a playlist only when the read succeeded, was
     * not cancelled and is fresh enough; otherwise it returns null, setting STALE, NOT_FOUND or
     * ERROR_LOADING for those cases.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist loadedPlaylist = null;

        /* Create the initial loader from scratch: */
        loader = new Playlist.PlaylistLoader();

        try {
            // The clock is read before the file, so time spent reading does not count towards the
            // playlist's age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled or failed read returns null without touching status; onHandleIntent
            // recognises the cancelled case by checking the loader again.
            if(loader.isCancelled()) {
                return null;
            }
            else if(loader.state == Playlist.PlaylistLoader.LoadState.ERROR) {
                return null;
            }
            else {
                long delta = now - loader.timestamp;

                // A max age of 0 or less disables the test, and a timestamp in the future
                // (negative delta) also counts as stale. Example: now 10000, timestamp 4000 and
                // max age 5000 give delta 6000 > 5000, so STALE and null; with timestamp 6000 the
                // delta is 4000 and the playlist is fresh.
                if(maxage > 0 && (delta < 0  || delta > maxage)) {
                    setStatus(PlaylistStatus.STALE);
                    loadedPlaylist = null;
                }
                else {
                    // Only a fresh playlist is built and handed to AudioService; onHandleIntent
                    // then makes it the shared one.
                    loadedPlaylist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
        }
        catch(FileNotFoundException cannotOpenFile) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass and Java rejects the reverse order; a missing file is therefore reported as
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            loadedPlaylist = null;
        }
        catch(final IOException ioexc) {
            ioexc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            loadedPlaylist = null;
        }

        return loadedPlaylist;
    }

    /**
     * Writes a playlist through a loader that wraps it and reports SAVED or ERROR_SAVING through
     * both status and broadcast; neither broadcast carries a playlist ID.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        if(playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Saving reuses the loader field, which is why onDestroy does not mark the loader
        // cancelled while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        }
        catch(final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    //*******************************************************************************
    // State and State-Transition Handling 
    //*******************************************************************************

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy fills EXTRA_STATUS in broadcasts from this instance, while the
        // persisted copy is what readStatus returns to other components.
        status = newStatus;
        putStatusPreference("STATUS", newStatus);
    }

    private void putStatusPreference(String key, PlaylistStatus newvalue) {
        SharedPreferences prefs = getSharedPreferences(PREFSFILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, newvalue.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step of the request runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences file or the key is absent. The value outlives the
     * service, so after a run it reports the last status written, and after a run that was
     * interrupted it can still report LOADING, EXPANDING or SAVING.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFSFILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            String key = "STATUS";
            if(prefs.contains(key)) {
                result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        // True only while the last persisted status is EXPANDING.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Both checks use one read, so they test the same persisted value.
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || 
               s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Both checks use one read; SAVING counts only from the moment it is persisted, which for
        // ACTION_SAVE is before the null checks in savePlaylist.
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || 
               s == PlaylistStatus.EXPANDING;
    }

    //*******************************************************************************
    // Factory methods 
    //*******************************************************************************

    static Intent createLoadIntent(Context ctx, String filename) {
        // Builds an explicit intent for this service with a max age of 0, so a playlist loaded
        // through it is never rejected as stale.
        Intent intent = new Intent(ACTION_LOAD, 
                                   null, ctx, Audioplayer_1599993550_81337fef40_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //*******************************************************************************
    // Broadcast Intents
    //*******************************************************************************

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each error broadcast carries the current status name, which tells receivers what kind of
     * failure occurred; the filename and playlist ID are added only when they are known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the prefix shared by this class's action and broadcast names; the extra names do not
     * start with it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
