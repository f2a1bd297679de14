package std.datasource.implementations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.ImmutableDataTransfer;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;

/**
 * Builds a data source that hands everything to a delegate while rewriting field values going in
 * (query filters) and coming out (listed entries), and wrapping chosen abstractions.
 */
public final class PipedDataSourceBuilder {
    private final DataSource mDelegate;
    private final Map<Class<? extends Field>, Function> mIn = new HashMap<>();
    private final Map<Class<? extends Field>, Function> mOut = new HashMap<>();
    private final Map<Class<?>, Function<Object, Object>> mAbstractions = new HashMap<>();

    private PipedDataSourceBuilder(DataSource delegate) {
        mDelegate = delegate;
    }

    public static PipedDataSourceBuilder createPipe(DataSource delegate) {
        return new PipedDataSourceBuilder(delegate);
    }

    /**
     * Rewrites values of the field in query filters before they reach the delegate.
     */
    public <V, F extends Field<V>> PipedDataSourceBuilder pipeInField(Class<F> type, Function<V, V> fn) {
        mIn.put(type, fn);
        return this;
    }

    /**
     * Rewrites values of the field in entries coming from the delegate.
     */
    public <V, F extends Field<V>> PipedDataSourceBuilder pipeOutField(Class<F> type, Function<V, V> fn) {
        mOut.put(type, fn);
        return this;
    }

    /**
     * Wraps the delegate's implementation of the abstraction.
     */
    public PipedDataSourceBuilder pipeAbstraction(Class<?> type, Function<Object, Object> fn) {
        mAbstractions.put(type, fn);
        return this;
    }

    public DataSource create() {
        Map<Class<? extends Field>, Function> in = new HashMap<>(mIn);
        Map<Class<? extends Field>, Function> out = new HashMap<>(mOut);
        Map<Class<?>, Function<Object, Object>> abstractions = new HashMap<>(mAbstractions);
        DataSource delegate = mDelegate;
        return new DataSource() {
            @Override
            public String getId() {
                return delegate.getId();
            }

            @Override
            public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> fn) {
                return delegate.execute(isolationLevel, tx -> fn.apply(new PipedTransaction(tx, in, out, abstractions)));
            }

            @Override
            public String toString() {
                return "pipe to " + delegate;
            }
        };
    }

    private static final class PipedTransaction implements DataSourceTransaction {
        private final DataSourceTransaction mTx;
        private final Map<Class<? extends Field>, Function> mIn;
        private final Map<Class<? extends Field>, Function> mOut;
        private final Map<Class<?>, Function<Object, Object>> mAbstractions;

        PipedTransaction(DataSourceTransaction tx, Map<Class<? extends Field>, Function> in,
                         Map<Class<? extends Field>, Function> out, Map<Class<?>, Function<Object, Object>> abstractions) {
            mTx = tx;
            mIn = in;
            mOut = out;
            mAbstractions = abstractions;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstraction) {
            if (abstraction == DSQuery.class) {
                return mTx.getAbstraction(DSQuery.class).ifOk(q -> Result.ok((T) pipeQuery(q)));
            }
            Function<Object, Object> fn = mAbstractions.get(abstraction);
            if (fn != null) {
                return mTx.getAbstraction(abstraction).ifOk(a -> Result.ok((T) fn.apply(a)));
            }
            return mTx.getAbstraction(abstraction);
        }

        private DSQuery pipeQuery(DSQuery q) {
            return new DSQuery() {
                @Override
                public Result<Capabilities, DSErr> getCapabilities() {
                    return q.getCapabilities();
                }

                @Override
                public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
                    return q.withEntries(mapIn(query), it -> fn.apply(new PipedIterator(it)));
                }
            };
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private DSQuery.Query mapIn(DSQuery.Query query) {
            List<DSQuery.FilterDirective<?, ?>> directives = query.getFilter().getDirectives();
            if (directives.isEmpty()) {
                return query;
            }
            DSQuery.FilterBuilder b = DSQuery.FilterBuilder.declare();
            for (DSQuery.FilterDirective<?, ?> d : directives) {
                Object value = d.getValue();
                Function fn = mIn.get(d.getType());
                if (fn != null && value != null) {
                    value = fn.apply(value);
                }
                if (d.getConnector() == DSQuery.FilterConnector.Or) {
                    b.or();
                }
                DSQuery.FilterBuilder.Where w = b.where((Class) d.getType());
                switch (d.getComparator()) {
                    case Equals:
                        w.is(value);
                        break;
                    case NotEquals:
                        w.isNot(value);
                        break;
                    case Greater:
                        w.greater(value);
                        break;
                    case GreaterEquals:
                        w.greaterEquals(value);
                        break;
                    case Less:
                        w.less(value);
                        break;
                    default:
                        w.lessEquals(value);
                        break;
                }
            }
            DSQuery.Query mapped = DSQuery.Query.create(query.getProjection(), b.finish(), query.getSorting());
            if (query.getPageSize().isPresent()) {
                mapped = DSQuery.Query.create(query.getProjection(), b.finish(), query.getSorting(), query.getPageSize().get());
            }
            return mapped;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private DTO mapOut(DTO dto) {
            DTO res = dto;
            for (Map.Entry<Class<? extends Field>, Function> e : mOut.entrySet()) {
                Result<? extends Field, DSErr> field = dto.getAbstraction((Class) e.getKey());
                if (field.isOk() && field.get() instanceof ImmutableDataTransfer) {
                    ImmutableDataTransfer f = (ImmutableDataTransfer) field.get();
                    try {
                        res = DTOBuilder.define(res).put((Class) e.getKey(), f.setValue(e.getValue().apply(f.getValue()))).create();
                    } catch (RuntimeException ex) {
                        res = DTOBuilder.define(res).put((Class) e.getKey(), DSErr.auto(ex)).create();
                    }
                }
            }
            return res;
        }

        private final class PipedIterator implements Iterator<DTO> {
            private final Iterator<DTO> mIt;

            PipedIterator(Iterator<DTO> it) {
                mIt = it;
            }

            @Override
            public Result<DTO, DSErr> getCurrent() {
                return mIt.getCurrent().ifOk(dto -> Result.ok(mapOut(dto)));
            }

            @Override
            public Result<Long, DSErr> move(long delta) {
                return mIt.move(delta);
            }

            @Override
            public Result<Long, DSErr> getSizeHint() {
                return mIt.getSizeHint();
            }

            @Override
            public Result<Iterator<DTO>, DSErr> revalidate() {
                return mIt.revalidate().ifOk(it -> Result.ok(new PipedIterator(it)));
            }
        }
    }
}
