/*
 * Writes log lines to standard output. Errors, warnings and messages always print, inside a frame
 * of separator lines, with the text wrapped at 55 characters. Info and thread-tagged lines print
 * only while enabled is set and their level is in enabledLevels. The levels list starts empty, so
 * info logging stays silent until levels are added, for example through enableAllLevels or
 * enableDebug.
 */
package com.garsavio.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ErrorLog {
	public static final String SEPARATOR = "------------------------------------------------------|";
	private static final int LINE_WIDTH = 55;
	protected static boolean enabled = true;
	
	
	public static final int LOG_LEVEL_0 = 0;
	public static final int LOG_LEVEL_1 = 1;
	public static final int LOG_LEVEL_2 = 2;
	public static final int LOG_LEVEL_3 = 3;
	public static final int LOG_LEVEL_4 = 4;
	public static final int LOG_LEVEL_5 = 5;
	public static final int LOG_LEVEL_6 = 6;
	
	/**
	 * Holds boxed Integer levels; the int level passed to contains is boxed to match, so duplicate
	 * entries do no harm.
	 */
	public static final List enabledLevels = new ArrayList();

	public static void printError(String logMessage) {
		System.out.println(format("E: " + logMessage));
	}
	
	private static String format(String message) {
		StringBuilder result = new StringBuilder();
		result.append(SEPARATOR);
		result.append("\n");
		// Cuts the text into ceil(length / 55) pieces, e.g. 120 characters give 3 lines of 55, 55
		// and 10.
		int lines = (int) Math.ceil(((double) message.length()) / LINE_WIDTH);
		for (int i = 0; i < lines; i++) {
			result.append(message.substring(i * LINE_WIDTH, Math.min(message.length(), (i+1) * LINE_WIDTH)));
			result.append("\n");
		}
		result.append(SEPARATOR);
		result.append("\n");
		return result.toString();
	}
	
	public static void logException(Exception e) {
		System.out.println(format("E: " + e.getMessage()));
		e.printStackTrace();
		System.out.println(SEPARATOR);
	}

	public static void logInfo(String logMessage, int logLevel) {
		if (enabled && enabledLevels.contains(logLevel)) {            
			Date date = new Date();
			System.out.println(format("I:[" + date.getTime() + "] " + logMessage));
		}
	}

	public static void logError(String logMessage, Exception e) {
		System.out.println(format("E: " + logMessage));
		// printStackTrace writes to standard error, so the trace may interleave unpredictably with
		// the framed message on standard output.
		e.printStackTrace();
		System.out.println(SEPARATOR);
	}
	
	public static void logWithThread(String message, Object o, int level) {
		if (enabled && enabledLevels.contains(level)) {
			// Prints unframed: the time in milliseconds, the current thread id, and the object's
			// identity hash code or "null", then the message.
			long T = Thread.currentThread().getId();
			long ID;
			String sID;
			
			if (o == null) {
				sID = "null";
			} else {
				ID = System.identityHashCode(o);
				sID = new Long(ID).toString();
			}
			
			System.out.println(System.currentTimeMillis() + " T(" + T + ") ID(" + sID + ") " + message);
		}
	}
	
	public static void enableAllLevels() {
		enabledLevels.add(LOG_LEVEL_1);
		enabledLevels.add(LOG_LEVEL_3);
		enabledLevels.add(LOG_LEVEL_2);
		enabledLevels.add(LOG_LEVEL_4);
		enabledLevels.add(LOG_LEVEL_5);
		enabledLevels.add(LOG_LEVEL_0);
		enabledLevels.add(LOG_LEVEL_6);
	}
	
	public static void disableAllLevels() {
		enabledLevels.clear();
	}
	

	// Shorter forms the callers use.
	public static void log(String logMessage, int logLevel) { logInfo(logMessage, logLevel); }
	public static void log(Exception e) { logException(e); }
	public static void log(String logMessage, Exception e) { logError(logMessage, e); }
	public static void log(String message, Object o, int level) { logWithThread(message, o, level); }
	public static void logError(String logMessage) { printError(logMessage); }
	public static void logError(Exception e) { logException(e); }
	public static void logException(String logMessage, Exception e) { logError(logMessage, e); }
	public static void logFailure(String logMessage, Exception e) { logError(logMessage, e); }
	public static void warn(String logMessage) { System.out.println(format("W: " + logMessage)); }
	public static void logMessage(String logMessage) { System.out.println(format("M: " + logMessage)); }
	/**
	 * Clearing first keeps repeated calls from piling up duplicate levels.
	 */
	public static void enableDebug() { disableAllLevels(); enableAllLevels(); }
}
