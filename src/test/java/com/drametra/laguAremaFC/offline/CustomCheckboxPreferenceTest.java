/*
 * Checks how CustomCheckboxPreference binds its title: a single-line title view ends up showing
 * the whole title and allowed to wrap, and a row with no title view binds without throwing.
 */
package com.drametra.laguAremaFC.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    /**
     * The full text is compared after binding, so any shortening of the title would show.
     */
    private static final String LONG_TITLE =
            "Keep the downloaded songs in the cache after the playlist has been played to its end";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void boundTitleMayWrap() {
        LinearLayout row = new LinearLayout(app);
        TextView title = new TextView(app);
        // Gives the view the id the binding is expected to look up.
        title.setId(android.R.id.title);
        // Starts as single-line so the test can see the binding turn that off.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle(LONG_TITLE);

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals(LONG_TITLE, title.getText().toString());
        assertFalse(title.isSingleLine());
    }

    @Test
    public void layoutWithoutTitleBinds() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle(LONG_TITLE);

        // Passes as long as binding throws nothing. A row with no title view has nothing else to
        // check.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(app)));
    }
}
