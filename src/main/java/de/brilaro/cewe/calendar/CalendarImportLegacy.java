package de.brilaro.cewe.calendar;

import de.brilaro.projectmanager.ProjectProcessor;

import java.io.IOException;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * First migration of a calendar: a project stored before the page document existed holds only
 * the desktop format (project.mcf). This app reads no such file, so such a project is reported
 * as not importable; a project with its page document passes unchanged.
 */
public class CalendarImportLegacy implements ProjectProcessor<None> {

    static final String LEGACY_NAME = "project.mcf";

    private final CWProjectCalendar mProject;

    public CalendarImportLegacy(CWProjectCalendar project) {
        mProject = project;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        Result<Boolean, DSErr> ppm = DS.exists(tx, Path.create("project.ppm"));
        if (ppm.hasErr()) {
            return Result.castErr(ppm);
        }
        if (ppm.get()) {
            return Result.none();
        }
        Result<Boolean, DSErr> mcf = DS.exists(tx, Path.create(LEGACY_NAME));
        if (mcf.hasErr()) {
            return Result.castErr(mcf);
        }
        if (mcf.isOk() && mcf.get()) {
            return Result.err(DSErr.auto(new IOException("a calendar in the legacy " + LEGACY_NAME + " format cannot be imported")));
        }
        return Result.none();
    }
}
