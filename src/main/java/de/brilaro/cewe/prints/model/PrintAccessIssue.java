/*
 * Records that one print's image could not be read, keeping the print, the data source id that
 * failed and the error, and exposes them through the AccessIssue interface.
 */
package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.project.check.issues.base.AccessIssue;
import de.brilaro.cewe.wdyppm.v1.GroupId;

import std.datasource.abstractions.dao.Id;

public class PrintAccessIssue implements AccessIssue
{

    private Print     mPrint;
    private Id        mDataSourceId;
    private Throwable mAccessError;

    public PrintAccessIssue(Print inPrint, Id dsId, Throwable inAccessError)
    {
        mPrint = inPrint;
        mDataSourceId = dsId;
        mAccessError = inAccessError;
    }

    public Print getPrint()
    {
        return mPrint;
    }

    @Override
    public Id getDataSourceId()
    {
        return mDataSourceId;
    }

    @Override
    public Throwable getAccessError()
    {
        return mAccessError;
    }

    /**
     * No group is attached to a print issue, so this always returns null.
     */
    @Override
    public GroupId getGroupId(){
        return null;
    }
}
