/*
 * Track-info callback for AudioPlayer: a result is handed to AudioPlayer.onTrackInfoLoaded with
 * the item, and an error stores its message in the activity.
 */
package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580282502_b8407cb3d7$16 implements TrackInfoTask.TrackInfoCallback {
    final AudioItem item;
    final AudioPlayer activity;

    Audioplayer_1580282502_b8407cb3d7$16(AudioPlayer activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        AudioPlayer.onTrackInfoLoaded(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int statusCode) {
        // Only status codes -3 and -1 record the message; any other code leaves trackInfoError
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.activity.trackInfoError = message;
        }
    }
}
