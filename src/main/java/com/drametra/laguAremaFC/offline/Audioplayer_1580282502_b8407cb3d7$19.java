package com.drametra.laguAremaFC.offline;

import android.widget.Toast;

final class Audioplayer_1580282502_b8407cb3d7$19 implements Runnable {
    final AudioPlayer activity;

    Audioplayer_1580282502_b8407cb3d7$19(AudioPlayer audioplayer_1580282502_b8407cb3d7) {
        this.activity = audioplayer_1580282502_b8407cb3d7;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
