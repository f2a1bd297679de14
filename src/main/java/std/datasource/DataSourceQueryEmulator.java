package std.datasource;

import java.util.List;

import std.Destroyable;
import std.Result;
import std.concurrent.Progress;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.QueryMaster;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterPathChildren;
import std.datasource.cts.queries.QueryByFilterPathChildrenLastModAsc;

/**
 * Answers a query a data source does not know by a query it knows and the rest done in memory:
 * children sorted by last change become the plain children, sorted here.
 */
public class DataSourceQueryEmulator implements Destroyable {
    private final DataSource mDataSource;
    private final DSQuery.Query mQuery;
    private volatile boolean mDestroyed;

    /**
     * Told of a preliminary result while the full one is still being made.
     */
    public abstract static class QuickUpdateRunnable {
        public abstract void redefine(Result<List<DTO>, DSErr> result);
    }

    public DataSourceQueryEmulator(DataSource dataSource, DSQuery.Query query) {
        mDataSource = dataSource;
        mQuery = query;
    }

    /**
     * @return whether the data source lacks the kind of the query and it is emulated
     */
    public boolean isQueryEmulated() {
        QueryMaster master = Queries.getMaster(QueryByFilterPathChildrenLastModAsc.class);
        if (!master.apply(mQuery).isPresent()) {
            return false;
        }
        Result<Capabilities, DSErr> caps = DS.getCapabilities(mDataSource);
        return caps.isOk() && !caps.get().hasQuery(Capabilities.AvailabilityCategory.Guaranteed, QueryByFilterPathChildrenLastModAsc.class);
    }

    /**
     * Lists all entries the query gives, reporting progress per entry.
     *
     * @param quickUpdate told of the unsorted listing before it is sorted; may be null
     */
    public Result<List<DTO>, DSErr> queryEntireList(Progress<AsyncIterator.DataSourceQueryEmulationEvent> progress, QuickUpdateRunnable quickUpdate) {
        DSQuery.Query base = mQuery;
        if (Queries.getMaster(QueryByFilterPathChildrenLastModAsc.class).apply(mQuery).isPresent()) {
            base = Queries.getMaster(QueryByFilterPathChildren.class).create(mQuery.getProjection(),
                    Queries.getMaster(QueryByFilterPathChildrenLastModAsc.class).apply(mQuery).get().getParentPath());
        }
        DSQuery.Query run = base;
        Result<List<DTO>, DSErr> all = DS.query(mDataSource, run, it -> {
            java.util.ArrayList<DTO> list = new java.util.ArrayList<>();
            Result<Long, DSErr> size = it.getSizeHint();
            long total = size.isOk() && size.get() > 0 ? size.get() : -1;
            while (!mDestroyed && (progress == null || !progress.isInterrupted())) {
                Result<Long, DSErr> moved = it.move(1);
                if (moved.hasErr()) {
                    return Result.castErr(moved);
                }
                if (moved.get() <= 0) {
                    break;
                }
                Result<DTO, DSErr> cur = it.getCurrent();
                if (cur.hasErr()) {
                    return Result.castErr(cur);
                }
                list.add(cur.get());
                if (progress != null) {
                    float p = total > 0 ? Math.min(1f, list.size() / (float) total) : 0f;
                    progress.publishProgress(new AsyncIterator.DataSourceQueryEmulationEvent(p, list.size()));
                }
            }
            return Result.ok(list);
        });
        if (all.hasErr()) {
            return all;
        }
        if (quickUpdate != null && run != mQuery) {
            quickUpdate.redefine(all);
        }
        return Result.ok(DS.evaluate(all.get(), mQuery));
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }
}
