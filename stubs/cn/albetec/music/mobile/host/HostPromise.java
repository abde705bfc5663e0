// Stand-in for the JavaScript promise of a @ReactMethod: React Native's PromiseImpl.reject builds a
// WritableNativeMap, which can't load here. Keeps the answer and lets the host wait for it.
package cn.albetec.music.mobile.host;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HostPromise implements Promise {
  private final CountDownLatch settled = new CountDownLatch(1);
  private Object value;
  private String code;
  private boolean rejected;

  /** Waits up to 30 s, then gives the resolved value, or "rejected: CODE". */
  public Object await() throws InterruptedException {
    if (!settled.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("never settled");
    return rejected ? "rejected: " + code : value;
  }

  @Override
  public void resolve(Object value) {
    this.value = value;
    settled.countDown();
  }

  /**
   * Keeps only the code: message, throwable and userInfo are dropped here, while React Native's
   * PromiseImpl sends them to JavaScript with the rejection.
   */
  @Override
  public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
    this.code = code;
    rejected = true;
    settled.countDown();
  }

  @Override
  public void reject(String code, String message) {
    reject(code, message, null, null);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    reject(code, null, throwable, null);
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    reject(code, message, throwable, null);
  }

  @Override
  public void reject(Throwable throwable) {
    reject(null, null, throwable, null);
  }

  @Override
  public void reject(Throwable throwable, WritableMap userInfo) {
    reject(null, null, throwable, userInfo);
  }

  @Override
  public void reject(String code, WritableMap userInfo) {
    reject(code, null, null, userInfo);
  }

  @Override
  public void reject(String code, Throwable throwable, WritableMap userInfo) {
    reject(code, null, throwable, userInfo);
  }

  @Override
  public void reject(String code, String message, WritableMap userInfo) {
    reject(code, message, null, userInfo);
  }

  @Override
  public void reject(String message) {
    reject(null, message, null, null);
  }
}
