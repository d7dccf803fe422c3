package com.drametra.laguAremaFC.offline;

/**
 * Binds one player and one audio item to a TrackInfoTask request and passes the loaded info on
 * to the player.
 */
final class Audioplayer_1580282087_ff245c3a12$16 implements TrackInfoTask.TrackInfoCallback {
    final AudioPlayer audioPlayer;

    final AudioItem audioItem;

    Audioplayer_1580282087_ff245c3a12$16(AudioPlayer audioPlayer,AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        AudioPlayer.onTrackInfoLoaded(audioPlayer,audioItem,trackInfo);
    }

    @Override
    public final void onError(String errorStr, int errorCode) {
        // Only codes -3 and -1 store the message in trackInfoError. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audioPlayer.trackInfoError = errorStr;
        }

    }

}
