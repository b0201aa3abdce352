package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;

// SKELETON: signatures only, to be written.
public class FunctionManager {
	protected static FunctionManager instance;
	public ArrayList<EquationPanel> eqPanels = new ArrayList<>();
	protected Map<EquationPanel, Function> functions = new HashMap<>();
	protected EquationPanel currentEqPanel;
	public List<String> validVariables = new ArrayList<>();

	public static void init() { instance = new FunctionManager(); }
	public static FunctionManager getInstance() { return instance; }
	protected FunctionManager() {}

	public Function get(EquationPanel key) { return functions.get(key); }
	public void add(EquationPanel key, Function func) { functions.put(key, func); }
	public void remove(EquationPanel key) { functions.remove(key); }
	public void clear() { functions.clear(); }
	public Collection<Function> getAll() { return functions.values(); }
	public EquationPanel getCurrentEqPanel() { return currentEqPanel; }
	public void setCurrentEqPanel(EquationPanel panel) { currentEqPanel = panel; }
	public Function getCurrentGraph() { return currentEqPanel == null ? null : functions.get(currentEqPanel); }
	public void focusCurrentEqPanel() { throw new UnsupportedOperationException(); }
	public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) { throw new UnsupportedOperationException(); }
	public void calculateAll(boolean popErrorMsg) { throw new UnsupportedOperationException(); }
	public void calculate(EquationPanel panel, boolean popErrorMsg) { throw new UnsupportedOperationException(); }
	protected void calculate(EquationPanel panel, int equationIndex, boolean popErrorMsg, String text) { throw new UnsupportedOperationException(); }
	public void displayError(EquationPanel panel, int equationIndex, TextArea resultArea, Function func, boolean popErrorMsg, String errMsg) { throw new UnsupportedOperationException(); }
	protected boolean isShowEqResult(EquationPanel panel) { return true; }
	protected MathExpression newExpression(Function func, String text, boolean isImplicit) { return new MathExpression(text, validVariables, isImplicit, true); }
}
