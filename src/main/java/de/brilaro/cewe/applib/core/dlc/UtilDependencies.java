/*
 * Downloads what a project depends on (fonts, clipart and designs) by starting one task per item
 * on the resources module's download manager and awaiting a combined result on the background
 * executor. The index variant first looks the project up in the workspace index and reads its
 * dependency record, and does nothing when the project has none. Failures reach the caller as
 * exceptions. An interrupted or ignored wait interrupts every task and becomes
 * InterruptedException, and any other error is rethrown in its own exception form.
 */
package de.brilaro.cewe.applib.core.dlc;

import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.wdyppm.v1.DTDependencies;

import java.util.ArrayList;

import std.Err;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

public class UtilDependencies {


    public static void downloadDependencies(UIController uiController, DTDependencies.CWDependencies dto) throws InterruptedException, Err.ErrException {

        DLCManager dlcManager = uiController.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager();

        ArrayList<Task> tasks = new ArrayList<>();

        String[] fontFamilyNames = dto.getFonts();
        for (String fontFamilyName : fontFamilyNames) {
            tasks.add(dlcManager.ensureFont(fontFamilyName));
        }
        String[] clipartIds = dto.getClipart();
        for (String clipartId : clipartIds) {
            tasks.add(dlcManager.getClipart(clipartId));
        }
        String[] designsGroupIds = dto.getDesigns();
        for (String designsGroupId : designsGroupIds) {
            tasks.add(dlcManager.getDesign(designsGroupId));
        }
        // An already finished empty task is appended, so the list holds at least one task even
        // when the record names no dependencies.
        tasks.add(Task.create(Result.none()));

        // The combiner scans the results in task order and fails with the first error it meets;
        // await blocks until the combined result is ready.
        Result result = Task.withAll(Exec.inBackground(), results -> {

            for (Result result1 : results) {
                if (result1.hasErr()) {
                    return AsyncErr.failed((Err) result1.getErr());
                }
            }
            return Result.none();
        }, tasks.toArray(new Task[tasks.size()])).await();

        if (result.hasErr()) {
            AsyncErr err = (AsyncErr) result.getErr();
            // Cancellation is passed on to each started task before the caller sees it as an
            // InterruptedException.
            if (err.getType() == AsyncErr.AsyncErrType.Interrupted || err.getType() == AsyncErr.AsyncErrType.Ignored) {
                for (Task t : tasks) {
                    t.interrupt();
                }
                throw new InterruptedException();
            }

            throw err.asException();
        }
    }

    public static void downloadProjectIndexDepdendencies(final UIController uiController, final String projectId) throws Exception {

        DataSource remote = uiController.getWorkspace().getIndex().assertOk().get();
        // The record id joins the index source's own id with the project id.
        Id id = Id.create(remote.getId(), projectId);
        DTO project = DS.get(remote, id).assertOk().get();
        // With a null default, a project without a dependency record yields null here and nothing
        // is downloaded.
        DTDependencies.CWDependencies dto = project.get(DTDependencies.class, null);

        if (dto != null) {

            UtilDependencies.downloadDependencies(uiController, dto);

        }
    }
}
