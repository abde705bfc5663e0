// Stand-in for the audio device behind android.media.audiofx.Visualizer: Robolectric's
// ShadowVisualizer leaves the static getCaptureSizeRange() null and getMaxCaptureRate() 0, so this
// shadow answers them, and feeds FFT frames to the latest Visualizer through setSource(...) and
// triggerDataCapture().
package cn.albetec.music.mobile.host;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowAudioDevice extends ShadowVisualizer {
  /** The device of the latest Visualizer that has a capture listener. */
  public static ShadowAudioDevice latest;

  /**
   * These are fixed values. A real Visualizer gets its capture size range and maximum capture rate
   * from the device's audio effect.
   */
  @Implementation
  protected static int[] getCaptureSizeRange() {
    return new int[] {128, 1024};
  }

  @Implementation
  protected static int getMaxCaptureRate() {
    return 20000;
  }

  @Override
  @Implementation
  protected int setDataCaptureListener(
      Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
    latest = this;
    return super.setDataCaptureListener(listener, rate, waveform, fft);
  }

  /** Plays one FFT frame through the latest device. */
  public static void playFft(byte[] frame) {
    latest.setSource(new VisualizerSource() {
      @Override
      public int getFft(byte[] fft) {
        System.arraycopy(frame, 0, fft, 0, Math.min(frame.length, fft.length));
        return Visualizer.SUCCESS;
      }
    });
    latest.triggerDataCapture();
  }
}
