// Stand-in for React Native's bridge: the real react-android's Arguments.createMap() builds a WritableNativeMap,
// whose class loads React Native's native library, built for Android devices only, so it cannot run on the JVM.
// Called members only.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the methods that JavaScript may call; the host finds them at run time. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
