// Stand-in for React Native's bridge: the real react-android's Arguments.createMap() builds a WritableNativeMap,
// whose class loads React Native's native library, built for Android devices only, so it cannot run on the JVM.
// Called members only.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    ReadableType getType(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);
}
