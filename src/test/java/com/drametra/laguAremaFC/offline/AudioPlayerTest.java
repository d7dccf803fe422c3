/*
 * Drives AudioPlayer through AppStart.startPlayer and checks two things: the track list it shows
 * and the track-info dialog that opens when a row is tapped. Each test begins with
 * PlaylistManager's current playlist cleared. The first test uses the file its own first start
 * leaves behind, so that the second start loads that file instead of expanding. Track info is read
 * off the main thread, so tap clicks a row and idles the main looper until dialog 3 is gone, then
 * returns dialog 2. Metadata and read failures come from Robolectric's
 * ShadowMediaMetadataRetriever, keyed by the resource URI of each raw sound.
 */
package com.drametra.laguAremaFC.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs AudioPlayer as the host starts it: the test does the host's part by running the services
 * the player starts and idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * The application Robolectric provides for each test, used here for file paths, strings and
     * resource URIs.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is held by PlaylistManager, not by a player, so it is cleared
        // before every test.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void firstStartExpandsAndListsSecondStartLoadsTheSavedPlaylist() throws Exception {
        final AudioPlayer   first   = start();

        // SAVED after the first start shows that the player expanded a playlist and wrote it to
        // PLAYLIST_FILE.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));
        assertEquals(List.of("Song One", "Song Two", "Song Three"), listed(first));
        assertTrue(app.getFileStreamPath(AudioPlayer.PLAYLIST_FILE).exists());

        // Clearing the in-memory playlist again makes the second start read the file, and FRESH
        // confirms it loaded from disk.
        PlaylistManager.setCurrentPlaylist(null);
        final AudioPlayer   second  = start();

        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        assertEquals(List.of("Song One", "Song Two", "Song Three"), listed(second));
    }

    @Test
    public void trackInfoShowsTheSourcesMetadata() throws Exception {
        final AudioPlayer   player  = start();
        // The shadow retriever looks up metadata by DataSource, so the key is built from
        // song_two's android.resource URI.
        final DataSource    source  = DataSource.toDataSource(app, resourceUri(R.raw.song_two));

        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Aremania");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Singo Edan");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Chant");

        // Only keys that have metadata get a line. Title and Location appear even with no
        // metadata, as the next test shows.
        assertEquals("Title: Song Two\nArtist: Aremania\nAlbum: Singo Edan\nGenre: Chant\nLocation: song_two.wav",
            trackInfoText(tap(player, 1)));
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    public void trackInfoWithoutMetadataShowsTitleAndLocation() throws Exception {
        final AudioPlayer   player  = start();

        assertEquals("Title: Song One\nLocation: song_one.wav", trackInfoText(tap(player, 0)));
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    public void trackInfoFailuresRemoveTheProgressDialogAndToast() throws Exception {
        final AudioPlayer   player  = start();

        // No audio for the location: TrackInfoTask fails.
        PlaylistManager.getCurrentPlaylist().tracks.get(0).location = "missing.wav";
        // Changing the location in the shared current playlist is enough for the next tap to use
        // it, with no restart.
        tap(player, 0);
        // trackInfoError holds the failure's message, which names the location that had no audio.
        assertEquals("No audio for missing.wav", player.trackInfoError);
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(2));

        // The audio is there but the retriever can't read it.
        ShadowToast.reset();
        // The exception is registered for song_two's data source only, so the retriever throws
        // when row 1 is read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, resourceUri(R.raw.song_two)),
            new IllegalArgumentException("unreadable"));
        tap(player, 1);
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(2));
    }

    private AudioPlayer start() throws Exception {
        return AppStart.startPlayer();
    }

    /**
     * Reads the laid-out children in order, casting each to TextView. Rows that are not currently
     * children are not read.
     */
    private static List<String> listed(AudioPlayer player) {
        final RecyclerView  list    = player.findViewById(R.id.track_list);
        final List<String>  titles  = new ArrayList<>();

        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Clicks the row, then waits for the background fetch: dialog 3 must show at once, and the
     * loop runs at most 1000 rounds of 10 ms (about 10 s). The returned dialog 2 is null when the
     * fetch failed.
     */
    private AlertDialog tap(AudioPlayer player, int position) throws Exception {
        final RecyclerView  list    = player.findViewById(R.id.track_list);

        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // position must be on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(shadowOf(player).getDialogById(3).isShowing());
        // The info is fetched on a background thread and answered on the main looper.
        for (int i = 0; i < 1000 && shadowOf(player).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (AlertDialog) shadowOf(player).getDialogById(2);
    }

    /**
     * Fails if the dialog is not showing. The message is read through the dialog's Robolectric
     * shadow.
     */
    private static String trackInfoText(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private Uri resourceUri(int resId) {
        // The numeric resource id is used as the path segment, not the resource's name.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + resId);
    }
}
