/*
 * Gets told when the item under a key changes to a new status.
 */
package com.drametra.laguAremaFC.offline;

public interface StatusListener
{
   void onStatusChanged(String key, CacheItem.Status status);
}
