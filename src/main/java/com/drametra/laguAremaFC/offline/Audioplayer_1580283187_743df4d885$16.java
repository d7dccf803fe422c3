/*
 * Callback tying a track-info request to its player and item: results go to
 * AudioPlayer.onTrackInfoLoaded, and errors are recorded on the player only for status codes -3
 * and -1; other codes are dropped.
 */
package com.drametra.laguAremaFC.offline;

final class Audioplayer_1580283187_743df4d885$16 implements
		TrackInfoTask.TrackInfoCallback {
	Audioplayer_1580283187_743df4d885$16(
			final AudioPlayer player,
			final AudioItem audioItem) {
		this.player = player;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		AudioPlayer.onTrackInfoLoaded(this.player, this.item,
				trackInfo);
	}

	@Override
	public final void onError(final String message, final int statusCode) {
		// remember the error of a track whose info could not be fetched
		if ((statusCode == -3)
				|| (statusCode == -1)) {
			this.player.trackInfoError = message;
		}
	}

	final AudioPlayer player;
	final AudioItem item;
}
