package com.drametra.laguAremaFC.offline;

/**
 * Shows track info with only the title and path when no metadata is available, clearing the other
 * fields.
 */
final class Audioplayer_1580282502_b8407cb3d7$18 implements Runnable {
    final Audioplayer_1580282502_b8407cb3d7 activity;
    final AudioItem item;

    Audioplayer_1580282502_b8407cb3d7$18(Audioplayer_1580282502_b8407cb3d7 audioplayer_1580282502_b8407cb3d7, AudioItem audioItem) {
        this.activity = audioplayer_1580282502_b8407cb3d7;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1580282502_b8407cb3d7.hideProgress(this.activity);
        Audioplayer_1580282502_b8407cb3d7.refreshControls(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1580282502_b8407cb3d7.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        // Dialog 2 is shown only after every info field has been assigned.
        this.activity.showDialog(2);
    }
}
