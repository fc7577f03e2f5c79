/*
 * Checks three things: that the package registers one module named LstDrmv2, that its two start
 * timestamps are in Unix seconds, and that getFpsCertUrl is refused.
 */
package com.zalvotor.lstdrmv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;

import java.util.List;

public class LstDrmv2ModuleTest extends ModuleTestBase {
    @Test
    public void packageHandsReactNativeTheModuleNamedLstDrmv2() {
        List<NativeModule> modules = new LstDrmv2Package().createNativeModules(reactContext);
        assertEquals(1, modules.size());
        assertEquals("LstDrmv2", modules.get(0).getName());
    }

    @Test
    public void startTimestampsAreDeviceBootAndModuleStartInSeconds() throws Exception {
        long nowSec = System.currentTimeMillis() / 1000;
        long moduleStart = Long.parseLong((String) resolve(module::getDrmModuleStartTimeStampInSec));
        // The module start time must be no more than 5 seconds in the past and no more than 1
        // second ahead, which allows for truncation to whole seconds.
        assertTrue(nowSec - moduleStart <= 5 && moduleStart <= nowSec + 1);
        long bootTime = Long.parseLong((String) resolve(module::getDeviceStartTimeStampInSec));
        // Boot time is now minus the elapsed realtime: with now at 1000 s and 300 s since boot it
        // is 700, and it may be off by 2.
        assertEquals(nowSec - SystemClock.elapsedRealtime() / 1000, bootTime, 2);
    }

    @Test
    public void fpsCertUrlIsNotSupportedOnAndroid() throws Exception {
        Object drmResult = resolve(module::getFpsCertUrl);
        assertEquals(LstDrmv2Module.ERR_PROGRAMMING_ERROR, result(drmResult));
        assertEquals("getFpsCertUrl Not supported in android", ((ReadableMap) drmResult).getString("exceptionTrace"));
    }
}
