package com.drametra.laguAremaFC.offline;

/**
 * One entry of the audio cache: where its file is, whether the file is complete, and how far its
 * download has come.
 */
public class CacheItem
{
   public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

   public String path = "";
   public boolean cached;
   public Status status = Status.READY;
   public int progress;
   public int indexInList = -1;

   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
