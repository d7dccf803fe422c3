package com.drametra.laguAremaFC.offline;

/**
 * Keeps the playlist that the player plays from, as PlaylistManager hands it on after a LOAD or
 * an EXPAND.
 */
final class AudioService {
    static volatile Playlist    playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
