/*
 * Fills the player's track fields for one item once metadata arrives, then shows dialog 2. It
 * closes dialog 3 and the progress indicator, takes the title and location from the item, and
 * takes artist, album and genre from the metadata, using empty strings when the metadata is null.
 * trackInfoReady is set before refreshControls so the refreshed controls see it.
 */
package com.drametra.laguAremaFC.offline;

/**
 * Callback when meta data was obtained
 */
final class  AudioPlayer$17 implements MetadataCallback {
    final AudioPlayer player;
    final AudioItem     item;    
    AudioPlayer$17(final AudioPlayer player, final AudioItem item) {
        this.player  = player;
        this.item   = item;
    }
    
    @Override
    public final void onMetadata(final Metadata metadata)    {
        player.removeDialog(3);
        AudioPlayer.hideProgress(player);

        player.trackTitle = item.title;

        if (metadata != null){
            player.trackArtist   = metadata.artist;
            player.trackAlbum    = metadata.album;
            player.trackGenre    = metadata.genre;
        } else {
            player.trackArtist   = "";
            player.trackAlbum    = "";
            player.trackGenre    = "";
        }

        player.trackDetails   = "";
        player.trackLocation = item.location;
        AudioPlayer.updateTrackInfo(player);
        player.trackInfoReady = true;
        AudioPlayer.refreshControls(player);
        player.showDialog(2);        
    }
}
