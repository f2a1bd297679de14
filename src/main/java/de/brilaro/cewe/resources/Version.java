/*
 * Holds fixed data about one database release: file name, MD5, sizes and zip name. The private
 * constructor allows only static access.
 */
package de.brilaro.cewe.resources;

/**
 * Daten eines Releases.
 *
 */
public class Version {
	private static final String HASHMD5 = "f794cfdc72c8adc9091469370a8c6646";
	private static final String FILENAME = "cwresources.h2.db";
	/**
	 * The zip name is the MD5 value followed by ".zip", so both must be changed together.
	 */
	private static final String ZIP_FILENAME = "f794cfdc72c8adc9091469370a8c6646.zip";
	private static final long SIZE = 122880L;
	private static final long COMPRESSEDSIZE = 2569L;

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
