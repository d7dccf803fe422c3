package com.drametra.laguAremaFC.offline;

/**
 * Bound to a single AudioItem, which is passed back to the outer class when track info arrives.
 */
final class Audioplayer_1580282813_b8d31d0cc8$16 implements TrackInfoTask.TrackInfoCallback
{

    final AudioPlayer this$0;
    final AudioItem val$item;

    Audioplayer_1580282813_b8d31d0cc8$16(AudioPlayer arg, AudioItem audioitem)
    {
        this$0 = arg;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        AudioPlayer.onTrackInfoLoaded(this$0, val$item, trackinfo);
    }

    @Override
    public final void onError(String s, int i1)
    {
        // Only codes -3 and -1 store the message; any other code is ignored and leaves
        // trackInfoError as it was.
        if (i1 == -3 || i1 == -1)
        {
            this$0.trackInfoError = s;
        }
    }
}
