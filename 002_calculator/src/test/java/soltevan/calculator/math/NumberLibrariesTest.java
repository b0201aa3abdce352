/*
 * Tests of the number back ends behind Evaluator: the apfloat library in fraction and
 * high-precision modes, input and output bases, the double library, and Config.resetToDefault.
 * Config is a shared singleton, so a full set of defaults is written before each test. show passes
 * each result through Util.roundCalResult to give the text the user sees.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Util;

class NumberLibrariesTest {

	@BeforeAll
	static void initConfig() {
		Config.init();
		LicenseSMC.init();
		Util.updateDecimalFormatter();
	}

	@BeforeEach
	void defaults() {
		Config config = Config.getInstance();
		config.setAdvancedKeypad(true);
		config.setFraction(false);
		config.setMathLibrary(Config.MATH_LIBRARY_APFLOAT);
		config.setPrecision(40);
		config.setInputBase(10);
		config.setOutputBase(10);
		config.setAngleUnit(Evaluator.ANGLE_DEGREE);
	}

	private static Number eval(String text) {
		return Evaluator.getInstance().evaluate(new MathExpression(text), true);
	}

	private static BigDecimal big(String text) {
		return Evaluator.getInstance().evaluateToBigDecimal(new MathExpression(text), true);
	}

	/** The result text that the user sees. */
	private static String show(String text) {
		return Util.roundCalResult(eval(text));
	}

	@Test
	void fractionMode() {
		Config.getInstance().setFraction(true);
		assertEquals("1/2", show("1/3+1/6"));
		// 0.25 - 1 is kept exact as -3/4, and sin(30) is the exact 1/2 in this mode.
		assertEquals("-3/4", show("0.25-1"));
		assertEquals("1/2", show("sin(30)"));
		assertEquals("-2", show("(-8)^(1/3)"));
		assertEquals("2432902008176640000", show("20!"));
		// the former stubs: log base, floor (library mod), ceil, round, sinh, cosh, tanh
		assertEquals("3", show("log(1000)"));
		assertEquals("1", show("mod(7,3)"));
		assertEquals("3", show("ceil(7/3)+round(-1/3)"));
		assertEquals("1", show("cosh(0)+sinh(0)+tanh(0)"));
		assertEquals(Math.sinh(1), eval("sinh(1)").doubleValue(), 1e-15);
		// 1/2 - 0.5 is exactly zero, so the division throws instead of giving infinity.
		assertThrows(ArithmeticException.class, () -> eval("1/(1/2-0.5)"));
		assertThrows(ArithmeticException.class, () -> eval("sqrt(-1)"));
	}

	@Test
	void highPrecision() {
		Config.getInstance().setPrecision(50);
		// The new precision takes effect only after updateMathLibrary.
		Config.getInstance().updateMathLibrary();
		assertEquals("1.4142135623730950488016887242096980785696718753769", show("sqrt(2)"));
		assertEquals("0.5", show("1/3+1/6"));
		assertEquals(0, big("log(1000)-3").signum());
		assertEquals(-512, eval("(-8)^3").intValue());
		assertEquals(-2, eval("root(3,-8)").intValue());
		// sin(30) must be within 1e-45 of 0.5 at 50 digits; compareTo returns -1 when it is below
		// that bound.
		assertEquals(-1, big("abs(sin(30)-0.5)").compareTo(new BigDecimal("1e-45")));
		assertEquals(Math.exp(2), eval("exp(floor(2.5))").doubleValue(), 1e-14); // not infinite precision
		assertEquals(1, eval("4!/24").intValue());
		assertThrows(ArithmeticException.class, () -> eval("sqrt(-1)"));
		assertThrows(NAResultException.class, () -> eval("root(0,8)"));
	}

	@Test
	void inputAndOutputBase() {
		Config.getInstance().setOutputBase(2);
		Config.getInstance().updateMathLibrary();
		assertEquals("101", show("2+3"));
		Config.getInstance().setOutputBase(10);
		Config.getInstance().setInputBase(2);
		// 10000 in base 2 is 16, and √16 prints as 4 in base 10.
		assertEquals("4", show("√10000")); // the evaluator's own 2 is not read in base 2
		Config.getInstance().setInputBase(16);
		Config.getInstance().setOutputBase(16);
		// FF + 1 = 256, which is written 100 in base 16.
		assertEquals("100", show("0FF+1"));
	}

	@Test
	void doubleLibrary() {
		Config.getInstance().setMathLibrary(Config.MATH_LIBRARY_DOUBLE);
		Config.getInstance().updateMathLibrary();
		assertEquals(0.5, eval("sin(30)").doubleValue(), 1e-15);
		assertEquals(1e12, eval("int(1e12)").doubleValue());
		// root(-3,-8) is (-8)^(-1/3) = 1/(-2) = -0.5.
		assertEquals(-0.5, eval("root(-3,-8)").doubleValue(), 1e-15);
		assertThrows(NAResultException.class, () -> eval("root(0,8)"));
		// f fails everywhere (z is undefined): the search for a start point ends
		MathExpression equation = new MathExpression("y+z");
		// The timeout turns an endless search into a failure instead of a hung test run.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(NAResultException.class, () -> EquationSolver.getInstance().solve(equation, "y", null)));
	}

	@Test
	void resetForgetsPrecisionAndAngleUnit() {
		// The JavaFX toolkit can be started only once per JVM, and a second startup throws, so no
		// other test in the same run may start it.
		Platform.startup(() -> { }); // for the menu refresh it posts (it fails there: no MainPanel)
		Config config = Config.getInstance();
		config.setPrecision(20);
		config.setAngleUnit(Evaluator.ANGLE_RADIAN);
		// Reading the context at precision 20 before the reset means the later 40 shows the reset
		// does not keep the earlier context.
		config.getMathContext();
		config.resetToDefault();
		assertEquals(40, config.getMathContext().getPrecision());
		assertEquals(Evaluator.ANGLE_DEGREE, config.getAngleUnit());
	}
}
