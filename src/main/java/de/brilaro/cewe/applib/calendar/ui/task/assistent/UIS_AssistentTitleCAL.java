package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.assistent.AbsUISAssistent;
import de.brilaro.cewe.applib.core.ui.task.assistent.ViewProjectTitle;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

/**
 * The last step of the calendar assistant: the calendar's title and its first month and year.
 * Going on makes the calendar (the article, the chosen style, those settings) and opens it in the
 * editor.
 */
public class UIS_AssistentTitleCAL extends AbsUISAssistent<UIController<?>, WDYActivity> {

    private ViewProjectTitle mTitle;
    private Spinner mMonth;
    private Spinner mYear;
    private int mFirstYear;

    public UIS_AssistentTitleCAL(UIController controller, InfoAssistent settings) throws SwitchingException {
        super(controller, settings, true);
    }

    @Override
    protected void createContentView() {
        Locale locale = getLocale();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        mTitle = new ViewProjectTitle(getController(), -1);
        mTitle.setHintText(getContext().getString(R.string.assistant_title_field_hint));
        if (mSettings.getTitle() != null) {
            mTitle.setSelectedInformation(mSettings.getTitle());
        }
        root.addView(mTitle);

        TextView startLabel = new TextView(getContext());
        startLabel.setText(R.string.assistant_calendar_start);
        root.addView(startLabel);
        List<String> months = new ArrayList<>();
        for (String m : DateFormatSymbols.getInstance(locale).getMonths()) {
            if (!m.isEmpty()) {
                months.add(m);
            }
        }
        mMonth = new Spinner(getContext());
        mMonth.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, months));
        root.addView(mMonth);

        // from October on, the next year is offered first
        Calendar now = Calendar.getInstance();
        mFirstYear = now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) >= Calendar.OCTOBER ? 1 : 0);
        List<String> years = new ArrayList<>();
        for (int y = mFirstYear - 1; y <= mFirstYear + 2; y++) {
            years.add(Integer.toString(y));
        }
        mYear = new Spinner(getContext());
        mYear.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, years));
        mYear.setSelection(1);
        root.addView(mYear);
        setContentView(root);
    }

    private Locale getLocale() {
        Locale l = getCEWE().getModule(CWMSetup.class).getConfiguration().getLocale();
        return l == null ? Locale.getDefault() : l;
    }

    /** Sets the first month (0 = January) and year the calendar shows. */
    public void setStart(int month, int year) {
        mMonth.setSelection(month);
        mYear.setSelection(year - (mFirstYear - 1));
    }

    @Override
    protected void nextView(View view) {
        String title = mTitle.getSelectedInformation();
        if (title == null || title.trim().isEmpty()) {
            title = getContext().getString(R.string.sc_created_at,
                    android.text.format.DateFormat.getDateFormat(getContext()).format(new java.util.Date()));
        }
        mSettings.setTitle(title);
        CalendariumSettings settings = new CalendariumSettings();
        settings.setStartMonth(CalendariumSettings.Month.values()[mMonth.getSelectedItemPosition()]);
        settings.setStartYear(mFirstYear - 1 + mYear.getSelectedItemPosition());
        settings.setHolidays(false);
        settings.setLocale(getLocale());
        settings.setDesignId(mSettings.getStyle());
        settings.setCustomDefaultStyle(mSettings.getCustomDefaultStyle());

        CWWorkspace workspace = getCEWE().getModule(AbsCWMWorkspace.class).getWorkspace();
        Result<CWProjectCalendar, DSErr> created = workspace.create(CWProjectCalendar.class, title, DTProjectStatus.ProjectStatus.Normal);
        if (created.hasErr()) {
            created.logErr();
            return;
        }
        CWProjectCalendar calendar = created.get();
        try {
            calendar.initEmpty(mSettings.getIdArticle(), title, "", settings, false);
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("calendar not made", e);
            workspace.remove(calendar.getId()).logErr();
            return;
        }
        ProjectSpecifics.switchToUIS(UIStates.UIDirection.Forward, getController(), "calendar assistant", calendar, true);
    }

    @Override
    public String getName() {
        return "assistent title calendar";
    }

    @Override
    protected int getResIdActionBar() {
        return R.string.assistant_calendar_title;
    }

    @Override
    public int getTimelineProgress() {
        return 3;
    }
}
