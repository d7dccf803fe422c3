package com.drametra.laguAremaFC.offline;

import android.content.Context;

// SKELETON: the grid helper fills this in.
public final class DisplayUtils {
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean shouldAdaptColumns(Context context) {
        return false;
    }
}
