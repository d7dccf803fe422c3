/*
 * Runs the same three scenarios against several Service classes named
 * Audioplayer_<stamp>_PlaylistManager, one for each stamp from copies(). Each class has action and
 * broadcast names under its own per-stamp prefix, while all extras share the EXTRA prefix. setUp
 * registers a local receiver for the five broadcast names under that prefix, creates the service,
 * and writes base.dat so LOAD has something to read. run() starts its intents one after another on
 * the same controller, then idles the main looper until the expected number of broadcasts arrive.
 */
package com.drametra.laguAremaFC.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The older copies of PlaylistManager, each run through its own intents as the host runs them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerCopiesTest {
    /**
     * Extra keys use this one prefix for every stamp. Only actions, broadcasts and the preferences
     * name carry the stamp.
     */
    private static final String EXTRA = "com.drametra.laguAremaFC.offline.PlaylistManager.extra.";

    /**
     * One run per stamp. The name shows the stamp, so a failure names the class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> copies() {
        return Arrays.asList(new Object[][] { { "1580281737_6a3a2be8a0" }, { "1580282087_ff245c3a12" },
                { "1580282502_b8407cb3d7" }, { "1580283028_b8bdb5fdf2" }, { "1580283187_743df4d885" } });
    }

    private final String prefix;
    private final Class<? extends Service> type;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Collects broadcasts in arrival order. run() clears the list before each batch.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<? extends Service> service;
    /**
     * Grows with each start, so every startCommand in a test gets a distinct start id.
     */
    private int startId;

    public PlaylistManagerCopiesTest(String stamp) throws ClassNotFoundException {
        // The prefix ends with a dot. The shared-preferences name checked in
        // loadOfAFileInAnotherFormatIsAnError is this prefix without that dot.
        prefix = "com.drametra.laguAremaFC.offline.Audioplayer_" + stamp + ".PlaylistManager.";
        // Class.forName throws if a stamp has no matching class, and asSubclass throws if the
        // class is not a Service.
        type = Class.forName("com.drametra.laguAremaFC.offline.Audioplayer_" + stamp + "_PlaylistManager").asSubclass(Service.class);
    }

    @Before
    public void setUp() throws Exception {
        // AudioService.playlist is static, so it is cleared to see what EXPAND hands over.
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // With the default category in the filter, broadcasts that carry CATEGORY_DEFAULT still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() is run here. Each intent is delivered later through startCommand.
        service = Robolectric.buildService(type).create();
        // Stores a playlist that has only an id and a name. The first test loads it before EXPAND
        // adds tracks.
        new Playlist.PlaylistStore(new Playlist("songs", "Songs")).save(app, "base.dat");
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** Starts the intents in order and waits for count broadcasts. */
    private List<Intent> run(int count, Intent... intents) throws InterruptedException {
        received.clear();
        for (Intent intent : intents) {
            // All intents are started before any waiting, so the broadcasts show the order in
            // which the service answered.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Waits at most 10 s. The count is not asserted here, so a caller indexing past what
        // arrived gets an exception.
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Returns a copy, so the next run's clear leaves the returned list unchanged.
        return new ArrayList<>(received);
    }

    private Intent intent(String action, String filename) {
        // A max age of 0 goes with every intent. base.dat still loads with it in the first test,
        // so 0 does not make a file stale.
        return new Intent(app, type).setAction(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
    }

    private Intent expand() {
        // EXPAND carries no file name, only the four resource arrays the tracks are built from.
        return intent("EXPAND", null).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private void assertBroadcast(Intent broadcast, String name, String status) {
        assertEquals(prefix + "broadcast." + name, broadcast.getAction());
        // A null status skips the STATUS check for broadcasts whose status is not under test.
        if (status != null) {
            assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAudioService() throws Exception {
        // LOAD first makes base.dat the current playlist, which EXPAND then builds on.
        assertBroadcast(run(1, intent("LOAD", "base.dat")).get(0), "PLAYLIST_LOADED", null);
        assertBroadcast(run(1, expand()).get(0), "PLAYLIST_EXPANDED", null);
        // The service, not the test, sets AudioService.playlist, and it must hold the three tracks
        // from the arrays.
        assertEquals(3, AudioService.playlist.tracks.size());
    }

    @Test
    public void loadOfAFileInAnotherFormatIsAnError() throws Exception {
        // writeUTF gives a readable data stream that is not a playlist store, so reading starts
        // but the content does not fit.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("other.dat", Context.MODE_PRIVATE))) {
            out.writeUTF("something else");
        }
        assertBroadcast(run(1, intent("LOAD", "other.dat")).get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        // The status is also kept in shared preferences, named by the prefix without its last dot,
        // under the key STATUS.
        assertEquals("ERROR_LOADING", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null));
    }

    @Test
    public void expandAfterCancelIsReportedCancelledOnce() throws Exception {
        run(1, intent("LOAD", "base.dat"));
        // CANCEL, EXPAND and an empty-name LOAD are started back to back. The first two broadcasts
        // must be the EXPAND's cancellation and then the LOAD's error, so CANCEL itself answers
        // nothing before them.
        List<Intent> broadcasts = run(2, intent("CANCEL", null), expand(), intent("LOAD", ""));
        assertBroadcast(broadcasts.get(0), "ERROR", "CANCELLED_EXPANDING");
        assertBroadcast(broadcasts.get(1), "ERROR", "ERROR_LOADING");
    }
}
