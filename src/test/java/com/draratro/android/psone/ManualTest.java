/*
 * Checks that ManualActivity reads its pages from the manual/ entries of the pack, undoes the
 * scrambling shown in scrambled(), loads manual/000 first and follows links by entry name. It also
 * checks that without a pack it shows an alert that closes the activity.
 */
package com.draratro.android.psone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.draratro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The manual, read from the pack's manual/ folder. */
@RunWith(RobolectricTestRunner.class)
public class ManualTest {

    @Before
    public void setUp() {
        TestDevice.reset();
    }

    /** A page as the pack stores it: each 7-bit character rotated left by four. */
    private static String scrambled(String page) {
        StringBuilder stored = new StringBuilder();
        for (char c : page.toCharArray()) {
            // For 'A' (65): 65 << 4 is 1040, 65 >> 3 is 8, and 1048 & 127 is 24. Only 7-bit
            // characters survive intact, which fits the US-ASCII encoding that TestDevice.zip
            // applies.
            stored.append((char) (((c << 4) | (c >> 3)) & 127));
        }
        return stored.toString();
    }

    @Test
    public void manualShowsTheFirstPageAndFollowsLinks() throws Exception {
        String first = "<html><a href=\"001\">Controls</a></html>";
        String second = "<html>Press start.</html>";
        TestDevice.write(TestDevice.PACK, TestDevice.zip(
                "manual/000", scrambled(first), "manual/001", scrambled(second)));
        // The page loaded first must be manual/000, with its scrambling undone.
        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class).setup().get();
        WebView view = (WebView) activity.findViewById(R.id.manualView);
        assertEquals(first, shadowOf(view).getLastLoadDataWithBaseURL().data);

        // A link's href is the entry's name under manual/. Following it must be handled in the
        // app, which returns true, and load manual/001.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "001"));
        assertEquals(second, shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void withoutPackManualNotFoundClosesOnOk() {
        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class).setup().get();
        TestDevice.press(TestDevice.latestAlert(R.string.game_manual_found_error), Dialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
