/*
 * Opens the settings screen through the drawer of a freshly launched MainActivity and works its
 * preference rows by title. Clicking Gyro and Repeat must leave both saved as true, and Version
 * must show 1.2.1 as its summary. Email us must start a chooser wrapping an ACTION_SEND with the
 * support subject.
 */
package com.evtara.virtualreality.vrvideo;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void switchesSaveTheirSettingAndEmailOpensAChooser() throws Exception {
        AppStart.reset();
        MainActivity activity = AppStart.launchList(folder.getRoot(), 0);
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        shadowOf(activity.getMainLooper()).idle();
        RecyclerView list = ((SettingsFragment) AppStart.shown(activity)).getListView();

        // Each click toggles its preference, and the test expects both to read true afterwards.
        row(list, "Gyro").performClick();
        row(list, "Repeat").performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_gyro", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_repeat", false));
        assertEquals("1.2.1", ((TextView) row(list, "Version").findViewById(android.R.id.summary)).getText().toString());

        row(list, "Email us").performClick();
        // The chooser wraps the email intent in EXTRA_INTENT, so the send action and subject are
        // read from that inner intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("VR Video support", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Only rows currently laid out in the RecyclerView are searched, so a row scrolled out of view
     * is not found.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test with the title it looked for.
        throw new AssertionError("no row " + title);
    }
}
