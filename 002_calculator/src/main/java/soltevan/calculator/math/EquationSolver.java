/*
 * Finds the roots of an expression in one variable by scanning a configured range in fixed steps
 * and bisecting each step where the function changes sign. f binds the variable in the evaluator's
 * variable table for a single evaluation only. Each root goes through addSolution, which appends
 * it to the expression's result text and, when a panel is given, shows it there at once.
 * Progress-bar calls bracket the scan, and the number type comes from the current Evaluator's
 * MathLib.
 */
package soltevan.calculator.math;

import java.util.LinkedList;
import java.util.Map;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

public class EquationSolver<T extends Number> {

	private static EquationSolver<? extends Number> instance;

	public static EquationSolver<? extends Number> getInstance() {
		return instance;
	}

	public static void setInstance(EquationSolver<? extends Number> instance) {
		EquationSolver.instance = instance;
	}

	public LinkedList<Number> solve(MathExpression expression, String varName, EquationPanel panel) throws NAResultException {
		LinkedList<Number> solutions = new LinkedList<>();

		MathLib<T> math = (MathLib<T>) Evaluator.getInstance().getMath();

		// Grid points are computed as LEFT + step * i instead of by repeated addition, so rounding
		// error does not build up; i counts steps from the left end.
		T
			RIGHT = math.createNumber(Config.getInstance().getSolveEquationRangeTo()),
			LEFT = math.createNumber(Config.getInstance().getSolveEquationRangeFrom()),
			rangeLeft = LEFT,
			step = math.createNumber(Config.getInstance().getSolveEquationStepSize()),

			ZERO = math.zero(),
			ONE = math.one(),
			TWO = math.createNumber(2),

			i = ONE,
			fStart;
		// Finds the first grid point where f evaluates without throwing, so the scan starts from a
		// defined value. If f throws up to the right end, its last exception is thrown.
		while (true) {
			try {
				fStart = f(expression, varName, rangeLeft);
				// An exact zero at the first usable point is recorded, and the scan then starts
				// from the next grid point.
				if (math.compare(fStart, ZERO) == 0) {
					addSolution(solutions, varName, rangeLeft, panel, expression);
					rangeLeft = math.add(LEFT, math.multiply(step, i));
					i = math.add(i, ONE);
					fStart = f(expression, varName, rangeLeft);
				}
				break;
			} catch (CancelException e) {
				throw e;
			} catch (Exception e) {
				if (math.compare(rangeLeft, RIGHT) >= 0)
					throw e;
				rangeLeft = math.add(LEFT, math.multiply(step, i));
				i = math.add(i, ONE);
			}
		}

		// The progress maximum is the number of steps: a range from -10 to 10 with step 0.1 gives
		// 200.
		MainPanel.getInstance().initProgressBar(true, "Solving equation...", math.divide(math.subtract(RIGHT, LEFT), step).intValue());

		try {
			T fRangeRight = fStart;
			// fRangeRight carries into the next step as its left value, so outside bisection f is
			// evaluated once per grid point.
			while (math.compare(rangeLeft, RIGHT) < 0) {
				MainPanel.getInstance().progress();
				T rangeRight = math.add(LEFT, math.multiply(step, i));
				i = math.add(i, ONE);

				try {
					T fRangeLeft = fRangeRight;
					fRangeRight = f(expression, varName, rangeRight);
					if (math.compare(fRangeRight, ZERO) == 0) {
						addSolution(solutions, varName, rangeRight, panel, expression);
						// The scan resumes one grid point past the zero; fRangeRight still holds 0
						// there, so the next sign test treats that left end as non-negative.
						i = math.add(i, ONE);
						rangeRight = math.add(LEFT, math.multiply(step, i));

					} else if ((math.compare(fRangeLeft, ZERO) < 0) != (math.compare(fRangeRight, ZERO) < 0))  {
						T
							left = rangeLeft,
							right = rangeRight;
						while (math.compare(right, left) != 0) {
							T mid = math.divide((math.add(right, left)), TWO);
							T fMid = f(expression, varName, mid);
							T fLeft = f(expression, varName, left);
							// A positive product means f(left) and f(mid) agree in sign, so the
							// sign change lies in [mid, right].
							int compareTo = math.compare(math.multiply(fLeft, fMid), ZERO);
							// f is 0 at the midpoint, or the midpoint no longer moves away from left or
							// right (precision is exhausted): the midpoint is the root, unless |f| there is
							// larger than at the far end of the step. f shrinks toward a root but grows
							// toward a pole, where it changes sign too.
							if (compareTo == 0 || math.compare(left, mid) == 0 || math.compare(right, mid) == 0) {
								T fFar = math.compare(math.subtract(mid, rangeLeft), math.subtract(rangeRight, mid)) < 0 ? fRangeRight : fRangeLeft;
								// For 1/(x-1), bisection closes in on the pole at 1; |fMid| there
								// exceeds |fFar|, so nothing is added.
								if (compareTo == 0 || math.compare(math.abs(fMid), math.abs(fFar)) <= 0)
									addSolution(solutions, varName, mid, panel, expression);
								break;
							} else if (compareTo > 0) {
								left = mid;
							} else {
								right = mid;
							}
						}
					}
					rangeLeft = rangeRight;
				} catch (CancelException e) {
					throw e;
				} catch (Exception e) {
					// If f throws at rangeRight, fRangeRight keeps its earlier value and becomes
					// the next step's left value.
					rangeLeft = rangeRight;
				}
			}
		} finally {
			// The progress bar is cleared even when the scan ends in a cancel or an exception.
			MainPanel.getInstance().initProgressBar(false, null, 0);
		}

		String resultStr = expression.getResultStr();
		// A result text of "...\n x = 2" becomes " x = 2".
		if (resultStr.startsWith("...\n")) {
			expression.setResultText(resultStr.substring(4));
		}
		return solutions;
	}

	private void addSolution(LinkedList<Number> solutions, String varName, T result, EquationPanel panel, MathExpression expression) {
		// contains compares with equals, so only an identical value is skipped; the same root
		// reached with slightly different values is listed twice.
		if (solutions.contains(result)) {
			return;
		}
		solutions.add(result);

		String txt = varName + " = " + Util.roundCalResult(result);
		String resultStr = expression.getResultStr();
		if (!resultStr.trim().isEmpty()) {
			txt = "\n " + txt;
		}
		expression.setResultText(resultStr + txt);
		if (panel != null) {
			panel.setEqResult(expression.getResultStr());
		}
	}

	/**
	 * The binding is removed in finally, also on exceptions, which drops any value the table held
	 * under that name before.
	 */
	private T f(MathExpression expression, String varName, T param) throws NAResultException {
		Evaluator<T> evaluator = (Evaluator<T>) Evaluator.getInstance();
		Map<String, T> varTable = evaluator.getVarTable();
		try {
			varTable.put(varName, param);
			return evaluator.evaluate(expression, false);
		} finally {
			varTable.remove(varName);
		}
	}
}
