package com.drametra.laguAremaFC.offline;

// SKELETON: the cache helper fills this in.
public final class StorageAccess
{
   public static boolean isAvailable()
   {
      return false;
   }
}
