package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.postcard.migration.v20141215.PostcardEditorV20141215;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Model version 3 of a postcard: the reserved area of the address side was 10 mm high but must
 * be 15 mm; the masks of the address side are laid out anew from the construction manual.
 */
public class Migrate_2_3 implements ProjectProcessor<None> {
    private final CWResources mResources;

    public Migrate_2_3(CWResources resources) {
        mResources = resources;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction transaction) {
        try {
            PostcardEditorV20141215 editor = PostcardEditorV20141215.edit(mResources, transaction);
            editor.resetForegroundMasks();
            editor.save(transaction);
            return Result.none();
        } catch (Exception e) {
            return Result.err(DSErr.auto(e));
        }
    }
}
