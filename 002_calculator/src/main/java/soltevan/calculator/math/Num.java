package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;

// SKELETON: signatures only, to be written.
public class Num extends Number {
	private static final long serialVersionUID = 1L;
	public static final Num ZERO = null, ONE = null;

	public Num(BigDecimal value) { throw new UnsupportedOperationException(); }
	public Num add(Num y, MathContext mc) { throw new UnsupportedOperationException(); }
	public Num subtract(Num y, MathContext mc) { throw new UnsupportedOperationException(); }
	public Num multiply(Num y, MathContext mc) { throw new UnsupportedOperationException(); }
	public Num divide(Num y, MathContext mc) { throw new UnsupportedOperationException(); }
	public Num pow(Num n, MathContext mc) { throw new UnsupportedOperationException(); }
	public Num abs(MathContext mc) { throw new UnsupportedOperationException(); }
	public BigDecimal toBigDecimal() { throw new UnsupportedOperationException(); }
	@Override public int intValue() { throw new UnsupportedOperationException(); }
	@Override public long longValue() { throw new UnsupportedOperationException(); }
	@Override public float floatValue() { throw new UnsupportedOperationException(); }
	@Override public double doubleValue() { throw new UnsupportedOperationException(); }
}
