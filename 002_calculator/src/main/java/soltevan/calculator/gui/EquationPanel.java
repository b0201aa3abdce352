package soltevan.calculator.gui;

import java.util.List;

import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

// SKELETON: signatures only, to be written.
public class EquationPanel extends HBox {
	public EquationPanel(String text) { throw new UnsupportedOperationException(); }
	public EquationPanel(boolean enabled, String eq1, String eq2, String eq3, String sliderMin, String sliderMax) { throw new UnsupportedOperationException(); }
	public static void setLongTextField(TextField field) { throw new UnsupportedOperationException(); }
	public static void clearHighlightedTextFields() { throw new UnsupportedOperationException(); }
	public String getEqText(int i) { throw new UnsupportedOperationException(); }
	public void setEqText(int i, String s) { throw new UnsupportedOperationException(); }
	public String getEqTextCurrent() { throw new UnsupportedOperationException(); }
	public void requestFocusEqTextCurrent() { throw new UnsupportedOperationException(); }
	public void requestFocusEqText(int i) { throw new UnsupportedOperationException(); }
	public boolean isEqTextFieldCurrent(int i) { throw new UnsupportedOperationException(); }
	public String getEqTextTooltipCurrent() { throw new UnsupportedOperationException(); }
	public void setEqTooltip(int i, String text, boolean show) { throw new UnsupportedOperationException(); }
	public boolean isEqCheck() { throw new UnsupportedOperationException(); }
	public void setEqCheckBoxFx(boolean selected) { throw new UnsupportedOperationException(); }
	public void setEqResult(String result) { throw new UnsupportedOperationException(); }
	public String getEqResultText() { throw new UnsupportedOperationException(); }
	public void setResultVisible(boolean visible) { throw new UnsupportedOperationException(); }
	public void setColorVisible(boolean visible) { throw new UnsupportedOperationException(); }
	public void setColors(List<Color> colors, boolean vertical) { throw new UnsupportedOperationException(); }
	public void setGraphVariables(String[] variables) { throw new UnsupportedOperationException(); }
	public void setParametric(boolean parametric, boolean is3D) { throw new UnsupportedOperationException(); }
	public void setVariablesKeys(String[] variables) { throw new UnsupportedOperationException(); }
	public void setSliderMode(boolean sliderMode) { throw new UnsupportedOperationException(); }
	public String getMinText() { throw new UnsupportedOperationException(); }
	public String getMaxText() { throw new UnsupportedOperationException(); }
	public void setMinText(String s) { throw new UnsupportedOperationException(); }
	public void setMaxText(String s) { throw new UnsupportedOperationException(); }
	public void setSliderValue(double value) { throw new UnsupportedOperationException(); }
	public boolean isAnimButton() { throw new UnsupportedOperationException(); }
	public void setAnimButton(boolean selected) { throw new UnsupportedOperationException(); }
	public String animateSlider(int steps, boolean autoReverse) { throw new UnsupportedOperationException(); }
	public void updateLongTextFieldLayoutFx() { throw new UnsupportedOperationException(); }
}
