package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.content.Context;

/**
 * The footer of a product teaser that shows a description only.
 */
public class ViewGenTeaserFooter extends ViewTeaserFooterButton {
    public ViewGenTeaserFooter(Context context) {
        super(context);
    }
}
