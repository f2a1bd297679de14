/*
 * First photobook assistant step, where the user enters the project title. The constructor asks
 * the base for a structured action and sets the window background. createContentView builds the
 * title field, prefilled from the settings. nextView runs from the keyboard action or the base's
 * next action: it stores the title as title and name, or a creation-date text as a fallback, then
 * moves on to the style step. Back presses use the inherited history-based navigation.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook;

import android.view.View;

import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.task.assistent.ViewProjectTitle;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.assistent.AbsUISAssistentPhotoworld;

import java.text.DateFormat;
import java.util.Date;

public class UIS_AssistentTitlePB  extends AbsUISAssistentPhotoworld {

    /**
     * Set in createContentView and read in nextView, so nextView needs createContentView to have
     * run first.
     */
    private ViewProjectTitle mViewProjectTitle;

    /**
     * Creates the assistant state in which the project title is entered.
     */
    public UIS_AssistentTitlePB(UIController controller, InfoAssistent settings) throws SwitchingException {
        super(controller, settings, true);

        mController.getActivity().getWindow().getDecorView().setBackgroundDrawable(mController.getContext().getResources().getDrawable(R.drawable.default_structured_background));
    }

    @Override
    protected void createContentView() {
        mViewProjectTitle = createAssientTitleProject();
        setContentView(mViewProjectTitle);
    }

    @Override
    protected void nextView(View v) {


        String ti = mViewProjectTitle.getSelectedInformation();

        // A missing title, or one equal to the calendar default title text, is replaced with the
        // localized "created at" text. That text holds today's date in the device's short date
        // format.
        if (ti == null || ti.equals(mContext.getString(R.string.as_title_project_calendar))) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
            String date = getContext().getString(R.string.sc_created_at, dateFormat.format(new Date()));
            ti = date;
        }
        mSettings.setTitle(ti);
        // Als Projekt Name nutzen wir hier den Titel
        mSettings.setName(ti);

        // Passes an empty name to the style step and hands it the same settings object, so the
        // title just stored travels along.
        setGoingForward(() -> new UIS_AssistentStylePB_V2<>((de.brilaro.cewe.applib.core.ui.UIController) mController, "", mSettings));
    }

    @Override
    protected boolean isPriceInformationVisible() {
        return false;
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Returns true so the back press is always consumed here after navigation.
        goBackToPriorUIState();
        return true;
    }

    private ViewProjectTitle createAssientTitleProject() {

        ViewProjectTitle v = new ViewProjectTitle(getController(), -1);
        String hintText = getRString(R.string.assistant_title_field_hint);
        // Prefills the field when the settings already hold a title, for example when coming back
        // from the style step.
        if( mSettings != null && mSettings.getTitle() != null) {
            v.setSelectedInformation(mSettings.getTitle());
        }
        v.setHintText(hintText);
        // The keyboard's go action runs the same nextView as the normal forward action, so both
        // ways of submitting store the title the same way.
        v.setOnKeyboardGoListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextView(view);
            }
        });
        return v;
    }

    @Override
    public String getName() {
        return "assistent title";
    }

    @Override
    protected int getResIdActionBar() {
        return R.string.assistant_book_adapt_title;
    }

    @Override
    public int getTimelineProgress() {
        return 1;
    }

}
