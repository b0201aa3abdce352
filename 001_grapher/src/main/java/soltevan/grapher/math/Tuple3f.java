package soltevan.grapher.math;

import java.io.Serializable;

/**
 * Base for three-component float tuples with public fields.
 */
public abstract class Tuple3f implements Serializable {

    private static final long serialVersionUID = 5019834619484343712L;

    /**
     * The x coordinate.
     */
    public float x;

    /**
     * The y coordinate.
     */
    public float y;

    /**
     * The z coordinate.
     */
    public float z;

}
