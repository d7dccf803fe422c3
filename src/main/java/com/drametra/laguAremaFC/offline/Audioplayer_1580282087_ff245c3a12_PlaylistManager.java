/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports
 * progress in two ways: it persists a status name in private SharedPreferences and it sends local
 * broadcasts. LOAD reads a stored playlist through PlaylistStore, checks its age and, on success,
 * keeps it in the static currentPlaylist. EXPAND builds a new playlist from four string-array
 * resources through PlaylistExpander, starting from currentPlaylist, so a LOAD or setPlaylist must
 * come first. SAVE writes currentPlaylist to a file. CANCEL is caught in onStartCommand on the
 * main thread, which flags the running store and expander while the worker checks those flags
 * after its long steps.
 */
package com.drametra.laguAremaFC.offline;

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

public class Audioplayer_1580282087_ff245c3a12_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Replaced on each load and save, and read from the main thread to cancel a store that is
     * under way.
     */
    private volatile Playlist.PlaylistStore store;

    // Set once a CANCEL action has been received
    private volatile boolean cancelled;

    /**
     * Set in onCreate; broadcasts sent through it reach only receivers registered in this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty;
     * EXPAND and SAVE read it in later instances of the same process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status; broadcastError and onDestroy read it without touching
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1580282087_ff245c3a12_PlaylistManager()  {
        super("Audioplayer_1580282087_ff245c3a12_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
     * extra defaults to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)  {
        Intent intent = new Intent("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.action.LOAD", null, context, Audioplayer_1580282087_ff245c3a12_PlaylistManager.class);
        intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the store is cancelled or fails, when the playlist is stale, when the file
     * is missing, or on an I/O error. Only a successful load notifies AudioService. On cancel the
     * status is left unchanged; a store failure gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)  {
        // Stored in the field before load() so a CANCEL arriving on the main thread can mark this
        // store cancelled mid-load.
        this.store = new Playlist.PlaylistStore();
        if (this.store == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before the load, so the age is measured from when the request
            // began, not from when reading finished.
            long currentTimeMillis = System.currentTimeMillis();
            this.store.load(this, filename);
            // A failed store that was also cancelled is first marked ERROR_LOADING; onHandleIntent
            // then overwrites that with CANCELLED_LOADING.
            if (this.store.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.store.isCancelled() || this.store.hasFailed()) {
                return null;
            }
            // A positive maximum age rejects playlists stored too long ago (or in the future)
            long age = currentTimeMillis - this.store.timestamp;
            // Example: with maxAge = 86400000 (24 h) and a timestamp 25 h old, age = 90000000 >
            // maxAge, so the playlist is STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.store.getPlaylist(this);
            // FRESH is persisted before AudioService is told, so a status query made from that
            // notification already sees FRESH.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Usable from any component, even when the service is not running; an absent key gives
     * UNKNOWN, and a stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Common start of the LOAD, EXPAND, SAVE and CANCEL action strings and of the broadcast action
     * strings.
     */
    public static String getActionPrefix()  {
        return "com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING, with a broadcast for each outcome.
     */
    private void savePlaylist(Playlist playlist, String filename)  {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistStore(playlist);
        if (this.store != null) {
            try {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory and persisted status equal, so the static status queries see what the
     * worker last set.
     */
    private void setStatus(PlaylistStatus playlistStatus)  {
        this.status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String filename)  {
        Intent intent = new Intent();
        intent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right afterwards reads the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit != null) {
            edit.putString(key, playlistStatus.name());
            edit.commit();
        }
    }

    /**
     * The error broadcast carries the current status name, so receivers can tell the ERROR_ and
     * CANCELLED_ cases apart.
     */
    private void broadcastError(String filename, String playlistId)  {
        Intent intent = new Intent();
        intent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist()  {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while the persisted status is LOADING or EXPANDING; a finished or failed run has
     * already replaced it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()  {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while the status is SAVING, so a save under way is left to
        // complete.
        if (!(this.status == PlaylistStatus.SAVING || this.store == null)) {
            if (this.store.isLoading() || this.store.isSaving()) {
                this.store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
        }
        // The expander is cancelled only if it is pending or still running.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and chooses its work by the intent's
     * action.
     */
    @Override
    protected void onHandleIntent(Intent intent)  {
        Playlist expanded;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day; createLoadIntent puts 0, which accepts any
                // age.
                long maxAge = intent.getLongExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over the result, so even a load that already
                // notified AudioService is reported as CANCELLED_LOADING and leaves
                // currentPlaylist unchanged.
                if (this.cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (loaded != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is updated before the broadcast, so receivers calling
                    // getPlaylist get the new playlist.
                    currentPlaylist = loaded;
                    loadedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if ("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // A missing ID extra leaves 0, which is never a valid resource ID, so
                // getStringArray further down throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so with the flag set savePlaylist runs and
                // reports ERROR_SAVING. An empty filename skips saving altogether.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand() so CANCEL and onDestroy can reach it
                        // while it runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The source playlist's defaults are copied onto the expander before
                            // expanding.
                            this.expander.defaultTrackType = playlist.defaultTrackType;
                            this.expander.defaultDescription = playlist.defaultDescription;
                            this.expander.defaultTitle = playlist.defaultTitle;
                            this.expander.defaultImage = playlist.defaultImage;
                            expanded = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // The expander can be cancelled from the main thread while expand() runs, so this
                // is checked after toPlaylist().
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced by the expanded playlist before the
                            // broadcast, so a following SAVE writes the expanded one.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Here the status goes EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING, and a second broadcast follows the PLAYLIST_EXPANDED
                            // one.
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME"));
            } else if ("com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This is how CANCEL reaches a LOAD or
     * EXPAND in progress, since the worker handles intents one by one. The CANCEL intent is still
     * queued afterwards and does nothing in onHandleIntent. cancelled is not reset on this
     * instance, so LOAD or EXPAND intents still queued to it are reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {
        if (intent != null && "com.drametra.laguAremaFC.offline.Audioplayer_1580282087_ff245c3a12.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
