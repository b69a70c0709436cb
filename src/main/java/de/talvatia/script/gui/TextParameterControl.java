/*
 * Text script parameter shown as a label and a single text field capped at 155 pixels wide; both
 * the typed value and its string form are the field's text. Directory and file parameters extend
 * it and reuse the field.
 */
package de.talvatia.script.gui;

import java.util.List;

import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

public class TextParameterControl extends ParameterControl {

	protected TextField textField = new TextField();

	TextParameterControl(String label) {
		super(label);
		// Subclasses size their Browse buttons from this max width, so it must be set before they
		// read it.
		this.textField.setMaxWidth(155);
	}

	TextParameterControl(String label, String value) {
		this(label);
		this.textField.setText(value);
	}

	public TextField getTextField() {
		return this.textField;
	}

	@Override
	public void setTooltip(Tooltip tooltip) {
		textField.setTooltip(tooltip);
	}

	@Override
	public List<Control> getControls() {
		List<Control> controls = super.getControls();
		controls.add(textField);
		return controls;
	}

	@Override
	public TextField getInputControl() {
		return textField;
	}

	@Override
	public String getValue() {
		return textField.getText();
	}

	@Override
	public void setValue(Object value) {
		// Non-String values are ignored, leaving the current text unchanged.
		if (value instanceof String) {
			textField.setText((String) value);
		}
	}
	
	@Override
	public String getStringValue() {
		return textField.getText();
	}
	
	@Override
	public void setStringValue(String value) {
		textField.setText(value);
	}
	
}
