package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Objects;

import soltevan.calculator.util.Config;

public class FractionMathLib implements MathLib<Num> {
	private final Num zero = new Num(BigDecimal.ZERO);
	private final Num one = new Num(BigDecimal.ONE);
	private final Num ten = new Num(BigDecimal.TEN);

	@Override
	public Num zero() {
		return zero;
	}

	@Override
	public Num one() {
		return one;
	}

	@Override
	public Num ten() {
		return ten;
	}

	@Override
	public Num createNumber(double x) {
		// The value is rounded to the configured precision when it is created.
		return new Num(new BigDecimal(x, Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Creates a new number from a string.</p>
	 *
	 * @param numStr the string to be converted into a number
	 * @return a new number with the value of the given string
	 */
	@Override
	public Num createNumber(String numStr) {
		return new Num(new BigDecimal(numStr, Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Creates a number from a BigDecimal.</p>
	 *
	 * @param bigDecimal the BigDecimal value to be converted
	 * @return the number created from the BigDecimal
	 */
	@Override
	public Num createNumber(BigDecimal bigDecimal) {
		return new Num(bigDecimal);
	}

	/**
	 * <p>Adds two numbers: x + y.</p>
	 *
	 * @param x the first number
	 * @param y the second number
	 * @return the sum of the two numbers
	 */
	@Override
	public Num add(Num x, Num y) {
		return x.add(y, Config.getInstance().getMathContext());
	}

	/**
	 * <p>Subtracts y from x: x - y.</p>
	 *
	 * @param x the first number
	 * @param y the second number
	 * @return the difference between the two numbers
	 */
	@Override
	public Num subtract(Num x, Num y) {
		return x.subtract(y, Config.getInstance().getMathContext());
	}

	/**
	 * <p>Multiplies x and y: x * y.</p>
	 *
	 * @param x the first number
	 * @param y the second number
	 * @return the product of the two numbers
	 */
	@Override
	public Num multiply(Num x, Num y) {
		return x.multiply(y, Config.getInstance().getMathContext());
	}

	/**
	 * <p>Divides x by y: x / y.</p>
	 *
	 * @param x the first number
	 * @param y the second number
	 * @return the quotient of the two numbers
	 */
	@Override
	public Num divide(Num x, Num y) {
		return x.divide(y, Config.getInstance().getMathContext());
	}

	/**
	 * <p>Gets a value where x is raised to the power of n: x ^ n.</p>
	 *
	 * @param x base value
	 * @param n power value
	 * @return raised value
	 */
	@Override
	public Num pow(Num x, Num n) {
		return x.pow(n, Config.getInstance().getMathContext());
	}

	/**
	 * <p>Computes e^x.</p>
	 *
	 * @param x the exponent
	 * @return e^x or NaN
	 */
	@Override
	public Num exp(Num x) {
		// A null exponent falls back to one, which gives e.
		return pow(new Num(BigMath.E), Objects.requireNonNullElse(x, Num.ONE));
	}

	/**
	 * <p>Computes the square root of x.</p>
	 *
	 * @param x the number to compute the square root of
	 * @return the square root of x or NaN
	 */
	@Override
	public Num sqrt(Num x) {
		// The square root is computed as x raised to 1/2 through pow. A negative x gives whatever
		// pow returns.
		return pow(x, divide(new Num(BigMath.ONE), new Num(BigMath.TWO)));
	}

	/**
	 * <p>Computes the 'n' root of x.</p>
	 *
	 * @param x the number
	 * @param n the root input
	 * @return the n root of x or NaN
	 */
	@Override
	public Num root(Num x, Num n) {
		// The n-th root is computed as x^(1/n). For example, root(8, 3) = 8^(0.333...), which is
		// about 2 at the configured precision. An n of zero fails inside divide.
		return pow(x, divide(new Num(BigMath.ONE), n));
	}

	/**
	 * <p>Computes the Sine of a value (in radians).</p>
	 *
	 * @param x the value in radians to compute the sine of
	 * @return the sine of the value
	 */
	@Override
	public Num sin(Num x) {
		return createNumber(BigMath.sin(x.toBigDecimal(), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Computes the Cosine of a value (in radians).</p>
	 *
	 * @param x the value in radians to compute the cosine of
	 * @return the cosine of the value
	 */
	@Override
	public Num cos(Num x) {
		return createNumber(BigMath.cos(x.toBigDecimal(), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Computes the Tangent of a value (in radians).</p>
	 *
	 * @param x the value in radians to compute the tangent of
	 * @return the tangent of the value
	 */
	@Override
	public Num tan(Num x) {
		return createNumber(BigMath.tan(x.toBigDecimal(), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Computes the Hyperbolic sine of a value: (e^x - e^-x) / 2.</p>
	 *
	 * @param x the value
	 * @return the hyperbolic sine of the value
	 */
	@Override
	public Num sinh(Num x) {
		BigDecimal e = BigMath.exp(x.toBigDecimal(), Config.getInstance().getMathContext());
		return createNumber(e.subtract(BigMath.ONE.divide(e, Config.getInstance().getMathContext())).divide(BigMath.TWO));
	}

	/**
	 * <p>Computes the Hyperbolic cosine of a value: (e^x + e^-x) / 2.</p>
	 *
	 * @param x the value
	 * @return the hyperbolic cosine of the value
	 */
	@Override
	public Num cosh(Num x) {
		BigDecimal e = BigMath.exp(x.toBigDecimal(), Config.getInstance().getMathContext());
		return createNumber(e.add(BigMath.ONE.divide(e, Config.getInstance().getMathContext())).divide(BigMath.TWO));
	}

	/**
	 * <p>Computes the Hyperbolic tangent of a value: (e^2x - 1) / (e^2x + 1).</p>
	 *
	 * @param x the value
	 * @return the hyperbolic tangent of the value
	 */
	@Override
	public Num tanh(Num x) {
		BigDecimal e = BigMath.exp(x.toBigDecimal().multiply(BigMath.TWO), Config.getInstance().getMathContext());
		return createNumber(e.subtract(BigMath.ONE).divide(e.add(BigMath.ONE), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Computes the Arcsine (inverse of sine) of a value (in radians).</p>
	 *
	 * @param x the value to compute the Arcsine of
	 * @return the Arcsine of the value in radians
	 */
	@Override
	public Num asin(Num x) {
		return createNumber(BigMath.arcsin(x.toBigDecimal(), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Computes the Arccosine (inverse of cosine) of a value (in radians).</p>
	 *
	 * @param x the value to compute the Arccosine of
	 * @return the Arccosine of the value in radians
	 */
	@Override
	public Num acos(Num x) {
		return createNumber(BigMath.arccos(x.toBigDecimal(), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Computes the Arctangent (inverse of tangent) of a value (in radians).</p>
	 *
	 * @param x the value to compute the Arctangent of
	 * @return the Arctangent of the value in radians
	 */
	@Override
	public Num atan(Num x) {
		return createNumber(BigMath.arctan(x.toBigDecimal(), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Computes the Arctangent (inverse of tangent) given x and y value.</p>
	 *
	 * @param x the x value
	 * @param y the y value
	 * @return the Arctangent of the x and y values
	 */
	@Override
	public Num atan2(Num x, Num y) {
		return createNumber(BigMath.arctan2(x.toBigDecimal(), y.toBigDecimal(), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Computes the Natural Logarithm (base e) of a value.</p>
	 * <p>More or less the inverse of <code>exp()</code>.</p>
	 *
	 * @param x the value to compute the natural log of
	 * @return the natural log of the value
	 */
	@Override
	public Num log(Num x) {
		return createNumber(BigMath.ln(x.toBigDecimal(), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Computes the Logarithm of a value with a given base: ln(x) / ln(base).</p>
	 *
	 * @param x the value
	 * @param base the base
	 * @return the logarithm of the value
	 */
	@Override
	public Num log(Num x, Num base) {
		// The logarithms carry 10 extra digits, so an exact result such as log10(1000) = 3 is exact.
		MathContext wmc = new MathContext(Config.getInstance().getMathContext().getPrecision() + 10);
		return createNumber(BigMath.ln(x.toBigDecimal(), wmc).divide(BigMath.ln(base.toBigDecimal(), wmc), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Returns <code>x</code> if <code>x < y</code>, otherwise <code>y</code>.</p>
	 *
	 * @param x the first value
	 * @param y the second value
	 * @return the smaller value between <code>x</code> and <code>y</code>
	 */
	@Override
	public Num min(Num x, Num y) {
		// When the values are equal, y is returned.
		if(x.toBigDecimal().compareTo(y.toBigDecimal()) < 0)
			return x;
		else
			return y;
	}

	/**
	 * <p>Returns <code>x</code> if <code>x > y</code>, otherwise <code>y</code>.</p>
	 *
	 * @param x the first value
	 * @param y the second value
	 * @return the larger value between <code>x</code> and <code>y</code>
	 */
	@Override
	public Num max(Num x, Num y) {
		if(x.toBigDecimal().compareTo(y.toBigDecimal()) > 0)
			return x;
		else
			return y;
	}

	/**
	 * <p>Absolute value of x, i.e. abs(x) if x < 0, then x = -x.</p>
	 *
	 * @param x the value to compute the absolute value of
	 * @return the absolute value of the value
	 */
	@Override
	public Num abs(Num x) {
		return x.abs(Config.getInstance().getMathContext());
	}

	/**
	 * <p>Negate of x, i.e. -x.</p>
	 *
	 * @param x the value to apply negate
	 * @return -x
	 */
	@Override
	public Num neg(Num x) {
		// Negation multiplies by -1; Num arithmetic is exact, so nothing is rounded.
		return multiply(x, createNumber("-1"));
	}

	/**
	 * <p>Ceiling of x, i.e. the smallest integer >= x.</p>
	 *
	 * @param x the value
	 * @return the ceiling of the value
	 */
	@Override
	public Num ceiling(Num x) {
		return new Num(x.toBigDecimal().setScale(0, RoundingMode.CEILING));
	}

	/**
	 * <p>Floor of x, i.e. the largest integer <= x.</p>
	 *
	 * @param x the value
	 * @return the floor of the value
	 */
	@Override
	public Num floor(Num x) {
		return new Num(x.toBigDecimal().setScale(0, RoundingMode.FLOOR));
	}

	/**
	 * <p>Integer/Whole part function of x, i.e. truncate decimals.</p>
	 * <p>0.65 -> 0</p>
	 * <p>4.93 -> 4</p>
	 *
	 * @param x the value to compute the Integer part
	 * @return the Integer part
	 */
	@Override
	public Num integer(Num x) {
		// toBigInteger truncates toward zero, so -4.93 gives -4, not -5.
		return new Num(new BigDecimal(x.toBigDecimal().toBigInteger()));
	}

	/**
	 * <p>Rounds x to the nearest integer, halves away from zero.</p>
	 *
	 * @param x the value
	 * @return the rounded value
	 */
	@Override
	public Num round(Num x) {
		return new Num(x.toBigDecimal().setScale(0, RoundingMode.HALF_UP));
	}

	/**
	 * <p>Signum function of x, i.e. return 1 for positive and -1 for negative.</p>
	 * <p>sign(-12.34) = -1</p>
	 * <p>sign(0) = 0</p>
	 *
	 * @param x the value to compute the Signum function value
	 * @return the Signum function value
	 */
	@Override
	public Num signum(Num x) {
		return new Num(new BigDecimal(x.toBigDecimal().signum()));
	}

	/**
	 * <p>Generate random value between 0 and 1.</p>
	 *
	 * @return the random value
	 */
	@Override
	public Num random() {
		// Math.random is in [0, 1): it can return 0 but never 1.
		return new Num(BigDecimal.valueOf(Math.random()));
	}

	/**
	 * <p>Gets the value of pi.</p>
	 *
	 * @return pi
	 */
	@Override
	public Num pi() {
		// Pi is passed through createNumber, which keeps it exact: all digits of BigMath.PI, not
		// rounded to the configured precision.
		return createNumber(BigMath.PI);
	}

	/**
	 * <p>Compares two numerical objects.</p>
	 *
	 * @param x the first value being compared
	 * @param y the second value being compared
	 * @return the compare result
	 */
	@Override
	public int compare(Num x, Num y) {
		return x.toBigDecimal().compareTo(y.toBigDecimal());
	}

	/**
	 * <p>Returns the result in string format to be displayed in the Result area.</p>
	 *
	 * @param result the numeric value result
	 * @return the string format of the result
	 */
	@Override
	public String toString(Number result) {
		return result.toString();
	}

	@Override
	public Num toRadix(Number x, int radix) {
		// The argument must already be a Num, or this cast throws. No radix conversion is applied.
		return (Num) x;
	}

	/**
	 * <p>Computes the factorial for integer part of the number, e.g. 4.6 will compute for 4.</p>
	 *
	 * @param x the base number input to be computed for factorial
	 * @return the factorial of the base number
	 */
	@Override
	public Num factorial(Num x) {
		// intValue truncates the value and discards high bits, so values beyond the int range are
		// wrapped before the factorial is taken.
		return new Num(BigMath.factorial(x.intValue(), Config.getInstance().getMathContext()));
	}

	/**
	 * <p>Converts <i>x</i> into a <i>BigDecimal</i>.</p>
	 *
	 * @param x the value to be converted
	 * @return the converted value
	 */
	@Override
	public BigDecimal toBigDecimal(Num x) {
		return x.toBigDecimal();
	}
}
