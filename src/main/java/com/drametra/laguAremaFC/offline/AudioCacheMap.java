package com.drametra.laguAremaFC.offline;

// SKELETON: the cache helper fills in the bodies; signatures are the contract.
public class AudioCacheMap
{
   public interface DeleteListener
   {
      void onFileDeleted(String key, String path, boolean success);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   public StatusListener statusListener;
   public DeleteListener deleteListener;

   public AudioCacheMap(int size, DeleteListener deleteListener)
   {
      this.deleteListener = deleteListener;
   }

   public boolean hasItem(String key) { return false; }
   public CacheItem getItem(String key) { return CacheItem.empty(); }
   public boolean isCached(String key) { return false; }
   public void setCached(String key, boolean cached) { }
   public String getPath(String key) { return ""; }
   public void setPath(String key, String path) { }
   public String getTempPath(String key) { return ""; }
   public CacheItem.Status getStatus(String key) { return CacheItem.Status.READY; }
   public void setStatus(String key, CacheItem.Status status) { }
   public void setProgress(String key, int progress) { }
   public void setStatusAt(String key, int indexInList, CacheItem.Status status) { }
   public String getDirectory() { return ""; }
   public String generatePath(String uri) { return ""; }
   public void mergeFrom(AudioCacheMap other) { }
}
