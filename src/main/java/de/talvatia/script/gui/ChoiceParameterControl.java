/*
 * Choice script parameter shown as a label and a combo box of strings; its value is the selected
 * item, and ParameterControlFactory fills the items from the configured list.
 */
package de.talvatia.script.gui;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;

public class ChoiceParameterControl extends ParameterControl {

	private ComboBox<String> comboBox = new ComboBox<String>();

	ChoiceParameterControl(String label) {
		super(label);
	}
	
	@Override
	public void setTooltip(Tooltip tooltip) {
		comboBox.setTooltip(tooltip);
	}

	@Override
	public List<Control> getControls() {
		List<Control> controls = super.getControls();
		controls.add(comboBox);
		return controls;
	}

	@Override
	public ComboBox<String> getInputControl() {
		return comboBox;
	}

	@Override
	public String getValue() {
		// Returns null while nothing is selected, for example before any value has been set.
		return comboBox.getSelectionModel().getSelectedItem();
	}
	
	@Override
	public void setValue(Object value) {
		if (value instanceof String) {
			comboBox.getSelectionModel().select((String) value);
		}
	}
	
	@Override
	public String getStringValue() {
		return comboBox.getSelectionModel().getSelectedItem();
	}
	
	@Override
	public void setStringValue(String value) {
		// The factory calls this both for the configured default and for mirroring a getter
		// control, so both go through the same selection path.
		comboBox.getSelectionModel().select(value);
	}
}
