/*
 * Runs as a queued background service that, one request at a time on the IntentService worker
 * thread, loads a playlist from a saved file, expands the current playlist from string-array
 * resources, or saves it to a file. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static query helpers can read progress from any context.
 * Results are reported as local broadcasts. The loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, so LOAD, EXPAND or setCurrentPlaylist must have set it first or
 * those requests end in an error status.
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

public class Audioplayer_1580282502_b8407cb3d7_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared by every instance of the service and outlives it; it is set after a
   * successful load or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Once true it is never reset, so later LOAD and EXPAND requests handled by the
   * same instance also report cancellation.
   */
  private volatile boolean cancelled = false;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
   * it into their STATUS extra, so it must be updated before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced by each load and save, and kept here so onStartCommand and onDestroy can cancel
   * whichever store is in use.
   */
  private volatile Playlist.PlaylistStore store;
  /**
   * Assigned before expand runs so that a CANCEL arriving through onStartCommand can stop an
   * expansion already under way.
   */
  private volatile Playlist.PlaylistExpander builder;

  
  public Audioplayer_1580282502_b8407cb3d7_PlaylistManager()
  {
    super("Audioplayer_1580282502_b8407cb3d7_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request for the given file; the caller still has to start the service with it.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = 
      new Intent("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.action.LOAD", null, 
          context, Audioplayer_1580282502_b8407cb3d7_PlaylistManager.class);
    intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 means the saved playlist is never too old to load
    intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    0L);
    return intent;
  }

  // Loads a playlist from the given file. Returns null if the
  // file is missing, too old, could not be read or if loading
  // was cancelled.
    private Playlist loadPlaylist(String fileName, long maxAge) {
    // Stays null on every path except a fresh, successful load, so callers treat null as not
    // loaded and read the status to learn why.
    Playlist playlist = null;
    PlaylistStatus newStatus;
    store = new Playlist.PlaylistStore();
    if (store == null)
        return playlist; // can't do much if we don't have our store

    try {
        // The current time is taken before the file is read, so the time spent loading does not
        // count toward the playlist's age.
        long now = System.currentTimeMillis();
        store.load(this, fileName);
        // A cancelled load returns null without setting a status here; the caller checks
        // cancellation afterwards. A failed load gives ERROR_LOADING.
        if (!store.isCancelled() && !store.hasFailed()) {
            // Checking time stamp
            long age = now - this.store.timestamp;
            // Example: with maxAge of one day (86,400,000 ms) and a store written two days
            // earlier, age is 172,800,000, larger than maxAge, so the status becomes STALE and
            // null is returned. A negative age, a timestamp later than now, is also stale. A
            // maxAge of 0 or less skips the check.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent checks for cancellation, so it can
            // receive a playlist even when the request then reports CANCELLED_LOADING.
            AudioService.onPlaylistLoaded(playlist);
        } else if (store.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    } catch (FileNotFoundException fileNotFound) {
        newStatus = PlaylistStatus.NOT_FOUND;
    } catch (IOException ex) {
        ex.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
    }

    setStatus(newStatus);
    return playlist;
}

  /*
    Utils for status updates 
  */
  private void setStatus(PlaylistStatus newStatus) 
  {
    status = newStatus;
    // Writing through to preferences lets other components calling getStatus see the same value
    // the field holds.
    saveStatus("STATUS", newStatus);
  }
  
  private void saveStatus(String key, PlaylistStatus theStatus) 
  {
    SharedPreferences prefs = getSharedPreferences("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, theStatus.name());
        // commit writes synchronously, so the new status is stored before this method returns and
        // before any broadcast that follows.
        editor.commit();
      }
    }
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus aStatus = getStatus(wrapper);
    return ((aStatus == PlaylistStatus.LOADING) ||
            (aStatus == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus aStatus = getStatus(wrapper);
    return ((aStatus == PlaylistStatus.SAVING) ||
            (aStatus == PlaylistStatus.EXPANDING));
  }
  
  /**
   * Returns UNKNOWN when nothing has been saved yet; otherwise it maps the enum name written by
   * saveStatus back to its constant.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) 
  {
    PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = 
        wrapper.getSharedPreferences("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      retVal = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return retVal;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Common prefix shared by this service's action and broadcast strings.
   */
  public static String getActionPrefix()
  {
    return("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.");
  }
  
  private void savePlaylist(Playlist playlist, String fileName) 
  {
    // Every path that does not complete a save, including a null playlist, a null or empty file
    // name and an IOException, ends in ERROR_SAVING and an error broadcast.
    boolean errorSaving = true; // assume trouble until we prove otherwise 
    
    // Ensure that we have valid input data
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistStore(playlist);
      if (store != null) {
        try {
          store.save(this, fileName);
          errorSaving = false;
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    if (errorSaving) {
      // setStatus must come before broadcastError, which copies the status field into the STATUS
      // extra.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  private void broadcastSaved(String fileName) 
  {
    Intent intent = new Intent();
    intent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Sends the ERROR broadcast; the FILENAME and PLAYLIST_ID extras are added only when non-null,
   * so receivers must allow for their absence.
   */
  private void broadcastError(String fileName, String playlistId) 
  {
    Intent intent = new Intent();
    intent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.STATUS", status.name());

    if (fileName != null) {
      intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Handles requests to either
    // a) Load a playlist from a saved file
    // b) Expand a playlist from resource arrays
    // c) Save a playlist to a file
    if (intent == null)
      return;
    
    final String action = intent.getAction();
    if ("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is recorded before the file name is checked, so isLoadingOrExpanding reports true
      // while the request is handled.
      setStatus(PlaylistStatus.LOADING);
      final String fileName = 
        intent.getStringExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME");
      // When the extra is absent the age limit defaults to one day; createLoadIntent always sends
      // 0, which turns the check off.
      final long maxAgeMillis = 
        intent.getLongExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation can arrive through onStartCommand while loadPlaylist runs, so the shared flag
      // and the store and builder states are all checked afterwards; a cancellation overrides
      // whatever status loadPlaylist set.
      if (cancelled || (store != null && store.isCancelled()) ||
                       (builder != null && builder.isCancelled())) {
        // Loading was cancelled
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before broadcasting, so a receiver calling getCurrentPlaylist gets the new
        // playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID",
            playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      // Indicate to the world that we were unable to
      // load this playlist. This is not necessarily
      // indicative of an error.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status here is whatever loadPlaylist left, usually NOT_FOUND, STALE or ERROR_LOADING.
      notLoadedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.STATUS", status.name());
      notLoadedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(notLoadedIntent);
    }  else if ("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist origPlaylist = getCurrentPlaylist();
      if (origPlaylist == null) {
        // Nothing to expand
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist playlist = null;

      String playlistId = origPlaylist.id;

      // Each resource ID defaults to 0 when its extra is missing; the four arrays are handed to
      // the expander together.
      final int filesResId =
          intent.getIntExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titlesResId =
          intent.getIntExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptionsResId =
          intent.getIntExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypesResId =
          intent.getIntExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String fileName =
          intent.getStringExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME");
      // A null file name passes this test, so a save requested without a name ends in ERROR_SAVING
      // inside savePlaylist.
      final boolean needsSaving = ((!"".equals(fileName)) &&
          intent.getBooleanExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      if (cancelled) {
        // Cancelled before expanding
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, origPlaylist.id);
        return;
      } else {
        // We can attempt to build a playlist
        final Resources resources = getResources();
        if (resources != null) {
          builder = new Playlist.PlaylistExpander(origPlaylist.id,
                                                   origPlaylist.name);
          if (builder != null) {
            String[] filesToPlay = resources.getStringArray(filesResId);
            String[] songTitles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            builder.defaultTrackType = origPlaylist.defaultTrackType;
            builder.defaultDescription = origPlaylist.defaultDescription;
            builder.defaultTitle = origPlaylist.defaultTitle;
            builder.defaultImage = origPlaylist.defaultImage;
            playlist =
              builder.expand(filesToPlay, songTitles, descriptions, trackTypes).toPlaylist();
          }
        }
      }
      // Checked even when expand returned a playlist, so a cancel during expansion discards the
      // result.
      if ((builder != null) && builder.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist; currentPlaylist is replaced by it below.
        AudioService.onPlaylistExpanded(playlist);
        // We are also broadcasting that we have a new,
        // fully built Playlist.
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        expandedIntent.putExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.PLAYLIST_ID",
            playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
        // The save runs only after the EXPANDED broadcast, so receivers see the expanded playlist
        // before PLAYLIST_SAVED or an error broadcast follows.
        if (needsSaving) {
            savePlaylist(playlist, fileName);
        }
      } else {
          // We were not able to expand the playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
      }
    } else if ("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String fileName =
          intent.getStringExtra("com.drametra.laguAremaFC.offline.PlaylistManager.extra.FILENAME");
      // With no current playlist, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, fileName);
    } else if ("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
    }
  }

  @Override
  public void onCreate() {
      super.onCreate();
      // Created before any request is handled, since every broadcast helper relies on it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
  }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead
        // of waiting behind queued requests.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.drametra.laguAremaFC.offline.Audioplayer_1580282502_b8407cb3d7.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null)
                    store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                if (builder != null)
                    builder.cancel();

                // Quit any pending play list manager task
                stopSelf();
            }
        }
        // Passing the intent on to IntentService is what queues it for onHandleIntent, so CANCEL
        // intents are queued too and ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the store is left alone so it can finish; otherwise a
        // loading or saving store is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

}
