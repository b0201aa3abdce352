package soltevan.calculator.math;

import soltevan.calculator.gui.EquationPanel;

/**
 * <p>Holds a single equation of an {@link soltevan.calculator.gui.EquationPanel EquationPanel}; the index arguments are ignored.</p>
 */
public class Function {
	protected MathExpression equation;
	protected EquationPanel eqPanel;

	public Function(EquationPanel eqPanel) {
		this.eqPanel = eqPanel;
	}

	/**
	 * The index is ignored; only one equation is held.
	 */
	public MathExpression getEquation(int index) {
		return equation;
	}

	public void setEquation(int index, MathExpression expression) {
		this.equation = expression;
	}

	public EquationPanel getEqPanel() {
		return eqPanel;
	}

	/// OVERVIEW:
	/// - GETS the result of the evaluation (this result does not save to the equation's result)
	public String getResultStr() {
		// The tooltip text takes precedence when present
		String toolTipText = eqPanel.getEqTextTooltipCurrent();
		// A non-empty tooltip is returned before any equation result.
		if(!toolTipText.isEmpty())
			return toolTipText;
		else
			if(equation == null)
				return eqPanel.getEqResultText();
			else
				return equation.getResultStr();
	}

	/// OVERVIEW:
	/// - SETS the result into the UI or the equation
	public void setResultStr(String result) {
		// With no equation bound, the result goes straight to the panel. Otherwise it is stored
		// only on the equation, not on the panel.
		if(equation == null) { // No equation: save the result to the UI directly
			eqPanel.setEqResult(result);
		} else { // Otherwise the result is saved to the equation
			equation.setResultText(result);
		}
	}

	public boolean isUsingPreviousEquation() {
		// False when no equation is bound.
		return equation != null && equation.isUsingPreviousEquation();
	}

	public boolean isEvaluate() {
		return eqPanel.isEqCheck();
	}
}
