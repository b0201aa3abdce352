package soltevan.calculator.gui;

// SKELETON: signatures only, to be written.
public class ErrorLogDialog {
	public static void showFx(boolean withLog) { throw new UnsupportedOperationException(); }
}
