package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;

/**
 * <p>This class has functions for evaluating expressions.</p>
 * <p>It also has the table of variables and functions with their respective values.</p>
 *
 */
@SuppressWarnings({"unused", "Convert2streamapi"})
public class Evaluator<T extends Number> {
	public static final int ANGLE_RADIAN	= 1;
	public static final int ANGLE_DEGREE	= 2;
	public static final int ANGLE_GRADIAN	= 3;

	private static Evaluator<? extends Number> instance;
	private final Map<String, T> varTable = new HashMap<>();
	private final Map<String, FuncInfo> funcTable = new HashMap<>();
	private final MathLib<T> math;

	private class FunctionStackElement {
		public final MathNode node;
		public final Map<String, T> functionParameters;
		public MathExpression functionWithTrueCondition;

		public FunctionStackElement(MathNode node, Map<String, T> parameters) {
			this.node = node;
			this.functionParameters = parameters;
		}

		@Override
		public String toString() {
			return node.toString()+" <- "+functionParameters;
		}
	}

	public static void setInstance(Evaluator<? extends Number> instance) {
		Evaluator.instance = instance;
	}

	public static Evaluator<? extends Number> getInstance() {
		return instance;
	}

	public Map<String, T> getVarTable() {
		return varTable;
	}

	public Map<String, FuncInfo> getFuncTable() {
		return funcTable;
	}

	public Evaluator(MathLib<T> math) {
		this.math = math;
	}

	public MathLib<Number> getMath() {
		//noinspection unchecked
		return (MathLib<Number>) (MathLib<?>) math;
	}

	/// OVERVIEW:
	/// - Returns the evaluation result of the equation in BigDecimal format
	public BigDecimal evaluateToBigDecimal(MathExpression mathExpression, boolean saveAsPrevResult) throws NAResultException {
		return math.toBigDecimal(evaluate(mathExpression, saveAsPrevResult));
	}

	/// OVERVIEW:
	/// - Returns the evaluation result and stores it as previous result and/or as the named variable
	public T evaluate(MathExpression mathExpression, boolean saveAsPrevResult) throws NAResultException {
		// Every user-defined function call in the tree is evaluated and cached first, because the
		// recursive evaluate below only reads results from each function's cache and throws when
		// one is missing.
		evaluateAllFunctions(mathExpression.getExpression(), null);
		T result = evaluate(mathExpression.getExpression(), null);
		if(result != null) {
			if(saveAsPrevResult)
				varTable.put("~", result);
			if(mathExpression.isVariable())
				varTable.put(mathExpression.getName(), result);
		}
		return result;
	}

	/// OVERVIEW:
	/// - Goes through the MathNode and returns the evaluation result of the equation
	private T evaluate(MathNode root, Map<String, T> paramTable) throws NAResultException {
		if(root == null)
			throw new NAResultException();

		T val = null;
		// A leaf is resolved in a fixed order: a literal number, then call parameters, then
		// assigned variables, then a library function. A parameter therefore shadows a global
		// variable with the same name.
		if(root.getChildren().isEmpty()) {
			if(root.getValue() != null) // Evaluate a number
				val = (T) root.getValue();
			else {
				// Look up function parameters first
				if(paramTable != null)
					val = paramTable.get(root.getEquationStr());

				// If still null, look for assigned variables
				if(val == null)
					val = varTable.get(root.getEquationStr());

				// If still null, check if it's a library function
				if(val == null) {
					LibraryInfo function = LibraryDB.getInstance().getFunction(root.getEquationStr());
					if(function != null)
						// Evaluate the part after '=' and assign the result to val
						val = evaluate(MathExpression.ofLibrary(function.getFunctions().substring(
								function.getFunctions().indexOf('=') + 1)), false);
				}

				if(val == null)
					throw new NAResultException("Missing value for '" + root.getEquationStr() + "' variable!");
			}
		}
		else { // Functions & Operations
			MathNode child = root.getChildren().getFirst();
			// The first child is always evaluated, even for operators such as max or atan2 that
			// read both arguments again from that child's own children.
			val = evaluate(child, paramTable); // Resolve recursively child nodes until base node is found

			if(root.getChildren().size() == 1) { // if there's only one node in function or operation, ex: sin(90)
				if(root.getFunctions() != null) { // User-defined function
					FuncInfo funcInfo = root.getFunctions();
					MathExpression func = funcInfo.getFunctions().getFirst(); // the first definition gives the parameter names

					// Evaluate parameters
					Map<String, T> newParamTable = new HashMap<>();
					// Parameter names come from the first definition of the function, so every
					// definition must use the same names in the same order.
					newParamTable.put(func.getParamList().getFirst(), val);
					for(int i = 1; i < func.getParamList().size(); i++)
						newParamTable.put(func.getParamList().get(i), evaluate(child.getChildren().get(i), paramTable));

					// The result was cached by evaluateAllFunctions
					val = (T) funcInfo.getCache(newParamTable);
					if(val == null)
						throw new NAResultException();
				}
				else if(root.getOperators().getFirst() != null) { // Built-in function
					T bigResult = null;
					switch(root.getOperators().getFirst()) {
						// Inverse trig results are in radians and are converted to the configured
						// display unit. Forward trig functions convert their input to radians
						// instead.
						case 30: bigResult = getDisplayAngle(math.asin(val)); break;
						case 31: bigResult = getDisplayAngle(math.acos(val)); break;
						case 32: bigResult = getDisplayAngle(math.atan2(
								evaluate(child.getChildren().get(0), paramTable),
								evaluate(child.getChildren().get(1), paramTable))); break;
						case 33: bigResult = getDisplayAngle(math.atan(val)); break;
						case 34: bigResult = math.exp(val); break;
						case 35: bigResult = math.log(val, math.ten()); break;
						case 36: bigResult = math.log(val); break;
						case 37: bigResult = math.abs(val); break;
						case 38: {
							T v1 = evaluate(child.getChildren().get(0), paramTable);
							T v2 = evaluate(child.getChildren().get(1), paramTable);
							// The operands are swapped, so the first argument is the root degree n
							// and the second is the radicand x. For example, 3 and 8 give root(8,
							// 3) = 2.
							bigResult = math.root(v2, v1); // Reversed
							break;
						}
						case 39: bigResult = math.root(val, math.createNumber(2)); break;
						case 40: bigResult = math.ceiling(val); break;
						case 41: bigResult = math.floor(val); break;
						case 42: {
							T v1 = evaluate(child.getChildren().get(0), paramTable);
							T v2 = evaluate(child.getChildren().get(1), paramTable);
							bigResult = math.max(v1, v2);
							break;
						}
						case 43: {
							T v1 = evaluate(child.getChildren().get(0), paramTable);
							T v2 = evaluate(child.getChildren().get(1), paramTable);
							bigResult = math.min(v1, v2);
							break;
						}
						case 44: bigResult = math.integer(val); break;
						case 45: bigResult = math.round(val); break;
						case 46: bigResult = math.signum(val); break;
						case 47: bigResult = math.sinh(val); break;
						case 48: bigResult = math.cosh(val); break;
						case 49: bigResult = math.tanh(val); break;
						case 50: {
							T abs = math.abs(val);
							// Fractional part of the absolute value. For example, -4.75 gives 4.75
							// - 4 = 0.75, so the sign is dropped.
							bigResult = math.subtract(math.abs(val), math.integer(abs));
							break;
						}
						case 51: bigResult = math.random(); break;
						case 52: bigResult = math.sin(getRadianAngle(val)); break;
						case 53: bigResult = math.cos(getRadianAngle(val)); break;
						case 54: bigResult = math.tan(getRadianAngle(val)); break;
						case 55: bigResult = math.sqrt(val); break;
						// Operator code 127 passes the value through unchanged. An operator not
						// listed here leaves val null.
						case 127: bigResult = val; break;
					}
					val = bigResult;
				}
			}
			else { // Operations with many nodes
				for(int i = 1; i < root.getChildren().size(); i++) {
					T child_i = evaluate(root.getChildren().get(i), paramTable);

					switch(root.getOperators().get(i - 1)) {
						case 10: val = math.add(val, child_i); break;
						case 11: val = math.subtract(val, child_i); break;
						case 12: val = math.multiply(val, child_i); break;
						case 13: val = math.divide(val, child_i); break;
						case 14: {
							boolean usedRoot = false;
							try {
								// Check if the exponent has the form (1 / n)
								MathNode divChild = root.getChildren().get(i);
								// An exponent of the literal form 1/n is computed as an n-th root.
								// If the check itself fails on an odd shape (a null value, for
								// instance), that exception is swallowed and pow is used instead.
								// An exception thrown inside root is rethrown.
								if(divChild.getChildren().size() == 2 &&
										divChild.getOperators().getFirst() == 13 &&
										math.compare((T) divChild.getChildren().get(0).getValue(), math.one()) == 0) {
									// It's a root. ex: y**(1/n)
									usedRoot = true;
									val = math.root(val, evaluate(divChild.getChildren().get(1), paramTable));
								}
							}
							catch(RuntimeException e) {
								if(usedRoot)
									throw e;
								// else: not a root, fall back to pow
							}
							if(!usedRoot)
								val = math.pow(val, child_i);
							break;
						}
						case 15: {
							// Comparisons are done on double values, so differences smaller than
							// double precision are lost. The result is 1 for true and 0 for false.
							boolean bool = val.doubleValue() >= child_i.doubleValue();
							val = bool ? math.one() : math.zero();
							break;
						}
						case 16: {
							boolean bool = val.doubleValue() > child_i.doubleValue();
							val = bool ? math.one() : math.zero();
							break;
						}
						case 17: {
							boolean bool = val.doubleValue() <= child_i.doubleValue();
							val = bool ? math.one() : math.zero();
							break;
						}
						case 18: {
							boolean bool = val.doubleValue() != child_i.doubleValue();
							val = bool ? math.one() : math.zero();
							break;
						}
						case 19: {
							boolean bool = val.doubleValue() < child_i.doubleValue();
							val = bool ? math.one() : math.zero();
							break;
						}
						case 20: {
							boolean bool = val.doubleValue() == child_i.doubleValue();
							val = bool ? math.one() : math.zero();
							break;
						}
						case 21: {
							// Logical operators treat any value of 1 or more as true. For example,
							// 0.5 AND 2 gives 0.
							boolean bool = val.doubleValue() >= 1 && child_i.doubleValue() >= 1;
							val = bool ? math.one() : math.zero();
							break;
						}
						case 22: {
							boolean bool = val.doubleValue() >= 1 || child_i.doubleValue() >= 1;
							val = bool ? math.one() : math.zero();
							break;
						}
					}
				}
			}
		}

		// Postfix modifiers are applied in this order: factorial, then percent, then negation. So
		// a negated factorial percent gives -(x!/100).
		if(root.isFactorial())
			val = math.factorial(val);

		if(root.isPercentage())
			val = math.divide(val, math.createNumber(100));

		if(root.isNegate())
			val = math.neg(val);

		return val;
	}

	private T getRadianAngle(T value) {
		return switch(Config.getInstance().getAngleUnit()) {
			// Degrees are converted to radians with x * pi / 180. For example, 90 becomes pi/2.
			// Gradians use 200 instead of 180.
			case ANGLE_DEGREE -> math.divide(math.multiply(value, math.pi()), math.createNumber(180));
			case ANGLE_GRADIAN -> math.divide(math.multiply(value, math.pi()), math.createNumber(200));
			default -> value;
		};
	}

	private T getDisplayAngle(T value) {
		return switch(Config.getInstance().getAngleUnit()) {
			case ANGLE_DEGREE -> math.divide(math.multiply(value, math.createNumber(180)), math.pi());
			case ANGLE_GRADIAN -> math.divide(math.multiply(value, math.createNumber(200)), math.pi());
			default -> value;
		};
	}

	/**
	 * <p>Searches for all functions from starting expression recursively into functions and stores result in cache.</p>
	 *
	 * @param expression starting mathematical expression
	 * @param paramTable optional parameters to be initially used only for variable resolution (same as evaluate method)
	 * @throws NAResultException if some functions evaluates to NAResultException
	 */
	private void evaluateAllFunctions(MathNode expression, Map<String, T> paramTable) {
		Stack<FunctionStackElement> functionsStack = new Stack<>();
		extractAllFunctions(expression, paramTable, functionsStack);

		while(!functionsStack.isEmpty()) {
			// Called on every loop pass so that a long or endlessly recursive evaluation can be
			// interrupted.
			BigMath.checkThread();
			var functionStackElement = functionsStack.lastElement();

			MathNode root = functionStackElement.node;
			Map<String, T> param = functionStackElement.functionParameters;

			FuncInfo funcInfo = root.getFunctions();
			// This may be null when an argument cannot be evaluated. The null map is then used as
			// the cache key.
			Map<String, T> newParamTable = extractParameters(root, param);

			if(funcInfo.getCache(newParamTable) != null) {
				functionsStack.pop(); // Function already evaluated
				// ...and check for another function
				continue;
			}

			// The chosen definition is remembered on the stack element, so conditions are
			// evaluated only once even if this element is revisited after its inner calls resolve.
			if(functionStackElement.functionWithTrueCondition == null) {
				// Find the first definition whose condition holds (or that has no condition)
				for(MathExpression func : funcInfo.getFunctions()) {
					if(func.getCondition() == null) {
						functionStackElement.functionWithTrueCondition = func;
						break;
					}

					// A condition that cannot be evaluated counts as false
					try {
						evaluateAllFunctions(func.getCondition(), newParamTable);
						// Any non-zero integer part counts as true. For example, 0.5 truncates to
						// 0 and is treated as false.
						if(evaluate(func.getCondition(), newParamTable).intValue() != 0) {
							functionStackElement.functionWithTrueCondition = func;
							break;
						}
					}
					catch(NAResultException ignored) {
						// Ignore
					}
				}
			}
			if(functionStackElement.functionWithTrueCondition == null)
				throw new NAResultException();
			if(functionStackElement.functionWithTrueCondition.getExpression() == null)
				throw new NAResultException();

			int size = functionsStack.size();
			extractAllFunctions(functionStackElement.functionWithTrueCondition.getExpression(), newParamTable, functionsStack);
			// If the stack size did not change, nothing new was pushed, so every call in the body
			// is already cached and the body can be evaluated directly.
			if(functionsStack.size() == size) { // There was no unresolved function inside
				T cacheValue = evaluate(functionStackElement.functionWithTrueCondition.getExpression(), newParamTable);
				funcInfo.addCache(newParamTable, cacheValue);

				functionsStack.pop(); // Function just evaluated and cached
				// ...and check for another function
			}
		}
	}

	/**
	 * <p>Extracts parameters in proper order if there is more than one parameter, otherwise returns new parameter table.</p>
	 *
	 * @param root the function node
	 * @param param optional parameters to be initially used only for variable resolution (same as evaluate method)
	 * @return new parameter table of the function, or null if a parameter cannot be evaluated
	 */
	public Map<String, T> extractParameters(MathNode root, Map<String, T> param) {
		Map<String, T> newParamTable = new HashMap<>();

		FuncInfo funcInfo = root.getFunctions();
		var paramList = funcInfo.getFunctions().getFirst().getParamList();

		List<MathNode> paramNode;
		// A single parameter is read from root's children directly. Multiple parameters are
		// grouped under one child node, which holds one sub-node per argument.
		if(paramList.size() == 1)
			paramNode = root.getChildren();
		else // Use the parameters from within root
			paramNode = root.getChildren().getFirst().getChildren();

		try {
			for(int i = 0; i < paramList.size(); i++)
				newParamTable.put(paramList.get(i), evaluate(paramNode.get(i), param));
			return newParamTable;
		}
		catch(NAResultException ignored) {
			return null;
		}
	}

	/**
	 * Collects the function nodes of a tree; used by {@link #evaluateAllFunctions(MathNode, Map)}.
	 *
	 * @param node starting node
	 * @param paramTable optional parameters to be initially used only for variable resolution
	 * @param store used to store all functions found in base node
	 */
	private void extractAllFunctions(MathNode node, Map<String, T> paramTable, Stack<FunctionStackElement> store) {
		if(node == null)
			return;

		if(node.getFunctions() != null) {
			// Only push function if not already evaluated
			if(paramTable == null || node.getFunctions().getCache(extractParameters(node, paramTable)) == null)
				store.push(new FunctionStackElement(node, paramTable));
		}

		for(MathNode child : node.getChildren()) {
			extractAllFunctions(child, paramTable, store);
		}
	}
}
