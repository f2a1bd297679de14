/*
 * Collects license bundle descriptions from the class path. For each name in a fixed list of
 * dotted names, it looks for a Bundle.xml resource in the matching folder. Each resource it finds
 * is unmarshalled into a Bundle, and the results are returned in list order. Names with no such
 * resource are skipped without notice.
 */
package de.brilaro.cewe.applib.core.ui.task.info.licenses.license;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InfoBundle {

	private static final boolean DEBUG = false;

	/**
	 * Creates a throwaway instance only so that its class loader can resolve the resources below.
	 */
	private static InfoBundle newInstance() {
		return new InfoBundle();
	}

	/**
	 * The order here fixes the order of the returned list. Each name maps to a folder by turning
	 * its dots into slashes.
	 */
	private static final String[] allDependencies =
			new String[] { "de.brilaro.cewe.cewefotowelt", "de.brilaro.cewe.cewepure",
					"de.brilaro.cewe.cewefotos", "de.brilaro.cewe.cewecalendar",
					"de.brilaro.cewe.cewepostcard", "de.brilaro.athentech.perfectlyclear",
					"de.brilaro.core", "de.brilaro.vfsapi", "de.brilaro.projectmanager",
					"de.brilaro.supportiety.client", "de.brilaro.history", "de.brilaro.shoppingcart",
					"de.brilaro.imageeffectsapi", "de.brilaro.html", "de.brilaro.metadata",
					"de.brilaro.jkvc", "de.brilaro.gplus", "de.brilaro.wdsvg", "de.brilaro.bitmapapi",
					"de.brilaro.xmlserializer", "de.brilaro.android.vfsmediastore2fs",
					"de.brilaro.android.bitmap", "de.brilaro.android.android_core",
					"de.brilaro.android.views", "de.brilaro.android.wdgandroid",
					"de.brilaro.android.runtimeand", "de.brilaro.android.vfsresources",
					"de.brilaro.cewe.xtci", "de.brilaro.cewe.cwresources", "de.brilaro.cewe.cwcart",
					"de.brilaro.cewe.cwPPM", "de.brilaro.cewe.wdyPPM", "de.brilaro.cewe.wdyMCF47",
					"de.brilaro.cewe.cref", "de.brilaro.cewe.cwpostcard", "de.brilaro.cewe.cwcalendar",
					"de.brilaro.cewe.cwbook", "de.brilaro.cewe.cwmobilecase",
					"de.brilaro.cewe.cwLocFinder", "de.brilaro.cewe.cwOMS", "de.brilaro.cewe.cwprint",
					"de.brilaro.cewe.cwresgeneric", "de.brilaro.cewe.cwcore", "de.brilaro.wacom.wacom",
					"com.brilaro.wdg2api"

			};

	/**
	 * Returns all instances of Bundle.xml
	 */
	public static List<Bundle> getXMLBundles() {
		List<Bundle> usedBundles = new ArrayList<Bundle>();
		String bundleXml = "Bundle.xml";

		try {
			XMLUnmarshaller um = new XMLUnmarshaller();
			ClassLoader cl = newInstance().getClass().getClassLoader();

			for (String s : allDependencies) {
				// For example "a.b.c" becomes "a/b/c", so the resource looked up is
				// "a/b/c/Bundle.xml".
				String pathName = s.replace(".", "/");
				InputStream in = cl.getResourceAsStream(pathName + "/" + bundleXml);
				if (in != null) {
					// The stream is closed in finally even when loading or unmarshalling throws.
					try {
						usedBundles.add(um.unmarshal(XMLHelper.load(in).getDocumentElement(), Bundle.class));
					} finally {
						in.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return usedBundles;
	}
}
