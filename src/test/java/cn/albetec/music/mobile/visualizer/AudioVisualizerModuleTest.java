/*
 * Drives AudioVisualizerModule through the Host. start and stop settle HostPromises, PCM arrives
 * as broadcasts delivered by idling the main looper, and FFT frames are played into
 * ShadowAudioDevice while SystemClock.sleep advances Robolectric's clock. Every emitted event is
 * collected in events, and the emitter asserts each one is named "audio-visualizer-data". Together
 * the tests cover clamping, the bin count, the 500 ms PCM hold-off, the single retry after
 * silence, a failed start, a repeated start and a repeated stop.
 */
package cn.albetec.music.mobile.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;

import cn.albetec.music.mobile.Host;
import cn.albetec.music.mobile.host.HostPromise;
import cn.albetec.music.mobile.host.ShadowAudioDevice;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioVisualizerModuleTest {
  /**
   * Filled by the Host's emitter in emission order; data(i) reads the "data" array of the i-th
   * event.
   */
  private final List<ReadableMap> events = new ArrayList<>();
  private final Host host = new Host((name, data) -> {
    assertEquals("audio-visualizer-data", name);
    events.add((ReadableMap) data);
  });
  private final AudioVisualizerModule module = host.module("AudioVisualizerModule");

  @Test
  public void pcmBroadcastBecomesAnEventClampedTo0To255() throws Exception {
    // start resolves with true on success; session 0 is used where only PCM is exercised.
    assertEquals(true, start(0));
    sendPcm(10, 300, -5);
    assertEquals(1, events.size());
    // 300 is clamped to 255 and -5 to 0, and the values come back as doubles.
    assertEquals(Arrays.<Object>asList(10.0, 255.0, 0.0), data(0));
  }

  @Test
  public void pcmIntentWithoutDataIsIgnored() throws Exception {
    start(0);
    host.context.sendBroadcast(new Intent("cn.albetec.music.mobile.visualizer.PCM"));
    shadowOf(Looper.getMainLooper()).idle();
    // An intent with no "data" extra emits nothing.
    assertEquals(0, events.size());
  }

  @Test
  public void fftFrameBecomesA128BinEvent() throws Exception {
    assertEquals(true, start(5));
    ShadowAudioDevice.playFft(new byte[] {0, 0, 90, -40, 20, 60});
    assertEquals(1, events.size());
    List<Object> bins = data(0);
    // A six-byte frame still yields 128 bins, and the bins after the data are 0.
    assertEquals(128, bins.size());
    // Bin 1: hypot(90, -40) * 2.4 = 236; bin 2: hypot(20, 60) * 2.4 = 152.
    assertEquals(236.0, bins.get(0));
    assertEquals(152.0, bins.get(3));
    assertEquals(0.0, bins.get(127));
  }

  @Test
  public void fftFramesWithin500msOfPcmDataAreDropped() throws Exception {
    start(5);
    sendPcm(1);
    SystemClock.sleep(499);
    ShadowAudioDevice.playFft(new byte[] {0, 0, 90, -40});
    // At 499 ms after the PCM the frame is dropped, so the count stays at the PCM event's 1; at
    // 500 ms the next frame gets through.
    assertEquals(1, events.size());
    SystemClock.sleep(1);
    ShadowAudioDevice.playFft(new byte[] {0, 0, 90, -40});
    assertEquals(2, events.size());
  }

  @Test
  public void longSilenceRetriesOnceOnTheGlobalSession() throws Exception {
    start(5);
    // latest is the most recently created shadow Visualizer, so a different one after the silence
    // shows the module built a new Visualizer.
    ShadowAudioDevice first = ShadowAudioDevice.latest;
    playSilentWindows(3);
    assertNotSame(first, ShadowAudioDevice.latest);
    ShadowAudioDevice global = ShadowAudioDevice.latest;
    playSilentWindows(3);
    // Another three silent windows create no further Visualizer, so the retry happens only once.
    assertSame(global, ShadowAudioDevice.latest);
  }

  @Test
  @Config(shadows = NoAudioDevice.class)
  public void failedStartRejectsAndUndoesTheReceiver() throws Exception {
    // NoAudioDevice makes getCaptureSizeRange throw, so start rejects with this code; the PCM sent
    // afterwards produces no event, which shows the receiver was unregistered again.
    assertEquals("rejected: audio_visualizer_start_failed", start(5));
    sendPcm(1);
    assertEquals(0, events.size());
  }

  @Test
  public void startingTwiceKeepsOneReceiver() throws Exception {
    start(0);
    start(0);
    sendPcm(1);
    // Two starts still give one event per broadcast.
    assertEquals(1, events.size());
  }

  @Test
  public void stopReleasesEverythingAndIsSafeToRepeat() throws Exception {
    start(5);
    // stop resolves with null, and a second stop after everything is released resolves the same
    // way.
    assertNull(stop());
    sendPcm(1);
    assertEquals(0, events.size());
    // A released Visualizer is uninitialized and takes no more frames.
    assertThrows(IllegalStateException.class,
        () -> ShadowAudioDevice.playFft(new byte[] {0, 0, 90, -40}));
    assertNull(stop());
  }

  private Object start(int sessionId) throws InterruptedException {
    HostPromise answer = new HostPromise();
    module.start(sessionId, answer);
    // Returns whatever the promise settled with: true, null, or a "rejected: <code>" string, as
    // the tests above compare.
    return answer.await();
  }

  private Object stop() throws InterruptedException {
    HostPromise answer = new HostPromise();
    module.stop(answer);
    return answer.await();
  }

  private void sendPcm(int... data) {
    host.context.sendBroadcast(
        new Intent("cn.albetec.music.mobile.visualizer.PCM").putExtra("data", data));
    // sendBroadcast only queues the intent; idle runs the receiver on the main looper before
    // returning.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Each silent frame falls in a 3 s statistics window of its own. */
  private void playSilentWindows(int count) {
    for (int i = 0; i < count; i++) {
      // 3001 ms is just over the 3 s window, so each zeroed 256-byte frame opens a new window; the
      // final idle runs any work the module posted to the main looper.
      SystemClock.sleep(3001);
      ShadowAudioDevice.playFft(new byte[256]);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<Object> data(int index) {
    return events.get(index).getArray("data").toArrayList();
  }

  /** A phone without an audio device: Visualizer can't tell its capture sizes. */
  @Implements(Visualizer.class)
  public static class NoAudioDevice extends ShadowAudioDevice {
    @Implementation
    protected static int[] getCaptureSizeRange() {
      throw new UnsupportedOperationException("no audio device");
    }
  }
}
