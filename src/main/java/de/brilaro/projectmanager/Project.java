package de.brilaro.projectmanager;

import java.util.concurrent.atomic.AtomicInteger;

import std.Destroyable;
import std.Lang;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Field;

/**
 * One project of a workspace: its persistent data and a temporary data source.
 */
public final class Project implements Destroyable {
    private final String mId;
    private final DataSource mData;
    private final DataSource mTmp;
    /**
     * Handles given out by the workspace; the data is closed when the last one is destroyed.
     */
    private final AtomicInteger mRefs = new AtomicInteger(1);

    private Project(String id, DataSource data, DataSource tmp) {
        mId = id;
        mData = data;
        mTmp = tmp;
    }

    public static Project create(String id, DataSource data, DataSource tmp) {
        return new Project(id, data, tmp);
    }

    public String getId() {
        return mId;
    }

    public DataSource getData() {
        return mData;
    }

    public DataSource getTmp() {
        return mTmp;
    }

    /**
     * Runs the processor in one transaction of best isolation.
     */
    public <T> Result<T, DSErr> run(ProjectProcessor<T> processor) {
        return run(processor, true);
    }

    /**
     * @param isolated true runs the processor with the best isolation the data offers (all or
     *                 nothing), false without isolation
     */
    public <T> Result<T, DSErr> run(ProjectProcessor<T> processor, boolean isolated) {
        return mData.execute(isolated ? DataSource.IsolationLevel.Best : DataSource.IsolationLevel.None,
                processor::apply);
    }

    /**
     * Runs the migration and stores its version as the project version in the same transaction.
     */
    public Result<None, DSErr> run(Migration migration) {
        return mData.execute(DataSource.IsolationLevel.Best,
                tx -> migration.getProcessor().apply(tx)
                        .ifOk(none -> Scrapers.writeProjectVersion(tx, migration.getVersion())));
    }

    public <T extends Field> Result<Optional<T>, DSErr> run(Scraper<T> scraper) {
        return mData.execute(DataSource.IsolationLevel.None, scraper::scrape);
    }

    /**
     * Hands out one more handle; false when the project was already closed.
     */
    boolean retain() {
        while (true) {
            int refs = mRefs.get();
            if (refs <= 0) {
                return false;
            }
            if (mRefs.compareAndSet(refs, refs + 1)) {
                return true;
            }
        }
    }

    /**
     * Gives back one handle; the last one closes the data sources.
     */
    @Override
    public void destroy() {
        if (mRefs.decrementAndGet() != 0) {
            return;
        }
        Lang.destroy(mData);
        Lang.destroy(mTmp);
    }

    public boolean isDestroyed() {
        return mRefs.get() <= 0;
    }

    @Override
    public String toString() {
        return "Project " + mId;
    }
}
