// Stand-in for React Native's bridge: the real react-android's Arguments.createMap() builds a WritableNativeMap,
// whose class loads React Native's native library, built for Android devices only, so it cannot run on the JVM.
// Called members only.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
