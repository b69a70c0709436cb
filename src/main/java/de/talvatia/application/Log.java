/*
 * Static console logger. Each level method prints a prefixed, timestamped line to stdout only when
 * the configured level's ordinal is at least its own. The default is ERROR, so only error() prints
 * at first. With INFO (ordinal 4), info, warn and error print, while debug (5) and trace (6) do
 * not.
 */
package de.talvatia.application;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	
	/**
	 * The declaration order defines severity, because every check compares ordinals.
	 */
	public static enum LogLevel{NONE, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL};
	private static LogLevel logLevel = LogLevel.ERROR;
	private static SimpleDateFormat logDateFormat = new SimpleDateFormat("[dd.MM.yyyy HH:mm:ss.SSS] ");
	
	private static String timestamp() {
		// SimpleDateFormat is not thread-safe, so the shared instance is formatted under its own
		// lock.
		synchronized (logDateFormat) {
			return logDateFormat.format(new Date());
		}
	}
	
	public static LogLevel getLogLevel() {
		return logLevel;
	}
	public static void setLogLevel(LogLevel logLevel) {
		Log.logLevel = logLevel;
	}
	/**
	 * Returns true when messages of the given level would be printed.
	 */
	public static boolean isLogLevel(LogLevel logLevel){
		return Log.logLevel.ordinal()>= logLevel.ordinal();
	}
	public static void trace(String message){
		if(Log.logLevel.ordinal()>=LogLevel.TRACE.ordinal())
			System.out.println("TRACE: "+timestamp()+message);
	}
	public static void debug(String message){
		if(Log.logLevel.ordinal()>=LogLevel.DEBUG.ordinal())
			System.out.println("DEBUG: "+timestamp()+ message);
	}
	public static void info(String message){
		if(Log.logLevel.ordinal()>=LogLevel.INFO.ordinal())
			System.out.println("INFO:  "+timestamp()+ message);
	}
	public static void warn(String message){
		if(Log.logLevel.ordinal()>=LogLevel.WARN.ordinal())
			System.out.println("WARN:  "+timestamp()+ message);
	}
	public static void error(String message){
		if(Log.logLevel.ordinal()>=LogLevel.ERROR.ordinal())
			System.out.println("ERROR: "+timestamp()+ message);
	}
}
