/*
 * Base for one script parameter's widgets: each subclass pairs the shared label with an input
 * control and converts its value to and from strings. The config map, set after construction,
 * holds the parameter's settings, which the factory and the controls read back.
 */
package de.talvatia.script.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

public abstract class ParameterControl {

	protected Map<String, String> config;
	protected List<Control> controls;
	Label paramLabel;

	ParameterControl(String label) {
		this.paramLabel = new Label(label);
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}
	
	public String getConfigValue(String key) {
		// Returns null for every key until setConfig has been called.
		if (config != null) {
			return config.get(key);
		}
		return null;
	}

	public List<Control> getControls() {
		// Builds a fresh list on each call with the label first, so subclasses can append their
		// own controls after it in display order.
		List<Control> list = new ArrayList<Control>();
		list.add(paramLabel);
		return list;
	}

	public abstract void setTooltip(Tooltip tooltip);

	public abstract Control getInputControl();

	public abstract Object getValue();

	public abstract void setValue(Object value);
	
	public abstract String getStringValue();

	public abstract void setStringValue(String value);
}
