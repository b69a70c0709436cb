/*
 * Lets the user choose a directory of scripts, pick one script, fill in its parameters and run it
 * as a queued background action. When init runs, it restores the saved directory and calls
 * refreshScripts, which builds a ScriptManager and passes it to refreshSelectableScripts to fill
 * the combo box. Picking a script builds one ParameterControl per parameter through a fresh
 * ParameterControlFactory. ExecuteSelectedScript turns the control values into argument strings
 * and queues an Action whose callbacks start, poll and end the script. scriptManager and
 * paramCtrlFactory are shared by every handler, and the script-interface license check gates the
 * directory and execute actions.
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
import de.talvatia.script.gui.ParameterControl;
import de.talvatia.script.gui.ParameterControlFactory;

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

public class MenuScriptsController extends MenuController {

	@FXML protected VBox VBoxMain;
	@FXML protected Label LabelScriptDirectoryError;
	@FXML protected VBox VBoxParameters;

	@FXML protected ScrollPane ScrollPaneParameters;
	@FXML protected VBox VBoxScriptControlField;
	@FXML protected VBox VBoxScriptControlComboBox;
	@FXML protected TextField TextFieldDirectory;
	@FXML protected ComboBox<String> ComboBoxSelectScript;
	@FXML protected Button ButtonExecuteScript;
	@FXML protected Button ButtonBrowseDirectory;
	/**
	 * Both choosers are created once in init. The directory chooser serves the browse button, and
	 * the file chooser is used only when probing a script launcher fails.
	 */
	private DirectoryChooser ScriptDirectoryChooser;
	private FileChooser scriptLauncherFileChooser;
	
	@FXML private Label LabelScript;
	
	private final String directoryEmptyErrorText = "Directory has no scripts";
	private final String directoryNotExistsErrorText = "Directory doesn't exist";
	
	/**
	 * Set to null when the directory cannot be opened (IOException in refreshScripts). Most
	 * handlers test for null before use.
	 */
	private ScriptManager scriptManager;
	/**
	 * Stays null until the first script selection. Each selection replaces it, and
	 * clearVBoxParameters only empties it, never nulls it.
	 */
	private ParameterControlFactory paramCtrlFactory;
	
	@Override
	public void init() {
		super.init();
		
		// Applies the license state before the update handlers exist, so the controls start
		// correctly enabled or disabled.
		validateFeature();
		
		// Allowed features are read from the device in the app data, so the check is repeated
		// whenever the app mode changes or a connection event arrives.
		getApplication().registerUpdateHandler("appmode", new Callable<Integer>(){
			@Override
			public Integer call() throws Exception {
				validateFeature();
				return 0;
			}
		});
		
		getApplication().registerUpdateHandler("connect", new Callable<Integer>(){
			@Override
			public Integer call() throws Exception {
				validateFeature();
				return 0;
			}
		});
		
		TextFieldDirectory.setPromptText("{scripts}");
		// An empty saved value leaves the field empty, which makes the path lookups fall back to a
		// default scripts directory.
		String savedPath = getApplication().getHighLevelQueue().getProperty(Const.Properties.scriptDirectoryPath.toString(), "");
		TextFieldDirectory.setText(savedPath);
		// Removes the focus listener that the base class keeps for this field, so focus changes on
		// the directory field no longer run it.
		if (textFieldFocusListeners.containsKey(TextFieldDirectory)) {
			TextFieldDirectory.focusedProperty().removeListener(textFieldFocusListeners.get(TextFieldDirectory));
		}
		
		ScriptDirectoryChooser = new DirectoryChooser();
		ScriptDirectoryChooser.setTitle("Select directory with script files");
		
		scriptLauncherFileChooser = new FileChooser();
		scriptLauncherFileChooser.setTitle("Select directory with .exe that can launch this script");
		
		// older JavaFX versions do not resize the scroll pane with its content
		VBoxParameters.heightProperty().addListener(new ChangeListener<Number>() {
	        @Override public void changed(ObservableValue<? extends Number> observableValue, Number oldHeight, Number newHeight) {
	        	// The resize is applied only when the Java main version is below 8.
	        	if (getApplication().getJavaMainVersion() < 8)
	        		ScrollPaneParameters.setPrefHeight(newHeight.doubleValue());
	        }
	    });
		
		ComboBoxSelectScript.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
			@Override
			public void handle(ContextMenuEvent event) {
				Log.debug("a");
				
			}
		});
		
		
		// Loads the scripts for the restored or default directory.
		refreshScripts();
	}
	
	/**
	 * Without the license, clears the selection and the parameter controls and disables the combo
	 * box and directory field. With it, both are re-enabled. The execute button is not touched
	 * here.
	 */
	private void validateFeature() {
		if (!((AppData)getApplication().getHighLevelQueue().getAppData()).device.isAllowedFeature(Feature.SCRIPT_INTERFACE)) {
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
	 * Same license test as validateFeature, but it shows a popup and returns false, so action
	 * handlers can simply return early.
	 */
	private boolean allowUseOfFeature() {
		if (!((AppData)getApplication().getHighLevelQueue().getAppData()).device.isAllowedFeature(Feature.SCRIPT_INTERFACE)) {
			getApplication().showPopupMessage("Feature not available. Please get a script interface license.");
			return false;
		}
		return true;
	}
	
	/**
	 * Removes only the nodes the factory created, then empties the factory and resets the script
	 * label and its tooltip. Does nothing before the first selection.
	 */
	private void clearVBoxParameters() {	
		if(paramCtrlFactory != null)
		{  
			VBoxParameters.getChildren().removeAll(paramCtrlFactory.getControls());
			paramCtrlFactory.clear();
			LabelScript.setText("Script");
			setTooltip(LabelScript, "");
		}
	}
	
	/**
	 * Empty text removes the tooltip. Otherwise an existing Tooltip has its text replaced, and a
	 * new one is created only when none is set, 300 wide with wrapping.
	 */
	private void setTooltip(Control control, String text) {
		if (!text.isEmpty()) {
			if (control.tooltipProperty().getValue() == null) {
				Tooltip tip = new Tooltip(text);
				tip.setPrefWidth(300);
				tip.setWrapText(true);
				control.setTooltip(tip);
			} else {
				control.tooltipProperty().get().setText(text);
			}
		} else
			control.tooltipProperty().set(null);
	}
	
	
	/**
	 * Resets the selection, the items and the value, so refreshSelectableScripts can repopulate
	 * from scratch.
	 */
	private void refreshComboBoxSelectScript() {
		ComboBoxSelectScript.getSelectionModel().clearSelection();
		ComboBoxSelectScript.getItems().clear();
		ComboBoxSelectScript.setValue(null);
		ObservableList<String> items = ComboBoxSelectScript.getItems();
	    
		for (int i = 0; i < ComboBoxSelectScript.getItems().size(); i++)
			if (scriptManager.findScriptWithName(items.get(i)) == null) {
				items.remove(items.get(i));
				i--;
			}
	}
	
	/**
	 * The text field wins when it is non-empty. Otherwise the scripts folder under the application
	 * directory is used if it exists, else the one under the working directory. Example: an empty
	 * field and no application scripts folder give user.dir + "/scripts".
	 */
	private String getScriptDirectoryPath() {
		if (!TextFieldDirectory.getText().isEmpty())
			return TextFieldDirectory.getText();
		else {
			String path;
			String applicationDirectory = getApplication().getApplicationDirectory();
			if (new File(applicationDirectory + "/scripts").exists()) {
				path = applicationDirectory + "/scripts";
			} else
				path = System.getProperty("user.dir") + "/scripts";
			
			return path;
		}
	}
	
	private File getScriptDirectory() {
		return new File(getScriptDirectoryPath());
	}
	
	/**
	 * Old parameter controls are cleared first because the scripts they belong to may not exist in
	 * the new directory. The path is resolved the same way as in getScriptDirectoryPath.
	 */
	private void refreshScripts() {
		clearVBoxParameters();
		toggleParametersVisible();
		
		try {
			if (!TextFieldDirectory.getText().isEmpty())
				scriptManager = new ScriptManager(TextFieldDirectory.getText());
			else {
				String path;
				String applicationDirectory = getApplication().getApplicationDirectory();
				if (new File(applicationDirectory + "/scripts").exists()) {
					path = applicationDirectory + "/scripts";
				} else
					path = System.getProperty("user.dir") + "/scripts";
				
				getApplication().log("Start ScriptManager on Path " + path);
				
				scriptManager = new ScriptManager(path);
			}
			
		} catch (IOException e) {
			scriptManager = null;
			LabelScriptDirectoryError.setText(directoryNotExistsErrorText);
		}
		
		refreshSelectableScripts();
	}
	
	/**
	 * Chooses one of three states: a null manager shows the error label, a directory with scripts
	 * shows the script controls, and an empty directory shows the empty-directory text. setManaged
	 * is paired with setVisible so hidden nodes also give up their layout space.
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
			List<Script> scripts = scriptManager.getScripts();
			if (!scripts.isEmpty()) {
				for (Script script : scripts) {
					// A name is added only once, even when several scripts report the same name.
					if (!ComboBoxSelectScript.getItems().contains(script.getScriptName()))
						ComboBoxSelectScript.getItems().add(script.getScriptName());
				}
				
				VBoxScriptControlField.setManaged(true);
				VBoxScriptControlField.setVisible(true);
				LabelScriptDirectoryError.setVisible(false);
				LabelScriptDirectoryError.setManaged(false);
			} else {
				VBoxScriptControlField.setManaged(false);
				VBoxScriptControlField.setVisible(false);
				LabelScriptDirectoryError.setText(directoryEmptyErrorText);
				LabelScriptDirectoryError.setVisible(true);
				LabelScriptDirectoryError.setManaged(true);
			}
			
			// Reached only with a non-null manager. It updates the button for the now-cleared
			// selection.
			toggleExecuteButtonDisabled();
		}
	}
	
	/**
	 * For both the parameter box and its scroll pane, passes whether the factory holds any
	 * parameter controls to toggleNode. Does nothing while the factory is null.
	 */
	private void toggleParametersVisible() {
		if(paramCtrlFactory != null) {
			toggleNode(VBoxParameters, !paramCtrlFactory.getParameterControls().isEmpty());
			toggleNode(ScrollPaneParameters, !paramCtrlFactory.getParameterControls().isEmpty());
		}
	}
	
	/**
	 * Runs when the combo box selection fires an action. It rebuilds the parameter area for the
	 * chosen script. If the name matches no script, only the factory is emptied.
	 */
	@FXML
	public void DisplayScriptControlField(ActionEvent e) {
		if (scriptManager != null && !scriptManager.getScripts().isEmpty()) {
			clearVBoxParameters();
		
			Script script = scriptManager.findScriptWithName(ComboBoxSelectScript.getSelectionModel().getSelectedItem());
			if (script != null) {
				LabelScript.setText("Script\n" + script.getFile().getName());
				setTooltip(LabelScript, script.getFile().getName());
				
				List<HashMap<String, String>> parameters = script.getParameters();
				paramCtrlFactory = new ParameterControlFactory();
				// Keeps the execute button in step with the factory's overall validity as the user
				// edits values.
				paramCtrlFactory.validProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean wasValid, Boolean isValid) {
						ButtonExecuteScript.setDisable(isValid == false ? true : false);
					}
					
				});
				for (int i = 0; i < parameters.size(); i++) {
					ParameterControl control = paramCtrlFactory.createParameterControl(parameters.get(i));
					String globalVarName = parameters.get(i).get(Script.Keys.GLOBAL_VAR);
					// Preloads values remembered from earlier runs. Example: a parameter whose
					// GLOBAL_VAR is "x", with globalVars mapping "x" to "5", starts with "5".
					if (globalVarName != null && globalVarName.length() > 0 && scriptManager.globalVars.containsKey(globalVarName)) {
						String globalVarValue = scriptManager.globalVars.get(globalVarName);
						if (globalVarValue != null) {
							control.setStringValue(globalVarValue);
						}	
					}
					
					// Adds every node the control supplies, in parameter order, which
					// ExecuteSelectedScript relies on when it reads values back by index.
					VBoxParameters.getChildren().addAll(control.getControls());
				}
			} else {
				if (paramCtrlFactory != null)
					paramCtrlFactory.clear();
			}
		}
		
		toggleParametersVisible();
		toggleExecuteButtonDisabled();
	}

	/**
	 * Without the license, the typed path is wiped and nothing is reloaded or saved.
	 */
	@FXML
	public void DirectoryAction(ActionEvent e) {
		if (!allowUseOfFeature()) {
			TextFieldDirectory.setText("");
			return;
		}
		
		refreshDirectory();
	}
	
	/**
	 * Persists the path before reloading, so the next init restores the same directory.
	 */
	private void refreshDirectory() {
		getApplication().getHighLevelQueue().setProperty(Const.Properties.scriptDirectoryPath.toString(), TextFieldDirectory.getText());
		getApplication().getHighLevelQueue().savePreferences();
		refreshScripts();
		toggleParametersVisible();
	}
	
	/**
	 * Opens the chooser at the current script directory when it exists. A chosen directory is
	 * written into the field, and the event is fired at the field so that its own action handling
	 * processes the new path.
	 */
	@FXML
	public void DirectoryBrowseAction(ActionEvent e) {
		if (!allowUseOfFeature())
			return;
		
		File scriptDir = getScriptDirectory();
		if (scriptDir != null && scriptDir.exists())
			ScriptDirectoryChooser.setInitialDirectory(scriptDir);
		File f = ScriptDirectoryChooser.showDialog(getApplication().getPrimaryStage());
		if (f != null) {
			TextFieldDirectory.setText(f.getPath());
			TextFieldDirectory.fireEvent(e);
		}
	}
	
	/**
	 * Works as a toggle: with no script running it starts the selected one, and otherwise it
	 * interrupts the running one.
	 */
	@FXML
	public void ExecuteSelectedScript(ActionEvent e) {
		if (!allowUseOfFeature())
			return;
		
		final String scriptName = ComboBoxSelectScript.getValue();
		if (scriptName != null) {
			if (!scriptManager.isExecutingScript()) { // execute a script
				Script script = scriptManager.findScriptWithName(scriptName);

				final ScriptType scriptType = scriptManager.findScriptWithName(scriptName).getScriptType();
				final String scriptTypeName = scriptType.toString();

				// If a launcher path is known, the launcher is started and destroyed at once, only
				// to probe that it can be executed.
				try {
					String lPath = ScriptManager.getLauncherPath(script.getScriptType());
					if (lPath != null)
						Runtime.getRuntime().exec(new String[] { lPath }).destroy();
				} catch (IOException ey) {
					FileChooser.ExtensionFilter scriptLauncherExtFilter = new FileChooser.ExtensionFilter(scriptType.toString() + " executable", scriptType.getExecuteCommand() + ".exe");
					scriptLauncherFileChooser.getExtensionFilters().clear();
					scriptLauncherFileChooser.getExtensionFilters().add(scriptLauncherExtFilter);
					File selectedLauncher = scriptLauncherFileChooser.showOpenDialog(getApplication().getPrimaryStage());
					if (selectedLauncher != null) {
						File parentDirectory = selectedLauncher.getParentFile();
						if (parentDirectory != null) {
							File[] files = parentDirectory.listFiles();
							for (File f : files) {
								Log.debug(f.getName().toLowerCase() + " " + scriptTypeName + ".exe");
								if (f.getName().toLowerCase().equals(scriptType.getExecuteCommand() + ".exe")) {
									getApplication().getHighLevelQueue().setProperty(Const.scriptLauncherDirectoryPropertyPrefix + scriptTypeName, parentDirectory.getPath());
									getApplication().getHighLevelQueue().savePreferences();
									break;
								}
							}
						}
					}
					return;
				}

				// Builds one argument per script parameter, reading the factory controls by the
				// same index. This holds because DisplayScriptControlField created one control per
				// parameter, in order.
				final List<String> parameters = new ArrayList<String>(paramCtrlFactory.getParameterControls().size());
				
				List<HashMap<String, String>> scriptParameters = script.getParameters();
				for (int i = 0; i < scriptParameters.size(); i += 1) {
					ParameterControl pc = paramCtrlFactory.getParameterControls().get(i);
					if (pc.getStringValue() != null) {
						String parameterValue = pc.getStringValue();
						// Each argument is the type-specific parameter prefix plus the value. A
						// null value becomes an empty quoted string, and non-null values with a
						// GLOBAL_VAR are stored back for preloading.
						parameters.add(scriptType.addParameterSyntax(scriptParameters.get(i).get(Script.Keys.NAME)) + parameterValue);
						String globalVarName = scriptParameters.get(i).get(Script.Keys.GLOBAL_VAR);
						if (globalVarName != null && globalVarName.length() > 0)
							scriptManager.globalVars.put(globalVarName, pc.getStringValue());
					} else
						parameters.add(scriptType.addParameterSyntax(scriptParameters.get(i).get(Script.Keys.NAME)) + "\"\"");
				}
				
				boolean parameterMissing = false;
				for (String parameter : parameters) {
					if (parameter == null) {
						parameterMissing = true;
						break;
					}
				}
				
				if (!parameterMissing) {
					AppType appType = AppType.COMMON;
					
					// The popup stays open until it is closed explicitly, and its label receives
					// the progress text.
					PopupOptions popupOptions = new PopupOptions();
					popupOptions.autoHide = false;
					popupOptions.closeOnClick = false;
					popupOptions.showProgress = false;
					final Label scriptMsg = new Label("");
					popupOptions.elements.add(scriptMsg);
					Popup popup = Application.createPopup("Executing \"" + scriptName + "\"", popupOptions);
					// The callbacks use this captured manager, so changing directory while the
					// script runs does not redirect them to a new ScriptManager.
					final ScriptManager executingManager = scriptManager;
					
					// The first callback starts the script, and the second polls progress and
					// reports true once execution has stopped. The third interrupts the script,
					// hides the popup and resets the button text.
					Action action = new Action(
							popup,
							new Callback<Action, Boolean>() {
								@Override public Boolean call(final Action taskAction) {
									if (taskAction.getUserObject() instanceof Popup) {
										executingManager.setTaskPopup((Popup)taskAction.getUserObject());
									}
									try {
										executingManager.executeScript(scriptName, parameters, controlHandles);
									} catch (IOException e) {
										e.printStackTrace();
										taskAction.end();
										// JavaFX nodes must be changed on the FX application
										// thread, hence every UI update from these callbacks goes
										// through Platform.runLater.
										Platform.runLater(new Runnable() {
											@Override public void run() {
												getApplication().showPopupMessage("Script \"" + scriptName + "\" could not be started.");
											}
										});
										return false;
									}
									
									if (taskAction.getUserObject() instanceof Popup) {
										final Popup taskPopup = (Popup)taskAction.getUserObject();
										
										Platform.runLater(new Runnable() {
											@Override public void run() {
												// Switches the popup to progress display, and its
												// cancel callable interrupts the script.
												Application.getInstance().showPopupProgress(taskPopup, new Callable<Boolean>() {
							    					@Override public Boolean call() throws Exception {
							    						executingManager.interruptScript();
							    						return null;
							    					}
							    				});
											}
										});
									}
									
									return false;
								}
				        	},
				        	new Callback<Action, Boolean>() {
				    			@Override public Boolean call(Action taskAction) {
				    				if (taskAction.getUserObject() instanceof Popup) {
				    					final Popup taskPopup = (Popup)taskAction.getUserObject();
				    					
				    					Platform.runLater(new Runnable() {
											@Override public void run() {
												scriptMsg.setText(executingManager.getProgressText());
												// The progress value is a percentage: 50 becomes 0.5
												// on the bar, and a negative value leaves the bar
												// unchanged.
												if (executingManager.getProgressValue() >= 0)
													Application.getInstance().updatePopupProgress(taskPopup, ((double)(executingManager.getProgressValue())) / 100);
											}
				    					});

				    				}
				    				
				    				if (!executingManager.isExecutingScript())
				    					return true;
				    				return false;
				    			}
				    	 	},
				    	 	new Callback<Action, Boolean>() {
				    			@Override public Boolean call(Action taskAction) {
			    					executingManager.interruptScript();
			    					if (taskAction.getUserObject() instanceof Popup) {
			    						executingManager.setTaskPopup(null);
			    						final Popup taskPopup = (Popup)taskAction.getUserObject();
			    						Platform.runLater(new Runnable() {
			    							@Override
			    							public void run() {
			    								taskPopup.hide();
			    							}
			    						});
			    					}
			    					
			    					Platform.runLater(new Runnable() {
			    						@Override public void run() {
			    							ButtonExecuteScript.setText("Execute");				
			    						}
			    					});
			    			        return true;
				    			}
				    		});
					
					// A timeout is set only when the configured default is positive.
					if (Const.defaultScriptTimeout > 0)
						action.setTimeout(Const.defaultScriptTimeout);
					
					((QuantiFlashThread)getApplication().getHighLevelQueue()).addPendingAppTypeAction(appType, action);
					// The button now acts as a stop button. The third callback restores the
					// "Execute" text.
					ButtonExecuteScript.setText("Stop Script");
				}
			}
			else {
				scriptManager.interruptScript();
			}
		}
	}

	/**
	 * The button is disabled when the combo value matches no script. With a matching script and a
	 * factory, it follows validateControls, and it stays enabled when the factory is still null.
	 */
	private void toggleExecuteButtonDisabled() {
		boolean executeButtonDisabled = false;
		if (scriptManager != null) {
			Script script = scriptManager.findScriptWithName(ComboBoxSelectScript.getValue());
			if (script != null) {
				if (paramCtrlFactory != null) {
					executeButtonDisabled = !paramCtrlFactory.validateControls();
				}
			} else executeButtonDisabled = true;
		}
		
		ButtonExecuteScript.setDisable(executeButtonDisabled);
	}	
}
