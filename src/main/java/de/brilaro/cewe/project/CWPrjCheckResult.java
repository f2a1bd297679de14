package de.brilaro.cewe.project;

import de.brilaro.cewe.wdyppm.v1.GroupId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import std.datasource.abstractions.dao.Id;

/**
 * One finding of the legacy project check (scrub): its type, how often it occurred, the first
 * error seen, and the group and area of the first occurrence.
 */
public class CWPrjCheckResult {

    public enum ProjectCheckResultType {
        CRITICAL_BROKEN_PROJECT(true), CRITICAL_EMPTY_PROJECT(true), CRITICAL_EMPTY_PAGE(true),
        CRITICAL_FILE_NOT_FOUND(true), CRITICAL_FILE_ACCESS_DENIED(true), CRITICAL_INACCESSIBLE(true),
        CRITICAL_IMAGE_TOO_LARGE(true), CRITICAL_BROKEN_MATRIX(true), CRITICAL_BROKEN_ADDRESS(true),
        WARNING_EMPTY_PAGE(false), WARNING_EMPTY_PLACEHOLDER(false), WARNING_LOW_RESOLUTION(false);

        private final boolean mCritical;

        ProjectCheckResultType(boolean critical) {
            mCritical = critical;
        }

        public boolean isCritical() {
            return mCritical;
        }
    }

    private final ProjectCheckResultType mType;
    private final int mCount;
    private final Throwable mException;
    private final GroupId mGroupId;
    private final String mAreaId;
    private Map<Id, Throwable> mIdsWithErrors = Collections.emptyMap();

    public CWPrjCheckResult(ProjectCheckResultType type) {
        this(type, 1, null, null, null);
    }

    public CWPrjCheckResult(ProjectCheckResultType type, int count, Throwable exception, GroupId groupId) {
        this(type, count, exception, groupId, null);
    }

    public CWPrjCheckResult(ProjectCheckResultType type, int count, Throwable exception, GroupId groupId, String areaId) {
        mType = type;
        mCount = count;
        mException = exception;
        mGroupId = groupId;
        mAreaId = areaId;
    }

    public ProjectCheckResultType getType() {
        return mType;
    }

    public boolean isCritical() {
        return mType.isCritical();
    }

    public int getCount() {
        return mCount;
    }

    public Throwable getException() {
        return mException;
    }

    public GroupId getGroupId() {
        return mGroupId;
    }

    public String getAreaId() {
        return mAreaId;
    }

    /**
     * The contents that failed, each with its error.
     */
    @SuppressWarnings("unchecked")
    public void setIdsWithErrors(Map ids) {
        mIdsWithErrors = new HashMap<Id, Throwable>(ids);
    }

    public Map<Id, Throwable> getIdsWithErrors() {
        return mIdsWithErrors;
    }

    @Override
    public String toString() {
        return "CWPrjCheckResult(" + mType + " x" + mCount + ", " + mGroupId + ", " + mAreaId + ")";
    }
}
