package com.drametra.laguAremaFC.offline;

import android.app.Activity;

// SKELETON: the player helper fills this in.
public class AudioPlayer extends Activity {
    String  trackTitle;
    String  trackArtist;
    String  trackAlbum;
    String  trackGenre;
    String  trackDetails;
    String  trackLocation;
    boolean trackInfoReady;
    String  trackInfoError;

    static void access$3300(AudioPlayer player, AudioItem item, TrackInfo trackInfo) {
    }

    static void access$5300(AudioPlayer player) {
    }

    static void access$5100(AudioPlayer player) {
    }

    static void access$5500(AudioPlayer player) {
    }
}
