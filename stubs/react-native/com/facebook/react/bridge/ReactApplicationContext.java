// Stand-in for React Native's bridge: the real react-android's Arguments.createMap() builds a WritableNativeMap,
// whose class loads React Native's native library, built for Android devices only, so it cannot run on the JVM.
// Called members only.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's context as the modules get it: the application, the activity in front, and the way to JavaScript. */
public class ReactApplicationContext extends ContextWrapper {
    /** Each event sent to JavaScript, as {name, data}, for the host and the tests to read. */
    public final List<Object[]> emittedEvents = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;

    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = (eventName, data) -> {
        System.out.println("event " + eventName + " " + data);
        emittedEvents.add(new Object[] {eventName, data});
    };

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The host calls it when an activity comes to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    /** Only the device event emitter is served. */
    public <T> T getJSModule(Class<T> jsModule) {
        return jsModule.cast(eventEmitter);
    }
}
