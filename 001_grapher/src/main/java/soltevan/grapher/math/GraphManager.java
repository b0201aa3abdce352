/*
 * Manages graphs as a singleton FunctionManager whose inherited functions map holds one Graph per
 * EquationPanel, created lazily by get on the axis current at first lookup. calculate sets
 * validVariables to the graph's parameter variables before parsing, the inherited parser calls
 * newExpression to turn text into a MathExpression, and draw then renders or clears the graph and
 * reports any error. The zoom methods read and rewrite the from/to ranges in the current axis's
 * AxisAttributes. init must run before getInstance, whose cast assumes the inherited static
 * instance is a GraphManager.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.MainPanel;

public class GraphManager extends FunctionManager {
	/**
	 * Maps chart series to their draw attributes; this class only empties it, in clear.
	 */
	public final Map<XYChart.Series<Number, Number>, DrawAttributes> seriesToGraphMap = new HashMap<>();


	public static void init() {
		instance = new GraphManager();
	}

	public static GraphManager getInstance() {
		return (GraphManager) instance;
	}

	private GraphManager() {}

	/**
	 * A Graph stays bound to the axis that was current when it was first requested, even if the
	 * user later switches axes.
	 */
	public Graph get(EquationPanel key) {
		Graph graph = (Graph) functions.get(key);
		if (graph == null) {
			graph = new Graph(Axis.getCurrentAxis(), key, new DrawAttributes());
			functions.put(key, graph);
		}
		return graph;
	}

	@Override
	public synchronized void remove(EquationPanel key) {
		if (key != null) {
			Graph graph = (Graph) functions.get(key);
			graph.remove();
			super.remove(key);
		}
	}

	@Override
	public Graph getCurrentGraph() {
		if (currentEqPanel != null) {
			return (Graph) functions.get(currentEqPanel);
		}
		return null;
	}


	public DrawAttributes getCurrentDrawAttributes() {
		Graph graph = getCurrentGraph();
		if (graph == null)
			return null;
		else
			return graph.drawAttributes;
	}

	/**
	 * Tables skip parsing; parametric graphs parse 2 components, or 3 when 3D, each with its own
	 * popup gating, and the non-parametric case passes equation1 as the text while the animation
	 * button is on.
	 */
	public void calculate(EquationPanel panel, boolean popErrorMsg) {
		Graph graph = get(panel);
		DrawAttributes drawAtt = graph.drawAttributes;

		validVariables.clear();
		validVariables.addAll(Arrays.asList(drawAtt.getParamVariables()));

		drawAtt.equalType = DrawAttributes.EqualType.EqualTo;
		panel.setEqTooltip(1, null, false);

		if (drawAtt.isTable()) {
			return;
		}

		if (drawAtt.isParametric()) {
			int n = drawAtt.is3D() ? 3 : 2;
			for (int i = 1; i <= n; i++) {
				super.calculate(panel, i, isPopError(popErrorMsg, panel, i), null);
			}
		}
		else {
			super.calculate(panel, 1, popErrorMsg, panel.isAnimButton() ? drawAtt.equation1 : null);
			MathExpression equation = graph.getEquation(1);
			// A slider whose equation is a plain variable gets the variable's current value from
			// the evaluator's table; anything else reports "Invalid variable definition". This is
			// skipped while animating, so the slider is not reset mid-run.
			if (drawAtt.isSlider() && (!panel.isAnimButton()) && (equation != null)) {
				if (equation.isVariable()) {
					Evaluator<? extends Number> evaluator = Evaluator.getInstance();
					Number value = evaluator.getVarTable().get(equation.getName());
					if (value != null)
						panel.setSliderValue(value.doubleValue());
				}
				else {
					displayError(panel, popErrorMsg);
				}
			}
		}
	}

	public void displayError(EquationPanel panel, boolean popErrorMsg) {
		Function func = get(panel);
		boolean isTextFieldCurrent = panel.isEqTextFieldCurrent(1);
		// The result text area receives the message only when this panel is current and its first
		// field has focus.
		boolean isTextFieldFocused = (panel == getCurrentEqPanel() && isTextFieldCurrent);
		TextArea eqResultTextArea = MainPanel.getInstance().resultTextArea;
		displayError(panel, 1, isTextFieldFocused ? eqResultTextArea : null, func, popErrorMsg, "Invalid variable definition.");
	}

	private boolean isPopError(boolean popErrorMsg, EquationPanel panel, int equationIndex) {
		return popErrorMsg && panel.isEqTextFieldCurrent(equationIndex);
	}

	/**
	 * Results are shown in the panel only for draw attributes with no type (isNone).
	 */
	protected boolean isShowEqResult(EquationPanel panel) {
		return get(panel).drawAttributes.isNone();
	}

	public void draw(EquationPanel panel, boolean popErrorMsg) {
		Graph graph = get(panel);
		DrawAttributes drawAtt = graph.drawAttributes;

		String errMsg = null;

		// CancelException is rethrown so cancellation reaches the caller; every other failure is
		// turned into errMsg, with OutOfMemoryError and StackOverflowError caught before Throwable
		// so they get their own text.
		try {
			if (drawAtt.isGraph()) {
				graph.draw();
			}
			else {
				graph.clear();
			}
		}
		catch (CancelException err) { throw err; }
		catch (Exception e) {
			Log.exception(e);
			errMsg = e.getMessage();
			if (errMsg == null)
				errMsg = "Invalid Operation!";
		}
		catch (OutOfMemoryError e) {
			Log.exception(e);
			errMsg = "Out of Memory!";
		}
		catch (StackOverflowError e) {
			Log.exception(e);
			errMsg = "Stack Overflow!";
		}
		catch (Throwable e) {
			Log.exception(e);
			errMsg = "Unexpected Error: " + e.getMessage();
     	}

		// An error is written to the result area, to the first equation's result text, and to a
		// popup only when popErrorMsg is set.
		if (errMsg != null) {
			displayError(panel, 1, MainPanel.getInstance().resultTextArea, graph, false, errMsg);
			MathExpression equation = graph.getEquation(1);
			if (equation != null)
				equation.setResultText(errMsg);
			if (popErrorMsg) {
				Util.reportError(errMsg);
			}
		}
	}

	public void drawAll(boolean currentSheetOnly, boolean redrawAxis) {
		if (redrawAxis) {
			if (!currentSheetOnly || Axis2D.instance == Axis.getCurrentAxis()) {
				// The 2D axis is redrawn later on the FX thread, while the 3D axis is redrawn on
				// the calling thread.
				Platform.runLater(Axis2D.instance::draw);
			}

			if (!currentSheetOnly || Axis3D.instance == Axis.getCurrentAxis()) {
				Axis3D.instance.draw();
			}
		}

		try {
			// Panels are drawn without popups; if eqPanels changes mid-loop, the
			// ConcurrentModificationException is logged and the pass ends.
			for (EquationPanel eqPanel : eqPanels) {
				Graph graph = get(eqPanel);// This may throw exception if functionManager change (adding and removing)
				if (!currentSheetOnly || graph.sheet == Axis.getCurrentAxis()) {
					draw(eqPanel, false);
				}
			}
		}
		catch (ConcurrentModificationException e) {
			Log.exception(e);
		}
	}

	public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) {
		// The arguments are ignored; every call asks MainPanel for a full Recompute.
		MainPanel.getInstance().draw(MainPanel.GraphEvent.Recompute);
	}

	@Override
	public void clear() {
		seriesToGraphMap.clear();
		// Each Graph is removed before super.clear empties the map it is read from.
		for (EquationPanel key : functions.keySet()) {
			((Graph) functions.get(key)).remove();
		}
		super.clear();
	}
	
	
	/**
	 * Computes the bounding box of the coordinates of every enabled, drawable graph on the current
	 * axis, seeding min and max from the first row with no null component.
	 */
	public void zoomAll() {
		MathLib<Number> math = Evaluator.getInstance().getMath();
		Number x1 = null, x2 = null;
		Number y1 = null, y2 = null;
		Number z1 = null, z2 = null;
		boolean firstRun = true;
		// 2D rows hold no z, and the 2D axis keeps its z range
		boolean is2D = Axis.getCurrentAxis() instanceof Axis2D;
		for (EquationPanel eqPanel : eqPanels) {
			Graph graph = get(eqPanel);
			if (graph.isDrawable()) {
				int xIndex = Graph.INDEX_X;
				if (graph.sheet == Axis.getCurrentAxis() && graph.drawAttributes.enabled) {
					for (Number[] coordinate : graph.drawAttributes.coords) {
						Number x = coordinate[xIndex];
						Number y = coordinate[xIndex+1];
						// For 2D, z is fixed at zero so the null check passes, and the z range
						// written back is the axis's existing one.
						Number z = is2D ? math.zero() : coordinate[xIndex+2];
						if (x == null || y == null || z == null) {
							continue;
						}
						if (firstRun) {
							x1 = x;
							x2 = x;
							y1 = y;
							y2 = y;
							z1 = z;
							z2 = z;
							firstRun = false;
							continue;
						}
						// After seeding, min never exceeds max, so else-if suffices; x values 3,
						// 1, 5 give 3..3, then 1..3, then 1..5.
						if (math.compare(x, x1) < 0)
							x1 =  x;
						else if (math.compare(x, x2) > 0)
							x2 =  x;
						if (math.compare(y, y1) < 0)
							y1 =  y;
						else if (math.compare(y, y2) > 0)
							y2 =  y;
						if (math.compare(z, z1) < 0)
							z1 =  z;
						else if (math.compare(z, z2) > 0)
							z2 =  z;
					}
				}
			}
			
			// The check and write sit inside the panel loop, so the axis is rewritten after each
			// panel once the accumulated box has nonzero width in x and y (and z unless 2D); the
			// last write covers all panels.
			if (x1 == null || math.compare(x1, x2) == 0 || math.compare(y1, y2) == 0 || (!is2D && math.compare(z1, z2) == 0)) {
				continue;
			}

			AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
			axisAttributes.setFrom(0, math.toBigDecimal(x1));
			axisAttributes.setFrom(1, math.toBigDecimal(y1));
			axisAttributes.setFrom(2, is2D ? axisAttributes.from[2] : math.toBigDecimal(z1));
			axisAttributes.setTo(0, math.toBigDecimal(x2));
			axisAttributes.setTo(1, math.toBigDecimal(y2));
			axisAttributes.setTo(2, is2D ? axisAttributes.to[2] : math.toBigDecimal(z2));
		}
	}
	
	/**
	 * Starts from the current axis ranges, so the box can only grow; returns true and refreshes
	 * AxisSetup only when some bound changes.
	 */
	public boolean zoomAll(Graph graph) {
		AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
		MathLib<Number> math = Evaluator.getInstance().getMath();
		Number x1 = math.createNumber(axisAttributes.from[0]), x2 = math.createNumber(axisAttributes.to[0]);
		Number y1 = math.createNumber(axisAttributes.from[1]), y2 = math.createNumber(axisAttributes.to[1]);
		Number z1 = math.createNumber(axisAttributes.from[2]), z2 = math.createNumber(axisAttributes.to[2]);
		int xIndex = Graph.INDEX_X;
		if (graph.sheet == Axis.getCurrentAxis() && graph.drawAttributes.enabled) {
			for (Number[] coordinate : graph.drawAttributes.coords) {
				// Polar rows are converted to Cartesian in place, altering the stored coords.
				if (graph.drawAttributes.isPolar()) {
					graph.convertToCartesian(coordinate);
				}
				Number x = coordinate[xIndex];
				Number y = coordinate[xIndex+1];
				// 2D rows hold no z, and the 2D axis keeps its z range
				Number z = graph.drawAttributes.is2D() ? z1 : coordinate[xIndex+2];
				if (x == null || y == null || z == null) {
					continue;
				}

				if (math.compare(x, x1) < 0) {
					x1 =  x;
				}
				else if (math.compare(x, x2) > 0) {
					x2 =  x;
				}
				if (math.compare(y, y1) < 0) {
					y1 =  y;
				}
				else if (math.compare(y, y2) > 0) {
					y2 =  y;
				}
				if (math.compare(z, z1) < 0) {
					z1 =  z;
				}
				else if (math.compare(z, z2) > 0) {
					z2 =  z;
				}
			}
		}

		if (x1 == null || math.compare(x1, x2) == 0 || math.compare(y1, y2) == 0 || math.compare(z1, z2) == 0) {
			return false;
		}

		BigDecimal from[] = {
				math.toBigDecimal(x1),
				math.toBigDecimal(y1),
				math.toBigDecimal(z1)
		};

		BigDecimal to[] = {
				math.toBigDecimal(x2),
				math.toBigDecimal(y2),
				math.toBigDecimal(z2)
		};

		boolean changed = false;
		for (int i = 0; i < 3; i++) {
			// compareTo ignores scale, so 1.0 and 1.00 do not count as a change.
			if (axisAttributes.from[i].compareTo(from[i]) != 0 || axisAttributes.to[i].compareTo(to[i]) != 0) {
				changed = true;
				break;
			}
		}

		if (!changed)
			return false;

		for (int i = 0 ; i < 3; i++) {
			axisAttributes.setFrom(i, from[i]);
			axisAttributes.setTo(i, to[i]);
		}

		AxisSetup.getInstance().update();
		return true;
	}

	/**
	 * Each side moves inward by range/fac, and zooming in doubles fac first. For 0..10 and fac 4,
	 * zooming in gives dx 1.25 and 1.25..8.75, while zooming out gives dx -2.5 and -2.5..12.5. A
	 * zero fac makes BigDecimal.divide throw ArithmeticException.
	 */
	public void zoom(BigDecimal fac, boolean in) {
		if (in)
			fac = fac.add(fac);

		AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
		MathContext mc = Config.getInstance().getMathContext();
		BigDecimal x1 = axisAttributes.from[0];
		BigDecimal x2 = axisAttributes.to[0];
		BigDecimal y1 = axisAttributes.from[1];
		BigDecimal y2 = axisAttributes.to[1];
		BigDecimal z1 = axisAttributes.from[2];
		BigDecimal z2 = axisAttributes.to[2];
		BigDecimal dx = x2.subtract(x1, mc).divide(fac, mc);
		BigDecimal dy = y2.subtract(y1, mc).divide(fac, mc);
		BigDecimal dz = z2.subtract(z1, mc).divide(fac, mc);

		if (!in) {
			dx = dx.negate();
			dy = dy.negate();
			dz = dz.negate();
		}

		axisAttributes.setFrom(0, x1.add(dx));
		axisAttributes.setFrom(1, y1.add(dy));
		axisAttributes.setFrom(2, z1.add(dz));
		axisAttributes.setTo(0, x2.subtract(dx));
		axisAttributes.setTo(1, y2.subtract(dy));
		axisAttributes.setTo(2, z2.subtract(dz));
	}

	protected MathExpression newExpression(Function func, String text, boolean isImplicit) {
		Graph graph = (Graph) func;
		DrawAttributes drawAtt = graph.drawAttributes;
		String[] graphVariables = drawAtt.getGraphVariables();
		// The dependent variable is the last name returned by getGraphVariables.
		drawAtt.equalVariableIndex = graphVariables.length - 1;

		// In auto mode, comment text becomes a Function and anything else a 2D or 3D graph,
		// matching the sheet.
		if (drawAtt.isAuto) {
			if (MathExpression.isComment(text)) {
				drawAtt.setType(DrawAttributes.GraphType.Function);
			}
			else {
				drawAtt.setType((graph.sheet instanceof Axis3D) ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
			}
		}

		String regular;
		if (drawAtt.isGraph()) {
			String textWithZEquals;
			// Text with no =, < or > gets the dependent variable prepended; with dependent
			// variable v, "sin(x)" becomes "v=sin(x)".
			if (text.indexOf('=') == -1  && text.indexOf('>') == -1 && text.indexOf('<') == -1) {
				textWithZEquals = graphVariables[drawAtt.equalVariableIndex] + "=" + text;
			}
			else
				textWithZEquals = text;
			regular = graph.convertFromImplicitToRegular(textWithZEquals, true);
			// The graph is implicit when conversion fails or the converted form still uses the
			// dependent variable; otherwise the converted form replaces the text.
			if (regular == null || new MathExpression(regular, validVariables).getUsedValidVariables().contains(graphVariables[drawAtt.equalVariableIndex])) {
				drawAtt.isImplicit = true;
			}
			else {
				text = regular;
			}
		}

		// Explicit text only needs an = when it is a slider; non-empty implicit graphs must have
		// an = and, unless untyped, no ';' and no inequality.
		if (! (drawAtt.isGraph() && drawAtt.isImplicit && ! MathExpression.removeQuotes(text).trim().isEmpty())) {
			if (drawAtt.isSlider()) {
				if (text.indexOf('=') == -1) {
					throw new RuntimeException("Missing equal(=) sign!");
				}
			}
		} else {
			if (!drawAtt.isNone()) {
				if (text.indexOf(';') != -1) {
					throw new RuntimeException("Cannot have ; in equation.");
				}
				if (text.indexOf('>') != -1 || text.indexOf('<') != -1) {
					throw new RuntimeException("Implicit inequalities are not supported.\n" +
							"Please rearrange your equation into explicit inequality (e.g. start with z< or z>).");
				}
			}

			if (text.indexOf('=') == -1) {
				throw new RuntimeException("Missing equal(=) sign! Try typing " + graphVariables[drawAtt.equalVariableIndex] + "= in front of your equation.");
			}
		}

		// Implicit parsing applies only to 2D and 3D graphs, and = is accepted inside the
		// expression for untyped, slider, table or implicit entries.
		boolean implicit = drawAtt.isImplicit && (drawAtt.is2D() || drawAtt.is3D());
		boolean allowEqual = drawAtt.isNone() || drawAtt.isSlider() || drawAtt.isTable() || implicit;
		return new MathExpression(text, validVariables, implicit, allowEqual);
	}

	public boolean isSliderAnimationRunning() {
		// Any exception while scanning the panels is logged and treated as no animation running.
		try {
			for (EquationPanel panel : eqPanels) {
				if (panel.isAnimButton()) {
					return true;
				}
			}
			return false;
		}
		catch (Exception e) {
			Log.exception(e);
			return false;
		}
	}
}
