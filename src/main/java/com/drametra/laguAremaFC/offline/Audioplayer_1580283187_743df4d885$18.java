/*
 * Runnable that fills the player's track fields from the item alone, leaving artist, album, genre
 * and details blank, then updates track info, marks it ready and shows dialog 2, after first
 * removing dialog 3 and hiding progress.
 */
package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580283187_743df4d885$18 implements
		Runnable {
	Audioplayer_1580283187_743df4d885$18(
			final AudioPlayer player,
			final AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		AudioPlayer.hideProgress(this.player);
		// Unlike the metadata path, refreshControls runs here before the fields are filled.
		AudioPlayer.refreshControls(this.player);
		this.player.trackTitle = this.item.title;
		this.player.trackArtist = "";
		this.player.trackAlbum = "";
		this.player.trackGenre = "";
		this.player.trackDetails = "";
		this.player.trackLocation = this.item.location;
		AudioPlayer.updateTrackInfo(this.player);
		this.player.trackInfoReady = true;
		this.player.showDialog(2);
	}

	final AudioPlayer player;
	final AudioItem item;
}
