/*
 * A popup dialog that never auto-hides or closes on click. It gets default OK and Cancel buttons
 * when neither its current options nor the new ones carry any buttons. Each default button runs
 * its callback, prints any exception and then hides the popup, whatever the callback returns.
 */
package de.talvatia.gui.fx;

import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;

public class DialogPopup extends Popup {

	// Associated button to trigger action
	protected Button buttonOk;
	protected Button buttonCancel;

	// Method to call on button click
	protected Callable<Boolean> onOk;
	protected Callable<Boolean> onCancel;

	public DialogPopup(String title, Callable<Boolean> onOk, Callable<Boolean> onCancel, List<Node> elements)
	{
		super(title);

		// The default buttons already exist at this point, because the Popup constructor called
		// update. Their handlers read these fields only at click time, so setting the fields now
		// still takes effect.
		this.onOk = onOk;
		this.onCancel = onCancel;
		if (elements != null) {
			PopupOptions options = new PopupOptions();
			options.elements.addAll(elements);
			update(options);
		}
	}

	public DialogPopup(String title, PopupOptions options)
	{
		super(title, options);
	}

	@Override
	public void update(PopupOptions options)
	{
		// Forced on every update, so the dialog stays open until a button is pressed.
		options.autoHide = false;
		options.closeOnClick = false;

		if ((this.options == null || this.options.buttons.isEmpty()) && options.buttons.isEmpty()) {
			// This check stops a second OK button being created when update runs again with empty
			// buttons.
			if (buttonOk == null) {
				buttonOk = new Button("OK");
				buttonOk.setDefaultButton(true);
				options.buttons.add(buttonOk);
				buttonOk.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						if (onOk != null) try {
							onOk.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
						hide();
					}
				});
			}
			if (buttonCancel == null) {
				buttonCancel = new Button("Cancel");
				buttonCancel.setCancelButton(true);
				options.buttons.add(buttonCancel);
				buttonCancel.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						if (onCancel != null) try {
							onCancel.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
						hide();
					}
				});
			}
		}

		super.update(options);
	}
}
