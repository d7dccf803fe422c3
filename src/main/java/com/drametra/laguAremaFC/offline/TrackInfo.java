package com.drametra.laguAremaFC.offline;

import android.net.Uri;

/**
 * Where a track's audio is, as TrackInfoTask found it: a source that MediaMetadataRetriever can
 * read.
 */
public class TrackInfo {
    public final Uri uri;

    public TrackInfo(Uri uri) {
        this.uri    = uri;
    }
}
