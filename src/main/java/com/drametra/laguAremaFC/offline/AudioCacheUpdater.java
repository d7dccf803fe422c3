package com.drametra.laguAremaFC.offline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the cache helper fills this in.
public class AudioCacheUpdater extends IntentService
{
   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
   }
}
