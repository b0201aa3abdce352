package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.Apint;

import soltevan.calculator.util.Config;

/**
 * <p>The high precision MathLib: apfloat numbers in base 10, computed with a few guard digits beyond
 * the configured precision; results are shown rounded to the configured precision, so that their
 * last digit is right (1/3+1/6 shows 0.5, not 0.4999...).</p>
 * <p>Integer results of apfloat (floor, sin(pi), ...) have infinite precision, with which exp, sin,
 * log or an inexact division would fail, so every result is given the working precision.</p>
 */
public class ApfloatMathLib implements MathLib<Apfloat> {
	/** Largest exponent or degree passed to apfloat as a long. */
	private static final Apint LONG_LIMIT = new Apint(Long.MAX_VALUE);

	/** Digits computed beyond the configured precision. */
	private static final int GUARD_DIGITS = 10;

	/**
	 * Read once when the instance is built; a changed precision takes effect only with a new
	 * MathLib.
	 */
	private final int precision = Config.getInstance().getPrecision();
	private final int workPrecision = precision + GUARD_DIGITS;
	/**
	 * The constants carry the working precision, so arithmetic that starts from them stays finite.
	 */
	private final Apfloat zero = new Apfloat(0, workPrecision);
	private final Apfloat one = new Apfloat(1, workPrecision);
	private final Apfloat ten = new Apfloat(10, workPrecision);

	@Override
	public Apfloat zero() {
		return zero;
	}

	@Override
	public Apfloat one() {
		return one;
	}

	@Override
	public Apfloat ten() {
		return ten;
	}

	@Override
	public Apfloat createNumber(double x) {
		return finite(new Apfloat(x, workPrecision));
	}

	/**
	 * <p>Reads the number in the configured input base, e.g. "FF" in base 16 is 255.</p>
	 *
	 * @param numStr the number's digits in the input base
	 * @return the number in base 10
	 */
	@Override
	public Apfloat createNumber(String numStr) {
		int radix = Config.getInstance().getInputBase();
		if (radix == 10) {
			return finite(new Apfloat(numStr, workPrecision));
		}
		// As many digits of the input base as the precision holds in base 10
		long digits = (long) Math.ceil(workPrecision * Math.log(10) / Math.log(radix));
		// The value is turned to base 10 so every later operation works in one radix.
		return finite(new Apfloat(numStr, digits, radix).toRadix(10));
	}

	@Override
	public Apfloat createNumber(BigDecimal bigDecimal) {
		return finite(new Apfloat(bigDecimal, workPrecision));
	}

	@Override
	public Apfloat add(Apfloat x, Apfloat y) {
		return finite(x.add(y));
	}

	@Override
	public Apfloat subtract(Apfloat x, Apfloat y) {
		return finite(x.subtract(y));
	}

	@Override
	public Apfloat multiply(Apfloat x, Apfloat y) {
		return finite(x.multiply(y));
	}

	@Override
	public Apfloat divide(Apfloat x, Apfloat y) {
		return finite(x.divide(y));
	}

	/**
	 * <p>x ^ n. An integer n is exact and allows a negative x: (-8)^3 = -512.</p>
	 */
	@Override
	public Apfloat pow(Apfloat x, Apfloat n) {
		// An n beyond the long range takes the general power even when it is an integer.
		if (isLong(n)) {
			return finite(ApfloatMath.pow(x, n.longValue()));
		}
		return finite(ApfloatMath.pow(x, n));
	}

	@Override
	public Apfloat exp(Apfloat x) {
		// A null argument asks for the constant e itself.
		if (x == null) {
			return finite(ApfloatMath.e(workPrecision));
		}
		return finite(ApfloatMath.exp(x));
	}

	@Override
	public Apfloat sqrt(Apfloat x) {
		return finite(ApfloatMath.sqrt(x));
	}

	/**
	 * <p>The n-th root of x; an odd integer n allows a negative x: root(-8, 3) = -2.</p>
	 *
	 * @throws NAResultException when n is 0
	 */
	@Override
	public Apfloat root(Apfloat x, Apfloat n) {
		// No number raised to 0 gives x, so the 0th root has no value.
		if (n.signum() == 0) {
			throw new NAResultException();
		}
		if (isLong(n)) {
			return finite(ApfloatMath.root(x, n.longValue()));
		}
		// "one" has the working precision, so 1/n is finite even for an exact n.
		return finite(ApfloatMath.pow(x, one.divide(n)));
	}

	@Override
	public Apfloat sin(Apfloat x) {
		return finite(ApfloatMath.sin(x));
	}

	@Override
	public Apfloat cos(Apfloat x) {
		return finite(ApfloatMath.cos(x));
	}

	@Override
	public Apfloat tan(Apfloat x) {
		return finite(ApfloatMath.tan(x));
	}

	@Override
	public Apfloat sinh(Apfloat x) {
		return finite(ApfloatMath.sinh(x));
	}

	@Override
	public Apfloat cosh(Apfloat x) {
		return finite(ApfloatMath.cosh(x));
	}

	@Override
	public Apfloat tanh(Apfloat x) {
		return finite(ApfloatMath.tanh(x));
	}

	@Override
	public Apfloat asin(Apfloat x) {
		return finite(ApfloatMath.asin(x));
	}

	@Override
	public Apfloat acos(Apfloat x) {
		return finite(ApfloatMath.acos(x));
	}

	@Override
	public Apfloat atan(Apfloat x) {
		return finite(ApfloatMath.atan(x));
	}

	@Override
	public Apfloat atan2(Apfloat x, Apfloat y) {
		// ApfloatMath.atan2 takes (y, x) like Math.atan2
		return finite(ApfloatMath.atan2(y, x));
	}

	@Override
	public Apfloat log(Apfloat x) {
		return finite(ApfloatMath.log(x));
	}

	/**
	 * <p>Logarithm of x in the given base. An exact power of the base gives an exact integer:
	 * log(1000, 10) = 3, where apfloat alone gives 2.999...</p>
	 */
	@Override
	public Apfloat log(Apfloat x, Apfloat base) {
		Apfloat log = ApfloatMath.log(x, base);
		// Example: log(1000, 10) comes out as 2.999..., rounds to 3, and 10^3 equals 1000, so it
		// returns exactly 3.
		Apint n = ApfloatMath.roundToInteger(log, RoundingMode.HALF_UP);
		// isLong is tested first so longValue cannot overflow.
		if (isLong(n) && ApfloatMath.pow(base, n.longValue()).compareTo(x) == 0) {
			return finite(n);
		}
		return finite(log);
	}

	@Override
	public Apfloat min(Apfloat x, Apfloat y) {
		// min, max, abs and neg return an input or its negation, so they keep its precision and
		// need no finite().
		return ApfloatMath.min(x, y);
	}

	@Override
	public Apfloat max(Apfloat x, Apfloat y) {
		return ApfloatMath.max(x, y);
	}

	@Override
	public Apfloat abs(Apfloat x) {
		return ApfloatMath.abs(x);
	}

	@Override
	public Apfloat neg(Apfloat x) {
		return x.negate();
	}

	@Override
	public Apfloat ceiling(Apfloat x) {
		return finite(x.ceil());
	}

	@Override
	public Apfloat floor(Apfloat x) {
		return finite(x.floor());
	}

	@Override
	public Apfloat integer(Apfloat x) {
		return finite(x.truncate());
	}

	/** Halves are rounded away from zero: round(-2.5) = -3. */
	@Override
	public Apfloat round(Apfloat x) {
		return finite(ApfloatMath.roundToInteger(x, RoundingMode.HALF_UP));
	}

	@Override
	public Apfloat signum(Apfloat x) {
		// The sign is an exact integer, so it is given the working precision here directly.
		return new Apfloat(x.signum(), workPrecision);
	}

	@Override
	public Apfloat random() {
		return finite(ApfloatMath.random(workPrecision));
	}

	@Override
	public Apfloat pi() {
		return finite(ApfloatMath.pi(workPrecision));
	}

	@Override
	public int compare(Apfloat x, Apfloat y) {
		return x.compareTo(y);
	}

	/**
	 * @param result a number from {@link #toRadix(Number, int)}
	 * @return its digits without an exponent, e.g. "101" for 5 in base 2
	 */
	@Override
	public String toString(Number result) {
		return ((Apfloat) result).toString(true);
	}

	@Override
	public Apfloat toRadix(Number x, int radix) {
		return ((Apfloat) x).toRadix(radix);
	}

	/**
	 * <p>Factorial of the integer part of x, rounded to the precision; cancelled when the thread is
	 * interrupted.</p>
	 */
	@Override
	public Apfloat factorial(Apfloat x) {
		// intValue truncates, e.g. 5.7 gives 5! = 120; a negative value fails in
		// BigMath.factorial.
		return finite(new Apfloat(BigMath.factorial(x.intValue(), new MathContext(workPrecision)), workPrecision));
	}

	@Override
	public BigDecimal toBigDecimal(Apfloat x) {
		return new BigDecimal(x.toString());
	}

	/** x with the working precision when apfloat gave it infinite precision. */
	private Apfloat finite(Apfloat x) {
		// Finite results keep their own precision; only infinite ones are capped.
		return x.precision() == Apfloat.INFINITE ? x.precision(workPrecision) : x;
	}

	/** Whether x is an integer that fits in a long. */
	private static boolean isLong(Apfloat x) {
		// The limit is strict and abs is taken, so both Long.MAX_VALUE and Long.MIN_VALUE are
		// excluded.
		return x.isInteger() && ApfloatMath.abs(x).compareTo(LONG_LIMIT) < 0;
	}
}
