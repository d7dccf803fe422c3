package com.drametra.laguAremaFC.offline;

// SKELETON: the cache helper fills this in.
public class FileDeleteTask
{
   public interface DeleteCallback
   {
      void onDeleted(boolean success);
   }

   public FileDeleteTask(DeleteCallback callback)
   {
   }

   public void execute(String path)
   {
   }
}
