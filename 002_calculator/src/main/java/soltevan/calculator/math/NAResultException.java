package soltevan.calculator.math;

/**
 * <p>Thrown when an expression has no result, e.g. it uses a name that nothing defines.</p>
 */
public class NAResultException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so evaluation code can throw it without declaring it.
	 */
	public NAResultException() {
		super();
	}

	public NAResultException(String message) {
		super(message);
	}
}
