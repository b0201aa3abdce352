package soltevan.grapher.math;

import java.math.BigDecimal;
import java.util.ArrayList;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.math.NAResultException;
import soltevan.grapher.gui.MainPanel;

/**
 * Plots an implicit equation F = G, whose expression evaluates to F - G, by sampling it on a grid
 * and joining the points where its sign changes: marching squares in 2D, marching tetrahedra in
 * 3D. The grid step is the sheet's axis unit divided by the graph's resolution, as for explicit
 * graphs; the sheet of a 2D graph is Axis2D, of a 3D graph Axis3D. Points go into the graph variable cells: x, y, z from cell 5, or θ, r / θ, z, r / θ, φ, r
 * from cell 2, which Graph converts to Cartesian.
 */
class ImplicitGraph {
    // A cube is cut into six tetrahedra, each a path from corner 000 to corner 111 that steps along
    // the axes in one of these orders; every cube is cut alike, so the faces of neighbours match.
    private static final int[][] AXIS_ORDERS = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};

    /** Returns the curve as line segments: rows 0-1, 2-3, ... */
    static ArrayList<Number[]> plotImplicit2D(MathExpression equation, DrawAttributes drawAttributes, float from0, float to0, float from1, float to1) {
        ArrayList<Number[]> coords = new ArrayList<>();
        String[] variables = drawAttributes.getGraphVariables();
        BigDecimal[] unit = Axis2D.instance.getAxisAttributes().unit;
        // Both axes share the resolution, so a cell is unit[0] / resolution wide and unit[1] /
        // resolution high.
        double[] x = samples(from0, to0, unit[0], drawAttributes.resolution);
        double[] y = samples(from1, to1, unit[1], drawAttributes.resolution);
        // One progress step per x column, taken before that column is evaluated.
        MainPanel.getInstance().initProgressBar(true, "Plotting...", x.length);

        // The first column only fills prev, because a square needs two neighbouring columns.
        double[] prev = null;
        for (int i = 0; i < x.length; i++) {
            MainPanel.getInstance().progress();
            double[] f = new double[y.length];
            for (int j = 0; j < y.length; j++) {
                // Each call writes the graph variables into the evaluator's shared table, so after
                // plotting they hold the last sample's values.
                f[j] = evaluate(equation, variables, x[i], y[j]);
            }
            if (prev != null) {
                for (int j = 0; j < y.length - 1; j++) {
                    // The corners go round the cell: (x[i-1], y[j]), (x[i], y[j]), (x[i], y[j+1]),
                    // (x[i-1], y[j+1]); prev holds column i - 1.
                    marchSquare(coords, drawAttributes, new double[]{x[i - 1], x[i], x[i], x[i - 1]},
                            new double[]{y[j], y[j], y[j + 1], y[j + 1]}, new double[]{prev[j], f[j], f[j + 1], prev[j + 1]});
                }
            }
            // Only two columns of values live at a time, so memory grows with y.length, not with
            // the whole grid.
            prev = f;
        }
        return coords;
    }

    /** Returns the surface as triangles: rows 0-1-2, 3-4-5, ... */
    static ArrayList<Number[]> plotImplicit3D(MathExpression equation, DrawAttributes drawAttributes, float from0, float to0, float from1, float to1, float from2, float to2) {
        ArrayList<Number[]> coords = new ArrayList<>();
        String[] variables = drawAttributes.getGraphVariables();
        BigDecimal[] unit = Axis3D.instance.getAxisAttributes().unit;
        double[][] s = {
                samples(from0, to0, unit[0], drawAttributes.resolution),
                samples(from1, to1, unit[1], drawAttributes.resolution),
                samples(from2, to2, unit[2], drawAttributes.resolution)};
        MainPanel.getInstance().initProgressBar(true, "Plotting...", s[0].length);

        // Only two slices of the grid are kept: the previous one and the current one.
        double[][][] slab = new double[2][][];
        for (int i = 0; i < s[0].length; i++) {
            MainPanel.getInstance().progress();
            // On the first pass slab[0] becomes null; it is never read because i == 0 skips the
            // marching below.
            slab[0] = slab[1];
            slab[1] = new double[s[1].length][s[2].length];
            for (int j = 0; j < s[1].length; j++) {
                for (int k = 0; k < s[2].length; k++) {
                    slab[1][j][k] = evaluate(equation, variables, s[0][i], s[1][j], s[2][k]);
                }
            }
            if (i == 0) {
                continue;
            }
            for (int j = 0; j < s[1].length - 1; j++) {
                for (int k = 0; k < s[2].length - 1; k++) {
                    for (int[] order : AXIS_ORDERS) {
                        double[][] p = new double[4][];
                        double[] f = new double[4];
                        int[] c = new int[3];
                        for (int m = 0; m < 4; m++) {
                            if (m > 0) {
                                // Each step raises one axis index, so after three steps c is (1,
                                // 1, 1). Order {1, 0, 2} gives corners 000, 010, 110, 111.
                                c[order[m - 1]]++;
                            }
                            // c[0] picks both the slice, 0 for i - 1 and 1 for i, and the x sample
                            // that goes with it.
                            p[m] = new double[]{s[0][i - 1 + c[0]], s[1][j + c[1]], s[2][k + c[2]]};
                            f[m] = slab[c[0]][j + c[1]][k + c[2]];
                        }
                        // All six tetrahedra share the diagonal from 000 to 111 and together fill
                        // the cube.
                        marchTetrahedron(coords, drawAttributes, p, f);
                    }
                }
            }
        }
        return coords;
    }

    // Corners 0..3 go round the cell from its lowest corner; edge k joins corner k and k + 1.
    private static void marchSquare(ArrayList<Number[]> coords, DrawAttributes drawAttributes, double[] x, double[] y, double[] f) {
        // The sum is NaN when any corner is undefined, and the whole cell is then skipped, leaving
        // a gap.
        if (Double.isNaN(f[0] + f[1] + f[2] + f[3])) {
            return;
        }
        ArrayList<double[]> points = new ArrayList<>(4);
        for (int k = 0; k < 4; k++) {
            int l = (k + 1) % 4;
            // A value of exactly zero counts as non-negative, so every square has 0, 2 or 4
            // crossings.
            if (f[k] < 0 != f[l] < 0) {
                points.add(new double[]{cross(x[k], x[l], f[k], f[l]), cross(y[k], y[l], f[k], f[l])});
            }
        }
        if (points.size() == 2) {
            addRows(coords, drawAttributes, points.get(0), points.get(1));
        } else if (points.size() == 4) {
            // A saddle: corners 0 and 2 share a sign. When the centre has it too, the curve cuts
            // off corners 1 and 3, otherwise corners 0 and 2.
            if ((f[0] + f[1] + f[2] + f[3] < 0) == f[0] < 0) {
                addRows(coords, drawAttributes, points.get(0), points.get(1), points.get(2), points.get(3));
            } else {
                addRows(coords, drawAttributes, points.get(3), points.get(0), points.get(1), points.get(2));
            }
        }
    }

    private static void marchTetrahedron(ArrayList<Number[]> coords, DrawAttributes drawAttributes, double[][] p, double[] f) {
        if (Double.isNaN(f[0] + f[1] + f[2] + f[3])) {
            return;
        }
        // Vertex indices, those below zero first.
        int[] v = new int[4];
        // The number of corners below zero; 0 or 4 adds nothing, since the surface does not pass
        // through.
        int inside = 0;
        for (int m = 0; m < 4; m++) {
            if (f[m] < 0) {
                v[inside++] = m;
            }
        }
        for (int m = 0, n = inside; m < 4; m++) {
            if (f[m] >= 0) {
                v[n++] = m;
            }
        }
        // Faces point from v[0], below zero, towards v[3], above.
        double[] normal = new double[3];
        for (int i = 0; i < 3; i++) {
            // This direction runs from negative to non-negative values, so every face is turned
            // the same way.
            normal[i] = p[v[3]][i] - p[v[0]][i];
        }
        if (inside == 1) {
            addTriangle(coords, drawAttributes, normal, cross(p, f, v[0], v[1]), cross(p, f, v[0], v[2]), cross(p, f, v[0], v[3]));
        } else if (inside == 3) {
            addTriangle(coords, drawAttributes, normal, cross(p, f, v[3], v[0]), cross(p, f, v[3], v[1]), cross(p, f, v[3], v[2]));
        } else if (inside == 2) {
            // The cut is the quad 0-2, 0-3, 1-3, 1-2 (edges between an inside and an outside vertex).
            double[] p02 = cross(p, f, v[0], v[2]);
            double[] p13 = cross(p, f, v[1], v[3]);
            // The quad is split along its diagonal p02-p13, which both triangles share.
            addTriangle(coords, drawAttributes, normal, p02, cross(p, f, v[0], v[3]), p13);
            addTriangle(coords, drawAttributes, normal, p02, p13, cross(p, f, v[1], v[2]));
        }
    }

    // Adds a, b, c turned so that the face points along the given direction.
    private static void addTriangle(ArrayList<Number[]> coords, DrawAttributes drawAttributes, double[] direction, double[] a, double[] b, double[] c) {
        double[] u = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        double[] w = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
        // The triple product (u × w) · direction; its sign tells whether a, b, c turn against the
        // direction.
        double dot = (u[1] * w[2] - u[2] * w[1]) * direction[0] + (u[2] * w[0] - u[0] * w[2]) * direction[1] + (u[0] * w[1] - u[1] * w[0]) * direction[2];
        // A zero product, for a flat triangle or one edge-on to the direction, keeps the given
        // order.
        if (dot < 0) {
            addRows(coords, drawAttributes, a, c, b);
        } else {
            addRows(coords, drawAttributes, a, b, c);
        }
    }

    private static double[] cross(double[][] p, double[] f, int a, int b) {
        double[] point = new double[p[a].length];
        for (int i = 0; i < point.length; i++) {
            point[i] = cross(p[a][i], p[b][i], f[a], f[b]);
        }
        return point;
    }

    // The zero between pa with value fa and pb with value fb, of opposite signs. The formula is
    // symmetric in a and b, so the cells that share an edge find the very same point.
    private static double cross(double pa, double pb, double fa, double fb) {
        // The signs differ, so fb - fa is never zero. For example, pa = 0, pb = 1, fa = -1, fb = 3
        // gives 0.25.
        return pa == pb ? pa : (pa * fb - pb * fa) / (fb - fa);
    }

    private static void addRows(ArrayList<Number[]> coords, DrawAttributes drawAttributes, double[]... points) {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        // Polar graphs start at cell 2 and Cartesian ones at Graph.INDEX_X, so one point fills
        // consecutive cells.
        int index = drawAttributes.isPolar() ? 2 : Graph.INDEX_X;
        for (double[] point : points) {
            // No cell is left null: the table sorts rows cell by cell from the first.
            Number[] row = Graph.newRowZeros();
            for (int i = 0; i < point.length; i++) {
                // + 0.0 turns -0.0 into 0.0, so that equal points are equal rows in the table.
                row[index + i] = math.createNumber(point[i] + 0.0);
            }
            coords.add(row);
        }
    }

    // Grid values from 'from' to 'to' by unit / resolution; the last one is clamped to 'to'.
    private static double[] samples(float from, float to, BigDecimal unit, BigDecimal resolution) {
        double step = unit.doubleValue() / resolution.doubleValue();
        // For example, from 0 to 1 by 0.3 gives ceil(3.33) = 4, so 5 samples: 0, 0.3, 0.6, 0.9 and
        // 1 (clamped from 1.2). With to above from, a zero step overflows the count and Math.max
        // turns it into no samples.
        double[] s = new double[Math.max(0, 1 + (int) Math.ceil((to - from) / step))];
        for (int i = 0; i < s.length; i++) {
            s[i] = Math.min(from + i * step, to);
        }
        return s;
    }

    // The equation's value at the given graph variable values, or NaN where it is undefined.
    private static double evaluate(MathExpression equation, String[] variables, double... values) {
        @SuppressWarnings("unchecked") Evaluator<Number> evaluator = (Evaluator<Number>) Evaluator.getInstance();
        for (int i = 0; i < values.length; i++) {
            // variables must have at least values.length names, in the same order as the values.
            evaluator.getVarTable().put(variables[i], evaluator.getMath().createNumber(values[i]));
        }
        try {
            double value = evaluator.evaluate(equation, false).doubleValue();
            // Infinite values become NaN so that the cell test skips them too.
            return Double.isFinite(value) ? value : Double.NaN;
        } catch (NAResultException | ArithmeticException | NumberFormatException e) {
            return Double.NaN;
        }
    }
}
