package com.drametra.laguAremaFC.offline;

// SKELETON: the player helper fills this in.
public class TrackInfoTask {
    public interface TrackInfoCallback {
        void onTrackInfo(TrackInfo trackInfo);
        void onError(String message, int statusCode);
    }
}
