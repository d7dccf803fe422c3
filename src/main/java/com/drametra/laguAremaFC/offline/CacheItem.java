package com.drametra.laguAremaFC.offline;

// SKELETON: the cache helper fills this in.
public class CacheItem
{
   public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
