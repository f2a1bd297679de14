/*
 * Base for project processors that migrate an older project format. It reads a project XML file
 * from a data-source transaction into a LegacyPhotoProject tree, turns its title and timestamps
 * into a string property map, and finds child entries by name suffix. The nested classes mirror
 * the old XML layout through the serializer's Root, Element and Attribute annotations: project
 * holds properties and a properties_calendar element, which in turn holds a calendar_background
 * element. Subclasses supply apply and share the resources object given at construction and the
 * per-class logger.
 */
package de.brilaro.cewe.ppm.migration.mcf47;

import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.collections.Maps;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

public abstract class ProjectProcessorLegacy implements ProjectProcessor<None> {


	/**
	 * Named after the runtime class, so each subclass logs under its own name.
	 */
	protected Logger mLogger = LoggerFactory.getLogger(this.getClass());

	private CWResources mResources;

	public ProjectProcessorLegacy(CWResources resources) {
		mResources = resources;
	}

	protected LegacyPhotoProject parseLegacyProjectXML(DataSourceTransaction transaction, Path dto) throws IOException {

		// The stream is parsed to a DOM, and its root element is mapped onto LegacyPhotoProject by
		// reflection; any parse or mapping failure is rethrown as IOException carrying the cause.
		return UtilCheck.unwrap(DS.read(transaction, dto, (InputStream stream) -> {

			try {
				Document doc = XMLHelper.load(stream);
				XMLUnmarshaller unmarschaller = new XMLUnmarshaller();
				LegacyPhotoProject rootElement = unmarschaller.unmarshal(doc.getDocumentElement(), LegacyPhotoProject.class);

				return Result.ok(rootElement);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}));

	}

	/**
	 * Both times are written as decimal milliseconds since the epoch, so a Date at 1500 ms becomes
	 * "1500"; createdAt and lastSaved must be non-null, or getTime throws.
	 */
	protected Map<String, String> getProperties(LegacyPhotoProject legacyPhotoProject) {

		return Maps.mapOf(
				LegacyPhotoProject.PROPERTY_TITLE, legacyPhotoProject.getTitle(),
				LegacyPhotoProject.CREATED_AT, legacyPhotoProject.getCreatedAt().getTime() + "",
				LegacyPhotoProject.LASTUPDATED_AT, legacyPhotoProject.getLastSaved().getTime() + "");
	}

	public CWResources getCWResources() {
		return mResources;
	}

	/**
	 * Returns null when parent is null, when listing fails or when no child matches.
	 */
	@Nullable
	protected Path getFirstChildEndsWith(DataSourceTransaction transaction, @Nullable Path parent, String suffix) {
		if (parent == null) {
			return null;
		}
		Result<List<DTO>, DSErr> result = DS.list(transaction, parent);
		if (result.hasErr()) {
			return null;
		}
		for (DTO dto : result.get()) {
			// Entries without a path are skipped rather than ending the search.
			Path dtoPath = dto.get(DTPath.class, null);
			if (dtoPath == null) {
				continue;
			}

			// Only the child name is lowercased, with the US locale so the result does not depend
			// on the default locale; suffix is compared as given, so it must already be lowercase
			// to match, and the first match in listing order wins.
			if (dtoPath.getName().toLowerCase(Locale.US).endsWith(suffix)) {
				return dtoPath;
			}
		}
		return null;
	}

	/**
	 * Maps the properties_calendar element, with a calendar_background child and a properties
	 * child.
	 */
	@Root(name = "properties_calendar")
	public static class LegacyPropertiesCalendar implements Serializable {

		@Element(name = "calendar_background")
		LegacyCalendarBackground calendarBackground;

		@Element
		Properties properties;

		/**
		 * @return the properties
		 */
		public Properties getProperties() {
			return properties;
		}

		/**
		 * @param properties the properties to set
		 */
		public void setProperties(Properties properties) {
			this.properties = properties;
		}

		/**
		 * @return the calendarBackground
		 */
		public LegacyCalendarBackground getCalendarBackground() {
			return calendarBackground;
		}

		/**
		 * @param calendarBackground the calendarBackground to set
		 */
		public void setCalendarBackground(LegacyCalendarBackground calendarBackground) {
			this.calendarBackground = calendarBackground;
		}

		/**
		 * Combines both fields with the multiplier 31, null counting as 0, so instances equal
		 * under equals hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((calendarBackground == null) ? 0 : calendarBackground.hashCode());
			result = prime * result + ((properties == null) ? 0 : properties.hashCode());
			return result;
		}

		/**
		 * Equal only for the same runtime class with both fields equal or both null.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LegacyPropertiesCalendar other = (LegacyPropertiesCalendar) obj;
			if (calendarBackground == null) {
				if (other.calendarBackground != null)
					return false;
			} else if (!calendarBackground.equals(other.calendarBackground))
				return false;
			if (properties == null) {
				if (other.properties != null)
					return false;
			} else if (!properties.equals(other.properties))
				return false;
			return true;
		}

	}

	/**
	 * Maps the calendar_background element, whose only content is a properties child.
	 */
	@Root(name = "calendar_background")
	public static class LegacyCalendarBackground implements Serializable {
		@Element
		Properties properties;

		/**
		 * @return the properties
		 */
		public Properties getProperties() {
			return properties;
		}

		/**
		 * @param properties the properties to set
		 */
		public void setProperties(Properties properties) {
			this.properties = properties;
		}

		/**
		 * Depends only on properties, with null counting as 0, matching equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((properties == null) ? 0 : properties.hashCode());
			return result;
		}

		/**
		 * Equal only for the same runtime class with equal or both-null properties.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LegacyCalendarBackground other = (LegacyCalendarBackground) obj;
			if (properties == null) {
				if (other.properties != null)
					return false;
			} else if (!properties.equals(other.properties))
				return false;
			return true;
		}
	}

	/**
	 * Maps the root project element: attributes carry product file, id, title, type codes and
	 * timestamps, child elements carry properties and the calendar block.
	 */
	@Root(name = "project")
	public static class LegacyPhotoProject implements Serializable {

		/**
		 * Integer codes for the serializationType and projectType attributes.
		 */
		public static final int SERIALIZATION_TYPE_MCF = 0;
		public static final int PROJECT_TYPE_PHOTOBOOK = 1;
		public static final int PROJECT_TYPE_CARD = 2;
		public static final int PROJECT_TYPE_PHOTOS_XTCI = 3;
		public static final int PROJECT_TYPE_PHOTOS_OMS = 4;
		public static final int PROJECT_TYPE_CALENDAR = 5;
		/**
		 * PROPERTY_TITLE, CREATED_AT and LASTUPDATED_AT are the keys getProperties writes.
		 */
		public static final String PROJECTMANAGER_ID = "PROJECTMANAGER_ID";
		public static final String COMMIT_ID = "COMMIT_ID";
		public static final String VERSION = "VERSION";
		@Deprecated
		public static final String NR_OF_ARTICLES = "NR_OF_ARTICLES";


		@Deprecated
		public static final String ARTICLE_ID = "ARTICLE_ID";
		public static final String SUMMARY_XML = "summary.xml";
		public static final String PROJECT_ID = "PROJECT_ID";
		public static final String PROPERTY_TITLE = "TITLE";
		public static final String CREATED_AT = "CREATED_AT";
		public static final String LASTUPDATED_AT = "LASTUPDATED_AT";
		@Attribute
		String productFile;
		@Attribute
		String id;
		@Attribute
		String title;
		@Attribute
		int serializationType;
		@Attribute
		int projectType;
		/**
		 * Parsed with a four-digit year, month and day separated by dots, then a dash and a
		 * 24-hour time with colons.
		 */
		@Attribute(datePattern = "yyyy.MM.dd-HH:mm:ss")
		Date createdAt;
		@Attribute(datePattern = "yyyy.MM.dd-HH:mm:ss")
		Date lastSaved;
		@Element(name = "properties_calendar")
		LegacyPropertiesCalendar propertiesCalendar;

		@Element
		Properties properties;

		/**
		 * Transient and unannotated, so it lies outside the XML mapping, equals and hashCode;
		 * getProjectFolder fills it lazily.
		 */
		private transient File mProjectFolder;


		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getId() {
			return id;
		}

		public LegacyPropertiesCalendar getPropertiesCalendar() {
			return propertiesCalendar;
		}

		public void setPropertiesCalendar(LegacyPropertiesCalendar propertiesCalendar) {
			this.propertiesCalendar = propertiesCalendar;
		}

		public Properties getProperties() {
			return properties;
		}

		public void setProperties(Properties properties) {
			this.properties = properties;
		}

		public String getProductFile() {
			return productFile;
		}

		public int getSerializationType() {
			return serializationType;
		}

		public Date getCreatedAt() {
			return createdAt;
		}

		public Date getLastSaved() {
			return lastSaved;
		}

		/**
		 * Builds the File from id on the first call and returns the same object afterwards; id is
		 * used as a path relative to the working directory and must be non-null on that first
		 * call.
		 */
		public File getProjectFolder() {
			if (mProjectFolder == null) {
				mProjectFolder = new File(id);

			}
			return mProjectFolder;
		}


		/**
		 * Covers every mapped field, both type codes included, but neither mProjectFolder nor
		 * revisions, matching equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((createdAt == null) ? 0 : createdAt.hashCode());
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + ((lastSaved == null) ? 0 : lastSaved.hashCode());
			result = prime * result + ((productFile == null) ? 0 : productFile.hashCode());
			result = prime * result + projectType;
			result = prime * result + ((properties == null) ? 0 : properties.hashCode());
			result = prime * result + ((propertiesCalendar == null) ? 0 : propertiesCalendar.hashCode());
			result = prime * result + serializationType;
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			return result;
		}

		/**
		 * Compares the same fields as hashCode, null-safe, and requires the same runtime class, so
		 * a subclass instance never equals a base instance.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LegacyPhotoProject other = (LegacyPhotoProject) obj;
			if (createdAt == null) {
				if (other.createdAt != null)
					return false;
			} else if (!createdAt.equals(other.createdAt))
				return false;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			if (lastSaved == null) {
				if (other.lastSaved != null)
					return false;
			} else if (!lastSaved.equals(other.lastSaved))
				return false;
			if (productFile == null) {
				if (other.productFile != null)
					return false;
			} else if (!productFile.equals(other.productFile))
				return false;
			if (projectType != other.projectType)
				return false;
			if (properties == null) {
				if (other.properties != null)
					return false;
			} else if (!properties.equals(other.properties))
				return false;
			if (propertiesCalendar == null) {
				if (other.propertiesCalendar != null)
					return false;
			} else if (!propertiesCalendar.equals(other.propertiesCalendar))
				return false;
			if (serializationType != other.serializationType)
				return false;
			if (title == null) {
				if (other.title != null)
					return false;
			} else if (!title.equals(other.title))
				return false;
			return true;
		}

		/**
		 * Transient and without a mapping annotation, so it stays outside equals and hashCode; as
		 * an int field it starts at 0.
		 */
		transient int revisions;

		public int getProjectType() {
			return projectType;
		}

		public int getRevisions() {
			return revisions;

		}

	}

}
