package std.datasource;

import std.Result;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Link of the static facade {@link DS}: names and ids of entries.
 */
class DSStatic11Names extends DSStatic10AsDataSource {

    public static Result<Id, DSErr> resolveId(DataSource ds, Path path) {
        return get(ds, path).ifOk(dto -> dto.get(DTId.class));
    }

    /**
     * @return the display name, else the last segment of the path or id, else ""
     */
    public static String getReadableName(DTO dto) {
        Result<String, DSErr> name = dto.get(DTDisplayName.class);
        if (name.isOk() && name.get() != null) {
            return name.get();
        }
        Result<Path, DSErr> path = dto.get(DTPath.class);
        if (path.isOk() && path.get() != null) {
            return path.get().getName();
        }
        Result<Id, DSErr> id = dto.get(DTId.class);
        if (id.isOk() && id.get() != null) {
            return id.get().getLastSegment();
        }
        return "";
    }
}
