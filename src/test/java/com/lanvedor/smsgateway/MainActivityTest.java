/*
 * Starts MainActivity under Robolectric the two ways the app gets started. One is with the extras
 * of a call-ended notification tap, checking the lead fields and formatted duration it shows. The
 * other is from the launcher, checking which permissions it asks for.
 */
package com.lanvedor.smsgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void callEndedTapShowsLeadAndDuration() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("lead_action", "open_call_log").putExtra("lead_id", 1).putExtra("call_duration", 125);
        String shown = shownText(Robolectric.buildActivity(MainActivity.class, tap).setup().get());
        assertTrue(shown, shown.contains("Priya Sharma") && shown.contains("Office Fit-out"));
        assertTrue(shown, shown.contains("2m 5s"));
    }

    @Test
    public void launcherStartAsksForReceiverPermissions() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // POST_NOTIFICATIONS is expected, so this runs on an SDK of 33 or later, and the order
        // must match the request list.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * setContentView puts MainActivity's TextView as the only child of the content frame, so child
     * 0 holds the shown text.
     */
    static String shownText(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
