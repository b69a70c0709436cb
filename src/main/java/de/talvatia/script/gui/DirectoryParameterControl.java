/*
 * Directory script parameter: the text field inherited from TextParameterControl holds a path, and
 * a Browse button opens a directory chooser over the application's primary stage. The chosen path
 * is written back through setValue, so it lands in the same text field that validation reads.
 */
package de.talvatia.script.gui;

import de.talvatia.gui.fx.Application;

import java.io.File;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.stage.DirectoryChooser;

public class DirectoryParameterControl extends TextParameterControl {

	protected Button btnBrowse = new Button();

	DirectoryParameterControl(String label) {
		super(label);
		btnBrowse.setText("Browse");
		// textField already has a max width of 155 from the super constructor, so the button is
		// sized to match it.
		btnBrowse.setPrefWidth(textField.getMaxWidth());
		btnBrowse.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				DirectoryChooser directoryChooser = new DirectoryChooser();

				// set the most recent directory as the current one if available
				if (getValue() != null) {
					File file = new File(getValue());
					if (file.exists()) {
						directoryChooser.setInitialDirectory(file);
					}
				}

				File selectedDir = directoryChooser.showDialog(Application
						.getInstance().getPrimaryStage());
				// A cancelled dialog returns null and leaves the current value untouched.
				if (selectedDir != null) {
					setValue(selectedDir.getPath());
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
