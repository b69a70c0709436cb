package de.talvatia.script.thread;

import de.talvatia.gui.fx.Application;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * A window to display text-based information to the
 * user while the script is executing and to pass user input
 * to the script. The script itself can show or hide it
 * using appropriate commands.
 */
public class ScriptWindow  {

	private double xOffset = 0.0;
	private double yOffset = 0.0;

	/**
	 * The window containing the display and the input field.
	 */
	Stage popup = null;
	
	/**
	 * The area to display the script output
	 */
	@FXML TextArea TextAreaDisplay = null;
	
	/**
	 * The area to enter the user input
	 */
	TextField TextFieldInput = new TextField();
	
	
	VBox mainPane = new VBox();
	
	String displayText = "";
	
		
	
	/** Stream to write the user input towards the script **/
	BufferedWriter outputWriter;
	/**
	 * Wraps the script's stdin. ScriptCommunicator also writes replies through outputWriter, and
	 * every write is flushed so the script sees the line at once.
	 */
	OutputStream outputStream;
	
	public ScriptWindow(OutputStream stdInputStream) {
		TextAreaDisplay = new TextArea();
		this.outputStream = stdInputStream;
		// Without a charset argument, the writer encodes with the platform default.
		outputWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
	}
	
	/**
	 * Initializion of the Popup including creation of all its GUI Elements with their Event Functions
	 * 
	 */
	public void init() {
		popup = new Stage();
		popup.setX(80);
		popup.setY(80);
		popup.setTitle("Script Communication Window");
		
		// set default icon
		try (InputStream iconStream = Application.class.getResourceAsStream("/native/icon.png")) {
			popup.getIcons().add(new Image(iconStream));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		final Scene popupScene = new Scene(mainPane);
				
		// style the popup and scene
		popupScene.getStylesheets().add(Application.class.getResource("templates/application.css").toExternalForm());

		// Content of the Window
		mainPane.setPrefWidth(250);
		mainPane.setMaxHeight(Double.MAX_VALUE);
		mainPane.setFillWidth(true);
		mainPane.getChildren().add(TextAreaDisplay);
		mainPane.getChildren().add(TextFieldInput);
		
		TextAreaDisplay.setMaxHeight(Double.MAX_VALUE);
		TextAreaDisplay.setEditable(false);
		TextAreaDisplay.setWrapText(true);
		TextAreaDisplay.getStyleClass().add("text-area");
		TextAreaDisplay.setStyle("-fx-text-fill: #FFFFFF");
		
		// The text area follows the pane's height, so it fills the window above the input field.
		mainPane.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(javafx.beans.value.ObservableValue<? extends Number> observable, Number  oldValue, Number  newValue) {
				TextAreaDisplay.setPrefHeight(newValue.doubleValue());
			}
		});
		TextFieldInput.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// write user input to output stream
				try {
					Application.getInstance().log("SCRIPT USER INPUT: " + TextFieldInput.textProperty().getValueSafe());
					// Empty Enter still sends a bare newline, so a script waiting for a line can
					// continue. The field is cleared only after a non-empty send.
					if(!TextFieldInput.textProperty().getValueSafe().isEmpty()) {
						outputWriter.write(TextFieldInput.getText());
						outputWriter.newLine();
						outputWriter.flush();
						// clear User Input
						TextFieldInput.setText("");
					} else { // Enter pressed without String (e.g. for a pause)
						outputWriter.newLine();
						outputWriter.flush();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		TextFieldInput.setMinHeight(25);
		popup.setScene(popupScene);
	}
	
	/**
	 * Replaces the window content with sample Text nodes and adds the input field back last.
	 */
	public void textTest() {
		
		TextAreaDisplay.setVisible(false);
		TextAreaDisplay.setManaged(false);
		ScrollPane testPane = new ScrollPane();
		VBox test2Pane = new VBox();
		mainPane.getChildren().clear();
		final Text text = new Text();
		text.setText("script output aaaaaaaaaaaaa");
		text.setStyle("-fx-text-fill: #4F8B10");
		test2Pane.getChildren().add(text);
		
		Text text2 = new Text();
		text2.setText("bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
		text2.setFill(Color.RED);
		text2.setWrappingWidth(testPane.getWidth());
		test2Pane.getChildren().add(text2);
		testPane.setContent(test2Pane);
		mainPane.getChildren().add(testPane);
		mainPane.getChildren().add(TextFieldInput);

	}
	
	/**
	 * Add a line to the display
	 * @param line Text to add as new line. For multiline-Text use "\n"
	 */
	public synchronized void write(String line) {
		// let the window pop up in front of the application
		popup.toFront();
		// add the line to the content
		TextAreaDisplay.appendText(line + (char)10);
	}
	
	/**
	 * End the display
	 */
	public void end() {
		// Does nothing if init() never ran or the window was already closed.
		if(popup == null)
			return;

		// add the line to the content
		write("Press any key to exit...");
		
		// close window after user input
		TextAreaDisplay.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				ScriptWindow.this.close();
			}
		});
		// Replaces the input handler, so Enter no longer reaches the script. From here on, a key
		// in the display, Enter, or any typing closes the window.
		TextFieldInput.setOnAction(new EventHandler<ActionEvent>() {  
			@Override
			public void handle(ActionEvent event) {
				ScriptWindow.this.close();
			}
		});
		TextFieldInput.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				ScriptWindow.this.close();
			}
		});
	}
	
	public void enableInput() {
		TextFieldInput.setDisable(false);
	}
	
	/**
	 * Close the popup, make this object available for garbage collection
	 */
	public void close() {
		popup.hide();
		popup = null;
	}
	
	/**
	 * Requires init() to have created the stage.
	 */
	public void hide() {
		popup.hide();
	}
	
	public void show() {
		popup.show();
	}

	
	
}
