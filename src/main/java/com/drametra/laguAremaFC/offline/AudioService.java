package com.drametra.laguAremaFC.offline;

// SKELETON: the playlist helper fills in the bodies.
final class AudioService {
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
