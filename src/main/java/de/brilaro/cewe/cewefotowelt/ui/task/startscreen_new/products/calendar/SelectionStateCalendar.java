/*
 * Drives the calendar branch of the start screen as a step machine with three levels: choose a
 * format, then either choose a paper or, for the advent format, choose an advent calendar variant.
 * nextChoice, prevChoice and getChoices never alter the current object; each clones it and changes
 * one field on the copy. A state picked at the format level carries its format forward, and that
 * format decides the next level and the page title. The level also selects which tile, choice and
 * full views are built and which action bar title is shown.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.calendar;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.ViewFull_Products;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.IParentScrollController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateChoicePage;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewSelStateFullChoicePage;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.ArrayList;
import java.util.List;

public class SelectionStateCalendar implements ISelectionState {

    /**
     * Levels of the calendar flow. CHOOSE_FORMAT is the start; the other two are end levels
     * reached from it.
     */
    enum ChoiceLevel {
        CHOOSE_FORMAT,
        CHOOSE_PAPER,
        CHOOSE_ADVENT_CALENDAR
    }

    private ChoiceLevel mChoiceLevel = ChoiceLevel.CHOOSE_FORMAT;
    private CalendarFormat mFormat;
    private CalendarPaper mPaper;
    private AdventCalendarType mAdventCalendarType;
    /**
     * Set when the start screen list opened straight into the calendar product; it stops
     * prevChoice from going back to the format level.
     */
    private boolean mIsProductOnFirstStartscreenPage = false;

    /**
     * An empty key leaves the flag false. Otherwise the key must name a product equal to CALENDAR,
     * so an unknown name (null from fromName) also leaves it false.
     */
    public SelectionStateCalendar(String listFragmentKey) {
        if (!listFragmentKey.isEmpty()) {
            Product product = Product.fromName(listFragmentKey);
            if (product != null && product.equals(getProduct())) {
                mIsProductOnFirstStartscreenPage = true;
            }
        }
    }

    /**
     * Used only by clone, so every copy keeps all five fields, including the first-page flag.
     */
    private SelectionStateCalendar(CalendarFormat format, CalendarPaper paper, AdventCalendarType uCalendar, ChoiceLevel choiceLevel, boolean shouldShowInfoBar) {
        this.mFormat = format;
        this.mPaper = paper;
        this.mChoiceLevel = choiceLevel;
        this.mAdventCalendarType = uCalendar;
        mIsProductOnFirstStartscreenPage = shouldShowInfoBar;
    }

    public CalendarFormat getFormat() {
        return mFormat;
    }

    public void setFormat(CalendarFormat format) {
        this.mFormat = format;
    }

    public CalendarPaper getPaper() {
        return mPaper;
    }

    public void setPaper(CalendarPaper paper) {
        this.mPaper = paper;
    }

    AdventCalendarType getAdventCalendarType() {
        return mAdventCalendarType;
    }

    void setAdventCalendarType(AdventCalendarType adventCalendarType) {
        this.mAdventCalendarType = adventCalendarType;
    }

    @Override
    public Product getProduct() {
        return Product.CALENDAR;
    }

    @Override
    public ISelectionState nextChoice() {
        // Neither end level has a further step, and null signals that to the caller.
        if (mChoiceLevel == ChoiceLevel.CHOOSE_PAPER || mChoiceLevel == ChoiceLevel.CHOOSE_ADVENT_CALENDAR) { // Paper choice is last leaf on tree
            return null;
        }
        SelectionStateCalendar next = clone();
        // The format chosen at the first level decides the branch. CAL_ADVENT leads to the advent
        // variant list; any other format, including a null format, leads to the paper list.
        if (mFormat == CalendarFormat.CAL_ADVENT) {
            next.mChoiceLevel = ChoiceLevel.CHOOSE_ADVENT_CALENDAR;
        } else {
            next.mChoiceLevel = ChoiceLevel.CHOOSE_PAPER;
        }
        return next;

    }

    @Override
    public ISelectionState prevChoice() {
        // Returning null keeps the user from stepping back past the page the start screen opened
        // on. Otherwise both end levels return to CHOOSE_FORMAT, and the copy keeps its format,
        // paper and variant.
        if (mChoiceLevel == ChoiceLevel.CHOOSE_FORMAT || mIsProductOnFirstStartscreenPage) { // Format choice is last leaf on go-back-direction
            return null;
        }
        SelectionStateCalendar prev = clone();
        prev.mChoiceLevel = ChoiceLevel.CHOOSE_FORMAT;
        return prev;
    }

    @Override
    public SelectionStateCalendar clone() {
        return new SelectionStateCalendar(mFormat, mPaper, mAdventCalendarType, mChoiceLevel, mIsProductOnFirstStartscreenPage);
    }

    @Override
    public String getActionBarTitle(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return viewContext.getContext().getString(R.string.nav_formats);
            case CHOOSE_PAPER:
                return viewContext.getContext().getString(R.string.as_timeline_paper);
            case CHOOSE_ADVENT_CALENDAR:
                // The advent level reuses the formats title rather than the paper title.
                return viewContext.getContext().getString(R.string.nav_formats);
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SelectionStateCalendar other = (SelectionStateCalendar) obj;
        // Fields are compared by reference. For the enum fields this matches value equality, but
        // the paper must be the same instance to match.
        if (other.getFormat() != mFormat || other.mChoiceLevel != mChoiceLevel || other.mPaper != mPaper || other.mAdventCalendarType != mAdventCalendarType || other.mIsProductOnFirstStartscreenPage != mIsProductOnFirstStartscreenPage) {
            return false;
        }
        return true;
    }

    @Override
    public String getPageTitle(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return getProduct().getTitle(viewContext);
            case CHOOSE_PAPER:
            case CHOOSE_ADVENT_CALENDAR:
                // Both end levels show the chosen format's title, so mFormat must be set before
                // they are reached; the states built by getChoices at the format level ensure
                // this.
                return mFormat.getTitle(viewContext);
        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewStart createTileView(ViewContext viewContext, ViewSelStateChoicePage.ListenerSwitchToNextState listener) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return new ViewTile_CalendarFormat(viewContext, this, listener);
            case CHOOSE_PAPER:
                return new ViewTile_CalendarPaper(viewContext, this, listener);
            case CHOOSE_ADVENT_CALENDAR:
                return new ViewTile_AdventCalendarType(viewContext, this, listener);

        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewSelState createChoiceView(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
            case CHOOSE_PAPER:
            case CHOOSE_ADVENT_CALENDAR:
                return new ViewSelStateChoicePage(viewContext, this);
        }
        throw new IllegalStateException();
    }

    @Override
    public AbsViewStart createFullView(ViewContext viewContext) {
        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                return new ViewFull_Products(viewContext, this);
            case CHOOSE_PAPER:
            case CHOOSE_ADVENT_CALENDAR:
                return new ViewSelStateFullChoicePage(viewContext, this);
        }
        throw new IllegalStateException();
    }

    @Override
    public DisclaimerConfig getDisclaimerConfig(final ViewContext viewContext) {
        // The disclaimer is the same at every level and is always built on the table calendar
        // category with all price list categories.
        return new DisclaimerConfig(PriceDisclaimer.DisclaimerType.NORMAL, ArticleCategory.CalTable, PriceListCategories.allCategories());
    }

    @Override
    public List<ISelectionState> getChoices(ViewContext viewContext) {
        List<ISelectionState> choices = new ArrayList<>();

        switch (mChoiceLevel) {
            case CHOOSE_FORMAT:
                // Each valid format becomes its own state at the same level, differing only in
                // format; nextChoice on the picked state then moves to the matching end level.
                for (CalendarFormat calendarFormat : CalendarFormat.getValidValues(viewContext)) {
                    SelectionStateCalendar calendarState = clone();
                    calendarState.setFormat(calendarFormat);
                    choices.add(calendarState);
                }
                break;
            case CHOOSE_PAPER:
                // Papers are listed for the current format, so this level needs a non-null format.
                List<CalendarPaper> papers = CalendarPaper.getValidValues(viewContext, getFormat());
                for (CalendarPaper calendarPaper : papers) {
                    SelectionStateCalendar calendarState = clone();
                    calendarState.setPaper(calendarPaper);
                    choices.add(calendarState);
                }
                break;
            case CHOOSE_ADVENT_CALENDAR:
                List<AdventCalendarType> calendarTypes = AdventCalendarType.getValidValues(viewContext);
                for (AdventCalendarType calendarType : calendarTypes) {
                    SelectionStateCalendar calendarState = clone();
                    calendarState.setAdventCalendarType(calendarType);
                    choices.add(calendarState);
                }
                break;
        }
        return choices;
    }

    @Override
    public View createFooter(ViewContext ctx) {
        // The calendar flow provides no footer and no teaser; both methods return null at every
        // level.
        return null;
    }

    @Override
    public View createTeaser(ViewContext ctx, IParentScrollController scroller) {
        return null;
    }
}
