package de.brilaro.cewe.resources;

/**
 * Daten eines Releases.
 *
 */
public class Version {
	private static final String HASHMD5 = "367ef8f7f6476552a160f0ee7ff884c0";
	private static final String FILENAME = "cwresources.h2.db";
	/**
	 * The zip name is the MD5 value plus ".zip". A new database release must update both together
	 * with the two sizes.
	 */
	private static final String ZIP_FILENAME = "367ef8f7f6476552a160f0ee7ff884c0.zip";
	private static final long SIZE = 122880L;
	private static final long COMPRESSEDSIZE = 2359L;

	private Version() {
		// not instantiable
	}

	public static long getDatabaseCompressedSize() {
		return COMPRESSEDSIZE;
	}

	public static String getDatabaseFilename() {
		return FILENAME;
	}

	public static String getDatabaseMD5() {
		return HASHMD5;
	}

	public static long getDatabaseSize() {
		return SIZE;
	}

	public static String getZipFilename() {
		return ZIP_FILENAME;
	}
}
