/*
 * Receives the result of a track-info lookup for one item and hands it to AudioPlayer; on error it
 * stores the message in trackInfoError only for status codes -3 and -1 and ignores all others.
 */
package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580282813_b8d31d0cc8$16 implements TrackInfoTask.TrackInfoCallback
{

    final AudioPlayer player;
    final AudioItem item;

    Audioplayer_1580282813_b8d31d0cc8$16(AudioPlayer player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        AudioPlayer.onTrackInfoLoaded(player, item, trackInfo);
    }

    @Override
    public final void onError(String message, int statusCode)
    {
        if (statusCode == -3 || statusCode == -1)
        {
            player.trackInfoError = message;
        }
    }
}
