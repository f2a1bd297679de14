/*
 * Serves as the base for projects whose model is a PrintCollection, a list of prints that each
 * reference a resource Id. Loading, saving and editing of the model go through PrintsEditor inside
 * the caller's data-source transaction, and a registered migration moves stored data from the
 * first to the second format. Export copies each print's resource into a new project and rewrites
 * the print's Id in place. Checking tests every print's resource concurrently through a
 * ForkedCollector, and repair deletes prints whose access failure is not a denial, re-adding an
 * empty-project issue when that leaves no prints.
 */
package de.brilaro.cewe.prints;

import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.prints.migration.MigrateV1ToV2;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAccessIssue;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.prints.model.PrintModelAdapter;
import de.brilaro.cewe.prints.model.ProjectResourceAccessAdapter;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.project.check.UtilAccess;
import de.brilaro.cewe.project.check.issues.ProjectEmptyIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.ProjectResourceAccess;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.CollectorCallback;
import de.brilaro.core.concurrent.ForkedCollector;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Project;
import de.brilaro.projectmanager.Scrapers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Function;
import std.None;
import std.Optional;
import std.Panic;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;

public abstract class CWProjectAbstractPrints extends CWProject<PrintCollection> {
	protected Logger mLogger = LoggerFactory.getLogger(getClass());

	@Override
	@Deprecated
	public final List<Integer> getArticleIds() {
		// Each distinct article id is parsed as an int; ids that are not integers are logged and
		// skipped, so the result can be shorter than groupArticleIds.
		List<Integer> tmp = new ArrayList<Integer>();
		for (String articleId : groupArticleIds()) {
			try {
				int result = Integer.parseInt(articleId);
				tmp.add(result);
			} catch (NumberFormatException e) {
				// not an integer article id
				LoggerFactory.getLogger(getClass()).warn("OMS/DFM does not support integer article ids like '{}'",
						articleId);
			}
		}
		return tmp;
	}

	/**
	 * Yields the distinct article ids of the prints, taken as the keys of PrintsEditor's grouping;
	 * with no model the list is empty.
	 */
	public List<String> groupArticleIds() {
		if (getModel().isPresent()) {
			PrintsEditor editor = PrintsEditor.wrap(getCWResources(), getModel().get());
			Map<String, List<Print>> map = editor.groupByArticleId();
			return new ArrayList<String>(map.keySet());
		} else {
			return new ArrayList<String>();
		}
	}

	@Override
	public final Class<PrintCollection> getProjectModelType() {
		return PrintCollection.class;
	}

	@Override
	public Optional<PrintCollection> parseModel(DataSourceTransaction txn) {
		Result<PrintCollection, DSErr> modelResult = PrintsEditor.load(getCWResources(), txn)
				.ifOk(input -> Result.ok(input.getModel()));
		// A load failure is logged and turned into an absent model instead of being propagated.
		if (modelResult.logErr().isOk()) {
			return Optional.some(modelResult.get());
		}
		return Optional.none();
	}

	@Override
	public Result<None, DSErr> saveModel(Optional<PrintCollection> model, DataSourceTransaction txn) {
		// With no model nothing is written and the result is still ok.
		if (model.isPresent()) {
			return PrintsEditor.save(model.get(), txn).logErr();
		}
		return Result.none();
	}

	@Override
	protected List<Migration> getProjectMigrations() {
		List<Migration> result = new ArrayList<>();
		result.add(Migration.create(new MigrateV1ToV2(getCWResources()), 2017, 2, 22, 15, 35, "v1 (xml) -> v2 (json)"));
		return result;
	}

	@Override
	public <E> Optional<E> getAbstraction(Class<E> pCls) {
		if (pCls == PrintsEditor.class) {
			return (Optional<E>) Optional.some(getEditor());
		} else if (pCls.equals(PrintsOrderModel.class) || pCls.equals(PrintModelAdapter.class)) {
			// Both PrintsOrderModel and PrintModelAdapter requests are answered with a fresh
			// PrintModelAdapter over the current model.
			return (Optional<E>) Optional.some(new PrintModelAdapter(getCWResources(), getModel().get()));
		} else if (pCls.equals(ProjectResourceAccess.class)) {
			return (Optional<E>) Optional.some(new ProjectResourceAccessAdapter(getModel().get()));
		} else {
			return Optional.none();
		}
	}

	@Override
	public Result<None, DSErr> exportProjectDocument(Project newProject,
			@Nullable Progress<Float> progress,
			@Nullable Collection<String> projectRoots) {

		Project oldProject = this.getProject();

		Optional<PrintCollection> modelOpt = getModel();
		if (!modelOpt.isPresent()) {
			return Result.none();
		}
		PrintCollection printColl = modelOpt.get();

		// Both pools are built from this project's data, one paired with the old project's data
		// and one with the new project's.
		DataSourcePool oldPool = DataSourcePool.create(getData(), oldProject.getData());
		DataSourcePool newPool = DataSourcePool.create(getData(), newProject.getData());
		DataSourcePool res = this.getCWResources().getVFSPool();

		Function<String, Id> srDataSourcesResolver = createDefaultIdMapper();

		// transaction on new project
		return newProject.getData().execute(DataSource.IsolationLevel.Best, txn -> {
			for (Print print : printColl.prints()) {
					Id id = print.resource().get();
					Id newId = transferVDO(id, oldPool, newPool, res, txn, projectRoots, srDataSourcesResolver);
					print.resource().set(newId);
			}
			return Result.none();
		});

	}

	@Override
	public boolean gatherDataSourceIds(Collection<String> result, Function<Id, Id> resolver) {
		// Returns false only when there is no model; otherwise the data source ids of all present
		// resources are added once each, after the optional resolver, and ids the resolver maps to
		// null are skipped.
		if (!getModel().isPresent()) {
			return false;
		}
		PrintCollection colletion = getModel().get();
		for (Print print : colletion.prints()) {
			if (print.resource().isPresent()) {
				Id id = print.resource().get();
				if (resolver != null) {
					id = resolver.apply(id);
				}
				if (id != null) {
					if (!result.contains(id.getDataSourceId())) {
						result.add(id.getDataSourceId());
					}
				}
			}
		}
		return true;
	}

	/**
	 * Checks that the resource of the given print is accessible.
	 */
	protected List<Issue> checkPrint(final Print print) throws InterruptedException {
		// Yields either no issue or a single PrintAccessIssue carrying the access error as an
		// exception.
		List<Issue> result = new ArrayList<Issue>();
		Id resource = print.resource().get();
		Result<None, DSErr> accessResult = UtilAccess.checkAccess(getDSPool(), resource);
		if (accessResult.hasErr()) {
			result.add(new PrintAccessIssue(print, resource, accessResult.getErr().asException()));
		}
		return result;
	}

	@Override
	public List<Issue> check(@Nullable ProgressCallback<Float> progress,
			@Nullable CollectorCallback<Issue> inprogressIssue)
			throws InterruptedException {
		final PrintCollection printColl = getModel().get();
		ForkedCollector<Issue> forkedCollector = new ForkedCollector<Issue>();
		// An empty collection is reported as its own issue; the loop below then schedules one
		// access check per print on the collector.
		if (printColl.prints().isEmpty()) {
			forkedCollector.add(new ProjectEmptyIssue());
		}
		for (final Print a : printColl.prints()) {
			forkedCollector.addCollectionSupplier(() -> checkPrint(a));
		}
		return forkedCollector.collect(progress, inprogressIssue);
	}

	@Override
	public List<Issue> repair(final List<Issue> issues) throws InterruptedException {
		final PrintCollection printColl = getModel().get();
		// The filter has a side effect: a PrintAccessIssue whose error is not an access denial has
		// its print removed from the model and is dropped, while denials and all other issues are
		// kept. For example, two such issues covering the only two prints yield an empty list plus
		// one ProjectEmptyIssue.
		final List<Issue> result = Collections.filter(issues, input -> {
			if (input instanceof PrintAccessIssue) {
				PrintAccessIssue accessIssue = (PrintAccessIssue) input;
				if (!UtilAccess.isAccessDeniedError(accessIssue.getAccessError())) {
					printColl.prints().remove(accessIssue.getPrint());
					// repaired, drop the issue
					return false;
				}
			}
			return true;
		});

		// A smaller list means at least one print was removed, which is the only way repair can
		// empty the collection.
		if (result.size() < issues.size()) { // something was fixed and maybe
			// project is cleaned
			if (printColl.prints().isEmpty()) {
				result.add(new ProjectEmptyIssue());
			}
		}

		return result;
	}

	public PrintsEditor getEditor() {
		if (getModel().isPresent()) {
			return PrintsEditor.wrap(getCWResources(), getModel().get());
		} else {
			throw new Panic("no model available");
		}
	}

	private DTArticles getDTArticles() {
		// The article list is derived from the current model, so setModel must run before this is
		// used during saving.
		final List<String> cwArticleIds = groupArticleIds();
		DTArticles.CWArticles articleDT = DTArticles.CWArticles
				.create(cwArticleIds.toArray(new String[cwArticleIds.size()]));
		return new DTArticles(articleDT);
	}

	public void initEmpty(String projectName, List<Id> pics, String articleId) throws Exception {
		try {
			PrintsEditor editor = PrintsEditor.createNew(getCWResources());
			editor.addPrints(pics, articleId);
			setModel(editor.getModel());
			// The project name is written first, and the articles are written only if that write
			// succeeded, all in the same save transaction.
			Result<None, DSErr> res = save(SafeKind.Auto, tx -> {
				return Scrapers.writeProjectName(tx, projectName).ifOk(none -> {
					DTArticles article = getDTArticles();
					return CWProjectIndex.writeProjectArticles(tx, article);
				});
			});
			if (res.hasErr()) {
				throw res.getErr().asException();
			}
		} catch (Throwable any) {
			// Every failure, including the save error rethrown above, reaches the caller wrapped
			// in a plain Exception.
			throw new Exception(any);
		}
	}

	@Override
	public XTCIPostprocessor createXTCIPostprocessor() {
		return null;
	}

}
