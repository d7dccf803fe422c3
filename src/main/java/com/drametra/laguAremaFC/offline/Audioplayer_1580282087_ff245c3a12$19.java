/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * track fields unchanged.
 */
package com.drametra.laguAremaFC.offline;

import android.widget.Toast;

final class Audioplayer_1580282087_ff245c3a12$19 implements Runnable {
    final AudioPlayer audioPlayer;

    Audioplayer_1580282087_ff245c3a12$19(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer,R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
