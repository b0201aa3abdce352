package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.grapher.MainApplication;
import soltevan.grapher.gui.MainPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImplicitGraphTest extends FxRobot {

    @BeforeAll
    static void startGrapher() throws Exception {
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(MainApplication.class);
    }

    @Test
    void circleSphereAndNoZero() throws Exception {
        // The grapher starts in the 3D tab with one blank row.
        ArrayList<Number[]> sphere = plot("x^2+y^2+z^2=4");
        assertEquals(0, sphere.size() % 3);
        assertOnCircle(sphere, 3);

        interact(() -> {
            MainPanel.getInstance().graphTabPane.getSelectionModel().select(0);
            MainPanel.getInstance().handleEquationAdd();
        });
        ArrayList<Number[]> circle = plot("x^2+y^2=4");
        assertEquals(0, circle.size() % 2);
        assertOnCircle(circle, 2);

        interact(MainPanel.getInstance()::handleEquationAdd);
        assertTrue(plot("x^2+y^2=-4").isEmpty());
    }

    // Inserts the equation into the current row in one edit, as the keypad does, and returns the
    // coordinates of its plot: only ImplicitGraph gives the graph a new list.
    private ArrayList<Number[]> plot(String text) throws Exception {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        ArrayList<Number[]> before = graph.drawAttributes.coords;
        interact(() -> GraphManager.getInstance().getCurrentEqPanel().insertTextFx(text));
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> graph.drawAttributes.coords != before);
        return graph.drawAttributes.coords;
    }

    // Every point lies on the circle or sphere of radius 2, and the points reach every quadrant
    // or octant.
    private static void assertOnCircle(ArrayList<Number[]> coords, int dimensions) {
        boolean[] reached = new boolean[1 << dimensions];
        for (Number[] row : coords) {
            double r2 = 0;
            int part = 0;
            for (int i = 0; i < dimensions; i++) {
                double v = row[Graph.INDEX_X + i].doubleValue();
                r2 += v * v;
                part |= v < 0 ? 1 << i : 0;
            }
            assertEquals(2, Math.sqrt(r2), 0.02);
            reached[part] = true;
        }
        for (boolean r : reached) {
            assertTrue(r);
        }
    }
}
