/*
 * Receives script strings from the web tasks; getString also takes a type argument.
 */
package com.garsavio.android.webcache.tasks;

public interface Reporter {
	public void report(String script);
	public String getString(String script, String type);
}
