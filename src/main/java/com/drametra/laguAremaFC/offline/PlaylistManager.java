/*
 * Handles playlist load, expand and save requests one intent at a time on IntentService's worker
 * thread. It reports each outcome as a local broadcast and stores progress as a PlaylistStatus in
 * private shared preferences, so other components can poll it through getStatus. LOAD reads a
 * stored playlist with a PlaylistStore, EXPAND builds a new one from four string-array resources
 * with a PlaylistExpander, and SAVE writes the current playlist. LOAD and EXPAND publish their
 * result as the static current playlist. CANCEL is handled in onStartCommand on the main thread,
 * where it can flag the store and expander of the job already running.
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

public class PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; CANCEL also reaches it but is acted on only in
     * onStartCommand.
     */
    public  static final String     ACTION_LOAD                     = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager.action.LOAD";
    public  static final String     ACTION_SAVE                     = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager.action.SAVE";
    public  static final String     ACTION_CANCEL                   = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager.action.CANCEL";
    public  static final String     ACTION_EXPAND                   = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager.action.EXPAND";

    /**
     * Outcome broadcasts, each sent only through the local broadcast manager with
     * CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry EXTRA_STATUS with the status name.
     */
    public static final String      BROADCAST_PLAYLIST_LOADED       = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String      BROADCAST_PLAYLIST_EXPANDED     = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String      BROADCAST_PLAYLIST_NOT_LOADED   = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String      BROADCAST_PLAYLIST_SAVED        = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String      BROADCAST_ERROR                 = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager.broadcast.ERROR";

    public  static final String     EXTRA_FILENAME                  = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME";
    public  static final String     EXTRA_PLAYLIST_ID               = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long by LOAD: absent means one day, and zero or less accepts a stored playlist of
     * any age.
     */
    public  static final String     EXTRA_MAX_AGE_MILLISECS         = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * String-array resource ids read by EXPAND; each defaults to 0 when absent and getStringArray
     * needs a real id, so callers supply all four.
     */
    public  static final String     EXTRA_FILES_RES_ID              = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILES_RES_ID";
    public  static final String     EXTRA_TITLES_RES_ID             = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String     EXTRA_DESCRIPTIONS_RES_ID       = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String     EXTRA_TRACK_TYPES_RES_ID        = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String     EXTRA_SAVE_AFTER_EXPANDING      = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String      EXTRA_STATUS                    = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.STATUS";
    
    
    public static final String preferencesKey = "com.drametra.laguAremaFC.offline.Audioplayer_1580282813_b8d31d0cc8.PlaylistManager";

    public static final String keyStatus = "STATUS";

    /**
     * status is written only through setStatus and read back when broadcasting; store, expander
     * and cancelled are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus   status          = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore    store;
    private volatile Playlist.PlaylistExpander expander; 
    /**
     * Set by CANCEL and not cleared by any code here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean          cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance and is shared with callers in the same process.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent for action LOAD of the given file, accepting the
     * stored playlist regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        // 0L turns the age check off, since load accepts any age when maxAge <= 0, unlike the
        // one-day default used when this extra is absent.
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
       
    public PlaylistManager() {
        super("Audioplayer_1580282813_b8d31d0cc8_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any intent is handled,
        // so it is ready in time.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Each failure or cancellation path sets the status before calling broadcastError, because
     * broadcastError copies the current status into EXTRA_STATUS.
     */
    @Override
    protected void onHandleIntent(Intent intent) {    
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so isLoadingOrExpanding is true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String    fileName    = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                final long      maxAge      = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                Playlist playlist = null;
                
                
                // A null or empty name fails at once; broadcastError adds the filename extra only
                // when it is non-null, so an empty name is still sent.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {                    
                    playlist = load(fileName, maxAge);

                    // Cancellation is checked after load returns and wins over a loaded playlist.
                    // The check covers the CANCEL flag, the store reporting cancellation, or a
                    // cancelled expander left from an earlier EXPAND on this instance. A FRESH
                    // load has already been passed to AudioService by then.
                    if (cancelled || (this.store != null && this.store.isCancelled())|| (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // When load returns null without cancellation it has left STALE, NOT_FOUND
                        // or ERROR_LOADING; EXTRA_STATUS carries that status so receivers can tell
                        // the cases apart.
                        final Intent    completed   = new Intent();

                        completed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        completed.addCategory(Intent.CATEGORY_DEFAULT);
                        completed.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
                        completed.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(completed);
                    } else {
                        // Fire an INTENT of LOADED
                        if (playlist != null) {
                            final    Intent    loaded  = new Intent();
    
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one; EXPAND does the same
                            // below.
                            setCurrentPlaylist(playlist);
                            loaded.putExtra(PlaylistManager.EXTRA_FILENAME,    fileName);
                            loaded.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            
                // This local shadows the static field and supplies the id, name and defaults for
                // the expansion.
                final Playlist  currentPlaylist = PlaylistManager.getCurrentPlaylist(); 

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String    id              = currentPlaylist.id;
                    
                    final int      filesResId       = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int      titlesResId      = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int      descriptionsResId= intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int      trackTypesResId  = intent.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String   filename         = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                    // The flag counts only with a non-empty filename. A null filename passes this
                    // test, since "".equals(null) is false; save then rejects it, ending with
                    // ERROR_SAVING after the EXPANDED broadcast.
                    final boolean  saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist        expandedPlaylist    = null;
                    
                    // Only the CANCEL flag is checked before expanding; returning here skips the
                    // checks below and leaves CANCELLED_EXPANDING as the status.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else {
                        // Expand the current playlist
                        final Resources resources   = getResources(); 
                        
                        if (resources != null) {
                            // A new expander replaces any earlier one, so a CANCEL or onDestroy
                            // during this expansion reaches it; it keeps the current playlist's id
                            // and name.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            
                            if (this.expander != null) {
                                final String[]  files           = resources.getStringArray(filesResId);
                                final String[]  titles          = resources.getStringArray(titlesResId);
                                final String[]  descriptions    = resources.getStringArray(descriptionsResId);
                                final String[]  trackTypes      = resources.getStringArray(trackTypesResId);
                                
                                this.expander.defaultTrackType      = currentPlaylist.defaultTrackType;
                                this.expander.defaultDescription    = currentPlaylist.defaultDescription;
                                this.expander.defaultTitle          = currentPlaylist.defaultTitle;
                                this.expander.defaultImage          = currentPlaylist.defaultImage;
                                
                                // Runs on the worker thread while onStartCommand may call cancel
                                // on this same expander from the main thread.
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    
                    // The expander's own cancelled state is checked after expand and takes
                    // priority over a non-null result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before it replaces the
                        // current one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Fire an INTENT of EXPANED
                        if (expandedPlaylist != null) {
                            final    Intent    expanded  = new Intent();
                            
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expanded.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }

                        // save sets SAVING and then SAVED or ERROR_SAVING, so after a successful
                        // expand-and-save the stored status is SAVED, not EXPANDED.
                        if (saveAfterExpanding) {
                            save(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or expand produced a null
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getCurrentPlaylist holds; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                save(getCurrentPlaylist(), intent.getStringExtra(PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before super queues the intent, so CANCEL can
     * mark the store and expander of the job already running. super still queues the CANCEL
     * intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String    action  = intent.getAction();
        
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (this.store != null) {
                    this.store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
                
                if (this.expander != null) {
                    this.expander.cancel();
                }
                
                // stopSelf without a start id stops the service regardless of other start
                // requests, which leads to onDestroy.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns a playlist only when the status ends as FRESH. STALE, NOT_FOUND and ERROR_LOADING
     * return null. A store that was cancelled also returns null and leaves the status unchanged; one
     * that failed without throwing gives ERROR_LOADING.
     */
    private Playlist load(String filename, long maxAge) {
        // The store goes into the field before loading so a CANCEL or onDestroy arriving mid-load
        // can mark it cancelled.
        this.store = new Playlist.PlaylistStore();
        Playlist    playlist    = null;
        
        if (this.store != null) {
            try {
                // The clock is read before the file, so time spent loading does not count toward
                // the age.
                final long  current = System.currentTimeMillis();
                this.store.load(this, filename);
                
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    // Example: stored at 1,000 ms and loaded at 86,401,000 ms gives age
                    // 86,400,000, equal to the one-day default, so it is still FRESH; one
                    // millisecond later it is STALE.
                    long    age = (current - this.store.timestamp);

                    // A negative age, from a timestamp later than the current clock, counts as
                    // STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.store.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This handler precedes the IOException one because FileNotFoundException is a
                // subclass, so a missing file maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStore and broadcasts SAVED on success; a rejected
     * argument or an IOException ends as ERROR_SAVING with an ERROR broadcast.
     */
    private void save(Playlist playlist, String filename) {
        boolean error = true;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            error = false;
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy see the save, which it spares because the status
            // is SAVING.
            this.store = new Playlist.PlaylistStore(playlist);
                
            if (this.store != null) {
                try {
                    this.store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
        
    private void broadcastSaved(String fileName) {
        final Intent    saved   = new Intent();

        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(saved);
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent    error   = new Intent();

        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);

        // Every caller sets the status just before calling, so this is the failure or cancellation
        // status that triggered the broadcast.
        error.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
        
        if (fileName != null) {
            error.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        }
        
        if (playlistId != null) {
            error.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
    
    public static String getPrefix() {
        return preferencesKey + ".";
    }
    
    static Playlist getCurrentPlaylist() {
        // Null until a LOAD or EXPAND in this process succeeds, so callers must handle null, as
        // save does.
        return currentPlaylist;
    }
  
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
      
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcastError, and the stored preference serves getStatus in other
        // components.
        this.status = status;
        putStatus(PlaylistManager.keyStatus, status);
    }
    
    @Override
    public void onDestroy() {
        // A store still loading or saving is marked cancelled, except while the status is SAVING,
        // so an active save is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {
            this.store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
        }
        
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Reads the stored status rather than the field, so it works without a reference to the
     * service and reports the last status any instance wrote, or UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus    status  = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = ctx.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        
        if (preferences != null) {
            if (preferences.contains(keyStatus)) {
                status = PlaylistStatus.valueOf(preferences.getString(keyStatus, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status  = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status  = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status  = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING); 
    }

    /**
     * commit writes synchronously on the calling worker thread, so the new status is stored before
     * the next step or broadcast.
     */
    private void putStatus (String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        
        if (preferences != null)    {
            final SharedPreferences.Editor    editor  = preferences.edit(); 
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
