package com.drametra.laguAremaFC.offline;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Columns are fitted to the width on large screens only.
     */
    public static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
}
