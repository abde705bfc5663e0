/*
 * Builds, for Robolectric tests, the native modules and view managers a React Native app would get
 * from its three packages. All of them share one JsContext whose device events go to the given
 * emitter. Tests look components up by name. createView and updateProps pass JSON props through
 * fromJson into the ReactStylesDiffMap that ViewManagerPropertyUpdater applies. draw then lays the
 * view out and renders frames into a bitmap. The constructor reads the Robolectric application and
 * sets SystemClock, so it must run inside a Robolectric test.
 */
package cn.albetec.music.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import cn.albetec.music.mobile.host.JsContext;
import cn.albetec.music.mobile.palette.CoverPalettePackage;
import cn.albetec.music.mobile.visualizer.AudioVisualizerPackage;
import cn.albetec.music.mobile.visuals.VisualsPackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The React Native host's part: registers the three packages as the app does, finds their modules
 * and view managers by name, sets a view's props through React Native's own updater and draws it.
 */
public class Host {
  /**
   * The one context every module and manager was created with; tests use it to send broadcasts and
   * to reach the content resolver.
   */
  public final JsContext context;
  /**
   * Filled in package order; both lookups scan from the front, so if two entries share a name, the
   * first one registered is returned.
   */
  private final List<NativeModule> modules = new ArrayList<>();
  private final List<ViewManager> managers = new ArrayList<>();

  public Host(RCTDeviceEventEmitter events) {
    // AudioVisualizerModule's System.currentTimeMillis() reads Robolectric's paused clock
    // (robolectric.properties), which starts near 0: set it to the wall clock, as on a phone.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    context = new JsContext(RuntimeEnvironment.getApplication(), events);
    for (ReactPackage reactPackage : Arrays.<ReactPackage>asList(
        new CoverPalettePackage(), new AudioVisualizerPackage(), new VisualsPackage())) {
      modules.addAll(reactPackage.createNativeModules(context));
      managers.addAll(reactPackage.createViewManagers(context));
    }
  }

  /**
   * T is inferred from the caller's assignment and the cast is unchecked, so asking for the wrong
   * type fails with a ClassCastException at the caller rather than here.
   */
  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    for (NativeModule module : modules) {
      if (module.getName().equals(name)) return (T) module;
    }
    throw new IllegalArgumentException("no module " + name);
  }

  public ViewManager viewManager(String name) {
    for (ViewManager manager : managers) {
      if (manager.getName().equals(name)) return manager;
    }
    throw new IllegalArgumentException("no view manager " + name);
  }

  /** Creates the component's view and sets its props, as a first render does. */
  public View createView(String name, JSONObject props) throws JSONException {
    ViewManager manager = viewManager(name);
    // Every view gets tag 1 and a new ThemedReactContext over the shared context. No initial props
    // are passed, so all props are applied by updateProps below.
    View view = manager.createView(
        1, new ThemedReactContext(context, context), null, null, null);
    updateProps(name, view, props);
    return view;
  }

  /** Sets changed props; a null value is a prop that JavaScript removed. */
  public void updateProps(String name, View view, JSONObject props) throws JSONException {
    // Only keys present in props reach the updater, so a prop left out keeps its current value.
    // The cast holds because fromJson turns a JSONObject into a JavaOnlyMap.
    ViewManagerPropertyUpdater.updateProps(
        viewManager(name), view, new ReactStylesDiffMap((JavaOnlyMap) fromJson(props)));
  }

  /** Lays the view out at the size and draws the given number of animation frames. */
  public static Bitmap draw(View view, int width, int height, int frames) {
    // EXACTLY specs force the view to the given size, whatever its layout params say.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // Each frame starts from a fully transparent bitmap, so the result shows only the last frame;
    // the earlier draws let time-based animation move forward. With frames = 0, the bitmap comes
    // back empty.
    for (int frame = 0; frame < frames; frame++) {
      bitmap.eraseColor(0);
      view.draw(canvas);
    }
    return bitmap;
  }

  /** JSON as the bridge hands it on: objects become maps, arrays arrays and numbers doubles. */
  private static Object fromJson(Object json) throws JSONException {
    if (json instanceof JSONObject) {
      List<Object> keysAndValues = new ArrayList<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        keysAndValues.add(key);
        keysAndValues.add(fromJson(((JSONObject) json).get(key)));
      }
      // JavaOnlyMap.of takes alternating keys and values, so the list is built as key1, value1,
      // key2, value2 and so on.
      return JavaOnlyMap.of(keysAndValues.toArray());
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(fromJson(((JSONArray) json).get(i)));
      }
      return JavaOnlyArray.from(list);
    }
    // For example, a JSON 20 becomes 20.0.
    if (json instanceof Number) return ((Number) json).doubleValue();
    // JSONObject.NULL becomes a real null, which is how updateProps marks a removed prop; strings
    // and booleans pass through unchanged.
    return json == JSONObject.NULL ? null : json;
  }
}
