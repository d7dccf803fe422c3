/*
 * Checks that ColumnGridLayoutManager turns a requested column count into a span count fitted to
 * the RecyclerView's width. The RecyclerView gets 960 px of width inside a plain activity. On the
 * default screen the requested 2 columns stay, and with the large mdpi qualifiers the span becomes
 * 4. The last test attaches the manager before any layout, to check that the span is set only once
 * the width is known.
 */
package com.drametra.laguAremaFC.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The display is 320 px wide on a normal screen and 480 px on a large one (mdpi); the grid is
 * 960 px wide and asks for 2 columns. Fitted to 480 / 2 = 240 px columns it gets 4.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * setup() takes the activity through to resumed and visible, so content set on it can be laid
     * out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);

    private void show() {
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(960, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The view is laid out before the manager is attached, so the manager sees a width of 960 from
     * the start.
     */
    private ColumnGridLayoutManager attachLaidOut() {
        show();
        idle();
        assertEquals(960, recyclerView.getWidth());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        return manager;
    }

    @Test
    public void keepsRequestedColumnsOnNormalScreen() {
        assertEquals(2, attachLaidOut().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w480dp-h640dp-large-port-mdpi")
    public void fitsColumnsToWidthOnLargeScreen() {
        assertEquals(4, attachLaidOut().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w480dp-h640dp-large-port-mdpi")
    public void setsColumnsOnceLaidOutWhenAttachedWithoutWidth() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        show();
        // No layout pass has run yet, so the width is still 0 and the requested 2 columns stand.
        assertEquals(0, recyclerView.getWidth());
        assertEquals(2, manager.getSpanCount());

        // Idling runs the layout pass, and only then does the span change to 4.
        idle();
        assertEquals(4, manager.getSpanCount());
    }
}
