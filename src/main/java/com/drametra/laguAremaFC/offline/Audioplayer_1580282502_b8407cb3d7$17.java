/*
 * Metadata callback that closes dialog 3 and the progress indicator. It fills the activity's track
 * fields from the item and the metadata, refreshes the track info and controls, and then shows
 * dialog 2.
 */
package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580282502_b8407cb3d7$17 implements MetadataCallback {
    final AudioPlayer activity;
    final AudioItem item;

    Audioplayer_1580282502_b8407cb3d7$17(AudioPlayer activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        this.activity.removeDialog(3);
        AudioPlayer.hideProgress(this.activity);
        this.activity.trackTitle = this.item.title;
        // Null metadata gives empty strings rather than nulls for artist, album and genre, so
        // updateTrackInfo receives no null fields.
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackAlbum = metadata.album;
            this.activity.trackGenre = metadata.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackDetails = "";
        this.activity.trackLocation = this.item.location;
        AudioPlayer.updateTrackInfo(this.activity);
        // The flag is set before refreshControls, so the controls are refreshed with track info
        // already marked ready.
        this.activity.trackInfoReady = true;
        AudioPlayer.refreshControls(this.activity);
        // Dialog 2 is shown last, after the fields and trackInfoReady are set.
        this.activity.showDialog(2);
    }
}
