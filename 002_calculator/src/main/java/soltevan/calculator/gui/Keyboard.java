package soltevan.calculator.gui;

// SKELETON: signatures only, to be written (the two methods do nothing until then).
public class Keyboard {
	private static Keyboard instance;
	public Keyboard() { instance = this; }
	public static Keyboard getInstance() { return instance; }
	public void updateVarList() { }
	public void setVariablesKeysFx(String[] variables) { }
}
