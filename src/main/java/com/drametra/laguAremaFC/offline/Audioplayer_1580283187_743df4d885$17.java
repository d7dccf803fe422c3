package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580283187_743df4d885$17 implements
		MetadataCallback {
	Audioplayer_1580283187_743df4d885$17(
			final AudioPlayer this$0,
			final AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	/**
	 * Shows the track info dialog from fetched metadata. Dialog 3 is removed first, and all fields
	 * are filled before showDialog(2) so the dialog reads current values.
	 */
	@Override
	public final void onMetadata(final Metadata metadata) {
		this.this$0.removeDialog(3);
		AudioPlayer.hideProgress(this.this$0);
		this.this$0.trackTitle = this.item.title;
		if (metadata != null) {
			this.this$0.trackArtist = metadata.artist;
			this.this$0.trackAlbum = metadata.album;
			this.this$0.trackGenre = metadata.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackDetails = "";
		this.this$0.trackLocation = this.item.location;
		AudioPlayer.updateTrackInfo(this.this$0);
		this.this$0.trackInfoReady = true;
		AudioPlayer.refreshControls(this.this$0);
		this.this$0.showDialog(2);
	}

	final AudioPlayer this$0;
	final AudioItem item;
}
