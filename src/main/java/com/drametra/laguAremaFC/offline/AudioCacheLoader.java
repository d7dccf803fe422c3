package com.drametra.laguAremaFC.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCacheMap), then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
   private static final String BROADCAST_LOADED         = "com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.LOADED";
   private static final String BROADCAST_FILE_NOT_FOUND = "com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
   private static final String BROADCAST_CANCELLED      = "com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.CANCELLED";
   private static final String BROADCAST_ERROR          = "com.drametra.laguAremaFC.offline.AudioCacheLoader.broadcast.ERROR";

   /**
    * Set when the service is destroyed. A map read after that is not registered.
    */
   private volatile boolean cancelled;

   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
         final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
         String result = BROADCAST_ERROR;

         try
         {
            cacheMap.read(this, filename);

            // Checked after reading, as the service can be destroyed while the file is read.
            if (cancelled)
            {
               result = BROADCAST_CANCELLED;
            }
            else
            {
               AudioCacheService.putCacheMap(filename, cacheMap);
               result = BROADCAST_LOADED;
            }
         }
         catch (FileNotFoundException e)
         {
            result = BROADCAST_FILE_NOT_FOUND;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }

         Intent reply = new Intent(result);
         reply.addCategory(Intent.CATEGORY_DEFAULT);
         reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
         reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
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
