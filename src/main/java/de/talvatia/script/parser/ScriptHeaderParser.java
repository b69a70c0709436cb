/*
 * Reads header metadata from comment lines of a script, each beginning with a caller-given prefix.
 * parseParams turns every "@param" line into one name-to-value map in file order, and parseScript
 * reads a single "@script" line. Both pass the text after the prefix to parseLine, which splits it
 * with getValuesFromString and validates each name="value" pair. fetchIni separately collects the
 * lines between "@inistart" and "@iniend" into a stream, which hasHeader uses to test for a
 * header.
 */
package de.talvatia.script.parser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ScriptHeaderParser {

	public static final String scriptDescriptor = "@script";
	public static final String paramDescriptor = "@param";

	private ScriptHeaderParser() {}

	public static ArrayList<HashMap<String, String>> parseParams(String path, String lineStart) throws IOException {
		return parseParams(new File(path), lineStart);
	}

	/**
	 * The number handed to parseLine counts the param lines found so far, not file lines, so error
	 * messages number param lines from 1.
	 */
	public static ArrayList<HashMap<String, String>> parseParams(File scriptFile, String lineStart) throws IOException {
		ArrayList<HashMap<String, String>> itemList = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(scriptFile))) {
		String line;
		String paramDesc = lineStart + paramDescriptor;
		while ((line = reader.readLine()) != null) {
			if (!line.startsWith(paramDesc, 0)) continue;
			itemList.add(parseLine(line.substring(paramDesc.length(), line.length()), itemList.size() + 1, paramDesc.length()));
		}

		}
		return itemList;
	}

	public static HashMap<String, String> parseScript(String path, String lineStart) throws IOException {
		return parseScript(new File(path), lineStart);
	}

	public static HashMap<String, String> parseScript(File scriptFile, String lineStart) throws IOException {
		HashMap<String, String> map = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(scriptFile))) {
		String line;
		int lineNumber = 1;
		String scriptDesc = lineStart + scriptDescriptor;
		// The loop continues only while lines start with the descriptor, so only the first line
		// counts: it is parsed if it carries "@script", otherwise an empty map is returned.
		while ((line = reader.readLine()) != null && line.startsWith(scriptDesc)) {
			if (!line.startsWith(scriptDesc, 0)) {
				lineNumber++;
				continue;
			}
			map = parseLine(line.substring(scriptDesc.length(), line.length()), lineNumber, scriptDesc.length());
			break;
		}

		}
		return map;
	}

	/**
	 * Example: getValuesFromString turns ` size="3" // note` into `size="3"//note`. The name
	 * becomes "size" and the value "3", and the "//" after the closing quote makes the method
	 * return at once, skipping any later segments.
	 */
	private static HashMap<String, String> parseLine(String line, int lineNumber, int offset) throws IOException {
		ArrayList<String> list = getValuesFromString(line, ',');
		HashMap<String, String> map = new HashMap<>();
		boolean comment = false;
		for (int i = 0; i < list.size(); i++) {
			if (comment) break;

			String paramName = "", paramValue = "";
			String tmp = list.get(i);

			loop:
			for (int index = 0; index < tmp.length(); index++) {
				if ((comment = isCommentAt(tmp, index))) break; // Jump out if comment is found

				char c = tmp.charAt(index);
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ' ') {
					paramName += c;
					continue loop;
				}

				if (c == '=') {
					char c1 = index + 1 < tmp.length() ? tmp.charAt(index + 1) : 0;
					if (c1 != '"') throw new IOException("Invalid character after '=' " + errorSuffix(lineNumber, offset + index, tmp));

					// skip '=' and the opening quote
					index += 2;
					loop_2:
					while (index < tmp.length()) {
						c1 = tmp.charAt(index);
						if ((c1 >= 'A' && c1 <= 'Z') || (c1 >= 'a' && c1 <= 'z') || (c1 >= '0' && c1 <= '9') || c1 == ' ') {
							paramValue += c1;
						} else if (c1 == '"') {
							// A closing quote is accepted only as the segment's last character or
							// directly before "//".
							if (index == tmp.length() - 1 || (comment = isCommentAt(tmp, index + 1))) {
								map.put(paramName, paramValue);
								if (comment) return map;
								else break loop_2;
							} else {
								throw new IOException("Invalid character after '\"' at line " + errorSuffix(lineNumber, offset + index, tmp));
							}
						} else {
							throw new IOException("Invalid character at parameter name or value " + errorSuffix(lineNumber, offset + index, tmp));
						}
						index++;
					}
				} else {
					// Any other character before '=' lands here, and the index is always in range
					// inside the loop, so this always throws.
					if (index < tmp.length()) {
						throw new IOException("Missing '=' " + errorSuffix(lineNumber, offset + index, tmp));
					}
				}
			}

		}
		return map;
	}

	private static String errorSuffix(int lineNumber, int index, String tmp) {
		return "at line " + lineNumber + ", " + index + " (" + tmp + ")";
	}

	private static boolean isCommentAt(String line, int index) {
		boolean comment = false;
		if (line.charAt(index) == '/' && line.charAt(index + 1) == '/') comment = true;
		return comment;
	}

	/**
	 * Drops '#' and spaces outside double quotes, and the quote state carries across segments. A
	 * trailing separator adds no empty segment, while a leading one adds an empty first segment.
	 */
	public static ArrayList<String> getValuesFromString(String param, char separator) {
		ArrayList<String> list = new ArrayList<>();
		String forbidden = "# ";
		boolean isOutSide = true;

		for (int index = 0; index < param.length(); index++) {
			String tmp = "";
			while (index < param.length() && param.charAt(index) != separator) {
				if (param.charAt(index) == '"') {
					if (isOutSide) {
						isOutSide = false;
					} else {
						isOutSide = true;
					}
				}
				if (forbidden.indexOf(param.charAt(index)) == -1 || isOutSide == false) tmp += param.charAt(index);
				index++;
			}
			list.add(tmp);
		}
		return list;
	}

	public static InputStream fetchIni(File file, String lineStart) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = "";
		String ini = "";
		boolean started = false;
		while ((line = reader.readLine()) != null) {
			if (line.replaceAll("\\s", "").startsWith(lineStart + "@inistart")) {
				started = true;
				continue;
			} else if (line.replaceAll("\\s", "").startsWith(lineStart + "@iniend")) {
				started = false;
				break;
			}
			if (!started) continue;
			if (line.startsWith(lineStart)) {
				line = line.substring(lineStart.length());
			}
			ini += line + '\n';
		}

		reader.close();
		return new ByteArrayInputStream(ini.getBytes());
	}

	public static boolean hasHeader(String path, String lineStart) throws IOException {
		return hasHeader(new File(path), lineStart);
	}

	/**
	 * A missing marker or an empty block yields no bytes, so the result is false.
	 */
	public static boolean hasHeader(File file, String lineStart) throws IOException {
		if (fetchIni(file, lineStart).available() == 0)
			return false;
		else
			return true;
	}

}
