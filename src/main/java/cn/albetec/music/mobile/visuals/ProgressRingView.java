/*
 * Draws a circular progress indicator as up to three stroked arcs starting at twelve o'clock: a
 * full track ring, then the buffered share, then the played share on top. Setters clamp fractions
 * to 0..1, convert the stroke width from dp to pixels, parse color strings, and then invalidate so
 * onDraw repaints. All colors start transparent, so nothing shows until color props are set.
 */
package cn.albetec.music.mobile.visuals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressRingView extends View {
    private static final Pattern COLOR_PATTERN = Pattern.compile(
            "rgba?\\(\\s*(\\d+)\\s*[, ]\\s*(\\d+)\\s*[, ]\\s*(\\d+)(?:\\s*[, ]\\s*([0-9.]+))?\\s*\\)",
            Pattern.CASE_INSENSITIVE
    );

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private float progress = 0f;
    private float buffered = 0f;
    private int trackColor = Color.TRANSPARENT;
    private int bufferColor = Color.TRANSPARENT;
    private int progressColor = Color.TRANSPARENT;
    /**
     * Held in pixels and set to 2 dp in the constructor.
     */
    private float strokeWidth;

    public ProgressRingView(Context context) {
        super(context);
        strokeWidth = dpToPx(2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setWillNotDraw(false);
    }

    private float clampUnit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private int parseColor(String value) {
        if (TextUtils.isEmpty(value)) return Color.TRANSPARENT;
        if ("transparent".equalsIgnoreCase(value)) return Color.TRANSPARENT;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException err) {
            // Fall back to rgb()/rgba() notation.
            Matcher matcher = COLOR_PATTERN.matcher(value.trim());
            if (!matcher.matches()) return Color.TRANSPARENT;

            int red = clampChannel(Integer.parseInt(matcher.group(1)));
            int green = clampChannel(Integer.parseInt(matcher.group(2)));
            int blue = clampChannel(Integer.parseInt(matcher.group(3)));
            String alphaText = matcher.group(4);
            float opacity = alphaText == null
                    ? 1f
                    : Math.max(0f, Math.min(1f, Float.parseFloat(alphaText)));
            // Alpha is truncated, so an alpha of 0.5 gives channel 127.
            int alphaChannel = (int) (opacity * 255f);
            return Color.argb(alphaChannel, red, green, blue);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring uses the shorter side so it stays circular. A view no wider than the stroke has
        // no room for the ring and is skipped.
        float size = Math.min(getWidth(), getHeight());
        if (size <= strokeWidth) return;

        // A stroke is centered on its path, so half its width is inset from each edge; without
        // this the outer half would be clipped. On a 100 px square with a 6 px stroke, the oval
        // spans 3 to 97.
        float inset = strokeWidth / 2f;
        RectF bounds = new RectF(inset, inset, size - inset, size - inset);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(trackColor);
        // An angle of -90 degrees is the top, and sweeps run clockwise. Later arcs are drawn over
        // earlier ones, so progress covers buffered where they overlap.
        canvas.drawArc(bounds, -90f, 360f, false, paint);

        if (buffered > 0f) {
            paint.setColor(bufferColor);
            canvas.drawArc(bounds, -90f, 360f * buffered, false, paint);
        }

        // A progress of 0.25 sweeps 90 degrees and ends at three o'clock.
        if (progress > 0f) {
            paint.setColor(progressColor);
            canvas.drawArc(bounds, -90f, 360f * progress, false, paint);
        }
    }

    public void setProgress(float value) {
        progress = clampUnit(value);
        invalidate();
    }

    public void setBuffered(float value) {
        buffered = clampUnit(value);
        invalidate();
    }

    public void setStrokeWidth(float value) {
        // The 1 px minimum applies after dp conversion, so a value of 0 still draws a hairline
        // ring.
        strokeWidth = Math.max(1f, dpToPx(value));
        invalidate();
    }

    public void setTrackColor(String value) {
        trackColor = parseColor(value);
        invalidate();
    }

    public void setBufferColor(String value) {
        bufferColor = parseColor(value);
        invalidate();
    }

    public void setProgressColor(String value) {
        progressColor = parseColor(value);
        invalidate();
    }
}
