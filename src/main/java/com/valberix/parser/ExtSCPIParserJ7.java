package com.valberix.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SCPI parser for header patterns in SCPI notation: mixed-case keywords (the upper-case part is the
 * short form, the whole word the long form, both matched ignoring case), ':' between nodes,
 * [optional] nodes, '#' for a numeric suffix passed on as a channel (1 when omitted), '*' common
 * commands and a trailing '?' for queries. An input line holds one or more messages separated by
 * ';' or a line end; each message is a header, whitespace and comma-separated arguments (a quoted
 * string is one argument, without its quotes). Every message is checked before any handler runs.
 */
public class ExtSCPIParserJ7 implements ISCPIParser {

	private static final Pattern TOKENS;
	static {
		StringBuilder regex = new StringBuilder();
		for (SCPITokenType type : SCPITokenType.tokenTypes) {
			if (regex.length() > 0)
				regex.append("|");
			regex.append("(").append(type.pattern).append(")");
		}
		TOKENS = Pattern.compile(regex.toString());
	}

	private static final Pattern KEYWORD = Pattern.compile("([A-Z]*)([a-z]*)");

	/** Header pattern, with the number of '#' suffixes it captures, and its handler. */
	private static class Entry {
		final Pattern pattern;
		final int suffixes;
		final SCPICommandHandler handler;

		Entry(Pattern pattern, int suffixes, SCPICommandHandler handler) {
			this.pattern = pattern;
			this.suffixes = suffixes;
			this.handler = handler;
		}
	}

	private final Map<String, Entry> handlers = new LinkedHashMap<String, Entry>();

	@Override
	public void addHandler(String command, SCPICommandHandler handler) {
		String p = command.trim();
		// every node is written with its leading ':', as the header is normalised in accept
		if (p.startsWith("[") && !p.startsWith("[:"))
			p = "[:" + p.substring(1);
		else if (!p.startsWith("[") && !p.startsWith(":") && !p.startsWith("*"))
			p = ":" + p;
		StringBuilder regex = new StringBuilder();
		int suffixes = 0;
		int i = 0;
		while (i < p.length()) {
			char c = p.charAt(i);
			if (Character.isLetter(c)) {
				int end = i;
				while (end < p.length() && Character.isLetter(p.charAt(end)))
					end++;
				regex.append(keywordRegex(p.substring(i, end)));
				i = end;
				continue;
			}
			if (c == '[')
				regex.append("(?:");
			else if (c == ']')
				regex.append(")?");
			else if (c == '#') {
				regex.append("(\\d*)");
				suffixes++;
			} else if (!Character.isWhitespace(c))
				regex.append(Pattern.quote(String.valueOf(c)));
			i++;
		}
		handlers.put(command, new Entry(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE), suffixes, handler));
	}

	private static String keywordRegex(String keyword) {
		Matcher m = KEYWORD.matcher(keyword);
		if (m.matches() && m.group(1).length() > 0 && m.group(2).length() > 0)
			return "(?:" + keyword.toUpperCase() + "|" + m.group(1) + ")";
		return Pattern.quote(keyword.toUpperCase());
	}

	@Override
	public List<SCPIResult> accept(String input) throws SCPIMissingHandlerException {
		List<SCPICommandCaller> callers = new ArrayList<SCPICommandCaller>();
		List<String[]> message = new ArrayList<String[]>();
		Matcher m = TOKENS.matcher(input);
		int pos = 0;
		while (pos < input.length()) {
			SCPITokenType type = null;
			String text;
			if (m.find(pos) && m.start() == pos) {
				for (int g = 1; g <= m.groupCount(); g++) {
					if (m.group(g) != null) {
						type = SCPITokenType.tokenTypes[g - 1];
						break;
					}
				}
				text = m.group();
				pos = m.end();
			} else {
				// a character no token type knows: kept as text
				text = input.substring(pos, pos + 1);
				pos++;
			}
			if (type == SCPITokenType.SEMICOLON || type == SCPITokenType.NEWLINE) {
				addCaller(callers, message);
				message = new ArrayList<String[]>();
			} else {
				message.add(new String[] { type == null ? "" : type.name(), text });
			}
		}
		addCaller(callers, message);

		List<SCPIResult> results = new ArrayList<SCPIResult>();
		for (SCPICommandCaller caller : callers)
			results.add(caller.execute());
		return results;
	}

	/**
	 * Builds the caller for one message (tokens as {type name, text}); an empty message is skipped.
	 */
	private void addCaller(List<SCPICommandCaller> callers, List<String[]> tokens) throws SCPIMissingHandlerException {
		int i = 0;
		while (i < tokens.size() && tokens.get(i)[0].equals(SCPITokenType.WHITESPACE.name()))
			i++;
		if (i == tokens.size())
			return;
		StringBuilder header = new StringBuilder();
		while (i < tokens.size() && !tokens.get(i)[0].equals(SCPITokenType.WHITESPACE.name()))
			header.append(tokens.get(i++)[1]);

		List<String> args = new ArrayList<String>();
		StringBuilder arg = null;
		String pendingSpace = "";
		for (; i < tokens.size(); i++) {
			String type = tokens.get(i)[0];
			String text = tokens.get(i)[1];
			if (type.equals(SCPITokenType.COMMA.name())) {
				args.add(arg == null ? "" : arg.toString());
				arg = new StringBuilder();
				pendingSpace = "";
			} else if (type.equals(SCPITokenType.WHITESPACE.name())) {
				if (arg != null && arg.length() > 0)
					pendingSpace += text;
			} else {
				if (arg == null)
					arg = new StringBuilder();
				arg.append(pendingSpace);
				pendingSpace = "";
				if (type.equals(SCPITokenType.QUOTEDSTRING.name()))
					arg.append(text, 1, text.length() - 1);
				else
					arg.append(text);
			}
		}
		if (arg != null)
			args.add(arg.toString());
		String[] argArray = args.toArray(new String[args.size()]);

		String name = header.toString();
		String normalised = name.startsWith(":") || name.startsWith("*") ? name : ":" + name;
		for (Entry entry : handlers.values()) {
			Matcher matcher = entry.pattern.matcher(normalised);
			if (!matcher.matches())
				continue;
			if (entry.suffixes == 0) {
				callers.add(new SCPICommandCaller(entry.handler, argArray));
				return;
			}
			Integer[] channels = new Integer[entry.suffixes];
			for (int g = 0; g < entry.suffixes; g++) {
				String digits = matcher.group(g + 1);
				try {
					channels[g] = digits == null || digits.isEmpty() ? 1 : Integer.valueOf(digits);
				} catch (NumberFormatException e) {
					throw new SCPIMissingHandlerException(name);
				}
			}
			callers.add(new SCPICommandCaller(entry.handler, channels, argArray));
			return;
		}
		throw new SCPIMissingHandlerException(name);
	}
}
