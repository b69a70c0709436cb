package de.talvatia.gui.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;

/**
 * Read on each Popup.update; listed elements and buttons are appended to the popup but never
 * removed by a later update.
 */
public class PopupOptions {

	// Close popup on click (for notification popups)
	public boolean closeOnClick = true;

	// Automatically hide the popup (false for dialogs)
	public boolean autoHide = true;

	// Show the progress bar
	public boolean showProgress = false;

	// Elements
	public List<Node> elements = new ArrayList<>();

	// Buttons
	public List<Button> buttons = new ArrayList<>();
}
