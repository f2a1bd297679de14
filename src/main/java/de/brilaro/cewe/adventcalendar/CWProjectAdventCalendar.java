/*
 * Advent calendar project type built on CWProjectPPM: it reads its document from project.ppm XML,
 * declares one migration and answers order-model requests with an order text generator. Scrubbing
 * runs the UtilCheck steps in a fixed order with progress reports. initEmpty builds a new document
 * through AdventCalendarEditor, then saves the project name and article list in one save call.
 * Order output uses the OrderTxT converter and producer with no postprocessor.
 */
package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.adventcalendar.migration.Migrate_ChangeSmallAdventCalendarIds;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.project.CWPrjCheckResult;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.CWProjectScrubResult;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class CWProjectAdventCalendar extends CWProjectPPM<ProjectDocumentAdventCalendar>
{
	public final static String ID = "cwadventcalendar";
	public final static int ADV4 = 9417;
	public final static int ADV10 = 7564;
	public final static int ADV12 = 7576;
	public final static int ADV13 = 7723;
	public final static int ADV14 = 7724;

	/**
	 * When true, parseModel prints the stack trace of any parse failure.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Every failure while reading or parsing, errors included, ends as none, so callers see a
	 * missing model rather than an exception.
	 */
	@Override
	protected Optional<ProjectDocumentAdventCalendar> parseModel(DataSourceTransaction tx)
	{
		try
		{
			return Optional.some(parseProject(tx, Path.create("project.ppm")));
		}
		catch (Throwable t)
		{
			if (DEBUG)
			{
				t.printStackTrace();
			}

			return Optional.none();
		}


	}

	@Override
	protected List<Migration> getProjectMigrations()
	{
		ArrayList<Migration> migrations = new ArrayList<>();
		// The migration is registered with its timestamp fields and a description.
		migrations.add(Migration.create(new Migrate_ChangeSmallAdventCalendarIds(), 2017, 9, 13, 11, 20,
				"Migrating old advent calendars to new ones."));
		return migrations;
	}

	/**
	 * Each of the three listed classes gets a new generator for this project on every call; any
	 * other class gets none.
	 */
	@Override
	public <E> Optional<E> getAbstraction(Class<E> clazz)
	{
		if (clazz.equals(AdventCalendarOrderModel.class)
				|| clazz.equals(AdventCalendarOrderTxTModelGenerator.class)
				|| clazz.equals(OrderTxTModelGenerator.class))
		{
			return Optional.some(
					(E) new AdventCalendarOrderTxTModelGenerator(getCWResources(), CWProjectAdventCalendar.this));
		}
		else
		{
			return Optional.none();
		}
	}

	@Override
	public List<Integer> getArticleIds()
	{
		// A single-element list; getModel().get() assumes the model is loaded.
		return Collections.asList(getModel().get().getArticleIdAsInt());
	}

	/**
	 * Invisible areas are removed first so that the later checks do not see them. A Throwable
	 * stops the remaining steps, is logged, and appends CRITICAL_BROKEN_PROJECT to the results
	 * collected so far.
	 */
	public List<CWProjectScrubResult<CWPrjCheckResult>> scrub(boolean forceUnlock,
			@Nullable ProgressCallback<Float> progress)
	{
		if (progress != null)
		{
			progress.notifyProgress(0.0F);
		}

		List<CWProjectScrubResult<CWPrjCheckResult>> result = new ArrayList<>();

		final ProjectDocumentAdventCalendar model = getModel().get();

		try
		{
			// Changes the model in place, so scrubbing is not read-only.
			UtilCheck.removeAllAreasNotVisible(model);
			if (progress != null)
			{
				progress.notifyProgress(0.25F);
			}

			result.addAll(UtilCheck.checkPages(model));
			if (progress != null)
			{
				progress.notifyProgress(0.5F);
			}

			result.addAll(UtilCheck.checkImages(getDSPool(), model,getCWResources().getConstructionManualsProvider()));

			if (progress != null)
			{
				progress.notifyProgress(0.75F);
			}

			result.addAll(UtilCheck.checkImageMatrices(CWProjectAdventCalendar.this));
			if (progress != null)
			{
				progress.notifyProgress(1.0F);
			}
		}
		catch (Throwable t)
		{
			LoggerFactory.getLogger(getClass()).warn("scrub failed", t);
			result.add(new CWProjectScrubResult<CWPrjCheckResult>(
					new CWPrjCheckResult(CWPrjCheckResult.ProjectCheckResultType.CRITICAL_BROKEN_PROJECT)));
		}

		return result;
	}

	@Override
	public Class<ProjectDocumentAdventCalendar> getProjectModelType()
	{
		return ProjectDocumentAdventCalendar.class;
	}

	/**
	 * The editor's document becomes the model before getArticleIds runs, because the ids are read
	 * from it.
	 */
	public void initEmpty(int articleId, String projectname, UtilWDYPPM.Orientation orientation) throws Exception
	{
		// Create default AdventCalendar and persist the model
		AdventCalendarEditor ed = AdventCalendarEditor.create(getCWResources(), articleId, orientation);
		setModel(ed.getDocument());

		// Write article-ids in DTArticle
		List<Integer> articleIds = getArticleIds();
		String[] articleIdStrings = new String[articleIds.size()];

		for (int i = 0; i < articleIds.size(); i++)
		{
			articleIdStrings[i] = articleIds.get(i) + "";
		}

		DTArticles.CWArticles articlesModel = DTArticles.CWArticles.create(articleIdStrings);
		final DTArticles articles = new DTArticles(articlesModel);

		// The article list is written only if writing the project name succeeded, and the combined
		// result decides whether an exception is thrown.
		final Result<None, DSErr> result = save(CWProject.SafeKind.Auto, tx -> Scrapers.writeProjectName(tx, projectname)
				.ifOk(v -> CWProjectIndex.writeProjectArticles(tx, articles)));
		if (!result.isOk())
		{
			throw new Exception(result.getErr().asException());
		}
	}


	@Override
	public XTCIConverter createXTCIConverter()
	{
		return new OrderTxTConverter();
	}

	@Override
	public XTCIProducer createXTCIProducer()
	{
		return new OrderTxTProducer();
	}

	@Override
	public XTCIPostprocessor createXTCIPostprocessor()
	{
		// Advent calendars have no postprocessing step, so null is returned.
		return null;
	}

	@Override
	public String getProjectModelKind()
	{
		return ID;
	}

	private ProjectDocumentAdventCalendar parseProject(DataSourceTransaction tx, Path path) throws IOException
	{
		// Any failure inside the reader becomes a DSErr, which is then rethrown as an IOException.
		final Result<ProjectDocumentAdventCalendar, DSErr> projectDocumentAdventCalendarDSErrResult = DS
				.read(tx, path, (InputStream in) ->
				{
					try
					{
						Document doc = XMLHelper.load(in);
						ProjectDocumentAdventCalendar model = new XMLUnmarshaller()
								.unmarshal(doc.getDocumentElement(),
										ProjectDocumentAdventCalendar.class);
						// Run on the freshly unmarshalled model before it is returned.
						model.scanDocument();
						return Result.ok(model);
					}
					catch (Throwable t)
					{
						return Result.err(DSErr.auto(t));
					}
				});

		if (projectDocumentAdventCalendarDSErrResult.isOk())
		{
			return projectDocumentAdventCalendarDSErrResult.get();
		}
		else
		{
			throw new IOException(projectDocumentAdventCalendarDSErrResult.getErr().asException());
		}
	}

}
