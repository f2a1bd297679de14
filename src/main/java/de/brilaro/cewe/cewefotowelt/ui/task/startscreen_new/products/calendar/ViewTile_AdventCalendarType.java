/*
 * Shows one advent calendar type as a selectable tile. The tile's image, title and info action are
 * filled in one forked task and its price in a second one, so the price lookup does not hold up
 * the rest. The info action opens a ViewProductInfo_AdvCalendarFormat dialog. When the selection
 * state has no further choice, the tile advances as usual and then opens the advent calendar
 * editor for the chosen type.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.view.View;

import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.cewefotowelt.ui.task.util.UtilProject;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.core.concurrent.Forked;

public class ViewTile_AdventCalendarType
		extends AbsViewSelStateTile<SelectionStateCalendar>
{
	public ViewTile_AdventCalendarType(ViewContext vc,
							 SelectionStateCalendar selStateChoice,
							 ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState) {
        super(vc, selStateChoice, listenerSwitchToNextState);
	}

	@Override
	public View initContent() {

		// Type is read once on the calling thread; both forked tasks and the returned tile use
		// this same value.
		AdventCalendarType calendarType = getState().getAdventCalendarType();
		ViewTileArticle viewTile = new ViewTileArticle(getContext());

        // Two independent tasks: either may finish first, so image/title and price can appear in
        // any order.
        Forked.fork(() -> {
			viewTile.setImage(calendarType.getImageRes());
			viewTile.setTitle(calendarType.getTitle(getViewContext().getContext()));
			viewTile.setInfoAction(this::showProductInfo);
        });

        // Price needs the article provider and may take longer than the static fields.
        Forked.fork(() -> {
            String price = calendarType.getPrice(getViewContext().getContext(), getViewContext().getArticleProvider());
            viewTile.setPrice(price);
        });

		return viewTile;
	}

	/**
	 * Builds and fills the dialog view inside a forked task; an InterruptedException from
	 * setAdventCalendarType skips showing the dialog.
	 */
	private void showProductInfo() {
        Forked.fork(() -> {
            ViewProductInfo_AdvCalendarFormat view = new ViewProductInfo_AdvCalendarFormat(getContext());
            try {
                view.setAdventCalendarType(getViewContext(), getState().getAdventCalendarType());
                view.showAsDialog(getViewContext());
            } catch (InterruptedException ignored) {
                // cancelled
            }
        });
	}

	@Override
	public void switchToNextChoice()
	{
		// A null nextChoice marks the last step: the base class still advances, and only then the
		// editor opens.
		if (getState().nextChoice() == null)
		{
			super.switchToNextChoice();
			goToEditor(getState().getAdventCalendarType());
		}
		else
		{
			super.switchToNextChoice();
		}
	}

	/**
	 * Opens the advent calendar editor. The callback initializes an empty project with the type's
	 * article number, the orientation handed in by UtilProject, and the default photo orientation.
	 */
	private void goToEditor(AdventCalendarType type)
	{
		UtilProject.goToEditor(CWProjectAdventCalendar.class,
                getContext(),
		"clicking on advent calendar",
		(cwProjectAdventCalendar, orientation) -> {
			cwProjectAdventCalendar.initEmpty(type.getArticleNr(), orientation,
					UtilWDYPPM.Orientation.DEFAULT);
		});
	}
}
