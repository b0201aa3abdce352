package soltevan.calculator.gui;

/**
 * A value entered in a dialog is invalid; the message is shown to the user and the dialog stays open.
 */
public class GUIException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is shown to the user as it stands, so it must be readable text.
	 */
	public GUIException(String message) {
		super(message);
	}
}
