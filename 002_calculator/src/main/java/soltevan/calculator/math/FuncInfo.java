package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Stores the information/cache of user-defined functions.</p>
 *
 */
public class FuncInfo {
	private final List<MathExpression> functions = new ArrayList<>();
	private final int numOfParameters;
	/**
	 * The key is the map of parameter names to argument values, so lookups depend on Number
	 * equals. For BigDecimal values, 2.0 and 2.00 count as different keys.
	 */
	private final Map<Map<String, ? extends Number>, Number> cache = new HashMap<>(); // cached values, parameters as key

	/**
	 * <p>Constructs a new FuncInfo function with the specified number of parameters.</p>
	 *
	 * @param numOfParameters the number of parameters this function needs
	 */
	public FuncInfo(int numOfParameters) {
		this.numOfParameters = numOfParameters;
	}

	/**
	 * <p>Gets the list of mathematical expressions associated with this function.</p>
	 *
	 * @return the list of mathematical expressions (each may have an associated condition)
	 */
	public List<MathExpression> getFunctions() {
		return functions;
	}

	/**
	 * <p>Gets the number of parameters this function needs.</p>
	 *
	 * @return the number of parameters this function should have
	 */
	public int getNumOfParameters() {
		return numOfParameters;
	}

	/**
	 * <p>Adds a function value with the specified parameters to cache.</p>
	 *
	 * @param params the parameters
	 * @param cacheValue the value of the function with the parameters
	 */
	public void addCache(Map<String, ? extends Number> params, Number cacheValue) {
		// A second value for equal parameters replaces the first.
		cache.put(params, cacheValue);
	}

	/**
	 * <p>Gets the value from the Function cache with the specified parameters.</p>
	 *
	 * @param params the parameters
	 * @return null if no cache found, the cache value otherwise
	 */
	public Number getCache(Map<String, ? extends Number> params) {
		// Null means either not cached yet or a cached null value. The two cases cannot be told
		// apart.
		return cache.get(params);
	}

	/**
	 * <p>Generates a string representation of this function, one definition per line.</p>
	 *
	 * @return the string representation
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for(MathExpression f : functions)
			s.append(f.toString()).append("\n");
		return s.toString();
	}

}
