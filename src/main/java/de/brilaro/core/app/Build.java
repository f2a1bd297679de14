package de.brilaro.core.app;

import java.util.Date;

/**
 * Facts about the build of the running program.
 */
public class Build {

    public enum Target {
        IDE, RELEASE
    }

    private final String mAppId;
    private final String mVersionCode;
    private final String mHost;
    private final Date mDate;
    private final String mRepoId;
    private final String mBranch;
    private final String mRepoRevision;
    private final Target mTarget;
    private final String mVersionName;

    public Build(String appId, String versionCode, String host, Date date, String repoId, String branch,
                 String repoRevision, Target target, String versionName) {
        mAppId = appId;
        mVersionCode = versionCode;
        mHost = host;
        mDate = date;
        mRepoId = repoId;
        mBranch = branch;
        mRepoRevision = repoRevision;
        mTarget = target;
        mVersionName = versionName;
    }

    public Target getTarget() {
        return mTarget;
    }
}
