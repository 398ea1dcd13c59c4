/*
 * Small shared types of the settings rows and viewports: a boolean setting a toggle reads and
 * writes, and the fit and stretch scalings a viewport sizes itself with (libGDX's Scaling).
 */
package ui.settings;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Scaling;

import app.math.FloatPair;

public final class MapUtils {
    private MapUtils() {
    }

    /** A boolean setting as a toggle sees it. */
    public interface BoolSource extends ToggleWidget.BooleanHolder {
    }

    /** Scales a source size to fit inside a target size, keeping its aspect ratio. */
    public static final class AspectFit {
        public FloatPair a(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            Vector2 v = Scaling.fit.apply(sourceWidth, sourceHeight, targetWidth, targetHeight);
            return new FloatPair(v.x, v.y);
        }
    }

    /** Stretches a source size to the target size. */
    public static final class Stretcher {
        public FloatPair a(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
            Vector2 v = Scaling.stretch.apply(sourceWidth, sourceHeight, targetWidth, targetHeight);
            return new FloatPair(v.x, v.y);
        }
    }
}
