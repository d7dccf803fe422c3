/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.drametra.laguAremaFC.offline;

import android.widget.Toast;

final class Audioplayer_1580282502_b8407cb3d7$19 implements Runnable {
    final AudioPlayer activity;

    Audioplayer_1580282502_b8407cb3d7$19(AudioPlayer activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
