package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580283187_743df4d885$17 implements
		MetadataCallback {
	Audioplayer_1580283187_743df4d885$17(
			final Audioplayer_1580283187_743df4d885 this$0,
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
		Audioplayer_1580283187_743df4d885.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoGenre = metadata.genre;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoGenre = "";
		}
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoLocation = this.item.location;
		Audioplayer_1580283187_743df4d885.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audioplayer_1580283187_743df4d885.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}

	final Audioplayer_1580283187_743df4d885 this$0;
	final AudioItem item;
}
