/*
 * Builds the calendar teaser on the start screen. It shows the selected product's image, a footer
 * with the calendar subtitle and, if a resource flag allows it, a brand flag. The heavy setup runs
 * in a forked task, and only the footer attachment, its text and the brand flag are posted back
 * through the main-thread runner. mFooterLayout is created in the constructor before the fork, so
 * both the task and the posted block share the same instance.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.graphics.drawable.Drawable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewGenTeaserFooter;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTeaser;
import de.brilaro.core.concurrent.Forked;

class ViewTeaser_Format extends ViewTeaser
{

    /**
     * Footer created before the fork so the forked task and the main-thread block refer to the
     * same view.
     */
    ViewGenTeaserFooter mFooterLayout;

    public ViewTeaser_Format(ViewContext vc,
                             ISelectionState selectionState, IParentScrollController parentScrollController)
    {
        super(vc.getContext());

        setFooterDefaultPadding();

        mFooterLayout = new ViewGenTeaserFooter(getContext());
        // Image, loading state and scroll controller are set off the constructing thread; the
        // constructor returns before this completes.
        Forked.fork(() -> {
            isLoaded();
            getImage().setImageResource(selectionState.getProduct().getImageRes());

            mFooterLayout.isLoaded();
            setParentScrollToController(parentScrollController);

            Drawable brandFlag = null;
            // The brand flag is only loaded when the boolean resource enables it; otherwise
            // finalBrandFlag stays null and no flag is set.
            if (getResources().getBoolean(R.bool.startscreen_show_calendar_brand_flag)) {
                brandFlag = getResources().getDrawable(R.drawable.start_brand_cal);
            }

            // Copied into a final local so the nested lambda can capture it.
            final Drawable finalBrandFlag = brandFlag;
            // Attaching the footer, its text and the flag are done on the main-thread runner after
            // the footer reports loaded.
            main.run(() -> {
                setFooter(mFooterLayout);
                mFooterLayout.setText(getResources().getString(R.string.startscreen_calendar_subtitle));
                if (finalBrandFlag != null) {
                    setImageBrandFlag(finalBrandFlag);
                }
            });
        });

    }
}
