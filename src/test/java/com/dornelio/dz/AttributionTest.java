/*
 * Verifies the AppsFlyer plug-in by replacing AppsFlyerLib.getInstance with a Mockito mock, then
 * starting the app and sending script calls through the bridge. Each test checks which SDK method
 * receives which arguments.
 */
package com.dornelio.dz;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

/** What the app hands the AppsFlyer SDK, seen through a mock of it. */
public class AttributionTest extends ScriptTest {
    /**
     * Static mock of AppsFlyerLib, open for the length of one test.
     */
    private MockedStatic<AppsFlyerLib> sdk;
    private final AppsFlyerLib lib = mock(AppsFlyerLib.class);

    @Before
    public void startWithSdkSeen() {
        // Registered before start, so the plug-in's init already gets the mock.
        sdk = mockStatic(AppsFlyerLib.class);
        sdk.when(AppsFlyerLib::getInstance).thenReturn(lib);
        start();
    }

    @After
    public void release() {
        // Mockito keeps a static mock active until it is closed; opening another one for the same
        // class on this thread while one is active throws.
        sdk.close();
    }

    @Test
    public void startInitsAndLaunchesAndPauseReachesTheSdk() {
        // init and start both receive the dev key; the other arguments are not checked.
        verify(lib).init(eq("YOUR_APPSFLYER_DEV_KEY"), any(), any(Context.class));
        verify(lib).start(any(Context.class), eq("YOUR_APPSFLYER_DEV_KEY"), any());
        // Pausing the activity must reach the SDK through the plug-in's onPause.
        getInstrumentation().callActivityOnPause(activity);
        verify(lib).onPause(any(Activity.class));
    }

    @Test
    public void trackEventLogsTheJsonValuesOrAnEmptyMap() {
        // The nested json object arrives as a Map of its values.
        call("js_trackEvent", "{\"callbackIdx\":0,\"jsonStr\":\"{\\\"eventId\\\":\\\"level_up\\\",\\\"json\\\":{\\\"level\\\":3,\\\"coins\\\":120}}\"}");
        verify(lib).logEvent(any(Context.class), eq("level_up"), eq(Map.of("level", 3, "coins", 120)));
        // A json value that is a string rather than an object yields an empty map, and no
        // callbackIdx is needed.
        call("js_trackEvent", "{\"jsonStr\":\"{\\\"eventId\\\":\\\"bad\\\",\\\"json\\\":\\\"oops\\\"}\"}");
        verify(lib).logEvent(any(Context.class), eq("bad"), eq(Map.of()));
    }

    @Test
    public void settersHandOnBareOrWrappedValues() {
        // Bare strings and jsonStr wrappers must both reach the setters unchanged.
        call("js_setCustomerUserId", "user-7");
        call("js_setPhoneNumber", "{\"jsonStr\":\"+33123\"}");
        call("js_setEmail", "a@b.c");
        call("js_setCurrencyCode", "{\"callbackIdx\":0,\"jsonStr\":\"USD\"}");
        call("js_setAppInviteOneLink", "aBcD");
        verify(lib).setCustomerUserId("user-7");
        verify(lib).setPhoneNumber("+33123");
        verify(lib).setUserEmails("a@b.c");
        verify(lib).setCurrencyCode("USD");
        verify(lib).setAppInviteOneLink("aBcD");
    }

    @Test
    public void trackLocationLogsTheCoordinates() {
        // The coordinates are given at the top level, without a jsonStr wrapper.
        call("js_trackLocation", "{\"latitude\":48.85,\"longitude\":2.35}");
        verify(lib).logLocation(any(Context.class), eq(48.85), eq(2.35));
    }
}
