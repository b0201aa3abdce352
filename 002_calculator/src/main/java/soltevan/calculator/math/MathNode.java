package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>A node of the parse tree that {@link MathExpression} builds and {@link Evaluator} reads.</p>
 * <p>A leaf holds a number value or a name. An inner node holds its children and the operator codes
 * between them, or a single child with the code of a built-in function, or a single child with the
 * name of a user-defined or library function.</p>
 */
public class MathNode {
	private final List<MathNode> children = new ArrayList<>();
	private final List<Integer> operators = new ArrayList<>();
	/**
	 * A leaf has value or equationStr set, and toString prints the value first and falls back to
	 * the name.
	 */
	private Number value;
	private String equationStr;
	private String functionName;
	/**
	 * Compared with the definition's parameter count each time the function is looked up.
	 */
	private int numOfArguments;
	/**
	 * These apply to this node's own result; toString prints negate before the node, and factorial
	 * and percentage after it.
	 */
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

	/**
	 * <p>Looks the called function up when it is evaluated, so a row may call a function that a later
	 * row defines. A library function is parsed once per {@link Evaluator} and added to its table.</p>
	 *
	 * @return the definitions of the called function, or null when this node is no function call
	 * @throws NAResultException if nothing defines the function or the number of arguments differs
	 */
	public FuncInfo getFunctions() {
		if (functionName == null)
			return null;

		// A name already in the table is found before the library, so the library is parsed only
		// on the first call, and an entry put in the table before that call is used instead.
		Map<String, FuncInfo> funcTable = Evaluator.getInstance().getFuncTable();
		FuncInfo funcInfo = funcTable.get(functionName);
		if (funcInfo == null) {
			funcInfo = MathExpression.getLibraryFunction(functionName);
			if (funcInfo == null)
				throw new NAResultException("Missing definition for '" + functionName + "' function!");
			funcTable.put(functionName, funcInfo);
		}
		// Checked on every lookup, cached or not, so each call with a wrong count fails on its
		// own.
		if (funcInfo.getNumOfParameters() != numOfArguments)
			throw new NAResultException("Function '" + functionName + "' needs " + funcInfo.getNumOfParameters()
					+ " argument(s), not " + numOfArguments + "!");
		return funcInfo;
	}

	/**
	 * @param functionName the name of the called user-defined or library function
	 * @param numOfArguments the number of arguments of the call
	 */
	public void setFunction(String functionName, int numOfArguments) {
		this.functionName = functionName;
		this.numOfArguments = numOfArguments;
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
		// Example: "-f[children][operators]!%" for a negated call of f with factorial and
		// percentage.
		return (negate ? "-" : "") + (functionName != null ? functionName : "") + children + operators + (factorial ? "!" : "") + (percentage ? "%" : "");
	}
}
