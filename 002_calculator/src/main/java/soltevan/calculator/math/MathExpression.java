package soltevan.calculator.math;

import java.util.Collection;
import java.util.List;

// SKELETON: signatures only, to be written.
public class MathExpression {
	public static char PARAMETER_COMMA_CHAR = ',';
	public static char DECIMAL_CHAR = '.';

	public static void init(boolean ignoreCase, boolean solveEquations) { throw new UnsupportedOperationException(); }
	public static boolean isComment(String text) { throw new UnsupportedOperationException(); }
	public static String removeQuotes(String text) { throw new UnsupportedOperationException(); }

	public MathExpression(String text) { throw new UnsupportedOperationException(); }
	public MathExpression(String text, Collection<String> validVariables) { throw new UnsupportedOperationException(); }
	public MathExpression(String text, Collection<String> validVariables, boolean implicit, boolean allowEqual) { throw new UnsupportedOperationException(); }

	public MathNode getExpression() { throw new UnsupportedOperationException(); }
	public boolean isVariable() { throw new UnsupportedOperationException(); }
	public String getName() { throw new UnsupportedOperationException(); }
	public boolean isFunction() { throw new UnsupportedOperationException(); }
	public List<String> getParamList() { throw new UnsupportedOperationException(); }
	public MathNode getCondition() { throw new UnsupportedOperationException(); }
	public String getResultStr() { throw new UnsupportedOperationException(); }
	public void setResultText(String text) { throw new UnsupportedOperationException(); }
	public boolean isUsingPreviousEquation() { throw new UnsupportedOperationException(); }
	public Collection<String> getNewExpressionNames() { throw new UnsupportedOperationException(); }
	public Collection<String> getUsedValidVariables() { throw new UnsupportedOperationException(); }
	/** The unknown of an equation to solve (e.g. x in x^2=4), or null. */
	public String getEquationVariable() { throw new UnsupportedOperationException(); }
}
