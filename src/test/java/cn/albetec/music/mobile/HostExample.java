package cn.albetec.music.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import cn.albetec.music.mobile.host.HostPromise;
import cn.albetec.music.mobile.host.ShadowAudioDevice;
import cn.albetec.music.mobile.palette.CoverPaletteModule;
import cn.albetec.music.mobile.visualizer.AudioVisualizerModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Example: the React Native host's part. Inputs are system properties, each optional; with none it
 * uses a small sample of its own.
 * Run: mvn test -Dtest=HostExample -Dcovers=SOURCE,... -Dpcm="V,V,...;V,..." -Dsession=N
 *      -Dfft="B,B,...;..." -Dviews='{"LXGradientView": {PROPS}, ...}' -Dsize=WxH -Dout=DIR
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
  @Test
  public void run() throws Exception {
    // Each device event prints as it is emitted, so visualizer data lines appear between the start
    // and stop lines.
    Host host = new Host((name, data) -> System.out.println("event " + name + " " + data));
    File out = new File(System.getProperty("out", "target/views"));
    // Created before sampleCovers, which writes its PNG into this directory.
    out.mkdirs();

    CoverPaletteModule palette = host.module("CoverPaletteModule");
    String covers = System.getProperty("covers");
    for (String source : (covers != null ? covers : sampleCovers(host, out)).split(",")) {
      HostPromise answer = new HostPromise();
      palette.getPalette(source, answer);
      // await blocks until the module settles the promise, and whatever it settled with is
      // printed.
      System.out.println("getPalette " + source + " -> " + answer.await());
    }

    AudioVisualizerModule visualizer = host.module("AudioVisualizerModule");
    // Defaults to 1, so a run with no properties also takes the FFT branch below.
    int session = Integer.parseInt(System.getProperty("session", "1"));
    HostPromise started = new HostPromise();
    visualizer.start(session, started);
    System.out.println("start(" + session + ") -> " + started.await());
    // Frames are split on ";" and values on ","; the default is a single frame of four values,
    // each trimmed and parsed as an int.
    for (String frame : System.getProperty("pcm", "0,128,300,-20").split(";")) {
      String[] values = frame.split(",");
      int[] data = new int[values.length];
      for (int i = 0; i < values.length; i++) data[i] = Integer.parseInt(values[i].trim());
      host.context.sendBroadcast(
          new Intent("cn.albetec.music.mobile.visualizer.PCM").putExtra("data", data));
      // Idling the main looper delivers the broadcast before the next frame is sent.
      shadowOf(Looper.getMainLooper()).idle();
    }
    // With a session of 0 or less, no FFT frames are played.
    if (session > 0) {
      // PCM data mutes FFT frames for 500 ms: let that time pass on the phone's clock.
      SystemClock.sleep(500);
      for (String frame : System.getProperty("fft", "0,0,90,-40,20,60,-70,10").split(";")) {
        String[] values = frame.split(",");
        byte[] fft = new byte[values.length];
        // Byte.parseByte only accepts -128 to 127; any other value throws NumberFormatException
        // and ends the run.
        for (int i = 0; i < values.length; i++) fft[i] = Byte.parseByte(values[i].trim());
        ShadowAudioDevice.playFft(fft);
      }
    }
    HostPromise stopped = new HostPromise();
    visualizer.stop(stopped);
    System.out.println("stop() -> " + stopped.await());

    // Expected as WIDTHxHEIGHT; for example "360x200" gives width 360 and height 200.
    String[] size = System.getProperty("size", "360x200").split("x");
    JSONObject views = new JSONObject(System.getProperty("views", SAMPLE_VIEWS));
    for (Iterator<String> names = views.keys(); names.hasNext(); ) {
      String name = names.next();
      // 30 frames are drawn, and only the last one ends up in the PNG.
      Bitmap bitmap = Host.draw(host.createView(name, views.getJSONObject(name)),
          Integer.parseInt(size[0]), Integer.parseInt(size[1]), 30);
      File png = new File(out, name + ".png");
      try (OutputStream stream = new FileOutputStream(png)) {
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      }
      System.out.println(name + " -> " + png.getAbsolutePath());
    }
  }

  /** A cover of its own, an orange square with a blue band, as a path, file:// and content://. */
  private static String sampleCovers(Host host, File out) throws Exception {
    // Rows 48 to 63 (the bottom quarter) are painted blue over the orange, so three quarters of
    // the pixels stay orange.
    Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    cover.eraseColor(Color.rgb(230, 120, 30));
    for (int y = 48; y < 64; y++) {
      for (int x = 0; x < 64; x++) cover.setPixel(x, y, Color.rgb(30, 60, 200));
    }
    File file = new File(out, "sample-cover.png");
    try (OutputStream stream = new FileOutputStream(file)) {
      cover.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    // The phone's media provider serves the same file.
    Uri content = Uri.parse("content://media/covers/1");
    // Robolectric's resolver hands this stream back when the URI is opened.
    shadowOf(host.context.getContentResolver())
        .registerInputStream(content, new FileInputStream(file));
    // Joined with commas to match the format of the covers property that run splits.
    return file.getAbsolutePath() + ",file://" + file.getAbsolutePath() + "," + content;
  }

  /**
   * Keys are view manager names; each value is the props object that run passes to Host.createView
   * for that view.
   */
  private static final String SAMPLE_VIEWS = "{"
      + "\"LXAudioSpectrumView\": {\"barHeights\": [20, 60, 100, 40, 80, 30, 90, 50],"
      + " \"barCount\": 8, \"barWidth\": 12, \"barGap\": 8, \"floorY\": 180,"
      + " \"maxBarHeight\": 120, \"frequencyAverage\": 0.3, \"barColor\": \"#1DB954\","
      + " \"peakColor\": \"white\", \"curtainColor\": \"rgba(20, 20, 40, 0.8)\","
      + " \"centerLineColor\": \"rgb(255, 200, 0)\"},"
      + "\"LXGradientView\": {\"colors\": [\"#FF5722\", \"purple\", \"rgb(0, 150, 255)\"],"
      + " \"locations\": [0, 0.4, 1], \"startX\": 0, \"startY\": 0, \"endX\": 1, \"endY\": 1},"
      + "\"LXProgressRingView\": {\"progress\": 0.4, \"buffered\": 0.7, \"strokeWidth\": 10,"
      + " \"trackColor\": \"rgba(0, 0, 0, 0.15)\", \"bufferColor\": \"gray\","
      + " \"progressColor\": \"red\"}"
      + "}";
}
