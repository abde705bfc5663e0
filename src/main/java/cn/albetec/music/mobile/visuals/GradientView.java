/*
 * Paints a linear or radial gradient over the whole view. Each setter stores a value and calls
 * invalidate, so onDraw builds a new shader on the next frame. Color strings go through
 * parseColor, which tries the platform parser first, then rgb()/rgba() text, and turns anything it
 * cannot read into transparent. Coordinates are fractions of the view size and are scaled by width
 * and height only at draw time, so they stay valid when the view is resized.
 */
package cn.albetec.music.mobile.visuals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

import com.facebook.react.bridge.ReadableArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GradientView extends View {
    /**
     * Captures three integer channels and an optional decimal alpha, separated by commas or
     * spaces, matched case-insensitively.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile(
            "rgba?\\(\\s*(\\d+)\\s*[, ]\\s*(\\d+)\\s*[, ]\\s*(\\d+)(?:\\s*[, ]\\s*([0-9.]+))?\\s*\\)",
            Pattern.CASE_INSENSITIVE
    );

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Starts with two transparent entries, so the two-color minimum checked in onDraw holds before
     * any colors prop arrives.
     */
    private int[] colors = new int[] { Color.TRANSPARENT, Color.TRANSPARENT };
    /**
     * Null means evenly spaced stops; otherwise it holds one offset per color.
     */
    private float[] locations;
    private boolean radial;
    private float startX = 0f;
    private float startY = 0f;
    private float endX = 0f;
    private float endY = 1f;
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float radius = 1f;

    public GradientView(Context context) {
        super(context);
        // A plain View skips onDraw by default; clearing this flag lets the gradient be drawn.
        setWillNotDraw(false);
    }

    private static int clampColorChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static int parseColor(String value) {
        if (TextUtils.isEmpty(value)) return Color.TRANSPARENT;
        if ("transparent".equalsIgnoreCase(value)) return Color.TRANSPARENT;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException error) {
            // Fall back to rgb()/rgba() notation.
            Matcher matcher = COLOR_PATTERN.matcher(value.trim());
            if (!matcher.matches()) return Color.TRANSPARENT;

            int red = clampColorChannel(Integer.parseInt(matcher.group(1)));
            int green = clampColorChannel(Integer.parseInt(matcher.group(2)));
            int blue = clampColorChannel(Integer.parseInt(matcher.group(3)));
            String alphaText = matcher.group(4);
            float alpha = alphaText == null
                    ? 1f
                    : Math.max(0f, Math.min(1f, Float.parseFloat(alphaText)));
            // Channels are clamped and alpha is scaled and truncated. For example, "rgba(300, 0,
            // 0, 0.5)" gives red 255 with alpha 127, not 128.
            int alphaChannel = (int) (alpha * 255f);
            return Color.argb(alphaChannel, red, green, blue);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0 || colors.length < 2) return;

        // Locations that don't pair up with the colors fall back to even spacing.
        float[] stops = locations != null && locations.length == colors.length ? locations : null;
        Shader shader;
        if (radial) {
            // The radius is relative to the larger side, so on a 200x100 view a radius of 1
            // reaches 200 px. The floor of 1 px keeps RadialGradient from getting a zero or
            // negative radius, which it rejects.
            float maxSize = Math.max(getWidth(), getHeight());
            shader = new RadialGradient(
                    getWidth() * centerX,
                    getHeight() * centerY,
                    Math.max(1f, maxSize * radius),
                    colors,
                    stops,
                    Shader.TileMode.CLAMP
            );
        } else {
            // The default fractions, 0,0 to 0,1, run the gradient from the top edge to the bottom
            // edge. CLAMP extends the end colors past the segment.
            shader = new LinearGradient(
                    getWidth() * startX,
                    getHeight() * startY,
                    getWidth() * endX,
                    getHeight() * endY,
                    colors,
                    stops,
                    Shader.TileMode.CLAMP
            );
        }

        paint.setShader(shader);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    public void setColors(ReadableArray value) {
        // Fewer than two entries leaves the current colors in place rather than clearing them.
        if (value == null || value.size() < 2) return;

        int[] nextColors = new int[value.size()];
        for (int index = 0; index < value.size(); index++) {
            nextColors[index] = parseColor(value.getString(index));
        }
        colors = nextColors;
        invalidate();
    }

    public void setLocations(ReadableArray value) {
        // Unlike setColors, a null or short array resets the stops to even spacing.
        if (value == null || value.size() < 2) {
            locations = null;
        } else {
            float[] nextLocations = new float[value.size()];
            for (int index = 0; index < value.size(); index++) {
                nextLocations[index] = (float) value.getDouble(index);
            }
            locations = nextLocations;
        }
        invalidate();
    }

    public void setRadial(boolean value) {
        radial = value;
        invalidate();
    }

    /**
     * Each geometry setter stores the fraction as given and schedules a redraw; no range check is
     * done here.
     */
    public void setStartX(float value) {
        startX = value;
        invalidate();
    }

    public void setStartY(float value) {
        startY = value;
        invalidate();
    }

    public void setEndX(float value) {
        endX = value;
        invalidate();
    }

    public void setEndY(float value) {
        endY = value;
        invalidate();
    }

    public void setCenterX(float value) {
        centerX = value;
        invalidate();
    }

    public void setCenterY(float value) {
        centerY = value;
        invalidate();
    }

    public void setRadius(float value) {
        radius = value;
        invalidate();
    }
}
