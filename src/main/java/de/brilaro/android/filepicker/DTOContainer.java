package de.brilaro.android.filepicker;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * An entry of a data source by its id, with its DTO once read or the error reading it.
 */
public final class DTOContainer {

    private final Id                 mId;
    private final Result<DTO, DSErr> mDTO;

    private DTOContainer(Id id, Result<DTO, DSErr> dto) {
        mId = id;
        mDTO = dto;
    }

    public static DTOContainer CreateOk(DTO dto) {
        return new DTOContainer(dto.get(DTId.class).get(), Result.ok(dto));
    }

    public static DTOContainer CreateErr(Id id, DSErr err) {
        return new DTOContainer(id, Result.err(err));
    }

    public Id getId() {
        return mId;
    }

    public Result<DTO, DSErr> getDTO() {
        return mDTO;
    }
}
