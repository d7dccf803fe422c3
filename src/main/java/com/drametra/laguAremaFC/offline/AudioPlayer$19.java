/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.drametra.laguAremaFC.offline;

import android.widget.Toast;

final class  AudioPlayer$19 implements Runnable {
    final AudioPlayer player;
    AudioPlayer$19 (final AudioPlayer player) {
        this.player = player;
    }
    
    @Override
    public final void run()    {
    
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
