package com.drametra.laguAremaFC.offline;

/**
 * Passes fetched track info on to the activity.
 */
final class Audioplayer_1580282502_b8407cb3d7$16 implements TrackInfoFetcher.TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1580282502_b8407cb3d7 activity;

    Audioplayer_1580282502_b8407cb3d7$16(Audioplayer_1580282502_b8407cb3d7 audioplayer_1580282502_b8407cb3d7, AudioItem audioItem) {
        this.activity = audioplayer_1580282502_b8407cb3d7;
        this.item = audioItem;
    }

    @Override // com.drametra.laguAremaFC.offline.TrackInfoFetcher.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audioplayer_1580282502_b8407cb3d7.onTrackInfoLoaded(this.activity, this.item, trackInfo);
    }

    @Override // com.drametra.laguAremaFC.offline.TrackInfoFetcher.TrackInfoCallback
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the message. Any other code leaves trackInfoError unchanged.
        if (i == -3 || i == -1) {
            this.activity.trackInfoError = str;
        }
    }
}
