package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580282087_ff245c3a12$17 implements MetadataCallback {
    final Audioplayer_1580282087_ff245c3a12 audioPlayer;

    final AudioItem audioItem;

    Audioplayer_1580282087_ff245c3a12$17(Audioplayer_1580282087_ff245c3a12 audioPlayer,AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    /**
     * Removes dialog 3 before showing dialog 2. With null metadata, artist, album and year become
     * empty strings rather than null. The comment field is always cleared.
     */
    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        audioPlayer.removeDialog(3);
        Audioplayer_1580282087_ff245c3a12.access$5300(audioPlayer);

        audioPlayer.trackTitle = audioItem.title;
        if (metadata != null) {
            audioPlayer.trackArtist = metadata.artist;
            audioPlayer.trackAlbum = metadata.album;
            audioPlayer.trackYear = metadata.year;
        } else {
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackYear = "";
        }

        audioPlayer.trackComment = "";
        audioPlayer.trackLocation = audioItem.location;

        Audioplayer_1580282087_ff245c3a12.access$5100(audioPlayer);
        audioPlayer.showingTrackInfo = true;

        Audioplayer_1580282087_ff245c3a12.access$5500(audioPlayer);
        audioPlayer.showDialog(2);
    }

}
