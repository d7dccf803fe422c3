package com.drametra.laguAremaFC.offline;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;

/**
 * Finds where a track's audio is and checks that it can be read. The songs ship with the app as
 * raw resources: a track's location is the resource's file name, e.g. "song_one.wav" for
 * R.raw.song_one. Run it off the main thread; the callback is called on the same thread. A
 * failure gives onError -1 when there is no audio for the location, -3 when it can't be read.
 */
public class TrackInfoTask implements Runnable {
    public interface TrackInfoCallback {
        void onTrackInfo(TrackInfo trackInfo);
        void onError(String message, int statusCode);
    }

    private final Context           context;
    private final AudioItem         item;
    private final TrackInfoCallback callback;

    public TrackInfoTask(Context context, AudioItem item, TrackInfoCallback callback) {
        this.context    = context;
        this.item       = item;
        this.callback   = callback;
    }

    @Override
    public void run() {
        final String    location    = item.location;
        final int       dot         = location.lastIndexOf('.');
        final String    name        = (dot < 0) ? location : location.substring(0, dot);
        final Resources resources   = context.getResources();
        final int       resId       = resources.getIdentifier(name, "raw", context.getPackageName());

        if (resId == 0) {
            callback.onError("No audio for " + location, -1);
            return;
        }

        try {
            resources.openRawResource(resId).close();
        } catch (IOException | Resources.NotFoundException e) {
            callback.onError("Unable to read " + location, -3);
            return;
        }

        callback.onTrackInfo(new TrackInfo(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId)));
    }
}
