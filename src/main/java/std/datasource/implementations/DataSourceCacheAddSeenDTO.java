package std.datasource.implementations;

import de.brilaro.core.json.JSONObject;

import java.util.List;

import std.Result;
import std.datasource.DTO;
import std.datasource.abstractions.ds.DSIteratorSerializer;

/**
 * Per-DTO hook for DSIteratorSerializer. Each DTO and its JSONObject go to
 * DataSourceCache.addSeenDTO, together with the captured list, and its Result is returned.
 */
final class DataSourceCacheAddSeenDTO implements DSIteratorSerializer.DTOLoopInterceptor {
    private final List seen;

    private DataSourceCacheAddSeenDTO(List list) {
        this.seen = list;
    }

    private static DSIteratorSerializer.DTOLoopInterceptor create(List list) {
        return new DataSourceCacheAddSeenDTO(list);
    }

    public static DSIteratorSerializer.DTOLoopInterceptor of(List list) {
        return new DataSourceCacheAddSeenDTO(list);
    }

    @Override
    public Result onIntercept(DTO dto, JSONObject jSONObject) {
        return DataSourceCache.addSeenDTO(this.seen, dto, jSONObject);
    }
}
