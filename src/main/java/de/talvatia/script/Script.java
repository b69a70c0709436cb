package de.talvatia.script;

import de.talvatia.application.Log;
import de.talvatia.common.Format;
import de.talvatia.gui.fx.Application;
import com.nikhaldimann.inieditor.IniEditor;
import de.talvatia.model.VersionNumber;
import de.talvatia.script.parser.ScriptHeaderParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A script file with its header map and its list of parameter maps. The header comes either from
 * ScriptHeaderParser or from an INI block in the file's comments.
 */
public class Script {

	private File scriptFile;
	private HashMap<String, String> scriptHeader;
	private List<HashMap<String, String>> parameters;
	private String invalidScriptErrorMessage;
	private ScriptType scriptType;
		
	/**
	 * The initializer.
	 * @param scriptFile a file denoting the script
	 * @param ini whether the script header is read as an INI structure
	 * @throws IOException if the script file can't be opened
	 * @throws InvalidScriptException if the argument file is not a script
	 * @throws UnsupportedScriptVersionException if the script does not support the current software version
	 * @throws MalformedParameterValueException if the required version value can't be parsed
	 */
	public Script(File scriptFile, boolean ini) throws IOException, InvalidScriptException, UnsupportedScriptVersionException, MalformedParameterValueException {
		this.scriptType = ScriptType.getScriptType(scriptFile);
		if (scriptType.equals(ScriptType.INVALID)){
			if (invalidScriptErrorMessage != null) {
				throw new InvalidScriptException(invalidScriptErrorMessage);
			} else {
				throw new InvalidScriptException("Invalid script file " + scriptFile.getPath());
			}
		} else {
			setFile(scriptFile);
			this.scriptHeader = new HashMap<>();
			this.parameters = new ArrayList<>();
			
			// Plain header mode: both the header and the parameters come straight from
			// ScriptHeaderParser.
			if (ini == false) {
				this.scriptHeader.putAll(ScriptHeaderParser.parseScript(scriptFile, scriptType.getCommentSequence()));
				this.parameters.addAll(ScriptHeaderParser.parseParams(scriptFile, scriptType.getCommentSequence()));
			} else {
				IniEditor theScriptData = new IniEditor();
				theScriptData.load(ScriptHeaderParser.fetchIni(scriptFile, scriptType.getCommentSequence()));
				List<String> sections = theScriptData.sectionNames();
				// In INI mode only name and qtf_version are taken from the script section. A file
				// without that section gets an empty name, which ScriptManager turns into
				// "noname".
				if (sections.contains(Sections.SCRIPT) == true) {
					if (theScriptData.optionNames(Sections.SCRIPT).contains(Keys.NAME) == true) {
						this.scriptHeader.put(Keys.NAME, theScriptData.get(Sections.SCRIPT, Keys.NAME));
					}
					if (theScriptData.optionNames(Sections.SCRIPT).contains(Keys.QTF_VERSION) == true) {
						try {
							VersionNumber reqVersion = Format.parseVersion(theScriptData.get(Sections.SCRIPT, Keys.QTF_VERSION));
							String operator;
							if (theScriptData.optionNames(Sections.SCRIPT).contains(Keys.QTF_VERSION_OPERATOR) == true) {
								operator = theScriptData.get(Sections.SCRIPT, Keys.QTF_VERSION_OPERATOR);
							} else {
								// A missing operator means exact match. Unknown operators also
								// fall through to the eq check below.
								operator = "eq";
							}
							
							// Compares the running software version with the required one. For
							// example, with software 1.2.4 and qtf_version 1.2.0, "gte" and "gt"
							// pass while "eq" and "lt" throw.
							switch (operator) {
								case "gte":
									if (Application.getInstance().getSoftwareVersion().compareTo(reqVersion) >= 0) {
										
									} else {
										throw new UnsupportedScriptVersionException(versionErrorMessage(operator));
									}
									break;
								case "lte":
									if (Application.getInstance().getSoftwareVersion().compareTo(reqVersion) <= 0) {
										
									} else {
										throw new UnsupportedScriptVersionException(versionErrorMessage(operator));
									}
									break;
								case "gt":
									if (Application.getInstance().getSoftwareVersion().compareTo(reqVersion) > 0) {
										
									} else {
										throw new UnsupportedScriptVersionException(versionErrorMessage(operator));
									}
									break;
								case "lt":
									if (Application.getInstance().getSoftwareVersion().compareTo(reqVersion) < 0) {
										
									} else {
										throw new UnsupportedScriptVersionException(versionErrorMessage(operator));
									}
									break;
								case "eq":
								default:
									if (Application.getInstance().getSoftwareVersion().compareTo(reqVersion) != 0) {
										throw new UnsupportedScriptVersionException(versionErrorMessage(operator));
									}
									break;
							}
						} catch (NumberFormatException e) {
							throw new MalformedParameterValueException(malformedErrorMessage(Keys.QTF_VERSION, theScriptData.get(Sections.SCRIPT, Keys.QTF_VERSION)));
						}
					}
					// Removes the script section from the list iterated below.
					sections.remove(Sections.SCRIPT);
				} else {
					this.scriptHeader.put(Keys.NAME, "");
				}
				int parameterSectionCount = 0;
				for (String sectionName : sections) {
					// Every section whose name starts with "param" (e.g. "param1", "param_gain")
					// becomes one parameter map holding all its options. The list keeps the order
					// of sectionNames().
					if (sectionName.startsWith(Sections.PARAM)) {
						Log.debug(sectionName);
						List<String> parameterOptionNames = theScriptData.optionNames(sectionName);
						HashMap<String, String> parameter = new HashMap<>();
						for (String optionName : parameterOptionNames) {
							parameter.put(optionName, theScriptData.get(sectionName, optionName));
						}
						this.parameters.add(parameter);
						parameterSectionCount++;
					}
				}
			}
		}
	}
	
	public Script(File scriptFile) throws IOException, InvalidScriptException, UnsupportedScriptVersionException, MalformedParameterValueException {
		this(scriptFile, false);
	}
	
	/**
	 * Sets the underlying file.
	 * @param scriptFile is some file
	 * @throws IOException if the file is not readable
	 * @throws InvalidScriptException if the file is not a valid script
	 */
	private void setFile(File scriptFile) throws IOException, InvalidScriptException{
		// Readability is checked first, so an unreadable file gives IOException even if its
		// extension is invalid.
		if (!scriptFile.canRead()) {
			throw new IOException("Unable to read file: " + scriptFile.getPath());
		} else if (ScriptType.getScriptType(scriptFile).equals(ScriptType.INVALID)) {
			throw new InvalidScriptException("File has invalid extension.");
		} else {
			this.scriptFile = scriptFile;
		}
	}
	
	/**
	 * Returns the underlying script file.
	 * @return a file
	 */
	public File getFile() {
		return scriptFile;
	}
	
	/**
	 * Returns the script header contents as a map.
	 * @return the key value pairs as a map of strings
	 */
	public HashMap<String, String> getScriptHeader() {
		// Returns the internal map, so changes to it change getScriptName() too.
		return scriptHeader;
	}
	
	/**
	 * Returns the parameters parsed from the underlying file (if available)
	 * @return the parameters
	 */
	public List<HashMap<String, String>> getParameters() {
		return parameters;
	}
	
	/**
	 * Returns the name of this script (from script header)
	 * @return the script name
	 */
	public String getScriptName() {
		return scriptHeader.get(Keys.NAME);
	}
	
	/**
	 * Renames a script by incrementing the suffix number of the name.
	 */
	public void incrementScriptNameSuffix() {
		String suffix = "";
		
		// Get its suffix number.
		try{
			// Collects trailing digits from the end backwards; they are reversed below.
			for (int i = scriptHeader.get(Keys.NAME).length()-1; i>=0; i--) {
				if ((scriptHeader.get(Keys.NAME).charAt(i) >= '0') && (scriptHeader.get(Keys.NAME).charAt(i) <= '9')) {
					suffix = suffix + scriptHeader.get(Keys.NAME).charAt(i);
				} else {
					break;
				}
			}
			
			// Remove this number from name.
			suffix = new StringBuilder(suffix).reverse().toString();
			String scriptFileName = scriptHeader.get(Keys.NAME).substring(0, scriptHeader.get(Keys.NAME).length()-suffix.length());
			
			// If there is no number, start with suffix number = "2".
			if (suffix.isEmpty() == true) {
				// Set to 1 so that the increment below yields 2.
				suffix = "1";
			}
			
			// Add a space if there isn't one before the number.
			if (!scriptFileName.isEmpty() && scriptFileName.charAt(scriptFileName.length()-1) != ' ') {
				scriptFileName = scriptFileName + ' ';
			}
			
			// Update suffix number by one, and add it to the script file name.
			scriptFileName = scriptFileName + (Integer.parseInt(suffix)+1);
			scriptHeader.put(Keys.NAME, scriptFileName);
		}
		// If the suffix number is too large to be parsed.
		catch (NumberFormatException e) {}
	}
	
	/**
	 * Sets the name of the script to the one given (used to get no duplicates in the loaded scripts).
	 * @param scriptName is the new script name.
	 */
	public void setScriptName(String scriptName) {
		scriptHeader.put(Keys.NAME, scriptName);
	}

	/**
	 * Returns the kind of script.
	 * @return the {@link ScriptType} of this script
	 */
	public ScriptType getScriptType() {
		return scriptType;
	}
	
	/*
	 * PRIVATE METHODS
	 */
	private String malformedErrorMessage(String parameterName, String parameterValue) {
		return "Invalid value " + parameterValue + " for " +parameterName + " in script " + scriptHeader.get(Keys.NAME);
	}
	
	private String versionErrorMessage(String operator) {
		return "Script " + scriptHeader.get(Keys.NAME) + " is not supported on the current " + Application.getInstance().getApplicationTitle() + " version";
	}
	
	/* 
	 * STATIC INNER CLASSES
	 */
	
	public static class Sections {
		public static String SCRIPT = "script";
		public static String PARAM = "param";
		public static String DEPENDENCY = "dependency";
	}
	
	/**
	 * Option names used inside the script and parameter sections.
	 */
	public static class Keys {
		public static String NAME = "name";
		public static String LABEL = "label";
		public static String VALUE = "value";
		public static String VALUES = "values";
		public static String PLACEHOLDER = "placeholder";
		public static String DESCRIPTION = "description";
		public static String MANDATORY = "mandatory";
		public static String DATATYPE = "datatype";
		public static String FILTER = "filter";
		public static String GETTER = "getter";
		public static String GLOBAL_VAR = "global_var";
		public static String QTF_VERSION = "qtf_version";
		public static String QTF_VERSION_OPERATOR = "qtf_version_operator";
	}
	
	public enum Datatype {
		INT, DOUBLE, TEXT, DIRECTORY, FILE, BOOLEAN, CHOICE;
	
		/**
		 * Matching is case-insensitive ("int" gives INT). Null and unknown names both give null
		 * instead of an exception.
		 */
		public static Datatype valueOrNullOf(String datatypeString) {
			if (datatypeString == null) {
				return null;
			} else {
				try {
					return Datatype.valueOf(datatypeString.toUpperCase());
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
		}
	}
}
