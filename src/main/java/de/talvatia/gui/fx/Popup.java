/*
 * A styled popup whose content is a vertical box of a headline, a hidden progress bar, a container
 * for caller-supplied nodes and, once buttons are given, a right-aligned button row. update
 * applies a PopupOptions: it sets auto-hide and progress visibility and appends elements and
 * buttons not already shown. Repeated updates therefore add nodes without duplicating them.
 * Releasing the mouse over the content hides the popup when the current options allow closing on
 * click.
 */
package de.talvatia.gui.fx;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * @brief Style extension of Popup class
 */
public class Popup extends javafx.stage.Popup {

	// Options
	protected PopupOptions options;

	// Content
	protected VBox content;
	protected Label headline;
	protected ProgressBar pbUpdate;
	protected VBox elementsContainer;
	protected HBox buttonsContainer;

	public Popup(String title)
	{
		this(title, new PopupOptions());
	}

	public Popup(String title, PopupOptions options)
	{
		super();

		this.setAutoFix(true);
		this.setHideOnEscape(true);

		// Generate content
		content = new VBox(8);		// vertical box with spacing 8
		content.getStyleClass().add("popup-dialog");
		content.setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (getOptions() != null && getOptions().closeOnClick) hide();
			}
		});

		headline = new Label(title);
		headline.getStyleClass().add("popup-headline");
		content.getChildren().add(headline);

		pbUpdate = new ProgressBar(0);
		pbUpdate.setPrefWidth(200);
		pbUpdate.setLayoutX(20);
		pbUpdate.setLayoutY(50);
		pbUpdate.setVisible(false);
		pbUpdate.setManaged(false);
		content.getChildren().add(pbUpdate);

		elementsContainer = new VBox();
		content.getChildren().add(elementsContainer);

		// Runs whatever update a subclass overrides, before that subclass's own constructor body.
		update(options);

		getContent().add(content);
	}

	public PopupOptions getOptions()
	{
		return options;
	}

	public void update(PopupOptions options)
	{
		// When the same options object is passed again, no previous options are used, and only the
		// container checks prevent duplicates.
		PopupOptions previousOptions = (this.options == options) ? null : this.options;
		this.options = options;

		this.setAutoHide(this.options.autoHide);

		// Toggle visibility of progress/wait bar
		pbUpdate.setVisible(this.options.showProgress);
		pbUpdate.setManaged(this.options.showProgress);

		// Create elements
		if (!this.options.elements.isEmpty()) {
			for (Node node : this.options.elements) {
				// Skips nodes already in the container and nodes listed in the previous options.
				if( (previousOptions != null && previousOptions.elements.contains(node)) || elementsContainer.getChildren().contains(node) ) continue;
				elementsContainer.getChildren().add(node);

				if (node instanceof TextField || node instanceof TextArea) VBox.setMargin(node, new Insets(0,10,0,10));
			}
		}

		// Create Buttons
		if (this.options.buttons != null && !this.options.buttons.isEmpty())
		{
			// Created on the first update that has buttons, so a popup without buttons gets no
			// empty row.
			if (buttonsContainer == null)
			{
				buttonsContainer = new HBox(10);
				buttonsContainer.setAlignment(Pos.CENTER_RIGHT);
				content.getChildren().add(buttonsContainer);
				VBox.setMargin(buttonsContainer, new Insets(10,10,5,5));
			}

			for (Button button : this.options.buttons)
			{
				if( (previousOptions != null && previousOptions.buttons != null && previousOptions.buttons.contains(button)) || buttonsContainer.getChildren().contains(button) ) continue;
				buttonsContainer.getChildren().add(button);
			}
		}
	}

	public void updateProgress(double progress)
	{
		// This shows the bar even when the options had showProgress turned off.
		if (!pbUpdate.isVisible()) {
			pbUpdate.setVisible(true);
			pbUpdate.setManaged(true);
		}
		pbUpdate.setProgress(progress);
	}
}
