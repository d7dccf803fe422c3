/*
 * Fallback that fills the player's track fields from the audio item alone, leaving artist, album,
 * genre and details empty, and then marks the info ready and shows dialog 2. Unlike the metadata
 * callback, it refreshes the controls before the fields are set.
 */
package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580282087_ff245c3a12$18 implements Runnable {
    final AudioPlayer audioPlayer;

    final AudioItem audioItem;

    Audioplayer_1580282087_ff245c3a12$18(AudioPlayer audioPlayer,AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        AudioPlayer.hideProgress(audioPlayer);
        AudioPlayer.refreshControls(audioPlayer);

        audioPlayer.trackTitle = audioItem.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackGenre = "";
        audioPlayer.trackDetails = "";
        audioPlayer.trackLocation = audioItem.location;

        AudioPlayer.updateTrackInfo(audioPlayer);
        audioPlayer.trackInfoReady = true;
        audioPlayer.showDialog(2);
    }

}
