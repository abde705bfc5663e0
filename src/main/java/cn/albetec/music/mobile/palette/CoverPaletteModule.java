package cn.albetec.music.mobile.palette;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CoverPaletteModule extends ReactContextBaseJavaModule {
    /**
     * A single worker thread runs palette requests one at a time in arrival order, so only one
     * full-size bitmap is decoded at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    CoverPaletteModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CoverPaletteModule";
    }

    @ReactMethod
    public void getPalette(String source, Promise promise) {
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = loadBitmap(source);
                promise.resolve(samplePalette(bitmap));
            } catch (Exception e) {
                promise.resolve(null);
            } finally {
                // Recycling in finally frees the decoded bitmap's memory even when sampling
                // throws; the isRecycled check matters because samplePalette may already have
                // recycled this same object.
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
        });
    }

    @Override
    public void invalidate() {
        // Stops the worker when the React context is torn down, interrupting a running task and
        // dropping queued ones.
        executor.shutdownNow();
        super.invalidate();
    }

    private Bitmap loadBitmap(String source) throws IOException {
        if (source == null || source.length() == 0) return null;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            // Connect and read are each capped at four seconds; a timeout throws and ends as a
            // null result in getPalette.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "LXMusic/Android");
            try (InputStream inputStream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                connection.disconnect();
            }
        }
        if (source.startsWith("content://")) {
            InputStream inputStream =
                    getReactApplicationContext().getContentResolver().openInputStream(Uri.parse(source));
            try {
                return inputStream == null ? null : BitmapFactory.decodeStream(inputStream);
            } finally {
                // Closed by hand rather than with try-with-resources because the resolver may
                // return a null stream.
                if (inputStream != null) inputStream.close();
            }
        }
        String path = source.startsWith("file://") ? Uri.parse(source).getPath() : source;
        try (InputStream inputStream = new FileInputStream(new File(path))) {
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    // Picks the dominant hue (24 bins, weighted by saturation and brightness) of a 32x32 downscale
    // and averages the colours of that bin and its neighbours; falls back to the plain average colour.
    private WritableMap samplePalette(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return null;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 32, 32, true);
        int[] pixels = new int[32 * 32];
        scaled.getPixels(pixels, 0, 32, 0, 0, 32, 32);
        // A 32x32 source can come back from createScaledBitmap as the same object, in which case
        // this also recycles the original.
        scaled.recycle();

        float[] hueWeights = new float[24];
        float[] hsv = new float[3];
        for (int pixel : pixels) {
            // Pixels with alpha below 180 are mostly transparent, so they are skipped in every
            // pass.
            if (Color.alpha(pixel) < 180) continue;
            Color.colorToHSV(pixel, hsv);
            // Near-black, near-white and greyish pixels carry no useful hue and are left out of
            // the vote.
            if (hsv[2] < 0.12f || hsv[2] > 0.98f || hsv[1] < 0.16f) continue;
            // For example, a hue of 200 gives 200/360*24 = 13.3, so bin 13; the clamp keeps a hue
            // of 360 inside the array.
            int hueBin = Math.min(23, (int) ((hsv[0] / 360f) * 24f));
            // For example, saturation 0.5 and value 0.81 add 0.5*0.9 = 0.45, so vivid, bright
            // pixels count most.
            hueWeights[hueBin] += hsv[1] * (float) Math.sqrt(hsv[2]);
        }

        int dominantBin = -1;
        float dominantWeight = 0;
        for (int index = 0; index < hueWeights.length; index++) {
            if (hueWeights[index] > dominantWeight) {
                dominantWeight = hueWeights[index];
                dominantBin = index;
            }
        }
        // No bin won only when no pixel passed the filters, so this averages every opaque pixel,
        // greys included.
        if (dominantBin < 0) {
            long red = 0, green = 0, blue = 0;
            int total = 0;
            for (int pixel : pixels) {
                if (Color.alpha(pixel) < 180) continue;
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
                total += 1;
            }
            if (total == 0) return null;
            WritableMap result = Arguments.createMap();
            result.putString("primary", String.format(Locale.US, "#%02X%02X%02X",
                    Math.round(red / (float) total), Math.round(green / (float) total), Math.round(blue / (float) total)));
            return result;
        }

        float totalWeight = 0, redSum = 0, greenSum = 0, blueSum = 0;
        for (int pixel : pixels) {
            if (Color.alpha(pixel) < 180) continue;
            Color.colorToHSV(pixel, hsv);
            if (hsv[2] < 0.12f || hsv[2] > 0.98f || hsv[1] < 0.16f) continue;
            int hueBin = Math.min(23, (int) ((hsv[0] / 360f) * 24f));
            int distance = Math.abs(hueBin - dominantBin);
            // The distance wraps round the hue circle: bins 0 and 23 are 1 apart, so reds on both
            // sides of 0 degrees blend together.
            distance = Math.min(distance, 24 - distance);
            if (distance > 1) continue;
            float weight = hsv[1] * (float) Math.sqrt(hsv[2]);
            redSum += Color.red(pixel) * weight;
            greenSum += Color.green(pixel) * weight;
            blueSum += Color.blue(pixel) * weight;
            totalWeight += weight;
        }
        if (totalWeight == 0) return null;

        int red = Math.round(redSum / totalWeight);
        int green = Math.round(greenSum / totalWeight);
        int blue = Math.round(blueSum / totalWeight);
        WritableMap result = Arguments.createMap();
        // For example, 255, 128, 0 becomes "#FF8000".
        result.putString("primary", String.format(Locale.US, "#%02X%02X%02X", red, green, blue));
        return result;
    }
}
