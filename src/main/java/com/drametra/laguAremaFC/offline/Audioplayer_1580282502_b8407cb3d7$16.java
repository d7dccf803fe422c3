package com.drametra.laguAremaFC.offline;

/**
 * Passes fetched track info on to the activity.
 */
final class Audioplayer_1580282502_b8407cb3d7$16 implements TrackInfoTask.TrackInfoCallback {
    final AudioItem item;
    final AudioPlayer activity;

    Audioplayer_1580282502_b8407cb3d7$16(AudioPlayer audioplayer_1580282502_b8407cb3d7, AudioItem audioItem) {
        this.activity = audioplayer_1580282502_b8407cb3d7;
        this.item = audioItem;
    }

    @Override // com.drametra.laguAremaFC.offline.TrackInfoTask.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        AudioPlayer.onTrackInfoLoaded(this.activity, this.item, trackInfo);
    }

    @Override // com.drametra.laguAremaFC.offline.TrackInfoTask.TrackInfoCallback
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the message. Any other code leaves trackInfoError unchanged.
        if (i == -3 || i == -1) {
            this.activity.trackInfoError = str;
        }
    }
}
