/*
 * Creates each view through Host as a first render would, draws it with Host.draw, and checks
 * chosen pixels with assertColor, which allows up to 8 per channel. The spectrum test also sleeps
 * in real time to check that its bars decay. The gradient and ring tests change props with
 * updateProps to show that unchanged props persist and that null props fall back to defaults.
 */
package cn.albetec.music.mobile.visuals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import cn.albetec.music.mobile.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The three views, drawn at mdpi (1 px a dp) through their managers as the host joins them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
  private static final String SPECTRUM = "LXAudioSpectrumView";
  private static final String GRADIENT = "LXGradientView";
  private static final String RING = "LXProgressRingView";

  private final Host host = new Host((name, data) -> { });

  @Test
  public void spectrumDrawsBarsPeaksCurtainAndCentreLineThenDecays() throws Exception {
    // Two 20 px bars 20 px apart, centred in 200 px: x 70..90 and 110..130, standing on y 150.
    View view = host.createView(SPECTRUM, new JSONObject("{\"barHeights\": [50, 100],"
        + " \"barCount\": 2, \"barWidth\": 20, \"barGap\": 20, \"floorY\": 150,"
        + " \"maxBarHeight\": 120, \"frequencyAverage\": 0.3, \"barColor\": \"#00FF00\","
        + " \"peakColor\": \"#FFFFFF\", \"curtainColor\": \"#0000FF\","
        + " \"centerLineColor\": \"#FF0000\"}"));
    Bitmap drawn = Host.draw(view, 200, 200, 30);
    // The taller bar (height 100) spans y 50 to 150 in x 110 to 130, so (120, 60) is inside it.
    assertColor(Color.GREEN, drawn.getPixel(120, 60), false);
    // y 46 is above that bar's top at 50 but below its cap, so it is clear.
    assertEquals(0, Color.alpha(drawn.getPixel(120, 46)));
    // The shorter bar stands over the curtain: green up to y 100, then the curtain's blue.
    assertTrue(Color.green(drawn.getPixel(80, 110)) > 200);
    assertColor(Color.argb(128, 0, 0, 255), drawn.getPixel(80, 97), true);
    // A peak cap 5 to 8 px above the bar, at 48% of the peak colour's alpha.
    assertColor(Color.argb(122, 255, 255, 255), drawn.getPixel(120, 44), true);
    // The curtain rises to 38% of the height, at 0.2 + 0.3 of its colour's alpha.
    assertColor(Color.argb(128, 0, 0, 255), drawn.getPixel(10, 190), true);
    assertEquals(0, Color.alpha(drawn.getPixel(10, 74)));
    // Just above floorY 150, the centre line's red shows through.
    assertTrue(Color.red(drawn.getPixel(10, 149)) > 60);

    // Real wall time is used here rather than SystemClock; after 600 ms, the 60 frames drawn must
    // leave every pixel clear.
    Thread.sleep(600);
    Bitmap decayed = Host.draw(view, 200, 200, 60);
    for (int y = 0; y < 200; y++) {
      for (int x = 0; x < 200; x++) assertEquals(0, Color.alpha(decayed.getPixel(x, y)));
    }

    // Drawn before any heights arrive, the default 30 bars stand empty.
    View empty = host.createView(SPECTRUM, new JSONObject("{\"barColor\": \"#00FF00\"}"));
    // (100, 199) is the bottom centre, where a bar would start.
    assertEquals(0, Color.alpha(Host.draw(empty, 200, 200, 1).getPixel(100, 199)));
  }

  @Test
  public void gradientIsLinearOrRadial() throws Exception {
    View view = host.createView(GRADIENT, new JSONObject(
        "{\"colors\": [\"#FF0000\", \"#0000FF\"], \"locations\": [0.5, 1]}"));
    Bitmap linear = Host.draw(view, 100, 100, 1);
    // Locations [0.5, 1] keep red through the top half of the default top-to-bottom gradient, so y
    // 40 is red and the bottom row is blue.
    assertColor(Color.RED, linear.getPixel(50, 40), true);
    assertColor(Color.BLUE, linear.getPixel(50, 99), false);
    // The colours stay from before; null locations spread them over the whole length, and start
    // (1, 0) to end (0, 0) runs right to left, so red sits at x 99.
    host.updateProps(GRADIENT, view, new JSONObject("{\"locations\": null, \"startX\": 1,"
        + " \"startY\": 0, \"endX\": 0, \"endY\": 0}"));
    Bitmap sideways = Host.draw(view, 100, 100, 1);
    assertColor(Color.RED, sideways.getPixel(99, 50), false);
    assertColor(Color.BLUE, sideways.getPixel(0, 50), false);
    host.updateProps(GRADIENT, view, new JSONObject(
        "{\"radial\": true, \"centerX\": 0.25, \"centerY\": 0.25, \"radius\": 0.5}"));
    // Centre (0.25, 0.25) and radius 0.5 become (25, 25) and 50 px in this 100 px square; (99, 99)
    // is about 105 px away, past the radius, so it takes the last colour.
    Bitmap radial = Host.draw(view, 100, 100, 1);
    assertColor(Color.RED, radial.getPixel(25, 25), false);
    assertColor(Color.BLUE, radial.getPixel(99, 99), true);
    // Two locations for three colors: the colors are spaced evenly.
    host.updateProps(GRADIENT, view, new JSONObject(
        "{\"colors\": [\"#FF0000\", \"#00FF00\", \"#0000FF\"], \"locations\": [0, 1]}"));
    // The view is still radial from the previous update, so (50, 25), 25 px from the centre, sits
    // at half the radius, where green falls.
    assertColor(Color.GREEN, Host.draw(view, 100, 100, 1).getPixel(50, 25), false);
  }

  @Test
  public void ringStacksTrackBufferAndProgressArcs() throws Exception {
    // A 10 px ring of radius 45 around (50, 50), from 12 o'clock clockwise.
    View view = host.createView(RING, new JSONObject("{\"progress\": 0.3, \"buffered\": 0.6,"
        + " \"strokeWidth\": 10, \"trackColor\": \"#0000FF\", \"bufferColor\": \"#00FF00\","
        + " \"progressColor\": \"#FF0000\"}"));
    Bitmap drawn = Host.draw(view, 100, 100, 1);
    // Worked example: (95, 50) is 3 o'clock, a quarter turn, inside progress 0.3; (50, 95) is half
    // a turn, inside buffered 0.6 only; (5, 50) at three quarters has only the track.
    assertColor(Color.RED, drawn.getPixel(95, 50), true);
    assertColor(Color.GREEN, drawn.getPixel(50, 95), true);
    assertColor(Color.BLUE, drawn.getPixel(5, 50), true);
    // The centre lies in the ring's hole and stays clear.
    assertEquals(0, Color.alpha(drawn.getPixel(50, 50)));
  }

  @Test
  public void everyViewReadsColourStrings() throws Exception {
    String[] strings = {"#FF0000", "#80FF0000", "blue", "rgb(0, 128, 0)", "RGBA(255 0 0 0.5)",
        "rgb(300, 0, 0)", "transparent", "nonsense"};
    // "RGBA(255 0 0 0.5)" shows that case and spaces are accepted, and 0.5 gives alpha 127;
    // rgb(300, 0, 0) clamps to 255; an unknown name gives transparent.
    int[] colors = {Color.RED, Color.argb(128, 255, 0, 0), Color.BLUE, Color.rgb(0, 128, 0),
        Color.argb(127, 255, 0, 0), Color.RED, Color.TRANSPARENT, Color.TRANSPARENT};
    for (int i = 0; i < strings.length; i++) {
      String color = JSONObject.quote(strings[i]);
      View gradient = host.createView(GRADIENT,
          new JSONObject("{\"colors\": [" + color + ", " + color + "]}"));
      assertColor(colors[i], Host.draw(gradient, 100, 100, 1).getPixel(50, 50), true);
      View ring = host.createView(RING,
          new JSONObject("{\"strokeWidth\": 10, \"trackColor\": " + color + "}"));
      // (50, 5) is the middle of the stroke at the top of a 10 px ring of radius 45, where only
      // the track is drawn.
      assertColor(colors[i], Host.draw(ring, 100, 100, 1).getPixel(50, 5), true);
      // A bar at its full height shows at 96% of its colour's alpha.
      View spectrum = host.createView(SPECTRUM, new JSONObject("{\"barHeights\": [100],"
          + " \"barCount\": 1, \"barWidth\": 20, \"floorY\": 150, \"maxBarHeight\": 100,"
          + " \"barColor\": " + color + "}"));
      int expected = colors[i];
      // A bar 100 tall standing on floorY 150 covers y 50 to 150, so (50, 140) is inside it.
      assertColor(Color.argb(Math.round(Color.alpha(expected) * 0.96f), Color.red(expected),
          Color.green(expected), Color.blue(expected)),
          Host.draw(spectrum, 100, 200, 60).getPixel(50, 140), true);
    }
  }

  @Test
  public void removedPropsTakeTheManagersDefaults() throws Exception {
    View ring = host.createView(RING,
        new JSONObject("{\"strokeWidth\": 20, \"trackColor\": \"#0000FF\"}"));
    // (50, 12) lies within the 20 px stroke at the top of the ring.
    assertColor(Color.BLUE, Host.draw(ring, 100, 100, 1).getPixel(50, 12), true);
    host.updateProps(RING, ring, new JSONObject("{\"strokeWidth\": null}"));
    Bitmap thin = Host.draw(ring, 100, 100, 1);
    // The default stroke is thinner, leaving y 12 clear while y 1 is still track.
    assertEquals(0, Color.alpha(thin.getPixel(50, 12)));
    assertColor(Color.BLUE, thin.getPixel(50, 1), false);

    // Removing colors leaves the last ones; removing radial goes back to top-to-bottom.
    View gradient = host.createView(GRADIENT,
        new JSONObject("{\"colors\": [\"#FF0000\", \"#0000FF\"], \"radial\": true}"));
    host.updateProps(GRADIENT, gradient, new JSONObject("{\"colors\": null, \"radial\": null}"));
    Bitmap linear = Host.draw(gradient, 100, 100, 1);
    assertColor(Color.RED, linear.getPixel(0, 0), false);
    assertColor(Color.BLUE, linear.getPixel(99, 99), false);

    // Without maxBarHeight every bar is capped to zero height.
    View spectrum = host.createView(SPECTRUM, new JSONObject("{\"barHeights\": [100],"
        + " \"barCount\": 1, \"barWidth\": 20, \"floorY\": 150, \"maxBarHeight\": 100,"
        + " \"barColor\": \"#00FF00\"}"));
    host.updateProps(SPECTRUM, spectrum, new JSONObject("{\"maxBarHeight\": null}"));
    assertEquals(0, Color.alpha(Host.draw(spectrum, 100, 200, 30).getPixel(50, 140)));
  }

  /** Channels within 8 of each other; RGB is left out where both are fully transparent. */
  private static void assertColor(int expected, int actual, boolean exactAlpha) {
    // On failure, the message shows both colours in hex.
    String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
    if (exactAlpha) {
      assertTrue(message, Math.abs(Color.alpha(expected) - Color.alpha(actual)) <= 8);
      // When exactAlpha is false, alpha is not compared at all; only the RGB channels are checked.
      if (Color.alpha(expected) == 0) return;
    }
    assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 8
        && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
  }
}
