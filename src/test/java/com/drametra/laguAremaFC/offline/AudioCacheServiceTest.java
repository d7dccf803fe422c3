/*
 * Drives AudioCacheService through its public surface: a test gets the instance from its
 * LocalBinder, sends commands by calling onStartCommand directly, and then waits for the local
 * broadcasts that the recorder collects. Each await pass first runs any service that has just been
 * started, then idles the main looper so that posted work and broadcasts get through, and then
 * checks its condition, giving up after ten seconds. The local server has four paths: an instant
 * song, a song held back until the later latch opens, an HTML page, and an endless slow stream
 * held until release opens. tearDown opens both latches before it destroys the services and stops
 * the server, so no handler stays blocked.
 */
package com.drametra.laguAremaFC.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs AudioCacheService as its host would: through intents and its binder, with every service the
 * code starts run as soon as it is started (a second start reaches the running instance), against
 * a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
   /**
    * Prefix of every action the service broadcasts; setUp registers it with each suffix the tests
    * wait for.
    */
   private static final String BROADCAST = "com.drametra.laguAremaFC.offline.AudioCache.broadcast.";
   private static final String FROM_URI = "com.drametra.laguAremaFC.offline.extra.FROM_URI";
   private static final String TO_PATH = "com.drametra.laguAremaFC.offline.extra.TO_PATH";

   /**
    * Body of every audio answer, 20000 bytes; setUp refills it with the same bytes each time
    * because the Random seed is fixed.
    */
   private static final byte[] SONG = new byte[20000];

   private Application app;
   private HttpServer server;
   private ExecutorService serverThreads;
   /**
    * Written on a server thread and read on the test thread, hence volatile.
    */
   private volatile String acceptHeader;
   /**
    * Holds /slow.mp3 sending until tearDown opens it.
    */
   private final CountDownLatch release = new CountDownLatch(1);
   /**
    * Holds the /later.mp3 answer until a test opens it, or for at most ten seconds.
    */
   private final CountDownLatch later = new CountDownLatch(1);

   /**
    * Filled when await idles the main looper; the await helpers search it and awaitStatus removes
    * what it has seen.
    */
   private final List<Intent> broadcasts = new ArrayList<Intent>();
   private BroadcastReceiver recorder;
   /**
    * Every controller still alive, so that tearDown can destroy it.
    */
   private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
   /**
    * One service instance per class name, created on its first start.
    */
   private final Map<String, Service> running = new HashMap<>();
   /**
    * Shared counter, so each start has a new id, counting up from 1.
    */
   private int startId;

   @Before
   public void setUp() throws IOException
   {
      new Random(4).nextBytes(SONG);
      app = RuntimeEnvironment.getApplication();
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

      // Port 0 lets the system pick a free port, and url() reads it back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // A cached pool, so handlers that block (later, slow) don't hold up other requests.
      serverThreads = Executors.newCachedThreadPool();
      server.setExecutor(serverThreads);
      server.createContext("/song.mp3", exchange -> {
         acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
         answer(exchange, "audio/mpeg", SONG);
      });
      server.createContext("/later.mp3", exchange -> {
         try
         {
            // An interrupt, as from shutdownNow, ends the wait early, and the song is still sent.
            later.await(10, TimeUnit.SECONDS);
         }
         catch (InterruptedException e)
         {
         }
         answer(exchange, "audio/mpeg", SONG);
      });
      // A non-audio answer, which the service must turn into an ERROR status.
      server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
      // Sends a kilobyte every 50 ms of a megabyte, until the client goes or the test ends.
      server.createContext("/slow.mp3", exchange -> {
         exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
         // 1 << 20 is 1048576 bytes; at 1024 bytes per 50 ms that would take about 51 s, well past
         // any await, so the download is surely still running when a test cancels it.
         exchange.sendResponseHeaders(200, 1 << 20);
         try (OutputStream body = exchange.getResponseBody())
         {
            // Once the client disconnects, a write throws IOException, which ends the handler and
            // closes the body.
            while (!release.await(50, TimeUnit.MILLISECONDS))
            {
               body.write(SONG, 0, 1024);
               body.flush();
            }
         }
         catch (InterruptedException e)
         {
         }
      });
      server.start();

      // Keeps every matching broadcast in the order it arrives.
      recorder = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            broadcasts.add(intent);
         }
      };
      IntentFilter filter = new IntentFilter();
      for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
            "STATUS_CHANGE", "ERROR", "SAVED", "LOADED" })
         filter.addAction(BROADCAST + action);
      // An intent matches only if each of its categories is in the filter, so this admits
      // broadcasts that carry the default category; ones that carry none match anyway.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Local broadcasts are posted to the main looper, so they reach recorder only when await
      // idles it.
      LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
   }

   @After
   public void tearDown()
   {
      // Opened first, so blocked handlers can finish before the services go and the server stops.
      release.countDown();
      later.countDown();
      for (ServiceController<? extends Service> controller : controllers)
         controller.destroy();
      LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
      server.stop(0);
      // Interrupts any handler thread that is still running.
      serverThreads.shutdownNow();
   }

   private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException
   {
      // Opening the request body in the try makes sure it is closed; the Content-Length is exact,
      // so the client knows where the body ends.
      try (InputStream request = exchange.getRequestBody())
      {
         exchange.getResponseHeaders().set("Content-Type", type);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
      }
      exchange.close();
   }

   private String url(String path)
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   /**
    * Creates the service and binds to it, as a client of the app does.
    */
   @SuppressWarnings("unchecked")
   private AudioCacheService newService()
   {
      // Only created; onBind is called directly, and its binder is cast to LocalBinder to reach
      // the instance.
      ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
      controllers.add(controller);
      return ((LocalBinder<AudioCacheService>)controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
   }

   /**
    * Destroys the one controller for this instance and drops it, so tearDown does not destroy it
    * again; the return right after the remove keeps the loop from going on over the changed list.
    */
   private void destroy(AudioCacheService service)
   {
      for (ServiceController<? extends Service> controller : controllers)
      {
         if (controller.get() == service)
         {
            controller.destroy();
            controllers.remove(controller);
            return;
         }
      }
   }

   /**
    * Reaches the given instance directly, bypassing the queue of started services, with flags 0
    * and the next start id.
    */
   private void command(AudioCacheService service, String action, String extra, String value)
   {
      Intent intent = new Intent(action);
      intent.putExtra(extra, value);
      service.onStartCommand(intent, 0, ++startId);
   }

   /**
    * The host's part: each service started so far is created once and handed its start.
    */
   private void runStartedServices() throws ClassNotFoundException
   {
      Intent intent;
      // Each call pops an intent that startService queued, so an intent is handled once.
      while ((intent = shadowOf(app).getNextStartedService()) != null)
      {
         String name = intent.getComponent().getClassName();
         Service service = running.get(name);
         if (service == null)
         {
            // A service is created with the intent of its first start; asSubclass throws if the
            // class is not a Service.
            ServiceController<? extends Service> controller =
                  Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            controllers.add(controller);
            service = controller.get();
            running.put(name, service);
         }
         service.onStartCommand(intent, 0, ++startId);
      }
   }

   private void await(BooleanSupplier condition) throws Exception
   {
      // Deadline of ten seconds, with 10 ms between passes.
      long end = System.currentTimeMillis() + 10000;
      while (true)
      {
         // Services started and broadcasts sent during the previous pass are handled before the
         // check.
         runStartedServices();
         shadowOf(Looper.getMainLooper()).idle();
         if (condition.getAsBoolean())
            return;
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   /**
    * Waits for the AudioCacheService broadcast whose extra has the value (any value for null).
    */
   private Intent await(String action, String extra, String value) throws Exception
   {
      // A one-element array lets the lambda hand its match out; each pass rescans the list and
      // keeps the first match only.
      final Intent[] found = new Intent[1];
      await(() -> {
         for (Intent intent : broadcasts)
            if (found[0] == null && (BROADCAST + action).equals(intent.getAction()) &&
                  (extra == null || value.equals(intent.getStringExtra(extra))))
               found[0] = intent;
         return found[0] != null;
      });
      return found[0];
   }

   private void awaitStatus(String key, CacheItem.Status status) throws Exception
   {
      Intent intent;
      do
      {
         // Each status change seen for the key is removed, so the next pass finds the following
         // one; earlier statuses are used up on the way to the wanted one.
         intent = await("STATUS_CHANGE", "com.drametra.laguAremaFC.offline.extra.FILE", key);
         broadcasts.remove(intent);
      }
      while (!status.name().equals(intent.getStringExtra("com.drametra.laguAremaFC.offline.extra.STATUS")));
   }

   @Test
   public void downloadIsCachedThenAlreadyInCacheUntilDeleted() throws Exception
   {
      AudioCacheService service = newService();
      String uri = url("/song.mp3");

      command(service, AudioCacheService.ACTION_DOWNLOAD, FROM_URI, uri);
      String path = await("DOWNLOADING", FROM_URI, uri).getStringExtra(TO_PATH);
      assertEquals(path, await("DOWNLOADED", FROM_URI, uri).getStringExtra(TO_PATH));
      // The first cache name chosen keeps the items collected so far; it has no file yet.
      service.selectCache("home");
      // Any ERROR broadcast matches; the checks below show the item is still cached after it.
      await("ERROR", null, null);
      assertTrue(service.isCached(uri));
      assertEquals(path, service.getCachedPath(uri));
      assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
      assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
      assertEquals("audio/*", acceptHeader);
      // The finished download took the service out of the foreground.
      assertTrue(shadowOf(service).isForegroundStopped());

      // No download is started again, and nothing stays in the foreground.
      command(service, AudioCacheService.ACTION_DOWNLOAD, FROM_URI, uri);
      // Nothing was queued by startService, so no second download was started.
      assertNull(shadowOf(app).peekNextStartedService());
      assertEquals(path, await("ALREADY_IN_CACHE", FROM_URI, uri).getStringExtra(TO_PATH));
      assertTrue(shadowOf(service).isForegroundStopped());

      command(service, AudioCacheService.ACTION_DELETE, FROM_URI, uri);
      assertEquals(path, await("DELETED", FROM_URI, uri).getStringExtra(TO_PATH));
      assertFalse(new File(path).exists());
      assertFalse(service.isCached(uri));
   }

   @Test
   public void htmlAnswerIsErrorAndCancelledDownloadLeavesNoFile() throws Exception
   {
      AudioCacheService service = newService();
      String page = url("/page");
      command(service, AudioCacheService.ACTION_DOWNLOAD, FROM_URI, page);
      awaitStatus(page, CacheItem.Status.ERROR);
      assertNotNull(await("ERROR", null, null));
      assertFalse(service.isCached(page));
      // getCachedPath gives a path even for an item that is not cached, and no file is there.
      assertFalse(new File(service.getCachedPath(page)).exists());

      String slow = url("/slow.mp3");
      // Here the download is started through the binder rather than by an intent.
      assertTrue(service.startDownload(slow));
      awaitStatus(slow, CacheItem.Status.DOWNLOADING);
      // Waits until the temp file has bytes, so the cancel hits a transfer in progress.
      await(() -> new File(service.getTempPath(slow)).length() > 0);
      service.cancelDownload(slow);
      awaitStatus(slow, CacheItem.Status.CANCELLED);
      // A cancel removes the partial download as well.
      assertFalse(new File(service.getTempPath(slow)).exists());
      assertFalse(new File(service.getCachedPath(slow)).exists());
      assertFalse(service.isCached(slow));
   }

   @Test
   public void savedCacheLoadsInNewServiceAndMissingFileIsError() throws Exception
   {
      AudioCacheService first = newService();
      String uri = url("/song.mp3");
      command(first, AudioCacheService.ACTION_DOWNLOAD, FROM_URI, uri);
      String path = await("DOWNLOADED", FROM_URI, uri).getStringExtra(TO_PATH);
      command(first, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved");
      await("SAVED", AudioCacheService.EXTRA_FILENAME, "saved");
      destroy(first);
      // A new process knows no cache maps.
      AudioCacheService.putCacheMap("saved", null);
      // Drops the first service's broadcasts so they can't satisfy the awaits below.
      broadcasts.clear();

      AudioCacheService second = newService();
      // A cache file that does not exist ends in an ERROR broadcast.
      command(second, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "missing");
      await("ERROR", null, null);

      command(second, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved");
      // Only a load of the current cache is adopted.
      second.selectCache("saved");
      await("LOADED", AudioCacheService.EXTRA_FILENAME, "saved");
      assertTrue(second.isCached(uri));
      assertEquals(path, second.getCachedPath(uri));
   }

   @Test
   public void mergeAndDeleteAddsSavedItemsAndDeletesTheirFile() throws Exception
   {
      AudioCacheService first = newService();
      // The item is only flagged, never downloaded; isCached reports it all the same.
      first.setItemFlag(url("/old.mp3"), true);
      command(first, AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "old");
      await("SAVED", AudioCacheService.EXTRA_FILENAME, "old");
      destroy(first);
      // The save wrote a file of that name in the app's private files.
      File file = app.getFileStreamPath("old");
      assertTrue(file.exists());

      AudioCacheService second = newService();
      second.setItemFlag(url("/new.mp3"), true);
      second.mergeAndDelete("old");
      await("LOADED", AudioCacheService.EXTRA_FILENAME, "old");
      assertTrue(second.isCached(url("/old.mp3")));
      assertTrue(second.isCached(url("/new.mp3")));
      // The file may go only after LOADED, so its deletion is awaited too.
      await(() -> !file.exists());
   }

   @Test
   public void downloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception
   {
      AudioCacheService service = newService();
      service.selectCache("first");
      String uri = url("/later.mp3");
      // /later.mp3 holds its answer until the later latch opens, so the download is still running
      // when the cache changes.
      command(service, AudioCacheService.ACTION_DOWNLOAD, FROM_URI, uri);
      // The download ends after the app has moved on to another cache and saved the first one.
      service.selectCache("second");
      await("SAVED", AudioCacheService.EXTRA_FILENAME, "first");
      // Lets the held download finish only once the first cache is saved.
      later.countDown();

      String path = await("DOWNLOADED", FROM_URI, uri).getStringExtra(TO_PATH);
      // The item is not in the current cache, which is now "second".
      assertFalse(service.hasItem(uri));
      assertTrue(shadowOf(service).isForegroundStopped());

      // A fresh map read from the saved file shows what the finished download recorded there.
      AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      saved.read(app, "first");
      assertTrue(saved.isCached(uri));
      assertEquals(path, saved.getPath(uri));
   }
}
