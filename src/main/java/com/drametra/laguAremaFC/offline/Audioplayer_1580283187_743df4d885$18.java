package com.drametra.laguAremaFC.offline;

/**
 * Fallback when no metadata is used: only the title and location come from the item, and the other
 * fields are emptied.
 */
final class Audioplayer_1580283187_743df4d885$18 implements
		Runnable {
	Audioplayer_1580283187_743df4d885$18(
			final Audioplayer_1580283187_743df4d885 this$0,
			final AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1580283187_743df4d885.access$5300(this.this$0);
		// Unlike the metadata path, access$5500 runs here before the fields are filled.
		Audioplayer_1580283187_743df4d885.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoGenre = "";
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoLocation = this.item.location;
		Audioplayer_1580283187_743df4d885.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audioplayer_1580283187_743df4d885 this$0;
	final AudioItem item;
}
