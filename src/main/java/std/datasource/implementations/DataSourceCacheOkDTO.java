package std.datasource.implementations;


import std.Function;
import std.datasource.DTO;

/**
 * Stateless mapping of a DTO through DataSourceCache.okDTO. It keeps one shared
 * instance.
 */
final class DataSourceCacheOkDTO implements Function {
    private static final DataSourceCacheOkDTO instance = new DataSourceCacheOkDTO();

    private DataSourceCacheOkDTO() {
    }

    public static Function of() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        return DataSourceCache.okDTO((DTO) obj);
    }
}
