package com.drametra.laguAremaFC.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, which stands in for the device, and prints what the screen
 * shows: the listed tracks, then the track info of the first one after a tap on it. It does only
 * the host's part: runs the services the player starts and lets the main looper run.
 *
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        final AudioPlayer   player  = startPlayer();
        final RecyclerView  list    = player.findViewById(R.id.track_list);

        System.out.println("Tracks:");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }

        System.out.println("Tap on \"" + ((TextView) list.getChildAt(0)).getText() + "\":");
        list.getChildAt(0).performClick();
        for (int i = 0; i < 1000 && shadowOf(player).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        final AlertDialog   info    = (AlertDialog) shadowOf(player).getDialogById(2);

        System.out.println(shadowOf(info).getTitle());
        System.out.println(shadowOf(info).getMessage());
    }

    /**
     * Starts AudioPlayer and runs each PlaylistManager intent it sends: the service handles it on
     * its own thread and stops itself, and its broadcasts reach the player through the main looper.
     */
    static AudioPlayer startPlayer() throws Exception {
        final Application   app     = RuntimeEnvironment.getApplication();
        final AudioPlayer   player  = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        Intent              intent;

        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final PlaylistManager   service = Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1).get();

            for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return player;
    }
}
