package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580282813_b8d31d0cc8$17 implements MetadataCallback
{

    final Audioplayer_1580282813_b8d31d0cc8 this$0;
    final AudioItem val$item;

    Audioplayer_1580282813_b8d31d0cc8$17(Audioplayer_1580282813_b8d31d0cc8 arg, AudioItem audioitem)
    {
        this$0 = arg;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(Metadata metadata)
    {
        // Dialog 3 and the loading state are cleared before the info fields are filled.
        this$0.removeDialog(3);
        Audioplayer_1580282813_b8d31d0cc8.removeLoadingState(this$0);
        this$0.infoTitle = val$item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null)
        {
            this$0.infoArtist = metadata.artist;
            this$0.infoAlbum = metadata.album;
            this$0.infoYear = metadata.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1580282813_b8d31d0cc8.updateDisplay(this$0);
        // Set before dialog 2 is shown, once the display has been updated.
        this$0.trackInfoReady = true;
        Audioplayer_1580282813_b8d31d0cc8.clearFields(this$0);
        this$0.showDialog(2);
    }
}
