package com.drametra.laguAremaFC.offline;

/**
 * Fallback with no metadata: title and description come from the item and the other fields are
 * blank.
 */
final class Audioplayer_1580282813_b8d31d0cc8$18
    implements Runnable
{

    final Audioplayer_1580282813_b8d31d0cc8 this$0;
    final AudioItem val$item;

    Audioplayer_1580282813_b8d31d0cc8$18(Audioplayer_1580282813_b8d31d0cc8 arg, AudioItem audioitem)
    {
        this$0 = arg;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1580282813_b8d31d0cc8.removeLoadingState(this$0);
        // Here clearFields runs before the fields are assigned, not after as in the metadata
        // callback.
        Audioplayer_1580282813_b8d31d0cc8.clearFields(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1580282813_b8d31d0cc8.updateDisplay(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
