/*
 * Runnable with the same steps as the metadata callback's null-metadata path, except that
 * refreshControls runs before the track fields are filled and before trackInfoReady is set.
 */
package com.drametra.laguAremaFC.offline;

/**
 * Shows track info with only the title and location when no metadata is available, clearing the other
 * fields.
 */
final class Audioplayer_1580282502_b8407cb3d7$18 implements Runnable {
    final AudioPlayer activity;
    final AudioItem item;

    Audioplayer_1580282502_b8407cb3d7$18(AudioPlayer activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioPlayer.hideProgress(this.activity);
        AudioPlayer.refreshControls(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackDetails = "";
        this.activity.trackLocation = this.item.location;
        AudioPlayer.updateTrackInfo(this.activity);
        // trackInfoReady is set only after updateTrackInfo, and just before dialog 2 is shown.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
