package com.drametra.laguAremaFC.offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the defaults a track takes where the expander is given no value,
 * and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String defaultTrackType;
    public String defaultDescription;
    public String defaultTitle;
    public String defaultImage;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id     = id;
        this.name   = name;
    }

    /**
     * Reads a playlist from, or writes it to, a file in the app's private files. The file holds,
     * through DataOutputStream: the format name, the time it was saved, the playlist's fields, the
     * number of tracks and each track's fields. Every string is a flag for null followed by the
     * string itself, so every field reads back exactly.
     *
     * PlaylistManager cancels a running load or save by setting mode to CANCELLED from another
     * thread; the store checks it between tracks.
     */
    public static class PlaylistStore {
        public enum StoreMode { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final String FORMAT  = "playlist 1";

        public volatile StoreMode mode = StoreMode.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist   = playlist;
        }

        /**
         * Reads the whole file and sets timestamp to the time it was saved. A missing file throws
         * FileNotFoundException and a file that can't be read IOException, both with mode FAILED.
         * A file that is not in this store's format stops the load without throwing, with mode
         * FAILED. A cancel stops it without throwing, with mode CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            if (!start(StoreMode.LOADING)) {
                return;
            }

            DataInputStream in  = null;

            try {
                in  = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

                if (!FORMAT.equals(in.readUTF())) {
                    fail();
                    return;
                }

                final long      savedAt = in.readLong();
                final Playlist  loaded  = new Playlist(readString(in), readString(in));

                loaded.defaultTrackType     = readString(in);
                loaded.defaultDescription   = readString(in);
                loaded.defaultTitle         = readString(in);
                loaded.defaultImage         = readString(in);

                final int       count   = in.readInt();

                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    loaded.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in), readString(in)));
                }

                this.timestamp  = savedAt;
                this.playlist   = loaded;
                finish();
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp. The file is written only
         * once every track is in, so a cancelled save leaves an earlier file as it was; a cancel
         * throws InterruptedIOException, with mode CANCELLED, so that the save is not taken for
         * done.
         */
        public void save(Context context, String filename) throws IOException {
            if (!start(StoreMode.SAVING)) {
                throw new InterruptedIOException("save cancelled");
            }

            try {
                final long                  now     = System.currentTimeMillis();
                final ByteArrayOutputStream bytes   = new ByteArrayOutputStream();
                final DataOutputStream      out     = new DataOutputStream(bytes);

                out.writeUTF(FORMAT);
                out.writeLong(now);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.defaultTrackType);
                writeString(out, playlist.defaultDescription);
                writeString(out, playlist.defaultTitle);
                writeString(out, playlist.defaultImage);
                out.writeInt(playlist.tracks.size());

                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("save cancelled");
                    }
                    writeString(out, track.location);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                    writeString(out, track.image);
                }
                out.flush();

                if (isCancelled()) {
                    throw new InterruptedIOException("save cancelled");
                }

                final OutputStream  file    = context.openFileOutput(filename, Context.MODE_PRIVATE);

                try {
                    bytes.writeTo(file);
                } finally {
                    file.close();
                }

                this.timestamp  = now;
                finish();
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        public boolean isCancelled() { return mode == StoreMode.CANCELLED; }
        public boolean hasFailed() { return mode == StoreMode.FAILED; }
        public boolean isLoading() { return mode == StoreMode.LOADING; }
        public boolean isSaving() { return mode == StoreMode.SAVING; }

        /**
         * A store cancelled before it starts does not start.
         */
        private boolean start(StoreMode running) {
            if (isCancelled()) {
                return false;
            }
            mode = running;
            return true;
        }

        private void finish() {
            if (!isCancelled()) {
                mode = StoreMode.DONE;
            }
        }

        private void fail() {
            if (!isCancelled()) {
                mode = StoreMode.FAILED;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);

            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds the tracks of a playlist out of parallel arrays: one track per file, with the file as
     * its location. An empty or missing title, description or track type takes the default, and
     * every track takes defaultImage. It can be cancelled from another thread; expand checks for
     * that between tracks.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String defaultTrackType;
        public String defaultDescription;
        public String defaultTitle;
        public String defaultImage;

        private final String            id;
        private final String            name;
        private final List<AudioItem>   tracks  = new ArrayList<>();
        private volatile State          state   = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id     = id;
            this.name   = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!moveTo(State.PENDING, State.RUNNING)) {
                return this;
            }

            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new AudioItem(files[i], entry(titles, i, defaultTitle), entry(descriptions, i, defaultDescription), entry(trackTypes, i, defaultTrackType), defaultImage));
            }

            moveTo(State.RUNNING, State.DONE);
            return this;
        }

        public Playlist toPlaylist() {
            final Playlist  playlist    = new Playlist(id, name);

            playlist.defaultTrackType   = defaultTrackType;
            playlist.defaultDescription = defaultDescription;
            playlist.defaultTitle       = defaultTitle;
            playlist.defaultImage       = defaultImage;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() { return state == State.CANCELLED; }
        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }

        private synchronized boolean moveTo(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        private static String entry(String[] values, int index, String defaultValue) {
            if (values == null || index >= values.length || values[index] == null || "".equals(values[index])) {
                return defaultValue;
            }
            return values[index];
        }
    }
}
