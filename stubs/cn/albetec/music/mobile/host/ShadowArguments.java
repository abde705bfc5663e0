// Stand-in for React Native's JNI maps: Arguments.createMap() and createArray() build
// WritableNativeMap and WritableNativeArray, whose native library can't load here, so this
// Robolectric shadow hands on to React Native's own JavaOnlyMap and JavaOnlyArray.
package cn.albetec.music.mobile.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
