/*
 * Relays a track-info lookup for one item back to AudioPlayer: a result goes to onTrackInfoLoaded
 * with the captured player and item, and an error message is kept in trackInfoError only for
 * status codes -3 and -1.
 */
package com.drametra.laguAremaFC.offline;

/**
 * Callback for obtaining track information
 */
final class  AudioPlayer$16 implements TrackInfoTask.TrackInfoCallback {
    final AudioPlayer player;
    final AudioItem     item;
     AudioPlayer$16(final AudioPlayer player, final AudioItem item) {
        this.player  = player;
        this.item   = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)    {
        AudioPlayer.onTrackInfoLoaded(player, item, trackInfo);
    }

    @Override
    public final void onError(final String message, final int statusCode)    {
        if (statusCode == -3 || statusCode == -1){
            player.trackInfoError = message;
        }
    }
}
