/*
 * Exercises PlaylistManager as a started service: each intent goes to a Robolectric service
 * controller, and the test idles the main looper until the expected number of local broadcasts
 * arrive. The tests cover saving and loading the store file and expanding the current playlist
 * from string-array resources. They also cover the statuses LOAD reports for missing, stale, cut
 * or foreign files, failures on bad input, and CANCEL. Beside each broadcast the test checks
 * PlaylistManager.getStatus and, where a playlist results, that the same object reaches
 * AudioService.playlist. describe() flattens a playlist to text, so whole playlists compare field
 * by field.
 */
package com.drametra.laguAremaFC.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Store file name shared by the tests that save and load.
     */
    private static final String FILE = "playlist.dat";

    private Application app;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Null until the first send. send replaces it when a new service is asked for, and tearDown
     * destroys whichever one is left.
     */
    private ServiceController<PlaylistManager> service;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both statics are reset, so no playlist from an earlier test is current or handed to
        // AudioService.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(PlaylistManager.BROADCAST_ERROR);
        // With the default category in the filter, broadcasts carrying CATEGORY_DEFAULT still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the intent as the host does, in a new service if asked, and waits for count broadcasts. */
    private List<Intent> send(Intent intent, boolean newService, int count) throws InterruptedException {
        // A new service is built with the intent as its starting intent, and any old one is
        // destroyed first. An existing service just gets the next intent.
        if (newService || service == null) {
            if (service != null) {
                service.destroy();
            }
            service = Robolectric.buildService(PlaylistManager.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        received.clear();
        // The start id grows across the whole test, including starts made outside send.
        service.startCommand(0, ++startId);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, idling the main looper each round so that local broadcasts posted
        // to it are delivered.
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Exactly count broadcasts must have arrived. A surplus delivered in the same idle also
        // fails here.
        assertEquals(count, received.size());
        return new ArrayList<>(received);
    }

    /**
     * Shorthand for the usual case: the same service and one broadcast.
     */
    private Intent send(Intent intent) throws InterruptedException {
        return send(intent, false, 1).get(0);
    }

    private Intent intent(String action, String filename) {
        // A null filename is still put as an extra with a null value, which is the case
        // saveWithNoFileNameFails exercises.
        return new Intent(app, PlaylistManager.class).setAction(action).putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent load(String filename, long maxAge) {
        return intent(PlaylistManager.ACTION_LOAD, filename).putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private static String describe(Playlist p) {
        // Joins every playlist field, then every track field in order, with "|". Null shows as
        // "null", so null and empty strings stay distinguishable.
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.defaultTrackType + "|" + p.defaultDescription
                + "|" + p.defaultTitle + "|" + p.defaultImage);
        for (AudioItem t : p.tracks) {
            s.append("\n").append(t.location).append("|").append(t.title).append("|").append(t.description)
                    .append("|").append(t.trackType).append("|").append(t.image);
        }
        return s.toString();
    }

    private static String entry(String[] values, int i, String defaultValue) {
        // The fallback the expected playlist assumes: an entry past the array's end, or an empty
        // one, takes the default. For example, titles of length 2 and i = 2 give "Untitled".
        return i < values.length && !values[i].isEmpty() ? values[i] : defaultValue;
    }

    private void assertStatus(PlaylistStatus status) {
        assertEquals(status, PlaylistManager.getStatus(app));
    }

    @Test
    public void saveThenLoadReadsBackEveryFieldExactly() throws Exception {
        // The name holds a line break and non-ASCII letters, and the fields mix null, empty and
        // set values, so the file must keep each one exactly.
        Playlist playlist = new Playlist("p1", "Line one\nline two \u00e9\u00df");
        playlist.defaultTitle = "";
        playlist.tracks.add(new AudioItem("a.wav", "A", null, "audio/wav", "cover.png"));
        playlist.tracks.add(new AudioItem("b.wav", null, "two\nlines", "", null));
        // SAVE writes the current playlist, so the playlist is set before sending.
        PlaylistManager.setCurrentPlaylist(playlist);

        Intent saved = send(intent(PlaylistManager.ACTION_SAVE, FILE));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals(FILE, saved.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertStatus(PlaylistStatus.SAVED);

        // Cleared so that the loaded playlist can only come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        // A new service does the loading, so nothing the saving instance holds can supply the
        // playlist.
        Intent loaded = send(PlaylistManager.createLoadIntent(app, FILE), true, 1).get(0);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // A successful load reports FRESH, where the save before it reported SAVED.
        assertStatus(PlaylistStatus.FRESH);
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals(describe(playlist), describe(current));
        // AudioService gets the very same object, not an equal one.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void expandFromArraysSavesAndLaterLoadGetsSameTracks() throws Exception {
        Playlist base = new Playlist("songs", "Songs");
        base.defaultTitle = "Untitled";
        base.defaultDescription = "No description";
        base.defaultTrackType = "audio/mpeg";
        base.defaultImage = "default.png";
        PlaylistManager.setCurrentPlaylist(base);

        Intent expand = intent(PlaylistManager.ACTION_EXPAND, FILE)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // With EXTRA_SAVE_AFTER_EXPANDING, the one intent gives two broadcasts: EXPANDED, then
        // SAVED.
        List<Intent> broadcasts = send(expand, false, 2);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals("songs", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertStatus(PlaylistStatus.SAVED);

        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        // Built from the same resources. Each track takes its file name, falls back to the base's
        // defaults where an array is shorter or an entry is empty, and gets default.png as its
        // image.
        Playlist expected = new Playlist("songs", "Songs");
        expected.defaultTitle = "Untitled";
        expected.defaultDescription = "No description";
        expected.defaultTrackType = "audio/mpeg";
        expected.defaultImage = "default.png";
        for (int i = 0; i < files.length; i++) {
            expected.tracks.add(new AudioItem(files[i], entry(titles, i, "Untitled"),
                    entry(descriptions, i, "No description"), entry(types, i, "audio/mpeg"), "default.png"));
        }
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(describe(expected), describe(expanded));
        assertSame(expanded, AudioService.playlist);

        PlaylistManager.setCurrentPlaylist(null);
        // A new service and a cleared playlist show that the saved expansion reads back unchanged.
        Intent loaded = send(PlaylistManager.createLoadIntent(app, FILE), true, 1).get(0);
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals(describe(expected), describe(PlaylistManager.getCurrentPlaylist()));
        assertStatus(PlaylistStatus.FRESH);
    }

    @Test
    public void loadThatFindsNoUsablePlaylistIsNotLoaded() throws Exception {
        // NOT_FOUND comes back with the requested file name in the broadcast.
        Intent missing = send(load("missing.dat", 0L));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals("missing.dat", missing.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertStatus(PlaylistStatus.NOT_FOUND);

        // Older than MAX_AGE: saved, then loaded after more than 1 ms.
        PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
        send(intent(PlaylistManager.ACTION_SAVE, FILE));
        // 20 ms makes the file older than the 1 ms max age used next.
        Thread.sleep(20);
        Intent stale = send(load(FILE, 1L));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertStatus(PlaylistStatus.STALE);

        // A file cut short can't be read.
        File file = app.getFileStreamPath(FILE);
        byte[] bytes = Files.readAllBytes(file.toPath());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes, 0, bytes.length - 2);
        }
        // With a max age of 0 the result is ERROR_LOADING, not STALE, so 0 does not mark the file
        // stale.
        Intent cut = send(load(FILE, 0L));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, cut.getAction());
        assertEquals("ERROR_LOADING", cut.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertStatus(PlaylistStatus.ERROR_LOADING);

        // A file that is not in the store's format: the store stops without throwing.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("other.dat", Context.MODE_PRIVATE))) {
            out.writeUTF("something else");
        }
        // Unlike missing.dat, this file exists, so the status is ERROR_LOADING rather than
        // NOT_FOUND.
        Intent other = send(load("other.dat", 0L));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, other.getAction());
        assertEquals("ERROR_LOADING", other.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertStatus(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void loadWithEmptyNameIsAnError() throws Exception {
        // An empty name is answered with BROADCAST_ERROR, not with PLAYLIST_NOT_LOADED as the file
        // cases above are.
        Intent empty = send(load("", 0L));
        assertEquals(PlaylistManager.BROADCAST_ERROR, empty.getAction());
        assertEquals("ERROR_LOADING", empty.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertStatus(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandWithNoCurrentPlaylistFails() throws Exception {
        // No current playlist is set, so EXPAND has nothing to build on. Only the files array is
        // given.
        Intent error = send(intent(PlaylistManager.ACTION_EXPAND, FILE)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files));
        assertEquals(PlaylistManager.BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertStatus(PlaylistStatus.ERROR_EXPANDING);
        // A failed EXPAND leaves no current playlist behind.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWithNoFileNameFails() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
        // SAVE with a null file name fails even though there is a playlist to write.
        Intent error = send(intent(PlaylistManager.ACTION_SAVE, null));
        assertEquals(PlaylistManager.BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertStatus(PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelMakesTheNextLoadCancelled() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
        // The file is saved first, so the LOAD below could succeed if there were no cancel.
        send(intent(PlaylistManager.ACTION_SAVE, FILE));
        PlaylistManager.setCurrentPlaylist(null);

        // CANCEL is started without waiting, because it gets no broadcast of its own. The LOAD
        // sent next is the one reported cancelled.
        service.withIntent(new Intent(app, PlaylistManager.class).setAction(PlaylistManager.ACTION_CANCEL));
        service.startCommand(0, ++startId);
        Intent cancelled = send(PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistManager.BROADCAST_ERROR, cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertStatus(PlaylistStatus.CANCELLED_LOADING);
        // The cancelled LOAD sets no current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());

        // An EXPAND after the cancel is reported once, before the next intent's answer.
        PlaylistManager.setCurrentPlaylist(new Playlist("p", "P"));
        service.withIntent(intent(PlaylistManager.ACTION_EXPAND, FILE));
        service.startCommand(0, ++startId);
        // The empty-name LOAD is not cancelled: it gets the same ERROR_LOADING as in
        // loadWithEmptyNameIsAnError.
        List<Intent> broadcasts = send(load("", 0L), false, 2);
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals("ERROR_LOADING", broadcasts.get(1).getStringExtra(PlaylistManager.EXTRA_STATUS));
    }
}
