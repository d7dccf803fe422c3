/*
 * Metadata callback for one item: it removes dialog 3 and hides progress, fills the player's track
 * fields from the item and the metadata, blanking artist, album and genre when metadata is null,
 * then sets trackInfoReady before refreshControls runs and shows dialog 2.
 */
package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580283187_743df4d885$17 implements
		MetadataCallback {
	Audioplayer_1580283187_743df4d885$17(
			final AudioPlayer player,
			final AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(final Metadata metadata) {
		this.player.removeDialog(3);
		AudioPlayer.hideProgress(this.player);
		this.player.trackTitle = this.item.title;
		if (metadata != null) {
			this.player.trackArtist = metadata.artist;
			this.player.trackAlbum = metadata.album;
			this.player.trackGenre = metadata.genre;
		} else {
			this.player.trackArtist = "";
			this.player.trackAlbum = "";
			this.player.trackGenre = "";
		}
		this.player.trackDetails = "";
		this.player.trackLocation = this.item.location;
		AudioPlayer.updateTrackInfo(this.player);
		this.player.trackInfoReady = true;
		AudioPlayer.refreshControls(this.player);
		this.player.showDialog(2);
	}

	final AudioPlayer player;
	final AudioItem item;
}
