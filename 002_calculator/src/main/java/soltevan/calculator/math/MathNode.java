package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A node of the parse tree that {@link MathExpression} builds and {@link Evaluator} reads.</p>
 * <p>A leaf holds a number value or a name. An inner node holds its children and the operator codes
 * between them, or a single child with the code of a built-in function, or a single child with the
 * {@link FuncInfo} of a user-defined function.</p>
 */
public class MathNode {
	private final List<MathNode> children = new ArrayList<>();
	private final List<Integer> operators = new ArrayList<>();
	private Number value;
	private String equationStr;
	private FuncInfo functions;
	private boolean factorial, percentage, negate;

	public List<MathNode> getChildren() {
		return children;
	}

	public List<Integer> getOperators() {
		return operators;
	}

	public Number getValue() {
		return value;
	}

	public void setValue(Number value) {
		this.value = value;
	}

	public String getEquationStr() {
		return equationStr;
	}

	public void setEquationStr(String equationStr) {
		this.equationStr = equationStr;
	}

	public FuncInfo getFunctions() {
		return functions;
	}

	public void setFunctions(FuncInfo functions) {
		this.functions = functions;
	}

	public boolean isFactorial() {
		return factorial;
	}

	public void setFactorial(boolean factorial) {
		this.factorial = factorial;
	}

	public boolean isPercentage() {
		return percentage;
	}

	public void setPercentage(boolean percentage) {
		this.percentage = percentage;
	}

	public boolean isNegate() {
		return negate;
	}

	public void setNegate(boolean negate) {
		this.negate = negate;
	}

	@Override
	public String toString() {
		if (children.isEmpty())
			return value != null ? value.toString() : equationStr;
		return (negate ? "-" : "") + children + operators + (factorial ? "!" : "") + (percentage ? "%" : "");
	}
}
