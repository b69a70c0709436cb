package de.talvatia.gui.fx;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * @brief Interface to manage all controllers
 */
public interface IController {

	// Access to the application controller
	public Application getApplication();

	// Access to the application controller
	public void setApplication(Application application);

	// Access to the pane controlled by this view
	public Pane getPane();

	// Access to the pane controlled by this view
	public void setPane(Pane pane);

	// Initialize
	public void init();

	// Toggle node visibility -> if visible hide it, otherwise show it
	public void toggleNode(Node node);
}
