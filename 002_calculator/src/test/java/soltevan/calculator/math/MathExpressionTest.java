/*
 * Unit tests of MathExpression parsing and the shared Evaluator singleton, with no GUI, using the
 * double math library in degrees. define registers function rows in the evaluator's function
 * table, or evaluates variable rows, so names defined in one test may stay in the singleton. Tests
 * that change the static parse settings (decimal char, parameter separator, init flags) restore
 * them in finally blocks, so a failed assertion does not affect later tests.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Util;

class MathExpressionTest {

	@BeforeAll
	static void initConfig() {
		Config.init();
		LicenseSMC.init();
		Util.updateDecimalFormatter();
		Config.getInstance().setMathLibrary(Config.MATH_LIBRARY_DOUBLE);
	}

	@BeforeEach
	void newEvaluator() {
		// Runs before each test so that a test changing the angle unit or the library does not
		// affect the next one.
		Config.getInstance().setAngleUnit(Evaluator.ANGLE_DEGREE);
		Config.getInstance().updateMathLibrary();
	}

	private static double eval(String text) {
		return Evaluator.getInstance().evaluate(new MathExpression(text), true).doubleValue();
	}

	/** Registers a function row as FunctionManager does, or evaluates a variable row. */
	private static void define(String text) {
		MathExpression expr = new MathExpression(text);
		if (expr.isFunction())
			Evaluator.getInstance().getFuncTable().computeIfAbsent(expr.getName(), k -> new FuncInfo(expr.getParamList().size()))
					.getFunctions().add(expr);
		else
			Evaluator.getInstance().evaluate(expr, false);
	}

	@Test
	void operatorsAndPrecedence() {
		assertEquals(19, eval("1+2*3^2"));
		// Power is right-associative: 2^(3^2) = 2^9 = 512. In -2^2, negation applies after the
		// power, giving -4.
		assertEquals(512, eval("2^3^2"));
		assertEquals(8, eval("2**3"));
		assertEquals(1e-7, eval("10^-7"), 1e-20);
		assertEquals(-4, eval("-2^2"));
		assertEquals(-14, eval("2*-(3+4)"));
		assertEquals(4, eval("--4"));
		assertEquals(0.5, eval("50%"));
		assertEquals(0.06, eval("3!%"), 1e-15);
		// The factorial is applied twice: (1+2)! = 6, and 6! = 720. Likewise 3!% is 6% = 0.06.
		assertEquals(720, eval("(1+2)!!"));
		assertEquals(4, eval("√16"));
		assertEquals(9.1, eval("9.1E-31*1e31"), 1e-12);
		assertEquals(1, eval("3>=3 and 2<>3 and 1!=2 and 2>1 and 1<=1 and 1<2 and 2==2"));
		// A single = inside parentheses compares like ==, and each false comparison is 0.
		assertEquals(0, eval("3>3 or 2<2 or (1=0) or 1==0"));
	}

	@Test
	void decimalCharAndParameterComma() {
		MathExpression.DECIMAL_CHAR = ',';
		MathExpression.PARAMETER_COMMA_CHAR = ';';
		try {
			assertEquals(1.5, eval("min(1,5; 2)"));
			// With ',' as the decimal char and ';' as the separator, mod(7;2,5) is 7 mod 2.5 = 2.
			assertEquals(2, eval("mod(7;2,5)"), 1e-12); // library text keeps '.' and ','
		} finally {
			// The chars are static, so setup's formatter update runs again even if an assertion
			// fails.
			Util.updateDecimalFormatter();
		}
	}

	@Test
	void builtInsAndConstants() {
		assertEquals(1, eval("sin(90)"));
		assertEquals(45, eval("atan2(1,1)"), 1e-12);
		assertEquals(Math.sinh(1), eval("sinh(1)"), 1e-15); // not converted as an angle
		assertEquals(2, eval("root(3,8)"));
		define("n=3");
		// With n = 3, the exponent 1/n is taken as a real cube root, so (-8)^(1/3) gives -2 rather
		// than failing on a negative base.
		assertEquals(-2, eval("(-8)^(1/n)"), 1e-15); // the 1/n root shortcut
		assertEquals(0.5, eval("8^(-1/3)"), 1e-15);
		assertEquals(5, eval("max(2,5)+min(2,5)-abs(-2)"));
		// 3 + 1 - 1 = 3, since int(1.9) truncates to 1.
		assertEquals(3, eval("log(1000)+ln(e)-int(1.9)"), 1e-12);
		// The fractional part is returned as a positive 0.75 for a negative input.
		assertEquals(0.75, eval("frac(-4.75)"));
		assertEquals(Math.PI, eval("pi"));
		double r = eval("rand()");
		assertTrue(r >= 0 && r < 1);
	}

	@Test
	void variablesAndPreviousResult() {
		MathExpression a = new MathExpression("a=5");
		assertTrue(a.isVariable());
		assertEquals("a", a.getName());
		Evaluator.getInstance().evaluate(a, true);
		assertEquals(10, eval("a*2"));
		MathExpression previous = new MathExpression("~+1");
		assertTrue(previous.isUsingPreviousEquation());
		// ~ stands for the last result evaluated with true, here 10 from a*2, so ~+1 is 11.
		assertEquals(11, Evaluator.getInstance().evaluate(previous, false).doubleValue());
	}

	@Test
	void userFunctions() {
		define("x=100");
		define("f(x,y)=x*y");
		assertEquals(List.of("x", "y"), new MathExpression("f(x,y)=x*y").getParamList());
		assertEquals(12, eval("f(3,4)"));
		// Inside f, x is the parameter, but the outer x is the variable 100: 100 * f(3,4) = 100 *
		// 12 = 1200.
		assertEquals(1200, eval("f(x,f(3,4))"));
		NAResultException e = assertThrows(NAResultException.class, () -> eval("f(3)"));
		assertEquals("Function 'f' needs 2 argument(s), not 1!", e.getMessage());
	}

	@Test
	void conditionsAndRecursion() {
		define("fact(n)=n*fact(n-1); n>1");
		define("fact(n)=1");
		define("s(x)=0; x=0");
		define("s(x)=x/abs(x)");
		assertEquals(120, eval("fact(5)"));
		// The rows are tried in order, and the first row whose condition holds is used: s(-3) =
		// -3/3 = -1, and s(0) = 0 from the guarded row.
		assertEquals(-1, eval("s(-3)+s(0)"));
	}

	@Test
	void libraryFunctionsAndConstants() {
		assertEquals(1, eval("mod(7,3)"));
		assertEquals(120, eval("factorial(5)"));
		// 110 / (1 + 0.1)^1 = 100.
		assertEquals(100, eval("PresentValue(110, 0.1, 1)"), 1e-12);
		assertEquals(2 * 299792458, eval("SpeedOfLight*2"));
		assertEquals(4e-7 * Math.PI, eval("u0"), 1e-20);
	}

	@Test
	void libraryTextIsDecimal() {
		Config.getInstance().setMathLibrary(Config.MATH_LIBRARY_APFLOAT);
		Config.getInstance().setInputBase(16);
		Config.getInstance().updateMathLibrary();
		try {
			// The user's 0A is read in base 16 as ten. The result 283.15 comes out only if the
			// number text inside the library definition is still read in base 10.
			assertEquals(283.15, eval("CelsiusToKelvin(0A)"), 1e-12);
			assertEquals(299792458, eval("SpeedOfLight"));
		} finally {
			Config.getInstance().setInputBase(10);
			Config.getInstance().setMathLibrary(Config.MATH_LIBRARY_DOUBLE);
		}
	}

	@Test
	void newExpressionNames() {
		define("a=1");
		define("f(x)=x*w");
		assertEquals(List.of("b", "e1", "g(x)", "h(x,y)"),
				List.copyOf(new MathExpression("a*b+e1+f(2)+g(2)+h(1,2)+pi+e+sin(0)+mod(1,2)+g").getNewExpressionNames()));
		assertEquals(List.of("w"), List.copyOf(new MathExpression("f(x)=x*w").getNewExpressionNames()));
		// A function calling itself is not a new name.
		assertEquals(List.of(), List.copyOf(new MathExpression("r(x)=x*r(x-1); x>0").getNewExpressionNames()));
	}

	@Test
	void equations() {
		MathExpression e = new MathExpression("x^2=4");
		assertFalse(e.isVariable());
		assertEquals("x", e.getEquationVariable());
		assertTrue(e.getNewExpressionNames().isEmpty());
		define("x=3");
		// An equation row evaluates to its left side minus its right side: with x = 3, 9 - 4 = 5.
		assertEquals(5, Evaluator.getInstance().evaluate(e, false).doubleValue()); // lhs-(rhs)
		assertEquals("a", new MathExpression("a=2*a-3").getEquationVariable());
		assertEquals("y", new MathExpression("sin(y)=0.5").getEquationVariable());
		MathExpression two = new MathExpression("p+q=3");
		assertNull(two.getEquationVariable());
		assertEquals(List.of("p", "q"), List.copyOf(two.getNewExpressionNames()));

		// With the second flag false, a left side that is not a name is rejected at parse time
		// instead of becoming an equation.
		MathExpression.init(false, false);
		try {
			assertEquals("The left side of '=' must be a name such as a or f(x)",
					assertThrows(IllegalArgumentException.class, () -> new MathExpression("x^2=4")).getMessage());
		} finally {
			MathExpression.init(false, true);
		}
	}

	@Test
	void comments() {
		assertTrue(MathExpression.isComment(" \"a note\" "));
		assertFalse(MathExpression.isComment("\"a\" 1 \"b\""));
		// Only the quoted part is removed, and the space before it stays.
		assertEquals("1+2 ", MathExpression.removeQuotes("1+2 \"three\""));
		assertEquals(5, eval("2+3 \"five\""));
		assertNull(new MathExpression("\"only a note\"").getExpression());
	}

	@Test
	void implicitAllowEqualAndIgnoreCase() {
		MathExpression circle = new MathExpression("x^2+y^2=1", List.of("x", "y"), true, true);
		assertEquals(List.of("x", "y"), List.copyOf(circle.getUsedValidVariables()));
		define("x=1");
		define("y=2");
		// With x = 1 and y = 2, 1 + 4 - 1 = 4. The row is an equation because allowEqual is true.
		assertEquals(4, Evaluator.getInstance().evaluate(circle, false).doubleValue());

		assertEquals("The equal sign (=) is not allowed here", assertThrows(IllegalArgumentException.class,
				() -> new MathExpression("y=x", List.of("x"), false, false)).getMessage());

		// Name matching is case-sensitive by default, so X does not match x. With the first init
		// flag true, X matches x = 1 and X+1 gives 2.
		assertTrue(new MathExpression("X+1", List.of("x")).getUsedValidVariables().isEmpty());
		MathExpression.init(true, false);
		try {
			MathExpression upper = new MathExpression("X+1", List.of("x"));
			assertEquals(List.of("x"), List.copyOf(upper.getUsedValidVariables()));
			assertEquals(2, Evaluator.getInstance().evaluate(upper, false).doubleValue());
		} finally {
			MathExpression.init(false, true);
		}
	}

	@Test
	void undefinedNames() {
		// Undefined names pass parsing and fail only at evaluation, with NAResultException. Text
		// that cannot be parsed fails earlier, with IllegalArgumentException from the constructor.
		assertEquals("Missing value for 'a' variable!",
				assertThrows(NAResultException.class, () -> eval("a+1")).getMessage());
		assertEquals("Missing definition for 'g' function!",
				assertThrows(NAResultException.class, () -> eval("g(2)")).getMessage());
	}

	@Test
	void unparsableText() {
		String[][] cases = {{"2+*3", "Unexpected '*'"}, {"(1+2", "Missing closing parenthesis"},
				{"1+2)", "Unexpected ')'"}, {"2x", "Missing operator before 'x'"}, {"2e", "Missing operator before 'e'"},
				{"3+", "Missing value after '+'"}, {"a=", "Missing expression after '='"}, {"sin 3", "Missing '(' after 'sin'"},
				{"max(1)", "'max' needs 2 argument(s)"}, {"1 # 2", "Unexpected '#'"}};
		for (String[] c : cases)
			assertEquals(c[1], assertThrows(IllegalArgumentException.class, () -> new MathExpression(c[0])).getMessage(), c[0]);
	}
}
