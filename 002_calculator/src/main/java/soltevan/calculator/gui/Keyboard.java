package soltevan.calculator.gui;

// SKELETON: signatures only, to be written.
public class Keyboard {
	private static Keyboard instance;
	public Keyboard() { instance = this; }
	public static Keyboard getInstance() { return instance; }
	public void updateVarList() { throw new UnsupportedOperationException(); }
	public void setVariablesKeysFx(String[] variables) { throw new UnsupportedOperationException(); }
}
