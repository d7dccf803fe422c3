package com.drametra.laguAremaFC.offline;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: the playlist helper fills in the bodies; signatures are the contract.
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

    public static class PlaylistStore {
        public enum StoreMode { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile StoreMode mode = StoreMode.IDLE;
        public long timestamp;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
            throw new IOException("not written yet");
        }

        public Playlist getPlaylist(Context context) {
            return null;
        }

        public void save(Context context, String filename) throws IOException {
            throw new IOException("not written yet");
        }

        public boolean isCancelled() { return mode == StoreMode.CANCELLED; }
        public boolean hasFailed() { return mode == StoreMode.FAILED; }
        public boolean isLoading() { return mode == StoreMode.LOADING; }
        public boolean isSaving() { return mode == StoreMode.SAVING; }
    }

    public static class PlaylistExpander {
        public String defaultTrackType;
        public String defaultDescription;
        public String defaultTitle;
        public String defaultImage;

        public PlaylistExpander(String id, String name) {
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist toPlaylist() {
            return null;
        }

        public void cancel() {
        }

        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }
}
