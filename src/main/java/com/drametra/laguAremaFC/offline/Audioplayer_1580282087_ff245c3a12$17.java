/*
 * Callback that receives the metadata for one audio item and fills the player's track fields from
 * the metadata and the item. It then lets updateTrackInfo use them, marks the track info ready and
 * refreshes the controls.
 */
package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580282087_ff245c3a12$17 implements MetadataCallback {
    final AudioPlayer audioPlayer;

    final AudioItem audioItem;

    Audioplayer_1580282087_ff245c3a12$17(AudioPlayer audioPlayer,AudioItem audioItem) {
        this.audioPlayer = audioPlayer;
        this.audioItem = audioItem;
    }

    /**
     * Removes dialog 3 before showing dialog 2. With null metadata, artist, album and genre become
     * empty strings rather than null. The details field is always cleared.
     */
    @Override
    public final void onMetadata(Metadata metadata) {
        audioPlayer.removeDialog(3);
        AudioPlayer.hideProgress(audioPlayer);

        audioPlayer.trackTitle = audioItem.title;
        if (metadata != null) {
            audioPlayer.trackArtist = metadata.artist;
            audioPlayer.trackAlbum = metadata.album;
            audioPlayer.trackGenre = metadata.genre;
        } else {
            audioPlayer.trackArtist = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackGenre = "";
        }

        audioPlayer.trackDetails = "";
        audioPlayer.trackLocation = audioItem.location;

        // Called only after every track field is set, and trackInfoReady becomes true only after
        // this call.
        AudioPlayer.updateTrackInfo(audioPlayer);
        audioPlayer.trackInfoReady = true;

        AudioPlayer.refreshControls(audioPlayer);
        audioPlayer.showDialog(2);
    }

}
