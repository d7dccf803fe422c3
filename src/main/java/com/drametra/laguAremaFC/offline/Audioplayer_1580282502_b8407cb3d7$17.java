package com.drametra.laguAremaFC.offline;

/**
 * Fills the track-info fields from metadata, then shows dialog 2.
 */
final class Audioplayer_1580282502_b8407cb3d7$17 implements MetadataCallback {
    final Audioplayer_1580282502_b8407cb3d7 activity;
    final AudioItem item;

    Audioplayer_1580282502_b8407cb3d7$17(Audioplayer_1580282502_b8407cb3d7 audioplayer_1580282502_b8407cb3d7, AudioItem audioItem) {
        this.activity = audioplayer_1580282502_b8407cb3d7;
        this.item = audioItem;
    }

    @Override // com.drametra.laguAremaFC.offline.MetadataCallback
    public final void onMetadata(Metadata metadata) {
        this.activity.removeDialog(3);
        Audioplayer_1580282502_b8407cb3d7.hideProgress(this.activity);
        this.activity.infoTitle = this.item.title;
        // Null metadata clears artist, album and genre, so values from an earlier track are not
        // shown.
        if (metadata != null) {
            this.activity.infoArtist = metadata.artist;
            this.activity.infoAlbum = metadata.album;
            this.activity.infoGenre = metadata.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        // Runs after every info field is assigned, so the view reflects this item.
        Audioplayer_1580282502_b8407cb3d7.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1580282502_b8407cb3d7.refreshControls(this.activity);
        // Dialog 2 is shown last, after the fields and the showing flag are set.
        this.activity.showDialog(2);
    }
}
