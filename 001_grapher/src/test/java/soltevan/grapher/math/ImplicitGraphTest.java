package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

import soltevan.grapher.GrapherTestBase;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 8: implicit equations, drawn by ImplicitGraph.
 */
class ImplicitGraphTest extends GrapherTestBase {

    @Test
    void circleSphereAndNoZero() {
        showTab("3D");
        type(0, "x^2+y^2+z^2=4");
        // The 3D view draws triangles, so onSphere checks rows in threes.
        eventually(() -> onSphere(graph(0), 3));
        assertTrue(onSphere(graph(0), 3));

        // The blank last row turns 2D with the tab.
        showTab("2D");
        // Row 1 was blank and is now 2D, so its rows are segments checked in pairs.
        type(1, "x^2+y^2=4");
        eventually(() -> onSphere(graph(1), 2));
        assertTrue(onSphere(graph(1), 2));
        assertTrue(isClosed(graph(1)));

        // The 4 edited into -4: the circle's points go, none come.
        robot.type(KeyCode.BACK_SPACE);
        robot.write("-4");
        eventually(() -> "x^2+y^2=-4".equals(String.valueOf(graph(1).getEquation(1))) && graph(1).drawAttributes.coords.isEmpty());
        assertTrue(graph(1).drawAttributes.coords.isEmpty());
    }

    /**
     * @return whether the graph's rows are segments (pairs) in 2D or triangles (triples) in 3D
     *         whose points lie on the circle or sphere of radius 2 and reach each of its quadrants
     *         or octants
     */
    private static boolean onSphere(Graph graph, int dimensions) {
        List<Number[]> coords = new ArrayList<>(graph.drawAttributes.coords);
        // One flag per sign pattern: 4 quadrants in 2D, 8 octants in 3D.
        boolean[] reached = new boolean[1 << dimensions];
        for (Number[] row : coords) {
            double r2 = 0;
            int part = 0;
            for (int i = 0; i < dimensions; i++) {
                double v = row[Graph.INDEX_X + i].doubleValue();
                r2 += v * v;
                // Bit i is set when coordinate i is negative; e.g. (-1, 1.7) in 2D falls in part
                // 1.
                part |= v < 0 ? 1 << i : 0;
            }
            // Allows 1% of the radius 2 for the sampling error of the drawn points.
            if (Math.abs(Math.sqrt(r2) - 2) > 0.02)
                return false;
            reached[part] = true;
        }
        for (boolean r : reached) {
            if (!r)
                return false;
        }
        // An empty list fails above, since no part is reached.
        return coords.size() % dimensions == 0;
    }

    /**
     * @return whether each end of a 2D segment is the end of another segment too
     */
    private static boolean isClosed(Graph graph) {
        Map<List<Double>, Integer> ends = new HashMap<>();
        for (Number[] row : graph.drawAttributes.coords)
            ends.merge(List.of(row[Graph.INDEX_X].doubleValue(), row[Graph.INDEX_Y].doubleValue()), 1, Integer::sum);
        // A closed curve shares every end between an even number of segments. This relies on
        // shared ends having exactly equal doubles.
        return ends.values().stream().allMatch(n -> n % 2 == 0);
    }
}
