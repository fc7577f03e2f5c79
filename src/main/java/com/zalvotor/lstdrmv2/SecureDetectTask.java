/*
 * Watches the device once a second on a daemon thread and tells JavaScript about each watched
 * condition when it first appears. The event is sent as the LstDrmv2SecureEvent device event. Two
 * volatile switches, set from other threads by the start and stop methods, choose which checks
 * run. Screen capture detection checks FLAG_SECURE on the current activity's window and counts the
 * displays. Secure test mode checks the USB debugging setting. Starting and stopping secure test
 * mode also silences and then restores do-not-disturb, but only when notification policy access is
 * granted.
 */
package com.zalvotor.lstdrmv2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SecureDetectTask extends Thread {
    private static String EVENT_NAME = "LstDrmv2SecureEvent";
    private final ReactApplicationContext reactContext;
    private volatile boolean isScreenCaptureDetectionOn = false;
    private volatile boolean isSecureTestModeDetectionOn = false;
    /**
     * Holds the result codes already sent that are still present. A code leaves the set when its
     * check comes back clean, so if the condition appears again it is reported again.
     */
    private final Set<Integer> reportedFindings = ConcurrentHashMap.newKeySet();
    /**
     * Holds the do-not-disturb filter that was active before secure test mode silenced it;
     * INTERRUPTION_FILTER_UNKNOWN means nothing is saved.
     */
    private int savedInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;

    public SecureDetectTask(String name, ReactApplicationContext reactContext) {
        super(name);
        this.reactContext = reactContext;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                if (isScreenCaptureDetectionOn) {
                    Activity activity = reactContext.getCurrentActivity();
                    // With no current activity the finding counts as absent, which also clears an
                    // earlier FLAG_SECURE report.
                    report(LstDrmv2Module.ERR_FLAG_SECURE_NOT_ENABLED, activity != null
                                    && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0,
                            "FLAG_SECURE is not set on the window of " + activity);
                    DisplayManager dm = (DisplayManager) reactContext.getSystemService(Context.DISPLAY_SERVICE);
                    int noOfDisplays = dm.getDisplays().length;
                    report(LstDrmv2Module.ERR_MULTIPLE_SCREENS, noOfDisplays > 1, noOfDisplays + " displays present");
                }
                if (isSecureTestModeDetectionOn) {
                    report(LstDrmv2Module.ERR_USB_DEBUG_ENABLED,
                            Settings.Global.getInt(reactContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1,
                            "USB debugging is enabled");
                }
            } catch (Exception e) {
                // An exception in one pass is printed, and the loop carries on with the next pass
                // a second later.
                e.printStackTrace();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interrupting the thread during its sleep ends it; the loop has no other return.
                return;
            }
        }
    }

    /* Sends a finding to JavaScript once, when it appears. */
    private void report(int resultCode, boolean isFound, String exceptionTrace) {
        if (!isFound) {
            reportedFindings.remove(resultCode);
        } else if (reportedFindings.add(resultCode)) {
            WritableMap event = Arguments.createMap();
            event.putInt("result", resultCode);
            event.putString("exceptionTrace", exceptionTrace);
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_NAME, event);
        }
    }

    public void startScreenCaptureDetection() {
        isScreenCaptureDetectionOn = true;
    }

    public synchronized void startSecureTestModeDetection() {
        isSecureTestModeDetectionOn = true;
        NotificationManager nm = getNotificationManager();
        // Saves the filter only when none is saved yet, so a second start does not overwrite the
        // user's filter with NONE.
        if (nm.isNotificationPolicyAccessGranted() && savedInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
            savedInterruptionFilter = nm.getCurrentInterruptionFilter();
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        }
    }

    public synchronized void stopSecureTestModeDetection() {
        isSecureTestModeDetectionOn = false;
        // Clearing the USB finding lets the next start report it again if debugging is still on.
        reportedFindings.remove(LstDrmv2Module.ERR_USB_DEBUG_ENABLED);
        NotificationManager nm = getNotificationManager();
        if (nm.isNotificationPolicyAccessGranted() && savedInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
            nm.setInterruptionFilter(savedInterruptionFilter);
            savedInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
        }
    }

    public void pinApp() {
        final Activity activity = reactContext.getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startLockTask();
            }
        });
    }

    public Boolean isAppPinnned() {
        ActivityManager am = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Any lock task state other than none counts as pinned, whether the app is pinned or fully
        // locked.
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    public void requestDndAccess() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        // NEW_TASK is needed because the settings screen is started from the application context,
        // not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
    }

    public Boolean hasDndAccess() {
        return getNotificationManager().isNotificationPolicyAccessGranted();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
