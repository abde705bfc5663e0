/*
 * Exposes GradientView to React Native as LXGradientView. The manager creates one view per
 * component instance and forwards each annotated prop to the matching view setter. When a prop is
 * removed, the setter receives the annotation default. These defaults match the field initial
 * values in GradientView, so clearing a geometry prop restores the starting layout.
 */
package cn.albetec.music.mobile.visuals;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class GradientViewManager extends SimpleViewManager<GradientView> {
    public static final String REACT_CLASS = "LXGradientView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * This prop has no default, so removing it passes null. GradientView.setColors ignores null,
     * so the previous colors stay.
     */
    @ReactProp(name = "colors")
    public void setColors(GradientView view, ReadableArray colors) {
        view.setColors(colors);
    }

    @ReactProp(name = "radial", defaultBoolean = false)
    public void setRadial(GradientView view, boolean radial) {
        view.setRadial(radial);
    }

    /**
     * Removing this prop also passes null, but setLocations treats null as a reset to even
     * spacing.
     */
    @ReactProp(name = "locations")
    public void setLocations(GradientView view, ReadableArray locations) {
        view.setLocations(locations);
    }

    @ReactProp(name = "startX", defaultFloat = 0f)
    public void setStartX(GradientView view, float value) {
        view.setStartX(value);
    }

    @ReactProp(name = "startY", defaultFloat = 0f)
    public void setStartY(GradientView view, float value) {
        view.setStartY(value);
    }

    @ReactProp(name = "endX", defaultFloat = 0f)
    public void setEndX(GradientView view, float value) {
        view.setEndX(value);
    }

    @ReactProp(name = "endY", defaultFloat = 1f)
    public void setEndY(GradientView view, float value) {
        view.setEndY(value);
    }

    @ReactProp(name = "centerX", defaultFloat = 0.5f)
    public void setCenterX(GradientView view, float value) {
        view.setCenterX(value);
    }

    @ReactProp(name = "centerY", defaultFloat = 0.5f)
    public void setCenterY(GradientView view, float value) {
        view.setCenterY(value);
    }

    @ReactProp(name = "radius", defaultFloat = 1f)
    public void setRadius(GradientView view, float value) {
        view.setRadius(value);
    }

    @Override
    protected GradientView createViewInstance(ThemedReactContext reactContext) {
        return new GradientView(reactContext);
    }
}
