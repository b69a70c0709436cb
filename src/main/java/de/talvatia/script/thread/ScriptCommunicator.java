/*
 * Reads the script's standard output line by line, sorts each line by its output-type prefix and
 * acts on it: recording progress and task text, storing or printing global variables, asking the
 * user through FX popups, opening files, queuing control updates or echoing the line. Replies to
 * prompts and variable values go back to the script through the script window's writer. A second
 * reader drains the error stream alongside; cleanup joins it and then decides which error popup,
 * if any, to show. The script is always interrupted at the end of cleanup.
 */
package de.talvatia.script.thread;

import de.talvatia.application.Message;
import de.talvatia.gui.fx.Application;
import de.talvatia.gui.fx.Popup;
import de.talvatia.gui.fx.PopupOptions;
import de.talvatia.script.Script;
import de.talvatia.script.ScriptManager;
import de.talvatia.script.ScriptType;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class ScriptCommunicator extends StreamReaderThread {
	private ScriptManager scriptManager = null;
	private Script scriptToExecute = null;
	/**
	 * Stays -1 until the first valid progress line arrives.
	 */
	private int progressValue = -1;
	private String taskText = null;
	private int errorCode = 0;
	/**
	 * Lines of type ERROR are appended here, separated by newlines; a non-empty value makes
	 * cleanup show an error popup.
	 */
	private String errorMessage = "";
	/**
	 * Maps handle names to controls for the set commands; when null, those commands are ignored.
	 */
	private ConcurrentMap<String, Control> controlHandles = null;
	
	/**
	 * Created here but only started in initialize and joined in cleanup.
	 */
	private ErrorStreamReaderThread errorStreamReader = null;
	
	public ScriptCommunicator(InputStream stdOut, InputStream errorStream, ScriptManager scriptManager, Script scriptToExecute, ConcurrentMap<String, Control> controlHandles, ScriptWindow scriptComWindow) {
		super(stdOut,scriptComWindow);
		this.scriptManager = scriptManager;
		this.scriptToExecute = scriptToExecute;
		this.controlHandles = controlHandles;
		this.errorStreamReader = new ErrorStreamReaderThread(errorStream, scriptComWindow);
	}

	public String getTaskText() {
		return taskText;
	}
	
	public int getProgressValue() {
		return progressValue;
	}

	/**
	 * Each branch strips the type's string form from the front of the line, so the line is taken
	 * to begin with that prefix. Every branch returns true except ERROR and an interruption, which
	 * return false.
	 */
	@Override
	protected boolean scriptMainLoop(SimpleStringProperty line) {
		// **************************
		// Handle OutputTypes
		// **************************
		try {
			Application.getInstance().log("SCRIPT: " + line.getValue());
			OutputType outputType = OutputType.getOutputType(line.getValue());
			
			// handle Progress
			if (outputType == OutputType.PROGRESS) {
				try {
					// Double parsing then truncation, so a payload of 42.7 stores 42 and -0.5
					// stores 0; a bad number is logged and the old value kept.
					progressValue = Double.valueOf(line.getValue().substring(outputType.toString().length())).intValue();
					return true;
				} catch(NumberFormatException e) {
					Application.getInstance().log("SCRIPT ERROR: INVALID PROGRESS VALUE");
					return true;
				}
			} else if (outputType == OutputType.TASK) {
				// handle Task Description
				taskText = line.getValue().substring(outputType.toString().length());
				return true;
			} 
			else if (outputType == OutputType.GLOBAL_VAR) {
				// get the global var without the output type prefix
				String globalVar = line.getValue().substring(outputType.toString().length());
				// test if this is a assignment or just displays a var
				if(globalVar.contains("=")) {
					// split the var name from the assigned value
					int posOfEqualSign = globalVar.indexOf("=");
					// Only the first '=' splits, so "a = b=c" stores name "a" with value "b=c".
					String varName = globalVar.substring(0,posOfEqualSign).trim();
					String value = globalVar.substring(posOfEqualSign+1).trim();
					// add to map
					if(varName.length() > 0) {
						// An empty name, as in "=5", is dropped, but the line still counts as
						// handled.
						scriptManager.globalVars.put(varName, value);
					}
					return true;
				} else {
					String varNameToDisplay = globalVar.trim();
					// is a var name is given to be displayed ...
					// ... display the var
					try {
						// The value goes back to the script's standard input, so the script reads
						// it as the answer to its query.
						if(scriptWindow != null && scriptWindow.outputWriter != null) {
							if(scriptManager.globalVars.containsKey(varNameToDisplay)) {
								scriptWindow.outputWriter.write(scriptManager.globalVars.get(varNameToDisplay));
							}
							// The newline is written even for an unknown name, so the script reads
							// an empty line instead of waiting for input.
							scriptWindow.outputWriter.newLine();
							scriptWindow.outputWriter.flush();	
						}
						return true;
					} catch (IOException e) {
						e.printStackTrace();
						return true;
					}
				}			
			} else if (outputType == OutputType.INPUT) {
				// display popup to ask for input
				String popupText = line.getValue().substring(outputType.toString().length());
				popupText = popupText.trim();
				// One leading '=' after trimming is dropped, so "= Name?" and "Name?" give the
				// same prompt.
				if(popupText.startsWith("=")) {
					popupText = popupText.substring(1);
				}
				final String msg = popupText.length() > 0 ? popupText : "Enter value:"; 
				// show popup to user
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// create field to enter input in popup
						final List<Node> additionalElements = new ArrayList<Node>();
						// Runs on the FX thread because this loop runs on the reader thread; the
						// text field is placed in the confirm popup.
						final TextField inputField = new TextField();
						additionalElements.add(inputField);
						// hide taskpopup
						if(scriptManager.getTaskPopup() != null)
							scriptManager.getTaskPopup().hide();
						// show popup to ask user for input
						Application.getInstance().showPopupConfirm(msg, new Callable<Boolean>() {
							// Confirm: restore the task popup hidden above, then send the typed
							// text plus a newline to the script.
							@Override
							public Boolean call() throws Exception {
								// show taskpopup
								if(scriptManager.getTaskPopup() != null)
									scriptManager.getTaskPopup().show(scriptManager.getTaskPopup().getOwnerWindow());	
								/* Write the input to scripts std-in
								 */
								try {
									if(scriptWindow != null && scriptWindow.outputWriter != null) {
										scriptWindow.outputWriter.write(inputField.getText());
										scriptWindow.outputWriter.newLine();
										scriptWindow.outputWriter.flush();
									}
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								
								return null;
							}
						}, new Callable<Boolean>() {
							// Cancel ends the script instead of sending an answer.
							@Override
							public Boolean call() throws Exception {
								// show taskpopup
								if(scriptManager.getTaskPopup() != null)
									scriptManager.getTaskPopup().show(scriptManager.getTaskPopup().getOwnerWindow());								
								/* Kill the Process
								 */
								scriptManager.interruptScript();
								return null;
							}
						}, additionalElements);
					}
				});
				return true;
			} else if(outputType.equals(OutputType.CONFIRM)) {
				// display popup to ask for input
				String popupText = line.getValue().substring(outputType.toString().length());
				popupText = popupText.trim();
				// Text and button labels are separated by '|': "Proceed?|Yes|No" gives text
				// "Proceed?" and buttons "Yes" and "No". Trailing empty parts are dropped by
				// split, so "Proceed?|" falls back to the default buttons.
				final String[] splittedElements = popupText.split("\\|"); 
				final String s = splittedElements[0].trim(); // first element is text
				final List<Button> buttons = new ArrayList<Button>();
				for(int i = 1; i < splittedElements.length; i++) {
					buttons.add(new Button(splittedElements[i].trim()));  // further elements are button labels
				}
				// show popup to user
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// if user did not specify buttons ...
						if(buttons.isEmpty()) {
						   // ... provide the default buttons
							// 'Hide' the task popup ...
							if(scriptManager.getTaskPopup() != null)
								scriptManager.getTaskPopup().hide();
							// show popup to ask user for confirmation
							Application.getInstance().showPopupConfirm(s, new Callable<Boolean>() {
								// Default buttons reply with the fixed words "OK" or "Cancel",
								// which the script must compare against.
								@Override
								public Boolean call() throws Exception {
									// show taskpopup
									if(scriptManager.getTaskPopup() != null)
										scriptManager.getTaskPopup().show(scriptManager.getTaskPopup().getOwnerWindow());								
									/* Write OK to scripts std-in
									 */
									try {
										if(scriptWindow != null && scriptWindow.outputWriter != null) {
											scriptWindow.outputWriter.write("OK");
											scriptWindow.outputWriter.newLine();
											scriptWindow.outputWriter.flush();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									
									return null;
								}
							}, new Callable<Boolean>() {
								@Override
								public Boolean call() throws Exception {
									// show taskpopup
									if(scriptManager.getTaskPopup() != null)
										scriptManager.getTaskPopup().show(scriptManager.getTaskPopup().getOwnerWindow());								
									/* Write Cancel to scripts std-in
									 */
									try {
										if(scriptWindow != null && scriptWindow.outputWriter != null) {
											scriptWindow.outputWriter.write("Cancel");
											scriptWindow.outputWriter.newLine();
											scriptWindow.outputWriter.flush();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									return null;
								}
							});						
						}
						// if user did specify buttons ...
						else {
							// ... show them instead of default OK/Cancel
							final Popup popup = new Popup(s);
							// add button event handlers
							for(Button b : buttons) {
								// Each custom button writes its own label, so the script receives
								// exactly one of the labels it sent.
								b.setOnAction(new EventHandler<ActionEvent>() {
									@Override
									public void handle(ActionEvent event) {
										// show taskpopup
										if(scriptManager.getTaskPopup() != null)
											scriptManager.getTaskPopup().show(scriptManager.getTaskPopup().getOwnerWindow());									
										// write to scripts std-in
										try {
											if(scriptWindow != null && scriptWindow.outputWriter != null) {
												scriptWindow.outputWriter.write(b.getText());
												scriptWindow.outputWriter.newLine();
												scriptWindow.outputWriter.flush();
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
										// The popup is built with autoHide and closeOnClick off,
										// so a button press is the only way it closes here.
										popup.hide();
									}
								});
							}
							/* Show popup
							 */
							PopupOptions myOptions = new PopupOptions();
							myOptions.autoHide = false;
							myOptions.closeOnClick = false;
							myOptions.buttons = buttons;
							// 'Hide' the task popup ...
							if(scriptManager.getTaskPopup() != null)
								scriptManager.getTaskPopup().hide();
							Application.getInstance().showPopupMessage(popup, myOptions);	
						}
							
					}
				});
				return true;
			} else if (outputType == OutputType.ERROR) {
				// collect error
				String errorMessageFromBuffer = line.getValue().substring(outputType.toString().length());
				if(errorMessageFromBuffer != null && errorMessageFromBuffer.length() > 0) {
					if(errorMessage.length() > 0)
						errorMessage += "\n";
					errorMessage += errorMessageFromBuffer;
				}
				// Unlike every other type, an ERROR line returns false.
				return false;
			} else if(outputType == OutputType.CONSOLE) {
				String command = line.getValue().substring(outputType.toString().length());
				// Only an exact "hide" or "show", ignoring case, acts; any other payload,
				// including one with spaces, is ignored.
				if(command.equalsIgnoreCase("hide")) {
					// hide console
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							scriptWindow.hide();
						}
					});
					
				}
				else if(command.equalsIgnoreCase("show")) {
					// show console
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							scriptWindow.show();
						}
					});
				}
				return true;
			} else if(outputType == OutputType.OPEN) { // open file or directory with the desktop's default application
				// The rest of the line is used untrimmed as the path.
				File fileToOpen = new File(line.getValue().substring(outputType.toString().length()));
				try {
					Desktop.getDesktop().open(fileToOpen);
				} catch (UnsupportedOperationException e1) {
					// Each failure is reported as a line in the script window rather than being
					// sent to the script.
					writeLine("QTF ERROR: #open operation not supported on this system!");
				} catch (IllegalArgumentException e1) {
					writeLine("QTF ERROR: File \"" + fileToOpen.getPath() + "\" doesn't exist!");
				} catch (IOException e1) {
					writeLine("QTF ERROR: File \"" + fileToOpen.getPath() + "\" is not launchable!");
				} catch (SecurityException e1) {
					writeLine("QTF ERROR: Security Manager denied opening the file \"" + fileToOpen.getPath() + "\"!");
				} catch (Exception e1) {
					writeLine("QTF ERROR: Failed to open file \"" + fileToOpen.getPath() + "\"");
				}
				return true;
			} else if (outputType == OutputType.SET || outputType == OutputType.SETINDEX) {
				// "#set <handle>=<value>" or "#setindex <handle>=<index>", split at the first '=' like
				// "#var". The handle is a key of controlHandles, e.g. "MenuHomeController.TextFieldCountRate".
				// Unknown handles are ignored.
				String assignment = line.getValue().substring(outputType.toString().length());
				int posOfEqualSign = assignment.indexOf("=");
				// Position 0 is rejected as well as -1, so an empty handle name such as "=5" does
				// nothing.
				if (posOfEqualSign > 0 && controlHandles != null) {
					Control control = controlHandles.get(assignment.substring(0, posOfEqualSign).trim());
					String value = assignment.substring(posOfEqualSign + 1).trim();
					PackageSetControl packageSetControl = null;
					// Text fields accept only set; combo boxes accept both set and setindex, with
					// the value passed as a string either way.
					if (control instanceof TextField && outputType == OutputType.SET) {
						packageSetControl = new PackageSetTextField((TextField) control, value);
					} else if (control instanceof ComboBox) {
						@SuppressWarnings("unchecked")
						ComboBox<String> comboBox = (ComboBox<String>) control;
						packageSetControl = new PackageSetComboBoxString(comboBox, value);
					}
					if (packageSetControl != null) {
						// The control is not changed here; a message is queued, and its type
						// depends on the command.
						Application.getInstance().getHighLevelQueue().addMessage(new Message(outputType == OutputType.SET
								? Message.MessageType.SET_CONTROL_VALUE : Message.MessageType.SET_COMBOBOX_INDEX, packageSetControl));
					}
				}
				return true;
			}
			else if (outputType == OutputType.STANDARD) {
				// Types other than those handled above fall through to the final return true
				// without output.
				writeLine(line.getValue()); // write to --> script window
			} 
			// continue using the reader in the run() method
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	@Override
	protected void cleanup() {
		try {
			synchronized (errorStreamReader) {
				// Waits up to three seconds so the error reader can finish filling its buffer
				// before it is inspected below.
				errorStreamReader.join(3000);
			}
		} catch (InterruptedException e) {}
		errorStreamReader.interrupt();
		
		// close the scriptWindow
		if(scriptWindow != null) {
			// The window is ended on the FX thread; the field is cleared there, after end has been
			// called.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					scriptWindow.end();
					scriptWindow = null;// release resources
				}
			});
		}
		
		if((errorStreamReader != null && errorStreamReader.getBuffer().length() > 0) || errorMessage.length() > 0) {
			// Null when the error stream produced nothing, so the later checks can tell the two
			// error sources apart.
			String errorMessageFromStd = errorStreamReader != null && errorStreamReader.getBuffer().length() > 0 ? errorStreamReader.getBuffer().toString() : null;

			/*
			 * After the Threads died for any reason, handle error messages
			 */
			boolean isErrorHandled = false;
			if(scriptToExecute.getScriptType().equals(ScriptType.PYTHON)) {
				java.util.List<Pattern> errorPatterns = new ArrayList<Pattern>();
				Pattern p1 = Pattern.compile("ModuleNotFoundError: No module named '(.*)'");
				Pattern p2 = Pattern.compile("ImportError: Missing optional dependency '(.*)'");
				// The first two patterns take the quoted name; the third takes a dotted name such
				// as "pandas.io".
				Pattern p3 = Pattern.compile("ImportError: No module named ([\\w\\.]+)"); // e.g. "ImportError: No module named pandas" 
				
				errorPatterns.add(p1);
				errorPatterns.add(p2);
				errorPatterns.add(p3);
				
				Matcher m = null;
				if(errorMessageFromStd != null) {
					for(Pattern errPattern : errorPatterns) {
						m = errPattern.matcher(errorMessageFromStd);
						// The loop stops at the first pattern that matches; otherwise m is left
						// holding the last pattern's matcher.
						if(m.find(0)) {
							break;
						}
					}
				}
				// find any match?
				if(errorMessageFromStd != null && m != null && m.find(0)) {
					// find(0) resets and searches again, so group(1) is valid only when the
					// remaining matcher really matched.
					System.out.println(m.toMatchResult().toString());
					
					// For "ModuleNotFoundError: No module named 'numpy'" this is "numpy".
					final String module = m.group(1);
					if(module.startsWith("ape.")) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								Application.getInstance().showPopupConfirm("APE classes required in modules path or in script folder 'ape'!", null, null);
							}
						});
					} else { // install python module
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								final List<Node> additionalElements = new ArrayList<Node>();
								String moduleAlias = null;
								try {
									// filename of the module-aliases properties file
									String aliasesFileName = Application.getInstance().getApplicationDirectory() + "\\runtime\\pyLibs\\module-aliases.properties";
									// The aliases file is optional; when it is missing or lacks
									// the module, the detected name itself is installed.
									File aliasesFileHandle = new File(aliasesFileName);
									if(aliasesFileHandle.exists()) {
										Properties aliasProps = new Properties();
										try (FileInputStream aliasIn = new FileInputStream(aliasesFileHandle)) {
											aliasProps.load(aliasIn);
										}
										// module name known?
										if(aliasProps.containsKey(module)) {
											moduleAlias = aliasProps.getProperty(module);
										} 
									}
								} catch (IOException e1) {
									e1.printStackTrace();
								}
								final String moduleToInstall = moduleAlias != null ? moduleAlias : module; 
								// ask user whether to install the module
								Application.getInstance().showPopupConfirm("Missing Module '" + module + "'. Install" + (moduleAlias != null ? " module '" + moduleAlias + "'" : "") + "?", new Callable<Boolean>() {
									@Override
									public Boolean call() throws Exception {
										// Only the confirm answer installs; the cancel callback is
										// null.
										scriptManager.installModule(moduleToInstall, scriptToExecute);
										return null;
									}
								}, null, additionalElements);
							}
						});

					}
					// Set for both the "ape." hint and the install offer, so the generic error
					// popup below is skipped.
					isErrorHandled = true; // not displaying error-stream message in a popup
				}
			}
			if(!isErrorHandled && (errorMessageFromStd != null || errorMessage.length() > 0)) {
				String errorMessageToUser = "";
				final String popupContent = errorMessageFromStd;
				// ERROR lines from the script take precedence over the raw error stream as the
				// headline.
				if(errorMessage.length() > 0) {
					errorMessageToUser = errorMessage.trim();
				} else if(errorMessageFromStd != null) {
					// get the last row of the script output
					int lastRow = errorMessageFromStd.substring(0, errorMessageFromStd.length() - 1).lastIndexOf("\n");
					// The search skips the final character, so a trailing newline does not make
					// the last row empty: for "a\nb\n" it searches "a\nb", finds index 1 and takes
					// "b". A newline at index 0 or none at all uses the whole text.
					if(lastRow > 0) {
						errorMessageToUser = errorMessageFromStd.substring(lastRow + 1).trim();
					} else {
						errorMessageToUser = errorMessageFromStd.trim();
					}	
				}
				final String headLine = "SCRIPT ERROR: " + errorMessageToUser;
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// create the options for the popup
						final PopupOptions options = new PopupOptions();
						options.autoHide = false;
						options.closeOnClick = false;
						if(popupContent != null) {
							// The full error-stream text is shown below the headline, even when
							// the headline came from ERROR lines.
							options.elements.add(new Label(popupContent));
						}
						final Button button = new Button("OK");
						options.buttons.add(button);
						final javafx.stage.Popup popup = Application.getInstance().showPopupMessage(headLine, options);
						button.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								popup.hide();
							}
						});
					}
		
				});
			}
		}
		Application.getInstance().log("Terminating script process");
		// Reached on every cleanup path, whether or not an error was shown.
		scriptManager.interruptScript();

	}

	@Override
	protected void initialize() {
		// Runs the error-stream reader next to this reader, so the script cannot stall on a full
		// error pipe and its output is ready for cleanup.
		errorStreamReader.start();
	}

	/**
	 * Carries a target text field and its new value inside a queued set message; the private
	 * constructor limits creation to this class.
	 */
	public class PackageSetTextField extends PackageSetControl {
		protected TextField control = null;

		private PackageSetTextField(TextField textField, String valueToSet) {
			super();
			this.control = textField;
			this.valueToSet = valueToSet;
		}

		public TextField getTextField() {
			return control;
		}
	}

	
	
	/**
	 * Carries a target combo box and the raw value, used for both set and setindex messages.
	 */
	public class PackageSetComboBoxString extends PackageSetControl {
		protected ComboBox<String> control = null;

		private PackageSetComboBoxString(ComboBox<String> comboBox, String valueToSet) {
			super();
			this.control = comboBox;
			this.valueToSet = valueToSet;
		}

		public ComboBox<String> getComboBox() {
			return control;
		}
	}

	public abstract class PackageSetControl {
		/**
		 * Holds the trimmed text after '=' in a set or setindex line.
		 */
		public String valueToSet = null;
	}
}
