package soltevan.calculator.util;

import java.io.Serializable;

/**
 * One entry of the {@link LibraryDB}: a category, a subcategory or a function.
 */
public class LibraryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * Null for a category or a subcategory. subcategory is null for a category and a subcategory;
	 * category is null only for a category.
	 */
	private final String functions;
	private final String description;
	private final String category;
	private final String subcategory;

	/**
	 * A category.
	 */
	public LibraryInfo(String name, String description) {
		this(name, null, description, null, null);
	}

	/**
	 * A subcategory of the category.
	 */
	public LibraryInfo(String name, String description, String category) {
		this(name, null, description, category, null);
	}

	/**
	 * A function or constant; several definitions are separated by "\n", e.g. "f(x)=1; x>1\nf(x)=2".
	 */
	public LibraryInfo(String functions, String description, String category, String subcategory) {
		// Only the first definition's name is taken, because the scan stops at the first '(' or
		// '='.
		this(functionName(functions), functions, description, category, subcategory);
	}

	private LibraryInfo(String name, String functions, String description, String category, String subcategory) {
		this.name = name;
		this.functions = functions;
		this.description = description;
		this.category = category;
		this.subcategory = subcategory;
	}

	/**
	 * The name before '(' or '=', e.g. "mod" for "mod(x,y)=x-floor(x/y)*y".
	 */
	private static String functionName(String functions) {
		// With neither '(' nor '=', the whole trimmed string is the name: "pi" gives "pi".
		int end = 0;
		while (end < functions.length() && functions.charAt(end) != '(' && functions.charAt(end) != '=') {
			end++;
		}
		return functions.substring(0, end).trim();
	}

	public String getName() {
		return name;
	}

	public String getFunctions() {
		return functions;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getSubcategory() {
		return subcategory;
	}
}
