package soltevan.calculator.math;

/**
 * <p>Thrown when a computation stops because its thread was interrupted (see {@link BigMath#checkThread()}).</p>
 */
public class CancelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CancelException() {
		// One fixed message for every cancel; no cause is kept.
		super("Cancelled.");
	}
}
