package com.drametra.laguAremaFC.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   public interface DeleteCallback
   {
      void onDeleted(boolean success);
   }

   private final DeleteCallback callback;

   public FileDeleteTask(DeleteCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      return (new File(paths[0])).delete();
   }

   @Override
   protected void onPostExecute(Boolean success)
   {
      callback.onDeleted(success);
   }
}
