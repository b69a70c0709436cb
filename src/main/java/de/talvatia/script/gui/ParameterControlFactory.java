/*
 * Builds script parameter controls from configuration maps and keeps them in creation order for
 * layout and validation. createParameterControl picks the control class from the datatype, then
 * fills in items, placeholder, default value, tooltip and an optional link to another control. It
 * also attaches listeners so each edit reruns validateControls. validateControls checks the
 * controls against mandatory, datatype and filter rules and publishes the result in validProperty,
 * while clear starts a fresh list and resets the property to true.
 */
package de.talvatia.script.gui;

import de.talvatia.application.Log;
import de.talvatia.gui.fx.Controller;
import de.talvatia.script.Script;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

public class ParameterControlFactory {

	/**
	 * Controls in the order they were created; getControls and validateControls both walk the list
	 * in this order.
	 */
	private List<ParameterControl> listParameterControls;
	/**
	 * Starts true, so an empty form counts as valid; only validateControls and clear change it.
	 */
	private SimpleBooleanProperty validProperty = new SimpleBooleanProperty(
			true);

	public ParameterControlFactory() {
		clear();
	}

	public void clear() {
		this.listParameterControls = new ArrayList<ParameterControl>();
		this.validProperty.set(true);
	}

	/**
	 * When the datatype string is absent or valueOrNullOf yields null, a plain text control is
	 * built. The keys read are label, datatype, values, placeholder, value, description and
	 * getter.
	 */
	public ParameterControl createParameterControl(
			final HashMap<String, String> config) {
		ParameterControl paramControl;

		String label = config.get(Script.Keys.LABEL);
		Script.Datatype datatype = Script.Datatype.valueOrNullOf(config
				.get(Script.Keys.DATATYPE));
		if (datatype == null) {
			datatype = Script.Datatype.TEXT;
		}

		if (datatype.equals(Script.Datatype.BOOLEAN)) {
			paramControl = new BooleanParameterControl(label);

		} else if (datatype.equals(Script.Datatype.CHOICE)) {
			paramControl = new ChoiceParameterControl(label);
			if (paramControl.getInputControl() instanceof ComboBox<?>) {
				@SuppressWarnings("unchecked")
				ComboBox<String> comboBox = (ComboBox<String>) paramControl
						.getInputControl();

				// set values
				if (config.containsKey(Script.Keys.VALUES)) {
					// The comma-separated list "a,b,c" yields the items a, b and c; spaces around
					// the commas are kept as they are.
					comboBox.getItems().clear();
					comboBox.getItems().addAll(
							Arrays.asList(config.get(Script.Keys.VALUES).split(
									",")));
				}
				
				// add listener for triggering validation of inputs
				comboBox.valueProperty().addListener(
						new ChangeListener<String>() {

							@Override
							public void changed(
									ObservableValue<? extends String> observable,
									String oldValue, String newValue) {
								validateControls();
							}
						});
			}
		} else {
			if (datatype.equals(Script.Datatype.DIRECTORY)) {
				paramControl = new DirectoryParameterControl(label);
			} else if (datatype.equals(Script.Datatype.FILE)) {
				paramControl = new FileParameterControl(label);
			} else {
				paramControl = new TextParameterControl(label);
			}

			// Directory, file and text controls all return a TextField as their input control, so
			// one cast covers all three branches.
			TextField textField = (TextField) paramControl.getInputControl();

			// set placeholder text
			if (config.containsKey(Script.Keys.PLACEHOLDER)) {
				textField.setPromptText(config.get(Script.Keys.PLACEHOLDER));
			}
			
			// add listener for triggering validation of inputs
			textField.textProperty().addListener(new ChangeListener<String>() {

						@Override
						public void changed(
								ObservableValue<? extends String> observable,
								String oldValue, String newValue) {
							validateControls();
						}
					});
		}

		paramControl.setConfig(config);
		// Setting the default fires the validation listener, but this control is appended to the
		// list only at the end, so that run checks only earlier controls.
		paramControl.setStringValue(config.get(Script.Keys.VALUE));
		// Fixed width of 155, the same value TextParameterControl uses for its text field.
		paramControl.getInputControl().setMaxWidth(155);

		// set the tooltip text from the description if available
		if (config.containsKey(Script.Keys.DESCRIPTION)) {
			Tooltip tooltip = new Tooltip(config.get(Script.Keys.DESCRIPTION));
			tooltip.setPrefWidth(300);
			tooltip.setWrapText(true);
			paramControl.setTooltip(tooltip);
		}

		// get value from another control with the help of the controller
		if (config.containsKey(Script.Keys.GETTER)) {
			// When the named control is found, this control copies its current value, is disabled
			// for editing and follows every later change through the listener; an unknown name
			// leaves it editable with its own default.
			Control getterControl = Controller.getControlHandle(config
					.get(Script.Keys.GETTER));
			if (getterControl != null) {
				try {
					ChangeListener<String> changeListener = new ChangeListener<String>() {
						@Override
						public void changed(
								ObservableValue<? extends String> dependency,
								String oldValue, String newValue) {
							paramControl.setStringValue(newValue);
						}
					};
					if (getterControl instanceof TextField) {
						paramControl.setStringValue(((TextField) getterControl)
								.getText());
						paramControl.getInputControl().setDisable(true);
						((TextField) getterControl).textProperty()
								.addListener(changeListener);
					} else if (getterControl instanceof ComboBox<?>) {
						paramControl
								.setStringValue((String) ((ComboBox<?>) getterControl)
										.getValue());
						paramControl.getInputControl().setDisable(true);
						((ComboBox<String>) getterControl).valueProperty()
								.addListener(changeListener);
					} else {
						// Any other control type ends here and the exception is only printed, so
						// the parameter stays as configured but without the link.
						throw new Exception(
								"Unknown control class inside of controlHandles");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		listParameterControls.add(paramControl);
		return paramControl;
	}

	public List<ParameterControl> getParameterControls() {
		return listParameterControls;
	}

	/**
	 * Flattens each control's widgets, label first, into one list in creation order; for example,
	 * a file parameter contributes its label, text field and Browse button.
	 */
	public List<Control> getControls() {
		List<Control> list = new ArrayList<Control>();
		for (ParameterControl control : listParameterControls) {
			Log.debug(control.toString());
			list.addAll(control.getControls());
		}
		return list;
	}

	public BooleanProperty validProperty() {
		return this.validProperty;
	}

	/**
	 * Validate all controls for valid input and set the valid property.
	 * 
	 * @return true if all controls have valid inputs otherwise false
	 */
	@SuppressWarnings("deprecation")
	public boolean validateControls() {
		// Stops at the first control that fails a datatype check; a failed mandatory check
		// continues with the next control, but the result stays false.
		boolean valid = true;
		for (int i = 0; i < listParameterControls.size(); i++) {
			ParameterControl control = listParameterControls.get(i);
			Map<String, String> config = listParameterControls.get(i)
					.getConfig();

			// Mandatory only when the config value is exactly "true"; "TRUE" or "yes" do not
			// count.
			if (config.containsKey(Script.Keys.MANDATORY)
					&& config.get(Script.Keys.MANDATORY).equals("true")) {
				if (control.getStringValue() == null) {
					valid = false;
					continue;
				} else if (control.getStringValue().isEmpty()) {
					valid = false;
					continue;
				}
			}

			try {
				Script.Datatype datatype = Script.Datatype
						.valueOrNullOf(config.get(Script.Keys.DATATYPE));
				String filter = config.get(Script.Keys.FILTER);

				/*
				 * Validate the current control. If the value does not match the
				 * datatype valid is set to false
				 */
				if (datatype != null) {
					switch (datatype) {
					case TEXT:
						if (control.getStringValue() != null) {
							// everything's fine
						}
						break;
					// Integer.parseInt throws NumberFormatException on text such as "12a" or on an
					// empty or null value, and the catch below turns this into a failure only for
					// non-empty text.
					case INT:
						// check if the value can be parsed to an integer
						Integer.parseInt(control.getStringValue());
						break;
					// Double.parseDouble throws NumberFormatException for bad text and
					// NullPointerException for null, and both are handled below.
					case DOUBLE:
						// check if the value can be parsed to a double
						Double.parseDouble(control.getStringValue());
						break;
					case BOOLEAN:
						if (control.getStringValue() != null) {
							/*
							 * everything's fine because one of the two boolean
							 * values will always be selected
							 */
						}
						break;
					case CHOICE:
						if (control.getStringValue() != null) {
							// everything's fine
						}
						break;
					// An empty path passes unless the parameter is mandatory; otherwise the path
					// must name an existing regular file.
					case FILE:
						// check if the file is correct
						if (control.getStringValue() != null
								&& !control.getStringValue().isEmpty()) {
							File file = new File(control.getStringValue());
							if (!file.isFile()) {
								valid = false;
							} else {
								// check for correct extension
								if (filter != null && !filter.isEmpty()) {
									// Each entry is given a leading dot: " *.txt" gives ".txt" and
									// "csv" gives ".csv", so with the filter "*.txt,csv" the path
									// "data/in.csv" matches.
									String[] extensions = filter.split(",");
									boolean matchFound = false;
									for (String e : extensions) {
										e = e.trim();
										if (e.startsWith("*")) {
											e = e.substring(1);
										}
										if (!e.startsWith(".")) {
											e = "." + e;
										}
										if (!e.isEmpty()
												&& file.getPath().endsWith(e)) {
											matchFound = true;
										}
									}

									if (!matchFound) {
										valid = false;
									}
								}
							}
						}
						break;
					// As for files, an empty path passes here, and only a non-empty path must be
					// an existing directory.
					case DIRECTORY:
						// check if the directory is correct
						if (control.getStringValue() != null
								&& !control.getStringValue().isEmpty()) {
							File dir = new File(control.getStringValue());
							if (!dir.isDirectory()) {
								valid = false;
							}
						}
						break;
					default:
						break;
					}
				}
			} catch (NumberFormatException | NullPointerException e) {
				// Empty or null text counts as valid here, so an optional numeric parameter may be
				// left blank.
				if (control.getStringValue() != null
						&& !control.getStringValue().isEmpty()) {
					valid = false;
				}
			}

			// Leaving at the first failure leaves later controls unchecked, since the outcome is
			// already false.
			if (!valid) {
				break;
			}
		}
		// finally set the valid property (i.e. fire change event)
		this.validProperty.set(valid);
		// The property is set before returning, so validProperty always reflects the latest run.
		return valid;
	}
}
