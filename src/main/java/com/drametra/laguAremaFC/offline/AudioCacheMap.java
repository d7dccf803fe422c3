package com.drametra.laguAremaFC.offline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by URI key, least recently used first. The map holds at most the size it was
 * made with: a new key beyond that drops the least recently used item, and the file of a dropped
 * cached item is deleted and reported to deleteListener. The saver, loader and updater use the map
 * on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap
{
   public interface DeleteListener
   {
      void onFileDeleted(String key, String path, boolean success);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   /**
    * A download is written to its path plus this suffix and renamed to the path when complete.
    */
   static final String TEMP_SUFFIX = ".tmp";

   public volatile StatusListener statusListener;
   public volatile DeleteListener deleteListener;

   private final int maxSize;
   private final LinkedHashMap<String, CacheItem> items;

   public AudioCacheMap(int size, DeleteListener deleteListener)
   {
      this.maxSize = size;
      this.deleteListener = deleteListener;
      this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
         {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
               if (size() <= maxSize)
                  return false;

               onDropped(eldest.getKey(), eldest.getValue());
               return true;
            }
         };
   }

   private void onDropped(final String key, CacheItem item)
   {
      final String path = item.path;
      if (item.cached && path != null && path.length() > 0)
      {
         new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
               @Override
               public void onDeleted(boolean success)
               {
                  DeleteListener listener = deleteListener;
                  if (listener != null)
                     listener.onFileDeleted(key, path, success);
               }
            }).execute(path);
      }
   }

   /**
    * Returns the item for the key, adding a new one if there is none.
    */
   private CacheItem item(String key)
   {
      CacheItem item = items.get(key);
      if (item == null)
      {
         item = new CacheItem();
         items.put(key, item);
      }
      return item;
   }

   public synchronized boolean hasItem(String key)
   {
      return items.containsKey(key);
   }

   public synchronized CacheItem getItem(String key)
   {
      CacheItem item = items.get(key);
      return item != null ? item : CacheItem.empty();
   }

   public synchronized boolean isCached(String key)
   {
      CacheItem item = items.get(key);
      return item != null && item.cached;
   }

   public synchronized void setCached(String key, boolean cached)
   {
      item(key).cached = cached;
   }

   public synchronized String getPath(String key)
   {
      CacheItem item = items.get(key);
      return item != null ? item.path : "";
   }

   public synchronized void setPath(String key, String path)
   {
      item(key).path = path;
   }

   public synchronized String getTempPath(String key)
   {
      String path = getPath(key);
      return path != null && path.length() > 0 ? path + TEMP_SUFFIX : "";
   }

   public synchronized CacheItem.Status getStatus(String key)
   {
      CacheItem item = items.get(key);
      return item != null ? item.status : CacheItem.Status.READY;
   }

   /**
    * Only a real change is passed to statusListener, outside the lock.
    */
   public void setStatus(String key, CacheItem.Status status)
   {
      synchronized (this)
      {
         CacheItem item = item(key);
         if (item.status == status)
            return;
         item.status = status;
      }

      StatusListener listener = statusListener;
      if (listener != null)
         listener.onStatusChanged(key, status);
   }

   public synchronized void setProgress(String key, int progress)
   {
      item(key).progress = progress;
   }

   /**
    * Records where the item stands in the caller's list, then sets its status.
    */
   public void setStatusAt(String key, int indexInList, CacheItem.Status status)
   {
      synchronized (this)
      {
         item(key).indexInList = indexInList;
      }
      setStatus(key, status);
   }

   /**
    * The app's cache folder on external storage.
    */
   public String getDirectory()
   {
      return Environment.getExternalStorageDirectory().getAbsolutePath() +
         "/Android/data/com.drametra.laguAremaFC.offline/cache";
   }

   /**
    * The same URI always gives the same file, and different URIs give different files.
    */
   public String generatePath(String uri)
   {
      return getDirectory() + "/" + UUID.nameUUIDFromBytes(uri.getBytes()).toString();
   }

   /**
    * The other map's items are added, replacing items of this map under the same keys.
    */
   public void mergeFrom(AudioCacheMap other)
   {
      Map<String, CacheItem> otherItems;
      synchronized (other)
      {
         otherItems = new LinkedHashMap<String, CacheItem>(other.items);
      }

      synchronized (this)
      {
         items.putAll(otherItems);
      }
   }

   /**
    * Writes each item's key, path and cached flag, least recently used first, to the app's private
    * file of that name. Status and progress belong to a running session and are not written.
    */
   synchronized void write(Context context, String filename) throws IOException
   {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
      try
      {
         out.writeInt(items.size());
         for (Map.Entry<String, CacheItem> entry : items.entrySet())
         {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().cached);
         }
      }
      finally
      {
         out.close();
      }
   }

   /**
    * Adds the items that write wrote to the app's private file of that name; a missing file throws
    * FileNotFoundException.
    */
   synchronized void read(Context context, String filename) throws IOException
   {
      DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
      try
      {
         for (int count = in.readInt(); count > 0; count--)
         {
            CacheItem item = item(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
         }
      }
      finally
      {
         in.close();
      }
   }
}
