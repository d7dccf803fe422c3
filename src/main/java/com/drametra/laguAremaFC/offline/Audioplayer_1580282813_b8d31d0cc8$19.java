/*
 * Closes dialog 3 on the player and shows the unable_to_get_track_info string as a long toast.
 */
package com.drametra.laguAremaFC.offline;

import android.widget.Toast;

final class Audioplayer_1580282813_b8d31d0cc8$19
    implements Runnable
{

    final AudioPlayer player;

    Audioplayer_1580282813_b8d31d0cc8$19(AudioPlayer player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
