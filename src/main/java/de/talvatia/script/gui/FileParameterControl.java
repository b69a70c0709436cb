/*
 * File script parameter: a text field holding a path plus a Browse button that opens a file
 * chooser. The chooser's title and extension filter are read from the control's config when the
 * button is clicked, so they reflect the config that ParameterControlFactory sets after
 * construction.
 */
package de.talvatia.script.gui;

import de.talvatia.gui.fx.Application;
import de.talvatia.script.Script;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.stage.FileChooser;

public class FileParameterControl extends TextParameterControl {

	protected Button btnBrowse = new Button();

	FileParameterControl(String label) {
		super(label);
		btnBrowse.setText("Browse");
		btnBrowse.setPrefWidth(textField.getMaxWidth());
		btnBrowse.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				String label = getConfigValue(Script.Keys.LABEL);
				String filter = getConfigValue(Script.Keys.FILTER);

				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Select " + label);

				// set extensions filter if necessary
				if (filter != null && !filter.isEmpty()) {
					// A filter such as "*.txt,*.csv" becomes one entry described as
					// "(*.txt,*.csv)" with the patterns "*.txt" and "*.csv"; the parts are not
					// trimmed here, unlike in validation.
					FileChooser.ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter(
							"(" + filter + ")", Arrays.asList(filter.split(",")));
					fileChooser.getExtensionFilters().add(extensionFilter);
				}

				// set the most recent file as the current one if available
				if (getValue() != null) {
					File file = new File(getValue());
					if (file.exists()) {
						// The chooser opens in the folder that contains the current file rather
						// than at the file itself.
						fileChooser.setInitialDirectory(file.getParentFile());
					}
				}

				File selectedFile = fileChooser.showOpenDialog(Application.getInstance().getPrimaryStage());

				if (selectedFile != null) {
					setValue(selectedFile.getPath());
				}
			}
		});
	}

	@Override
	public List<Control> getControls() {
		List<Control> controls = super.getControls();
		controls.add(btnBrowse);
		return controls;
	}

	public Button getBrowseButton() {
		return this.btnBrowse;
	}
}
