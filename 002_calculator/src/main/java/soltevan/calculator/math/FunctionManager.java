package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Statistics;
import soltevan.calculator.util.Util;

/**
 * <p>Owns the equation rows and their {@link Function}s, and computes the rows in order.</p>
 */
public class FunctionManager {
	/**
	 * Null until init() runs, so getInstance() before that returns null.
	 */
	protected static FunctionManager instance;

	/**
	 * The rows in the order they are shown. MainPanel adds and removes the panels itself.
	 */
	public ArrayList<EquationPanel> eqPanels = new ArrayList<>();
	protected Map<EquationPanel, Function> functions = new HashMap<>();
	protected EquationPanel currentEqPanel;

	/**
	 * Names every expression accepts as known variables (the grapher's x, y...). Empty in the calculator.
	 */
	public List<String> validVariables = new ArrayList<>();

	public static void init() {
		instance = new FunctionManager();
	}

	public static FunctionManager getInstance() {
		return instance;
	}

	protected FunctionManager() {
	}

	/**
	 * Makes the Function on first request, as MainPanel adds the rows of new names without one.
	 */
	public synchronized Function get(EquationPanel key) {
		Function func = functions.get(key);
		if (func == null && key != null) {
			func = new Function(key);
			functions.put(key, func);
		}
		return func;
	}

	public synchronized void add(EquationPanel key, Function func) {
		functions.put(key, func);
	}

	public synchronized void remove(EquationPanel key) {
		functions.remove(key);
	}

	public synchronized void clear() {
		functions.clear();
	}

	/**
	 * A live view of the map, so it changes as rows are added or removed.
	 */
	public Collection<Function> getAll() {
		return functions.values();
	}

	public EquationPanel getCurrentEqPanel() {
		return currentEqPanel;
	}

	public void setCurrentEqPanel(EquationPanel panel) {
		currentEqPanel = panel;
	}

	public Function getCurrentGraph() {
		return currentEqPanel == null ? null : functions.get(currentEqPanel);
	}

	public void focusCurrentEqPanel() {
		if (currentEqPanel != null)
			currentEqPanel.requestFocusEqTextCurrent();
	}

	/**
	 * <p>Computes all rows on a {@link ComputeThread}. Every row is parsed again on each pass, which
	 * recomputeAll asks for (a new math library brings a new, empty Evaluator).</p>
	 *
	 * @param recomputeAll parse every row again
	 * @param insertAllVariables insert a "name=" row for every undefined name of every row
	 * @param showErrorAndInsertVariablesForCurrentEquation (Enter) pop up the current row's error and insert its "name=" rows
	 */
	public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) {
		// A computation of older text is stopped; the new one is queued to start when it ends
		ComputeThread.cancel();
		// Runs on the compute thread in this order: the main result after all rows, the var list
		// after any inserted "name=" rows.
		ComputeThread.addNewThread(new ComputeThread() {
			@Override
			protected void compute() {
				Statistics.start();
				calculateAll(showErrorAndInsertVariablesForCurrentEquation);
				MainPanel.getInstance().updateMainResult();
				if (insertAllVariables)
					MainPanel.getInstance().addEquationVariables();
				else if (showErrorAndInsertVariablesForCurrentEquation && currentEqPanel != null)
					MainPanel.getInstance().addEquationVariables(currentEqPanel);
				Keyboard.getInstance().updateVarList();
				Statistics.stop();
			}
		});
	}

	/**
	 * <p>Computes all rows in order on the calling thread.</p>
	 * <p>The function definitions of the enabled rows are registered first, so a row may call a
	 * function that a later row defines. Variables are set in row order.</p>
	 *
	 * @param popErrorMsg pop up the error of the current row
	 */
	public void calculateAll(boolean popErrorMsg) {
		Evaluator<? extends Number> evaluator = Evaluator.getInstance();
		// Emptied each pass, so a removed or unchecked row leaves no old variable or function
		// behind.
		evaluator.getVarTable().clear();
		evaluator.getFuncTable().clear();

		// A copy, as rows may be added on the FX thread meanwhile
		List<EquationPanel> panels = new ArrayList<>(eqPanels);
		for (EquationPanel panel : panels)
			registerDefinition(panel);

		for (EquationPanel panel : panels) {
			// Throws CancelException between rows, so a cancel skips the remaining rows.
			BigMath.checkThread();
			calculate(panel, popErrorMsg && panel == currentEqPanel);
		}
	}

	public void calculate(EquationPanel panel, boolean popErrorMsg) {
		calculate(panel, 1, popErrorMsg, null);
	}

	/**
	 * <p>Parses one equation of a row, evaluates it (or solves it, or registers its function
	 * definition) and shows the result or the error.</p>
	 *
	 * @param text the text to compute instead of the row's text, or null
	 */
	protected void calculate(EquationPanel panel, int equationIndex, boolean popErrorMsg, String text) {
		Function func = get(panel);
		if (text == null)
			text = panel.getEqText(equationIndex);

		try {
			panel.setEqTooltip(equationIndex, null, false);
			// Kept so addDefinition puts the new definition in the old one's place in the
			// funcTable rather than adding it twice.
			MathExpression oldExpression = func.getEquation(equationIndex);
			// Text that does not parse leaves no expression behind
			func.setEquation(equationIndex, null);
			String result = "";

			if (!text.trim().isEmpty()) {
				MathExpression expression = newExpression(func, text, false);
				func.setEquation(equationIndex, expression);

				if (expression.isFunction()) {
					// An unchecked row's definition is parsed and kept on the row but not
					// registered.
					if (panel.isEqCheck())
						addDefinition(oldExpression, expression);
				} else if (func.isEvaluate() && !MathExpression.isComment(text)) {
					String variable = expression.getEquationVariable();
					if (variable != null) {
						// EquationSolver appends the roots to this text and strips it at the end
						expression.setResultText("...\n");
						// An empty list of roots means none in the configured solve range.
						if (EquationSolver.getInstance().solve(expression, variable, panel).isEmpty())
							result = "No solution between " + Config.getInstance().getSolveEquationRangeFrom()
									+ " and " + Config.getInstance().getSolveEquationRangeTo();
						else
							result = expression.getResultStr().trim();
					} else {
						result = Util.roundCalResult(Evaluator.getInstance().evaluate(expression, true));
					}
				}
			}
			// Set even when empty, so a cleared row loses its old result.
			func.setResultStr(result);
			if (isShowEqResult(panel))
				panel.setEqResult(result);
		} catch (CancelException e) {
			// Rethrown so a cancel ends the whole pass instead of showing as this row's error.
			throw e;
		} catch (RuntimeException | StackOverflowError e) {
			// A stack overflow becomes the row's error rather than ending the compute thread.
			String errMsg = (e instanceof StackOverflowError) ? "Stack Overflow!"
					: (e.getMessage() == null) ? "Invalid Operation!" : e.getMessage();
			// Only the current row writes the main result area.
			TextArea resultArea = (panel == currentEqPanel) ? MainPanel.getInstance().resultTextArea : null;
			displayError(panel, equationIndex, resultArea, func, popErrorMsg, errMsg);
		}
	}

	/**
	 * Shows an error on the row's field (as tooltip), in the row's result and in the result area.
	 *
	 * @param resultArea may be null
	 */
	public void displayError(EquationPanel panel, int equationIndex, TextArea resultArea, Function func, boolean popErrorMsg, String errMsg) {
		panel.setEqTooltip(equationIndex, errMsg, true);
		if (isShowEqResult(panel))
			panel.setEqResult(errMsg);
		if (resultArea != null)
			Platform.runLater(() -> resultArea.setText(errMsg));
		if (popErrorMsg)
			Util.reportError(errMsg);
	}

	/**
	 * Subclasses may hide the row result; here it is always shown.
	 */
	protected boolean isShowEqResult(EquationPanel panel) {
		return true;
	}

	protected MathExpression newExpression(Function func, String text, boolean isImplicit) {
		return new MathExpression(text, validVariables, isImplicit, true);
	}

	/**
	 * First pass of {@link #calculateAll(boolean)}: an enabled row that defines a function is parsed
	 * and registered before any row is computed.
	 */
	private void registerDefinition(EquationPanel panel) {
		Function func = get(panel);
		String text = panel.getEqText(1);
		// Only the first equation of a checked, non-empty row can register a definition.
		if (!panel.isEqCheck() || text.trim().isEmpty())
			return;
		try {
			MathExpression expression = new MathExpression(text, validVariables, false, true);
			if (expression.isFunction()) {
				addDefinition(null, expression);
				// Stored so the second pass finds it as the old expression and replaces it in
				// place.
				func.setEquation(1, expression);
			}
		} catch (CancelException e) {
			throw e;
		} catch (RuntimeException ignored) {
			// The row shows its error when it is computed
		}
	}

	/**
	 * Adds a function definition to the Evaluator's funcTable, or puts it in place of the row's
	 * previous expression, so the order of definitions is kept (the first true condition wins).
	 */
	private void addDefinition(MathExpression oldExpression, MathExpression expression) {
		List<MathExpression> definitions = Evaluator.getInstance().getFuncTable()
				.computeIfAbsent(expression.getName(), k -> new FuncInfo(expression.getParamList().size())).getFunctions();
		for (int i = 0; i < definitions.size(); i++) {
			// Compared by identity, so two rows with the same text stay two definitions.
			if (definitions.get(i) == oldExpression) {
				definitions.set(i, expression);
				return;
			}
		}
		// A new definition goes last, so it is tried after those of earlier rows.
		definitions.add(expression);
	}
}
