package de.talvatia.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The operating system the program runs on, taken from the system property os.name.
 */
public class OSInfo {

	public enum OS {
		WINDOWS, UNIX, MAC, OTHER
	}

	public static OS getOs() {
		String name = System.getProperty("os.name", "").toLowerCase();
		if (name.contains("win"))
			return OS.WINDOWS;
		if (name.contains("mac"))
			return OS.MAC;
		if (name.contains("nix") || name.contains("nux") || name.contains("aix") || name.contains("sunos") || name.contains("bsd"))
			return OS.UNIX;
		return OS.OTHER;
	}

	/**
	 * Runs a system tool and returns its first non-empty output line or, with a key, the value
	 * after the '=' of the first line holding that key, without quotes. Returns null when the tool
	 * is missing, fails or gives nothing; never throws.
	 */
	static String readToolValue(String key, String... command) {
		Process process = null;
		try {
			process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			process.getOutputStream().close();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (key != null) {
						if (!line.contains(key) || line.indexOf('=') < 0)
							continue;
						line = line.substring(line.indexOf('=') + 1).trim();
						if (line.startsWith("'") || line.startsWith("\"")) {
							int end = line.indexOf(line.charAt(0), 1);
							line = line.substring(1, end > 0 ? end : line.length()).trim();
						}
					}
					if (!line.isEmpty())
						return line;
				}
			}
		} catch (Throwable t) {
			// tool missing or not allowed: no serial number from it
		} finally {
			if (process != null)
				process.destroy();
		}
		return null;
	}
}
