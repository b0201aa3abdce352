package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;

// SKELETON: signatures only, to be written.
public final class BigMath {
	public static final BigDecimal PI = null, E = null, ONE = BigDecimal.ONE, TWO = BigDecimal.TWO;

	public static BigDecimal sin(BigDecimal x, MathContext mc) { throw new UnsupportedOperationException(); }
	public static BigDecimal cos(BigDecimal x, MathContext mc) { throw new UnsupportedOperationException(); }
	public static BigDecimal tan(BigDecimal x, MathContext mc) { throw new UnsupportedOperationException(); }
	public static BigDecimal arcsin(BigDecimal x, MathContext mc) { throw new UnsupportedOperationException(); }
	public static BigDecimal arccos(BigDecimal x, MathContext mc) { throw new UnsupportedOperationException(); }
	public static BigDecimal arctan(BigDecimal x, MathContext mc) { throw new UnsupportedOperationException(); }
	public static BigDecimal arctan2(BigDecimal x, BigDecimal y, MathContext mc) { throw new UnsupportedOperationException(); }
	public static BigDecimal ln(BigDecimal x, MathContext mc) { throw new UnsupportedOperationException(); }
	public static BigDecimal factorial(int n, MathContext mc) { throw new UnsupportedOperationException(); }
	public static void checkThread() { throw new UnsupportedOperationException(); }
}
