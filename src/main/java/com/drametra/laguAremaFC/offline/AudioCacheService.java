/*
 * Runs a background service that keeps an in-memory audio cache map under a current cache name. It
 * hands downloading, saving, loading and updates for other caches to separate services by intent.
 * Their local broadcasts are turned back into changes to the map and into this service's own
 * AudioCache broadcasts. Clients call in through the AudioCacheInterface methods of a bound
 * instance or through start intents handled by onStartCommand, and onCreate must run first because
 * it sets up the broadcast manager, the notification channel and the four receivers. Downloads are
 * counted in pendingDownloads and activeDownloads to hold a foreground notification, and when the
 * count returns to zero the map is saved if it changed since the last save. savingFileName and
 * loadingFileName record the save and load in flight, so repeat requests for that name are skipped
 * and replies for other names are ignored.
 */
package com.drametra.laguAremaFC.offline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface
{
   /**
    * Actions read by onStartCommand; START and SET_ITEM are accepted there with empty branches.
    */
   public static final String ACTION_START        = "com.drametra.laguAremaFC.offline.AudioCache.action.START";
   public static final String ACTION_DOWNLOAD     = "com.drametra.laguAremaFC.offline.AudioCache.action.DOWNLOAD";
   public static final String ACTION_SET_ITEM     = "com.drametra.laguAremaFC.offline.AudioCache.action.SET_ITEM";
   public static final String ACTION_LOAD_CACHE   = "com.drametra.laguAremaFC.offline.AudioCache.action.LOAD_CACHE";
   public static final String ACTION_SAVE_CACHE   = "com.drametra.laguAremaFC.offline.AudioCache.action.SAVE_CACHE";
   public static final String ACTION_DELETE       = "com.drametra.laguAremaFC.offline.AudioCache.action.DELETE";
   
   /**
    * Carries a cache name to and from the loader and saver services, and back out in LOADED, SAVED
    * and CANCELLED broadcasts.
    */
   public static final String EXTRA_FILENAME      = "com.drametra.laguAremaFC.offline.extra.FILENAME";
   /**
    * KEY and PATH carry an item URI and its local file path to and from AudioCacheUpdater.
    */
   public static final String EXTRA_KEY           = "com.drametra.laguAremaFC.offline.extra.KEY";
   public static final String EXTRA_PATH          = "com.drametra.laguAremaFC.offline.extra.PATH";
   /**
    * Holds the item key in error broadcasts, or the error text when a download error arrives with
    * a message.
    */
   public static final String EXTRA_FILE          = "com.drametra.laguAremaFC.offline.extra.FILE";
   /**
    * With ACTION_SAVE_CACHE, a true value makes the save run only when hasPendingSave reports
    * changes.
    */
   public static final String EXTRA_ONLY_IF_CHANGED = "com.drametra.laguAremaFC.offline.extra.ONLY_IF_CHANGED";
   /**
    * Marks a loader request started by mergeAndDelete; the loader receiver uses it on the reply to
    * pick the merge path instead of the normal load path.
    */
   public static final String EXTRA_MERGE_AND_DELETE = "com.drametra.laguAremaFC.offline.extra.MERGE_AND_DELETE";
   
   /*
    * Default cache size.
    */
   static int defaultCacheSize()
   {
      // Capacity passed to each AudioCacheMap this class creates, in the constructor, switchCache
      // and onCreate.
      return 1024;
   }
   
   private void showForegroundNotification(Notification notification)
   {
      // The counter goes up once per download started by downloadFile, and the receivers lower it
      // as each counted download ends; at zero the foreground notification is dropped.
      activeDownloads++;
      // PROGRESS updates notify with this same id, so they replace this notification instead of
      // adding new ones.
      startForeground(R.id.audio_download_notification, notification);
   }
   
   /*
    * The receiver responds to broadcasts from FileDownloader.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // downloadFile puts currentCacheName into this extra, so a reply whose name matches
         // belongs to the cache now selected; a reply for another cache is still handled when the
         // current map holds the URI.
         String audioCacheFilename = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.AUDIO_CACHE_FILENAME");
         // A missing name counts as not current.
         boolean audioCacheIsCurrent = audioCacheFilename != null ? audioCacheFilename.equals(currentCacheName) : false;
         
         if ("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI");
               
            // Events with no URI are dropped, as are events for another cache whose URI the
            // current map does not hold.
            if (fromUri != null && fromUri.length() > 0 &&
                  (audioCacheIsCurrent || currentCache.hasItem(fromUri)))
            {
               String toPath = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.TO_PATH");
               currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
               // The set ignores a URI already present, so a download that downloadFile already
               // recorded is not counted twice here.
               addPendingDownload(fromUri);

               broadcastDownloading(fromUri, toPath);
            }
         }
         else if ("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                  (audioCacheIsCurrent || currentCache.hasItem(fromUri)))
            {
               String toPath = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.TO_PATH");
               
               // The cached flag and the DOWNLOADED status are both set before autoplay, so
               // anything the pending intent starts finds the item already marked cached.
               currentCache.setCached(fromUri, true);
               currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
               
               if (intent.getBooleanExtra("com.drametra.laguAremaFC.offline.extra.AUTOPLAY", false))
               {
                  PendingIntent pendingIntent = intent.getParcelableExtra("com.drametra.laguAremaFC.offline.extra.AUTOPLAY_INTENT");
                  if (pendingIntent != null)
                  {
                     // A cancelled autoplay intent is ignored so that the bookkeeping below still
                     // runs.
                     try
                     {
                        pendingIntent.send();
                     }
                     catch(PendingIntent.CanceledException e)
                     {
                     }
                  }
               }
               
               // Worked out before the URI is removed from the set, because after removal
               // isPendingDownload would report false.
               boolean wasPending = audioCacheIsCurrent || isPendingDownload(fromUri);
               
               // An emptied set is replaced by null, so null means no pending downloads;
               // addPendingDownload creates a new set when needed.
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }
               
               broadcastDownloaded(fromUri, toPath);

               // Only counted downloads lower the counter. Example: two downloads started give
               // activeDownloads 2; the first DOWNLOADED leaves 1 and keeps the notification; the
               // second reaches 0, saves the map if it changed and removes the notification. The
               // clamp keeps an extra decrement from leaving the counter below zero.
               if (wasPending)
               {
                  activeDownloads--;
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  }
               }
            }
            // Runs whether or not the block above ran, so a download for another cache is passed
            // on even when the current map also holds its URI.
            if (!audioCacheIsCurrent)
            {
               // The download belongs to another cache; let AudioCacheUpdater record it.
               String toPath = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.TO_PATH");
               // All three values must be present or nothing is passed on.
               if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                     fromUri != null && fromUri.length() > 0 &&
                     toPath != null && toPath.length() > 0)
               {
                  Intent updateIntent = new Intent("com.drametra.laguAremaFC.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        getApplicationContext(), AudioCacheUpdater.class);
                  // Every extra of the downloader broadcast is copied, autoplay flag and intent
                  // included, and the name, key and path are then set under the names the updater
                  // reply uses.
                  if (intent != null)
                     updateIntent.putExtras(intent.getExtras());
                  updateIntent.putExtra("com.drametra.laguAremaFC.offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                  updateIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                  updateIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
                  
                  // Started as a foreground service so the start is allowed on newer Android
                  // versions while the app is in the background.
                  android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
               }
            }
         }
         else if ("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                  (audioCacheIsCurrent || currentCache.hasItem(fromUri)))
            {
               // Missing byte counts default to zero.
               long progressBytes = intent.getLongExtra("com.drametra.laguAremaFC.offline.extra.PROGRESS_BYTES", 0l);
               long totalBytes = intent.getLongExtra("com.drametra.laguAremaFC.offline.extra.TOTAL_BYTES", 0l);
               String toPath = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.TO_PATH");
               
               String fileName = "";
               // Shows only the last path segment, split on '/' or, if there is none, on '\'.
               // Example: "/files/audio/song.mp3" gives "song.mp3"; a path with no separator is
               // shown whole; a missing path shows "".
               if (toPath != null)
               {
                  int slashPos = toPath.lastIndexOf('/');
                  if (slashPos < 0)
                     slashPos = toPath.lastIndexOf('\\');
                  if (slashPos >= 0)
                     fileName = toPath.substring(slashPos+1);
                  else
                     fileName = toPath;
               }
               
               // The builder is shared, so the content text set here stays on it until
               // downloadFile resets it to "" for the next download.
               Notification notification = getNotificationBuilder()
                  .setContentText(fileName)
                  .setProgress((int)totalBytes, (int)progressBytes, false)
                  .build();
               // Re-posting under the foreground id updates the existing notification in place.
               notificationManager.notify(R.id.audio_download_notification, notification);
            }
         }
         else if ("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                  (audioCacheIsCurrent || currentCache.hasItem(fromUri)))
            {
               // A cancel changes the status only; the cached flag is left as it was.
               currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
            
               // Same counting as for DOWNLOADED, but the URI is tested before removal inside the
               // condition itself.
               if (audioCacheIsCurrent || isPendingDownload(fromUri))
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }
                  
                  activeDownloads--;
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  }
               }
            }
         }
         else if ("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                  (audioCacheIsCurrent || currentCache.hasItem(fromUri)))
            {
               currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
   
               String errorMessage = intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.ERROR_MESSAGE");
               // A message, when present, is sent in EXTRA_FILE, the slot broadcastErrorMessage
               // uses for the key; without one a generic error with an empty EXTRA_FILE is sent.
               if (errorMessage != null && errorMessage.length() > 0)
               {
                  Intent errorIntent = new Intent();
                  errorIntent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.ERROR");
                  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra(EXTRA_FILE, errorMessage);
                  broadcastManager.sendBroadcast(errorIntent);
               }
               else
                  broadcastError();
   
               // A failed download ends its count just as a finished or cancelled one does.
               if (audioCacheIsCurrent || isPendingDownload(fromUri))
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }
                  
                  activeDownloads--;
                  if (activeDownloads <= 0)
                  {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  }
               }
            }
         }
      }
   }
   
   /**
    * Handles replies from AudioCacheUpdater about downloads that FileDownloaderReceiver passed on
    * for other caches.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         if ("com.drametra.laguAremaFC.offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
         {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            if (fromUri != null && fromUri.length() > 0)
            {
               String toPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
               // The autoplay intent is sent before the pending check, so it runs whether or not
               // this service counted the download.
               if (intent.getBooleanExtra("com.drametra.laguAremaFC.offline.extra.AUTOPLAY", false))
               {
                  PendingIntent pendingIntent = intent.getParcelableExtra("com.drametra.laguAremaFC.offline.extra.AUTOPLAY_INTENT");
                  if (pendingIntent != null)
                  {
                     try
                     {
                        pendingIntent.send();
                     }
                     catch(PendingIntent.CanceledException e)
                     {
                     }
                  }
               }
   
               // A download this service did not count is only announced; the counter and set are
               // left alone.
               if (!isPendingDownload(fromUri))
               {
                  broadcastDownloaded(fromUri, toPath);
                  return;
               }
               
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }
               
               broadcastDownloaded(fromUri, toPath);
               
               activeDownloads--;
               if (activeDownloads <= 0)
               {
                  activeDownloads = 0;
                  saveCurrentCache();
                  stopForeground(true);
               }
            }
         }
         else if ("com.drametra.laguAremaFC.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            // Cancel and error replies change nothing unless the URI is pending here, and no
            // broadcast is sent for them.
            if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri))
            {
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }
               
               activeDownloads--;
               if (activeDownloads <= 0)
               {
                  activeDownloads = 0;
                  saveCurrentCache();
                  stopForeground(true);
               }
            }
         }
         else if ("com.drametra.laguAremaFC.offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri))
            {
               if (pendingDownloads != null)
               {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty())
                     pendingDownloads = null;
               }
               
               activeDownloads--;
               if (activeDownloads <= 0)
               {
                  activeDownloads = 0;
                  saveCurrentCache();
                  stopForeground(true);
               }
            }
         }
      }
   }
   
   /**
    * Handles replies from AudioCacheSaver; each case first checks that the reply is for the save
    * recorded in savingFileName.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         if ("com.drametra.laguAremaFC.offline.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Replies for any other name, or after savingFileName was cleared, are ignored.
            if (filename != null && filename.equals(savingFileName))
            {
               // Recording the save time makes hasPendingSave false until the next status change
               // or load.
               lastSavedTime = System.currentTimeMillis();
               broadcastSaved(filename);
               
               // Cleared so startSaver accepts this name again; it skips a name equal to
               // savingFileName.
               savingFileName = "";
               
               // A load recorded in pendingCacheName starts only after the save ends, whether it
               // succeeded, was cancelled or failed.
               if (pendingCacheName != null && pendingCacheName.length() > 0)
               {
                  startLoader(pendingCacheName);
                  pendingCacheName = "";
               }
            }
         }
         else if ("com.drametra.laguAremaFC.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFileName))
            {
               broadcastCancelled(filename);
               
               savingFileName = "";
               
               if (pendingCacheName != null && pendingCacheName.length() > 0)
               {
                  startLoader(pendingCacheName);
                  pendingCacheName = "";
               }
            }
         }
         else if ("com.drametra.laguAremaFC.offline.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFileName))
            {
               broadcastError();
               
               savingFileName = "";
               
               if (pendingCacheName != null && pendingCacheName.length() > 0)
               {
                  startLoader(pendingCacheName);
                  pendingCacheName = "";
               }
            }
         }
      }
   }
   
   /**
    * Handles replies from AudioCacheLoader, both for normal loads and for loads started by
    * mergeAndDelete.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.length() > 0)
            {
               if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false))
               {
                  // The current cache is never merged into itself by this path.
                  if (filename.length() > 0 && !filename.equals(currentCacheName))
                  {
                     // Nothing happens when no map is registered under the loaded name.
                     AudioCacheMap cacheMap = getCacheMap(filename);
                     if (cacheMap != null)
                     {
                        // Adopt the loaded cache merged with the current one, then delete its file
                        cacheMap.deleteListener = deleteListener;
                        cacheMap.statusListener = statusChangeListener;

                        // Items of the current map are merged into the loaded map, which then
                        // becomes current and is registered under the current name; the loaded
                        // name then loses its file, its registry entry and future loads.
                        if (cacheMap != currentCache && currentCache != null)
                           cacheMap.mergeFrom(currentCache);
                        
                        currentCache = cacheMap;
                        putCacheMap(currentCacheName, currentCache);
                        
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        File file = getFileStreamPath(filename);
                        final String path = file.getAbsolutePath();
                        if (file.exists())
                        {
                           // The deletion runs in the background and its result is not used.
                           new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                              {
                                 @Override
                                 public void onDeleted(boolean success)
                                 {
                                 }
                              }).execute(path);
                        }
                        
                        // Recorded so a later mergeAndDelete for this name does not start the
                        // loader again.
                        markNotFound(AudioCacheService.this, filename);
                        
                        if (filename.length() > 0 && cacheMapsByName != null)
                           cacheMapsByName.remove(filename);
                        
                        // Counts as activity, so the next saveCurrentCache writes out the merged
                        // map.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                     }
                  }
               }
               else
               {
                  // A normal load is applied only when its name is still the current cache; a load
                  // that finishes after the user switched away is not applied.
                  if (filename.equals(currentCacheName))
                  {
                     // The name is now registered, so switchCache takes its known-map branch: it
                     // re-attaches this service's listeners and merges in the items the current
                     // map gathered while loading.
                     switchCache(filename, true);
                     if (filename.equals(pendingCacheName))
                        pendingCacheName = "";
                  
                     lastActivityTime = System.currentTimeMillis();
                     broadcastLoaded(filename);
                     
                     loadingFileName = "";
                  }
               }
            }
         }
         else if ("com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(loadingFileName))
            {
               broadcastCancelled(filename);
               
               loadingFileName = "";
            }
         }
         else if ("com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // In merge mode a missing file is only recorded, so later merges skip it; no error is
            // broadcast.
            if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false))
            {
               markNotFound(AudioCacheService.this, filename);
            }
            else if (filename != null && filename.equals(loadingFileName))
            {
               broadcastError();
               
               loadingFileName = "";
            }
         }
         else if ("com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Errors from merge-mode loads are not reported.
            if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false) &&
                  filename != null && filename.equals(loadingFileName))
            {
               broadcastError();
               
               loadingFileName = "";
            }
         }
      }
   }

   /**
    * Receivers are created and registered in onCreate and unregistered and cleared in onDestroy.
    */
   private AudioCacheUpdaterReceiver updaterReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   /**
    * Name of the save or load in flight, or "" when none; the receivers compare replies against
    * these.
    */
   private String savingFileName;
   private String loadingFileName;
   
   /**
    * Static, so it is shared by every instance in the process; created on first put as a
    * ConcurrentHashMap.
    */
   static private Map<String, AudioCacheMap> cacheMapsByName;
   
   /**
    * Null when no downloads are pending, never left empty by the receivers.
    */
   private Set<String> pendingDownloads;
   /**
    * Number of counted downloads still running; kept at zero or above by the receivers.
    */
   private int activeDownloads;
   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;
   
   /**
    * An empty or null name does nothing; a null map removes the entry for the name.
    */
   static public void putCacheMap(String cacheName, AudioCacheMap cacheMap)
   {
      if (cacheName != null && cacheName.length() > 0)
      {
         if (cacheMapsByName == null)
            cacheMapsByName = new ConcurrentHashMap<String, AudioCacheMap>();
         
         if (cacheMapsByName != null)
         {
            if (cacheMap != null)
            {
               cacheMapsByName.put(cacheName, cacheMap);
            }
            else
            {
               cacheMapsByName.remove(cacheName);
            }
         }
      }
   }
   
   /**
    * Returns null for an empty or null name or when nothing has been registered yet.
    */
   static public AudioCacheMap getCacheMap(String cacheName)
   {
      return (cacheName != null && cacheName.length() > 0 && cacheMapsByName != null ?
         cacheMapsByName.get(cacheName) : null);
   }
   
   /**
    * Times in milliseconds compared by hasPendingSave.
    */
   private long lastActivityTime;
   private long lastSavedTime;
   
   /**
    * Stays "" until selectCache picks a name, so downloads started before that carry an empty
    * cache name.
    */
   private String currentCacheName = "";
   /**
    * A load queued to start once the current save ends; cleared when that load starts.
    */
   private String pendingCacheName = "";
   /**
    * Set to null in onDestroy; the accessor methods return empty values while it is null.
    */
   private AudioCacheMap currentCache;
   
   /**
    * Given to each map this service creates or adopts: a successful delete broadcasts DELETED, a
    * failure broadcasts an error with a message naming the path.
    */
   private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
      {
         @Override
         public void onFileDeleted(final String key, final String path, boolean success)
         {
            if (success)
               broadcastDeleted(key, path);
            else
               broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
         }
      };
   
   /**
    * Attached to the current map: each status change updates lastActivityTime, so a save becomes
    * due, then broadcasts the change and passes it to statusListener if one is set.
    */
   private StatusListener statusChangeListener = new StatusListener()
   {
      @Override
      public void onStatusChanged(String key, CacheItem.Status status)
      {
         lastActivityTime = System.currentTimeMillis();

         broadcastStatus(status, key);

         if (statusListener != null)
            statusListener.onStatusChanged(key, status);
      }
   };
   
   /**
    * Optional extra listener, called after the status broadcast when it is not null.
    */
   private StatusListener statusListener;
   
   /**
    * Set in onCreate; every broadcast method uses it, so none may be called before onCreate.
    */
   android.support.v4.content.LocalBroadcastManager broadcastManager;
   
   /**
    * The map made here has no status listener yet; onCreate attaches one.
    */
   public AudioCacheService()
   {
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
   }
   
   /**
    * Stores "notfound_" plus the name as true in private preferences named after this class;
    * mergeAndDelete reads the same key. apply writes the change in the background.
    */
   private static void markNotFound(Context context, String filename)
   {
      if (filename != null && filename.length() > 0)
      {
         final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
               edit.putBoolean("notfound_" + filename, true);
               edit.apply();
            }
         }
      }
   }
   
   final void startLoader(String cacheName)
   {
      // A second request for the name already loading is skipped.
      if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFileName))
      {
         Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
         loaderIntent.putExtra(EXTRA_FILENAME, cacheName);
         // Set before the service starts so the loader replies can be matched against it.
         loadingFileName = cacheName;
         
         startService(loaderIntent);
         
         if (cacheName.equals(pendingCacheName))
            pendingCacheName = "";
      }
   }
   
   /**
    * Skips a request for the name already being saved. The map is registered under the name before
    * the saver starts, because the intent carries only the name.
    */
   private void startSaver(String cacheName, AudioCacheMap cacheMap)
   {
      if (cacheName != null && cacheName.length() > 0 && cacheMap != null &&
            !cacheName.equals(savingFileName))
      {
         Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
         AudioCacheService.putCacheMap(cacheName, cacheMap);
         saverIntent.putExtra(EXTRA_FILENAME, cacheName);
         savingFileName = cacheName;
         
         // Started as a foreground service so the start is allowed on newer Android versions while
         // the app is in the background.
         android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
      }
   }
   
   /**
    * With no map known for the name, the current map is kept when addToExisting is true, and
    * otherwise a new empty map becomes current; it is registered and a load is started. The LOADED
    * broadcast later merges it into the loaded map. A known map gets this service's listeners
    * again, and takes in the old current items only when addToExisting is true.
    */
   private void switchCache(String cacheName, boolean addToExisting)
   {
      AudioCacheMap cacheMap = getCacheMap(cacheName);
      if (cacheMap == null)
      {
         if (!addToExisting || currentCache == null)
         {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusChangeListener;
         }
         AudioCacheService.putCacheMap(cacheName, currentCache);
         startLoader(cacheName);
      }
      else
      {
         cacheMap.deleteListener = deleteListener;
         cacheMap.statusListener = statusChangeListener;
         
         if (addToExisting && currentCache != null && cacheMap != currentCache)
            cacheMap.mergeFrom(currentCache);
         currentCache = cacheMap;
      }
      
      // The name changes in both branches, after the map is chosen.
      currentCacheName = cacheName;
   }
   
   /**
    * Writes the current map under the given name, which need not match currentCacheName, as with
    * an explicit ACTION_SAVE_CACHE name.
    */
   private void saveCache(String cacheName)
   {
      startSaver(cacheName, currentCache);
   }
   
   /**
    * Starts a save only when there was activity since the last save, so an unchanged map is not
    * written again.
    */
   private void saveCurrentCache()
   {
      if (hasPendingSave())
      {
         startSaver(currentCacheName, currentCache);
      }
   }

   /**
    * Sends the status as its enum name, so status must not be null.
    */
   void broadcastStatus(CacheItem.Status status, String key)
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.STATUS", status.name());
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.FILE", key);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Announces that a cache name finished loading or merging; the broadcasts below share the
    * AudioCache action prefix and the default category.
    */
   final void broadcastLoaded(String cacheName)
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, cacheName);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Sent once the saver confirms the save recorded in savingFileName.
    */
   void broadcastSaved(String cacheName)
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, cacheName);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Carries the source URI and local path of a finished download.
    */
   final void broadcastDownloaded(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI", fromUri);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Carries the source URI and target path when the downloader reports it has started.
    */
   void broadcastDownloading(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI", fromUri);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Sent after a cached file is deleted, from deleteCachedFile or the map's delete listener.
    */
   final void broadcastDeleted(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI", fromUri);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Sent by downloadFile instead of downloading when the item is cached and its file exists.
    */
   private void broadcastAlreadyInCache(String fromUri, String toPath)
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI", fromUri);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Sent when a save or load recorded as in flight is cancelled.
    */
   final void broadcastCancelled(String cacheName)
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, cacheName);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Generic error with an empty EXTRA_FILE, used when there is no message to give.
    */
   final void broadcastError()
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILE, "");
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * Error naming the item key in EXTRA_FILE and carrying readable text.
    */
   final void broadcastErrorMessage(String key, String error)
   {
      Intent intent = new Intent();
      intent.setAction("com.drametra.laguAremaFC.offline.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.drametra.laguAremaFC.offline.extra.ERROR_MESSAGE", error);
      intent.putExtra(EXTRA_FILE, key);
      broadcastManager.sendBroadcast(intent);
   }
   
   /**
    * True only when the last activity is later than the last save. Example: activity at 5000 and
    * save at 4000 gives true; a save confirmed at 6000 gives false; equal times give false.
    */
   private boolean hasPendingSave()
   {
      return lastActivityTime > lastSavedTime;
   }
   
   /**
    * Built once and reused; the channel id "audio_cache" matches the channel made in onCreate, and
    * the ongoing, alert-once settings keep progress updates silent.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
      if (notificationBuilder == null)
      {
         notificationBuilder =
               new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
   
   private void addPendingDownload(String cacheKey)
   {
      // The set is created only when the first URI is added.
      if (pendingDownloads == null)
         pendingDownloads = new android.support.v4.util.ArraySet<String>();
      pendingDownloads.add(cacheKey);
   }

   final boolean isPendingDownload(String cacheKey)
   {
      return pendingDownloads != null && cacheKey != null && pendingDownloads.contains(cacheKey);
   }

   /**
    * Returns true when the URI is already pending, already cached with its file present, or a
    * download was started; returns false for a missing map, an empty URI or unavailable storage.
    */
   @Override
   public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
   {
      // A repeat request for a pending URI starts no second download and adds no count.
      if (isPendingDownload(uri))
         return true;

      if (currentCache != null && uri != null && uri.length() > 0)
      {
         // The cached flag alone is not enough: if the file is gone the item is downloaded again.
         // overwrite skips this check.
         if (!overwrite && currentCache.isCached(uri))
         {
            String toPath = currentCache.getPath(uri);
            
            if ((new java.io.File(toPath)).exists())
            {            
               currentCache.setStatus(uri, CacheItem.Status.READY);
               
               broadcastAlreadyInCache(uri, toPath);
               
               return true;
            }
         }

         if (StorageAccess.isAvailable())
         {
            // The notification is shown and the counter raised before the downloader starts, so
            // its replies find the count in place.
            showForegroundNotification(getNotificationBuilder()
               .setContentText("")
               .build());
            
            currentCache.setStatus(uri, CacheItem.Status.QUEUED);
            
            (new java.io.File(this.currentCache.getDirectory())).mkdirs();
            // The path is generated after the cache directory is created and stored on the item,
            // so getCachedPath returns it during and after the download.
            String toPath = currentCache.generatePath(uri);
            currentCache.setPath(uri, toPath);
            
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI", uri);
            intent.putExtra("com.drametra.laguAremaFC.offline.extra.TO_PATH", currentCache.getPath(uri));
            intent.putExtra("com.drametra.laguAremaFC.offline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.drametra.laguAremaFC.offline.extra.AUTOPLAY", autoplay);
            // Lets the receiver tell whether a reply belongs to the cache still selected.
            intent.putExtra("com.drametra.laguAremaFC.offline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            intent.putExtra("com.drametra.laguAremaFC.offline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
               intent.putExtra("com.drametra.laguAremaFC.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader gets OVERWRITE false whatever overwrite is; here overwrite only
            // decides whether the cached check above is skipped.
            intent.putExtra("com.drametra.laguAremaFC.offline.extra.OVERWRITE", false);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.drametra.laguAremaFC.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            
            startService(intent);
            
            // Recorded as pending so repeat requests return early; a DOWNLOADING reply adds it
            // again with no effect.
            addPendingDownload(uri);
            
            return true;
         }
      }
      
      return false;
   }

   @Override
   public final String getCacheDirectory()
   {
      // This and the accessors below fall back to an empty value when there is no current map, as
      // after onDestroy.
      return currentCache != null ? currentCache.getDirectory() : "";
   }

   @Override
   public final CacheItem getCacheItem(String key)
   {
      // Returns CacheItem.empty() instead of null when there is no map.
      return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
   }

   @Override
   public final boolean hasItem(String key)
   {
      return currentCache != null ? currentCache.hasItem(key) : false;
   }

   @Override
   public final boolean isCached(String key)
   {
      return currentCache != null ? currentCache.isCached(key) : false;
   }

   @Override
   public final String getCachedPath(String key)
   {
      return currentCache != null ? currentCache.getPath(key) : "";
   }

   @Override
   public final String getTempPath(String key)
   {
      return currentCache != null ? currentCache.getTempPath(key) : "";
   }

   @Override
   public final void setItemState(String key, CacheItem.Status status)
   {
      if (currentCache != null)
         currentCache.setStatus(key, status);
   }

   @Override
   public final void setItemFlag(String key, boolean flag)
   {
      if (currentCache != null)
         currentCache.setCached(key, flag);
   }

   @Override
   public final void setItemProgress(String key, int progress)
   {
      if (currentCache != null)
         currentCache.setProgress(key, progress);
   }
   
   @Override
   public final void setItemStateAt(String key, int indexInList, CacheItem.Status status)
   {
      if (currentCache != null)
         currentCache.setStatusAt(key, indexInList, status);
   }
   
   /**
    * cacheName must not be null. The same name does nothing. With no current name yet, the current
    * map is kept under the new name, holding items gathered before any cache was chosen. Otherwise
    * the old map is registered and saved under the old name, then the new one is switched in
    * without merging. Example: from "a" to "b", "a" is saved, then "b" is taken from the registry
    * or a new map is made and loaded.
    */
   public final void selectCache(String cacheName)
   {
      if (cacheName.length() > 0)
      {
         if (currentCache != null)
         {
            if (cacheName.equals(currentCacheName))
               return;
            
            if (currentCacheName == null || currentCacheName.length() <= 0)
            {
               switchCache(cacheName, true);
               return;
            }
               
            AudioCacheService.putCacheMap(currentCacheName, currentCache);
            saveCache(currentCacheName);
         }

         switchCache(cacheName, false);
      }
   }
   
   /**
    * cacheName must not be null. The loader is not started for the current name or for a name
    * recorded as not found; its reply is handled by the merge path in AudioCacheLoaderReceiver.
    */
   public final void mergeAndDelete(String cacheName)
   {
      if (cacheName.length() > 0)
      {
         boolean knownNotFound = false;
         
         if (cacheName.length() > 0)
         {
            final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null)
               knownNotFound = prefs.getBoolean("notfound_" + cacheName, false);
         }
         
         if (!knownNotFound && !cacheName.equals(currentCacheName))
         {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, cacheName);
            loaderIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
         }
      }
   }
   
   /**
    * Plain download with no overwrite and no autoplay.
    */
   public final boolean startDownload(String uri)
   {
      return downloadFile(uri, false, false, null);
   }
   
   /**
    * Only a QUEUED or DOWNLOADING item is cancelled; the counter and status change when the
    * downloader replies CANCELLED.
    */
   public final void cancelDownload(String uri)
   {
      if (currentCache != null && uri != null && uri.length() > 0)
      {
         CacheItem.Status status = currentCache.getStatus(uri);
         if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
         {
            Intent cancelIntent = new Intent("com.drametra.laguAremaFC.offline.FileDownloader.action.CANCEL", null,
                  getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.drametra.laguAremaFC.offline.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.drametra.laguAremaFC.offline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            
            startService(cancelIntent);
         }
      }
   }
   
   /**
    * Returns true once the item is cached and storage is available, even though a background
    * delete may fail later and report it by broadcast.
    */
   public final boolean deleteCachedFile(final String uri)
   {
      if (currentCache != null && uri != null && uri.length() > 0 &&
            StorageAccess.isAvailable() && currentCache.isCached(uri))
      {
         final String path = currentCache.getPath(uri);
         if (path != null && path.length() > 0)
         {
            // A file already missing just clears the cached flag and resets the status, with no
            // DELETED broadcast.
            if ((new java.io.File(path)).exists())
            {
               new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                  {
                     @Override
                     public void onDeleted(boolean success)
                     {
                        if (success)
                        {
                           // Runs after the background delete, so currentCache may have changed
                           // since the call.
                           currentCache.setCached(uri, false);
                           currentCache.setStatus(uri, CacheItem.Status.READY);
                           
                           broadcastDeleted(uri, path);
                        }
                        else
                        {
                           broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                     }
                  }).execute(path);
            }
            else
            {
               currentCache.setCached(uri, false);
               currentCache.setStatus(uri, CacheItem.Status.READY);
            }
         }
         
         return true;
      }
      
      return false;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      // Binding hands the client this instance through LocalBinder.
      return new LocalBinder<AudioCacheService>(this);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // Set before anything else so the receivers and broadcast methods below can use it.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
      
      notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      
      // Notification channels exist from Android O; this one is low importance, hidden on the lock
      // screen and silent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
         NotificationChannel channel = new NotificationChannel("audio_cache",
            getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         
         notificationManager.createNotificationChannel(channel);
      }
      
      // Reuses the map made by the constructor unless it is missing or the shared EMPTY map.
      if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
         currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
      currentCache.statusListener = statusChangeListener;

      // Each receiver is created and registered once; the null checks keep a second onCreate from
      // registering it twice.
      if (downloaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.drametra.laguAremaFC.offline.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
      
      if (saverReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.drametra.laguAremaFC.offline.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.drametra.laguAremaFC.offline.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.drametra.laguAremaFC.offline.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
         {
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save or load in flight.
            savingFileName = "";
         }
      }
      
      if (loaderReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null)
         {
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
         }
      }

      if (updaterReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.drametra.laguAremaFC.offline.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.drametra.laguAremaFC.offline.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.drametra.laguAremaFC.offline.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null)
            broadcastManager.registerReceiver(updaterReceiver, filter);
      }
   }

   @Override
   public void onDestroy()
   {
      // Receivers are removed first, so no more replies change state while the service shuts down.
      if (downloaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      
      if (saverReceiver != null)
      {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFileName = "";
      }
      
      if (loaderReceiver != null)
      {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFileName = "";
      }
      
      if (updaterReceiver != null)
      {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }
      
      // Saves the map if it changed; with the saver receiver already removed, its reply is not
      // handled here.
      saveCurrentCache();

      if (currentCache != null)
      {
         // Listeners are detached so the map, which stays in the static registry, no longer calls
         // into this service.
         currentCache.statusListener = null;
         currentCache.deleteListener = null;
      }
      
      currentCache = null;
      
      super.onDestroy();
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      // Returning true asks the system to call onRebind when clients bind again.
      return true;
   }

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // The intent and its action must not be null, since equals is called on the action.
      final String action = intent.getAction();
      
      if (action.equals(ACTION_START))
      {
      }
      else if (action.equals(ACTION_SAVE_CACHE))
      {
         String cacheName = intent.getStringExtra(EXTRA_FILENAME);
         // With no name in the intent, the current cache name is used.
         if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
            cacheName = currentCacheName;

         // Example: with ONLY_IF_CHANGED true and no activity since the last save, nothing is
         // written; with the flag false the save runs.
         if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingSave())
            saveCache(cacheName);
      }
      else if (action.equals(ACTION_LOAD_CACHE))
      {
         String cacheName = intent.getStringExtra(EXTRA_FILENAME);
         // With no name in the intent, the current cache name is loaded again.
         if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
            cacheName = currentCacheName;

         startLoader(cacheName);
      }
      else if (action.equals(ACTION_SET_ITEM))
      {
      }
      else if (action.equals(ACTION_DOWNLOAD))
      {
         // Same extras as the FileDownloader intent built in downloadFile.
         downloadFile(
            intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI"),
            intent.getBooleanExtra("com.drametra.laguAremaFC.offline.extra.OVERWRITE", false),
            intent.getBooleanExtra("com.drametra.laguAremaFC.offline.extra.AUTOPLAY", false),
            intent.getParcelableExtra("com.drametra.laguAremaFC.offline.extra.AUTOPLAY_INTENT"));
      }
      else if (action.equals(ACTION_DELETE))
      {
         // The URI is read from the same FROM_URI extra used for downloads.
         deleteCachedFile(intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.FROM_URI"));
      }

      // The system does not restart the service on its own after killing it.
      return Service.START_NOT_STICKY;
   }
   
   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   }
}
