/*
 * Declares an audio cache keyed by string: starting a download of a URI with optional autoplay,
 * asking whether a key is held or cached and where its files are, and setting an item's status,
 * flag or progress.
 */
package com.drametra.laguAremaFC.offline;

import android.app.PendingIntent;

public interface AudioCacheInterface
{
   boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
   String getCacheDirectory();
   CacheItem getCacheItem(String key);
   boolean hasItem(String key);
   boolean isCached(String key);
   String getCachedPath(String key);
   String getTempPath(String key);
   void setItemState(String key, CacheItem.Status status);
   void setItemFlag(String key, boolean flag);
   void setItemProgress(String key, int progress);
   void setItemStateAt(String key, int indexInList, CacheItem.Status status);
}
