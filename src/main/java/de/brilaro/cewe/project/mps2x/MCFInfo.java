/*
 * Reads a project's metadata (title, articles, last-saved time and project type) from project.xml
 * in a data source transaction. If project.xml is missing or any step fails, it rescans the root
 * for *.mcf files to recover what it can. Both parse methods create an instance and call read,
 * which fills the fields. Read then requires a detected type, defaults missing articles and title,
 * and sets version to zero.
 */
package de.brilaro.cewe.project.mps2x;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.core.xml.dom.FormatException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;

class MCFInfo {
	public static final String TITLE = "TITLE";
	public static final String ARTICLE_ID = "ARTICLE_ID";
	public static final String PROJECT_ID = "PROJECT_ID";
	public static final String COMMIT_ID = "COMMIT_ID";
	public static final String PROJECTMANAGER_ID = "PROJECTMANAGER_ID";
	public static final String CREATED_AT = "CREATED_AT";
	public static final String LASTUPDATED_AT = "LASTUPDATED_AT";
	public static final String VERSION = "VERSION";
	public static final String NR_OF_ARTICLES = "NR_OF_ARTICLES";

	/**
	 * Values of the projectType attribute in project.xml, mapped to PhotoworldProjectType by the
	 * switch in read.
	 */
	private static final int PROJECT_TYPE_PHOTOBOOK = 1;
	private static final int PROJECT_TYPE_CARD = 2;
	private static final int PROJECT_TYPE_PHOTOS_XTCI = 3;
	private static final int PROJECT_TYPE_PHOTOS_OMS = 4;
	private static final int PROJECT_TYPE_CALENDAR = 5;
	private long mVersion;
	private long mLastUpdated;
	private String mTitle;
	private DTArticles.CWArticles mArticles;
	/**
	 * Stays null when neither project.xml nor an .mcf file yields a known type, which makes read
	 * throw.
	 */
	private CWWorkspace.PhotoworldProjectType mType;

	public DTArticles.CWArticles getArticles() {
		return mArticles;
	}

	/**
	 * Epoch milliseconds taken from the lastSaved attribute, or 0 when it is absent or
	 * unparseable.
	 */
	public long getLastModified() {
		return mLastUpdated;
	}

	public String getTitle() {
		return mTitle;
	}

	public CWWorkspace.PhotoworldProjectType getType() {
		return mType;
	}

	public long getVersion() {
		return mVersion;
	}

	/**
	 * Instances come only from parse, so read has always run on them.
	 */
	private MCFInfo() {
	}

	static MCFInfo parse(DataSourceTransaction transaction) throws CWWorkspace.MigrationException {
		MCFInfo dst = new MCFInfo();
		dst.read(transaction);
		return dst;
	}

	/**
	 * A MigrationException is returned as a DSErr so that execute sees the failure; it is then
	 * rethrown as a MigrationException with the original as cause.
	 */
	static MCFInfo parse(DataSource src) throws CWWorkspace.MigrationException {
		MCFInfo dst = new MCFInfo();
		Result<Void, DSErr> res = src.execute(DataSource.IsolationLevel.Default, (t) -> {
			try {
				dst.read(t);
			} catch (CWWorkspace.MigrationException e) {
				return Result.err(DSErr.auto(e));
			}
			return Result.none();
		});

		if (res.hasErr()) {
			throw new CWWorkspace.MigrationException("failed to read info", res.getErr().asException());
		}

		return dst;
	}

	/**
	 * The pattern is parsed in the JVM default time zone; an absent, empty or malformed attribute
	 * leaves the result at 0 and only logs a warning.
	 */
	long parseDate(XMLDocument doc) {
		long time = 0;
		String lastSaved = doc.getDocumentElement().getAttribute("lastSaved");
		if (lastSaved != null && !lastSaved.isEmpty()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
			try {
				Date d = sdf.parse(lastSaved);
				time = d.getTime();
			} catch (ParseException e) {
				LoggerFactory.getLogger(getClass()).warn("corrupted date: ", e);
			}
		}

		return time;
	}

	void read(DataSourceTransaction tx) throws CWWorkspace.MigrationException {

		try {
			XMLDocument doc = readProjectXML(tx);
			// Throwing here is caught by the catch block below, so a missing project.xml also
			// triggers the .mcf recovery.
			if (doc == null) {
				throw new CWWorkspace.MigrationException("no project.xml found");
			}

			mTitle = doc.getDocumentElement().getAttribute("title");
			// A productname attribute marks a legacy project; any value, even empty, counts.
			if (doc.getDocumentElement().getAttribute("productname") != null) {
				//legacy project, the article information of the xml is not taken over
				mArticles = DTArticles.CWArticles.empty();
			} else {
				List<DTArticles.CWArticle> prints = new ArrayList<>();
				XMLElement prnsXMLElem = doc.getDocumentElement().getChildElement("prints");
				if (prnsXMLElem != null) {
					// A print whose amount is not an integer is logged and skipped, and the other
					// prints are kept.
					for (XMLElement prnXMLElem : prnsXMLElem.getChildElements("print")) {
						try {
							String type = prnXMLElem.getAttribute("type");
							int amount = prnXMLElem.getAttributeAsInt("amount");
							prints.add(new DTArticles.CWArticle(type, amount));

						} catch (FormatException e) {
							LoggerFactory.getLogger(getClass()).warn("failed parser: ", e);
						}
					}
					// Without a prints element mArticles stays null and is defaulted after the try
					// block.
					mArticles = DTArticles.CWArticles.merge(prints);
				}
			}

			mLastUpdated = parseDate(doc);
		/*
			none:          -1
			photobook:     1
			postcard:      2
			photodesk XTCI:3
			photodesk OMS: 4
			Calendar:      5
			 */
			XMLDocument prjXML = readProjectXML(tx);
			XMLElement rootElem = prjXML.getDocumentElement();
			// A missing attribute gives -1, which matches no case and leaves mType null;
			// projectType="5", for example, gives CALENDAR.
			int xPrjType = rootElem.getAttributeAsInt("projectType", -1);
			switch (xPrjType) {
				case PROJECT_TYPE_PHOTOBOOK:
					mType = CWWorkspace.PhotoworldProjectType.PHOTOBOOK;
					break;
				case PROJECT_TYPE_CARD:
					mType = CWWorkspace.PhotoworldProjectType.POSTCARD;
					break;
				case PROJECT_TYPE_PHOTOS_XTCI:
					mType = CWWorkspace.PhotoworldProjectType.PHOTODESK_XTCI;
					break;
				case PROJECT_TYPE_PHOTOS_OMS:
					mType = CWWorkspace.PhotoworldProjectType.PHOTODESK_OMS;
					break;
				case PROJECT_TYPE_CALENDAR:
					mType = CWWorkspace.PhotoworldProjectType.CALENDAR;
					break;
			}
		} catch (Exception e) {
			// Reached by any exception above, including a failed second read of project.xml;
			// title, articles and date are overwritten below.
			LoggerFactory.getLogger(getClass())
					.warn("failed to parse project.xml: ", e);
			LoggerFactory.getLogger(getClass())
					.warn("failed to parse project.xml, trying to recover from *.mcf...");
			// Only root entries are listed, and a listing error aborts the migration.
			Result<List<DTO>, DSErr> l = DS.list(tx, Path.getRoot());
			if (l.hasErr()) {
				throw new CWWorkspace.MigrationException(l.getErr().asException());
			}
			boolean mcfFound = false;
			XMLDocument prepared = XMLDocument.createEmpty();
			for (DTO dto : l.get()) {
				Path path = dto.get(DTPath.class, null);
				// The extension check ignores case, so "Book.MCF" matches too.
				if (path.getName().toLowerCase(Locale.US).endsWith(".mcf")) {
					mcfFound = true;
					Result<XMLDocument, DSErr> r = DS.read(tx, path, is -> {
						try {
							XMLDocument mcfDoc = XML.load(is);
							return Result.ok(mcfDoc);
						} catch (SAXException | ParserConfigurationException ex) {
							throw new IOException(ex);
						}
					});

					// An .mcf that fails to parse is skipped without error but still counts as
					// found.
					if (r.isOk()) {
						String rootHeadTagName = r.get().getDocumentElement().getName();
						// The prepared document receives only the root name and, when productname
						// is present, a productFile attribute.
						prepared.createDocumentElement(rootHeadTagName);
						String productName = r.get().getDocumentElement().getAttribute("productname");
						if (productName != null) {
							productName = productName.toUpperCase(Locale.US);
							prepared.getDocumentElement().setAttribute("productFile", path.getName());
							// Only CAL and ALB prefixes set a type; with several .mcf files, the
							// last match wins.
							if (productName.startsWith("CAL")) {
								mType = CWWorkspace.PhotoworldProjectType.CALENDAR;
							}
							if (productName.startsWith("ALB")) {
								mType = CWWorkspace.PhotoworldProjectType.PHOTOBOOK;
							}
						}
					}
				}
			}

			// At least one .mcf must exist, even if none of them parsed.
			if (!mcfFound) {
				throw new CWWorkspace.MigrationException("cannot recover project, no MCF has been found");
			}

			LoggerFactory.getLogger(getClass())
					.warn("TODO implement ALB->XTCI conversion for corrupted projects or mcf4.7 stuff -> mapping of article-ids to type");
			mArticles = DTArticles.CWArticles.empty();
			// Title and date come from prepared, which carries only what the loop copied; a null
			// title becomes empty below.
			mTitle = prepared.getDocumentElement().getAttribute("title");
			mLastUpdated = parseDate(prepared);
		}

		// Applies to both paths: a project without a detected type cannot be migrated.
		if (mType == null) {
			throw new CWWorkspace.MigrationException("unable to detect project type");
		}

		if (mArticles == null) { //no articles could be detected
			mArticles = DTArticles.CWArticles.empty();
		}

		mVersion = 0;
		if (mTitle == null) {
			mTitle = "";
		}
	}

	@Nullable
	private XMLDocument readProjectXML(DataSourceTransaction tx) throws CWWorkspace.MigrationException {
		return readOpt(tx, Path.create("project.xml"));
	}

	@Nullable
	private XMLDocument readOpt(DataSourceTransaction tx, Path path) throws CWWorkspace.MigrationException {
		// Parser exceptions are wrapped in IOException, which the callback may throw, so DS.read
		// reports them as a DSErr instead of propagating them.
		Result<XMLDocument, DSErr> r = DS.read(tx, path, is -> {
			try {
				XMLDocument mcfDoc = XML.load(is);
				return Result.ok(mcfDoc);
			} catch (SAXException | ParserConfigurationException ex) {
				throw new IOException(ex);
			}
		});

		if (r.isOk()) {
			return r.get();
		} else {
			// ResourceNotFound is the only error treated as absence.
			if (r.getErr().getType() != DSErr.DSErrType.ResourceNotFound) {
				throw new CWWorkspace.MigrationException("failed to parse xml " + path, r.getErr().asException());
			}
		}

		return null;
	}
}
