/*
 * Launches BootActivity without passing the licence check, so the launch always ends refused, and
 * then checks each licence dialog's buttons. The tests read the same bootPrefs file the app uses
 * to see what the check wrote. networkAndClockErrorsOpenTheirSettings sets the static response and
 * reason itself and calls postLicenseCheck, to reach dialogs that a refusal never shows. The last
 * test drives CustomPolicy's retry counting directly.
 */
package com.draratro.android.psone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.draratro.R;

import com.android.vending.licensing.CustomPolicy;
import com.android.vending.licensing.Policy.LicenseResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The launch and the licence check, whose stand-ins all refuse. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestDevice.reset();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bootPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void launchEndsInLicenceExpiredDialogAndBuyNowOpensTheStore() {
        // A non-zero retry count is stored first, so finding it reset to 0 shows that the answer
        // went through CustomPolicy.
        prefs.edit().putInt("RetryCount", 5).commit();
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
        BootActivity activity = controller.get();

        // The first dialog shown is the progress dialog that covers the running check. The alert
        // comes later.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // the retail check ran through CustomPolicy, whose NOT_LICENSED answer resets the retry count
        assertEquals(0, prefs.getInt("RetryCount", -1));
        AlertDialog dialog = TestDevice.latestAlert(R.string.license_expired_message);

        TestDevice.press(dialog, Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals("http://market.android.com/details?id=com.draratro", store.intent.getDataString());
        // The activity must stay open while the store is showing and close only when the store
        // returns its result.
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceExpiredCancelCloses() {
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        TestDevice.press(TestDevice.latestAlert(R.string.license_expired_message), Dialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkAndClockErrorsOpenTheirSettings() {
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        int[][] cases = {
            {CommonFunctions.LICENSE_NETWORK_ERROR, R.string.license_network_error_message},
            {CommonFunctions.LICENCE_CLOCK_CHANGED, R.string.error_datetime_no_auto},
        };
        String[] actions = {Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_DATE_SETTINGS};
        for (int i = 0; i < cases.length; i++) {
            // The response and the error reason are both set to the case's code before the result
            // is posted, so the dialog chosen depends on that code alone.
            CommonFunctions.mLicenseResponse = cases[i][0];
            CommonFunctions.mErrorReason = cases[i][0];
            activity.postLicenseCheck();
            TestDevice.press(TestDevice.latestAlert(cases[i][1]), Dialog.BUTTON_POSITIVE);
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void customPolicyAllowsRetriesWhileFewerThanTenAreCounted() {
        CustomPolicy policy = new CustomPolicy(RuntimeEnvironment.getApplication());
        // Each of the first ten RETRY answers still allows access; the eleventh refuses it.
        for (int i = 0; i < 10; i++) {
            policy.processServerResponse(LicenseResponse.RETRY, null);
            assertTrue("retry " + (i + 1), policy.allowAccess());
        }
        policy.processServerResponse(LicenseResponse.RETRY, null);
        assertFalse(policy.allowAccess());

        // A LICENSED answer lets a following RETRY be allowed again. A NOT_LICENSED answer refuses
        // at once.
        policy.processServerResponse(LicenseResponse.LICENSED, null);
        assertTrue(policy.allowAccess());
        policy.processServerResponse(LicenseResponse.RETRY, null);
        assertTrue(policy.allowAccess());

        policy.processServerResponse(LicenseResponse.NOT_LICENSED, null);
        assertFalse(policy.allowAccess());
    }
}
