package com.drametra.laguAremaFC.offline;

import android.os.Environment;

public final class StorageAccess
{
   /**
    * External storage is available when it is mounted for reading and writing.
    */
   public static boolean isAvailable()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
}
