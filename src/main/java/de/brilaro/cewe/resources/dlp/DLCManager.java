package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import std.None;
import std.Result;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Gets and removes locally held assets of the kinds listed in DLCType. Task methods run
 * asynchronously, Result methods report failure as DSErr, and the remaining methods block and
 * throw.
 */
public interface DLCManager {

	/**
	 * Ensures that the font with the given name is available.
	 */
	Task<None> ensureFont(final String name);

	Task<None> ensureFont(final String name, final boolean inheritOpticalSizes);

	/**
	 * Returns the name under which the font is downloaded.
	 */
	Result<String, DSErr> getFontNameForDownload(final String name);

	/**
	 * Removes the font with the given name.
	 */
	Result<None, DSErr> removeFont(final String name);

	/**
	 * Completes with the Id under which the named clipart is stored.
	 */
	Task<Id> getClipart(final String name);

	/**
	 * Removes the clipart with the given name.
	 */
	Result<None, DSErr> removeClipart(final String name);

	/**
	 * Returns the design definition for the given design id.
	 */
	Task<DesignsProvider.DesignDefinition> getDesign(final String designId);

	/**
	 * Removes the design with the given name.
	 */
	Result<None, DSErr> removeDesign(final String name);

	/**
	 * Completes with the Id under which the named background is stored.
	 */
	Task<Id> getBackground(final String name);

	/**
	 * Removes the background with the given name.
	 */
	Result<None, DSErr> removeBackground(final String name);

	/**
	 * Returns the Id of the layout collection for the given design style.
	 */
	Id
	getLayoutCollection(final String designStyleId) throws DLCManagerException, InterruptedException;

	/**
	 * Removes the layout collection with the given name.
	 */
	Result<None, DSErr> removeLayoutCollection(final String name);

	/**
	 * Blocks the caller. Failures surface as DLCManagerException, and interruption of the wait as
	 * InterruptedException.
	 */
	DesignStyleV2 getDesignStyle(final String designStyleId) throws DLCManagerException, InterruptedException;

	/**
	 * Metadata of one design style. The referenced assets are given as name arrays, and layout
	 * collections differ per orientation.
	 */
	interface DesignStyleMeta {
		String getDescription();
		String getName();
		long getScore();
		boolean isVisible();
		String getDesignElementId();
		String[] getLayoutCollections(final OrientationEnum orientation);
		String[] getBackgrounds();
		String[] getPassepartouts();
		String[] getFonts();
		String[] getCliparts();
		List<Integer> getSupportedArticles();
		/**
		 * Preview Ids grouped by preview orientation. setStylePreviews supplies this mapping.
		 */
		Map<DataSourceOnlineAssetsTransaction.PreviewOrientation, List<Id>> getStylePreviews();

		void setStylePreviews(final Map<DataSourceOnlineAssetsTransaction.PreviewOrientation, List<Id>> previews);

		/**
		 * Serialises this metadata to the stream. IOException from the stream propagates.
		 */
		void write(OutputStream outputStream) throws IOException;
	}

	/**
	 * Removes the design style with the given id.
	 */
	Result<None, DSErr> removeDesignStyle(final String name);

	/**
	 * Blocks like the other throwing lookups.
	 */
	void ensureDesignStylePreviews(final String stylePreviewsFilePath) throws DLCManagerException, InterruptedException;

	/**
	 * Covers only design styles already present locally.
	 */
	DesignStyleMeta[] getAllLocallyPresentDesignStyles() throws IOException, InterruptedException;

	void compact();

	/**
	 * Constants to identify a DLC type.
	 */
	enum DLCType {
		DESIGN,
		CLIPART,
		FONT,
		LAYOUT_COLLECTION,
		BACKGROUND,
		DESIGN_STYLE,
	}

	/**
	 * Returns the locally available assets of the given {@link DLCType}s.
	 *
	 * @param input one or more {@link DLCType} elements
	 * @return list of asset names
	 */
	List<String> getAvailable(final DLCType... input);

	/**
	 * Returns the default assets of the given {@link DLCType}s.
	 *
	 * @return list of file identifiers for the defaults of all given {@link DLCType}.
	 */
	List<String> getDefault(DLCType... types);

	/**
	 * Adds entries to the collection of default entries.
	 * @param type    {@link DLCType} of the asset
	 * @param names   file identifiers for the specified {@link DLCType}
	 */
	void addDefault(DLCType type, List<String> names);

	/**
	 * Checked failure type for the blocking methods of this interface.
	 */
	class DLCManagerException extends Exception {

		public DLCManagerException(String message, Throwable cause) {
			super(message, cause);
		}

		public DLCManagerException(String message) {
			super(message);
		}

		public DLCManagerException(Throwable cause) {
			super(cause);
		}

		public DLCManagerException() {
			super();
		}
	}
}
