package std.datasource.implementations;

import java.util.ArrayList;

import std.Callable;
import std.datasource.DataSource;

/**
 * Callable for DataSourceCache.storeRevalidationList.
 */
final class DataSourceCacheStoreRevalidationList implements Callable {
    private final int arg$1;
    private final ArrayList arg$2;
    private final DataSource arg$3;

    private DataSourceCacheStoreRevalidationList(int i, ArrayList arrayList, DataSource dataSource) {
        // The int is copied at creation, so later changes to the caller's variable do not reach
        // call. The list is the same object the caller holds.
        this.arg$1 = i;
        this.arg$2 = arrayList;
        this.arg$3 = dataSource;
    }

    private static Callable create(int i, ArrayList arrayList, DataSource dataSource) {
        return new DataSourceCacheStoreRevalidationList(i, arrayList, dataSource);
    }

    public static Callable of(int i, ArrayList arrayList, DataSource dataSource) {
        return new DataSourceCacheStoreRevalidationList(i, arrayList, dataSource);
    }

    @Override
    public Object call() {
        return DataSourceCache.storeRevalidationList(this.arg$1, this.arg$2, this.arg$3);
    }
}
