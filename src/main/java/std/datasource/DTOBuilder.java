package std.datasource;

import java.util.HashMap;
import java.util.Map;

import std.Result;
import std.datasource.abstractions.dao.Field;

/**
 * Builds a {@link DTO}: {@code DTOBuilder.define(dsId).put(DTId.class, new DTId(id)).create()}.
 */
public final class DTOBuilder {
    private final String mDataSourceId;
    private final Map<Class<? extends Field>, Result<? extends Field, DSErr>> mFields;

    private DTOBuilder(String dataSourceId, Map<Class<? extends Field>, Result<? extends Field, DSErr>> fields) {
        mDataSourceId = dataSourceId;
        mFields = fields;
    }

    public static DTOBuilder define(String dataSourceId) {
        return new DTOBuilder(dataSourceId, new HashMap<>());
    }

    /**
     * @return a builder starting with the fields of the DTO
     */
    public static DTOBuilder define(DTO dto) {
        return new DTOBuilder(dto.getDataSourceId(), new HashMap<>(dto.getInternalFields()));
    }

    /**
     * Sets a field; null removes it.
     */
    public <F extends Field> DTOBuilder put(Class<F> type, F field) {
        if (field == null) {
            mFields.remove(type);
        } else {
            mFields.put(type, Result.ok(field));
        }
        return this;
    }

    /**
     * Records that the field could not be had.
     */
    public <F extends Field> DTOBuilder put(Class<F> type, DSErr err) {
        mFields.put(type, Result.err(err));
        return this;
    }

    public DTO create() {
        return new DTO(mDataSourceId, new HashMap<>(mFields));
    }
}
