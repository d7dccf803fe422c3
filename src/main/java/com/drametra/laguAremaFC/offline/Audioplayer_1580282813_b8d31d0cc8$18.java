package com.drametra.laguAremaFC.offline;

/**
 * Fallback with no metadata: title and location come from the item and the other fields are
 * blank.
 */
final class Audioplayer_1580282813_b8d31d0cc8$18
    implements Runnable
{

    final AudioPlayer player;
    final AudioItem item;

    Audioplayer_1580282813_b8d31d0cc8$18(AudioPlayer player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        AudioPlayer.hideProgress(player);
        // Here refreshControls runs before the fields are assigned, not after as in the metadata
        // callback.
        AudioPlayer.refreshControls(player);
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackDetails = "";
        player.trackLocation = item.location;
        AudioPlayer.updateTrackInfo(player);
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
