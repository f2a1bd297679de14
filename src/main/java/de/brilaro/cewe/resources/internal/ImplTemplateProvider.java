/*
 * Imports template archives and a templates.xml descriptor from a folder into the templates area
 * of a Wiz repository, then serves them back as projects and as ordered lists of template ids. The
 * static import walks the folder and unpacks each .cwx archive into a temporary Wiz store. It
 * copies referenced images to content-hashed names under templates/images, copies the template,
 * and commits the staged result onto the master head. An instance built over the imported data
 * source first maps template names to ids, which getTemplate resolves. getTemplates reads the
 * cached descriptor to pick and order ids by product, article, style and season.
 */
package de.brilaro.cewe.resources.internal;

import com.brilaro.wiz.Archive;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.connector.datasource.WIZDataSource;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.tree.MergeTree;

import de.brilaro.cewe.resources.TemplateProvider;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.Project;
import de.brilaro.zip64.DataSourceZip64;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.HashCalculator;
import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdSubSet;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.implementations.ProviderLocalChildrenVFSUnix;
import std.datasource.implementations.VFSUnix;

public class ImplTemplateProvider implements TemplateProvider {

	private final Logger logger = LoggerFactory.getLogger(ImplTemplateProvider.class);

	private DataSource bvnDataSource;
	/**
	 * Template name to id, filled from the children of templates by buildIdMap; getTemplate only
	 * finds names present here, so templates added after construction need another buildIdMap
	 * call.
	 */
	private Map<String, Id> idMapping;
	/**
	 * Parsed templates/templates.xml, loaded on the first getTemplates call and reused by later
	 * calls without reloading.
	 */
	private XMLDocument templatesDescriptor;

	public ImplTemplateProvider(DataSource bvnDataSource) {
		this.bvnDataSource = bvnDataSource;
		buildIdMap();
	}

	/**
	 * Replaces the map with a new one; if listing templates fails the map stays empty, and entries
	 * whose derived name repeats keep the last listed id.
	 */
	public void buildIdMap() {
		idMapping = new HashMap();
		Result<List<DTO>, DSErr> result = DS.list(bvnDataSource, Path.create("templates"));
		result.ifOk(dtos -> {
			for (DTO dto : dtos) {
				// Assumes every listed entry carries an id abstraction; the key is derived from
				// the id's last segment and is what getTemplate looks up.
				Id id = dto.getAbstraction(DTId.class).get().getValue();
				String name = UtilFile.getName(id.getLastSegment());
				idMapping.put(name, id);
			}
			return Result.none();
		});
	}

	/**
	 * Import templates from a *.bvn folder
	 *
	 * @param bvnFile
	 * @param to
	 */
	public static void importTemplates(File bvnFile, Wiz to) throws IOException {
		importTemplates(bvnFile, to, null);
	}

	/**
	 * Import templates from a *.bvn folder
	 * 
	 * @param bvnFile
	 * @param to
	 * @param templateFilter
	 *            null = all
	 */
	public static void importTemplates(File bvnFile, Wiz to, String[] templateFilter) throws IOException {

		// Collects the paths under each template's files folder across all archives in this run,
		// so the membership check below also accepts paths listed for earlier templates.
		List<Path> allFiles = new ArrayList<>();
		// Only this subtree is scanned; each .cwx archive in it becomes one template, and a
		// templates.xml in it becomes the descriptor.
		File inWork = new File(bvnFile, "_/_/templates_mps16");
		WIZDataSource dstBvn = WIZDataSource.wrap("cw", to, "master");
		File tempFolder = new File(System.getProperty("java.io.tmpdir"), "wiz_templates");
		for (File file : Files.listRecursive(inWork)) {

			// import templates
			if (file.getName().endsWith(".cwx")) {
				// The filter compares whole file names including the extension, so it must hold
				// "Foo.cwx" rather than "Foo".
				if (templateFilter != null && !Arrays.contains(templateFilter, file.getName())) {
					continue;

				}
				// unwrap
				String tmpFolderName = file.getName().replace(".cwx", "");
				// The archive name without .cwx (Foo.cwx gives Foo) names both the temporary
				// folder under the system temp directory and the destination templates/Foo.
				File fTmpName = new File(tempFolder, tmpFolderName);
				Archive.asWiz(Options.OptionsBuilder.createDefaultV1().create(), file, fTmpName, Archive.ConvertOption.Copy);

				WIZDataSource wizSrc = WIZDataSource.createOrOpen(tmpFolderName, fTmpName).get();
				List<DSErr> linkErrs = new ArrayList<>();
				// get a list of all files in the template, so we can later identify files
				DS.list(wizSrc, Path.create("files")).ifOk(dtos -> {

					for (DTO dto : dtos) {
						allFiles.add(dto.get(DTPath.class).get());
					}

					return Result.none();

				});

				// replace image links of directories
				wizSrc.execute(DataSource.IsolationLevel.Default, src -> {

					XMLDoc xmlDoc = XMLDoc.parse(src);
					// Without a parsable document this step ends with ResourceNotFound, which is
					// not checked: the link rewrite and the delete below are skipped and the
					// template is copied as it is.
					if (xmlDoc == null) {
						return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
					}

					return Result.ok(xmlDoc);

				}).ifOk(xmlDoc -> {
					// Every element whose file attribute contains 'files' is a candidate image
					// link; only those whose parsed id path was listed under files are rewritten.
					List<XMLElement> rootNodes = (List) xmlDoc.match("//*[contains(@file, 'files')]");

					for (XMLElement rootNode : rootNodes) {

						Optional<Id> idOfPath = Id.parse(rootNode.getAttribute("file"));

						idOfPath.ifPresent(id -> {

							Path path = id.toPath();
							// only paths that belong to the template's own files
							if (allFiles.contains(path)) {

								// The image is stored under its MD5 hash, so identical images from
								// several templates land on one blob under templates/images; the
								// attribute is rewritten only after the copy succeeded.
								Result<?, DSErr> imageCopy = DS.getHash(wizSrc, path, HashCalculator.HashAlgorithm.MD5).ifOk(filename -> {
									Path relPath = Path.create("templates", "images", filename);
									Id relId = Id.create(dstBvn.getId(), relPath);
									return DS.copyBlob(wizSrc, path, dstBvn, relPath).ifOk(int64 -> {
										// point the reference to the copied image
										rootNode.setAttribute("file", relId.toJson());
										return Result.none();
									});

								});
								// Errors are collected rather than thrown inside the callback, so
								// every link of this template is tried before the first error
								// aborts the import.
								if (imageCopy.hasErr()) {
									linkErrs.add(imageCopy.getErr());
								}

							}
							return Optional.none();
						});

					}

					// The files folder is dropped before the template is copied, so only the
					// rewritten links to templates/images remain; a failed delete is only printed
					// and does not stop the import.
					DS.delete(wizSrc, Path.create("files")).ifErr(dsErr -> {
						Lang.println("failed to delete files folder for project");
						return Result.none();
					});

					// The rewritten document is saved in its own transaction, after all links were
					// processed.
					return wizSrc.execute(DataSource.IsolationLevel.Default, tsx -> xmlDoc.save(tsx));
				});

				if (!linkErrs.isEmpty()) {
					throw new IOException("failed to copy images of template " + tmpFolderName, linkErrs.get(0).asException());
				}
				// copy data
				Result<?, DSErr> copyResult = DS.copyDirectory(wizSrc, Path.getRoot(), dstBvn, Path.create("templates", tmpFolderName), null);
				// The whole temporary store, including the saved document, is now under
				// templates/<name>; on failure the import stops and the temporary folder is left
				// on disk.
				if (copyResult.hasErr()) {
					throw new IOException("failed to copy template " + tmpFolderName, copyResult.getErr().asException());
				}
				// clean
				Files.delete(fTmpName);
				continue;
			}

			// The descriptor's copy result is not checked, so a failure here does not stop the
			// import.
			if (file.getName().equals("templates.xml")) {
				// import descriptor xml

				DS.copyBlob(new VFSUnix(new ProviderLocalChildrenVFSUnix()), Path.fromFile(file), dstBvn, Path.create("templates", "templates.xml"));

				continue;
			}
		}

		dstBvn.execute(DataSource.IsolationLevel.Default, src -> {
			List<DTO> all = new ArrayList();
			DS.listRecursive(src, Path.getRoot(), all);
			return Result.ok(all);
		});

		// The staged changes are merged into the current master tree, or into an empty tree when
		// master has no head yet, with the old head as the only parent.
		Stage stage = to.getStages().create();
		Head head = to.getHead("master");

		MergeTree tree = null;
		List<Hash> mergeParents = new ArrayList();
		if (head == null) {
			tree = MergeTree.createEmpty();
		} else {
			tree = MergeTree.load(to.getReader(), to.getReader().getCommit(head.getCommit()));
			mergeParents.add(head.getCommit());
		}
		tree.getRoot().mergeTree(stage.getTree().getRoot());

		// Moves master to the new commit; the stage is discarded once the commit succeeds.
		to.setHead("master", stage.commit(System.currentTimeMillis(), mergeParents, "templates", tree, Stage.OnCommitOption.DiscardOnSuccess).getHash());

	}

	/**
	 * Source is zip64, dst is dir
	 *
	 * @param zip64
	 * @param dstFolder must be a valid path on the current filesystem
	 */
	private static Result<Long, DSErr> unzip(File zip64, File dstFolder) {
		try {
			DataSourceZip64 src = new DataSourceZip64(zip64);
			Files.mkdirs(dstFolder);
			Result<DataSource, DSErr> r = VFS.subDataSource("project", dstFolder);
			if (r.hasErr()) {
				return Result.castErr(r);
			}
			DataSource dst = r.get();

			return DS.copyDirectory(src, Path.getRoot(), dst, Path.getRoot(), null);

		} catch (IOException | ZipException e) {

			return Result.err(DSErr.auto(e));
		}

	}

	@Override
	public Result<Project, DSErr> getTemplate(String name) {
		// An unknown name, or one added after the last buildIdMap, yields ResourceNotFound without
		// touching the data source.
		Id idv = idMapping.get(name);
		if (idv == null) {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
		}
		return bvnDataSource.execute(DataSource.IsolationLevel.Default, bvnSrc -> {

			// The subset of the data source under the template's id becomes the storage of the
			// returned project.
			return bvnSrc.getAbstraction(DSIdSubSet.class).ifOk(src -> {

				return src.subset(name, idv);

			});

		}).ifOk(dataSource -> {

			Project project = Project.create(name, dataSource, VFS.getCache());
			return Result.ok(project);

		});

	}

	@Override
	public List<String> getTemplates(String productName, int articleNo, String styleOption) {
		if (templatesDescriptor == null) {
			// Read and parse errors become a RuntimeException and leave the cache empty, so the
			// next call tries the load again.
			Result<XMLDocument, DSErr> loaded = bvnDataSource.execute(DataSource.IsolationLevel.Best, bvnSrc -> {
				Result<XMLDocument, DSErr> r = bvnSrc.getAbstraction(DSPathRead.class).get().read(Path.create("templates", "templates.xml"), u -> {
					try {
						XMLDocument xmlDocument = XML.load(u);
						return Result.ok(xmlDocument);
					} catch (Exception e) {
						return Result.err(DSErr.auto(e));
					}
				});
				if (r.hasErr()) {
					return Result.err(r.getErr());
				}
				return Result.ok(r.get());
			});
			if (!loaded.isOk()) {
				throw new RuntimeException("failed to get template.xml", loaded.getErr().asException());
			}
			templatesDescriptor = loaded.get();
		}
		// Active seasonal and free templates go to all, the rest to outdated, which is appended
		// after them; in January, a list with seasonal group 12-01 to 01-15 (ids A, B) and plain
		// ids Frei_1 and X yields A, B, Frei_1, X.
		List<String> outdated = new ArrayList<>();
		List<String> all = new ArrayList<>();
		String articleNumber = Integer.toString(articleNo);

		collections:
		for (XMLElement collection : templatesDescriptor.getDocumentElement().getChildElements("collection")) {
			for (XMLElement filter : collection.getChildElements("filter")) {

				// A collection matches when one of its filters names the product and lists the
				// article number; a given style must also equal the filter's style text, otherwise
				// the next article is tried.
				if (productName.equals(filter.getChildElement("project").getValue())) {
					for (XMLElement article : filter.getChildElements("article")) {

						if (article.getValue().equals(articleNumber)) {
							// optionally restrict to a style. If not set, return all
							if(styleOption !=null){
									XMLElement xmlElement = filter.getChildElement("style");
									if(xmlElement == null || xmlElement.getTextContent() == null || !xmlElement.getTextContent().equals(styleOption)){
										continue;
									}
							}
							// Children of the collection's list are either seasonal groups with
							// date_start and date_end holding template children, or single
							// templates with an id.
							for (XMLElement templates : collection.getChildElement("list")) {
								if (templates.getAttribute("date_start") != null) {

									String dateStart = templates.getAttribute("date_start"), dateEnd = templates.getAttribute("date_end");

									List<XMLElement> savedTemplates = templates.getChildElements("template");
									boolean isActive = isActiveSeasonal(dateStart, dateEnd);

									//seasonal templates come first only if current date is inside start and end date
									for (XMLElement template : savedTemplates) {
										if (isActive) {
											all.add(template.getAttribute("id"));
										} else {
											outdated.add(template.getAttribute("id"));
										}
									}

								} else {

									//free templates come first
									if (templates.getAttribute("id").startsWith("Frei_")) {
										all.add(templates.getAttribute("id"));
									} else {
										outdated.add(templates.getAttribute("id"));
									}
								}

							}
							// After the first matching filter the collection is done, so one
							// collection never adds its templates twice.
							continue collections;
						}
					}
				}

			}
		}

		all.addAll(outdated);

		// An empty result means no collection matched, and it is reported by throwing rather than
		// by returning an empty list.
		if (all.size() == 0) {
			throw new RuntimeException("no template collection found for " + productName + " and " + articleNo);
		}

		return all;
	}

	@Override
	public List<String> getTemplates(String productName, int articleNo) {
		return getTemplates(productName, articleNo, null);

	}

	/**
	 * Both bounds count as active days: the start and end dates are built at midnight, and the
	 * equality checks on today's day and month cover the start and end days themselves.
	 */
	private boolean isActiveSeasonal(String startDate, String endDate) {

		// Dates are month-day strings such as 12-01, and the month is made zero-based for
		// Calendar; a span like 12-01 to 01-15 gives endMonth 0, which is below startMonth 11, so
		// it is treated as wrapping past the year end.
		int startDay = Integer.valueOf(startDate.split("-")[1]);
		int startMonth = Integer.valueOf(startDate.split("-")[0]) - 1;
		int endDay = Integer.valueOf(endDate.split("-")[1]);
		int endMonth = Integer.valueOf(endDate.split("-")[0]) - 1;

		//check if the date span wraps around the end of the year
		boolean isErased = !(endMonth >= startMonth && (endMonth != startMonth || endDay >= startDay));

		//generate calender dates
		GregorianCalendar calendarStartDate = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), startMonth, startDay);
		// Both bounds use the current year, so a wrapping span is active after its start or before
		// its end (Dec 5 or Jan 10 for 12-01 to 01-15); otherwise today must lie between them, so
		// for 06-01 to 08-31 the afternoon of Aug 31 passes only through the end-day check.
		GregorianCalendar calendarEnddate = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), endMonth, endDay);

		// Two possible cases, enddate in next year and enddate in current year
		if (isErased) {
			//Case 1: startdate ---- now ---- end of year ---- then check for current day
			//Case 2: start of year ---- now ---- enddate ---- then check for current day
			return Calendar.getInstance().after(calendarStartDate) || Calendar.getInstance().before(calendarEnddate) || ((startDay == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && startMonth == Calendar.getInstance().get(Calendar.MONTH)) || (endDay == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && endMonth == Calendar.getInstance().get(Calendar.MONTH)));

		} else {

			//startdate ---- now ---- enddate ---- then check for current day
			return Calendar.getInstance().before(calendarEnddate) && Calendar.getInstance().after(calendarStartDate) || ((startDay == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && startMonth == Calendar.getInstance().get(Calendar.MONTH)) || (endDay == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && endMonth == Calendar.getInstance().get(Calendar.MONTH)));

		}

	}

}
