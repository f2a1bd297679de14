/*
 * Copies layout templates out of layout collection XML files in one data source into separate
 * entries under a destination id, returning a LayoutMeta for each template written. extractLayouts
 * runs the work in a transaction and also stores the collected metas in a "layoutMetas.lm" entry
 * under that id. extractLayoutsPure walks the source tree recursively and passes each file ending
 * in "xml" to extractLayoutsFromXml. That method reads the document, merges the latest top-level
 * filter into each template, and writes each template under its own id. A static flag decides
 * whether ignorable errors are thrown or only logged.
 */
package de.brilaro.cewe.resources.dlp;

import de.brilaro.cewe.resources.layout.Filter;
import de.brilaro.cewe.resources.layout.LayoutMeta;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.Err;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Extracts the layout templates of layout collection xml files into a data source.
 */
public class LayoutCollectionUtil {

  /**
   * When true, failures sent to handleIgnorableError abort extraction. When false, they are logged
   * and work continues with the next file or template.
   */
  private static boolean sThrowOnIgnorableErrors = true;

  public static class ExtractionException extends Exception {
    public ExtractionException() {
    }

    public ExtractionException(String message) {
      super(message);
    }

    public ExtractionException(String message, Throwable cause) {
      super(message, cause);
    }

    public ExtractionException(Throwable cause) {
      super(cause);
    }
  }

  private static void handleIgnorableError(String message, Exception e) throws ExtractionException {
    if(sThrowOnIgnorableErrors) {
      throw new ExtractionException(message, e);
    } else {
      Log.e(LayoutCollectionUtil.class, "Continuing after non-critical error: " + message, e);
    }
  }



  public static LayoutMeta[] extractLayouts(final DSHandle src,
                                            final Id srcId,
                                            final DataSource ds,
                                            final Id layoutId) throws ExtractionException {
    // A checked exception cannot leave the lambda, so it is parked in this one-slot array and
    // rethrown after the transaction, keeping its own message and cause.
    ExtractionException[] rethrow = new ExtractionException[1];
    Result<LayoutMeta[], DSErr> resultLayoutMetas = DS.executeTransaction(ds, DataSource.IsolationLevel.None,
        tx -> {
          try {
            LayoutMeta[] layoutMetas = extractLayoutsPure(src, srcId, tx, layoutId);

            Id layoutMetaIdsId = Id.createChild(layoutId, "layoutMetas.lm");
            Result<None, DSErr> writeLayoutMetaIds =
                DS.write(tx, layoutMetaIdsId, ostream -> {
                  // The stream is flushed in finally so buffered bytes reach ostream, but it is
                  // not closed inside this lambda.
                  DataOutputStream dos = null;
                  try {
                    dos = new DataOutputStream(ostream);
                    LayoutMeta.File.store(dos, layoutMetas);
                  } finally {
                    if(dos != null) {
                      dos.flush();
                    }
                  }
                  return Result.none();
                });
            // Throwing here routes the write failure through the catch below, which turns the
            // transaction result into an error.
            if(writeLayoutMetaIds.hasErr()) {
              throw new ExtractionException(layoutMetaIdsId.toString(), writeLayoutMetaIds.getErr().asException());
            }
            return Result.ok(layoutMetas);
          } catch(ExtractionException e) {
            rethrow[0] = e;
            return Result.err(DSErr.auto(e));
          }
        });
    // The parked exception is checked first, so it takes precedence over the generic wrap of the
    // transaction error.
    if(rethrow[0] != null) {
      throw rethrow[0];
    }
    if(resultLayoutMetas.hasErr()) {
      throw new ExtractionException(resultLayoutMetas.getErr().asException());
    }
    return resultLayoutMetas.get();
  }

  /**
   * Recursively extracts all layouts from the xml files below srcId on src
   * and writes them below layoutId on layoutHandler.
   */
  public static LayoutMeta[] extractLayoutsPure(final DSHandle src,
                                                final Id srcId,
                                                final DSHandle layoutHandler,
                                                final Id layoutId) throws ExtractionException {
    ArrayList<LayoutMeta> layoutMetas = new ArrayList<>();
    Result<List<DTO>, DSErr> listResult = DS.list(src, srcId);
    if(listResult.hasErr()) {
      throw new ExtractionException(srcId.toString(), listResult.getErr().asException());
    }
    // Entry types other than Directory and Regular match no case and are skipped.
    for(DTO entry : listResult.get()) {
      DTEntryType.EntryType entryType = entry.get(DTEntryType.class).get();
      switch(entryType) {
        case Directory: {
          // Nested directories write into the same layoutId, so templates land flat under one
          // destination whatever their depth.
          LayoutMeta[] thisLayoutMetas = extractLayoutsPure(src,
              entry.get(DTId.class).get(),
              layoutHandler,
              layoutId);
          layoutMetas.addAll(Arrays.asList(thisLayoutMetas));
        }
        break;
        case Regular: {
          final Id id = entry.get(DTId.class).get();
          // The test is on the name suffix only: both "a.xml" and "axml" qualify.
          if(id.getLastSegment().endsWith("xml")) {
            try {
              LayoutMeta[] thisLayoutMetas = extractLayoutsFromXml(src,
                  entry.get(DTId.class).get(),
                  layoutHandler,
                  layoutId);
              layoutMetas.addAll(Arrays.asList(thisLayoutMetas));
            } catch(ExtractionException e) {
              // With the flag off, a broken file is logged under its directory id and the
              // remaining entries are still processed.
              handleIgnorableError(srcId.toString(), e);
            }
          }
        }
        break;
      }
    }
    return layoutMetas.toArray(new LayoutMeta[layoutMetas.size()]);
  }

  public static LayoutMeta[] extractLayoutsFromXml(final DSHandle src,
                                                   final Id srcId,
                                                   final DSHandle layoutHandler,
                                                   final Id layoutId) throws ExtractionException {
    Result<Document, DSErr> readEntry = DS.read(src, srcId, is -> {
      try {
        return Result.ok(XMLHelper.load(is));
      } catch(Exception e) {
        return Result.err(DSErr.auto(e));
      }
    });
    if(readEntry.hasErr()) {
      throw new ExtractionException(srcId.toString(), readEntry.getErr().asException());
    }

    Document document = readEntry.get();
    // Entries order by template id, so the TreeSet both detects repeated ids and yields the metas
    // sorted.
    class LayoutEntry implements Comparable<LayoutEntry> {
      LayoutMeta layoutMeta;
      Id destId;
      String layoutId;

      public LayoutEntry(final String layoutId) {
        this.layoutId = layoutId;
      }

      @Override
      public int compareTo(@NotNull final LayoutEntry another) {
        return this.layoutId.compareTo(another.layoutId);
      }
    }
    Set<LayoutEntry> layoutEntries = new TreeSet<>();

    // Holds the most recent top-level filter, which every following template inherits.
    Filter curGlobalFilter = null;
    // Only direct children of the root element are examined.
    Node node = document.getDocumentElement().getFirstChild();
    while(node != null) {
      if(node.getNodeType() == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        //Following processing logic relies on the fact, that "filter" nodes are placed first in layout collection
        //xmls and not elsewhere (else the results are undefined)
        if(element.getTagName().equalsIgnoreCase("filter")) {
          try {
            // A filter that cannot be unmarshalled aborts the whole file, unlike a bad template,
            // which may be skipped.
            curGlobalFilter = new XMLUnmarshaller().unmarshal(element, Filter.class);
          } catch(Exception e) {
            throw new ExtractionException(srcId.toString(), e);
          }
        } else if(element.getTagName().equalsIgnoreCase("template")) {
          Template template;
          try {
            template = new XMLUnmarshaller().unmarshal(element, Template.class);
          } catch(Exception e) {
            handleIgnorableError(srcId.toString(), e);
            // The node must advance before continue, or the loop would revisit the same node
            // forever.
            node = node.getNextSibling();
            continue;
          }
          LayoutEntry layoutEntry = new LayoutEntry(template.getId());
          // Only the first template with a given id in this file is written. For ids "a", "b",
          // "a", two entries are written and two metas are returned.
          if(!layoutEntries.contains(layoutEntry)) {
            if(curGlobalFilter != null) {
              // The template's own filter, if any, is joined onto a filter built from the global
              // one, and the result replaces the template's filter.
              Filter combinedFilter = new Filter(curGlobalFilter);
              if(template.getFilter() != null) {
                combinedFilter.join(template.getFilter());
              }
              template.setFilter(combinedFilter);
            }
            // The meta is built after the filter merge, so it reflects the combined filter.
            layoutEntry.layoutMeta = new LayoutMeta(template);
            layoutEntry.destId = Id.createChild(layoutId, layoutEntry.layoutId);
            Result<None, DSErr> writeXmls
                = DS.write(layoutHandler, layoutEntry.destId,
                ostream -> {
                  try {
                    // The original element's tag name is reused as the root, so the written entry
                    // keeps the template's root tag.
                    Document target = XMLHelper.createDocument(element.getTagName());
                    XMLMarshaller xmlMarshaller = new XMLMarshaller();
                    xmlMarshaller.marshal(target.getDocumentElement(), template);
                    XMLHelper.transform(target, ostream);
                  } catch(Exception e) {
                    return Result.err(DSErr.auto(e));
                  }
                  return Result.none();
                });
            if(writeXmls.hasErr()) {
              throw new ExtractionException(srcId + ":" + template.getId(), writeXmls.getErr().asException());
            }
            // The entry is recorded only after its write succeeded, because a failed write throws
            // first.
            layoutEntries.add(layoutEntry);
          }
        }
      }
      node = node.getNextSibling();
    }
    // TreeSet iteration is in ascending id order, so ids "b" then "a" in the file give metas for
    // "a" then "b".
    LayoutMeta[] layoutMetas = new LayoutMeta[layoutEntries.size()];
    Iterator<LayoutEntry> it = layoutEntries.iterator();
    for(int i = 0; i < layoutMetas.length; ++i) {
      layoutMetas[i] = it.next().layoutMeta;
    }
    return layoutMetas;
  }

}
