/*
 * Turns a license URL into a readable license name for display. Null yields a generic
 * custom-license label, a handful of known URLs map to fixed names, and any other value is
 * returned unchanged.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

public class LicenseFactory {

	public static String getStringLicense(String license) {
		String reSt = license;

		if (license == null) {
			reSt = "Custom license";
		} else if (license.equals("http://brilaro.com")) {
			reSt = "WDY License";
		} else if (license.equals("http://www.apache.org/licenses/LICENSE-2.0")) {
			reSt = "Apache License, Version 2.0";
		} else if (license.equals("http://opensource.org/licenses/MIT")) {
			reSt = "MIT license";
		} else if (license.equals("https://www.mozilla.org/en-US/MPL/1.1/")) {
			reSt = "Mozilla Public License, Version 1.1";
		} else if (license.equals("http://opensource.org/licenses/eclipse-1.0.php")) {
			reSt = "Eclipse Public License, Version 1.0";
		} else if (license.equals("http://files.brilaro.de/cewe/license/will-agreement.html")) {
			reSt = "WILL Standard SDK License";
		} else if (license.equals("https://creativecommons.org/licenses/by/4.0/")) {
			reSt = "CC-BY 4.0";
		} else if (license.equals("https://www.gnu.org/licenses/old-licenses/lgpl-2.1.txt")) {
			reSt = "GNU Lesser General Public License";
		}

		return reSt;
	}
}
