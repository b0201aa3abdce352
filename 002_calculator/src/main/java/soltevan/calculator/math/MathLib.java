package soltevan.calculator.math;

import java.math.BigDecimal;

/**
 * <p>The number operations that the {@link Evaluator} uses; one implementation per number type.</p>
 * <p>Trigonometric functions work in radians.</p>
 */
public interface MathLib<T extends Number> {
	T zero();
	T one();
	T ten();

	T createNumber(double x);
	/** @param numStr a number in Java format, e.g. "1.5E-3" */
	T createNumber(String numStr);
	T createNumber(BigDecimal bigDecimal);

	T add(T x, T y);
	T subtract(T x, T y);
	T multiply(T x, T y);
	T divide(T x, T y);
	/** x ^ n */
	T pow(T x, T n);
	/** e ^ x, or e itself when x is null */
	T exp(T x);
	T sqrt(T x);
	/** n-th root of x */
	T root(T x, T n);

	T sin(T x);
	T cos(T x);
	T tan(T x);
	T sinh(T x);
	T cosh(T x);
	T tanh(T x);
	T asin(T x);
	T acos(T x);
	T atan(T x);
	/** The angle of the point (x, y). */
	T atan2(T x, T y);

	/** Natural logarithm. */
	T log(T x);
	/**
	 * Logarithm of x to the given base.
	 */
	T log(T x, T base);

	T min(T x, T y);
	T max(T x, T y);
	T abs(T x);
	T neg(T x);
	T ceiling(T x);
	T floor(T x);
	/** Integer part, truncated toward zero. */
	T integer(T x);
	T round(T x);
	T signum(T x);
	/** A random value in [0, 1). */
	T random();
	T pi();

	int compare(T x, T y);

	/** The text shown for a result in a non-decimal output base. */
	String toString(Number result);
	T toRadix(Number x, int radix);
	/** Factorial of the integer part of x. */
	T factorial(T x);
	BigDecimal toBigDecimal(T x);
}
