package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * <p>Math functions on BigDecimal values, computed to the precision of the given MathContext.</p>
 * <p>Each function works with a few guard digits and rounds its result to the context, so a result
 * that is exact at that precision (e.g. the cube root of 8) comes out exact.</p>
 */
public final class BigMath {
	/** Pi to 110 digits. Wider contexts compute pi internally. */
	public static final BigDecimal PI = new BigDecimal("3.1415926535897932384626433832795028841971693993751058209749445923078164062862089986280348253421170679821480865");
	/** e to 110 digits. */
	public static final BigDecimal E = new BigDecimal("2.7182818284590452353602874713526624977572470936999595749669676277240766303535475945713821785251664274274663919");
	public static final BigDecimal ONE = BigDecimal.ONE, TWO = BigDecimal.TWO;

	private static final BigDecimal TENTH = new BigDecimal("0.1");
	/** Extra digits used inside a computation. */
	private static final int GUARD = 10;

	private BigMath() {
	}

	/**
	 * <p>Sine of x (in radians).</p>
	 * <p>A result below the uncertainty of x at this precision is 0, so sin(pi) = 0.</p>
	 */
	public static BigDecimal sin(BigDecimal x, MathContext mc) {
		// Reducing by 2 pi loses as many digits as x has before the point; for x = 1000, four more
		// digits are carried.
		MathContext wmc = work(mc, integerDigits(x));
		BigDecimal r = reduce(x, wmc);
		BigDecimal sin = trigSeries(r, 2, r.multiply(r, wmc).negate(), wmc);
		// Example: pi at 20 digits is off by about 1e-19, so sin of it comes out near 1e-20, below
		// the uncertainty, and gives 0.
		return belowUncertainty(sin, x, mc) ? BigDecimal.ZERO : sin.round(mc);
	}

	/** Cosine of x (in radians); a result below the uncertainty of x is 0, so cos(pi/2) = 0. */
	public static BigDecimal cos(BigDecimal x, MathContext mc) {
		MathContext wmc = work(mc, integerDigits(x));
		BigDecimal r = reduce(x, wmc);
		BigDecimal cos = trigSeries(ONE, 1, r.multiply(r, wmc).negate(), wmc);
		return belowUncertainty(cos, x, mc) ? BigDecimal.ZERO : cos.round(mc);
	}

	/** Tangent of x (in radians); an odd multiple of pi/2 throws ArithmeticException. */
	public static BigDecimal tan(BigDecimal x, MathContext mc) {
		MathContext wmc = work(mc, integerDigits(x));
		BigDecimal r = reduce(x, wmc), f = r.multiply(r, wmc).negate();
		BigDecimal sin = trigSeries(r, 2, f, wmc), cos = trigSeries(ONE, 1, f, wmc);
		// A cosine that cannot be told from 0 would give a meaningless huge tangent, so this
		// throws.
		if (belowUncertainty(cos, x, mc))
			throw new ArithmeticException("Tangent of an odd multiple of pi/2");
		return belowUncertainty(sin, x, mc) ? BigDecimal.ZERO : sin.divide(cos, mc);
	}

	/** Arcsine of x in radians; |x| > 1 throws ArithmeticException. */
	public static BigDecimal arcsin(BigDecimal x, MathContext mc) {
		int cmp = x.abs().compareTo(ONE);
		if (cmp > 0)
			throw new ArithmeticException("Arcsine of a value outside [-1, 1]");
		MathContext wmc = work(mc, 0);
		if (cmp == 0)
			return pi(wmc).divide(TWO).multiply(BigDecimal.valueOf(x.signum())).round(mc);
		// asin(x) = atan(x / sqrt(1 - x^2)); 1 - x^2 is exact
		return arctan(x.divide(ONE.subtract(x.multiply(x)).sqrt(wmc), wmc), mc);
	}

	/** Arccosine of x in radians; |x| > 1 throws ArithmeticException. */
	public static BigDecimal arccos(BigDecimal x, MathContext mc) {
		if (x.abs().compareTo(ONE) > 0)
			throw new ArithmeticException("Arccosine of a value outside [-1, 1]");
		MathContext wmc = work(mc, 0);
		// At x = -1 the formula below would divide by 1 + x = 0.
		if (x.compareTo(ONE.negate()) == 0)
			return pi(mc);
		// acos(x) = 2 atan(sqrt((1 - x) / (1 + x))), accurate near 1 as well
		BigDecimal t = ONE.subtract(x).divide(ONE.add(x), wmc).sqrt(wmc);
		return arctan(t, wmc).multiply(TWO).round(mc);
	}

	/** Arctangent of x in radians. */
	public static BigDecimal arctan(BigDecimal x, MathContext mc) {
		if (x.signum() == 0)
			return BigDecimal.ZERO;
		MathContext wmc = work(mc, 0);
		if (x.abs().compareTo(ONE) > 0) {
			// atan(x) = +-pi/2 - atan(1/x)
			BigDecimal halfPi = pi(wmc).divide(TWO);
			if (x.signum() < 0)
				halfPi = halfPi.negate();
			return halfPi.subtract(arctan(ONE.divide(x, wmc), wmc), mc);
		}
		// atan(x) = 2 atan(x / (1 + sqrt(1 + x^2))) brings x below 0.1
		int k = 0;
		// Example: x = 1 becomes 0.414, 0.199, then 0.0985, so k = 3 and the series result is
		// multiplied by 8.
		while (x.abs().compareTo(TENTH) > 0) {
			x = x.divide(ONE.add(ONE.add(x.multiply(x, wmc)).sqrt(wmc)), wmc);
			k++;
		}
		// TWO.pow(k) is exact, so only the final round loses digits.
		return arctanSeries(x, wmc).multiply(TWO.pow(k)).round(mc);
	}

	/**
	 * <p>The angle of the point (x, y) in radians, in (-pi, pi], like Math.atan2(y, x).</p>
	 * <p>The angle of (0, 0) is 0.</p>
	 */
	public static BigDecimal arctan2(BigDecimal x, BigDecimal y, MathContext mc) {
		MathContext wmc = work(mc, 0);
		// With x = 0 the angle is pi/2 times the sign of y, which is 0 at the origin.
		if (x.signum() == 0)
			return pi(wmc).divide(TWO).multiply(BigDecimal.valueOf(y.signum())).round(mc);
		BigDecimal angle = arctan(y.divide(x, wmc), wmc);
		if (x.signum() > 0)
			return angle.round(mc);
		// For x < 0 the angle moves by pi; y = 0 gives +pi, keeping the range (-pi, pi].
		return (y.signum() < 0 ? angle.subtract(pi(wmc)) : angle.add(pi(wmc))).round(mc);
	}

	/** Natural logarithm of x; x <= 0 throws ArithmeticException. */
	public static BigDecimal ln(BigDecimal x, MathContext mc) {
		if (x.signum() <= 0)
			throw new ArithmeticException("Logarithm of a number <= 0");
		if (x.compareTo(ONE) == 0)
			return BigDecimal.ZERO;
		MathContext wmc = work(mc, 0);
		// ln(x) = 2^k ln(x^(1/2^k)): square roots bring x near 1
		int k = 0;
		// Example: x = 100 takes six square roots (10, 3.16, 1.78, 1.33, 1.15, 1.075), so k = 6.
		while (x.subtract(ONE).abs().compareTo(TENTH) > 0) {
			checkThread();
			x = x.sqrt(wmc);
			k++;
		}
		// ln(x) = 2 atanh(z) with z = (x - 1) / (x + 1)
		BigDecimal z = x.subtract(ONE).divide(x.add(ONE), wmc);
		BigDecimal z2 = z.multiply(z, wmc), power = z, sum = z;
		for (int n = 3; ; n += 2) {
			checkThread();
			power = power.multiply(z2, wmc);
			BigDecimal term = power.divide(BigDecimal.valueOf(n), wmc);
			if (negligible(term, sum, wmc))
				break;
			sum = sum.add(term, wmc);
		}
		// k + 1 because each of the k roots halved the log and atanh gives half of it; for x = 100
		// that multiplies by 2^7.
		return sum.multiply(TWO.pow(k + 1)).round(mc);
	}

	/** e^x; a result beyond the range of BigDecimal throws ArithmeticException. */
	public static BigDecimal exp(BigDecimal x, MathContext mc) {
		if (x.signum() == 0)
			return ONE;
		if (x.signum() < 0)
			return ONE.divide(exp(x.negate(), work(mc, 0)), mc);
		// e^x = (e^(x/2^k))^(2^k); each squaring doubles the relative error, so it costs digits
		int k = 0;
		while (x.compareTo(TENTH) > 0) {
			// Dividing by two always terminates, so this exact divide cannot throw.
			x = x.divide(TWO);
			k++;
		}
		// k squarings multiply the error by 2^k, about 10^(0.3k), hence k * 3 / 10 + 1 more
		// digits; x = 10 gives k = 7 and 3 more digits.
		MathContext wmc = work(mc, k * 3 / 10 + 1);
		BigDecimal result = ONE, term = ONE;
		for (int n = 1; ; n++) {
			checkThread();
			term = term.multiply(x, wmc).divide(BigDecimal.valueOf(n), wmc);
			if (negligible(term, result, wmc))
				break;
			result = result.add(term, wmc);
		}
		for (int i = 0; i < k; i++) {
			checkThread();
			result = result.multiply(result, wmc);
		}
		return result.round(mc);
	}

	/**
	 * <p>n! rounded to the context.</p>
	 *
	 * @throws ArithmeticException for a negative n, or when the result is beyond the range of BigDecimal
	 * @throws CancelException when the thread is interrupted
	 */
	public static BigDecimal factorial(int n, MathContext mc) {
		if (n < 0)
			throw new ArithmeticException("Factorial of a negative number");
		MathContext wmc = work(mc, Integer.toString(n).length());
		BigDecimal result = ONE;
		// A long counter cannot overflow when n is Integer.MAX_VALUE, where an int loop would
		// never end.
		for (long i = 2; i <= n; i++) {
			checkThread();
			result = result.multiply(BigDecimal.valueOf(i), wmc);
		}
		return result.round(mc);
	}

	/**
	 * @throws CancelException when the current thread has been interrupted, i.e. the computation was
	 *             cancelled (a compute thread stays cancelled when apfloat has cleared its interrupt)
	 */
	public static void checkThread() {
		if (Thread.currentThread().isInterrupted() || Thread.currentThread() instanceof ComputeThread thread && thread.cancelled)
			throw new CancelException();
	}

	private static MathContext work(MathContext mc, int extraDigits) {
		// HALF_EVEN inside the work, and a negative extra count adds nothing.
		return new MathContext(mc.getPrecision() + GUARD + Math.max(0, extraDigits), RoundingMode.HALF_EVEN);
	}

	/** Number of digits before the decimal point (0 for |x| < 1). */
	private static int integerDigits(BigDecimal x) {
		// Example: 123.45 has precision 5 and scale 2, giving 3; 0.05 gives -1, which becomes 0.
		return Math.max(0, x.precision() - x.scale());
	}

	private static boolean negligible(BigDecimal term, BigDecimal sum, MathContext mc) {
		// The series stops at an exact zero term or once a term drops below the sum's last working
		// digit.
		return term.signum() == 0 || term.abs().compareTo(sum.abs().movePointLeft(mc.getPrecision())) < 0;
	}

	/** first + first*f/(n(n+1)) + ... with n = start, start + 2, ...: the sin and cos series for f = -x^2. */
	private static BigDecimal trigSeries(BigDecimal first, int start, BigDecimal f, MathContext mc) {
		BigDecimal sum = first, term = first;
		for (long n = start; ; n += 2) {
			checkThread();
			// Example: sin starts from r with n = 2, so the next term is -r^3/6; cos starts from 1
			// with n = 1, giving -r^2/2.
			term = term.multiply(f, mc).divide(BigDecimal.valueOf(n * (n + 1)), mc);
			if (negligible(term, sum, mc))
				return sum;
			sum = sum.add(term, mc);
		}
	}

	private static BigDecimal arctanSeries(BigDecimal x, MathContext mc) {
		BigDecimal x2 = x.multiply(x, mc).negate(), power = x, sum = x;
		for (int n = 3; ; n += 2) {
			checkThread();
			power = power.multiply(x2, mc);
			BigDecimal term = power.divide(BigDecimal.valueOf(n), mc);
			if (negligible(term, sum, mc))
				return sum;
			sum = sum.add(term, mc);
		}
	}

	/** x minus the nearest multiple of 2 pi, i.e. in [-pi, pi]. */
	private static BigDecimal reduce(BigDecimal x, MathContext mc) {
		BigDecimal twoPi = pi(mc).multiply(TWO);
		// Rounds the quotient to the nearest integer, so the remainder lies within pi either way.
		BigDecimal n = x.divide(twoPi, mc).setScale(0, RoundingMode.HALF_EVEN);
		return x.subtract(twoPi.multiply(n), mc);
	}

	/**
	 * x is known to one unit in its last digit at this precision, so a sin or cos result below
	 * |x| * 10^(1 - precision) cannot be told from 0.
	 */
	private static boolean belowUncertainty(BigDecimal result, BigDecimal x, MathContext mc) {
		// Example: x = 3.14159 at precision 6 gives the bound 3.14159e-5.
		return result.abs().compareTo(x.abs().movePointLeft(mc.getPrecision() - 1)) < 0;
	}

	private static BigDecimal pi(MathContext mc) {
		// Below the digits of PI the constant is only rounded; wider contexts compute pi.
		if (mc.getPrecision() < PI.precision())
			return PI.round(mc);
		// Machin: pi = 16 atan(1/5) - 4 atan(1/239)
		MathContext wmc = work(mc, 0);
		BigDecimal a = arctanSeries(ONE.divide(BigDecimal.valueOf(5), wmc), wmc);
		BigDecimal b = arctanSeries(ONE.divide(BigDecimal.valueOf(239), wmc), wmc);
		return a.multiply(BigDecimal.valueOf(16)).subtract(b.multiply(BigDecimal.valueOf(4)), mc);
	}
}
