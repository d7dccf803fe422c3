package com.drametra.laguAremaFC.offline;

/**
 * Fallback with no metadata: title and location come from the item and the other fields are
 * blank.
 */
final class Audioplayer_1580282813_b8d31d0cc8$18
    implements Runnable
{

    final AudioPlayer this$0;
    final AudioItem val$item;

    Audioplayer_1580282813_b8d31d0cc8$18(AudioPlayer arg, AudioItem audioitem)
    {
        this$0 = arg;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioPlayer.hideProgress(this$0);
        // Here refreshControls runs before the fields are assigned, not after as in the metadata
        // callback.
        AudioPlayer.refreshControls(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackDetails = "";
        this$0.trackLocation = val$item.location;
        AudioPlayer.updateTrackInfo(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
