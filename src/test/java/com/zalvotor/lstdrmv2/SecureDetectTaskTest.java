package com.zalvotor.lstdrmv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.List;

public class SecureDetectTaskTest extends ModuleTestBase {
    private static final JavaOnlyMap NO_INPUTS = new JavaOnlyMap();

    private Activity startActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext.onHostResume(activity);
        return activity;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The result codes of all secure events sent to JavaScript so far, after waiting the given time. */
    private List<Integer> eventsAfter(long millis) throws InterruptedException {
        Thread.sleep(millis);
        List<Integer> resultCodes = new ArrayList<>();
        for (Object[] event : reactContext.emittedEvents) {
            assertEquals("LstDrmv2SecureEvent", event[0]);
            resultCodes.add(result(event[1]));
        }
        return resultCodes;
    }

    @Test
    public void screenCaptureFindingsReachJavaScriptOnceEach() throws Exception {
        startActivity();
        module.startScreenCaptureDetection(NO_INPUTS);
        assertEquals(List.of(LstDrmv2Module.ERR_FLAG_SECURE_NOT_ENABLED), eventsAfter(2500));
        ShadowDisplayManager.addDisplay("w800dp-h600dp");
        assertEquals(List.of(LstDrmv2Module.ERR_FLAG_SECURE_NOT_ENABLED, LstDrmv2Module.ERR_MULTIPLE_SCREENS), eventsAfter(2500));
    }

    @Test
    public void securedWindowOnOneDisplayGivesNoFinding() throws Exception {
        startActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        module.startScreenCaptureDetection(NO_INPUTS);
        assertEquals(List.of(), eventsAfter(2500));
    }

    @Test
    public void testModeReportsUsbDebuggingAndHoldsDoNotDisturbWithAccess() throws Exception {
        NotificationManager nm = notificationManager();
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        Settings.Global.putInt(reactContext.getContentResolver(), Settings.Global.ADB_ENABLED, 1);

        module.startSecureTestModeDetection(NO_INPUTS);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        assertEquals(List.of(LstDrmv2Module.ERR_USB_DEBUG_ENABLED), eventsAfter(2500));
        module.stopSecureTestModeDetection(NO_INPUTS);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    }

    @Test
    public void testModeWithoutDndAccessLeavesDoNotDisturbAlone() {
        NotificationManager nm = notificationManager();
        int filter = nm.getCurrentInterruptionFilter();
        module.startSecureTestModeDetection(NO_INPUTS);
        assertEquals(filter, nm.getCurrentInterruptionFilter());
        module.stopSecureTestModeDetection(NO_INPUTS);
        assertEquals(filter, nm.getCurrentInterruptionFilter());
    }

    @Test
    public void pinAppPinsTheCurrentActivity() throws Exception {
        startActivity();
        assertEquals(false, resolve(module::isAppPinnned));
        module.pinApp(NO_INPUTS);
        assertEquals(true, resolve(module::isAppPinnned));
    }

    @Test
    public void requestDndAccessOpensItsSettingsAndHasDndAccessFollowsTheGrant() throws Exception {
        module.requestDndAccess(NO_INPUTS);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(false, resolve(module::hasDndAccess));
        shadowOf(notificationManager()).setNotificationPolicyAccessGranted(true);
        assertEquals(true, resolve(module::hasDndAccess));
    }
}
