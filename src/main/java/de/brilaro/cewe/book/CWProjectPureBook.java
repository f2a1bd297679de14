/*
 * Book project that differs only by reporting the kind cwpurebook.
 */
package de.brilaro.cewe.book;

public class CWProjectPureBook extends CWProjectBook {

	public static final String ID = "cwpurebook";

	@Override
	public String getProjectModelKind() {
		return ID;
	}
}
