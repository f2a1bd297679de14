package std.datasource.implementations;

import java.util.ArrayList;

import std.Callable;
import std.datasource.DataSource;

/**
 * Callable for DataSourceCache.storeRevalidationList.
 */
final class DataSourceCacheStoreRevalidationList implements Callable {
    private final int max;
    private final ArrayList list;
    private final DataSource cache;

    private DataSourceCacheStoreRevalidationList(int i, ArrayList arrayList, DataSource dataSource) {
        // The int is copied at creation, so later changes to the caller's variable do not reach
        // call. The list is the same object the caller holds.
        this.max = i;
        this.list = arrayList;
        this.cache = dataSource;
    }

    private static Callable create(int i, ArrayList arrayList, DataSource dataSource) {
        return new DataSourceCacheStoreRevalidationList(i, arrayList, dataSource);
    }

    public static Callable of(int i, ArrayList arrayList, DataSource dataSource) {
        return new DataSourceCacheStoreRevalidationList(i, arrayList, dataSource);
    }

    @Override
    public Object call() {
        return DataSourceCache.storeRevalidationList(this.max, this.list, this.cache);
    }
}
