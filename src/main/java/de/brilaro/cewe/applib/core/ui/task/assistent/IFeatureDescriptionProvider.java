package de.brilaro.cewe.applib.core.ui.task.assistent;

import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

/**
 * Tells which badge (icon and text) marks a feature of a design (e.g. a new or test design) in
 * the design choosers; null for a feature that shows none.
 */
public interface IFeatureDescriptionProvider {

	/** The badge of a feature: its icon and its text (resource ids). */
	class FeatureDescription {
		public final int iconRes;
		public final int textRes;

		public FeatureDescription(int iconRes, int textRes) {
			this.iconRes = iconRes;
			this.textRes = textRes;
		}
	}

	FeatureDescription getFeatureDescription(FeaturesOnlineAssets feature);
}
