// Stand-in for React Native's JavaScript side: a ReactApplicationContext over the Robolectric
// application whose RCTDeviceEventEmitter hands each emit(name, data) to the given emitter, with an
// active catalyst instance and no React instance (else ThemedReactContext asks for queue threads).
package cn.albetec.music.mobile.host;

import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;

import java.util.Collection;
import java.util.Collections;

public class JsContext extends ReactApplicationContext {
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;

  public JsContext(Context application, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
    super(application);
    this.emitter = emitter;
  }

  /**
   * Only the device event emitter is answered. Any other JavaScript module gives null here instead
   * of being fetched through a catalyst instance as in ReactContext.
   */
  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class
        ? jsInterface.cast(emitter)
        : null;
  }

  /**
   * This stub reports an active catalyst instance even though getCatalystInstance() gives null.
   * ReactContext reports one only while it holds an undestroyed instance.
   */
  @Override
  public boolean hasActiveCatalystInstance() {
    return true;
  }

  @Override
  public boolean hasReactInstance() {
    return false;
  }

  @Override
  public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
    return false;
  }

  @Override
  public Collection<NativeModule> getNativeModules() {
    return Collections.emptyList();
  }

  @Override
  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    return null;
  }

  @Override
  public NativeModule getNativeModule(String moduleName) {
    return null;
  }

  @Override
  public CatalystInstance getCatalystInstance() {
    return null;
  }

  @Override
  public boolean hasActiveReactInstance() {
    return false;
  }

  @Override
  public boolean hasCatalystInstance() {
    return false;
  }

  @Override
  public void destroy() {}

  @Override
  public void handleException(Exception e) {
    throw new RuntimeException(e);
  }

  @Override
  public boolean isBridgeless() {
    return false;
  }

  @Override
  public JavaScriptContextHolder getJavaScriptContextHolder() {
    return null;
  }

  @Override
  public CallInvokerHolder getJSCallInvokerHolder() {
    return null;
  }

  @Override
  public UIManager getFabricUIManager() {
    return null;
  }

  @Override
  public String getSourceURL() {
    return null;
  }

  @Override
  public void registerSegment(int segmentId, String path, Callback callback) {}
}
