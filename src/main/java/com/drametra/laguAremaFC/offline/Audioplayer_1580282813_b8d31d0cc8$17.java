/*
 * Applies fetched metadata for one item to the player: it closes dialog 3, hides progress, fills
 * the track fields, marks track info ready, refreshes the controls and opens dialog 2.
 */
package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580282813_b8d31d0cc8$17 implements MetadataCallback
{

    final AudioPlayer player;
    final AudioItem item;

    Audioplayer_1580282813_b8d31d0cc8$17(AudioPlayer player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadata(Metadata metadata)
    {
        player.removeDialog(3);
        AudioPlayer.hideProgress(player);
        player.trackTitle = item.title;
        // Null metadata leaves artist, album and genre as empty strings rather than null.
        if (metadata != null)
        {
            player.trackArtist = metadata.artist;
            player.trackAlbum = metadata.album;
            player.trackGenre = metadata.genre;
        } else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackDetails = "";
        player.trackLocation = item.location;
        // updateTrackInfo runs before trackInfoReady is set and refreshControls after it, so the
        // controls see the ready flag.
        AudioPlayer.updateTrackInfo(player);
        player.trackInfoReady = true;
        AudioPlayer.refreshControls(player);
        player.showDialog(2);
    }
}
