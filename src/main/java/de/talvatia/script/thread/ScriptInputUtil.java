package de.talvatia.script.thread;

/**
 * No members; the private constructor is its only content.
 */
public class ScriptInputUtil {


	/**
	 * Not to be instantiated
	 */
	private ScriptInputUtil() {		
	}

}
