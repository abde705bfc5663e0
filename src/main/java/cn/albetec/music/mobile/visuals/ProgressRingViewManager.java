/*
 * Registers ProgressRingView with React Native as LXProgressRingView. Each prop is passed
 * unchanged to the view's setter; clamping, dp conversion and color parsing all happen in the
 * view.
 */
package cn.albetec.music.mobile.visuals;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ProgressRingViewManager extends SimpleViewManager<ProgressRingView> {
    public static final String REACT_CLASS = "LXProgressRingView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "progress", defaultFloat = 0f)
    public void setProgress(ProgressRingView view, float value) {
        view.setProgress(value);
    }

    @ReactProp(name = "buffered", defaultFloat = 0f)
    public void setBuffered(ProgressRingView view, float value) {
        view.setBuffered(value);
    }

    /**
     * The default of 2 matches the view's initial 2 dp, so removing the prop restores the starting
     * width.
     */
    @ReactProp(name = "strokeWidth", defaultFloat = 2f)
    public void setStrokeWidth(ProgressRingView view, float value) {
        view.setStrokeWidth(value);
    }

    /**
     * There is no default, so removing a color prop passes null, which the view's parser turns
     * into transparent.
     */
    @ReactProp(name = "trackColor")
    public void setTrackColor(ProgressRingView view, String value) {
        view.setTrackColor(value);
    }

    @ReactProp(name = "bufferColor")
    public void setBufferColor(ProgressRingView view, String value) {
        view.setBufferColor(value);
    }

    @ReactProp(name = "progressColor")
    public void setProgressColor(ProgressRingView view, String value) {
        view.setProgressColor(value);
    }

    @Override
    protected ProgressRingView createViewInstance(ThemedReactContext reactContext) {
        return new ProgressRingView(reactContext);
    }
}
