package soltevan.calculator.math;

import java.math.BigDecimal;

import org.apfloat.Apfloat;

// SKELETON: signatures only, to be written.
public class ApfloatMathLib implements MathLib<Apfloat> {
	@Override public Apfloat zero() { throw new UnsupportedOperationException(); }
	@Override public Apfloat one() { throw new UnsupportedOperationException(); }
	@Override public Apfloat ten() { throw new UnsupportedOperationException(); }
	@Override public Apfloat createNumber(double x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat createNumber(String numStr) { throw new UnsupportedOperationException(); }
	@Override public Apfloat createNumber(BigDecimal bigdecimal) { throw new UnsupportedOperationException(); }
	@Override public Apfloat add(Apfloat x, Apfloat y) { throw new UnsupportedOperationException(); }
	@Override public Apfloat subtract(Apfloat x, Apfloat y) { throw new UnsupportedOperationException(); }
	@Override public Apfloat multiply(Apfloat x, Apfloat y) { throw new UnsupportedOperationException(); }
	@Override public Apfloat divide(Apfloat x, Apfloat y) { throw new UnsupportedOperationException(); }
	@Override public Apfloat pow(Apfloat x, Apfloat n) { throw new UnsupportedOperationException(); }
	@Override public Apfloat exp(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat sqrt(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat root(Apfloat x, Apfloat n) { throw new UnsupportedOperationException(); }
	@Override public Apfloat sin(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat cos(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat tan(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat sinh(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat cosh(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat tanh(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat asin(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat acos(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat atan(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat atan2(Apfloat x, Apfloat y) { throw new UnsupportedOperationException(); }
	@Override public Apfloat log(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat log(Apfloat x, Apfloat base) { throw new UnsupportedOperationException(); }
	@Override public Apfloat min(Apfloat x, Apfloat y) { throw new UnsupportedOperationException(); }
	@Override public Apfloat max(Apfloat x, Apfloat y) { throw new UnsupportedOperationException(); }
	@Override public Apfloat abs(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat neg(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat ceiling(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat floor(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat integer(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat round(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat signum(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public Apfloat random() { throw new UnsupportedOperationException(); }
	@Override public Apfloat pi() { throw new UnsupportedOperationException(); }
	@Override public int compare(Apfloat x, Apfloat y) { throw new UnsupportedOperationException(); }
	@Override public String toString(Number result) { throw new UnsupportedOperationException(); }
	@Override public Apfloat toRadix(Number x, int radix) { throw new UnsupportedOperationException(); }
	@Override public Apfloat factorial(Apfloat x) { throw new UnsupportedOperationException(); }
	@Override public BigDecimal toBigDecimal(Apfloat x) { throw new UnsupportedOperationException(); }
}
