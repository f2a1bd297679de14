package de.brilaro.cewe.resources;

/**
 * Daten eines Releases.
 *
 */
public class Version {
	private static final String HASHMD5 = "5cd5f4364a5a4ad991837d8da3d0acac";
	private static final String FILENAME = "cwresources.h2.db";
	/**
	 * The zip name is the MD5 value plus ".zip". A new database release must update both together
	 * with the two sizes.
	 */
	private static final String ZIP_FILENAME = "5cd5f4364a5a4ad991837d8da3d0acac.zip";
	private static final long SIZE = 122880L;
	private static final long COMPRESSEDSIZE = 2533L;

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
