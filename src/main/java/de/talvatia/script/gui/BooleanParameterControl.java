/*
 * Boolean script parameter shown as a label followed by a check box, converting between the box's
 * selected state and the strings "true" and "false".
 */
package de.talvatia.script.gui;

import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;

public class BooleanParameterControl extends ParameterControl {

	private CheckBox checkBox = new CheckBox();

	BooleanParameterControl(String label) {
		super(label);
	}

	@Override
	public void setTooltip(Tooltip tooltip) {
		checkBox.setTooltip(tooltip);
	}

	@Override
	public List<Control> getControls() {
		List<Control> controls = super.getControls();
		controls.add(checkBox);
		return controls;
	}

	@Override
	public Control getInputControl() {
		return checkBox;
	}

	@Override
	public Boolean getValue() {
		return checkBox.isSelected();
	}

	@Override
	public void setValue(Object value) {
		// Values of any other type are ignored, leaving the box unchanged.
		if (value instanceof Boolean) {
			this.checkBox.setSelected((Boolean) value);
		}
	}
	
	@Override
	public String getStringValue() {
		return checkBox.isSelected() ? "true" : "false";
	}
	
	@Override
	public void setStringValue(String value) {
		// Only a case-insensitive "true" ticks the box; null, empty or any other text such as
		// "yes" clears it, so loading a value never throws here.
		this.checkBox.setSelected((value == null || !value.equalsIgnoreCase("true")) ? false : true);
	}
}
