package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580282813_b8d31d0cc8$17 implements MetadataCallback
{

    final AudioPlayer this$0;
    final AudioItem val$item;

    Audioplayer_1580282813_b8d31d0cc8$17(AudioPlayer arg, AudioItem audioitem)
    {
        this$0 = arg;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(Metadata metadata)
    {
        // Dialog 3 and the loading state are cleared before the info fields are filled.
        this$0.removeDialog(3);
        AudioPlayer.hideProgress(this$0);
        this$0.trackTitle = val$item.title;
        // Null metadata leaves artist, album and genre as empty strings rather than null.
        if (metadata != null)
        {
            this$0.trackArtist = metadata.artist;
            this$0.trackAlbum = metadata.album;
            this$0.trackGenre = metadata.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackDetails = "";
        this$0.trackLocation = val$item.location;
        AudioPlayer.updateTrackInfo(this$0);
        // Set before dialog 2 is shown, once the display has been updated.
        this$0.trackInfoReady = true;
        AudioPlayer.refreshControls(this$0);
        this$0.showDialog(2);
    }
}
