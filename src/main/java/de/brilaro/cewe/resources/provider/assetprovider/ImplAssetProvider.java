/*
 * Imports a directory tree into an "assets" folder under a root directory, storing each item under
 * its MD5 hex, and exposes that folder as a DataSource through VFSReadZipResources. importData
 * empties the folder, walks the source tree and writes index.json, which lists each item's id and
 * its path relative to the source root. A plain file is copied under its MD5. A directory without
 * subdirectories is zipped and stored under the MD5 of its files' raw bytes, so identical content
 * shares one stored entry.
 */
package de.brilaro.cewe.resources.provider.assetprovider;

import de.brilaro.core.collections.Arrays;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Hex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.LoggerFactory;

import std.datasource.DataSource;

public class ImplAssetProvider implements AssetProvider {

	private File zipRoot;

	private VFSReadZipResources vfsZip;

	public ImplAssetProvider(final File rootDir) {
		zipRoot = new File(rootDir, "assets");
		// mkdir returns false when the folder already exists, so the isDirectory check lets an
		// existing folder pass and only a failed creation throws.
		if (!zipRoot.mkdir() && !zipRoot.isDirectory())
			throw new RuntimeException("failed to create directory for assets");

		vfsZip = new VFSReadZipResources(zipRoot);
	}

	public void importData(final File directoryWithAssets,
			final String... ignoreFolders) throws IOException {
		// Everything from a previous import, index.json included, is deleted before the index is
		// rebuilt.
		File[] files = zipRoot.listFiles();
		if (files != null) {
			for (File file : files) {
				UtilFile.deleteRecursive(file);
			}
		}

		JSONArray top = new JSONArray();
		// The source path is passed as limit, and stored paths drop that many leading characters,
		// e.g. source "/in" and file "/in/img/a.png" give "/img/a.png".
		importRecursive(directoryWithAssets, directoryWithAssets.getPath(), top,
				ignoreFolders);

		File metaData = new File(zipRoot, "index.json");

		InputStream in = null;
		try {
			in = new ByteArrayInputStream(top.toString(1).getBytes("UTF-8"));
			UtilFile.transfer(in, metaData);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	private void importRecursive(final File currentFile, final String limit,
			final JSONArray top, final String... ignoreFolders)
			throws IOException {

		LoggerFactory.getLogger(getClass()).debug(
				"Root is: {}, currentFile is {}", limit, currentFile.getPath());

		File[] files = currentFile.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (Arrays.contains(ignoreFolders, file.getName())) {
					LoggerFactory
							.getLogger(getClass())
							.warn("folder is ignored due to policy {}", file);
					continue;
				}

				// Loose files beside subdirectories are indexed one by one through the recursive
				// call, while a directory holding only files becomes a single zip asset.
				if (dirHasSubdirectories(file)) {
					importRecursive(file, limit, top, ignoreFolders);
				} else {
					zipChildren(file, limit, top);
				}

				continue;
			}

			/*
			 * From here just files
			 */

			if (file.getName().contains("DS_Store")) {
				continue;
			}

			String hash = UtilHash.getMD5(file);

			JSONObject obj = new JSONObject();
			obj.put("id", hash);
			// strip path
			obj.put("path", file.getPath().substring(limit.length()));
			top.put(obj);

			// The folder is listed again for each file, so content whose hash is already stored is
			// not copied twice, but the index still gets an entry for this path.
			String[] currentFiles = zipRoot.list();
			if (currentFiles != null) {
				if (!Arrays.contains(currentFiles, hash)) {
					File desination = new File(zipRoot, hash);
					FileInputStream fis = new FileInputStream(file);
					try {
						UtilFile.transfer(fis, desination);
					} finally {
						fis.close();
					}
				}
			} else {
				LoggerFactory.getLogger(getClass()).debug(
						"file {} duplicated", file.getName());
			}
		}

	}

	/**
	 * Creates a .zip containing all files of directoryToZip, except the
	 * output file itself.
	 * 
	 * @param outputFile
	 *            The zip file that will be created
	 * @param directoryToZip
	 *            root directory of all files
	 * @param digest
	 *            if set, the zip content is passed to a MessageDigest.update()
	 *            call
	 * @param deleteSource
	 *            erase the source file after it was written
	 * 
	 * @exception FileNotFoundException
	 *                if no .zip file could be opened
	 * @exception IOException
	 *                if an I/O error occurs during zipping
	 */
	private void zipChildrenGenerateHash(File outputFile,
			File directoryToZip, MessageDigest digest, boolean deleteSource)
			throws IOException, NoSuchAlgorithmException {
		FileOutputStream zipFos = new FileOutputStream(outputFile);
		ZipOutputStream zos = new ZipOutputStream(zipFos);
		zos.setLevel(9);

		if (digest != null) {
			digest.reset();
		}

		try {
			byte[] buffer = new byte[32768];
			for (File f : directoryToZip.listFiles()) {
				// Children whose name contains the output file's name are left out, e.g. with
				// output "img.zip" a child "img.zip.bak" is skipped as well.
				if (!f.getName().contains(outputFile.getName())) {
					ZipEntry ze = new ZipEntry(f.getName());
					ze.setMethod(ZipEntry.DEFLATED);
					zos.putNextEntry(ze);

					// compress the file
					FileInputStream is = new FileInputStream(f);
					try {
						int len;
						while ((len = is.read(buffer)) != -1) {

							if (digest != null) {
								// The digest sees only the raw file bytes in listing order, not
								// entry names or compressed output, so the id depends on content
								// and order.
								digest.update(buffer, 0, len);
							}
							zos.write(buffer, 0, len);
						}
					} finally {
						is.close();
					}
					if (deleteSource) {
						f.delete();
					}
				}

			}
		} finally {
			zos.closeEntry();
			zos.close();
			zipFos.close();
		}
	}

	private void zipChildren(final File directoryToZip, final String limit,
			final JSONArray top) throws IOException {
		try {

			// The zip is first written as the directory name plus ".zip" and is renamed or deleted
			// once its hash is known.
			File out = new File(zipRoot, directoryToZip.getName() + ".zip");
			MessageDigest digest = MessageDigest.getInstance("MD5");
			zipChildrenGenerateHash(out, directoryToZip, digest, false);

			String hash = new String(Hex.encodeHex(digest.digest()));

			JSONObject obj = new JSONObject();
			obj.put("id", hash);
			obj.put("path", directoryToZip.getPath().substring(limit.length()));
			top.put(obj);

			String[] currentFiles = zipRoot.list();
			if (currentFiles != null) {
				// If an asset with this hash already exists, the new zip is dropped; otherwise it
				// is renamed to the hash.
				if (Arrays.contains(currentFiles, hash)) {
					UtilFile.delete(out);
				} else {
					// rename the zip to its hash
					File newZipFile = new File(zipRoot, hash);
					UtilFile.verifiedRename(out, newZipFile);
				}
			} else {
				// rename the zip to its hash
				File newZipFile = new File(zipRoot, hash);
				UtilFile.verifiedRename(out, newZipFile);
			}
		} catch (IOException e) {
			LoggerFactory.getLogger(ImplAssetProvider.class).warn(
					"failed to create zip", e);
			throw e;
		} catch (NoSuchAlgorithmException e) {
			LoggerFactory.getLogger(ImplAssetProvider.class).warn(
					"failed to create zip", e);
		}
	}

	/**
	 * Returns true as soon as one direct child is a directory, and false when the argument is not
	 * a directory.
	 */
	private boolean dirHasSubdirectories(final File file) {
		if (file.isDirectory()) {
			File[] subFiles = file.listFiles();
			for (File sdc : subFiles) {
				if (sdc.isDirectory()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public DataSource getRoot() {
		return vfsZip;
	}

}
