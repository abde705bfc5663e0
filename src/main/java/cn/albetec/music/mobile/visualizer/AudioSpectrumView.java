/*
 * Draws an animated bar spectrum on a Canvas from target heights that React Native supplies.
 * setBarHeights stores the targets and stamps the time. onDraw then eases the shown levels toward
 * those targets, tracks decaying peak caps and moves a translucent curtain, painting curtain,
 * floor line and bars in that order. Each frame that still moves posts another redraw, so the
 * animation runs until the data has been stale for 520 ms and every level has decayed. Sizes
 * arrive in dp and are multiplied by the display density only while drawing.
 */
package cn.albetec.music.mobile.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 原生 Canvas 频谱视图。
 *
 * 由 JS 层传入每条的目标高度；Android 只做数值插值、峰值追踪、像素换算和 Canvas 绘制。
 */
public class AudioSpectrumView extends View {
  /**
   * Accepts rgb() or rgba() with comma or space separators and an optional alpha fraction, in any
   * letter case; parseColor tries it only after Color.parseColor rejects the string.
   */
  private static final Pattern RGBA_PATTERN = Pattern.compile(
    "rgba?\\(\\s*(\\d+)\\s*[, ]\\s*(\\d+)\\s*[, ]\\s*(\\d+)(?:\\s*[, ]\\s*([0-9.]+))?\\s*\\)",
    Pattern.CASE_INSENSITIVE
  );

  private final Paint paint = new Paint(
    Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
  );
  private final RectF rect = new RectF();
  private final float density;

  /**
   * barHeights holds the latest targets, barLevels the eased heights on screen and peaks the
   * decaying caps; resetBars sizes all three to barCount, and all are in dp.
   */
  private float[] barHeights = new float[0];
  private float[] barLevels = new float[0];
  private float[] peaks = new float[0];
  private int barCount = 30;
  private float barGap = 6f;
  private float barWidth = 6f;
  private float floorY;
  private float maxBarHeight;
  private float frequencyAverage;
  private float spectrumTop = Float.NaN;
  private int barColor;
  private int peakColor;
  private int backgroundColor;
  private int centerLineColor;
  private long lastBarHeightsTime;

  public AudioSpectrumView(Context context) {
    super(context);
    density = getResources().getDisplayMetrics().density;
    setWillNotDraw(false);
    resetBars();
  }

  /**
   * Null or empty input clears all state at once instead of letting the bars decay. Values past
   * barCount are dropped, missing ones become 0 and negatives become 0, so barCount 4 with [3, -2]
   * gives [3, 0, 0, 0].
   */
  public void setBarHeights(@Nullable ReadableArray values) {
    if (values == null || values.size() == 0) {
      resetBars();
      invalidateSpectrum();
      return;
    }
    int valueCount = Math.min(barCount, values.size());
    // resetBars also clears the animated levels, the peaks and frequencyAverage, not only the
    // array sizes.
    if (barHeights.length != barCount) {
      resetBars();
    }
    for (int i = 0; i < barCount; i++) {
      barHeights[i] = i < valueCount ? Math.max(0f, (float) values.getDouble(i)) : 0f;
    }
    lastBarHeightsTime = System.currentTimeMillis();
    postInvalidateSpectrum();
  }

  public void setBarCount(int value) {
    int nextCount = Math.max(1, value);
    if (barCount == nextCount) {
      return;
    }
    barCount = nextCount;
    resetBars();
    invalidateSpectrum();
  }

  public void setBarWidth(float value) {
    barWidth = Math.max(0f, value);
    invalidateSpectrum();
  }

  public void setBarGap(float value) {
    barGap = Math.max(0f, value);
    invalidateSpectrum();
  }

  public void setFloorY(float value) {
    floorY = Math.max(0f, value);
    invalidateSpectrum();
  }

  public void setMaxBarHeight(float value) {
    maxBarHeight = Math.max(0f, value);
    invalidateSpectrum();
  }

  public void setFrequencyAverage(float value) {
    frequencyAverage = Math.max(0f, Math.min(0.72f, value));
    invalidateSpectrum();
  }

  public void setBarColor(@Nullable String value) {
    barColor = parseColor(value);
    invalidateSpectrum();
  }

  public void setPeakColor(@Nullable String value) {
    peakColor = parseColor(value);
    invalidateSpectrum();
  }

  public void setBackgroundColorValue(@Nullable String value) {
    backgroundColor = parseColor(value);
    invalidateSpectrum();
  }

  public void setCenterLineColor(@Nullable String value) {
    centerLineColor = parseColor(value);
    invalidateSpectrum();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (getWidth() <= 0 || getHeight() <= 0 || barCount <= 0) {
      return;
    }

    long now = System.currentTimeMillis();
    // Frames count as active only within 520 ms of the last setBarHeights call; after that the
    // targets drop to 0 and the curtain and floor line are hidden.
    boolean hasActiveFrame = lastBarHeightsTime > 0 && now - lastBarHeightsTime <= 520L;
    float resolvedFloorY = clamp(floorY * density, 0f, getHeight());
    float resolvedMaxBarHeight = maxBarHeight * density;
    // Share of the remaining distance covered each frame: 0.2 while active and 0.1 while decaying,
    // so a level of 10 with target 30 becomes 14 in one active frame.
    float springStrength = hasActiveFrame
      ? 0.2f
      : 1f - 0.9f;
    float tallestBar = 0f;
    boolean hasVisiblePeak = false;
    for (int i = 0; i < barCount; i++) {
      float targetHeight = hasActiveFrame ? barHeights[i] : 0f;
      barLevels[i] += (targetHeight - barLevels[i]) * springStrength;
      // Levels below 0.5 snap to 0 so the decay ends and the redraw loop can stop.
      if (!hasActiveFrame && barLevels[i] < 0.5f) {
        barLevels[i] = 0f;
      }
      // A peak keeps the higher of the current level and 90% of its previous value, so a peak of
      // 40 over a level of 10 becomes 36.
      peaks[i] = Math.max(barLevels[i], peaks[i] * 0.9f);
      if (peaks[i] < 0.5f) {
        peaks[i] = 0f;
      }
      tallestBar = Math.max(tallestBar, barLevels[i]);
      hasVisiblePeak = hasVisiblePeak || peaks[i] > 0.5f;
    }

    // Places the curtain 24 dp above the tallest bar, kept between 38% of the height and 18 dp
    // above the floor; at density 2 with the floor at 400 px and a 50 dp bar, that is 400 - 100 -
    // 48 = 252 px.
    float targetTop = clamp(
      resolvedFloorY - tallestBar * density - dp(24f),
      getHeight() * 0.38f,
      resolvedFloorY - dp(18f)
    );
    // The curtain jumps up at once when a bar grows, but slides down only 18% of the gap per
    // frame.
    if (Float.isNaN(spectrumTop)) {
      spectrumTop = targetTop;
    } else if (targetTop < spectrumTop) {
      spectrumTop = targetTop;
    } else {
      spectrumTop += (targetTop - spectrumTop) * 0.18f;
    }

    float curtainStrength = hasActiveFrame
      ? 0.2f + Math.min(frequencyAverage, 0.34f)
      : 0f;
    float centerLineStrength = hasActiveFrame
      ? 0.12f + Math.min(frequencyAverage, 0.22f)
      : 0f;
    drawCurtain(canvas, spectrumTop, curtainStrength);
    drawCenterLine(canvas, resolvedFloorY, centerLineStrength);
    drawBars(canvas, resolvedFloorY, resolvedMaxBarHeight, hasActiveFrame);

    // Frames keep coming while the data is fresh or anything is still visible; after that, only a
    // setter starts drawing again.
    if (hasActiveFrame || tallestBar > 0.5f || hasVisiblePeak) {
      postInvalidateSpectrum();
    }
  }

  private void drawBars(Canvas canvas, float floor, float maxHeight, boolean hasActiveFrame) {
    float barWidthPx = barWidth * density;
    float barGapPx = barGap * density;
    // The bars are centered as a group: 30 bars of 6 dp with 6 dp gaps at density 2 span 708 px,
    // so on a 1080 px view they start at 186 px.
    float totalWidth = barCount * barWidthPx + (barCount - 1) * barGapPx;
    float startX = Math.max(0f, (getWidth() - totalWidth) / 2f);
    float radius = Math.min(dp(10f), barWidthPx * 0.7f);

    for (int i = 0; i < barCount; i++) {
      float left = startX + i * (barWidthPx + barGapPx);
      // maxHeight caps bars and caps alike, so with the default maxBarHeight of 0 nothing is
      // drawn.
      float barHeight = Math.min(maxHeight, barLevels[i] * density);
      float peakHeight = Math.min(maxHeight, peaks[i] * density);

      if (peakHeight > 0f) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(peakColor);
        // The cap is a 3 dp strip 5 to 8 dp above the peak, drawn at 48% of the peak color's
        // alpha, and only while frames are active and the bar is taller than 3 dp.
        paint.setAlpha(
          Math.round(
            Color.alpha(peakColor) *
              (hasActiveFrame && barHeight > dp(3f) ? 0.48f : 0f)
          )
        );
        if (paint.getAlpha() > 0) {
          rect.set(
            left,
            floor - peakHeight - dp(8f),
            left + barWidthPx,
            floor - peakHeight - dp(5f)
          );
          canvas.drawRoundRect(rect, dp(2f), dp(2f), paint);
        }
      }

      if (barHeight <= 0f) {
        continue;
      }

      // Alpha rises with height, from 58% of barColor's alpha at zero height to 96% at maxHeight.
      float intensity = clamp(barHeight / Math.max(1f, maxHeight), 0f, 1f);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(barColor);
      paint.setAlpha(Math.round(Color.alpha(barColor) * (0.58f + intensity * 0.38f)));
      rect.set(left, floor - barHeight, left + barWidthPx, floor);
      canvas.drawRoundRect(rect, radius, radius, paint);
    }
  }

  private void drawCenterLine(Canvas canvas, float floor, float strength) {
    if (strength <= 0f) {
      return;
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(centerLineColor);
    paint.setAlpha(Math.round(Color.alpha(centerLineColor) * clamp(strength, 0f, 1f)));
    canvas.drawRect(0f, floor - dp(1f), getWidth(), floor, paint);
  }

  private void drawCurtain(Canvas canvas, float top, float strength) {
    if (strength <= 0f || top >= getHeight()) {
      return;
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(backgroundColor);
    paint.setAlpha(Math.round(Color.alpha(backgroundColor) * clamp(strength, 0f, 1f)));
    float radius = dp(20f);
    // The rectangle reaches one radius below the view, so only its top corners show as rounded.
    rect.set(0f, top, getWidth(), getHeight() + radius);
    canvas.drawRoundRect(rect, radius, radius, paint);
  }

  /**
   * Top of the region to repaint, taken from the dp values: floorY 200 and maxBarHeight 120 at
   * density 2 give (200 - 120 - 24) * 2 = 112 px, clamped to the view height.
   */
  private int getSpectrumDirtyTop() {
    float maxVisibleTop =
      (floorY - maxBarHeight - 24f) * density;
    return Math.max(0, Math.min(getHeight(), Math.round(maxVisibleTop)));
  }

  private void invalidateSpectrum() {
    if (getWidth() > 0 && getHeight() > 0) {
      invalidate(0, getSpectrumDirtyTop(), getWidth(), getHeight());
      return;
    }
    invalidate();
  }

  private void postInvalidateSpectrum() {
    if (getWidth() > 0 && getHeight() > 0) {
      postInvalidateOnAnimation(
        0,
        getSpectrumDirtyTop(),
        getWidth(),
        getHeight()
      );
      return;
    }
    postInvalidateOnAnimation();
  }

  private void resetBars() {
    barHeights = new float[barCount];
    barLevels = new float[barCount];
    peaks = new float[barCount];
    frequencyAverage = 0f;
    spectrumTop = Float.NaN;
    lastBarHeightsTime = 0L;
  }

  private float dp(float value) {
    return value * density;
  }

  private static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  private static int clampChannel(int value) {
    return Math.max(0, Math.min(255, value));
  }

  /**
   * Null, empty or "transparent" gives transparent. Hex and named colors go through
   * Color.parseColor, and strings it rejects are tried as rgb()/rgba(); "rgba(255, 0, 0, 0.5)"
   * becomes red with alpha (int)(0.5 * 255) = 127. Anything else becomes transparent.
   */
  private static int parseColor(@Nullable String value) {
    if (TextUtils.isEmpty(value) || "transparent".equalsIgnoreCase(value)) {
      return Color.TRANSPARENT;
    }
    try {
      return Color.parseColor(value);
    } catch (IllegalArgumentException ignore) {
      Matcher matcher = RGBA_PATTERN.matcher(value.trim());
      if (!matcher.matches()) {
        return Color.TRANSPARENT;
      }
      int red = clampChannel(Integer.parseInt(matcher.group(1)));
      int green = clampChannel(Integer.parseInt(matcher.group(2)));
      int blue = clampChannel(Integer.parseInt(matcher.group(3)));
      float alpha = matcher.group(4) == null ? 1f : Float.parseFloat(matcher.group(4));
      return Color.argb(
        (int) (clamp(alpha, 0f, 1f) * 255f),
        red,
        green,
        blue
      );
    }
  }
}
