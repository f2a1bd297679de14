/*
 * Static helper that builds a new client for the given context through DoxClient.create.
 */
package com.brilaro.dox;

import android.content.Context;

public class ClassFactory {

	public static DoxClient createDoxClient(Context context) throws Exception {
		DoxClient doxClient = null;
		doxClient = DoxClient.create(context);
		return doxClient;
	}
}
