package com.drametra.laguAremaFC.offline;

/**
 * Used when no metadata is available: only title and location come from the item, the other fields
 * are emptied, and dialog 2 is then shown.
 */
final class Audioplayer_1580282087_ff245c3a12$18 implements Runnable {
    final Audioplayer_1580282087_ff245c3a12 audioPlayer;

    final AudioItem audioItem;

    Audioplayer_1580282087_ff245c3a12$18(Audioplayer_1580282087_ff245c3a12 audioPlayer,AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Audioplayer_1580282087_ff245c3a12.access$5300(audioPlayer);
        Audioplayer_1580282087_ff245c3a12.access$5500(audioPlayer);

        audioPlayer.trackTitle = audioItem.title;
        audioPlayer.trackArtist = "";
        audioPlayer.trackAlbum = "";
        audioPlayer.trackYear = "";
        audioPlayer.trackComment = "";
        audioPlayer.trackLocation = audioItem.location;

        Audioplayer_1580282087_ff245c3a12.access$5100(audioPlayer);
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }

}
