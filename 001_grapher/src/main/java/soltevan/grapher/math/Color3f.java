package soltevan.grapher.math;

import javafx.scene.paint.Color;

/**
 * An opaque RGB colour, each component from 0 to 1. It holds only the fields of Tuple3f, so saved
 * files are read against that layout.
 */
public class Color3f extends Tuple3f {

    /**
     * Kept fixed so that files saved earlier still deserialize; a changed value makes them
     * unreadable.
     */
    private static final long serialVersionUID = -1861792981817493659L;

    /**
     * Black.
     */
    public Color3f() {
    }

    /**
     * The colour without its opacity.
     */
    public Color3f(Color c) {
        // Opacity is dropped here; toColor() gives it back as 1.
        x = (float) c.getRed();
        y = (float) c.getGreen();
        z = (float) c.getBlue();
    }

    public Color toColor() {
        return toColor(1);
    }

    public Color toColor(float opacity) {
        // JavaFX's Color throws IllegalArgumentException when a component or the opacity is
        // outside 0 to 1.
        return new Color(x, y, z, opacity);
    }
}
