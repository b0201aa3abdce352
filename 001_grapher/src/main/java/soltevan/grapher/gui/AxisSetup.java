/*
 * Backs the axis settings panel of the grapher as a JavaFX controller. It copies the current
 * Axis's AxisAttributes into the controls and writes control changes back into that same object.
 * After a change it redraws either the axis alone or the whole sheet. updateFx is the one place
 * that fills the controls. While it runs, the lock field makes the value and text listeners ignore
 * the changes it causes, so filling the controls does not write back or redraw. The constructor
 * publishes the newest controller through a static field so other classes can reach it with
 * getInstance.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.DoubleSpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.paint.Color;

import soltevan.calculator.util.Util;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.Color3f;
import soltevan.grapher.util.Util3D;

public class AxisSetup{
	/**
	 * Holds the most recently constructed controller; getInstance returns null until a constructor
	 * has run.
	 */
	private static AxisSetup instance;
	/**
	 * Assigned only in updateFx, from the current axis. Every handler writes into it directly, so
	 * updateFx must run once before any user input reaches a handler.
	 */
	private AxisAttributes axisAtt;
	/**
	 * True while updateFx pushes attributes into the controls, and from a call to update until its
	 * deferred refresh ends. The listener-driven setters return early while it is set.
	 */
	private boolean lock = false;

	public AxisSetup(){
		instance = this;
	}

	public static AxisSetup getInstance(){
		return instance;
	}

	@FXML private Spinner<Double> fromX, fromY, fromZ, toX, toY, toZ, lengthX, lengthY, lengthZ, divisionTotalX, divisionTotalY, divisionTotalZ, divisionEachX, divisionEachY, divisionEachZ;
	@FXML private ColorPicker background, axisColor, axisColorX, axisColorY, axisColorZ, gridsColor, platesColor;
	@FXML private RadioButton small, medium, large, divisionTotal, divisionEach, surround, center, both, none, minor2, minor5, minor10;
	@FXML private CheckBox axis, axisX, axisY, axisZ, title, ticks, grids, gridsTicks, gridsX, gridsY, gridsZ, row, col, plates, platesX, platesY, platesZ, major, minor;
	@FXML private TextField titleX, titleY, titleZ;
	@FXML private TitledPane platesTitledPane, ticksTitledPane;
	@FXML private Slider transparency;

	@FXML
	private void initialize(){
		// Initialize spinners.
		fromX.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE)); fromY.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE)); fromZ.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));
		// From and to spinners accept any finite double in either direction; the ordering between
		// them is enforced in setRangeFrom and setRangeTo, not by the factory.
		toX.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE)); toY.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE)); toZ.setValueFactory(new DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE));

		// Length and total-division spinners cannot go below 1. Division-each spinners allow 0,
		// which setDivisionsEach then replaces with 1.
		lengthX.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE)); lengthY.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE)); lengthZ.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE));

		divisionTotalX.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE)); divisionTotalY.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE)); divisionTotalZ.setValueFactory(new DoubleSpinnerValueFactory(1, Double.MAX_VALUE));

		divisionEachX.setValueFactory(new DoubleSpinnerValueFactory(0, Double.MAX_VALUE)); divisionEachY.setValueFactory(new DoubleSpinnerValueFactory(0, Double.MAX_VALUE)); divisionEachZ.setValueFactory(new DoubleSpinnerValueFactory(0, Double.MAX_VALUE));

		// Add listeners.
		fromX.valueProperty().addListener((v, o, n) -> setRangeFrom(0, n)); fromY.valueProperty().addListener((v, o, n) -> setRangeFrom(1, n)); fromZ.valueProperty().addListener((v, o, n) -> setRangeFrom(2, n));
		// Listeners are attached only after every factory is installed, so the first values from
		// the factories never reach the setters while axisAtt is still unassigned. Index 0, 1 and
		// 2 stand for X, Y and Z throughout.
		toX.valueProperty().addListener((v, o, n) -> setRangeTo(0, n)); toY.valueProperty().addListener((v, o, n) -> setRangeTo(1, n)); toZ.valueProperty().addListener((v, o, n) -> setRangeTo(2, n));
		lengthX.valueProperty().addListener((v, o, n) -> setLength(0, n)); lengthY.valueProperty().addListener((v, o, n) -> setLength(1, n)); lengthZ.valueProperty().addListener((v, o, n) -> setLength(2, n));
		// Text listeners call the same methods FXML may call, so those methods check lock
		// themselves.
		titleX.textProperty().addListener((v, o, n) -> handleTitleX()); titleY.textProperty().addListener((v, o, n) -> handleTitleY()); titleZ.textProperty().addListener((v, o, n) -> handleTitleZ());
		divisionTotalX.valueProperty().addListener((v, o, n) -> setDivisionsTotal(0, n)); divisionTotalY.valueProperty().addListener((v, o, n) -> setDivisionsTotal(1, n)); divisionTotalZ.valueProperty().addListener((v, o, n) -> setDivisionsTotal(2, n));
		divisionEachX.valueProperty().addListener((v, o, n) -> setDivisionsEach(0, n)); divisionEachY.valueProperty().addListener((v, o, n) -> setDivisionsEach(1, n)); divisionEachZ.valueProperty().addListener((v, o, n) -> setDivisionsEach(2, n));

		// Nicer TextFields.
		Util.applyConverterAndSelectAll(fromX); Util.applyConverterAndSelectAll(fromY); Util.applyConverterAndSelectAll(fromZ);
		Util.applyConverterAndSelectAll(toX); Util.applyConverterAndSelectAll(toY); Util.applyConverterAndSelectAll(toZ);
		Util.applyConverterAndSelectAll(lengthX); Util.applyConverterAndSelectAll(lengthY); Util.applyConverterAndSelectAll(lengthZ);
		Util.applyConverterAndSelectAll(divisionTotalX); Util.applyConverterAndSelectAll(divisionTotalY); Util.applyConverterAndSelectAll(divisionTotalZ);
		Util.applyConverterAndSelectAll(divisionEachX); Util.applyConverterAndSelectAll(divisionEachY); Util.applyConverterAndSelectAll(divisionEachZ);

		Util3D.addColoPickerToSyncListFx(background);
		Util3D.addColoPickerToSyncListFx(axisColor); Util3D.addColoPickerToSyncListFx(axisColorX); Util3D.addColoPickerToSyncListFx(axisColorY); Util3D.addColoPickerToSyncListFx(axisColorZ);
		Util3D.addColoPickerToSyncListFx(gridsColor); Util3D.addColoPickerToSyncListFx(platesColor);

		// Listens to valueChanging rather than value; handleTransparency skips while the thumb is
		// being dragged, so the attribute is written once when the drag ends instead of at every
		// step.
		transparency.valueChangingProperty().addListener(isChanging -> handleTransparency());
	}

	/**
	 * Keeps from strictly below to. If the new from reaches or passes to, to is pushed to from +
	 * 1: with to = 5, entering from = 5 gives from 5, to 6. updateFx then shows the moved bound in
	 * the to spinner, with lock set so that write does not loop back here.
	 */
	private void setRangeFrom(int axis, double value){
		if(lock)
			return;

		final BigDecimal r = BigDecimal.valueOf(value);
		if(r.compareTo(axisAtt.to[axis]) >= 0)
			axisAtt.setTo(axis, r.add(BigDecimal.ONE));
		axisAtt.setFrom(axis, r);
		updateFx(RedrawAxis.All);
	}

	/**
	 * Mirror of setRangeFrom. With from = 3, entering to = 2 moves from to 1, then sets to = 2.
	 */
	private void setRangeTo(int axis, double value){
		if(lock)
			return;

		final BigDecimal r = BigDecimal.valueOf(value);
		if(r.compareTo(axisAtt.from[axis]) <= 0)
			axisAtt.setFrom(axis, r.subtract(BigDecimal.ONE));
		axisAtt.setTo(axis, r);
		updateFx(RedrawAxis.All);
	}

	/**
	 * Axis redraws only the current axis; All asks MainPanel to redraw the whole sheet; None draws
	 * nothing.
	 */
	public static void redraw(RedrawAxis redraw){
		switch(redraw){
			case Axis:
				Axis.getCurrentAxis().draw();
				break;
			case All:
				MainPanel.getInstance().draw(MainPanel.GraphEvent.Sheet);
				break;
			case None:
			default:
		}
	}

	/**
	 * Defers the refresh to the FX thread. Setting lock at once makes later update calls return
	 * early until that refresh clears lock, so several requests collapse into one. Listener writes
	 * in that gap are also ignored.
	 */
	public void update(){
		if(lock)
			return;

		lock = true;
		Platform.runLater(() -> updateFx(RedrawAxis.None));
	}

	/**
	 * Always clears the preset selection; use the two-argument form to keep it.
	 */
	public void updateFx(RedrawAxis redraw){
		updateFx(redraw, true);
	}

	/**
	 * Rereads the attributes from the current axis on each call, so after a switch of axis the
	 * panel shows the new axis. lock stays true through every control write and the redraw, and is
	 * cleared only as the last step.
	 */
	public void updateFx(RedrawAxis redraw, boolean resetPreset){
		lock = true;
		axisAtt = Axis.getCurrentAxis().getAxisAttributes();

		if(resetPreset){
			PresetAxis.getInstance().deselectFx();
		}

		final boolean is3D = MainPanel.getInstance().is3D();

		// The two flags map onto four radio buttons: both true selects both, neither selects none.
		if(axisAtt.surroundAxis && axisAtt.centerAxis)
			both.setSelected(true);
		else if(axisAtt.surroundAxis)
			surround.setSelected(true);
		else if(axisAtt.centerAxis)
			center.setSelected(true);
		else
			none.setSelected(true);

		fromX.getValueFactory().setValue(axisAtt.from[0].doubleValue());
		fromY.getValueFactory().setValue(axisAtt.from[1].doubleValue());
		fromZ.getValueFactory().setValue(axisAtt.from[2].doubleValue());
		toX.getValueFactory().setValue(axisAtt.to[0].doubleValue());
		toY.getValueFactory().setValue(axisAtt.to[1].doubleValue());
		toZ.getValueFactory().setValue(axisAtt.to[2].doubleValue());
		lengthX.getValueFactory().setValue(axisAtt.axisLength[0].doubleValue());
		lengthY.getValueFactory().setValue(axisAtt.axisLength[1].doubleValue());
		lengthZ.getValueFactory().setValue(axisAtt.axisLength[2].doubleValue());
		divisionTotalX.getValueFactory().setValue(axisAtt.div[0].doubleValue());
		divisionTotalY.getValueFactory().setValue(axisAtt.div[1].doubleValue());
		divisionTotalZ.getValueFactory().setValue(axisAtt.div[2].doubleValue());
		divisionEachX.getValueFactory().setValue(axisAtt.unit[0].doubleValue());
		divisionEachY.getValueFactory().setValue(axisAtt.unit[1].doubleValue());
		divisionEachZ.getValueFactory().setValue(axisAtt.unit[2].doubleValue());
		// Z axis controls are shown only in 3D.
		Util.setVisibleOnly(is3D, // Set Z visible in 3D ONLY.
		                    axisZ,
		                    titleZ,
		                    axisColorZ,
		                    fromZ,
		                    toZ,
		                    lengthZ,
		                    divisionTotalZ,
		                    divisionEachZ);

		background.setValue(axisAtt.backgroundColor.toColor());
		titleX.setText(axisAtt.getTitleX());
		titleY.setText(axisAtt.getTitleY());
		titleZ.setText(axisAtt.getTitleZ());

		// Font size is stored as 1, 2 or 3; any other value leaves the previous radio selection
		// unchanged.
		switch(axisAtt.fontSize){
			case 1:
				small.setSelected(true);
				break;
			case 2:
				medium.setSelected(true);
				break;
			case 3:
				large.setSelected(true);
				break;
		}

		// The combined axis colour picker has no attribute of its own and shows the X axis colour.
		axisColor.setValue(axisAtt.axisColorX.toColor());
		axisColorX.setValue(axisAtt.axisColorX.toColor());
		axisColorY.setValue(axisAtt.axisColorY.toColor());
		axisColorZ.setValue(axisAtt.axisColorZ.toColor());
		gridsColor.setValue(axisAtt.gridColor.toColor());
		platesColor.setValue(axisAtt.plateColor.toColor());

		// Checkboxes.
		axis.setSelected(axisAtt.isAxis());
		axisX.setSelected(axisAtt.axisX); axisY.setSelected(axisAtt.axisY); axisZ.setSelected(axisAtt.axisZ);
		title.setSelected(axisAtt.title);
		ticks.setSelected(axisAtt.tick);

		// Computed once so that every grid sub-control is enabled or disabled together with the
		// grids checkbox.
		final boolean disableGrids = !axisAtt.isGrid(); // This is needed to gray out some components all at once.
		// gridsZ only in 3D, row and col only in 2D.
		Util.setVisible(is3D, gridsZ);
		Util.setVisible(!is3D, row, col);

		grids.setSelected(axisAtt.isGrid());
		gridsColor.setDisable(disableGrids);
		gridsTicks.setSelected(axisAtt.gridColorTick);
		gridsTicks.setDisable(disableGrids);
		gridsX.setSelected(axisAtt.gridX); gridsX.setDisable(disableGrids);
		gridsY.setSelected(axisAtt.gridY); gridsY.setDisable(disableGrids);
		gridsZ.setSelected(axisAtt.gridZ); gridsZ.setDisable(disableGrids);
		row.setSelected(axisAtt.gridRow); row.setDisable(disableGrids);
		col.setSelected(axisAtt.gridCol); col.setDisable(disableGrids);

		// Plates exist only in 3D. The plates checkbox has no field of its own: it is ticked when
		// any of the three per-axis plate flags is set.
		Util.setVisible(is3D, platesTitledPane);
		final boolean isPlates = axisAtt.plateX || axisAtt.plateY || axisAtt.plateZ;
		plates.setSelected(isPlates);
		platesX.setSelected(axisAtt.plateX); platesX.setDisable(!isPlates);
		platesY.setSelected(axisAtt.plateY); platesY.setDisable(!isPlates);
		platesZ.setSelected(axisAtt.plateZ); platesZ.setDisable(!isPlates);
		platesColor.setDisable(!isPlates);
		// The attribute holds a fraction and the slider a percentage: 0.25 shows as 25.
		transparency.setValue(axisAtt.plateTransparency * 100F); transparency.setDisable(!isPlates);

		// Tick options appear only in 2D and are usable only with a surrounding axis.
		Util.setVisible(!is3D, ticksTitledPane);
		ticksTitledPane.setDisable(!axisAtt.surroundAxis);

		major.setSelected(axisAtt.major);

		final boolean isMinor = axisAtt.minor;
		minor.setSelected(isMinor);
		// A minorCount other than 2, 5 or 10 leaves all three count buttons unselected.
		minor2.setSelected(axisAtt.minorCount == 2); minor2.setDisable(!isMinor);
		minor5.setSelected(axisAtt.minorCount == 5); minor5.setDisable(!isMinor);
		minor10.setSelected(axisAtt.minorCount == 10); minor10.setDisable(!isMinor);
		redraw(redraw);
		lock = false;
	}

	/**
	 * Redraws only the background and does not call updateFx, so the preset selection is not
	 * cleared here.
	 */
	@FXML private void handleBackground(){
		axisAtt.backgroundColor = new Color3f(background.getValue());
		Axis.getCurrentAxis().drawBackground();
	}

	/**
	 * Both flags are cleared first, then set from the selected radio button, so none leaves both
	 * false.
	 */
	@FXML private void handleSurroundCenterBothNone(){
		axisAtt.surroundAxis = false;
		axisAtt.centerAxis = false;

		if(both.isSelected()){
			axisAtt.surroundAxis = true;
			axisAtt.centerAxis = true;
		}
		else if(surround.isSelected()){
			axisAtt.surroundAxis = true;

			if(!MainPanel.getInstance().is3D()){ // Only for 2D.
				axisAtt.setGrid(true);
				axisAtt.tick = true;
			}
		}
		else if(center.isSelected()){
			axisAtt.centerAxis = true;

			if(!MainPanel.getInstance().is3D()){ // Only for 2D.
				axisAtt.setGrid(false);
				axisAtt.tick = false;
			}
		}

		// In 2D this overrides the per-branch settings above: grid and ticks simply follow
		// surroundAxis. Both turns them on and none turns them off. In 3D they are left as they
		// were.
		if(!MainPanel.getInstance().is3D()){ // Only for 2D.
			axisAtt.setGrid(axisAtt.surroundAxis);
			axisAtt.tick = axisAtt.surroundAxis;
		}

		updateFx(RedrawAxis.Axis);
	}

	/**
	 * Writes only the length and redraws the sheet, without the updateFx refresh; the spinner's
	 * minimum keeps the value at 1 or more.
	 */
	private void setLength(int axis, double value){
		if(lock)
			return;

		axisAtt.axisLength[axis] = BigDecimal.valueOf(value);
		redraw(RedrawAxis.All);
	}

	@FXML private void handleDivisionTotal(){
		enableDivisionSpinnersFx(true);
	}

	@FXML private void handleDivisionEach(){
		enableDivisionSpinnersFx(false);
	}

	/**
	 * Only one way of setting divisions is editable at a time; switching does not change the
	 * attributes.
	 */
	private void enableDivisionSpinnersFx(boolean isDivisionTotal){
		divisionTotalX.setDisable(!isDivisionTotal);
		divisionTotalY.setDisable(!isDivisionTotal);
		divisionTotalZ.setDisable(!isDivisionTotal);

		divisionEachX.setDisable(isDivisionTotal);
		divisionEachY.setDisable(isDivisionTotal);
		divisionEachZ.setDisable(isDivisionTotal);
	}

	/**
	 * Values below 1 are raised to 1. The unit that setTotalDivisions leaves in axisAtt is copied
	 * into the matching division-each spinner. lock is not set here, so if that value changes, the
	 * spinner's listener also runs setDivisionsEach.
	 */
	private void setDivisionsTotal(int axis, double value){
		if(lock)
			return;

		BigDecimal r = BigDecimal.valueOf(value);
		if(r.compareTo(BigDecimal.ONE) < 0)
			r = BigDecimal.ONE;

		axisAtt.setTotalDivisions(axis, r);

		switch(axis){
			case 0:
				divisionEachX.getValueFactory().setValue(axisAtt.unit[axis].doubleValue());
				break;
			case 1:
				divisionEachY.getValueFactory().setValue(axisAtt.unit[axis].doubleValue());
				break;
			case 2:
				divisionEachZ.getValueFactory().setValue(axisAtt.unit[axis].doubleValue());
				break;
		}

		redraw(RedrawAxis.All);
	}

	/**
	 * Zero or negative unit sizes become 1. The total that setUnit leaves in div is then shown in
	 * the matching total spinner, with the same listener chain as in setDivisionsTotal.
	 */
	private void setDivisionsEach(int axis, double value){
		if(lock)
			return;

		BigDecimal r = BigDecimal.valueOf(value);
		if(r.compareTo(BigDecimal.ZERO) <= 0)
			r = BigDecimal.ONE;

		axisAtt.setUnit(axis, r);

		switch(axis){
			case 0:
				divisionTotalX.getValueFactory().setValue(axisAtt.div[axis].doubleValue());
				break;
			case 1:
				divisionTotalY.getValueFactory().setValue(axisAtt.div[axis].doubleValue());
				break;
			case 2:
				divisionTotalZ.getValueFactory().setValue(axisAtt.div[axis].doubleValue());
				break;
		}

		redraw(RedrawAxis.All);
	}

	/**
	 * Goes through updateFx so the panel is refilled and the preset selection is cleared.
	 */
	@FXML private void handleTitle(){
		axisAtt.title = title.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * Checks lock because the text listener also fires when updateFx sets the field. The title is
	 * stored trimmed.
	 */
	@FXML private void handleTitleX(){
		if(lock)
			return;

		axisAtt.labelX = titleX.getText().trim();
		redraw(RedrawAxis.Axis);
	}

	@FXML private void handleTitleY(){
		if(lock)
			return;

		axisAtt.labelY = titleY.getText().trim();
		redraw(RedrawAxis.Axis);
	}

	@FXML private void handleTitleZ(){
		if(lock)
			return;

		axisAtt.labelZ = titleZ.getText().trim();
		redraw(RedrawAxis.Axis);
	}

	/**
	 * Neither small nor medium selected means large.
	 */
	@FXML private void handleFont(){
		if(small.isSelected())
			axisAtt.fontSize = 1;
		else if(medium.isSelected())
			axisAtt.fontSize = 2;
		else
			axisAtt.fontSize = 3;

		redraw(RedrawAxis.Axis);
	}

	/**
	 * Copies one colour to all three axes and their pickers. All three attributes then share a
	 * single Color3f instance.
	 */
	@FXML private void handleAxisColor(){
		final Color color = axisColor.getValue();
		axisColorX.setValue(color); axisColorY.setValue(color); axisColorZ.setValue(color);

		final Color3f color3f = new Color3f(color);
		axisAtt.axisColorX = axisAtt.axisColorY = axisAtt.axisColorZ = color3f;

		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleAxisColorX(){
		axisAtt.axisColorX = new Color3f(axisColorX.getValue());
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleAxisColorY(){
		axisAtt.axisColorY = new Color3f(axisColorY.getValue());
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleAxisColorZ(){
		axisAtt.axisColorZ = new Color3f(axisColorZ.getValue());
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleGrids(){
		axisAtt.setGrid(grids.isSelected());
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleTicks(){
		axisAtt.tick = ticks.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * A colour picked by hand turns off gridColorTick, and the refresh unticks its checkbox.
	 */
	@FXML private void handleGridsColor(){
		axisAtt.gridColor = new Color3f(gridsColor.getValue());
		axisAtt.gridColorTick = false; // De-select it.
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleAxis(){
		axisAtt.setShowAxis(axis.isSelected());
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleGridsTicks(){
		axisAtt.gridColorTick = gridsTicks.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * The plates checkbox sets or clears all three per-axis plates at once.
	 */
	@FXML private void handlePlates(){
		axisAtt.plateX = axisAtt.plateY = axisAtt.plateZ = plates.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handlePlatesColor(){
		axisAtt.plateColor = new Color3f(platesColor.getValue());
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * Also reached from the valueChanging listener, so it skips while a drag is in progress or a
	 * refresh holds lock. A slider value of 40 is stored as 0.4f.
	 */
	@FXML private void handleTransparency(){
		if(lock || transparency.isValueChanging())
			return;
		
		axisAtt.plateTransparency = (float)(transparency.getValue() / 100.0);
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handlePlatesX(){
		axisAtt.plateX = platesX.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handlePlatesY(){
		axisAtt.plateY = platesY.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handlePlatesZ(){
		axisAtt.plateZ = platesZ.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	/**
	 * Each per-axis toggle below writes one flag and refreshes through updateFx, which also clears
	 * the preset selection.
	 */
	@FXML private void handleAxisX(){
		axisAtt.axisX = axisX.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleAxisY(){
		axisAtt.axisY = axisY.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleAxisZ(){
		axisAtt.axisZ = axisZ.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleGridsX(){
		axisAtt.gridX = gridsX.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleGridsY(){
		axisAtt.gridY = gridsY.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleGridsZ(){
		axisAtt.gridZ = gridsZ.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleRow(){
		axisAtt.gridRow = row.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleCol(){
		axisAtt.gridCol = col.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleMajor(){
		axisAtt.major = major.isSelected();
		updateFx(RedrawAxis.Axis);
	}


	@FXML private void handleMinor(){
		axisAtt.minor = minor.isSelected();
		updateFx(RedrawAxis.Axis);
	}

	@FXML private void handleMinorCount(){
		// Falls back to 10 when neither 2 nor 5 is selected.
		axisAtt.minorCount = minor2.isSelected() ? 2 : minor5.isSelected() ? 5 : 10;
		updateFx(RedrawAxis.Axis);
	}
}
