/*
 * Runs HTTP downloads that are queued as intents and can be cancelled, and reports each one by
 * local broadcast. onStartCommand runs on the main thread: it records CANCEL times in cancelTimes
 * and can disconnect the running connection. onHandleIntent runs on the single worker thread and
 * checks those times before, during and after the transfer. downloadUri, downloadTimestamp and
 * connection are the state both threads share to find the running download. A request that starts
 * gets DOWNLOADING and any number of PROGRESS broadcasts, then CANCELLED, ERROR or DOWNLOADED.
 */
package com.drametra.laguAremaFC.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time on the IntentService worker
 * thread. The body goes to TO_PATH plus AudioCacheMap.TEMP_SUFFIX and is renamed to TO_PATH only
 * when complete, so no half-written file is left at TO_PATH. CANCEL is acted on in onStartCommand:
 * it cancels every download of its FROM_URI requested up to its TIMESTAMP, queued or running, and
 * cuts the running one off at once. Every broadcast echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService
{
   private static final String ACTION_CANCEL          = "com.drametra.laguAremaFC.offline.FileDownloader.action.CANCEL";

   /**
    * Every result broadcast carries CATEGORY_DEFAULT, so a receiver's filter must name that
    * category to match.
    */
   private static final String BROADCAST_DOWNLOADING  = "com.drametra.laguAremaFC.offline.FileDownloader.broadcast.DOWNLOADING";
   private static final String BROADCAST_PROGRESS     = "com.drametra.laguAremaFC.offline.FileDownloader.broadcast.PROGRESS";
   private static final String BROADCAST_DOWNLOADED   = "com.drametra.laguAremaFC.offline.FileDownloader.broadcast.DOWNLOADED";
   private static final String BROADCAST_CANCELLED    = "com.drametra.laguAremaFC.offline.FileDownloader.broadcast.CANCELLED";
   private static final String BROADCAST_ERROR        = "com.drametra.laguAremaFC.offline.FileDownloader.broadcast.ERROR";

   private static final String EXTRA_FROM_URI         = "com.drametra.laguAremaFC.offline.extra.FROM_URI";
   private static final String EXTRA_TO_PATH          = "com.drametra.laguAremaFC.offline.extra.TO_PATH";
   /**
    * When present, this value is sent as the request's Accept header.
    */
   private static final String EXTRA_ACCEPT_HEADER    = "com.drametra.laguAremaFC.offline.extra.ACCEPT_HEADER";
   /**
    * The list must hold lowercase types without parameters, because only the response's type is
    * lowercased and stripped before the comparison.
    */
   private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.drametra.laguAremaFC.offline.extra.UNACCEPTABLE_MIME_TYPES";
   private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.drametra.laguAremaFC.offline.extra.AUDIO_CACHE_FILENAME";
   private static final String EXTRA_AUTOPLAY         = "com.drametra.laguAremaFC.offline.extra.AUTOPLAY";
   private static final String EXTRA_AUTOPLAY_INTENT  = "com.drametra.laguAremaFC.offline.extra.AUTOPLAY_INTENT";
   /**
    * A download sent without this extra reads as 0, so any CANCEL for its URI counts as later and
    * cancels it.
    */
   private static final String EXTRA_TIMESTAMP        = "com.drametra.laguAremaFC.offline.extra.TIMESTAMP";
   private static final String EXTRA_PROGRESS_BYTES   = "com.drametra.laguAremaFC.offline.extra.PROGRESS_BYTES";
   /**
    * This extra is absent when the server sends no usable length.
    */
   private static final String EXTRA_TOTAL_BYTES      = "com.drametra.laguAremaFC.offline.extra.TOTAL_BYTES";
   /**
    * The text is the HTTP status code and message, the rejected Content-Type, the target path of a
    * failed rename, or the IOException's text.
    */
   private static final String EXTRA_ERROR_MESSAGE    = "com.drametra.laguAremaFC.offline.extra.ERROR_MESSAGE";

   /**
    * PROGRESS goes out at most this often, as each one becomes a notification update.
    */
   private static final long PROGRESS_INTERVAL_MILLIS = 500;

   /**
    * The TIMESTAMP of the last CANCEL for each FROM_URI.
    */
   private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

   /**
    * The running download, written by the worker thread and read by onStartCommand.
    */
   private volatile String downloadUri;
   private volatile long downloadTimestamp;
   /**
    * This is non-null only while a transfer is open, so a CANCEL that comes before or after the
    * transfer finds nothing to disconnect.
    */
   private volatile HttpURLConnection connection;

   public FileDownloader()
   {
      super("FileDownloader");
   }

   /**
    * A download is cancelled when its URI's last CANCEL is stamped at or after the download's own
    * stamp. Example: a download stamped 1000 and a CANCEL stamped 1500 give true, while a later
    * request stamped 2000 for the same URI still runs.
    */
   private boolean isCancelled(String fromUri, long timestamp)
   {
      // ConcurrentHashMap.get throws on a null key, so a null URI is never treated as cancelled.
      Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
      return cancelTime != null && timestamp <= cancelTime;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This check runs before the intent is queued, so a CANCEL takes effect even while the
      // worker is busy with an earlier download.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
         if (fromUri != null)
         {
            // Without a TIMESTAMP extra, the CANCEL is stamped with the time it arrives here.
            cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));

            // Closing the connection ends a read that is waiting for data. It is closed off the
            // main thread, as closing may touch the network.
            final HttpURLConnection running = connection;
            // The connection is copied into running first so that the worker cannot null it
            // between this check and the disconnect. It is cut only if it is for the same URI and
            // was requested no later than this CANCEL.
            if (running != null && fromUri.equals(downloadUri) && isCancelled(fromUri, downloadTimestamp))
            {
               new Thread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        running.disconnect();
                     }
                  }).start();
            }
         }
      }

      // The CANCEL intent is queued too, so the service stops once the queue is done.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // cancelling is handled in onStartCommand
      if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
         return;

      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
      final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

      // A request cancelled while it was still queued never opens a connection and gets only
      // CANCELLED.
      if (isCancelled(fromUri, timestamp))
      {
         send(resultIntent(BROADCAST_CANCELLED, intent));
         return;
      }

      // The URI and stamp are published before the connection opens. A CANCEL in that gap cannot
      // disconnect anything, but the read loop still sees it.
      downloadUri = fromUri;
      downloadTimestamp = timestamp;
      send(resultIntent(BROADCAST_DOWNLOADING, intent));

      // The temp file gets the same name AudioCacheMap.getTempPath gives for a key whose path is
      // toPath.
      final File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
      String errorMessage = null;
      try
      {
         // A malformed FROM_URI throws MalformedURLException, which is an IOException, and so ends
         // as ERROR.
         connection = (HttpURLConnection)(new URL(fromUri)).openConnection();
         String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
         if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);

         // This call sends the request and waits for the headers. A disconnect from a CANCEL here
         // shows up as an IOException.
         int responseCode = connection.getResponseCode();
         String contentType = connection.getContentType();
         ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

         // Any status other than 200 is an error. Example: a 404 ends as ERROR with the message
         // "404 Not Found".
         if (responseCode != HttpURLConnection.HTTP_OK)
         {
            errorMessage = responseCode + " " + connection.getResponseMessage();
         }
         else if (contentType != null && unacceptableMimeTypes != null &&
               unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
         {
            // Example: a Content-Type of "text/html; charset=UTF-8" is compared as "text/html",
            // but the whole header becomes the message.
            errorMessage = contentType;
         }
         else
         {
            // getContentLength returns -1 when the length is unknown or too large for an int.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Because this starts at 0, the first chunk always sends a PROGRESS.
            long progressTime = 0;
            InputStream in = connection.getInputStream();
            // Any earlier temp file at the same path is overwritten.
            OutputStream out = new FileOutputStream(tempFile);
            try
            {
               byte[] buffer = new byte[8192];
               int count;
               // The cancel check comes before each read, so a CANCEL stops the loop after the
               // current chunk even when the connection was not cut. read returns -1 at the end of
               // the stream.
               while (!isCancelled(fromUri, timestamp) && (count = in.read(buffer)) >= 0)
               {
                  out.write(buffer, 0, count);
                  progressBytes += count;

                  long now = System.currentTimeMillis();
                  // Example: chunks at 0, 200 and 600 ms after the first one send PROGRESS at 0
                  // and 600 ms, but not at 200.
                  if (now - progressTime >= PROGRESS_INTERVAL_MILLIS)
                  {
                     progressTime = now;
                     Intent progress = resultIntent(BROADCAST_PROGRESS, intent);
                     progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                     // An unknown length is left out, and the receiver reads it as 0.
                     if (totalBytes >= 0)
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                     send(progress);
                  }
               }
            }
            finally
            {
               out.close();
               in.close();
            }

            // The file is renamed only if the download was not cancelled. renameTo returns false
            // on failure, and the target path then becomes the error text.
            if (!isCancelled(fromUri, timestamp) && !tempFile.renameTo(new File(toPath)))
               errorMessage = toPath;
         }
      }
      catch (IOException e)
      {
         // This also catches the exception that a CANCEL's disconnect causes, but the cancel check
         // below takes precedence over it.
         errorMessage = e.toString();
      }
      finally
      {
         if (connection != null)
            connection.disconnect();
         // Clearing these keeps a later CANCEL from matching a download that has already finished.
         connection = null;
         downloadUri = null;
      }

      // Cancellation is checked before the error, so a download cut off by CANCEL reports
      // CANCELLED and not the IOException it caused.
      if (isCancelled(fromUri, timestamp))
      {
         // This removes a partly written temp file; if there is none, delete just returns false.
         tempFile.delete();
         send(resultIntent(BROADCAST_CANCELLED, intent));
      }
      else if (errorMessage != null)
      {
         tempFile.delete();
         Intent error = resultIntent(BROADCAST_ERROR, intent);
         error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
         send(error);
      }
      else
      {
         // Only on this path does TO_PATH hold the complete body.
         send(resultIntent(BROADCAST_DOWNLOADED, intent));
      }
   }

   /**
    * Copies the request's extras into a result broadcast. TIMESTAMP, ACCEPT_HEADER and the MIME
    * list are not copied.
    */
   private static Intent resultIntent(String action, Intent request)
   {
      Intent intent = new Intent(action);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
      intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
      intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
      intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
      // The cast selects the Parcelable overload of putExtra for the generic result of
      // getParcelableExtra. A missing extra is put as null.
      intent.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable)request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
      return intent;
   }

   private void send(Intent intent)
   {
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
