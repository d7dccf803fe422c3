/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every status change goes through setStatus,
 * which keeps the status in a field and also writes its name to shared preferences, so static
 * helpers such as readStatus and isExpanding can query it from any ContextWrapper. The static
 * loadedPlaylist is shared between intents: LOAD fills it, EXPAND reads it and replaces it with
 * the expanded result, and SAVE writes it to a file, so EXPAND and SAVE depend on an earlier LOAD
 * or setLoadedPlaylist. CANCEL is handled in onStartCommand on the main thread, which flags the
 * current store and expander and stops the service. Successful loads and expansions are also
 * passed to AudioService.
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

import com.drametra.laguAremaFC.offline.Playlist.PlaylistExpander;
import com.drametra.laguAremaFC.offline.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580281737_6a3a2be8a0_PlaylistManager extends IntentService {
    /**
     * Namespaces the action and broadcast names and is returned by getActionPrefix; extra keys use
     * EXTRA_PREFIX instead, so they do not start with this value.
     */
    private static final String PREFIX
            = "com.drametra.laguAremaFC.offline.Audioplayer_1580281737_6a3a2be8a0.PlaylistManager.";
    private static final String EXTRA_PREFIX
            = "com.drametra.laguAremaFC.offline.PlaylistManager.";
    /**
     * Shared-preferences file whose only key written in this class is PREFS_STATUS.
     */
    private static final String PREFS_NAME
            = "com.drametra.laguAremaFC.offline.Audioplayer_1580281737_6a3a2be8a0.PlaylistManager";

    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
     * receivers registered in this app's process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus name; it is set on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    private static final String PREFS_STATUS	= "STATUS";

    /**
     * loadPlaylist checks age only when maxAgeMillis is greater than zero, so zero turns the
     * staleness check off.
     */
    private static final long NO_MAX_AGE = 0L;	// max age of infinite days

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives a single service instance within the process; LOAD, EXPAND and
     * setLoadedPlaylist replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can flag the operation in
     * progress from the main thread.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1580281737_6a3a2be8a0_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread; the UNKNOWN
        // status is not persisted until the first setStatus.
        super("Audioplayer_1580281737_6a3a2be8a0_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Uses NO_MAX_AGE, so a stored playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c,
                Audioplayer_1580281737_6a3a2be8a0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit zero matters because onHandleIntent falls back to one day when this extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);
        return intent;
    }

    /**
     * Returns null unless the store loads without failing or being cancelled and its timestamp
     * passes the age check. A cancelled load sets no status here, so the caller's cancellation
     * check decides the outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new PlaylistStore();

        if (playlistStore != null) {
            try {
                // Taken before the store loads, so the read time is not counted in the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // With maxAgeMillis 86,400,000 (one day) and a timestamp two days old, age is
                    // 172,800,000, which exceeds the limit and gives STALE with a null result. A
                    // timestamp in the future makes age negative and is also STALE.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences
                = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            String statusStr = status.name();
            if (sharedPreferences.contains(PREFS_STATUS)) {
                statusStr = sharedPreferences.getString(PREFS_STATUS,
                        status.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These predicates read the persisted status, so they reflect the last setStatus of any
     * instance, including one that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. Success returns early after SAVED and the saved broadcast, and an IOException
     * falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so a CANCEL arriving during the save can flag this store.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Keeps the field and the preferences in step; commit writes synchronously on the calling
     * thread.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;
        persistStatus(PREFS_STATUS,status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name, so callers must call setStatus first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is delivered; every broadcast helper relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a running store is not flagged as cancelled; otherwise a
        // store that is still loading or saving is flagged. An expander that is running or pending
        // is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.mode =
                            PlaylistStore.StoreMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The action selects one of three flows. Each flow sets a status first and ends with a
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcast;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent always supplies
                // zero.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,maxAgeMillis);
                    // Checks the instance flag and both helpers after the load. The expander
                    // checked here may be left over from an earlier EXPAND handled by this
                    // instance.
                    if (cancelled || (playlistStore != null &&
                            playlistStore.isCancelled()) ||
                            (playlistExpander != null &&
                                    playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {
                        // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, is sent in EXTRA_STATUS.
                        if (playlist == null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylist = false;
                // Expands whatever LOAD or setLoadedPlaylist left; if it is null, the result is
                // ERROR_EXPANDING with no filename or id.
                Playlist expandedPlaylist = loadedPlaylist;
                Playlist playlist = null;
                if (expandedPlaylist != null) {
                    String expandedPlaylistId = expandedPlaylist.id;
                    // Each missing resource-id extra leaves 0, which Resources.getStringArray
                    // rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving is requested only when the flag is true and the filename is not
                    // empty. A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false)) {
                            savePlaylist = true;
                        }
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,expandedPlaylist.id);
                        return;
                    } else if (expandedPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new PlaylistExpander(
                                    expandedPlaylist.id,
                                    expandedPlaylist.name
                            );
                            if (playlistExpander != null) {
                                String[] filenames = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(
                                        descriptionsResId);
                                String[] trackTypesStr
                                        = r.getStringArray(trackTypesResId);
                                // Copies the source playlist's defaults onto the expander before
                                // expanding.
                                playlistExpander.defaultTrackType = expandedPlaylist.defaultTrackType;
                                playlistExpander.defaultDescription = expandedPlaylist.defaultDescription;
                                playlistExpander.defaultTitle = expandedPlaylist.defaultTitle;
                                playlistExpander.defaultImage = expandedPlaylist.defaultImage;
                                playlist = playlistExpander.expand(
                                        filenames,
                                        titles,
                                        descriptions,
                                        trackTypesStr
                                ).toPlaylist();
                            }
                        }
                    }
                    // A CANCEL handled on the main thread during expand shows up here. It gives
                    // CANCELLED_EXPANDING and nothing is saved.
                    if (playlistExpander != null) {
                        if (playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null,expandedPlaylistId);
                            return;
                        }
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist replaces loadedPlaylist, so a later SAVE writes
                        // the expanded version.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast on the same thread, so the status goes
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static loadedPlaylist; savePlaylist reports an error if none has been
                // loaded.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach an operation
     * already in progress on the worker thread. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.mode =
                            PlaylistStore.StoreMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a running expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
