/*
 * Base class for the Robolectric tests. start grants the requested permissions, hooks the bridge's
 * script side to collect replies and builds AppActivity; call then sends a method as the game
 * script would. await and answerPermissionRequest push asynchronous work forward until its result
 * is visible.
 */
package com.dornelio.dz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cocos.lib.JsbBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app and plays the game script's part: calls through the bridge, replies collected. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScriptTest {
    /** Each reply that reaches the script, as "callbackIdx\ttext". */
    protected final List<String> replies = new ArrayList<>();
    /**
     * Set by start and null before it.
     */
    protected AppActivity activity;

    protected void start(String... granted) {
        // Permissions are granted before the activity exists, so plug-ins see them from init on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // Every sendToScript becomes an entry in replies.
        JsbBridge.setScriptCallback((idx, text) -> replies.add(idx + "\t" + text));
        // setup runs create, start and resume, so every plug-in's init has run.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    protected void call(String methodName, String jsonStr) {
        JsbBridge.callByScript(methodName, jsonStr);
    }

    /** Runs the main looper and its clock, and lets background work run, until done holds. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds of 100 ms of looper time, 60 s in all; the short sleep lets
        // background threads progress.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected BooleanSupplier replied(String part) {
        // Matches a substring, so a reply that merely contains the text also counts.
        return () -> replies.stream().anyMatch(r -> r.contains(part));
    }

    /** The permission request AndPermission's bridge activity makes, answered as the user would. */
    protected void answerPermissionRequest(boolean grant) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] started = new Intent[1];
        // The one-element array keeps the found intent across retries, because the lambda cannot
        // assign a local variable.
        await(() -> started[0] != null || (started[0] = shadow.getNextStartedActivity()) != null);
        @SuppressWarnings("unchecked")
        Class<Activity> bridgeClass = (Class<Activity>) Class.forName(started[0].getComponent().getClassName());
        // Building the activity with that intent makes it issue its permission request.
        Activity bridge = Robolectric.buildActivity(bridgeClass, started[0]).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        if (grant) {
            // Granted at the application level before the result arrives, so later permission
            // checks agree with it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivers the user's answer straight to the bridge activity.
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
