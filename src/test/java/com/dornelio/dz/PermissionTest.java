/*
 * Drives js_requestPermission through each outcome the script can get: GRANTED, DENIED,
 * REJECT_SETTING and BACK_FROM_SETTING. Robolectric's shadows play the user, the package manager's
 * rationale flag and the settings screen. Each reply is read as index 7, a tab and the result.
 */
package com.dornelio.dz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bk.lib.mgr_plat.permission.PermissionUtil;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PermissionTest extends ScriptTest {
    /**
     * Callback index 7 and one permission name, so every expected reply starts with 7 and a tab.
     */
    private static final String REQUEST = "{\"callbackIdx\":7,\"jsonStr\":\"[\\\"RECORD_AUDIO\\\"]\"}";

    /** Whether Android would explain the permission before asking for it again. */
    private void wouldExplain(boolean explain) {
        // Sets what shouldShowRequestPermissionRationale returns; with it false, a denial here
        // leads to the always-denied dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, explain);
    }

    /** Refused for good: the always-denied dialog. */
    private AlertDialog refuseForGood() throws Exception {
        // With no permissions granted and the flag left false, a denial brings up the help dialog
        // instead of a reply.
        start();
        call("js_requestPermission", REQUEST);
        answerPermissionRequest(false);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(com.bk.lib.mgr_plat.R.string.help),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(com.bk.lib.mgr_plat.R.string.string_help_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No reply is sent until the user picks a button.
        assertTrue(replies.isEmpty());
        return dialog;
    }

    @Test
    public void grantedGivesGranted() throws Exception {
        // Granted before the app starts, so the call succeeds without answering a request.
        start(Manifest.permission.RECORD_AUDIO);
        call("js_requestPermission", REQUEST);
        await(replied("7\tGRANTED"));
        assertTrue(PermissionUtil.hasPermissions(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void refusedWhileAndroidWouldExplainGivesDenied() throws Exception {
        start();
        call("js_requestPermission", REQUEST);
        // Set after the call but before the answer, so it affects the check made after the denial
        // and not a rationale before the request.
        wouldExplain(true);
        answerPermissionRequest(false);
        await(() -> !replies.isEmpty());
        assertEquals(List.of("7\tDENIED"), replies);
    }

    @Test
    public void alwaysDeniedDialogQuitGivesRejectSetting() throws Exception {
        refuseForGood().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the main looper run what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7\tREJECT_SETTING"), replies);
    }

    @Test
    public void alwaysDeniedDialogSettingsRoundTripGivesBackFromSetting() throws Exception {
        refuseForGood().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        do { // after the bridge's own permission request
            settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.dornelio.dz", settings.getDataString());
        assertTrue(replies.isEmpty());
        // Even a cancelled return from settings gives BACK_FROM_SETTING.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("7\tBACK_FROM_SETTING"), replies);
    }

    @Test
    public void rationaleResumesTheRequestOrCancelsIt() throws Exception {
        start();
        // Set before the call, so a rationale dialog appears before any request.
        wouldExplain(true);
        call("js_requestPermission", REQUEST);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !replies.isEmpty());
        assertEquals(List.of("7\tDENIED"), replies);
        // Cancelling the rationale starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clears the last dialog, so the wait below sees a new one.
        ShadowAlertDialog.reset();
        call("js_requestPermission", REQUEST);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Continuing past the rationale starts the real request, which is then granted.
        answerPermissionRequest(true);
        await(replied("7\tGRANTED"));
    }
}
