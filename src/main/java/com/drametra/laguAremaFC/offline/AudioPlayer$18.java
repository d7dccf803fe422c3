package com.drametra.laguAremaFC.offline;

/**
 * Callback when no Metadata was obtained
 */
final class  AudioPlayer$18 implements Runnable {
    final AudioPlayer player;
    final AudioItem     item;

     AudioPlayer$18 (final AudioPlayer player, final AudioItem item) {
        this.player = player;
        this.item   = item;
    }
    
    @Override
    public final void run() { 
        // This matches the metadata callback with null metadata, except that refreshControls runs
        // here before the track fields are set.
        player.removeDialog(3);
        AudioPlayer.hideProgress(player);
            
        AudioPlayer.refreshControls(player);
        player.trackTitle  = item.title;

        player.trackArtist   = "";
        player.trackAlbum    = "";
        player.trackGenre    = "";

        player.trackDetails   = "";
        player.trackLocation = item.location;
        AudioPlayer.updateTrackInfo(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
