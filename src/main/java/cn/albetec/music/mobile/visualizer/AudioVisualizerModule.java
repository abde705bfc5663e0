/*
 * Captures audio spectrum data and sends it to JavaScript as "audio-visualizer-data" events
 * holding integers from 0 to 255. Data comes from an in-app PCM broadcast, forwarded as it is, or
 * from an Android Visualizer attached to an audio session, whose FFT bytes are folded into 128
 * magnitude bins. Broadcast data mutes Visualizer output for 500 ms. Visualizer silence is sampled
 * every 3 s, and three silent samples in a row lead to one retry on session 0, posted to the main
 * thread. start, stop and module teardown all run stopInternal, which releases the Visualizer and
 * unregisters the receiver.
 */
package cn.albetec.music.mobile.visualizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 原生音频可视化模块。
 *
 * ===== 数据来源 =====
 *
 * 1) PCM Broadcast
 *    通过 Broadcast（action: cn.albetec.music.mobile.visualizer.PCM，extra: "data" int[]）推过来的数据。
 *    最近 500ms 内收到过 PCM 数据时，Visualizer 的数据会被忽略。
 *
 * 2) android.media.Visualizer FFT 数据
 *    每 3s 统计一次，连续 3 次全 0 时判定为静音。
 *
 * 3) fallback：`Visualizer(0)` 全局输出
 *    Visualizer 静音超阈值时，退到 sessionId=0 再尝试一次。
 *
 * ===== JS 协议 =====
 *
 *   start(audioSessionId)
 *     - 注册 PCM broadcast 监听；如果 audioSessionId > 0 同时挂 android.media.Visualizer。
 *     - resolve(true) 表示原生层已就绪；数据会通过事件 audio-visualizer-data 推送。
 *     - reject 表示启动时发生异常。
 *
 *   stop()
 *     - 释放所有资源；安全可重复调用。
 *
 * 数据事件：
 *   - eventName: "audio-visualizer-data"
 *   - payload: { data: WritableArray<Int>(0..255) }
 *
 * Visualizer 数据统一输出为 128 bins。
 */
public class AudioVisualizerModule extends ReactContextBaseJavaModule {
  private static final String TAG = "AudioVisualizer";
  private static final String EVENT_NAME = "audio-visualizer-data";
  private static final String PCM_EVENT_NAME = "cn.albetec.music.mobile.visualizer.PCM";
  private static final int BIN_COUNT = 128;

  private final ReactApplicationContext reactContext;
  /**
   * Runs the session-0 retry; stopInternal empties its queue, so a pending retry is dropped on
   * stop or restart.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private Visualizer visualizer;
  private int currentSessionId;
  /** 上一次输出统计日志的时间（间隔 3s 输出）。 */
  private long lastStatsLogTime;
  /**
   * Counts consecutive 3 s samples whose maximum was zero; reset by a nonzero sample, by
   * configureVisualizer and by stopInternal.
   */
  private int zeroStatsCount;
  /**
   * Cleared only in start before a session is attached, so the session-0 retry happens at most
   * once per start.
   */
  private boolean triedGlobalSession;
  /** 最近一次收到 PCM broadcast 数据的时间。 */
  private volatile long lastPcmDataTime;

  // ===== PCM broadcast 通道 =====
  private boolean isPcmReceiverRegistered;
  /**
   * Any non-null int array under "data" is forwarded, clamped to 0..255 by emitIntData, and
   * refreshes the stamp that mutes Visualizer data.
   */
  private final BroadcastReceiver pcmReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int[] data = intent.getIntArrayExtra("data");
      if (data == null) return;
      lastPcmDataTime = System.currentTimeMillis();
      emitIntData("pcm", data);
    }
  };

  public AudioVisualizerModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @NonNull
  @Override
  public String getName() {
    return "AudioVisualizerModule";
  }

  @Override
  public void invalidate() {
    // 模块销毁时停掉所有原生资源
    stopInternal();
    super.invalidate();
  }

  /**
   * 启动可视化采集。
   *
   * @param audioSessionId >0：同时挂 Android Visualizer（FFT）；
   *                       ≤0：仅注册 PCM 监听。
   *
   * Promise 解析：
   *   - resolve(true)  : 原生层已就绪。
   *   - reject         : 启动时发生异常。
   */
  @ReactMethod
  public synchronized void start(int audioSessionId, Promise promise) {
    // Tearing down first means a repeated start replaces the receiver and the Visualizer instead
    // of adding second ones. If anything after this fails, including creating the Visualizer,
    // everything is released again before the promise is rejected.
    stopInternal();
    try {
      // 先注册 PCM broadcast
      registerPcmReceiver();
      if (audioSessionId <= 0) {
        promise.resolve(true);
        return;
      }
      triedGlobalSession = false;
      configureVisualizer(audioSessionId);
      promise.resolve(true);
    } catch (Throwable error) {
      stopInternal();
      Log.e(TAG, "start failed", error);
      promise.reject("audio_visualizer_start_failed", error);
    }
  }

  @ReactMethod
  public void stop(Promise promise) {
    stopInternal();
    promise.resolve(null);
  }

  /**
   * NativeEventEmitter 所需的方法。
   */
  @ReactMethod
  public void addListener(String eventName) {
    // no-op：事件由常规 RCTDeviceEventEmitter 直接发出
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // no-op
  }

  /**
   * 配置 Android Visualizer 频谱采集通道；失败时抛出异常。
   */
  private void configureVisualizer(int sessionId) {
    if (visualizer != null) {
      try {
        visualizer.setEnabled(false);
        visualizer.release();
      } catch (Throwable error) {
        Log.e(TAG, "stop visualizer failed", error);
      }
      visualizer = null;
    }

    // Asks for 256 samples, moved into the range the device supports; a range of 128 to 1024 keeps
    // 256.
    int[] captureSizeRange = Visualizer.getCaptureSizeRange();
    // 256 个 sample，在设备支持的范围内取值
    int captureSize = Math.min(captureSizeRange[1], Math.max(captureSizeRange[0], 256));

    visualizer = new Visualizer(sessionId);
    visualizer.setCaptureSize(captureSize);
    visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);

    int maxCaptureRate = Visualizer.getMaxCaptureRate();
    // Capture rate is in milliHertz: half the device maximum, but never below 12000 (12 Hz), so a
    // maximum of 20000 gives 12000.
    int captureRate = Math.max(12000, maxCaptureRate / 2);

    // The two flags ask for FFT capture only, so onFftDataCapture is the callback that receives
    // data.
    visualizer.setDataCaptureListener(
      new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(
          Visualizer source,
          byte[] waveform,
          int samplingRate
        ) {
          emitWaveformData(waveform);
        }

        @Override
        public void onFftDataCapture(
          Visualizer source,
          byte[] fft,
          int samplingRate
        ) {
          emitFftData(fft);
        }
      },
      captureRate,
      false,
      true
    );
    visualizer.setEnabled(true);
    currentSessionId = sessionId;
    // 重置静音计数
    zeroStatsCount = 0;
    Log.d(TAG, "started session=" + sessionId + " captureSize=" + captureSize);
  }

  private void emitFftData(byte[] fft) {
    if (!reactContext.hasActiveCatalystInstance()) {
      return;
    }

    if (System.currentTimeMillis() - lastPcmDataTime < 500L) {
      // PCM broadcast 最近 500ms 内推过数据，忽略 Visualizer 数据
      return;
    }
    // FFT bytes hold real and imaginary pairs from index 2 on; a 256-byte capture gives usableBins
    // 127, and source bins 1 to 126 are read.
    int usableBins = Math.max(1, fft.length / 2 - 1);
    int[] highFrequency = new int[BIN_COUNT];
    int statsMax = 0;
    int statsSum = 0;
    // Each output bin averages the source bins in its share, never starting below 1 and never
    // empty; with 127 usable bins the first three output bins all read source bin 1.
    for (int i = 0; i < BIN_COUNT; i++) {
      // 从第 1 个频点开始，跳过直流分量
      int sourceStart = Math.max(
        1,
        (int) Math.floor(i / (double) BIN_COUNT * usableBins)
      );
      int sourceEnd = Math.max(
        sourceStart + 1,
        (int) Math.floor((i + 1) / (double) BIN_COUNT * usableBins)
      );
      double magnitude = 0;
      int count = 0;
      for (
        int sourceIndex = sourceStart;
        sourceIndex < sourceEnd && sourceIndex < usableBins;
        sourceIndex++
      ) {
        int fftIndex = sourceIndex * 2;
        int real = fft[fftIndex];
        int imaginary = fft[fftIndex + 1];
        magnitude += Math.hypot(real, imaginary);
        count++;
      }
      // The mean magnitude is scaled by 2.4 and capped at 255, so a pair (30, 40) with magnitude
      // 50 gives 120.
      int normalized =
        count == 0 ? 0 : (int) Math.min(255, Math.round((magnitude / count) * 2.4));
      statsMax = Math.max(statsMax, normalized);
      statsSum += normalized;
      highFrequency[i] = normalized;
    }
    long now = System.currentTimeMillis();
    // emitIntData checks the same timer, and it is refreshed here just before emitIntData runs, so
    // the FFT path logs only this line.
    if (now - lastStatsLogTime > 3000) {
      lastStatsLogTime = now;
      Log.d(
        TAG,
        "fft stats max=" +
          statsMax +
          " avg=" +
          Math.round((double) statsSum / BIN_COUNT)
      );
      if (statsMax == 0) {
        zeroStatsCount++;
      } else {
        zeroStatsCount = 0;
      }
      // Three silent samples mean about 9 s of silence before the session-0 retry is tried.
      if (zeroStatsCount >= 3) {
        tryGlobalSessionFallback();
      }
    }
    emitIntData("fft", highFrequency);
  }

  /**
   * Clamps each value to 0..255 and sends one event; it logs only when some value is nonzero and 3
   * s have passed on the shared timer.
   */
  private void emitIntData(String source, int[] highFrequency) {
    if (!reactContext.hasActiveCatalystInstance()) {
      return;
    }
    WritableArray data = Arguments.createArray();
    int max = 0;
    int sum = 0;
    for (int value : highFrequency) {
      int normalized = Math.max(0, Math.min(255, value));
      max = Math.max(max, normalized);
      sum += normalized;
      data.pushInt(normalized);
    }
    long now = System.currentTimeMillis();
    if (max > 0 && now - lastStatsLogTime > 3000) {
      lastStatsLogTime = now;
      Log.d(
        TAG,
        source +
          " spectrum stats max=" +
          max +
          " avg=" +
          Math.round((double) sum / Math.max(1, highFrequency.length))
      );
    }
    WritableMap params = Arguments.createMap();
    params.putArray("data", data);
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(EVENT_NAME, params);
  }

  /**
   * Runs a direct DFT over the unsigned 8-bit samples, centered on 128, at one frequency per
   * output bin, k = max(1, floor(i * usableBins / 128)). The magnitude per sample is scaled by 5.6
   * and capped at 255. Silence is tracked the same way as in emitFftData.
   */
  private void emitWaveformData(byte[] waveform) {
    if (!reactContext.hasActiveCatalystInstance()) {
      return;
    }

    int sampleCount = Math.max(1, waveform.length);
    int usableBins = Math.max(1, sampleCount / 2 - 1);
    int[] highFrequency = new int[BIN_COUNT];
    int statsMax = 0;
    int statsSum = 0;
    for (int i = 0; i < BIN_COUNT; i++) {
      int k = Math.max(
        1,
        (int) Math.floor((long) i * usableBins / BIN_COUNT)
      );
      double real = 0;
      double imaginary = 0;
      for (int sample = 0; sample < sampleCount; sample++) {
        double value = (waveform[sample] & 0xff) - 128;
        double angle = ((2 * Math.PI * k * sample) / sampleCount);
        real += value * Math.cos(angle);
        imaginary -= value * Math.sin(angle);
      }
      int normalized = (int) Math.min(
        255,
        Math.round((Math.hypot(real, imaginary) / sampleCount) * 5.6)
      );
      statsMax = Math.max(statsMax, normalized);
      statsSum += normalized;
      highFrequency[i] = normalized;
    }
    long now = System.currentTimeMillis();
    if (now - lastStatsLogTime > 3000) {
      lastStatsLogTime = now;
      Log.d(
        TAG,
        "waveform spectrum stats max=" +
          statsMax +
          " avg=" +
          Math.round((double) statsSum / BIN_COUNT)
      );
      if (statsMax == 0) {
        zeroStatsCount++;
      } else {
        zeroStatsCount = 0;
      }
      if (zeroStatsCount >= 3) {
        tryGlobalSessionFallback();
      }
    }
    emitIntData("waveform", highFrequency);
  }

  /**
   * 注册 PCM broadcast 接收器（不导出）。
   * 一次性注册，stopInternal 时取消。
   */
  private void registerPcmReceiver() {
    // The flag stops a second registration; the receiver is not exported, so only broadcasts sent
    // from inside the app reach it.
    if (isPcmReceiverRegistered) return;
    IntentFilter filter = new IntentFilter(PCM_EVENT_NAME);
    ContextCompat.registerReceiver(
      reactContext,
      pcmReceiver,
      filter,
      ContextCompat.RECEIVER_NOT_EXPORTED
    );
    isPcmReceiverRegistered = true;
  }

  /**
   * Each step checks its own state, so a second call only resets the counters; triedGlobalSession
   * and lastStatsLogTime are left as they are.
   */
  private synchronized void stopInternal() {
    mainHandler.removeCallbacksAndMessages(null);
    unregisterPcmReceiver();
    if (visualizer != null) {
      try {
        visualizer.setEnabled(false);
        visualizer.release();
      } catch (Throwable error) {
        Log.e(TAG, "stop failed", error);
      }
    }
    visualizer = null;
    currentSessionId = 0;
    zeroStatsCount = 0;
    lastPcmDataTime = 0;
  }

  /**
   * 静音超阈值时尝试用 audioSessionId=0（全局输出）再开一次 Visualizer。
   * 只尝试一次。
   */
  private void tryGlobalSessionFallback() {
    if (triedGlobalSession) return;
    if (currentSessionId == 0) return; // 已是 0 没得退了
    triedGlobalSession = true;
    // Posted rather than called directly, because configureVisualizer releases the Visualizer
    // whose callback detected the silence. It does nothing once stop or start has replaced it.
    Visualizer silentVisualizer = visualizer;
    mainHandler.post(() -> {
      synchronized (this) {
        if (visualizer != silentVisualizer) return;
        try {
          Log.d(
            TAG,
            "session " +
              currentSessionId +
              " returned silence, retry global output session"
          );
          configureVisualizer(0);
        } catch (Throwable error) {
          Log.e(TAG, "global session fallback failed", error);
        }
      }
    });
  }

  private void unregisterPcmReceiver() {
    if (!isPcmReceiverRegistered) return;
    try {
      reactContext.unregisterReceiver(pcmReceiver);
    } catch (IllegalArgumentException ignore) {
      // 接收器未注册时静默吞掉
    }
    // The flag is cleared even when the receiver was not registered, so the next start registers
    // again.
    isPcmReceiverRegistered = false;
  }
}
