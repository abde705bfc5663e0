/*
 * Registers the visualizer with React Native: one AudioVisualizerModule for capture and one
 * AudioSpectrumViewManager for the spectrum view, created anew for each React application context
 * passed in.
 */
package cn.albetec.music.mobile.visualizer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class AudioVisualizerPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new AudioVisualizerModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(new AudioSpectrumViewManager());
  }
}
