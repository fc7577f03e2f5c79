package com.zalvotor.lstdrmv2.example;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zalvotor.lstdrmv2.LstDrmv2Package;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The host's part, played as React Native plays it: an app context with a started activity in front, the modules
 * from LstDrmv2Package, then each call of the file that -Dcalls names, one JSON line
 * {"method": NAME, "args": {...}} at a time, to the @ReactMethod of that name. It prints what each call resolves
 * to, as JSON; the bridge stand-in prints each event. Not a test: run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void runCalls() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.onHostResume(activity);
        List<NativeModule> modules = new LstDrmv2Package().createNativeModules(reactContext);

        try (BufferedReader calls = new BufferedReader(new FileReader(System.getProperty("calls")))) {
            for (String line; (line = calls.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    JSONObject call = new JSONObject(line);
                    System.out.println(call(modules, call.getString("method"), toMap(call.optJSONObject("args"))));
                }
            }
        }
        Thread.sleep(2000); // for events that are still on their way
    }

    private static String call(List<NativeModule> modules, String name, ReadableMap args) throws Exception {
        for (NativeModule module : modules) {
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                    if (method.getParameterCount() == 1) {
                        method.invoke(module, args);
                        return name + " called";
                    }
                    CompletableFuture<Object> answer = new CompletableFuture<>();
                    method.invoke(module, args, (Promise) answer::complete);
                    try {
                        Object value = answer.get(20, TimeUnit.SECONDS);
                        return name + " -> " + (value instanceof String ? JSONObject.quote((String) value) : value);
                    } catch (TimeoutException e) {
                        return name + " -> no answer";
                    }
                }
            }
        }
        return name + ": no such method";
    }

    private static ReadableMap toMap(JSONObject json) throws Exception {
        List<Object> keysAndValues = new ArrayList<>();
        for (Iterator<String> keys = json == null ? new ArrayList<String>().iterator() : json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            keysAndValues.add(key);
            keysAndValues.add(value instanceof JSONObject ? toMap((JSONObject) value) : value == JSONObject.NULL ? null : value);
        }
        return JavaOnlyMap.of(keysAndValues.toArray());
    }
}
