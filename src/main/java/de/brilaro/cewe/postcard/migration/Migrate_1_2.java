package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.postcard.migration.v20141215.PostcardEditorV20141215;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Model version 2 of a postcard: the planes of both sides are those of the article's current
 * construction manual (opening the document with the 2014-12-15 editor puts them in again).
 */
public class Migrate_1_2 implements ProjectProcessor<None> {
    private final CWResources mResources;

    public Migrate_1_2(CWResources resources) {
        mResources = resources;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction transaction) {
        try {
            PostcardEditorV20141215.edit(mResources, transaction).save(transaction);
            return Result.none();
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        }
    }
}
