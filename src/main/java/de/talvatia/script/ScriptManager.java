package de.talvatia.script;

import de.talvatia.application.Log;
import de.talvatia.application.TcpServerThread;
import de.talvatia.common.Action;
import de.talvatia.common.Format;
import de.talvatia.common.ProcessAction;
import de.talvatia.common.SimpleProcess;
import de.talvatia.gui.fx.Application;
import de.talvatia.gui.fx.Popup;
import de.talvatia.gui.fx.PopupOptions;
import de.talvatia.gui.fx.TaskPopup;
import de.talvatia.model.AppType;
import de.talvatia.quantiflash.Const;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.script.parser.ScriptHeaderParser;
import de.talvatia.script.thread.ScriptCommunicator;
import de.talvatia.script.thread.ScriptWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.util.Callback;

/**
 * Loads the scripts of one plugin directory, keeps their names unique, and runs at most one script
 * process at a time.
 */
public class ScriptManager {

	private List<Script> scripts;
	private ProcessBuilder scriptProcessBuilder;
	private Process scriptProcess;
	private ScriptCommunicator scriptComm;
	private boolean isProcessing;
	private File pluginDirectory;
	private Popup taskPopup = null;

	public HashMap<String, String> globalVars = new HashMap<String, String>();
	
	/**
	 * The initializer.
	 * @param pluginPath is the name of the directory containing the plugins
	 * @throws IOException if a script can't be opened, or the path is not a directory
	 */
	public ScriptManager(String pluginPath) throws IOException {			
		this(new File(pluginPath));
	}
	
	/**
	 * Another initializer.
	 * @param pluginDir is a directory containing the plugins
	 * @throws IOException if a script can't be opened, or the path is not a directory
	 */
	public ScriptManager(File pluginDir) throws IOException {
		if (pluginDir.isDirectory() == false) {
			throw new IOException("A file was selected instead of a directory.");
		} else {
			this.pluginDirectory = pluginDir;
			this.scripts = new ArrayList<Script>();
			// File.listFiles gives no guaranteed order, so which of two equally named scripts gets
			// a suffix can vary between runs.
			File[] filePluginDir = pluginDir.listFiles();
			for(int i = 0; i < filePluginDir.length; i++) {
				try {
					ScriptType scriptType = ScriptType.getScriptType(filePluginDir[i]);
					if (scriptType.equals(ScriptType.INVALID) == false) {
						// Only files with a recognised extension and a header are loaded, always
						// in INI mode.
						if (ScriptHeaderParser.hasHeader(filePluginDir[i], scriptType.getCommentSequence()) == true) {
							this.scripts.add(new Script(filePluginDir[i], true));
							
							// The script just added is always the last element.
							Script thisScript = this.scripts.get(this.scripts.size()-1);
							
							// Change a lack of name to "noname".
							if ((thisScript != null) && (thisScript.getScriptName().isEmpty() == true)) {
								thisScript.setScriptName("noname");
							}
							
							// Check the script name, and if there is a duplicate, increment its suffix number.
							boolean allNamesUnique = false;
							// Compares the new script's name with every earlier script and
							// increments on each clash until a full pass finds none. For example,
							// with "A" and "A 2" loaded, a new "A" becomes "A 2" and then "A 3".
							while (allNamesUnique == false) {
								allNamesUnique = true;
								for (int j = 0; j < (this.scripts.size()-1); j++) {
									if (this.scripts.get(j).getScriptName().equals(this.scripts.get(this.scripts.size()-1).getScriptName()) == true) {
										this.scripts.get(this.scripts.size()-1).incrementScriptNameSuffix();
										allNamesUnique = false;
									}
								}
							}
						}
					}
				}
				catch (InvalidScriptException e) {
					Application.getInstance().log("SCRIPT MANAGER: " + e.getMessage());
					e.printStackTrace();
				}
				catch (UnsupportedScriptVersionException e) {
					Log.info("SCRIPT MANAGER: " + e.getMessage());
					Application.getInstance().log("SCRIPT MANAGER: " + e.getMessage());
				}
				catch (MalformedParameterValueException e) {
					Application.getInstance().log("SCRIPT MANAGER: " + e.getMessage());
					e.printStackTrace();
				}
			}
			// One builder is reused for every run, so environment entries added by earlier runs
			// stay in it. The same keys are overwritten on each run.
			scriptProcessBuilder = new ProcessBuilder();
		}
	}
	
	/**
	 * Returns a list of valid scripts.
	 * @return a list of Scripts
	 */
	public List<Script> getScripts() {
		return scripts;
	}
	
	/**
	 * Gets the script interpreter for the given script type (for Python tries to use the bundled Python)
	 * @param scriptType the runtime to be used by the script
	 * @return the interpreter path, or null if the script type needs no interpreter
	 */
	public static String getLauncherPath(ScriptType scriptType) {
		// Lookup order: first the configured launcher directory ("<dir>\rscript.exe"), then for
		// Python the bundled interpreter if present, else the bare command resolved from PATH.
		// Types with an empty execute command, such as BATCH, get null and are run directly.
		String st = scriptType.toString();
		if (scriptType.getExecuteCommand().isEmpty() == false) {	
			String commandPath = Application.getInstance().getHighLevelQueue().getProperty(
					Const.scriptLauncherDirectoryPropertyPrefix + st, "");
			if(commandPath.isEmpty() == false) {
				return commandPath + "\\" + scriptType.getExecuteCommand() + ".exe";
			}
			else {
				String baseDir = Application.getInstance().getApplicationDirectory();
				if (scriptType.equals(ScriptType.PYTHON)) {
					File embeddedPython = new File(baseDir + "\\runtime\\WPy32-372\\python-3.7.2\\python.exe");
					if (embeddedPython.exists()) {
						return baseDir + "\\runtime\\WPy32-372\\python-3.7.2\\python.exe";
					}
					
				}
				return scriptType.getExecuteCommand() + ".exe";
			}
		}
		return null;
	}
	
	/**
	 * Creates the key-value pairs for the script/process environment.
	 * Also provides information about the QuantiFlash Software.
	 * It is prudent to check for the variable "QUANTIFLASH_GUI_CONTROL": if equals "ON" continue, else stop.
	 * These variables are set as well:
	 * "QUANTIFLASH_GUI_CONTROL_VERSION" is a value similar to "1.0"
	 * "QUANTIFLASH_SOFTWARE_VERSION" is like "1.2.4"
	 * "QUANTIFLASH_TCPSERVER_STATUS" has a value of "ON" if the server is running, else "OFF"
	 * "QUANTIFLASH_TCPSERVER_PORT" contains the port number (as a string) for the server
	 * @param scriptType the runtime to be used by the script
	 * @return environment variables key-value pairs
	 */
	public static Map<String,String> getLauncherEnvironment(ScriptType scriptType) {
		// These entries are merged into the builder's environment on each run. PYTHONPATH is added
		// only when the bundled pyLibs directory exists.
		Map<String,String> env = new HashMap<>();
		env.put("QUANTIFLASH_GUI_CONTROL", "ON");
		env.put("QUANTIFLASH_GUI_CONTROL_VERSION", "1.0");
		env.put("QUANTIFLASH_SOFTWARE_VERSION", Application.getInstance().getSoftwareVersion().toString());
		TcpServerThread tcpServer = Application.getInstance().getTcpServer();
		env.put("QUANTIFLASH_TCPSERVER_STATUS", tcpServer.isServerRunning()? "ON":"OFF");
		env.put("QUANTIFLASH_TCPSERVER_PORT", "" + tcpServer.getSocketPort());
		String baseDir = Application.getInstance().getApplicationDirectory();
		switch (scriptType) {
		case PYTHON:
			File modules = new File(baseDir + "\\runtime\\pyLibs");
			if (modules.exists()) {
				env.put("PYTHONPATH", modules.getAbsolutePath());
			}
			break;

		default:
			break;
		}
		
		return env;
	}
	
	/**
	 * Installs a package for the given script type using the global installer and shows a popup wait screen
	 * @param m is the name of the module to be installed
	 * @param s is the script whose runtime gets the module
	 * @throws IOException in case of an IO issue
	 */
	public synchronized void installModule(final String m, Script s) throws IOException {
		// A null launcher (BATCH) means nothing is installed and no popup appears. For Python the
		// command is "python -u -m pip install ... <module>".
		String p = ScriptManager.getLauncherPath(s.getScriptType());
		if (p != null) {
			final SimpleProcess proc = new SimpleProcess();
			proc.setCommand(p);
			proc.addParams(s.getScriptType().getLaunchParams());
			proc.addParams(s.getScriptType().getModuleInstallParams(m));
			String es = s.getScriptType().getExecuteSuffix();
			if (es != null)
				proc.addParam(es);
			Application.getInstance().log("Executing PM process: " + proc.toString());
			Log.debug(proc.toString());
			PopupOptions options = new PopupOptions();
			final Label procMsg = new Label("");
			procMsg.setWrapText(true);
			procMsg.setPrefWidth(400);
			procMsg.setMaxWidth(400);
			procMsg.setMinHeight(50);
			options.elements.add(procMsg);
			// Cancelling the popup terminates the installer process.
			final TaskPopup popup = new TaskPopup("Install module \"" + m + "\"", null, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					proc.terminate();
					return null;
				}
			}, options.elements);
			// The first callback shows the popup, the second reports true once the process has
			// terminated, and the third marks the popup finished. UI work goes through
			// Platform.runLater.
			ProcessAction action = new ProcessAction(proc, new Callback<Action, Boolean>() {
				@Override
				public Boolean call(Action action) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							Application.getInstance().showPopupMessage(popup, null);
						}
					});
					return false;
				}
			}, new Callback<Action, Boolean>() {
				@Override
				public Boolean call(Action param) {
					if (proc.isTerminated()) {
						return true; 
					}
					return false;
				}
			}, new Callback<Action, Boolean>() {
				@Override
				public Boolean call(Action param) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							popup.setFinished();							
						}
					});
					return true;
				}
			});
			proc.setInputHandler(new Callback<String, Object>() {
				@Override
				public Object call(String param1) {
					// Each output line is matched against pip messages; a later match overrides an
					// earlier one. Only matched lines reach the label. For example, "  Downloading
					// files/foo-1.0.whl (12kB)" is shown as "Downloading foo-1.0.whl".
					Log.debug("IM: " + param1);
					String show = null;
					List<String> m1 = Format.patternMatch("Collecting (.*)", param1, 0);
					if (m1.size() > 1) {
						show = param1;
					}
					List<String> m2 = Format.patternMatch("  Downloading .*/([^/]+) \\(.*\\)", param1, 0);
					if (m2.size() > 1) {
						show = "Downloading " + m2.get(1);
					}
					List<String> m3 = Format.patternMatch("Installing (.*)", param1, 0);
					if (m3.size() > 1) {
						show = param1;
					}
					List<String> m4 = Format.patternMatch("Successfully installed (.*)", param1, 0);
					if (m4.size() > 1) {
						show = param1 + "\nPlease execute your script again.";
					}
					List<String> m5 = Format.patternMatch("\\s*Exception: (.*)", param1, 0);
					if (m5.size() > 1) {
						show = param1;
					}
					// Only shown for the requested module itself (case-insensitive), not for its
					// dependencies.
					List<String> m6 = Format.patternMatch("Requirement already satisfied: ([^\\s]+) .*", param1, 0);
					if (m6.size() > 1 && m6.get(1).equalsIgnoreCase(m)) {
						show = param1;
					}
					if (show != null) {
						Log.info(show);
						final String _result = show;
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								procMsg.setText(_result);
							}
						});
					}			
					return show;
				}
			});
			proc.setErrorHandler(new Callback<String, Object>() {
				@Override
				public Object call(String param1) {
					Log.debug("IME: " + param1);
					String show = null;
					List<String> m1 = Format.patternMatch("No matching distribution found for (.*)", param1, 0);
					if (m1.size() > 1) {
						show = param1;
					}
					if (show != null) {
						Log.info(show);
						final String _result = show;
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								procMsg.setText(_result);
								procMsg.setTextFill(Color.RED);
							}
						});
					} else {
						// An error-code line is not shown; it only turns the current label text
						// red.
						List<String> m2 = Format.patternMatch(".* failed with error code (\\d+) .*", param1, 0);
						if (m2.size() > 1) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									procMsg.setTextFill(Color.RED);
								}
							});
						}
					}
					return show;
				}
			});
			((QuantiFlashThread)Application.getInstance().getHighLevelQueue()).addPendingAppTypeAction(AppType.COMMON, action);;
		}
	}
	
	/**
	 * Executes the argument script.
	 * @param scriptName is the name of the script to execute.
	 * @param parameters is a list of parameters
	 * @param textFieldHandles is a map of all GUI text input elements
	 * @throws IOException in case of an IO issue
	 */
	public synchronized void executeScript(String scriptName, List<String> parameters, ConcurrentHashMap<String, Control> textFieldHandles) throws IOException {
		// The call does nothing while another script runs or is being started. isProcessing is set
		// before the lookup and reset on every early failure so later runs are not blocked.
		if (!isExecutingScript() && !isProcessing) {
			isProcessing = true;
			Script scriptToExecute = findScriptWithName(scriptName);
			if (scriptToExecute == null) {
				isProcessing = false;
				throw new IOException("Couldn't find script named \"" + scriptName + "\"");
			}
			List<String> cmd = new ArrayList<>();
			String p = ScriptManager.getLauncherPath(scriptToExecute.getScriptType());
			if (p != null) {
				cmd.add(p);
				cmd.addAll(scriptToExecute.getScriptType().getLaunchParams());
			}
			// Command order: launcher, launch params, script path, execute suffix, then the
			// caller's parameters verbatim. For example: "python -u plugin.py --gain=2".
			cmd.add(scriptToExecute.getFile().getPath());
			String es = scriptToExecute.getScriptType().getExecuteSuffix();
			if (es != null)
				cmd.add(es);
			cmd.addAll(parameters);
			Application.getInstance().log("Executing script process: " + cmd.toString());
			Log.debug(cmd.toString());
			scriptProcessBuilder.command(cmd);
			scriptProcessBuilder.environment().putAll(ScriptManager.getLauncherEnvironment(scriptToExecute.getScriptType()));
			try {
				scriptProcess = scriptProcessBuilder.start();
			} catch (IOException e2) {
				isProcessing = false;
				throw e2;
			}
			// The window and the communicator are created on the FX thread. The script's stdin
			// goes to the window; stdout and stderr go to the communicator. isProcessing stays
			// true after a successful start.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					ScriptWindow scriptWindow = new ScriptWindow(scriptProcess.getOutputStream());
					scriptWindow.init();
					scriptComm = new ScriptCommunicator(scriptProcess.getInputStream(), scriptProcess.getErrorStream(), 
							ScriptManager.this, scriptToExecute, textFieldHandles, scriptWindow);
					scriptComm.start();
				}
			});
		}
	}
	
	/**
	 * Terminates the currently running script.
	 */
	public synchronized void interruptScript() {
		this.scriptComm.interrupt();
		try {
			// Closes the script's stdin before destroying the process.
			scriptProcess.getOutputStream().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		scriptProcess.destroy();
		isProcessing = false;
		setTaskPopup(null);
	}
	
	/**
	 * Tries to find a loaded script with the given name and returns it
	 * @param scriptName is the name of the script to look for
	 * @return the script, or null if none has this name
	 */
	public Script findScriptWithName(String scriptName) {
		Script scriptToExecute = null;
		// Returns the first match. Scripts without a name entry are skipped.
		for (int i=0; i<scripts.size(); i++) {
			Script script = scripts.get(i);
			String sname = script.getScriptHeader().get(Script.Keys.NAME);
			if (sname == null)
				continue;
			if (sname.equals(scriptName)) {
				scriptToExecute = script;
				break;
			}
		}
		return scriptToExecute;
	}
	
	/**
	 * Checks if a script is being executed right now.
	 * @return a boolean
	 */
	public synchronized boolean isExecutingScript() {
		// True while a start is in progress or while the live communicator thread carries the
		// interrupt flag (a finished thread keeps the flag since Java 14).
		if (isProcessing) {
			return true;
		} else {
			if (this.scriptComm != null) {
				if (this.scriptComm.isAlive() && this.scriptComm.isInterrupted()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Returns the progress value contained in the CommandLine.
	 * @return a value between 0 and 100, or -1 if no communication thread could be found
	 */
	public synchronized int getProgressValue() {
		if (!isExecutingScript()) {
			// Reports completion (100) whenever no script is executing.
			return 100;
		}
		if (this.scriptComm != null) {
			return this.scriptComm.getProgressValue();
		} else {
			return -1;
		}
	}
	
	
	/**
	 * Returns the textual data send with the progress
	 * @return the progress text
	 */
	public String getProgressText() {
		if (scriptComm != null) {
			return scriptComm.getTaskText();
		}
		return "Thread lost.";
	}
	
	public synchronized Popup getTaskPopup() {
		return taskPopup;
	}

	public synchronized void setTaskPopup(Popup taskPopup) {
		this.taskPopup = taskPopup;
	}
	
	/*
	 * HELPER METHODS
	 */
	
	public boolean directoryChanged(String path) {
		return directoryChanged(new File(path));
	}
	
	public boolean directoryChanged(File path) {
		// File.equals compares path strings, so a relative and an absolute path to the same
		// directory count as changed.
		if (pluginDirectory.equals(path)) {
			return false;
		} else {
			return true;
		}
	}
}
