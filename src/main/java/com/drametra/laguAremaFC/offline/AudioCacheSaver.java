package com.drametra.laguAremaFC.offline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the cache helper fills this in.
public class AudioCacheSaver extends IntentService
{
   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
   }
}
