/*
 * Gives React Native the native modules of this library: a list that holds one LstDrmv2Module,
 * built on the application context React Native passes in.
 */
package com.zalvotor.lstdrmv2;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactPackage;

import java.util.ArrayList;
import java.util.List;

public class LstDrmv2Package implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<NativeModule>();
        modules.add(new LstDrmv2Module(reactContext));
        return modules;
    }
}
