/*
 * Holds one graph's drawing settings: graph kind, coordinate system, data source kind, colour
 * scheme, draw style and range bounds. The from/to range arrays are rebuilt by updateRangeArrays
 * whenever setType, setCoordinates or setDataType runs, and getFrom/getTo read either those arrays
 * or the shared defaults, depending on useAxis. Deserialization goes through readObject, which
 * calls upgradeVersion to turn the old int-coded fields into the enum fields. applyGraphDefaults
 * reads every other graph through GraphManager so that it picks colours not already in use.
 * savePrevAttributes and restorePrevAttributes are paired by switchTableAttributes when data moves
 * between equation and table.
 */
package soltevan.grapher.math;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.paint.Color;
import javafx.scene.paint.Material;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.grapher.util.Util3D;

import static java.math.BigDecimal.TWO;
import static java.math.BigDecimal.ZERO;
import static javafx.scene.paint.Color.BLACK;
import static javafx.scene.paint.Color.BLUE;
import static javafx.scene.paint.Color.GREEN;
import static javafx.scene.paint.Color.MAGENTA;
import static javafx.scene.paint.Color.ORANGE;
import static javafx.scene.paint.Color.PINK;
import static javafx.scene.paint.Color.RED;
import static javafx.scene.paint.Color.WHITE;
import static javafx.scene.paint.Color.web;
import static soltevan.calculator.math.BigMath.PI;
import static soltevan.grapher.math.DrawAttributes.CoordinateType.Cartesian;
import static soltevan.grapher.math.DrawAttributes.CoordinateType.Cylindrical;
import static soltevan.grapher.math.DrawAttributes.CoordinateType.Polar;
import static soltevan.grapher.math.DrawAttributes.CoordinateType.Spherical;
import static soltevan.grapher.math.DrawAttributes.DataType.Equation;
import static soltevan.grapher.math.DrawAttributes.DataType.Table;
import static soltevan.grapher.math.DrawAttributes.DataType.TableColorIndex;
import static soltevan.grapher.math.DrawAttributes.DataType.TableLabel;
import static soltevan.grapher.math.DrawAttributes.DrawType.Line;
import static soltevan.grapher.math.DrawAttributes.DrawType.Point;
import static soltevan.grapher.math.DrawAttributes.DrawType.Surface;
import static soltevan.grapher.math.DrawAttributes.GraphType.Function;
import static soltevan.grapher.math.DrawAttributes.GraphType.Graph2D;
import static soltevan.grapher.math.DrawAttributes.GraphType.Graph3D;
import static soltevan.grapher.math.DrawAttributes.GraphType.Variable;

/**
 * Cloneable with a copy of the mutable range, coordinate and label containers; Serializable with
 * an in-object version number used to migrate old saved data.
 */
public class DrawAttributes implements Serializable, Cloneable {

    /**
     * Kept fixed so that objects saved in older formats still load; changes to the format are
     * tracked by the version field and handled in upgradeVersion.
     */
    private static final long serialVersionUID = 1;

    public enum GraphType {Graph2D, Graph3D, Variable, Function}

    public enum CoordinateType {Cartesian, Polar, Cylindrical, Spherical}

    /**
     * Enum constants are deserialized by name, so the deprecated constants must stay for saved
     * data that still names them.
     */
    public enum DataType {Equation, Parametric, Table, TableLabel, TableColorIndex,
        @Deprecated Regular, @Deprecated Implicit}

    public enum ColorType {Single, Double, Multi}

    public enum ColorDirection {X, Y, Z}

    public enum DrawType {Point, Line, Vector, Plane, Surface, Wireframe, Contour, Intersection}

    public enum EqualType {EqualTo, MoreThan, LessThan}

    /**
     * The order of names matches the index order of the from/to range arrays; for example, POLAR
     * index 0 is θ, bounded by defaultFromPolar[0] and defaultToPolar[0].
     */
    public static final String[] XY = {"x", "y"};
    public static final String[] POLAR = {"θ", "r"};
    public static final String[] XYZ = {"x", "y", "z"};
    public static final String[] CYLINDRICAL = {"θ", "z", "r"};
    public static final String[] SPHERICAL = {"θ", "φ", "r"};
    public static final String[] U = {"u"};
    public static final String[] UV = {"u", "v"};

    public static final String COLUMN_TABLE_COLOR = "Color";
    public static final String COLUMN_TABLE_LABEL = "Label";

    /**
     * Static, so one delay index is shared by every graph and is never written with an instance;
     * getSliderDelayValue maps it to a value.
     */
    public static int sliderDelay;

    /**
     * Each pair is a from/to gradient colour pair; applyGraphDefaults tries the pairs in this
     * order.
     */
    private static final Color[][] defaultColors3D = {{RED, BLUE}, {GREEN, RED}, {MAGENTA, PINK}, {BLUE, GREEN},
            {ORANGE, MAGENTA}, {WHITE, BLACK}};
    /**
     * applyColorDefault(int) pairs index i with i+1 modulo 8, so the last colour pairs with the
     * first.
     */
    private static final Color[] defaultColors2D = {
            web("#f3622d"), web("#fba71b"), web("#57b757"), web("#41a9c9"), web("#4258c9"),
            web("#9a42c8"), web("#c84164"), web("#888888")};

    /**
     * The default arrays are shared by all instances; updateRangeArrays hands out clones so that
     * edits to from/to never reach them.
     */
    private static final BigDecimal[] defaultFromXY = {new BigDecimal("-3"), new BigDecimal("-3"), new BigDecimal("-3")};
    private static final BigDecimal[] defaultToXY = {new BigDecimal("3"), new BigDecimal("3"), new BigDecimal("3")};
    private static final BigDecimal[] defaultFromPolar = {ZERO, ZERO, ZERO};
    /**
     * In polar-type defaults, index 0 is an angle bounded by PI and the later indices are bounded
     * by plain numbers.
     */
    private static final BigDecimal[] defaultToPolar = {PI, TWO, TWO};
    private static final BigDecimal[] defaultFromXYZ = {new BigDecimal("-3"), new BigDecimal("-3"), new BigDecimal("-3")};
    private static final BigDecimal[] defaultToXYZ = {new BigDecimal("3"), new BigDecimal("3"), new BigDecimal("3")};
    private static final BigDecimal[] defaultFromCylindrical = {ZERO, ZERO, ZERO};
    private static final BigDecimal[] defaultToCylindrical = {PI, new BigDecimal("3"), new BigDecimal("3")};
    private static final BigDecimal[] defaultFromSpherical = {ZERO, ZERO, ZERO};
    private static final BigDecimal[] defaultToSpherical = {PI, PI, new BigDecimal("3")};
    private static final BigDecimal[] defaultFromU = {ZERO};
    private static final BigDecimal[] defaultToU = {new BigDecimal("3")};
    private static final BigDecimal[] defaultFromUV = {ZERO, ZERO};
    private static final BigDecimal[] defaultToUV = {new BigDecimal("3"), new BigDecimal("3")};

    // Non-Serializable
    transient EqualType equalType;
    /**
     * Transient fields are not restored by readObject, so after deserialization they hold their
     * defaults (null, false, 0).
     */
    transient boolean isImplicit;
    transient int equalVariableIndex;

    /**
     * Snapshot written by savePrevAttributes and read back by restorePrevAttributes; it is not
     * serialized, so before any save on this object it holds null, 0 and false.
     */
    private transient DrawType prevDrawStyle;
    private transient int prevDrawThickness;
    private transient boolean prevDrawClip;

    // Serializable
    public GraphType type = GraphType.Function;
    public CoordinateType coordinateType = CoordinateType.Cartesian;

    public ColorType colorType = ColorType.Double;
    public ColorDirection colorDirection = ColorDirection.Z;
    /**
     * Used when colorType is Multi, where createMaterial takes one colour from each gradient
     * entry.
     */
    public List<ColorGradient> colorGradients;
    public DrawType drawType = DrawType.Surface;

    public BigDecimal resolution = new BigDecimal("5");

    /**
     * These start as default Color3f values until applyGraphDefaults picks palette colours;
     * checkNullColor rebuilds them if they are null.
     */
    public Color3f colorFrom = new Color3f();
    public Color3f colorTo = new Color3f();
    /**
     * Line colour for wireframe and contour materials; upgradeVersion resets it to white for data
     * older than version 3.
     */
    public Color3f colorLine = new Color3f(WHITE);

    /**
     * One Number[] row per table point; clone copies the rows only while the data type is a table
     * type.
     */
    public ArrayList<Number[]> coords;
    public ArrayList<String> labels;
    /**
     * Per-axis bounds indexed like getGraphVariables or the u/uv names; both start null and are
     * filled only by updateRangeArrays.
     */
    public BigDecimal[] from, to;

    /**
     * Kept as text; upgradeVersion restores these defaults when old data has them null.
     */
    public String sliderMinValue = "-10";
    public String sliderMaxValue = "10";

    public String equation1 = "", equation2, equation3, contours;
    /**
     * A non-null file marks a live table (see isLiveTable); switching back to Equation data clears
     * it.
     */
    public File liveTableFile;

    public boolean contoursCustom = false;
    public boolean isTransparent = false;
    public boolean isShade = false;
    public boolean enabled = true;
    public boolean useAxis = true;
    public boolean degree = true;
    public boolean isAuto = true;
    public boolean clip = true;
    public boolean notAutoReverse;

    /**
     * Applied only while isTransparent is set; otherwise getTransparency reports an alpha of 1.
     */
    public float transparency = 0.5f;
    public float shininess = 0.5f;

    /**
     * Defaults to 3 for equations and 10 for tables, as set in applyGraphDefaults and
     * switchTableAttributes.
     */
    public int thickness = 3;
    /**
     * A step index from 1 to 9 that getSliderStepsValue maps to a step count; any other value
     * means 0.
     */
    public int sliderSteps;

    /**
     * Private so that every change goes through setDataType, which also rebuilds the range arrays.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private DataType dataType = Equation;
    /**
     * Field initializers do not run when a Serializable object is read back, so data saved before
     * this field existed reads as 0 and upgradeVersion applies every migration step.
     */
    private int version = 3;

    /** @deprecated use type */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    private int graphType; // 0=2D, 1=3D, 2=blank, 3=slider
    /**
     * These legacy int codes, like graphType above, are read only in upgradeVersion to derive
     * type, coordinateType, colorType, colorDirection and drawType.
     */
    @Deprecated
    private int coordinates; // 0=Cartesian, 1=Polar/Cylindrical/Spherical
    @Deprecated
    private int polar3D; // 0=Cylindrical, 1=Spherical
    @Deprecated
    private int drawStyle; // 0=Points, 1=Lines, 2=Solid, 3=Wire, 4=Contour
    @Deprecated
    private int colorStyle; // 0=Single, 1=GradX, 2=GradY, 3=GradZ
    @Deprecated
    private boolean isColorGradientMulti; // true=Multi N-Colors

    /** super.clone on DrawAttributes returns a field by field copy of the Object;
     * the mutable fields are copied as well so the clone doesn't share them */
    @Override
    public DrawAttributes clone() {
        try {
            // super.clone copies references, so every container that both objects could change is
            // replaced below.
            DrawAttributes clone = (DrawAttributes) super.clone();
            // only mutable fields needs to be copied, rest are immutable types
            clone.from = this.from.clone();
            clone.to = this.to.clone();
            // The clone always gets its own list; for non-table data it is left empty rather than
            // sharing the original rows.
            clone.coords = new ArrayList<>();
            if(isTable()) {
                // Only the row arrays are copied; the Number elements inside them are shared,
                // which is harmless for immutable numbers.
                for (Number[] row : this.coords)
                    clone.coords.add(row.clone());
            }
            // When this branch is skipped, labels keeps the reference copied by super.clone.
            if(isTableLabel() && this.labels != null)
                clone.labels = new ArrayList<>(this.labels);

            return clone;
        } catch (CloneNotSupportedException e) {
            // Shouldn't happen, this class implements Cloneable
            throw new AssertionError();
        }
    }

    /**
     * Counts all three table kinds, including those with an extra Label or Color column.
     */
    public boolean isTable() {
        DataType dataType = getDataType();
        return dataType == Table || dataType == TableLabel || dataType == TableColorIndex;
    }

    public boolean isTableLabel() {
        return getDataType() == TableLabel;
    }

    public boolean isTableColorIndex() {
        return getDataType() == TableColorIndex;
    }

    /**
     * True for the table kinds that add a Label or Color column on top of the coordinates, as
     * getAllParamVariables reflects.
     */
    public boolean isTable4D() {
        return isTableLabel() || isTableColorIndex();
    }

    /**
     * The alpha is less than 1 only when the caller asks for transparency and isTransparent is
     * set; with transparency 0.5, a true argument gives alpha 0.5 and a false argument gives 1.0.
     */
    public Color getColorFrom(boolean isTransparent) {
        checkNullColor();
        return colorFrom.toColor(isTransparent ? getTransparency() : 1.0f);
    }

    public Color getColorFrom() {
        return getColorFrom(false);
    }

    public Color getColorTo(boolean isTransparent) {
        checkNullColor();
        return colorTo.toColor(isTransparent ? getTransparency() : 1.0f);
    }

    public Color getColorTo() {
        return getColorTo(false);
    }

    /**
     * Besides the colours, applyGraphDefaults also resets thickness, drawType, colorType and
     * colorDirection, so a null colour resets the whole style.
     */
    private void checkNullColor() {
        // missing colors are recreated with the graph defaults
        if (colorFrom == null || colorTo == null) {
            colorFrom = new Color3f();
            colorTo = new Color3f();
            applyGraphDefaults();
        }
    }

    /* graph type */
    // use this setter for all the GraphType changes
    public void setType(GraphType type) {
        // Setting the current type again keeps the coordinate system and the ranges as they are.
        if (this.type == type)
            return;

        this.type = type;
        // A change of type starts again from Cartesian, and the ranges are rebuilt to match the
        // new type's dimension.
        coordinateType = Cartesian;
        updateRangeArrays();
    }

    /** Changes the CoordinateType and resets the ranges */
    public void setCoordinates(CoordinateType coordinateType) {
        // The ranges are reset even when the coordinate type is unchanged, so custom bounds are
        // dropped on every call.
        this.coordinateType = coordinateType;
        updateRangeArrays();
    }

    /**
     * With useAxis set, only angle or radius indices give a value, and that value is the default.
     * For example, 2D Polar with i=0 gives 0 (getTo gives PI), while 2D Cartesian with i=0 gives
     * null. An index past the array, such as i=1 for 2D parametric, also gives null.
     */
    public BigDecimal getFrom(int i) {
        if(i >= from.length || (useAxis && !isAngleOrRadius(i)))
            return null;
        return useAxis ? getDefaultFrom()[i] : from[i];
    }

    public BigDecimal getTo(int i) {
        if(i >= to.length || (useAxis && !isAngleOrRadius(i)))
            return null;
        return useAxis ? getDefaultTo()[i] : to[i];
    }

    public boolean isParametric() {
        return getDataType() == DataType.Parametric;
    }

    /**
     * Returns the input Variables:
     * x, y, z for Function and Variable types,
     * the graph Variables for equational graphs,
     * u for 2D parametric graphs and u, v for 3D parametric graphs
     */
    public String[] getParamVariables() {
        // Function and Variable types always take x, y, z, whatever the coordinate or data type.
        if (type == Function || type == Variable)
            return XYZ;
        if(!isParametric())
            // all Equational
            return getGraphVariables();

        // Parametric data uses the parameters instead of the coordinate names: one for 2D, two for
        // 3D.
        if (type == Graph2D)
            // return Parametric variable u for Cartesian or Polar initialization
            return U;
        else if(type == Graph3D)
            return UV;
        return XYZ;
    }

    /**
     * Returns input Variables including independent Variables and independent parameter u1, u2
     * for Cartesian, Polar, Cylindrical, or Spherical
     */
    public ArrayList<String> getAllParamVariables() {
        // Example: 3D parametric Spherical gives [u, v, θ, φ, r, x, y, z], and a 2D Cartesian
        // label table gives [x, y, Label]. The largest case has 9 entries, within the initial
        // capacity of 10.
        ArrayList<String> params = new ArrayList<>(10);
        if(isParametric()) {
            if (type == Graph2D) {
                Collections.addAll(params, U);
            } else {
                Collections.addAll(params, UV);
            }
        }
        Collections.addAll(params, getGraphVariables());
        // Non-Cartesian graphs also list the Cartesian names, so both the coordinate variables and
        // their x/y(/z) counterparts can be initialized.
        if (coordinateType != Cartesian) {
            if (type == Graph2D)
                Collections.addAll(params, XY);
            else
                Collections.addAll(params, XYZ);
        }
        // Add Color or Label variable as well so that it can be also initialized
        if(isTableColorIndex())
            params.add(COLUMN_TABLE_COLOR);
        else if(isTableLabel())
            params.add(COLUMN_TABLE_LABEL);
        return params;
    }

    /**
     * Parametric data takes precedence over the coordinate type. Each branch clones the shared
     * defaults so that later edits to from/to stay local to this object.
     */
    private void updateRangeArrays() {
        if (isParametric()) {
            if (is2D()) {
                from = defaultFromU.clone();
                to = defaultToU.clone();
            } else {
                from = defaultFromUV.clone();
                to = defaultToUV.clone();
            }
        } else {
            switch (coordinateType) {
                case Polar:
                    from = defaultFromPolar.clone();
                    to = defaultToPolar.clone();
                    break;
                case Cylindrical:
                    from = defaultFromCylindrical.clone();
                    to = defaultToCylindrical.clone();
                    break;
                case Spherical:
                    from = defaultFromSpherical.clone();
                    to = defaultToSpherical.clone();
                    break;
                default:
                    if (is2D()) {
                        from = defaultFromXY.clone();
                        to = defaultToXY.clone();
                    } else {
                        from = defaultFromXYZ.clone();
                        to = defaultToXYZ.clone();
                    }
            }
        }
    }

    /**
     * @return Returns X, Y, or Z according to Graph type
     * This returns graph Variables only as Coordinate types
     */
    public String[] getGraphVariables() {
        switch (coordinateType) {
            case Polar:
                return POLAR;
            case Cylindrical:
                return CYLINDRICAL;
            case Spherical:
                return SPHERICAL;
            default:
                return is2D() ? XY : XYZ;// for Cartesian or Slider
        }
    }

    /**
     * Returns the shared static array itself; getFrom passes on only single immutable elements, so
     * the defaults stay untouched.
     */
    private BigDecimal[] getDefaultFrom() {
        if(isParametric()) {
            if(is2D())return defaultFromU;
            return defaultFromUV;
        }
        switch (coordinateType) {
            case Polar:
                return defaultFromPolar;
            case Spherical:
                return defaultFromSpherical;
            case Cylindrical:
                return defaultFromCylindrical;
            default:
                return is2D() ? defaultFromXY : defaultFromXYZ;
        }
    }

    private BigDecimal[] getDefaultTo() {
        if(isParametric()) {
            if(is2D())return defaultToU;
            return defaultToUV;
        }
        switch (coordinateType) {
            case Polar:
                return defaultToPolar;
            case Spherical:
                return defaultToSpherical;
            case Cylindrical:
                return defaultToCylindrical;
            default:
                return is2D() ? defaultToXY : defaultToXYZ;
        }
    }

    /**
     * Because && binds before ||, this reads i==0 || i==2 || (i==1 && ...). Index 1 counts only
     * for a 2D radius or a 3D Spherical φ; for example, 3D Cylindrical index 1 (z) is false, so
     * getFrom returns null under useAxis.
     */
    private boolean isAngleOrRadius(int i) {
        return !isParametric() && isPolar() && (
                i == 0 || i == 2 || i == 1 && (type == Graph2D || (type == Graph3D && coordinateType == Spherical)));
    }

    public boolean is2D() {
        return type == Graph2D;
    }

    public boolean is3D() {
        return type == Graph3D;
    }

    public boolean isSlider() {
        return type == Variable;
    }

    public boolean isNone() {
        return type == Function;
    }

    /* coordinate types */
    public boolean isPolar() {
        // True for Polar, Cylindrical and Spherical alike, so 3D systems count as polar here.
        return coordinateType != Cartesian;
    }

    public boolean isCylindrical() {
        return coordinateType == Cylindrical;
    }

    public boolean isSpherical() {
        return coordinateType == Spherical;
    }

    /**
     * An alpha of 1.0 means fully opaque whenever transparency is switched off.
     */
    public float getTransparency() {
        return isTransparent ? transparency : 1.0f;
    }

    public float getShininess() {
        return isShade ? shininess : 0;
    }

    /**
     * Wireframes follow the transparency setting, while contours below are always drawn with alpha
     * 1.
     */
    public Material getWireframeAppearance() {
        return Util3D.createMaterial(getShininess(), colorLine.toColor(getTransparency()));
    }

    public Material getContourAppearance() {
        return Util3D.createMaterial(getShininess(), colorLine.toColor(1.0f));
    }

    /* color types */
    public boolean isColorSingle() {
        return colorType == ColorType.Single;
    }

    public boolean isColorDouble() {
        return colorType == ColorType.Double;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Stream values fill the fields first, and only then can upgradeVersion inspect the legacy
        // fields and migrate them.
        in.defaultReadObject();
        upgradeVersion();
    }

    private void upgradeVersion() {
        // Data with no version field reads version as 0 and may have no dataType, which falls back
        // to Equation.
        if(version < 1) {
            version = 1;
            // First upgrade from 0 to 1
            if (dataType == null) {
                dataType = Equation;
            }
        }
        if(version < 3) {
            // Upgrade to version 3
            version = 3;
            // Reset unconditionally for data older than version 3, whatever value was read.
            colorLine = new Color3f(WHITE);
            if (sliderMinValue == null) {
                sliderMinValue = "-10";
            }
            if (sliderMaxValue == null) {
                sliderMaxValue = "10";
            }
            if (colorGradients != null) {
                int i = 0;
                // i advances only when a colour is filled in, so gradients [set, null, null]
                // receive palette colours 0 and 1.
                for (var colorGradient : colorGradients) {
                    if (colorGradient.color == null)
                        colorGradient.color = new Color3f(defaultColors2D[(i++) % defaultColors2D.length]);
                }
            }
            // Legacy code 0 maps to Graph2D, 2 to Function and 3 to Variable; code 1 and any other
            // value fall to Graph3D.
            final int GRAPH_2D = 0, GRAPH_NONE = 2, GRAPH_SLIDER = 3;
            GraphType type;
            switch (graphType) {
                case GRAPH_2D:
                    type = Graph2D;
                    break;
                case GRAPH_NONE:
                    type = Function;
                    break;
                case GRAPH_SLIDER:
                    type = Variable;
                    break;
                default:
                    type = Graph3D;
            }
            this.type = type;
            // This must follow the assignment of type, because is2D decides between Polar and the
            // 3D systems; polar3D is consulted only in 3D.
            if (coordinates == 0) {
                coordinateType = Cartesian;
            } else if (is2D()) {
                coordinateType = Polar;
            } else if (polar3D == 0) {
                coordinateType = Cylindrical;
            } else {
                coordinateType = Spherical;
            }

            // The default is a Double gradient along Y in 2D and along Z otherwise; style 0
            // switches to Single, and codes 1 to 3 override only the direction.
            final int SOLID_COLOR = 0, GRAD_X_COLOR = 1, GRAD_Y_COLOR = 2, GRAD_Z_COLOR = 3;
            colorType = ColorType.Double;
            colorDirection = is2D() ? ColorDirection.Y : ColorDirection.Z;

            switch (colorStyle) {
                case SOLID_COLOR:
                    colorType = ColorType.Single;
                    break;
                case GRAD_X_COLOR:
                    colorDirection = ColorDirection.X;
                    break;
                case GRAD_Y_COLOR:
                    colorDirection = ColorDirection.Y;
                    break;
                case GRAD_Z_COLOR:
                    colorDirection = ColorDirection.Z;
                    break;
            }
            // The Multi flag overrides whatever colour type colorStyle produced.
            if (isColorGradientMulti)
                colorType = ColorType.Multi;

            // Code 1 and any unknown code both become Line.
            final int DRAW_POINTS = 0, DRAW_LINES = 1, DRAW_SOLID = 2,
                    DRAW_WIREFRAME = 3, DRAW_CONTOUR = 4, DRAW_PLANES = 5, DRAW_INTERSECTION = 6, DRAW_VECTORS = 7;

            DrawType type1;
            switch (drawStyle) {
                case DRAW_POINTS:
                    type1 = DrawType.Point;
                    break;
                case DRAW_SOLID:
                    type1 = DrawType.Surface;
                    break;
                case DRAW_WIREFRAME:
                    type1 = DrawType.Wireframe;
                    break;
                case DRAW_CONTOUR:
                    type1 = DrawType.Contour;
                    break;
                case DRAW_PLANES:
                    type1 = DrawType.Plane;
                    break;
                case DRAW_INTERSECTION:
                    type1 = DrawType.Intersection;
                    break;
                case DRAW_VECTORS:
                    type1 = DrawType.Vector;
                    break;
                default:
                    type1 = DrawType.Line;
            }
            drawType = type1;
        }
    }

    /**
     * True for Graph2D and Graph3D, false for the Function and Variable types.
     */
    public boolean isGraph() {
        return !isNone() && !isSlider();
    }

    public void applyGraphDefaults() {
        // Also sets drawType, colorType and colorDirection, so calling this replaces the graph's
        // whole style, not just its colours.
        thickness = isTable() ? 10 : 3; // Table Points need higher thickness as default

        if (is2D()) {
            drawType = isTable() ? Point : Line; // Table Points look different than Equation line
            colorType = ColorType.Single;
            colorDirection = ColorDirection.Y;

            // Takes the first palette colour that no other 2D graph uses as its start colour,
            // skipping this object itself. If others already use palette[0] and palette[1], it
            // picks index 2, giving colours 2 and 3.
            outerLoop:
            for (int i = 0; i < defaultColors2D.length; i++) {
                Color color = defaultColors2D[i];
                for (EquationPanel eqPanel : GraphManager.getInstance().eqPanels) {
                    DrawAttributes drawAttributes = GraphManager.getInstance().get(eqPanel).drawAttributes;
                    if (drawAttributes == this) continue;
                    // getColorFrom on another graph can itself run that graph's checkNullColor
                    // when its colours are null.
                    if (drawAttributes.is2D() && drawAttributes.getColorFrom().equals(color)) continue outerLoop;
                }
                applyColorDefault(i);
                return;
            }
            // With all 8 colours taken, Math.random in [0,1) gives a random index from 0 to 7.
            applyColorDefault((int) (defaultColors2D.length * Math.random()));
        } else {
            drawType = isTable() ? Point : Surface; // Table Points look different than Equation Surface
            colorType = ColorType.Double;
            colorDirection = ColorDirection.Z;

            // In 3D, a pair counts as taken only when another 3D graph matches both the start and
            // end colours; if all six pairs are taken, one is chosen at random.
            outerLoop:
            for (Color[] colors : defaultColors3D) {
                Color colorFrom = colors[0];
                Color colorTo = colors[1];
                for (EquationPanel eqPanel : GraphManager.getInstance().eqPanels) {
                    DrawAttributes drawAttributes = GraphManager.getInstance().get(eqPanel).drawAttributes;
                    if (drawAttributes == this) continue;
                    if (drawAttributes.is3D() && drawAttributes.getColorFrom().equals(colorFrom) && drawAttributes.getColorTo().equals(colorTo))
                        continue outerLoop;
                }
                applyColorDefault(colors);
                return;
            }
            applyColorDefault(defaultColors3D[(int) (defaultColors3D.length * Math.random())]);
        }
    }

    private void applyColorDefault(int i) {
        colorFrom = new Color3f(defaultColors2D[i]);
        // The end colour is the next palette entry, wrapping around, so i=7 pairs with index 0.
        colorTo = new Color3f(defaultColors2D[(i + 1) % defaultColors2D.length]);
    }

    private void applyColorDefault(Color[] colors) {
        colorFrom = new Color3f(colors[0]);
        colorTo = new Color3f(colors[1]);
    }

    /**
     * Copies only appearance settings; type, coordinates, ranges, equations and data stay as they
     * are. The colours become new Color3f objects, but the colorGradients list is shared by
     * reference, so edits to it affect both objects.
     */
    public void copyFrom(DrawAttributes drawAttributes) {
        colorType = drawAttributes.colorType;
        colorDirection = drawAttributes.colorDirection;
        colorFrom = new Color3f(drawAttributes.getColorFrom());
        colorTo = new Color3f(drawAttributes.getColorTo());
        colorLine = new Color3f(drawAttributes.colorLine.toColor());
        colorGradients = drawAttributes.colorGradients;
        drawType = drawAttributes.drawType;
        thickness = drawAttributes.thickness;
        isShade = drawAttributes.isShade;
        shininess = drawAttributes.shininess;
        isTransparent = drawAttributes.isTransparent;
        transparency = drawAttributes.transparency;
        clip = drawAttributes.clip;
    }

    /**
     * Maps the step index to a count: 1→2, 2→5, 3→10 and so on up to 9→1000; 0 and any
     * out-of-range index give 0.
     */
    public int getSliderStepsValue() {
        switch (sliderSteps) {
            case 1:
                return 2;
            case 2:
                return 5;
            case 3:
                return 10;
            case 4:
                return 20;
            case 5:
                return 50;
            case 6:
                return 100;
            case 7:
                return 200;
            case 8:
                return 500;
            case 9:
                return 1000;
        }
        return 0;
    }

    /**
     * Reads the static index shared by all graphs: 1→0.1 up to 8→5; any other index gives 0.
     */
    public static float getSliderDelayValue() {
        switch (DrawAttributes.sliderDelay) {
            case 1:
                return 0.1f;
            case 2:
                return 0.2f;
            case 3:
                return 0.5f;
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 4;
            case 8:
                return 5;
        }
        return 0;
    }

    public boolean isDrawPoints() {
        return drawType == DrawType.Point;
    }

    public boolean isDrawLines() {
        return drawType == DrawType.Line;
    }

    public boolean isDrawWireframe() {
        return drawType == DrawType.Wireframe;
    }

    public boolean isDrawVectors() {
        return drawType == DrawType.Vector;
    }

    public boolean isDrawPlanes() {
        return drawType == DrawType.Plane;
    }

    public boolean isDrawContour() {
        return drawType == DrawType.Contour;
    }

    public boolean isDrawIntersection() {
        return drawType == DrawType.Intersection;
    }

    public boolean isDrawSurface() {
        // Relies on the declaration order of DrawType: Surface, Wireframe, Contour and
        // Intersection pass, while Point, Line, Vector and Plane do not, so reordering the enum
        // changes this result.
        return drawType.  ordinal() >= DrawType.Surface.      ordinal();
    }

    /**
     * Remembers the equation style before a switch to table data, so that restorePrevAttributes
     * can bring it back.
     */
    public void savePrevAttributes() {
        prevDrawStyle = drawType;
        prevDrawThickness = thickness;
        prevDrawClip = clip;
    }

    public void restorePrevAttributes() {
        clip = prevDrawClip;
        drawType = prevDrawStyle;
        thickness = prevDrawThickness;
    }

    public void switchTableAttributes(boolean isTable, boolean updateTableName) {
        // Computed before setDataType, which changes what isTable() returns.
        boolean isTableValueChanged = isTable != isTable();
        // Passing true on a TableLabel or TableColorIndex graph downgrades it to plain Table; in
        // both directions setDataType also rebuilds the ranges.
        if (isTable) {
            setDataType(Table);
        } else {
            setDataType(Equation);
            liveTableFile = null;
        }

        // The style swap happens only on a real change: entering table mode saves the style and
        // switches to unclipped size-10 points, and leaving restores the saved style.
        if (isTableValueChanged) {
            if(isTable) {
                savePrevAttributes();
                clip = false;
                drawType = Point;
                thickness = 10;
            }
            else {
                restorePrevAttributes();
            }
            if(updateTableName)
                GraphManager.getInstance().getCurrentGraph().updateTableName();
        }
    }

    /**
     * Single uses one colour, Double uses a from/to pair, and any other colour type takes one
     * colour per gradient entry, each with the current transparency.
     */
    public Material createMaterial() {
        if (isColorSingle())
            return Util3D.createMaterial(getShininess(), colorFrom.toColor(getTransparency()));
        else if (isColorDouble()) {
            return Util3D.createMaterial(getShininess(), colorFrom.toColor(getTransparency()), colorTo.toColor(getTransparency()));
        }

        // Multi colors
        List<Color> colors = new ArrayList<>();
        for (var c : colorGradients)
            colors.add(c.color.toColor(getTransparency()));
        return Util3D.createMaterial(getShininess(), colors.toArray(new Color[0]));
    }

    public Material createMaterialInequality() {
        // Uses a fixed alpha of 0.5, whatever the transparency settings are.
        return Util3D.createMaterial(getShininess(), colorFrom.toColor(0.5f));
    }

    public boolean isLiveTable() {
        return liveTableFile != null;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        // Parametric and equation data use differently sized ranges; for example, a switch to
        // Parametric in 2D yields from {0} and to {3}.
        this.dataType = dataType;
        updateRangeArrays(); // re-prepare Grid axis bounds
    }
}
