package de.brilaro.projectmanager;

import java.util.Calendar;
import java.util.TimeZone;

import std.None;

/**
 * A versioned upgrade step of a project. Migrations sort by version; a project runs those newer
 * than its stored version, in ascending order.
 */
public final class Migration implements Comparable<Migration> {
    private final ProjectProcessor<None> mProcessor;
    private final long mVersion;
    private final String mDescription;

    private Migration(ProjectProcessor<None> processor, long version, String description) {
        mProcessor = processor;
        mVersion = version;
        mDescription = description;
    }

    public static Migration createFromExplicitVersion(ProjectProcessor<None> processor, long version, String description) {
        return new Migration(processor, version, description);
    }

    /**
     * The version is the UTC time stamp (milliseconds) of the given date, so dated migrations sort
     * after all small explicit versions and in order of their dates.
     */
    public static Migration create(ProjectProcessor<None> processor, int year, int month, int day, int hour, int minute,
                                   String description) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, 0);
        return new Migration(processor, cal.getTimeInMillis(), description);
    }

    public long getVersion() {
        return mVersion;
    }

    public String getDescription() {
        return mDescription;
    }

    ProjectProcessor<None> getProcessor() {
        return mProcessor;
    }

    @Override
    public int compareTo(Migration o) {
        return Long.compare(mVersion, o.mVersion);
    }

    @Override
    public String toString() {
        return "Migration " + mVersion + ": " + mDescription;
    }
}
