package com.drametra.laguAremaFC.offline;

import android.widget.Toast;

final class Audioplayer_1580282813_b8d31d0cc8$19
    implements Runnable
{

    final AudioPlayer this$0;

    Audioplayer_1580282813_b8d31d0cc8$19(AudioPlayer arg)
    {
        this$0 = arg;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
