package com.drametra.laguAremaFC.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so each start goes to the foreground at once; the notification goes
 * when the service stops.
 */
public class AudioCacheSaver extends IntentService
{
   private static final String BROADCAST_SAVED        = "com.drametra.laguAremaFC.offline.AudioCacheSaver.broadcast.SAVED";
   private static final String BROADCAST_CANCELLED    = "com.drametra.laguAremaFC.offline.AudioCacheSaver.broadcast.CANCELLED";
   private static final String BROADCAST_ERROR        = "com.drametra.laguAremaFC.offline.AudioCacheSaver.broadcast.ERROR";

   /**
    * Set when the service is destroyed; a save not yet begun is then cancelled.
    */
   private volatile boolean cancelled;

   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   /**
    * The notification of the cache's short foreground jobs, in the channel AudioCacheService
    * creates.
    */
   static Notification foregroundNotification(Context context)
   {
      return new NotificationCompat.Builder(context, "audio_cache")
         .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
         .setCategory(Notification.CATEGORY_SERVICE)
         .setSmallIcon(android.R.drawable.stat_sys_download_done)
         .setShowWhen(false)
         .build();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      startForeground(R.id.audio_download_notification, foregroundNotification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
         final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
         String result = BROADCAST_ERROR;

         if (cancelled)
         {
            result = BROADCAST_CANCELLED;
         }
         else if (cacheMap != null)
         {
            try
            {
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
         reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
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
