package de.brilaro.cewe.calendar.migration.modelv2;

import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v20141215.Group;

import java.util.Locale;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Path;

/**
 * Edits a calendar document of model version 2 (read by the migrations).
 */
public class V2CalendarEditor {

    private final CWResources mResources;
    private final V2ProjectDocumentCalendar mDocument;

    private V2CalendarEditor(CWResources resources, V2ProjectDocumentCalendar document) {
        mResources = resources;
        mDocument = document;
    }

    public static V2CalendarEditor edit(CWResources resources, V2ProjectDocumentCalendar document) {
        return new V2CalendarEditor(resources, document);
    }

    public V2ProjectDocumentCalendar getDocument() {
        return mDocument;
    }

    /**
     * Takes over the settings and writes the calendarium of each month page that shows one anew
     * (its page style's colours, the month from the start year and month). Without rewrite
     * nothing happens when the settings did not change.
     */
    public void updateCalendar(DataSourceTransaction tx, V2CalendariumSettings settings, boolean rewrite) {
        if (!rewrite && settings.equals(mDocument.getSettingsInternal())) {
            return;
        }
        mDocument.setSettings(V2CalendariumSettings.copy(settings));
        DS_CalendarV1 design = null;
        try {
            design = mResources.getStyleProvider().getDesignStyleCalendar(settings.getDesignId());
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("no calendar design {}", settings.getDesignId(), e);
        }
        Locale locale = settings.getLocale() == null ? Locale.getDefault() : settings.getLocale();
        int start = settings.getStartMonth() == null ? 0 : settings.getStartMonth().getId();
        for (Group g : mDocument.getGroups()) {
            GroupId id = g.getId();
            int n = id.getLogicalPageNumber();
            if (id == GroupId.Cover || n < 1) {
                continue;
            }
            int m = start + n - 1;
            for (Area a : g.getSortedAreas()) {
                AreaSVGCalendarium cal = a.getAbstraction(AreaSVGCalendarium.class);
                if (cal == null) {
                    continue;
                }
                String svg = CalendarEditor.CalendariumSvg.month(settings.getStartYear() + m / 12, m % 12, locale,
                        a.getWidth(), a.getHeight(), styleOf(design, settings, id), design == null ? null : design.getFontFamilyPage());
                Path path = Path.create(CalendarEditor.CALENDARIUM_DIR, id + ".svg");
                Result<DTO, DSErr> dto = DS.writeText(tx, path, "UTF-8", svg).ifOk(none -> DS.get(tx, path));
                if (dto.isOk()) {
                    cal.setSVG(dto.get().get(DTId.class).get());
                } else {
                    dto.logErr();
                }
            }
        }
    }

    private static DS_CalendarStyleV1 styleOf(DS_CalendarV1 design, V2CalendariumSettings settings, GroupId g) {
        if (design == null || design.getStyles() == null) {
            return null;
        }
        V2CalendariumSettings.PageDesignStyle pds = settings.getDesignStyle(g);
        for (DS_CalendarStyleV1 s : design.getAllStyles()) {
            if (pds != null && s.getName() != null && s.getName().equals(pds.getStyleId())) {
                return s;
            }
        }
        return null;
    }
}
