/*
 * Loads a stored project's metadata into a holder whose fields are set by read: title, project
 * type, last-modified value, manager version and articles. The two parse methods either reuse a
 * caller's transaction or open one on a DataSource. Inside that transaction, read takes name/value
 * entries from meta/summary.xml, the version from meta/project.xml, and articles from
 * data/project.ppm or, when that is absent, data/prints.xml. Every file goes through readOpt,
 * which returns null for a missing resource and throws a MigrationException for any other read or
 * parse failure.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.CWWorkspace.PhotoworldProjectType;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.DTArticles.CWArticle;
import de.brilaro.core.xml.dom.FormatException;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

class CWX1Info {
  /**
   * Zero when LASTUPDATED_AT is absent, empty or not a valid long.
   */
  private              long                        mLastUpdated;
  private              String                      mTitle;
  private              PhotoworldProjectType       mType;
  private              DTArticles.CWArticles       mArticles;
  /**
   * The projectManagerVersion attribute from meta/project.xml, or zero when that file is missing
   * or the attribute fails to parse.
   */
  private              long                        mVersion;
  /**
   * Entry names in summary.xml; read only looks up TITLE, PROJECTMANAGER_ID and LASTUPDATED_AT.
   */
  public static final String                       PROJECTMANAGER_ID        = "PROJECTMANAGER_ID";
  public static final String                       TITLE                    = "TITLE";
  public static final String                       CREATED_AT               = "CREATED_AT";
  public static final String                       LASTUPDATED_AT           = "LASTUPDATED_AT";
  public static final String                       PROJECT_ID               = "PROJECT_ID";
  public static final String                       COMMIT_ID                = "COMMIT_ID";
  public static final String                       NR_OF_ARTICLES           = "NR_OF_ARTICLES";
  public static final String                       ARTICLE_ID               = "ARTICLE_ID";
  public static final String                       VERSION                  = "VERSION";


  /**
   * Instances come only from the parse methods, which fill every field through read.
   */
  private CWX1Info() {
  }


  public DTArticles.CWArticles getArticles() {
    return mArticles;
  }
  
  public long getLastModified() {
    return mLastUpdated;
  }


  public String getTitle() {
    return mTitle;
  }


  public PhotoworldProjectType getType() {
    return mType;
  }


  public long getVersion() {
    return mVersion;
  }


  static CWX1Info parse(DataSourceTransaction transaction) throws CWWorkspace.MigrationException {
    CWX1Info info = new CWX1Info();
    info.read(transaction);
    return info;
  }


  /**
   * Runs read in its own transaction. The MigrationException is packed into a DSErr so it can
   * leave the lambda, then rethrown with that error as its cause.
   */
  static CWX1Info parse(DataSource src) throws CWWorkspace.MigrationException {
    CWX1Info info = new CWX1Info();
    Result<None, DSErr> result = src.execute(DataSource.IsolationLevel.Default, transaction -> {
      try {
        info.read(transaction);
        return Result.none();
      } catch (CWWorkspace.MigrationException e) {
        return Result.err(DSErr.auto(e));
      }
    });
    if (result.hasErr()) {
      throw new CWWorkspace.MigrationException("failed to read info", result.getErr().asException());
    }
    return info;
  }


  /**
   * summary.xml is required and its PROJECTMANAGER_ID must match a known type. Article data must
   * come from project.ppm or prints.xml, while project.xml is optional.
   */
  void read(DataSourceTransaction transaction) throws CWWorkspace.MigrationException {
    XMLDocument xmlDocument = readSummary(transaction);
    if (xmlDocument == null) {
      throw new CWWorkspace.MigrationException("failed to load summary.xml");
    }
    // When two entries share a name, the later one wins, because put overwrites.
    Map<String, String> entries = new HashMap<>();
    List<XMLElement> summary = xmlDocument.getDocumentElement().getChildElements("entry");
    for (XMLElement entry : summary) {
      entries.put(entry.getAttribute("name"), entry.getAttribute("value"));
    }

    // A missing title becomes the empty string, so getTitle never returns null after a successful
    // read.
    String title = entries.get(TITLE);
    if (title == null) {
      mTitle = "";
    } else {
      mTitle = title;
    }

    // A missing PROJECTMANAGER_ID gives null, which equals no type id, so the loop leaves mType
    // unset and the check below throws.
    String type = entries.get(PROJECTMANAGER_ID);
    for (PhotoworldProjectType t : PhotoworldProjectType.values()) {
      if (t.getId().equals(type)) {
        mType = t;
        break;
      }
    }

    // mType is assigned only on a match, so this check relies on it being null before read runs,
    // as it is on a fresh instance.
    if (mType == null) {
      throw new CWWorkspace.MigrationException("unsupported project type: " + type);
    }

    String mLastUpdatedStr = entries.get(LASTUPDATED_AT);
    if (mLastUpdatedStr == null || mLastUpdatedStr.isEmpty()) {
      mLastUpdated = 0;
    } else {
      try {
        mLastUpdated = Long.parseLong(mLastUpdatedStr);
      } catch (NumberFormatException e) {
        LoggerFactory.getLogger(getClass()).warn("failed to parse date " + mLastUpdatedStr + ": ", e);
        mLastUpdated = 0;
      }
    }

    xmlDocument = readProjectXML(transaction);
    if(xmlDocument != null) {
      try {
        // A version of zero is what the log below calls a full migration being needed.
        mVersion = xmlDocument.getDocumentElement().getChildElement("project").getAttributeAsLong("projectManagerVersion");
      } catch (FormatException e) {
        LoggerFactory.getLogger(getClass()).warn("failed to parse version, assuming full migration needed: ", e);
        mVersion = 0;
      }
    }else{
      mVersion = 0;
    }
    
    // project.ppm takes precedence: the articleId on its root element yields the article set, and
    // prints.xml is read only when project.ppm is missing.
    XMLDocument articleProject = readProjectPPM(transaction);
    if (articleProject != null) {
      XMLElement project = articleProject.getDocumentElement();
      String articleId = project.getAttribute("articleId");
      mArticles = DTArticles.CWArticles.create(articleId);
    } else {
      articleProject = readPrints(transaction);
      if (articleProject != null) {
        List<CWArticle> articles = new ArrayList<>();
        
        List<XMLElement> prints = articleProject.getDocumentElement().getChildElements("print");
        for (XMLElement print : prints) {
          String artId = print.getAttribute("articleId");
          
          // A print without a quantity attribute counts once, so three bare prints of one article
          // add three entries with quantity 1 before merge.
          int qty = print.getAttributeAsInt("quantity", 1);
          articles.add(new CWArticle(artId,qty));
        }
        
        mArticles = DTArticles.CWArticles.merge(articles);
      }
    }
    
    if(mArticles == null){
      throw new CWWorkspace.MigrationException("failed to parse any article id from project");
    }
    if(articleProject == null){
      throw new CWWorkspace.MigrationException("not a project.ppm or a prints.xml");
    }
  }

  @Nullable
  private XMLDocument readProjectXML(DataSourceTransaction transaction) throws CWWorkspace.MigrationException {
    return readOpt(transaction, Path.create("meta", "project.xml"));
  }

  @Nullable
  private XMLDocument readProjectPPM(DataSourceTransaction transaction) throws CWWorkspace.MigrationException {
    return readOpt(transaction, Path.create("data", "project.ppm"));
  }

  @Nullable
  private XMLDocument readSummary(DataSourceTransaction transaction) throws CWWorkspace.MigrationException {
    return readOpt(transaction, Path.create("meta", "summary.xml"));
  }

  @Nullable
  private XMLDocument readPrints(DataSourceTransaction transaction) throws CWWorkspace.MigrationException {
    return readOpt(transaction, Path.create("data", "prints.xml"));
  }

  /**
   * Only a ResourceNotFound error maps to null. Any other DSErr, including XML parse failures,
   * becomes a MigrationException that names the path.
   */
  @Nullable
  private XMLDocument readOpt(DataSourceTransaction transaction, Path path)
      throws CWWorkspace.MigrationException {
    Result<XMLDocument, DSErr> result = DS.read(transaction, path, stream -> {
          try {
            return Result.ok(XML.load(stream));
          } catch (SAXException | ParserConfigurationException e) {
            // Parser exceptions are rewrapped as IOException so they can leave the stream
            // callback.
            throw new IOException(e);
          }
        }
    );
    if (result.isOk()) {
      return result.get();
    } else if (result.getErr().getType() != DSErr.DSErrType.ResourceNotFound) {
      throw new CWWorkspace.MigrationException("failed to parse xml " + path, result.getErr().asException());
    }
    return null;
  }
}
