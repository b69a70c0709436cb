package de.talvatia.gui.fx;

import de.talvatia.application.Log;
import de.talvatia.common.Format;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

/**
 * @brief The base class to manage all controllers needed for the GUI classes
 */
public abstract class Controller implements IController {

	// Reference to the application controller
	private Application application;

	// Access to the pane controlled by this view
	private Pane pane;

	// Access to the {@link Control} instances assigned to a specific controller
	protected static ConcurrentHashMap<String, Control> controlHandles = new ConcurrentHashMap<>();

	// Hold added change listeners for TextFields
	protected HashMap<TextField, ChangeListener<Boolean>> textFieldFocusListeners;

	// Key Pressed Handler for integer text fields
	protected EventHandler<KeyEvent> integerTextFieldKeyHandler = new EventHandler<KeyEvent>() {
		@Override
		public void handle(KeyEvent event) {
			// Only UP and DOWN presses are handled; consuming them keeps the caret from moving.
			if (!event.isConsumed() && event.getEventType().equals(KeyEvent.KEY_PRESSED)
				&& (event.getCode().equals(KeyCode.UP) || event.getCode().equals(KeyCode.DOWN)) ) {
				event.consume();
				if (event.getSource() instanceof TextField) {
					TextField tfield = (TextField) event.getSource();
					String text = tfield.getText();
					int caretPosition = tfield.getCaretPosition();

					// power counts the characters right of the caret, so the step hits the digit
					// left of it: "1234" with caret 2 gives power 2, and UP makes 1334.
					int power = (text.startsWith("-")) ? (text.length() - caretPosition) : (text.length() - caretPosition);
					int step = 0;
					if (event.getCode().equals(KeyCode.UP)) step = 1;
					if (event.getCode().equals(KeyCode.DOWN)) step = -1;

					int oldValue = Format.parseInt(text);
					int newValue = oldValue + step * (int)Math.pow(10,(double)power);
					int newPos = caretPosition;
					// Keeps the caret on the same digit when the digit count changes: "999" with
					// caret 3 plus 1 gives 1000, caret 4.
					if (Math.floor(Math.log10(Math.abs(newValue))) > Math.floor(Math.log10(Math.abs(oldValue)))) newPos = caretPosition + 1;
					if (Math.floor(Math.log10(Math.abs(newValue))) < Math.floor(Math.log10(Math.abs(oldValue)))) newPos = caretPosition - 1;

					final int finalNewPos = newPos;
					final int finalNewValue = newValue;
					// Applied after the key event finishes; firing onAction afterwards treats the
					// new value like a confirmed entry.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							tfield.setText(""+finalNewValue);
							tfield.positionCaret(finalNewPos);
							if (tfield.getOnAction() != null) tfield.getOnAction().handle(new ActionEvent(event.getSource(), event.getTarget()));
						}
					});
				}
			}
		}
	};

	@Override
	public Application getApplication() {
		return application;
	}

	@Override
	public void setApplication(Application application) {
		this.application = application;
	}

	@Override
	public Pane getPane() {
		return pane;
	}

	@Override
	public void setPane(Pane pane) {
		this.pane = pane;
	}

	/**
	 * Get a control handle by its name
	 *
	 * @param name	The name.
	 * @return		A {@link Control} instance with this name.
	 */
	public static Control getControlHandle(String name)
	{
		return controlHandles.get(name);
	}

	/**
	 * Initialization of controller after FXML loading
	 */
	@FXML
	protected void initialize() {
		// Runs after FXML injection; scans only fields declared by the concrete class, not
		// inherited ones.
		textFieldFocusListeners = new HashMap<>();

		// load control handles
		for(Field field : this.getClass().getDeclaredFields()) {
			try {
				field.setAccessible(true);
				if (Control.class.isInstance(field.get(this))) {
					Log.debug("Identify Control " + this.getClass().getSimpleName() + "." + field.getName());
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			finally {
				field.setAccessible(false);
			}

			// determine special GUI control elements to assign default properties
			if (field.getType().equals(TextField.class))
			{
				try {
					field.setAccessible(true);
					final TextField tfield = (TextField) field.get(this);
					controlHandles.put(this.getClass().getSimpleName() + "." + field.getName(), tfield);
					field.setAccessible(false);

					// if text field has a predefined action, also fire the action on loosing focus
					if (tfield.getOnAction() != null)
					{
						// On focus loss (new value false) the field fires an ActionEvent, so its
						// action also runs when the user leaves the field.
						ChangeListener listener = new ChangeListener<Boolean>() {

							@Override
							public void changed(ObservableValue<? extends Boolean> value, Boolean b, Boolean b1) {
								if (!b1) {
									tfield.fireEvent(new ActionEvent());
								}
							}
						};
						textFieldFocusListeners.put(tfield, listener);
						tfield.focusedProperty().addListener(listener);
					}
					// The arrow-key stepping is attached only to fields styled "textfield-int"
					// that have no key handler of their own.
					if (tfield.getStyleClass().contains("textfield-int") && tfield.getOnKeyPressed() == null)
					{
						tfield.addEventFilter(KeyEvent.KEY_PRESSED, integerTextFieldKeyHandler);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}

			}
			else if (field.getType().equals(ComboBox.class))
			{
				try {
					field.setAccessible(true);
					final ComboBox box = (ComboBox) field.get(this);
					controlHandles.put(this.getClass().getSimpleName() + "." + field.getName(), box);
					field.setAccessible(false);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Initialization of controller
	 */
	@Override
	public void init()
	{
	}

	/**
	 * Toggle node visibility -> if visible hide it, otherwise show it
	 *
	 * @param node	The node to be toggled
	 */
	@Override
	public void toggleNode(Node node)
	{
		// Managed follows visibility so a hidden node takes no layout space.
		if (node.isVisible()) {
			node.setVisible(false);
			node.setManaged(false);
		}
		else {
			node.setVisible(true);
			node.setManaged(true);
		}
	}

	/**
	 * Set the visibility of a node
	 *
	 * @param node		The node
	 * @param visible	The new visibility setting
	 */
	public void toggleNode(Node node, boolean visible)
	{
		if (node.isVisible() && !visible) {
			node.setVisible(false);
			node.setManaged(false);
		}
		else if (!node.isVisible() && visible) {
			node.setVisible(true);
			node.setManaged(true);
		}
	}

	/**
	 * Update a text field without modifying its caret position
	 *
	 * @param field		Text field to update
	 * @param text		New text to set
	 */
	public void updateTextField(TextField field, String text)
	{
		int caretPosition = field.getCaretPosition();
		field.setText(text);
		// Restores the caret position read before the text was replaced.
		field.positionCaret(caretPosition);
	}
}
