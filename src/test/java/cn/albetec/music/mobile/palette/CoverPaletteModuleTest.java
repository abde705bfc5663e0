package cn.albetec.music.mobile.palette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import cn.albetec.music.mobile.Host;
import cn.albetec.music.mobile.host.HostPromise;

import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverPaletteModuleTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * JUnit creates a new instance for each test, so every test gets its own Host and module.
   */
  private final Host host = new Host((name, data) -> { });
  private final CoverPaletteModule palette = host.module("CoverPaletteModule");

  @Test
  public void dominantColourOfEachKindOfSource() throws Exception {
    // Three quarters orange, a quarter blue: the orange hue wins.
    byte[] cover = png(Color.rgb(230, 120, 30), Color.rgb(230, 120, 30), Color.rgb(30, 60, 200),
        Color.rgb(230, 120, 30));
    File file = write(cover);
    Uri content = Uri.parse("content://covers/1");
    shadowOf(host.context.getContentResolver())
        .registerInputStream(content, new ByteArrayInputStream(cover));
    // Port 0 lets the system choose a free port; the real port is read back from getAddress when
    // the URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/cover.png", exchange -> {
      exchange.sendResponseHeaders(200, cover.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(cover);
      }
    });
    server.start();
    try {
      for (String source : new String[] {file.getPath(), "file://" + file.getPath(),
          content.toString(), "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png"}) {
        // "#E6781E" is rgb(230, 120, 30) in hex: E6 = 230, 78 = 120, 1E = 30.
        assertEquals(source, "#E6781E", primary(source));
      }
    } finally {
      // Runs in finally, so the server stops even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void nullForAnEmptyMissingOrUndecodableSource() throws Exception {
    assertNull(primary(null));
    assertNull(primary(""));
    assertNull(primary(new File(folder.getRoot(), "missing.png").getPath()));
    assertNull(primary(write("not an image".getBytes()).getPath()));
  }

  @Test
  public void greyishImageGivesThePlainAverage() throws Exception {
    int dark = Color.rgb(100, 100, 100);
    int light = Color.rgb(200, 200, 200);
    // Each channel averages (100 + 200) / 2 = 150, which is 0x96 in hex.
    assertEquals("#969696", primary(write(png(dark, dark, light, light)).getPath()));
  }

  @Test
  public void fullyTransparentImageGivesNull() throws Exception {
    int clear = Color.TRANSPARENT;
    assertNull(primary(write(png(clear, clear, clear, clear)).getPath()));
  }

  private String primary(String source) throws InterruptedException {
    HostPromise answer = new HostPromise();
    palette.getPalette(source, answer);
    ReadableMap map = (ReadableMap) answer.await();
    // A source with no palette gives a null map, which comes back here as null.
    return map == null ? null : map.getString("primary");
  }

  /** A 64x64 PNG made of four horizontal bands, top to bottom. */
  private static byte[] png(int... bands) {
    Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 64; y++) {
      // y / 16 picks the band: rows 0 to 15 use bands[0] and rows 48 to 63 use bands[3], so at
      // least four colours are required.
      for (int x = 0; x < 64; x++) bitmap.setPixel(x, y, bands[y / 16]);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  private File write(byte[] bytes) throws Exception {
    // The rule creates a unique empty file and deletes it after the test.
    File file = folder.newFile();
    Files.write(file.toPath(), bytes);
    return file;
  }
}
