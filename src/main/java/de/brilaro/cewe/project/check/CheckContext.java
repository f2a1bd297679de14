package de.brilaro.cewe.project.check;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DataSourcePool;

/**
 * Enthält von außen gegebene Metadaten für Prüfungen, z.B. welche bei Bilder mindestens erreicht werden müssen
 */
public final class CheckContext
{
	private DataSourcePool mPool;
	private double mMinDPI;

	private boolean mIsCardSimplex;

	public CheckContext(DataSourcePool dsPool, double minDPI, boolean isCardSimplex)
	{
		mPool = dsPool;
		mMinDPI = minDPI;
		mIsCardSimplex = isCardSimplex;
	}

	/**
	 * Liefert den DataSourcePool des Projekts
	 *
	 * @return der Pool
	 */
	public DataSourcePool getDSPool()
	{
		return mPool;
	}

	/**
	 * Die Mindest-DPI, welche für gute Aufnahmen erreicht werden soll
	 *
	 * @return DPI
	 */
	public double getMinDPI()
	{
		return mMinDPI;
	}

	/**
	 * Gibt an ob das Projekt eine Karte vom Typ "simplex", also einseitig ist
	 *
	 * @return true, wenn simplex
	 */
	public boolean isCardSimplex()
	{
		return mIsCardSimplex;
	}

	/**
	 * Erzeugt einen CheckContext von einem CWProject
	 *
	 * @param currentProject Projekt
	 * @return gefüllter CheckContext des Parameters
	 */
	public static CheckContext of(CWProject currentProject)
	{
		// Builds the context from the project's first article id; an empty id list makes get(0)
		// throw.
		ConstructionManualsProvider cmp = currentProject.getCWResources().getConstructionManualsProvider();

		List<Integer> articleIds = currentProject.getArticleIds();
		int articleId = articleIds.get(0);
		double dpi;
		try
		{
			dpi = cmp.getYellowDensity(articleId).getAs(Scalar.UnitDensity.DotsPerInch).getValue();
		}
		catch (EntityNotFoundException e)
		{
			LoggerFactory.getLogger(CheckContext.class).error("failed to detect density", e);
			// Without a yellow density, the minimum DPI becomes 0.
			dpi = 0;
		}

		boolean isCardSimplex;
		try
		{
			// Simplex is only possible for greeting-card projects. The && skips the card
			// construction-manual lookup for every other project type.
			isCardSimplex = currentProject.getProjectModelKind().
					equals(CWWorkspace.PhotoworldProjectType.GREETING_CARD.getId())
					&& cmp.getConstructionManualCard(articleId).isSimplexType();
		}
		catch (EntityNotFoundException e)
		{
			LoggerFactory.getLogger(CheckContext.class).error("failed to detect card duplex type", e);
			// If the card manual is missing, the card is treated as not simplex, so its interior
			// groups are still checked.
			isCardSimplex = false;
		}

		return new CheckContext(currentProject.getDSPool(),dpi, isCardSimplex);
	}

}
