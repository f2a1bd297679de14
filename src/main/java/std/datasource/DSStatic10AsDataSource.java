package std.datasource;

import java.util.ArrayList;
import java.util.List;

import std.Function;
import std.Result;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;

/**
 * Link of the static facade {@link DS}: a list of entries as a read-only data source.
 */
class DSStatic10AsDataSource extends DSStatic09Evaluate {

    /**
     * @return a data source answering queries over the entries of the list as it is when asked
     */
    public static DataSource asDataSource(String id, List<DTO> entries) {
        return new DataSource() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
                DataSourceTransaction tx = new DataSourceTransaction() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <A> Result<A, DSErr> getAbstraction(Class<A> abstraction) {
                        if (abstraction == DSQuery.class) {
                            return Result.ok((A) new DSQuery() {
                                @Override
                                public Result<Capabilities, DSErr> getCapabilities() {
                                    return Result.ok(Capabilities.CapabilitiesBuilder.declare().create());
                                }

                                @Override
                                public <R> Result<R, DSErr> withEntries(Query query, Function<Result<R, DSErr>, Iterator<DTO>> f) {
                                    List<DTO> snapshot;
                                    synchronized (entries) {
                                        snapshot = new ArrayList<>(entries);
                                    }
                                    return f.apply(iteratorFrom(evaluate(snapshot, query)));
                                }
                            });
                        }
                        return Result.err(DSErr.invalidAbstraction(abstraction));
                    }
                };
                return fn.apply(tx);
            }

            @Override
            public String toString() {
                return "list data source " + id;
            }
        };
    }
}
