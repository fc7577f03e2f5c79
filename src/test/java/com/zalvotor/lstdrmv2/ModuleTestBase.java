package com.zalvotor.lstdrmv2;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The module as LstDrmv2Package hands it to React Native, and its calls as JavaScript makes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    protected ReactApplicationContext reactContext;
    protected LstDrmv2Module module;

    protected interface ReactCall {
        void call(ReadableMap inputs, Promise promise);
    }

    @Before
    public void createModule() {
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = (LstDrmv2Module) new LstDrmv2Package().createNativeModules(reactContext).get(0);
    }

    /** Calls the method with the given keys and values and returns what its promise resolves to. */
    protected static Object resolve(ReactCall method, Object... inputs) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        method.call(JavaOnlyMap.of(inputs), answer::complete);
        return answer.get(20, TimeUnit.SECONDS);
    }

    protected static int result(Object drmResult) {
        return (int) ((ReadableMap) drmResult).getDouble("result");
    }

    protected static String additionalParam(Object drmResult, String name) {
        return ((ReadableMap) drmResult).getMap("additionalParams").getString(name);
    }
}
