package com.drametra.laguAremaFC.offline;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast. No track info fields or trackInfoReady
 * are changed.
 */
final class Audioplayer_1580283187_743df4d885$19 implements
		Runnable {
	Audioplayer_1580283187_743df4d885$19(
			final AudioPlayer player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final AudioPlayer player;
}
