package com.drametra.laguAremaFC.offline;

/**
 * Fallback when no metadata is used: only the title and location come from the item, and the other
 * fields are emptied.
 */
final class Audioplayer_1580283187_743df4d885$18 implements
		Runnable {
	Audioplayer_1580283187_743df4d885$18(
			final AudioPlayer this$0,
			final AudioItem audioItem) {
		this.this$0 = this$0;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		AudioPlayer.hideProgress(this.this$0);
		// Unlike the metadata path, refreshControls runs here before the fields are filled.
		AudioPlayer.refreshControls(this.this$0);
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackDetails = "";
		this.this$0.trackLocation = this.item.location;
		AudioPlayer.updateTrackInfo(this.this$0);
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}

	final AudioPlayer this$0;
	final AudioItem item;
}
