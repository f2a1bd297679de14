/*
 * Maps a manual root onto only its density-related elements and derives production, yellow-above
 * and green densities from them. Each getter prefers the top-level density element, whose values
 * are read as dots per tenth of a millimetre. Otherwise, production density comes from the
 * production element. Yellow and green come from the editor's density strings, and if those are
 * absent they fall back to 90 dpi.
 */
package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Reads a manual root into just its density-related elements. The unqualified Density is a
 * different type from de.brilaro.core.graphics.Density, which is why the fully qualified names
 * are used.
 */
@Root(name = "manual")
@Deprecated
public class ConstructionManualJustDensity implements ProductionDensity {

	/**
	 * When this element is present, it decides the result of all three getters and the other
	 * sources are ignored.
	 */
	@Element
	private Density density;

	@Element(name = "editor")
	private EditorJustDensity editorSettings;

	@Element
	private Production production;

	public ConstructionManualJustDensity() {
	}

	public Density getDensity() {
		return density;
	}

	public void setDensity(final Density density) {
		this.density = density;
	}

	@Override
	public de.brilaro.core.graphics.Density getProductionDensity() {
		if (density != null) {
			return new de.brilaro.core.graphics.Density(density.getProduction(), de.brilaro.core.graphics.Density.UnitDensity.DotsPerTenthsOfAMillimeter);
		} else {
			// Without a density element, the production element is dereferenced directly, so it
			// must be present in that case.
			return production.getPrintDensity();
		}
	}

	@Override
	public de.brilaro.core.graphics.Density getYellowAboveDensity() {
		if (density != null) {
			return new de.brilaro.core.graphics.Density(density.getYellowAbove(), de.brilaro.core.graphics.Density.UnitDensity.DotsPerTenthsOfAMillimeter);
		} else if (editorSettings != null && editorSettings.getDensity() != null) {
			// The editor stores densities as strings, so they go through parseDensity instead of
			// being given a fixed unit.
			return de.brilaro.core.graphics.Density.parseDensity(editorSettings.getDensity().getYellowAbove());
		} else {
			// default when not defined: 90 dpi
			return new de.brilaro.core.graphics.Density(90, de.brilaro.core.graphics.Density.UnitDensity.DotsPerInch);
		}
	}

	@Override
	public de.brilaro.core.graphics.Density getGreenDensity() {
		if (density != null) {
			// The green getter reads the greenAbove value of the density element.
			return new de.brilaro.core.graphics.Density(density.getGreenAbove(), de.brilaro.core.graphics.Density.UnitDensity.DotsPerTenthsOfAMillimeter);
		} else if (editorSettings != null && editorSettings.getDensity() != null) {
			return de.brilaro.core.graphics.Density.parseDensity(editorSettings.getDensity().getGreenAbove());
		} else {
			// default when not defined: 90 dpi
			return new de.brilaro.core.graphics.Density(90, de.brilaro.core.graphics.Density.UnitDensity.DotsPerInch);
		}
	}
}
