package com.brilaro.bvn.datasource;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import java.io.File;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * The versioned data of a project folder: a store repository in the folder itself, used through
 * the branch "master" of a WIZDataSource.
 */
public final class BVNDataSource {
    private BVNDataSource() {
    }

    public static Result<DataSource, DSErr> createOrOpen(String id, File folder) {
        Result<WIZDataSource, DSErr> res = WIZDataSource.createOrOpen(id, Options.OptionsBuilder.createDefaultV1().create(), folder, "master");
        if (res.hasErr()) {
            return Result.castErr(res);
        }
        return Result.ok(res.get());
    }
}
