package soltevan.calculator.gui.event;

/**
 * What happened in an equation row, passed to MainPanel.eqContainerChanged.
 */
public enum DialogEvent {
	/**
	 * Compare by constant, not by ordinal, so that values can be added in any position.
	 */
	GAINED_FOCUS,
	CHECK_MARK,
	KEY_PRESSED,
	ENTER_PRESSED
}
