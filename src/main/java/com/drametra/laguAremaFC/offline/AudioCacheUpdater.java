package com.drametra.laguAremaFC.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as cached at PATH in the cache stored under AUDIO_CACHE_FILENAME: the
 * map registered under that name, or else the one in the app's private file of that name (empty
 * if there is none). The map is then saved to that file, and SAVED goes out with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT echoed, or ERROR or CANCELLED with KEY. It is started with
 * startForegroundService, so each start goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
   private static final String ACTION_SET_DOWNLOADED  = "com.drametra.laguAremaFC.offline.AudioCacheUpdater.action.SET_DOWNLOADED";

   private static final String BROADCAST_SAVED        = "com.drametra.laguAremaFC.offline.AudioCacheUpdater.broadcast.SAVED";
   private static final String BROADCAST_CANCELLED    = "com.drametra.laguAremaFC.offline.AudioCacheUpdater.broadcast.CANCELLED";
   private static final String BROADCAST_ERROR        = "com.drametra.laguAremaFC.offline.AudioCacheUpdater.broadcast.ERROR";

   private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.drametra.laguAremaFC.offline.extra.AUDIO_CACHE_FILENAME";
   private static final String EXTRA_AUTOPLAY         = "com.drametra.laguAremaFC.offline.extra.AUTOPLAY";
   private static final String EXTRA_AUTOPLAY_INTENT  = "com.drametra.laguAremaFC.offline.extra.AUTOPLAY_INTENT";

   /**
    * Set when the service is destroyed; an update not yet begun is then cancelled.
    */
   private volatile boolean cancelled;

   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction()))
      {
         final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
         final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
         final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
         String result = BROADCAST_ERROR;

         if (cancelled)
         {
            result = BROADCAST_CANCELLED;
         }
         else
         {
            try
            {
               AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
               if (cacheMap == null)
               {
                  cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                  try
                  {
                     cacheMap.read(this, filename);
                  }
                  catch (FileNotFoundException e)
                  {
                     // A cache that was never saved starts empty.
                  }
               }

               cacheMap.setCached(key, true);
               cacheMap.setPath(key, path);

               cacheMap.write(this, filename);
               result = BROADCAST_SAVED;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }

         Intent reply = new Intent(result);
         reply.addCategory(Intent.CATEGORY_DEFAULT);
         reply.putExtra(AudioCacheService.EXTRA_KEY, key);
         if (BROADCAST_SAVED.equals(result))
         {
            reply.putExtra(AudioCacheService.EXTRA_PATH, path);
            reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            reply.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
         }
         LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
      }
   }

   @Override
   public void onDestroy()
   {
      cancelled = true;
      super.onDestroy();
   }
}
