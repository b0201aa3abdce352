/*
 * Coalesces redraw requests and runs them one at a time on a single background thread. redraw
 * stores the newest event and, when no task exists, submits one that recalculates all graphs and
 * then draws the part the event calls for. A request that arrives while a task runs cancels that
 * task instead. onFinished runs on every completion: it clears the task, then either schedules the
 * next slider animation frame, starts a rerun for a pending request, or turns the refresh
 * indicator off. The redraw flag, task and event are shared between the caller, the worker thread
 * and the JavaFX thread.
 */
package soltevan.grapher.math;

import java.util.ConcurrentModificationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.StatisticsGC3;

/**
 * Recompute and redraw graph
 */
public class GraphRenderer {

    /**
     * Single worker, so at most one draw task runs at a time and submitted tasks run in order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Delays the next animation frame so frames start no closer together than the slider delay.
     */
    private static final ScheduledExecutorService executorScheduled = Executors.newSingleThreadScheduledExecutor();

    /**
     * System.nanoTime at the start of the latest animation frame; onFinished uses it to work out
     * how much of the delay is left.
     */
    private static long sliderRenderTime;

    /**
     * True while a request waits to be served; the task clears it when it starts, so a request
     * arriving during the run sets it again.
     */
    private static volatile boolean redraw = false;
    private static boolean isSliderRunning = false;
    /**
     * The submitted task, or null when none; it is written only under the class lock in redraw and
     * onFinished.
     */
    private static Task<Void> task;
    /**
     * Newest requested event; a task reads it when it starts, so of several requests coalesced
     * while one was pending only the last event is used.
     */
    private static volatile MainPanel.GraphEvent event;
    private static EquationPanel eqPanel;

    public static synchronized void redraw(MainPanel.GraphEvent event) {

        GraphRenderer.event = event;

        eqPanel = GraphManager.getInstance().getCurrentEqPanel();

        if ((event == MainPanel.GraphEvent.KeyPress || event == MainPanel.GraphEvent.Enter) && eqPanel == null)
            throw new RuntimeException("Current graph is null");

        // A request is already pending, and it will pick up the event stored above.
        if (redraw) return;

        redraw = true;

        if (task == null) {
            task = new Task<Void>() {
                protected Void call() {

                    // reset flag right away in case a change happens while executing
                    redraw = false;

                    // perform recalc
                    try {
                        // Reads the newest event, which a request that came while this task was
                        // queued has stored.
                        createDrawTasks(GraphRenderer.event);
                    } catch (CancelException e) {
                        Log.info("Cancelled.");
                    } catch (ConcurrentModificationException e) {
                        Log.exception(e);
                    }
                    return null;
                }
            };
            // JavaFX runs these handlers on its application thread, so onFinished runs there after
            // success, failure and cancellation alike.
            task.setOnSucceeded((e) -> onFinished());
            task.setOnFailed((e) -> onFinished());
            task.setOnCancelled((e) -> onFinished());
            task.exceptionProperty().addListener((observable, oldValue, newValue) -> {
                Util.reportError(new RuntimeException(newValue));
            });
            executor.submit(task);

        } else {
            // A task is running: cancel it and leave the flag set, so onFinished starts a fresh
            // run with the newest event.
            task.cancel();
        }
    }

    public static void cancel() {
        // Frames are not cancelled during slider animation, so each frame finishes drawing.
        if (task != null && !isSliderRunning) task.cancel();
    }

    private static synchronized void onFinished() {

        task = null;
        clearProgressbar();

        if (isSliderAnimationRunning()) {

            // A pending request is dropped here; the next animation frame redraws the whole sheet
            // with SheetNoAxis.
            redraw = false;
            // The slider delay is in seconds; for example, 0.5 s gives 500,000,000 ns, and a frame
            // that started 200 ms ago leaves 300 ms before the next one.
            long timeRemaining = (long) (DrawAttributes.getSliderDelayValue() * 1e9f) - (System.nanoTime() - sliderRenderTime);
            if (timeRemaining <= 0) {
                animate();
            } else {
                executorScheduled.schedule(GraphRenderer::animate, timeRemaining, TimeUnit.NANOSECONDS);
            }

        } else if (redraw) {
            // Cleared first because redraw returns at once while the flag is set.
            redraw = false;
            redraw(event);
        } else {
            // Nothing is left to draw, so the refresh indicator is switched off on the JavaFX
            // thread.
            Platform.runLater(() -> {
                MainPanel.getInstance().toggleRefreshFx(false);
            });
        }
    }

    private static void animate() {
        // Taken before the sliders move, so the delay covers the whole frame, including the slider
        // step and the drawing.
        sliderRenderTime = System.nanoTime();
        animateSliders();
        redraw(MainPanel.GraphEvent.SheetNoAxis);
    }

    private static boolean isSliderAnimationRunning() {
        // Cached so that cancel and isSliderRunning can read the state without asking
        // GraphManager.
        isSliderRunning = GraphManager.getInstance().isSliderAnimationRunning();
        return isSliderRunning;
    }

    public static boolean isSliderRunning() {
        return isSliderRunning;
    }

    private static void animateSliders() {
        try {
            for (EquationPanel panel : GraphManager.getInstance().eqPanels) {

                if (panel.isAnimButton()) {
                    DrawAttributes da = GraphManager.getInstance().get(panel).drawAttributes;
                    try {
                        // start slider
                        da.equation1 = panel.animateSlider(da.getSliderStepsValue(), !da.notAutoReverse);
                    } catch (Exception e) {
                        panel.setAnimButton(false);
                        // The failing slider's animation is switched off before the exception
                        // propagates, so the next frame does not step it again.
                        throw e;
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            Log.exception(e);
        }
    }

    private static void createDrawTasks(MainPanel.GraphEvent event) {

        // Paired with StatisticsGC3.stop in clearProgressbar, which onFinished calls after the
        // task ends.
        StatisticsGC3.start();

        Platform.runLater(() -> {
            MainPanel.getInstance().toggleRefreshFx(true);
        });


        // recompute
        GraphManager.getInstance().calculateAll((event == MainPanel.GraphEvent.Enter || event == MainPanel.GraphEvent.SheetEnter));
        // A key that made the current row a variable or function redraws the sheet, as
        // eqContainerChanged does for keys on such rows: the other graphs may use it.
        if (event == MainPanel.GraphEvent.KeyPress && !GraphManager.getInstance().get(eqPanel).drawAttributes.isGraph())
            event = MainPanel.GraphEvent.SheetNoAxis;

        // redraw
        boolean isDrawAll = false;

        // KeyPress and Enter draw only the current graph; every other handled event redraws all
        // graphs and hides the trace sphere below.
        if (event == MainPanel.GraphEvent.KeyPress) {
            GraphManager.getInstance().draw(eqPanel, false);
        } else if (event == MainPanel.GraphEvent.Enter) {
            GraphManager.getInstance().draw(eqPanel, true);
            MainPanel.getInstance().addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
        } else if (event == MainPanel.GraphEvent.Recompute) {
            isDrawAll = true;
            // Recompute clears the Axis3D ambient scope before redrawing everything, and
            // afterwards refreshes the variables of all equations rather than only the current
            // one.
            Axis3D.instance.clearAmbientScope();
            GraphManager.getInstance().drawAll(false, true);
            MainPanel.getInstance().addEquationVariables();
        } else if (event == MainPanel.GraphEvent.Sheet) {
            isDrawAll = true;
            GraphManager.getInstance().drawAll(true, true);
        } else if (event == MainPanel.GraphEvent.SheetEnter) {
            isDrawAll = true;
            GraphManager.getInstance().drawAll(true, false);
            MainPanel.getInstance().addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
        } else if (event == MainPanel.GraphEvent.SheetNoAxis) {
            isDrawAll = true;
            GraphManager.getInstance().drawAll(true, false);
        }

        if (isDrawAll)
            Axis3D.instance.setTraceSphereVisible(false);

        // draw intersections
        for (EquationPanel p : GraphManager.getInstance().eqPanels) {
            Graph g = GraphManager.getInstance().get(p);
            // A graph with intersections must itself be drawn first; a sheet-wide event has
            // already drawn it, and so has the KeyPress or Enter branch for the current panel.
            if (g.drawAttributes.isDrawIntersection() && g.isDrawable()) {
                // draw graph too if not about to be drawn
                if (!isDrawAll && p != eqPanel)
                    g.draw();
                g.drawIntersectionLines();
            }
        }

        // update result in main gui
        MainPanel.getInstance().updateMainResult();

        // update list of variables
        Keyboard.getInstance().updateVarList();

        // update table view unless the current graph is drawn as a table
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        // Also covers having no current graph at all.
        if (graph == null || !graph.drawAttributes.isTable())
            MainPanel.getInstance().updateTable();

        updateEqPanels();
    }

    private static void clearProgressbar() {
        // onFinished calls this for every outcome, so the progress bar is reset and the run is
        // marked successful after cancellation or failure too.
        MainPanel.getInstance().initProgressBar(false, null, 0);
        Config.getInstance().setLastRunSuccessful(true);

        StatisticsGC3.stop();
    }

    /**
     * Update the GUI results for all panels that have an equation.
     */
    protected static void updateEqPanels() {
        // The setup refresh is posted to the JavaFX thread, while the per-panel updates below are
        // called from the current thread.
        Platform.runLater(() -> {
            DrawSetup.getInstance().updateFx(false);
        });

        for (EquationPanel p : GraphManager.getInstance().eqPanels) {
            Graph g = GraphManager.getInstance().get(p);
            // Panels with no first equation are skipped.
            if (g.getEquation(1) != null)
                MainPanel.getInstance().updateEqPanel(p);
        }
    }
}
