/*
 * Checks that a data source resource can be reached and read, and sorts failures by type.
 * checkAccess first refreshes the resource's entry in the pool's cache, or in the global VFS cache
 * when the pool has none. It then opens the resource from its own data source and reads until one
 * byte arrives, so an empty stream counts as ResourceNotFound. The two predicates look through a
 * throwable's trace for the DSErr types that mean not found or access denied.
 */
package de.brilaro.cewe.project.check;

import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.io.InputStream;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

public class UtilAccess {

	static Result<None, DSErr> read(InputStream in) throws IOException {
		int r;
		// a single byte is enough to prove that the resource is readable
		byte[] buf = new byte[1];
		while ((r = in.read(buf)) >= 0) {
			// A zero-byte read is not end of stream, so the loop reads again instead of failing.
			if (r == 0) {
				continue;
			}
			return Result.none();
		}

		return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
	}


	public static Result<None, DSErr> checkAccess(DataSourcePool pool, Id id) throws InterruptedException {
		DataSource cache = pool.getCache().isPresent() ? pool.getCache().get() : VFS.getCache();
		DataSource src = pool.getDataSource(id.getDataSourceId()).get();
		Result<None, DSErr> res = DataSourceCache
				.updateId(cache, pool, id)
				.ifOk(dto -> {
					return DS.read(src, id, o -> {
						return read(o);
					});
				});

		// This runs before logging, so an interrupted check throws rather than being logged as a
		// failure.
		Interrupt.check();
		if (res.hasErr()) {
			Interrupt.rethrow(res.getErr().asException());
			Log.e(UtilCheck.class, "Check failed for " + id.toString(),res.getErr().asException());
		} else {
			Log.d(UtilCheck.class,"Check succeeded for " + id.toString());
		}

		return res;
	}


	public static boolean isFileNotFoundError(Throwable t) {
		return Lang.matchTrace(t,
				Lang.unmatched(obj -> {
					return false;
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound, o -> {
					return true;
				})
		);
	}


	/**
	 * PermissionDenied and AuthenticationDenied both count as access denied; anything else reaches
	 * the unmatched branch and returns false.
	 */
	public static boolean isAccessDeniedError(Throwable t) {
		return Lang.matchTrace(t,
				Lang.unmatched(obj -> {
					return false;
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied, o -> {
					return true;
				}),
				Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, o -> {
					return true;
				})
		);
	}

}
