/*
 * Drives a JavaFX menu panel where the user picks a script directory, chooses a script, fills in
 * its parameters and runs it. init wires update handlers and dialogs, then refreshScripts builds a
 * ScriptManager for the directory, and refreshSelectableScripts fills the combo box or shows an
 * error label. Choosing a script replaces paramCtrlFactory with a fresh factory whose controls go
 * into VBoxParameters and whose validity drives the execute button. ExecuteSelectedScript reads
 * those controls index for index against the script's parameter list, then queues an Action that
 * starts, polls and ends the script behind a progress popup. The directory and execute handlers
 * first check the device's script interface licence.
 */
package de.talvatia.quantiflash.controller;

import de.talvatia.application.Log;
import de.talvatia.common.Action;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.gui.fx.Popup;
import de.talvatia.gui.fx.PopupOptions;
import de.talvatia.model.AppType;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.Const;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.script.Script;
import de.talvatia.script.ScriptManager;
import de.talvatia.script.ScriptType;
import de.talvatia.script.gui.ParameterControlFactory;
import de.talvatia.script.gui.TextParameterControl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Callback;

public class MenuScriptsControllerWithUnfinishedParameterClassImplementation extends MenuController {

	@FXML
	protected VBox VBoxMain;

	@FXML
	protected Label LabelScriptDirectoryError;

	@FXML
	protected VBox VBoxParameters;

	@FXML
	protected ScrollPane ScrollPaneParameters;

	@FXML
	protected VBox VBoxScriptControlField;

	@FXML
	protected VBox VBoxScriptControlComboBox;

	@FXML
	protected TextField TextFieldDirectory;

	@FXML
	protected ComboBox<String> ComboBoxSelectScript;

	@FXML
	protected Button ButtonExecuteScript;

	@FXML
	protected Button ButtonBrowseDirectory;

	/**
	 * Created once in init and reused by DirectoryBrowseAction, which resets its initial directory
	 * to the current script directory before each use.
	 */
	private DirectoryChooser ScriptDirectoryChooser;

	/**
	 * Used only when starting a script type's launcher throws IOException, so the user can locate
	 * the launcher executable.
	 */
	private FileChooser scriptLauncherFileChooser;

	/**
	 * Text label that displays the name of the currently selected script
	 */
	@FXML
	private Label LabelScript;

	/**
	 * Shown in LabelScriptDirectoryError when the manager opens the directory but finds no
	 * scripts.
	 */
	private final String directoryEmptyErrorText = "Directory has no scripts";
	private final String directoryNotExistsErrorText = "Directory doesn't exist";

	/**
	 * Rebuilt by every refreshScripts; left null when the directory cannot be opened, which hides
	 * the script control field.
	 */
	private ScriptManager scriptManager;
	/**
	 * Holds the parameter controls of the currently selected script; replaced on each selection
	 * and null until the first one, so most users check for null.
	 */
	private ParameterControlFactory paramCtrlFactory;

	/**
	 * Must run before the panel is used: it creates both choosers and loads the saved directory,
	 * and the closing refreshScripts depends on TextFieldDirectory already holding that path.
	 */
	public void init() {
		super.init();

		validateFeature();

		// Re-run the licence check when the app mode or the connection changes, because the device
		// data read by validateFeature may then differ.
		getApplication().registerUpdateHandler("appmode", new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				validateFeature();
				return 0;
			}
		});

		getApplication().registerUpdateHandler("connect", new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				validateFeature();
				return 0;
			}
		});

		TextFieldDirectory.setPromptText("{scripts}");
		// An empty default leaves the field blank, so path resolution falls back to a scripts
		// folder.
		String dir = getApplication().getHighLevelQueue().getProperty(Const.Properties.scriptDirectoryPath.toString(),
				"");
		TextFieldDirectory.setText(dir);

		// Detach the focus listener kept for this field in the inherited textFieldFocusListeners
		// map, if one is registered.
		if (textFieldFocusListeners.containsKey(TextFieldDirectory))
			TextFieldDirectory.focusedProperty().removeListener(textFieldFocusListeners.get(TextFieldDirectory));

		ScriptDirectoryChooser = new DirectoryChooser();
		ScriptDirectoryChooser.setTitle("Select directory with script files");

		scriptLauncherFileChooser = new FileChooser();
		scriptLauncherFileChooser.setTitle("Select directory with .exe that can launch this script");

		// Keeps the scroll pane's preferred height equal to the parameter box height, so the pane
		// follows its content as controls are added or removed.
		VBoxParameters.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				ScrollPaneParameters.setPrefHeight(newValue.doubleValue());
			}
		});

		ComboBoxSelectScript.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
			@Override
			public void handle(ContextMenuEvent event) {
				Log.debug("a");
			}
		});

		refreshScripts();
	}

	/**
	 * Sets the combo box and directory field enabled or disabled from the SCRIPT_INTERFACE
	 * permission; on denial it also clears the selection and parameter controls so no earlier
	 * script stays set up.
	 */
	private void validateFeature() {
		AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();

		if (!data.device.isAllowedFeature(Feature.SCRIPT_INTERFACE)) {
			ComboBoxSelectScript.getSelectionModel().clearSelection();

			clearVBoxParameters();
			toggleParametersVisible();

			ComboBoxSelectScript.setDisable(true);
			TextFieldDirectory.setDisable(true);
		} else {
			ComboBoxSelectScript.setDisable(false);
			TextFieldDirectory.setDisable(false);
		}
	}

	/**
	 * Check if the script interface can be used with the current dongle in
	 * place. Info: When the feature is disabled for the current dongle also all
	 * related controls for executing the scripts are disables.
	 * 
	 * @return true if the feature can be used, otherwise false
	 */
	private boolean allowUseOfFeature() {
		// Unlike validateFeature, this only shows a popup and leaves the controls as they are;
		// callers simply return when it yields false.
		AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();

		if (!data.device.isAllowedFeature(Feature.SCRIPT_INTERFACE)) {
			getApplication().showPopupMessage("Feature not available. Please get a script interface license.");
			return false;
		}
		return true;
	}

	/**
	 * Removes only the controls this factory created, leaving other children of VBoxParameters,
	 * then empties the factory and resets the label and its tooltip; does nothing before the first
	 * selection.
	 */
	private void clearVBoxParameters() {
		if (paramCtrlFactory != null) {
			VBoxParameters.getChildren().removeAll(paramCtrlFactory.getControls());
			paramCtrlFactory.clear();
			LabelScript.setText("Script");
			setTooltip(LabelScript, "");
		}
	}

	/**
	 * An empty text removes the tooltip; otherwise an existing tooltip is retexted, or a new one,
	 * 300 wide with wrapping, is created.
	 */
	private void setTooltip(Control c, String text) {
		if (!text.isEmpty()) {
			if (c.tooltipProperty().getValue() == null) {
				Tooltip tip = new Tooltip(text);
				tip.setPrefWidth(300.0);
				tip.setWrapText(true);
				c.setTooltip(tip);
			} else {
				c.tooltipProperty().get().setText(text);
			}
		} else {
			c.tooltipProperty().set(null);
		}
	}

	/**
	 * Clears the script list and the current selection.
	 */
	private void refreshComboBoxSelectScript() {
		ComboBoxSelectScript.getSelectionModel().clearSelection();
		ComboBoxSelectScript.getItems().clear();
		ComboBoxSelectScript.setValue(null);
		ObservableList<String> items = ComboBoxSelectScript.getItems();
		for (int i = 0; i < ComboBoxSelectScript.getItems().size(); i++) {
			// removes entries the script manager doesn't know
			if (scriptManager.findScriptWithName(items.get(i)) == null) {
				items.remove(items.get(i));
				i--;
			}
		}
	}

	/**
	 * get either the path from the application directory, or from a
	 * user-specified custom directory.
	 * 
	 * @return path to the current script directory
	 */
	private String getScriptDirectoryPath() {
		// Example: with the field empty and an application directory "/opt/qf" that contains
		// "scripts", the result is "/opt/qf/scripts"; without it, the working directory plus
		// "/scripts", whether or not that exists.
		String path = "";
		if (!TextFieldDirectory.getText().isEmpty()) {
			path = TextFieldDirectory.getText();
		} else {
			String dir = getApplication().getApplicationDirectory();
			if (new File(dir + "/scripts").exists()) {
				path = dir + "/scripts";
			} else {
				path = System.getProperty("user.dir") + "/scripts";
			}
		}
		return path;
	}

	/**
	 * The returned File may point to a directory that does not exist.
	 */
	private File getScriptDirectory() {
		return new File(getScriptDirectoryPath());
	}

	/**
	 * Resolves the directory the same way as getScriptDirectoryPath and also logs the fallback
	 * path; an IOException from the ScriptManager constructor leaves the manager null and sets the
	 * "doesn't exist" text.
	 */
	private void refreshScripts() {
		// Old parameter controls go first, since the new manager may not know the previously
		// selected script.
		clearVBoxParameters();
		toggleParametersVisible();

		try {
			if (!TextFieldDirectory.getText().isEmpty()) {
				scriptManager = new ScriptManager(TextFieldDirectory.getText());
			} else {
				String dir = getApplication().getApplicationDirectory();
				String path = "";
				if (new File(dir + "/scripts").exists()) {
					path = dir + "/scripts";
				} else {
					path = System.getProperty("user.dir") + "/scripts";
				}
				getApplication().log("Start ScriptManager on Path " + path);
				scriptManager = new ScriptManager(path);
			}
		} catch (IOException e) {
			scriptManager = null; // the path must be valid in order to scan for
			// scripts
			LabelScriptDirectoryError.setText(directoryNotExistsErrorText);
		}
		refreshSelectableScripts();
	}

	/**
	 * Three outcomes: no manager shows the error label with its current text, an empty script list
	 * shows the empty-directory text, otherwise names are listed and the control field shown;
	 * setManaged(false) with setVisible(false) makes hidden parts take no layout space.
	 */
	private void refreshSelectableScripts() {
		refreshComboBoxSelectScript();

		if (scriptManager == null) {
			VBoxScriptControlField.setManaged(false);
			VBoxScriptControlField.setVisible(false);
			LabelScriptDirectoryError.setVisible(true);
			LabelScriptDirectoryError.setManaged(true);
			clearVBoxParameters();
		} else {
			List<Script> validScripts = scriptManager.getScripts();
			if (!validScripts.isEmpty()) {
				// A name is added only once, so two scripts sharing a name show one entry, which
				// findScriptWithName then resolves.
				for (Script s : validScripts)
					if (!ComboBoxSelectScript.getItems().contains(s.getScriptName()))
						ComboBoxSelectScript.getItems().add(s.getScriptName());

				VBoxScriptControlField.setManaged(true);
				VBoxScriptControlField.setVisible(true);
				LabelScriptDirectoryError.setVisible(false);
				LabelScriptDirectoryError.setManaged(false);
			} else { // directory has no scripts
				VBoxScriptControlField.setManaged(false);
				VBoxScriptControlField.setVisible(false);
				LabelScriptDirectoryError.setText(directoryEmptyErrorText);
				LabelScriptDirectoryError.setVisible(true);
				LabelScriptDirectoryError.setManaged(true);
			}

			toggleExecuteButtonDisabled();
		}
	}

	/**
	 * Shows the parameter box and scroll pane only while the current factory has parameter
	 * controls; with no factory yet, visibility stays unchanged.
	 */
	private void toggleParametersVisible() {
		if (paramCtrlFactory != null) {
			toggleNode(VBoxParameters, !paramCtrlFactory.getParameterControls().isEmpty());
			toggleNode(ScrollPaneParameters, !paramCtrlFactory.getParameterControls().isEmpty());
		}
	}

	@FXML
	public void DisplayScriptControlField(ActionEvent event) {
		if (scriptManager != null && !scriptManager.getScripts().isEmpty()) {
			clearVBoxParameters();

			String scriptName = ComboBoxSelectScript.getSelectionModel().getSelectedItem();
			Script s = scriptManager.findScriptWithName(scriptName);

			if (s != null) {
				LabelScript.setText("Script\n" + s.getFile().getName());
				setTooltip(LabelScript, s.getFile().getName());

				List<HashMap<String, String>> list = s.getParameters();
				paramCtrlFactory = new ParameterControlFactory();
				// The execute button is disabled whenever the factory reports invalid input;
				// toggleExecuteButtonDisabled triggers that check through validateControls.
				paramCtrlFactory.validProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						ButtonExecuteScript.setDisable(!newValue);
					}
				});

				for (int i = 0; i < list.size(); i++) {
					for (Control ctrl : paramCtrlFactory.createParameterControl(list.get(i)).getControls()) {
						VBoxParameters.getChildren().add(ctrl);
					}
				}
			} else {
				// A selection the manager does not know empties the old factory but keeps it.
				if (paramCtrlFactory != null) {
					paramCtrlFactory.clear();
				}
			}
		}
		// Runs even without a manager, so the panel reflects the cleared state.
		toggleParametersVisible();
		toggleExecuteButtonDisabled();
	}

	@FXML
	public void DirectoryAction(ActionEvent event) {
		if (!allowUseOfFeature()) {
			TextFieldDirectory.setText("");
			return;
		}

		refreshDirectory();
	}

	/**
	 * The path is saved to preferences before rescanning, so it is stored even when the scan
	 * fails.
	 */
	private void refreshDirectory() {
		getApplication().getHighLevelQueue().setProperty(Const.Properties.scriptDirectoryPath.toString(),
				TextFieldDirectory.getText());
		getApplication().getHighLevelQueue().savePreferences();
		refreshScripts();
		toggleParametersVisible();
	}

	@FXML
	public void DirectoryBrowseAction(ActionEvent event) {
		if (!allowUseOfFeature()) {
			return;
		}

		// The dialog starts in the current script directory only when that directory exists.
		File scriptDirectory = getScriptDirectory();
		if (scriptDirectory != null && scriptDirectory.exists()) {
			ScriptDirectoryChooser.setInitialDirectory(scriptDirectory);
		}

		File file = ScriptDirectoryChooser.showDialog(getApplication().getPrimaryStage());
		if (file != null) {
			TextFieldDirectory.setText(file.getPath());
			// Re-fires the received event at the text field so the field's own action handler runs
			// with the chosen path.
			TextFieldDirectory.fireEvent(event);
		}
	}

	@FXML
	public void ExecuteSelectedScript(ActionEvent event) {
		if (!allowUseOfFeature()) {
			return;
		}

		String selectedItem = ComboBoxSelectScript.getValue();

		if (selectedItem != null) {
			if (!scriptManager.isExecutingScript()) {
				Script s = scriptManager.findScriptWithName(selectedItem);

				ScriptType sType = scriptManager.findScriptWithName(selectedItem).getScriptType();
				String strSType = sType.toString();

				try {
					// An empty execute command means no launcher is needed. Otherwise the launcher
					// is started and destroyed right away, only to learn whether it can be
					// started; e.g. saved directory "C:\tools" and command "python" give
					// "C:\tools\python".
					if (!sType.getExecuteCommand().isEmpty()) {
						String dir = getApplication().getHighLevelQueue().getProperty(
								Const.scriptLauncherDirectoryPropertyPrefix + strSType, "");
						String[] command = { dir + '\\' + sType.getExecuteCommand() };

						if (dir.isEmpty()) {
							Runtime.getRuntime().exec(sType.getExecuteCommand()).destroy();
						} else {
							Runtime.getRuntime().exec(command).destroy();
						}
					}

				} catch (IOException e) {
					// Lets the user locate the launcher; its folder is saved under the prefix plus
					// type name only if a file there, lowercased, equals the command plus ".exe",
					// e.g. "Python.exe" for "python". The method then returns without running, and
					// the next click probes again.
					FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
							sType.toString() + " executable", sType.getExecuteCommand() + ".exe");
					scriptLauncherFileChooser.getExtensionFilters().add(filter);
					File scriptLauncher = scriptLauncherFileChooser.showOpenDialog(getApplication().getPrimaryStage());
					if (scriptLauncher != null) {
						File dir = new File(scriptLauncher.getParent());
						File[] files = dir.listFiles();
						for (File f : files) {
							Log.debug(f.getName().toLowerCase() + " " + strSType + ".exe");
							if (f.getName().toLowerCase().equals(sType.getExecuteCommand() + ".exe")) {
								getApplication().getHighLevelQueue().setProperty(
										Const.scriptLauncherDirectoryPropertyPrefix + strSType, dir.getPath());
								getApplication().getHighLevelQueue().savePreferences();
								break; // already found launcher, no need to
								// continue search loop
							}
						}
					}
					return; // no need to continue, just check again if it is
					// possible to execute the launcher
				}

				// The size only sets capacity; the list starts empty and grows by one per text
				// control.
				final ArrayList<String> parameterValues = new ArrayList<String>(paramCtrlFactory
						.getParameterControls().size());

				List<HashMap<String, String>> idSet = s.getParameters();

				// Only text controls add an argument. Example: name "count" with text "5" gives
				// addParameterSyntax("count") + "5"; an empty field gives the same prefix plus two
				// quote marks, so the parameter is still passed.
				for (int i = 0; i < idSet.size(); i++) {
					if (paramCtrlFactory.getParameterControls().get(i) instanceof TextParameterControl) {
						TextField t = ((TextParameterControl) paramCtrlFactory.getParameterControls().get(i))
								.getTextField();
						if (t.getText() != null && !t.getText().isEmpty()) {
							parameterValues.add(sType.addParameterSyntax(idSet.get(i)
									.get(Script.Keys.NAME)) + t.getText());
						} else {
							parameterValues.add(sType.addParameterSyntax(idSet.get(i)
									.get(Script.Keys.NAME)) + "\"\"");
						}
					}
				}

				boolean problem = false;
				for (String pValue : parameterValues) {
					if (pValue == null) {
						problem = true;
						break;
					}
				}

				if (!problem) {
					AppType type = AppType.COMMON;
					// Kept so the end action can restore the button's label after it was changed
					// to "Stop Script".
					final String executeLabel = ButtonExecuteScript.getText();

					PopupOptions popupOptions = new PopupOptions();
					// The popup neither hides itself nor closes on a click; only the end action
					// hides it.
					popupOptions.autoHide = false;
					popupOptions.closeOnClick = false;

					final Label scriptMsg = new Label("");
					popupOptions.elements.add(scriptMsg);

					// Popup shown while the script is running
					Popup p1 = Application.createPopup("Executing \"" + selectedItem + "\"", popupOptions);

					// Register action for running script
					Action a1 = new Action(p1,
							// start action
							new Callback<Action, Boolean>() {
								@Override
								public Boolean call(Action a) {
									// Start action: hands the popup to the manager and starts the
									// script; an IOException ends the action and returns false. UI
									// work is posted with Platform.runLater.
									if (a.getUserObject() instanceof Popup) {
										scriptManager.setTaskPopup((Popup) a.getUserObject());
									}
									try {
										scriptManager.executeScript(selectedItem, parameterValues, controlHandles);
									} catch (IOException e) {
										e.printStackTrace();
										a.end();
										return false;
									}

									// Show progress popup
									if (a.getUserObject() instanceof Popup) {
										final Popup p = (Popup) a.getUserObject();
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												// The callable given to the progress popup
												// interrupts the running script.
												Application.getInstance().showPopupProgress(p, new Callable<Boolean>() {
													@Override
													public Boolean call() throws Exception {
														scriptManager.interruptScript();
														return null;
													}
												});
											}
										});
									}

									return false;
								}
							},
							// checker action
							new Callback<Action, Boolean>() {
								@Override
								public Boolean call(Action a) {
									// Update progress bar
									if (a.getUserObject() instanceof Popup) {
										final Popup p = (Popup) a.getUserObject();
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												// The progress value is taken as a percentage: 45
												// becomes 0.45 on the progress bar.
												scriptMsg.setText(scriptManager.getProgressText());
												Application.getInstance().updatePopupProgress(p,
														(double) scriptManager.getProgressValue() / 100.);
											}
										});
									}

									// True if the script execution finished
									// already
									if (!scriptManager.isExecutingScript()) {
										return true;
									} else {
										return false;
									}
								}
							},
							// end action: executes on end action success
							new Callback<Action, Boolean>() {
								public Boolean call(Action currentAction) {
									// Interrupting first stops a run that is still going when the
									// action ends; then the label is restored and the popup
									// hidden.
									scriptManager.interruptScript();

									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											ButtonExecuteScript.setText(executeLabel);
										}
									});

									// Close progress popup
									if (currentAction.getUserObject() instanceof Popup) {
										final Popup p = (Popup) currentAction.getUserObject();
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												p.hide();
											}
										});
									}

									return true;
								}
							});

					// Only a positive default timeout is applied; zero or less sets no timeout on
					// the action.
					if (Const.defaultScriptTimeout > 0) {
						a1.setTimeout(Const.defaultScriptTimeout);
					}

					// The high level queue must be a QuantiFlashThread for this cast to succeed.
					QuantiFlashThread t = (QuantiFlashThread) getApplication().getHighLevelQueue();
					t.addPendingAppTypeAction(type, a1);
					// The label only signals the stop role; whether a click stops or starts is
					// decided by isExecutingScript.
					ButtonExecuteScript.setText("Stop Script");
				}
			} else {
				scriptManager.interruptScript();
			}
		}
	}

	/**
	 * Only re-runs validation; the button changes through the validProperty listener added in
	 * DisplayScriptControlField, and nothing happens before a script is chosen.
	 */
	void toggleExecuteButtonDisabled() {
		if (paramCtrlFactory != null) {
			paramCtrlFactory.validateControls();
		}
	}
}
