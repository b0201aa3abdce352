package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;

/**
 * <p>Parses the text of one row into a tree of {@link MathNode}s that the {@link Evaluator} evaluates, and
 * holds what the text defines: a variable <code>a=5</code>, a function <code>f(x,y)=x*y</code> with an
 * optional condition after a top-level <code>;</code>, an equation <code>x^2=4</code>, or a plain
 * expression.</p>
 * <p>Grammar, from the lowest precedence:</p>
 * <pre>
 * or      := and (("or" | "||") and)*
 * and     := compare (("and" | "&amp;&amp;") compare)*
 * compare := sum ((">=" | "&gt;" | "&lt;=" | "&lt;&gt;" | "!=" | "&lt;" | "=" | "==") sum)*
 * sum     := product (("+" | "-") product)*
 * product := unary (("*" | "/") unary)*
 * unary   := ("-" | "+" | "√") unary | power
 * power   := postfix (("^" | "**") unary)?         right-associative: 2^3^2 = 2^9
 * postfix := primary ("!" | "%")*
 * primary := number | name | "~" | name "(" [or ("," or)*] ")" | "(" or ")"
 * </pre>
 * <p>A name is a letter (also Greek, e.g. θ) followed by letters or digits; "," stands for
 * {@link #PARAMETER_COMMA_CHAR}. The first '=' outside parentheses separates a definition or an
 * equation; any other '=' compares. Text inside double quotes is a comment and is ignored.</p>
 */
public class MathExpression {
	public static char PARAMETER_COMMA_CHAR = ',';
	public static char DECIMAL_CHAR = '.';

	private static boolean ignoreCase;
	private static boolean solveEquations;

	/**
	 * Built-in functions and their operator codes, as {@link Evaluator} reads them.
	 */
	private static final Map<String, Integer> BUILT_INS = new LinkedHashMap<>();
	static {
		// Codes are 30 plus the index, e.g. atan2 is 32 and rand 51; the null keeps index 9 (code
		// 39, SQUARE_ROOT) free for √. Reordering changes the codes the Evaluator reads.
		String[] names = {"asin", "acos", "atan2", "atan", "exp", "log", "ln", "abs", "root", null, "ceil", "floor",
				"max", "min", "int", "round", "sign", "sinh", "cosh", "tanh", "frac", "rand", "sin", "cos", "tan", "sqrt"};
		for (int i = 0; i < names.length; i++)
			if (names[i] != null)
				BUILT_INS.put(names[i], 30 + i);
	}
	private static final int SQUARE_ROOT = 39;
	private static final int RANDOM = 51;
	/**
	 * Lies outside the operator codes 10 to 22 and the built-in codes 30 to 55.
	 */
	private static final int IDENTITY = 127;

	/**
	 * Operator tokens; longer ones come before the ones they start with.
	 */
	private static final String[] OPERATORS = {"**", "^", "*", "/", "+", "-", ">=", ">", "<=", "<>", "!=", "<", "==",
			"&&", "||", "!", "%", "√", "="};
	/**
	 * Aliases share a code: ^ and ** are 14, <> and != are 18, = and == are 20.
	 */
	private static final Map<String, Integer> CODES = Map.ofEntries(Map.entry("+", 10), Map.entry("-", 11),
			Map.entry("*", 12), Map.entry("/", 13), Map.entry("^", 14), Map.entry("**", 14), Map.entry(">=", 15),
			Map.entry(">", 16), Map.entry("<=", 17), Map.entry("<>", 18), Map.entry("!=", 18), Map.entry("<", 19),
			Map.entry("=", 20), Map.entry("==", 20), Map.entry("and", 21), Map.entry("&&", 21), Map.entry("or", 22),
			Map.entry("||", 22));

	private enum Type {NUMBER, NAME, OPERATOR, OPEN, CLOSE, COMMA, SEMICOLON, END}

	private record Token(Type type, String text) {
		boolean is(String s) {
			return type == Type.OPERATOR && text.equals(s);
		}
	}

	private final String text;
	private final List<String> validVariables;
	private final boolean library;
	private MathNode expression;
	private MathNode condition;
	private String name;
	private List<String> paramList;
	private boolean equation;
	private boolean usingPreviousEquation;
	private String resultStr = "";

	/** Names used but not parameters, constants or valid variables. */
	private final Collection<String> names = new LinkedHashSet<>();
	/** Called user-defined or library functions, with their number of arguments. */
	private final Map<String, Integer> calls = new LinkedHashMap<>();
	private final Collection<String> usedValidVariables = new LinkedHashSet<>();

	// Parser state
	private List<Token> tokens;
	private int pos;
	private int end;

	/**
	 * <p>Sets the options of the product, once at start.</p>
	 *
	 * @param ignoreCase a name that differs only in case from a valid variable is read as that variable
	 * @param solveEquations <code>lhs=rhs</code> whose left side is not a definable name is an equation
	 *                       <code>lhs-(rhs)</code> rather than an error
	 */
	public static void init(boolean ignoreCase, boolean solveEquations) {
		MathExpression.ignoreCase = ignoreCase;
		MathExpression.solveEquations = solveEquations;
	}

	/**
	 * @return true when the whole line is one comment in double quotes
	 */
	public static boolean isComment(String text) {
		String s = text.trim();
		// The first quote after the opening one must be the last character, so "a" "b" is not one
		// comment.
		return s.length() >= 2 && s.charAt(0) == '"' && s.indexOf('"', 1) == s.length() - 1;
	}

	/**
	 * @return the text without its comments in double quotes (an unclosed quote runs to the end)
	 */
	public static String removeQuotes(String text) {
		StringBuilder s = new StringBuilder();
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			if (c == '"')
				quoted = !quoted;
			else if (!quoted)
				s.append(c);
		}
		return s.toString();
	}

	public MathExpression(String text) {
		this(text, List.of());
	}

	public MathExpression(String text, Collection<String> validVariables) {
		this(text, validVariables, false, true);
	}

	/**
	 * @param implicit <code>lhs=rhs</code> is the expression <code>lhs-(rhs)</code>, e.g. <code>x^2+y^2=1</code>
	 * @param allowEqual false when the text is only an expression: a top-level <code>=</code> is then an error
	 * @throws IllegalArgumentException with a readable message when the text does not parse
	 */
	public MathExpression(String text, Collection<String> validVariables, boolean implicit, boolean allowEqual) {
		this(text, validVariables, implicit, allowEqual, false);
	}

	private MathExpression(String text, Collection<String> validVariables, boolean implicit, boolean allowEqual,
			boolean library) {
		this.text = removeQuotes(text).trim();
		// A copy: later changes to the caller's list do not reach this expression.
		this.validVariables = new ArrayList<>(validVariables);
		this.library = library;
		tokens = tokenize(this.text);
		// A list holding only END means empty text: expression stays null and nothing is defined.
		if (tokens.size() > 1)
			parse(implicit, allowEqual);
		tokens = null;
	}

	/**
	 * <p>Parses a text of the function library, which always uses '.' as decimal point, ',' between
	 * arguments and base 10, whatever the settings.</p>
	 */
	static MathExpression ofLibrary(String text) {
		return new MathExpression(text, List.of(), false, true, true);
	}

	/**
	 * <p>Parses the definitions of a library function with parameters, e.g. <code>mod(x,y)=x-floor(x/y)*y</code>;
	 * several definitions are separated by "\n".</p>
	 *
	 * @return the definitions, or null when the library has no function of that name with parameters
	 */
	static FuncInfo getLibraryFunction(String name) {
		LibraryInfo info = LibraryDB.getInstance().getFunction(name);
		if (info == null)
			return null;
		FuncInfo funcInfo = null;
		for (String line : info.getFunctions().split("\n")) {
			if (line.isBlank())
				continue;
			MathExpression definition = ofLibrary(line);
			// One line that is not a function definition makes the whole entry null.
			if (!definition.isFunction())
				return null;
			// The parameter count comes from the first definition.
			if (funcInfo == null)
				funcInfo = new FuncInfo(definition.getParamList().size());
			funcInfo.getFunctions().add(definition);
		}
		return funcInfo;
	}

	// ===================================================================
	//  Tokens

	private List<Token> tokenize(String s) {
		char decimalChar = library ? '.' : DECIMAL_CHAR;
		char commaChar = library ? ',' : PARAMETER_COMMA_CHAR;
		int base = library ? 10 : Config.getInstance().getInputBase();
		List<Token> list = new ArrayList<>();
		int depth = 0;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			// A point starts a number only before a digit; '.' is always accepted as well as
			// DECIMAL_CHAR.
			if (Character.isDigit(c) || ((c == decimalChar || c == '.') && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
				// Digits (in the input base) with one decimal point, then an exponent such as E-31.
				// An 'e' not followed by digits is not read: 2e is 2 and the name e.
				StringBuilder number = new StringBuilder();
				boolean point = false;
				for (; i < s.length(); i++) {
					c = s.charAt(i);
					// A second point ends the number: 1.2.3 reads 1.2 and .3, which fails with
					// "Missing operator before '.3'". Above base 10 letters count as digits after
					// a first digit, so 0ff is one number but ff is a name.
					if ((c == decimalChar || c == '.') && !point) {
						point = true;
						number.append('.');
					}
					else if (Character.isDigit(c) || (base > 10 && Character.digit(c, base) >= 0))
						number.append(c);
					else
						break;
				}
				// Only up to base 10, since in base 16 'e' is a digit.
				if (base <= 10 && i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
					int j = i + 1;
					if (j < s.length() && (s.charAt(j) == '+' || s.charAt(j) == '-'))
						j++;
					if (j < s.length() && Character.isDigit(s.charAt(j))) {
						while (j < s.length() && Character.isDigit(s.charAt(j)))
							j++;
						number.append(s, i, j);
						i = j;
					}
				}
				list.add(new Token(Type.NUMBER, number.toString()));
			}
			else if (Character.isLetter(c)) {
				while (i < s.length() && Character.isLetterOrDigit(s.charAt(i)))
					i++;
				String word = s.substring(start, i);
				// "and" and "or" are operators, so they can never be names.
				list.add(new Token(word.equals("and") || word.equals("or") ? Type.OPERATOR : Type.NAME, word));
			}
			else if (c == '~') {
				list.add(new Token(Type.NAME, "~"));
				i++;
			}
			else if (c == '(') {
				depth++;
				list.add(new Token(Type.OPEN, "("));
				i++;
			}
			else if (c == ')') {
				depth--;
				list.add(new Token(Type.CLOSE, ")"));
				i++;
			}
			else if (c == commaChar && depth > 0) {
				// Outside parentheses the comma char is not a separator and goes to the branches
				// below.
				list.add(new Token(Type.COMMA, String.valueOf(c)));
				i++;
			}
			else if (c == ';') {
				list.add(new Token(Type.SEMICOLON, ";"));
				i++;
			}
			else {
				// The first match wins, so <= is one token, not < followed by =.
				for (String operator : OPERATORS) {
					if (s.startsWith(operator, i)) {
						list.add(new Token(Type.OPERATOR, operator));
						i += operator.length();
						break;
					}
				}
				if (i == start)
					throw new IllegalArgumentException("Unexpected '" + c + "'");
			}
		}
		// END is always last, so tokens.size() - 1 is its index and the exclusive end of a full
		// parse.
		list.add(new Token(Type.END, ""));
		return list;
	}

	// ===================================================================
	//  Definitions, equations and conditions

	private void parse(boolean implicit, boolean allowEqual) {
		int semicolon = find(Type.SEMICOLON, null, 0, tokens.size() - 1);
		int mainEnd = semicolon >= 0 ? semicolon : tokens.size() - 1;
		// '=' is only sought before ';', so an '=' in the condition compares; "==" is never a
		// separator.
		int equal = find(Type.OPERATOR, "=", 0, mainEnd);

		// e.g. a=b=c splits at the first '=', and b=c is a comparison.
		if (equal < 0)
			expression = parse(0, mainEnd);
		else if (!allowEqual)
			throw new IllegalArgumentException("The equal sign (=) is not allowed here");
		else if (equal == 0)
			throw new IllegalArgumentException("Unexpected '='");
		else if (equal + 1 == mainEnd)
			throw new IllegalArgumentException("Missing expression after '='");
		else if (implicit)
			expression = subtract(parse(0, equal), parse(equal + 1, mainEnd));
		else {
			// A definition only when the left side is a name or f(params); otherwise name stays
			// null.
			if (isDefinable(equal)) {
				name = tokens.get(0).text();
				expression = parse(equal + 1, mainEnd);
				// a=2*a-3 has no value for a: with equations it is solved instead
				if (solveEquations && paramList == null && names.contains(name))
					name = null;
			}
			// Also reached for a=2*a-3 with equations on: it becomes a-(2*a-3).
			if (name == null) {
				paramList = null;
				if (!solveEquations)
					throw new IllegalArgumentException("The left side of '=' must be a name such as a or f(x)");
				equation = true;
				expression = subtract(parse(0, equal), parse(equal + 1, mainEnd));
			}
		}

		if (semicolon >= 0) {
			// e.g. f(x)=x; with nothing after.
			if (semicolon + 1 == tokens.size() - 1)
				throw new IllegalArgumentException("Missing condition after ';'");
			condition = parse(semicolon + 1, tokens.size() - 1);
		}
	}

	/**
	 * @return the index of the first token of the type (and text) outside parentheses, or -1
	 */
	private int find(Type type, String text, int from, int to) {
		int depth = 0;
		// from is inclusive, to exclusive.
		for (int i = from; i < to; i++) {
			Token token = tokens.get(i);
			if (token.type() == Type.OPEN)
				depth++;
			else if (token.type() == Type.CLOSE)
				depth--;
			else if (depth == 0 && token.type() == type && (text == null || token.text().equals(text)))
				return i;
		}
		return -1;
	}

	/**
	 * Checks whether the tokens before '=' are a name or a name with distinct parameter names; sets
	 * {@link #paramList} for a function.
	 */
	private boolean isDefinable(int equal) {
		if (!isDefinableName(tokens.get(0)))
			return false;
		if (equal == 1)
			return true;
		// The shortest function form f(x)= has '=' at index 4.
		if (tokens.get(1).type() != Type.OPEN || tokens.get(equal - 1).type() != Type.CLOSE || equal < 4)
			return false;
		List<String> params = new ArrayList<>();
		// Parameters sit at even indices with a separator after each: in f(x,y)= x and y are at 2
		// and 4, ',' at 3 and ')' at 5.
		for (int i = 2; i < equal - 1; i += 2) {
			Token token = tokens.get(i);
			if (!isDefinableName(token) || params.contains(token.text()))
				return false;
			Type next = tokens.get(i + 1).type();
			if (next != (i + 2 < equal - 1 ? Type.COMMA : Type.CLOSE))
				return false;
			params.add(token.text());
		}
		paramList = params;
		return true;
	}

	private static boolean isDefinableName(Token token) {
		// So pi=3 or sin=2 is never a definition; it is an equation or an error.
		return token.type() == Type.NAME && !token.text().equals("~") && !isConstant(token.text())
				&& !BUILT_INS.containsKey(token.text());
	}

	private static boolean isConstant(String name) {
		return name.equals("pi") || name.equals("e");
	}

	// ===================================================================
	//  Expressions

	/**
	 * Parses the tokens from..to-1 into one tree.
	 */
	private MathNode parse(int from, int to) {
		pos = from;
		end = to;
		MathNode node = parseOr();
		if (pos < end) {
			Token token = tokens.get(pos);
			if (token.type() == Type.NUMBER || token.type() == Type.NAME || token.type() == Type.OPEN)
				throw new IllegalArgumentException("Missing operator before '" + token.text() + "'");
			throw new IllegalArgumentException("Unexpected '" + token.text() + "'");
		}
		return node;
	}

	private Token peek() {
		// Tokens at end and beyond read as END, so a parse stops at '=' or ';' without seeing
		// them.
		return pos < end ? tokens.get(pos) : new Token(Type.END, "");
	}

	private MathNode parseOr() {
		return parseChain(0);
	}

	private static final String[][] LEVELS = {{"or", "||"}, {"and", "&&"},
			{">=", ">", "<=", "<>", "!=", "<", "=", "=="}, {"+", "-"}, {"*", "/"}};

	/**
	 * Parses one precedence level of binary operators into one node with children c0..cn and the
	 * codes between them, which the Evaluator computes from left to right.
	 */
	private MathNode parseChain(int level) {
		MathNode first = level + 1 < LEVELS.length ? parseChain(level + 1) : parseUnary();
		MathNode chain = null;
		// a-b+c becomes one node with children a, b, c and codes 11, 10.
		while (List.of(LEVELS[level]).contains(peek().text()) && peek().type() == Type.OPERATOR) {
			String operator = tokens.get(pos++).text();
			if (chain == null) {
				chain = new MathNode();
				chain.getChildren().add(first);
			}
			chain.getOperators().add(CODES.get(operator));
			chain.getChildren().add(level + 1 < LEVELS.length ? parseChain(level + 1) : parseUnary());
		}
		return chain != null ? chain : first;
	}

	private MathNode parseUnary() {
		Token token = peek();
		if (token.is("-")) {
			pos++;
			MathNode node = parseUnary();
			// Flagged literals are not folded: -3! is -(3!) = -6.
			if (node.getValue() != null && !node.isFactorial() && !node.isPercentage() && !node.isNegate()) {
				// A negative number is a literal, so 8^(-1/3) is not read as the root 8^(1/3)
				node.setValue(Evaluator.getInstance().getMath().neg(node.getValue()));
				return node;
			}
			// -2^2 is -(2^2) = -4: the power node is wrapped and then negated.
			node = flagged(node, false);
			node.setNegate(!node.isNegate()); // --x is x
			return node;
		}
		if (token.is("+")) {
			pos++;
			return parseUnary();
		}
		if (token.is("√")) {
			pos++;
			// √ takes a whole unary, so √4^2 is √(4^2).
			return function(SQUARE_ROOT, parseUnary());
		}
		return parsePower();
	}

	private MathNode parsePower() {
		MathNode base = parsePostfix();
		if (!peek().is("^") && !peek().is("**"))
			return base;
		MathNode power = new MathNode();
		power.getChildren().add(base);
		power.getOperators().add(CODES.get(tokens.get(pos++).text()));
		// The exponent is a unary, which allows 2^-1 and gives right associativity.
		power.getChildren().add(parseUnary());
		return power;
	}

	private MathNode parsePostfix() {
		MathNode node = parsePrimary();
		while (peek().is("!") || peek().is("%")) {
			if (tokens.get(pos++).is("!")) {
				// (-x)! and 3!! are wrapped, so the factorial applies after the earlier flag.
				node = flagged(node, node.isFactorial() || node.isPercentage() || node.isNegate());
				node.setFactorial(true);
			}
			else {
				// A factorial is applied before %, so 3!% keeps both flags on one node.
				node = flagged(node, node.isPercentage() || node.isNegate());
				node.setPercentage(true);
			}
		}
		return node;
	}

	/**
	 * The Evaluator applies a node's flags in the order !, %, -, after the node's own value. A flag
	 * that must apply after a later one, or one on a chain of operations (whose 1/n form is read
	 * without flags), goes on an identity node around it.
	 */
	private static MathNode flagged(MathNode node, boolean wrap) {
		if (wrap || node.getChildren().size() > 1)
			return function(IDENTITY, node);
		return node;
	}

	private MathNode parsePrimary() {
		Token token = peek();
		switch (token.type()) {
			case NUMBER -> {
				pos++;
				MathLib<Number> math = Evaluator.getInstance().getMath();
				// Library numbers are read as decimals, whatever the input base.
				return literal(library ? math.createNumber(new BigDecimal(token.text())) : math.createNumber(token.text()));
			}
			case OPEN -> {
				pos++;
				MathNode node = parseOr();
				expect(Type.CLOSE);
				return node; // Parentheses are not kept in the tree
			}
			case NAME -> {
				pos++;
				if (peek().type() == Type.OPEN)
					return parseCall(token.text());
				return name(token.text());
			}
			case END -> {
				// e.g. 2+ gives "Missing value after '+'".
				if (pos == 0 || tokens.get(pos - 1).type() == Type.SEMICOLON)
					throw new IllegalArgumentException("Missing expression");
				throw new IllegalArgumentException("Missing value after '" + tokens.get(pos - 1).text() + "'");
			}
			default -> throw new IllegalArgumentException("Unexpected '" + token.text() + "'");
		}
	}

	private void expect(Type type) {
		if (peek().type() != type) {
			if (peek().type() == Type.END)
				throw new IllegalArgumentException("Missing closing parenthesis");
			throw new IllegalArgumentException("Unexpected '" + peek().text() + "'");
		}
		pos++;
	}

	private MathNode name(String name) {
		if (paramList != null && paramList.contains(name))
			return leaf(name);
		if (name.equals("pi"))
			return literal(Evaluator.getInstance().getMath().pi());
		if (name.equals("e"))
			return literal(Evaluator.getInstance().getMath().exp(null));
		if (BUILT_INS.containsKey(name))
			throw new IllegalArgumentException("Missing '(' after '" + name + "'");
		if (name.equals("~"))
			usingPreviousEquation = true;
		else if (ignoreCase && !validVariables.contains(name)) {
			// With ignoreCase, X becomes the valid variable x; the last match in the list wins.
			for (String variable : validVariables)
				if (variable.equalsIgnoreCase(name))
					name = variable;
		}
		// Valid variables are kept apart, so they are never reported as undefined.
		if (validVariables.contains(name))
			usedValidVariables.add(name);
		else
			names.add(name);
		return leaf(name);
	}

	private MathNode parseCall(String name) {
		pos++; // (
		List<MathNode> arguments = new ArrayList<>();
		if (peek().type() != Type.CLOSE) {
			arguments.add(parseOr());
			while (peek().type() == Type.COMMA) {
				pos++;
				arguments.add(parseOr());
			}
		}
		expect(Type.CLOSE);

		Integer code = BUILT_INS.get(name);
		if (code != null) {
			// Two arguments for atan2 (32), root (38), max (42) and min (43), none for rand (51),
			// one for the rest.
			int count = (code == 32 || code == 38 || code == 42 || code == 43) ? 2 : (code == RANDOM ? 0 : 1);
			if (arguments.size() != count)
				throw new IllegalArgumentException("'" + name + "' needs " + count + " argument(s)");
			if (code == RANDOM) // the Evaluator needs a child, whose value it ignores
				arguments.add(literal(Evaluator.getInstance().getMath().zero()));
			return function(code, arguments.size() == 1 ? arguments.getFirst() : argumentList(arguments));
		}

		// A user function needs at least one argument, so g() fails.
		if (arguments.isEmpty())
			throw new IllegalArgumentException("Missing argument of '" + name + "'");
		// A recursive call is not recorded, so a function is never its own unknown call.
		if (!name.equals(this.name))
			calls.putIfAbsent(name, arguments.size());
		MathNode node = new MathNode();
		node.getChildren().add(arguments.size() == 1 ? arguments.getFirst() : argumentList(arguments));
		node.setFunction(name, arguments.size());
		return node;
	}

	// ===================================================================
	//  Nodes

	private static MathNode literal(Number value) {
		MathNode node = new MathNode();
		node.setValue(value);
		return node;
	}

	private static MathNode leaf(String name) {
		MathNode node = new MathNode();
		node.setEquationStr(name);
		return node;
	}

	private static MathNode function(int code, MathNode child) {
		MathNode node = new MathNode();
		node.getChildren().add(child);
		node.getOperators().add(code);
		return node;
	}

	/**
	 * The arguments of a call with several parameters; its value is the first argument.
	 */
	private static MathNode argumentList(List<MathNode> arguments) {
		MathNode node = new MathNode();
		for (MathNode argument : arguments) {
			// n arguments get n-1 IDENTITY codes between them.
			if (!node.getChildren().isEmpty())
				node.getOperators().add(IDENTITY);
			node.getChildren().add(argument);
		}
		return node;
	}

	private static MathNode subtract(MathNode lhs, MathNode rhs) {
		MathNode node = new MathNode();
		node.getChildren().add(lhs);
		node.getOperators().add(CODES.get("-"));
		node.getChildren().add(rhs);
		return node;
	}

	// ===================================================================
	//  Getters

	/**
	 * @return the tree to evaluate: the expression, the right side of a definition, or lhs-(rhs) of an
	 * equation; null for an empty text
	 */
	public MathNode getExpression() {
		return expression;
	}

	public boolean isVariable() {
		return name != null && paramList == null;
	}

	public String getName() {
		return name;
	}

	public boolean isFunction() {
		return paramList != null;
	}

	public List<String> getParamList() {
		return paramList;
	}

	public MathNode getCondition() {
		return condition;
	}

	public String getResultStr() {
		return resultStr;
	}

	public void setResultText(String text) {
		this.resultStr = text;
	}

	public boolean isUsingPreviousEquation() {
		return usingPreviousEquation;
	}

	/**
	 * <p>The names the text uses that nothing defines now (no parameter, valid variable, variable or
	 * function of the {@link Evaluator}, library entry, built-in or constant). An unknown function is
	 * given with parameters to fill in, e.g. <code>g(x)</code>. The unknown of an equation is left out.</p>
	 */
	public Collection<String> getNewExpressionNames() {
		List<String> undefined = getUndefinedNames();
		Collection<String> newNames = new LinkedHashSet<>(undefined);
		// The single undefined name of an equation is its unknown, so nothing is asked; with two
		// or more, all are.
		if (equation && undefined.size() == 1)
			newNames.clear();
		Map<String, FuncInfo> funcTable = Evaluator.getInstance().getFuncTable();
		for (Map.Entry<String, Integer> call : calls.entrySet()) {
			// Calls to a defined or library function need no new row.
			if (funcTable.containsKey(call.getKey()) || getLibraryFunction(call.getKey()) != null)
				continue;
			StringBuilder s = new StringBuilder(call.getKey()).append('(');
			for (int i = 0; i < call.getValue(); i++) {
				if (i > 0)
					s.append(PARAMETER_COMMA_CHAR);
				// Up to three parameters are x, y, z; more are numbered, e.g. a 4-argument g gives
				// g(x1,x2,x3,x4).
				s.append(call.getValue() <= 3 ? String.valueOf("xyz".charAt(i)) : "x" + (i + 1));
			}
			newNames.add(s.append(')').toString());
		}
		return newNames;
	}

	private List<String> getUndefinedNames() {
		Evaluator<? extends Number> evaluator = Evaluator.getInstance();
		List<String> undefined = new ArrayList<>();
		for (String n : names) {
			// The row's own name is skipped, as in a=2*a-3.
			if (!n.equals("~") && !n.equals(name) && !evaluator.getVarTable().containsKey(n)
					&& !evaluator.getFuncTable().containsKey(n) && LibraryDB.getInstance().getFunction(n) == null)
				undefined.add(n);
		}
		return undefined;
	}

	public Collection<String> getUsedValidVariables() {
		return usedValidVariables;
	}

	/** The unknown of an equation to solve (e.g. x in x^2=4), or null. */
	public String getEquationVariable() {
		if (!equation)
			return null;
		List<String> undefined = getUndefinedNames();
		// With x and y both undefined, x+y=3 gives null.
		return undefined.size() == 1 ? undefined.getFirst() : null;
	}

	/**
	 * @return the text of the definition, without comments
	 */
	@Override
	public String toString() {
		return text;
	}
}
