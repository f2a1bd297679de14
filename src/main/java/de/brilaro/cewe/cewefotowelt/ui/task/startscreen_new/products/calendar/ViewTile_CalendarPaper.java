/*
 * Shows one calendar paper as a selectable tile, with image and title set in one forked task and
 * the price in another. On the last choice it does not advance through the base class. Instead it
 * builds an InfoAssistent for the selected format's category and paper, looks up the paper's
 * article id through ViewPaperResourceProviderCalendar, and, if an id exists, moves the UI
 * controller forward to the calendar style assistant.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.util.Log;
import android.view.View;

import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentStyleCAL;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewTileArticle;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;

import java.util.HashMap;
import java.util.Map;

public class ViewTile_CalendarPaper
		extends AbsViewSelStateTile<SelectionStateCalendar>
{

	public ViewTile_CalendarPaper(ViewContext vc,
							 SelectionStateCalendar formatSelectionState,
							 ViewSelStateChoicePage.ListenerSwitchToNextState listenerSwitchToNextState)
	{
		super(vc, formatSelectionState, listenerSwitchToNextState);
	}

	@Override
	public View initContent()
	{
		final CalendarPaper paper = getState().getPaper();
		final ViewTileArticle viewTile = new ViewTileArticle(getContext());

        Forked.fork(() -> {
            viewTile.setImage(paper.getImageId());
            viewTile.setTitle(paper.getTitle());
        });

        Forked.fork(() -> viewTile.setPrice(paper.getPrice()));


		return viewTile;
	}


	@Override
	public void switchToNextChoice()
	{
		// When no further choice exists, this tile opens the assistant instead of calling the base
		// class's advance.
		if (getState().nextChoice() == null)
		{
			goToAssistant(getState().getPaper());
		}
		else
		{
			super.switchToNextChoice();
		}
	}


	private void goToAssistant(CalendarPaper paper)
	{
		UIController uiController = UIController.getInstance(getViewContext().getContext());
		final InfoAssistent assistent = new InfoAssistent(
				getState().getFormat().getArticleCategory(), ArticleCategory.Calendar);
		assistent.setPaper(paper.getPaper());

		Map<ArticlePaper, Integer> paperIds;
		try
		{
			// Maps each paper available for this assistant to an article id; the assistant's paper
			// must be set first, as done above.
			paperIds = new ViewPaperResourceProviderCalendar().getMapPapers(getViewContext().getArticleProvider(), assistent);
		} catch (EntityNotFoundException e)
		{
			Log.e(ViewPaper.class.getSimpleName(), "Could not find papers!", e);
			// On lookup failure an empty map is used, so the id check below finds nothing and no
			// navigation happens.
			paperIds = new HashMap<>();
		}

		// Navigates only if the selected paper has an id; a missing paper leaves the user on the
		// current page without a message.
		if (paperIds.get(paper.getPaper()) != null)
		{
			assistent.setIdArticle(paperIds.get(paper.getPaper()));
			// The supplier lets the controller build the assistant screen when it moves forward.
			uiController.setGoingForward(() -> new UIS_AssistentStyleCAL(uiController, assistent));
		}
	}
}
