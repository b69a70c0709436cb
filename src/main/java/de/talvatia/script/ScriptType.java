package de.talvatia.script;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents different script/plugin types with its specific syntax.
 */
public enum ScriptType {
	INVALID, PYTHON, R_SCRIPT, BATCH;
	
	/**
	 * The static factory method to read a file's extension and return its according script type.
	 * @param scriptFile any file object
	 * @return either some ScriptType or INVALID
	 */
	public static ScriptType getScriptType(File scriptFile) {
		// The extension match is case-sensitive, so "plugin.R" or "plugin.PY" gives INVALID.
		if (scriptFile.getPath().endsWith(".py")) {
			return PYTHON;
		} else if (scriptFile.getPath().endsWith(".bat")) {
			return BATCH;
		} else if (scriptFile.getPath().endsWith(".r")) {
			return R_SCRIPT;
		} else {
			return INVALID;
		}
	}
	
	/**
	 * Returns the character sequence to start a comment.
	 * @return comment char/ sequence
	 */
	public String getCommentSequence() {
		switch (this) {
			case PYTHON:
				return "#";
			case BATCH:
				return "REM";
			case R_SCRIPT:
				return "#";
			default:
				// INVALID has no comment marker.
				return "";
		}
	}	
	
	/**
	 * Returns the shell command to execute this script type.
	 * @return the command to execute scripts
	 */
	public String getExecuteCommand() {
		switch (this) {
		case PYTHON:
			return "python";
		case R_SCRIPT:
			return "rscript";
		default:
			// An empty command means the script runs without an interpreter; getLauncherPath then
			// returns null.
			return "";
		}
	}
	
	/**
	 * Returns a suffix parameter to append to {@link getExecuteCommand} to enhance script execution.
	 * Returns null if no suffix is wanted.
	 * @return the suffix parameter or null
	 */
	public String getExecuteSuffix() {
		switch (this) {
		case PYTHON:
			return null;
		case R_SCRIPT:
			return "buffered=no";
		default:
			return null;
		}
	}
	
	/**
	 * Returns the syntax for adding a parameter to the executed launch command
	 * @param parameterName is the name of the parameter to add
	 * @return the complete string containing the syntax
	 */
	public String addParameterSyntax(String parameterName) {
		switch (this) {
		case PYTHON:
			// Python values are passed as "--name=" (e.g. "--gain="); other types pass values
			// positionally.
			return parameterName != null ? "--"+parameterName+"=" : "";
		default:
			return "";
		}
	}
	
	/**
	 * Gets the parameters used to launch the ScriptType runtime environment itself (for use in ScriptManager.executeScript)
	 * @return the launch parameters
	 */
	public List<String> getLaunchParams() {
		List<String> p = new ArrayList<>();
		switch (this) {
		case PYTHON:
			// Python gets -u; every other type gets a single argument made of two quote
			// characters.
			p.add("-u");
			break;
		default:
			p.add("\"\"");
			break;
		}
		return p;
	}

	/**
	 * Gets the parameters to install a module for the script type (for use in ScriptManager.installModule)
	 * @param m is the name of the module to be installed
	 * @return the install parameters, empty if the script type has no installer
	 */
	public List<String> getModuleInstallParams(String m) {
		List<String> p = new ArrayList<>();
		switch (this) {
		case PYTHON:
			p.add("-m");
			p.add("pip");
			p.add("install");
			p.add("--isolated");
			p.add("--no-warn-script-location");
			p.add("--disable-pip-version-check");
			p.add("--progress-bar");
			p.add("off");
			p.add("--no-cache-dir");
			p.add(m);
			break;
		// Non-Python types have no installer and return an empty list.
		default:
			break;
		}
		return p;
	}
	
	/**
	 * Gets the parameters to UNinstall a module for the script type
	 * @param m is the name of the module to be removed
	 * @return the uninstall parameters, empty if the script type has no installer
	 */
	public List<String> getModuleUninstallParams(String m) {
		List<String> p = new ArrayList<>();
		switch (this) {
		case PYTHON:
			p.add("-m");
			p.add("pip");
			p.add("uninstall");
			p.add("--isolated");
			p.add("--yes");
			p.add("--disable-pip-version-check");
			p.add(m);
			break;
		default:
			break;
		}
		return p;
	}
}
