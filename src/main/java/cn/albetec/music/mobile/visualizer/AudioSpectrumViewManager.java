/*
 * Exposes AudioSpectrumView to React Native under the name in REACT_CLASS, making one view per
 * component instance and passing each prop straight to the matching view setter. The numeric props
 * carry defaults that React Native sends when a prop is left out or removed. The color props have
 * no default, so a cleared color arrives as null and the view draws it transparent.
 */
package cn.albetec.music.mobile.visualizer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * 音频频谱视图管理器
 *
 * 把 JS 侧传入的 barHeights 及样式属性转交给原生 Canvas 频谱视图 {@link AudioSpectrumView} 绘制。
 */
public class AudioSpectrumViewManager extends SimpleViewManager<AudioSpectrumView> {

  /**
   * The name JavaScript must use to require this native component.
   */
  public static final String REACT_CLASS = "LXAudioSpectrumView";

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @NonNull
  @Override
  protected AudioSpectrumView createViewInstance(@NonNull ThemedReactContext context) {
    return new AudioSpectrumView(context);
  }

  @ReactProp(name = "barHeights")
  public void setBarHeights(@NonNull AudioSpectrumView view, @Nullable ReadableArray barHeights) {
    view.setBarHeights(barHeights);
  }

  /**
   * A removed barCount falls back to 30, and the view raises values below 1 to 1.
   */
  @ReactProp(defaultInt = 30, name = "barCount")
  public void setBarCount(@NonNull AudioSpectrumView view, int count) {
    view.setBarCount(count);
  }

  @ReactProp(defaultFloat = 6f, name = "barWidth")
  public void setBarWidth(@NonNull AudioSpectrumView view, float width) {
    view.setBarWidth(width);
  }

  @ReactProp(defaultFloat = 6f, name = "barGap")
  public void setBarGap(@NonNull AudioSpectrumView view, float gap) {
    view.setBarGap(gap);
  }

  @ReactProp(defaultFloat = 0f, name = "floorY")
  public void setFloorY(@NonNull AudioSpectrumView view, float floorY) {
    view.setFloorY(floorY);
  }

  /**
   * With the default of 0 every bar is capped at zero height, so nothing shows until JavaScript
   * sets a limit.
   */
  @ReactProp(defaultFloat = 0f, name = "maxBarHeight")
  public void setMaxBarHeight(@NonNull AudioSpectrumView view, float maxBarHeight) {
    view.setMaxBarHeight(maxBarHeight);
  }

  @ReactProp(defaultFloat = 0f, name = "frequencyAverage")
  public void setFrequencyAverage(@NonNull AudioSpectrumView view, float frequencyAverage) {
    view.setFrequencyAverage(frequencyAverage);
  }

  @ReactProp(name = "barColor")
  public void setBarColor(@NonNull AudioSpectrumView view, @Nullable String color) {
    view.setBarColor(color);
  }

  @ReactProp(name = "peakColor")
  public void setPeakColor(@NonNull AudioSpectrumView view, @Nullable String color) {
    view.setPeakColor(color);
  }

  /**
   * Despite the setter's name, this color fills the curtain drawn behind the bars, not the View's
   * own background.
   */
  @ReactProp(name = "curtainColor")
  public void setSpectrumBackgroundColor(@NonNull AudioSpectrumView view, @Nullable String color) {
    view.setBackgroundColorValue(color);
  }

  @ReactProp(name = "centerLineColor")
  public void setCenterLineColor(@NonNull AudioSpectrumView view, @Nullable String color) {
    view.setCenterLineColor(color);
  }
}
