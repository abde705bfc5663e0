/*
 * Checks that Host's packages register both modules and all three view managers; since module and
 * viewManager throw IllegalArgumentException for an unknown name, a missing registration fails the
 * test.
 */
package cn.albetec.music.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
  @Test
  public void packagesRegisterTheirModulesAndViewManagers() {
    Host host = new Host((name, data) -> { });
    for (String name : new String[] {"CoverPaletteModule", "AudioVisualizerModule"}) {
      assertEquals(name, host.module(name).getName());
    }
    for (String name :
        new String[] {"LXAudioSpectrumView", "LXGradientView", "LXProgressRingView"}) {
      assertEquals(name, host.viewManager(name).getName());
    }
  }
}
