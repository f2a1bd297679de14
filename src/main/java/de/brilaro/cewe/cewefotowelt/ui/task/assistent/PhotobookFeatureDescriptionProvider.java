/*
 * Maps an online-asset feature to an icon and label for the assistant. Only TEST_STATUS has a
 * description, and every other feature returns null, so callers must handle null.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.assistent;

import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

public class PhotobookFeatureDescriptionProvider implements IFeatureDescriptionProvider {
    @Override
    public FeatureDescription getFeatureDescription(final FeaturesOnlineAssets feature) {

        switch (feature) {
            case TEST_STATUS: {
                return new FeatureDescription(R.drawable.ic_new_releases_white_48dp, R.string
                        .colorpicker_new_color);
            }
        }
        return null;
    }
}
