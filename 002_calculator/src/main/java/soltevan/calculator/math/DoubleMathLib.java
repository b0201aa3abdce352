/*
 * Implements MathLib on doubles, mostly by delegating to java.lang.Math. Trigonometric and
 * hyperbolic results pass through roundToZero so tiny floating remainders show as 0. Negative
 * bases with fractional exponents and even roots of negatives raise ArithmeticException. Factorial
 * goes through BigMath with the configured MathContext.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

import soltevan.calculator.util.Config;

public class DoubleMathLib implements MathLib<Double> {

    @Override
	public Double zero() {
		return 0D;
	}

	@Override
	public Double one() {
		return 1D;
	}

	@Override
	public Double ten() {
		return 10D;
	}

	@Override
	public Double createNumber(double x) {
		return x;
	}

    @Override
	public Double createNumber(String numStr) {
		return Double.parseDouble(numStr);
	}

	@Override
	public Double createNumber(BigDecimal bigdecimal) {
		return bigdecimal.doubleValue();
	}

    @Override
    public Double add(Double x, Double y) {
        return x+y;
    }

    @Override
    public Double subtract(Double x, Double y) {
        return x-y;
    }

    @Override
    public Double multiply(Double x, Double y) {
        return x*y;
    }

    @Override
    public Double divide(Double x, Double y) {
        return x/y;
    }

    @Override
    public Double pow(Double x, Double n) {
        // n % 1 is nonzero for any fractional exponent, so pow(-8, 0.5) throws while pow(-8, 2)
        // gives 64.
        if (x < 0 && n % 1 != 0) {
            throw new ArithmeticException("Cannot take even root of a negative number.");
        }
        return Math.pow(x, n);
    }

    @Override
    public Double exp(Double x) {
        // A null argument yields e itself, the same as exp(1).
        if (x == null) {
            return Math.E;
        }
        return Math.exp(x);
    }

    @Override
    public Double sqrt(Double x) {
        if (x < 0) {
            throw new ArithmeticException("Cannot take even root of a negative number.");
        }
        return Math.sqrt(x);
    }

    @Override
    public Double root(Double x, Double n) {
		// An index of 0 would make the exponent 1/n infinite, so it is reported as not applicable.
		if (n == 0D) {
			throw new NAResultException();
		}
        // Math.pow gives NaN for a negative base with a fractional exponent, so odd roots are
        // taken of -x and negated: root(-8, 3) = -pow(8, 1/3) = -2. The n % 2 test rejects even
        // and non-integer indices such as 2 or 2.5.
        if (x < 0) {
            if (Math.abs(n % 2) != 1) {
                throw new ArithmeticException("Cannot take even root of a negative number.");
            }
            return -Math.pow(-x, 1.0 / n);
        } else {
            return Math.pow(x, 1.0 / n);
        }
    }

    @Override
    public Double sin(Double x) {
        return roundToZero(Math.sin(x));
    }

    @Override
    public Double cos(Double x) {
        return roundToZero(Math.cos(x));
    }

    @Override
    public Double tan(Double x) {
        return roundToZero(Math.tan(x));
    }

    @Override
    public Double sinh(Double x) {
        return roundToZero(Math.sinh(x));
    }

    @Override
    public Double cosh(Double x) {
        return roundToZero(Math.cosh(x));
    }

    @Override
    public Double tanh(Double x) {
        return roundToZero(Math.tanh(x));
    }

    @Override
    public Double asin(Double x) {
        return roundToZero(Math.asin(x));
    }

    @Override
    public Double acos(Double x) {
        return roundToZero(Math.acos(x));
    }

    @Override
    public Double atan(Double x) {
        return roundToZero(Math.atan(x));
    }

    /**
     * Arguments are taken x first and passed to Math.atan2 as (y, x), so atan2(1, 1) gives pi/4.
     */
    @Override
    public Double atan2(Double x, Double y) {
        return roundToZero(Math.atan2(y, x));
    }

    @Override
    public Double log(Double x) {
        return Math.log(x);
    }

    @Override
    public Double log(Double x, Double base) {
        // Base 10 uses log10 because the quotient form is inexact there: Math.log(1000) /
        // Math.log(10) gives 2.9999999999999996, while log10(1000) gives 3.
        if (Double.valueOf(10D).equals(base)) {
            return Math.log10(x);
        } else {
            return Math.log(x) / Math.log(base);
        }
    }

    @Override
    public Double min(Double x, Double y) {
        return Math.min(x, y);
    }

    @Override
    public Double max(Double x, Double y) {
        return Math.max(x, y);
    }

    @Override
    public Double abs(Double x) {
        return Math.abs(x);
    }

    @Override
    public Double neg(Double x) {
        return -x;
    }

    @Override
    public Double ceiling(Double x) {
        return Math.ceil(x);
    }

    @Override
    public Double floor(Double x) {
        return Math.floor(x);
    }

    @Override
    public Double integer(Double x) {
        // Truncates toward zero, e.g. -4.7 gives -4.
        return x < 0 ? Math.ceil(x) : Math.floor(x);
    }

    @Override
    public Double round(Double x) {
        // Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
        return (double) Math.round(x);
    }

    @Override
    public Double signum(Double x) {
        return Math.signum(x);
    }

    @Override
    public Double random() {
        return Math.random();
    }

    @Override
    public Double pi() {
        return Math.PI;
    }

    @Override
    public int compare(Double x, Double y) {
        // Double.compareTo orders -0.0 below 0.0 and NaN above every value, so compare(-0.0, 0.0)
        // is not 0.
        return x.compareTo(y);
    }

    @Override
    public String toString(Number result) {
        return result.toString();
    }

    @Override
    public Double toRadix(Number x, int radix) {
        return x.doubleValue();
    }

    @Override
    public Double factorial(Double x) {
        // x is truncated to int first, so 4.7! is computed as 4! = 24.
        return BigMath.factorial(x.intValue(), Config.getInstance().getMathContext()).doubleValue();
    }

    @Override
    public BigDecimal toBigDecimal(Double x) {
        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055511151231257827021181583404541015625.
        return new BigDecimal(x);
    }

    private double roundToZero(double x) {
        // Math.sin(Math.PI) is about 1.2e-16, below this 1e-15 threshold, so sin(pi) returns 0.
        if (Math.abs(x) < 0.000000000000001) {
            return 0;
        }
        return x;
    }
}
