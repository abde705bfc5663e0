/*
 * Bundles both view managers for registration with the React Native host. It supplies no native
 * modules, so it adds only the two components.
 */
package cn.albetec.music.mobile.visuals;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VisualsPackage implements ReactPackage {
    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new GradientViewManager(),
                new ProgressRingViewManager()
        );
    }

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
