package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import soltevan.calculator.util.Config;

/**
 * <p>The number of the fraction mode: an exact rational, kept as a reduced numerator and a positive
 * denominator.</p>
 * <p>Addition, subtraction, multiplication, division and integer powers are exact; other powers are
 * computed with the given MathContext. <code>toString()</code> shows an integer as "5" and a fraction
 * as "-3/4".</p>
 */
public class Num extends Number {
	private static final long serialVersionUID = 1L;
	/**
	 * Built through the reducing constructor like every other value: 0 is 0/1 and 1 is 1/1.
	 */
	public static final Num ZERO = new Num(BigInteger.ZERO, BigInteger.ONE), ONE = new Num(BigInteger.ONE, BigInteger.ONE);

	/** An exact integer power whose numerator or denominator would pass this many bits is rounded instead. */
	private static final long MAX_EXACT_BITS = 100_000;

	private final BigInteger numerator, denominator;

	/**
	 * @param value converted exactly, e.g. 0.75 gives 3/4
	 */
	public Num(BigDecimal value) {
		// A positive scale becomes an unscaled value over a power of ten: 0.75 is 75/100, reduced
		// to 3/4. A zero or negative scale is an integer: 1.2E+3 gives 1200/1.
		this(value.scale() > 0 ? value.unscaledValue() : value.toBigIntegerExact(),
				value.scale() > 0 ? BigInteger.TEN.pow(value.scale()) : BigInteger.ONE);
	}

	/**
	 * After this, the denominator is always positive and shares no factor with the numerator. Zero
	 * reduces to 0/1 because gcd(0, d) = d. equals and hashCode rely on this form.
	 */
	private Num(BigInteger numerator, BigInteger denominator) {
		if (denominator.signum() == 0)
			throw new ArithmeticException("Division by zero");
		if (denominator.signum() < 0) {
			numerator = numerator.negate();
			denominator = denominator.negate();
		}
		BigInteger gcd = numerator.gcd(denominator);
		if (!gcd.equals(BigInteger.ONE)) {
			numerator = numerator.divide(gcd);
			denominator = denominator.divide(gcd);
		}
		this.numerator = numerator;
		this.denominator = denominator;
	}

	public Num add(Num y, MathContext mc) {
		// a/b + c/d = (ad + cb)/bd, reduced by the constructor.
		return new Num(numerator.multiply(y.denominator).add(y.numerator.multiply(denominator)), denominator.multiply(y.denominator));
	}

	public Num subtract(Num y, MathContext mc) {
		return new Num(numerator.multiply(y.denominator).subtract(y.numerator.multiply(denominator)), denominator.multiply(y.denominator));
	}

	public Num multiply(Num y, MathContext mc) {
		return new Num(numerator.multiply(y.numerator), denominator.multiply(y.denominator));
	}

	/**
	 * @throws ArithmeticException when y is 0
	 */
	public Num divide(Num y, MathContext mc) {
		// A zero y makes the new denominator 0, and the constructor throws. A negative y moves its
		// sign to the numerator.
		return new Num(numerator.multiply(y.denominator), denominator.multiply(y.numerator));
	}

	/**
	 * <p>this ^ n: exact for an integer n (unless the result is huge), otherwise e^(n ln this) rounded
	 * to mc.</p>
	 * <p>A negative base allows a fractional n only with an odd denominator: (-8)^(1/3) = -2.</p>
	 *
	 * @throws ArithmeticException for 0 to a negative power, or an even root of a negative number
	 */
	public Num pow(Num n, MathContext mc) {
		if (n.denominator.equals(BigInteger.ONE)) {
			// Throws ArithmeticException for an integer exponent outside the int range.
			int e = n.numerator.intValueExact();
			// The long cast keeps bits times |e| from overflowing int.
			if (Math.max(numerator.bitLength(), denominator.bitLength()) * Math.abs((long) e) > MAX_EXACT_BITS)
				return new Num(toBigDecimal(mc).pow(e, mc));
			Num power = new Num(numerator.pow(Math.abs(e)), denominator.pow(Math.abs(e)));
			// For a zero base with a negative e, ONE.divide gets a zero denominator and throws
			// "Division by zero".
			return e < 0 ? ONE.divide(power, mc) : power;
		}
		if (numerator.signum() == 0) {
			if (n.numerator.signum() < 0)
				throw new ArithmeticException("Division by zero");
			return ZERO;
		}
		// n is reduced, so an even denominator means a true even root. 2/6 arrives as 1/3 and is
		// allowed.
		if (numerator.signum() < 0 && !n.denominator.testBit(0))
			throw new ArithmeticException("Cannot take even root of a negative number.");
		// |x|^n = e^(n ln|x|); the digits before the point of n ln|x| are lost in e^, so they are added
		MathContext wmc = new MathContext(mc.getPrecision() + 10);
		BigDecimal base = abs(mc).toBigDecimal(wmc);
		BigDecimal t = BigMath.ln(base, wmc).multiply(n.toBigDecimal(wmc), wmc);
		// The digits before the point: t = 123.45 has precision 5 and scale 2, giving 3 extra
		// digits of working precision.
		int digits = t.precision() - t.scale();
		if (digits > 0) {
			wmc = new MathContext(wmc.getPrecision() + digits);
			t = BigMath.ln(base, wmc).multiply(n.toBigDecimal(wmc), wmc);
		}
		BigDecimal result = BigMath.exp(t, mc);
		// An odd root of a negative number: (-x)^(p/q) = (-1)^p x^(p/q)
		return new Num(numerator.signum() < 0 && n.numerator.testBit(0) ? result.negate() : result);
	}

	public Num abs(MathContext mc) {
		return numerator.signum() < 0 ? new Num(numerator.negate(), denominator) : this;
	}

	/**
	 * @return the value, rounded to the configured precision when it has no exact decimal form of that
	 *         many digits (1/3)
	 */
	public BigDecimal toBigDecimal() {
		return toBigDecimal(Config.getInstance().getMathContext());
	}

	/**
	 * An integer is returned without rounding, whatever mc is.
	 */
	private BigDecimal toBigDecimal(MathContext mc) {
		if (denominator.equals(BigInteger.ONE))
			return new BigDecimal(numerator);
		return new BigDecimal(numerator).divide(new BigDecimal(denominator), mc);
	}

	/** The integer part (truncated toward zero), keeping its low 32 bits like BigInteger.intValue(). */
	@Override
	public int intValue() {
		return numerator.divide(denominator).intValue();
	}

	@Override
	public long longValue() {
		// Truncated toward zero: -7/2 gives -3.
		return numerator.divide(denominator).longValue();
	}

	@Override
	public float floatValue() {
		return (float) doubleValue();
	}

	@Override
	public double doubleValue() {
		// Rounded to 16 significant digits before conversion, so a fraction like 1/3 needs no
		// exact decimal form.
		return toBigDecimal(MathContext.DECIMAL64).doubleValue();
	}

	/** Equal values are equal: 2/4 equals 1/2. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Num num && numerator.equals(num.numerator) && denominator.equals(num.denominator);
	}

	@Override
	public int hashCode() {
		// Consistent with equals only because both fields are kept reduced.
		return 31 * numerator.hashCode() + denominator.hashCode();
	}

	/** @return "5" for an integer, "-3/4" for a fraction */
	@Override
	public String toString() {
		return denominator.equals(BigInteger.ONE) ? numerator.toString() : numerator + "/" + denominator;
	}
}
