/*
 * Checks an API key by building a client from env and trying to authenticate through the service's
 * discovery endpoint, then maps the outcome to a result. A returned session means valid, and
 * network failures and restricted sessions become DSErr types.
 */
package de.brilaro.ds.cmp;

import de.brilaro.cewe.cmp.CMPErrType;
import de.brilaro.cewe.cmp.Client;
import de.brilaro.cewe.cmp.Service;
import de.brilaro.cewe.cmp.Session;
import de.brilaro.cewe.cmp.exceptions.NetworkException;
import de.brilaro.cewe.cmp.exceptions.PermissionDeniedException;
import de.brilaro.cewe.cmp.exceptions.SessionRestrictedException;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSApiDataValidation;

public class DatasourceCeweMyPhotosApiDataValidation implements DSApiDataValidation {

	@Override
	public Result<Boolean, DSErr> checkApiData(String apiKey, String secret, Map<String, String> env) {
		// The key is written into the caller's env map itself, and a null key leaves any existing
		// AUTH_API_KEY unchanged.
		if (apiKey != null) {
			env.put("AUTH_API_KEY",apiKey);
		}
		Result<Client,DSErr> res = DataSourceCeweMyPhotos.createClient(env);
		if (res.hasErr()){
			return Result.err(res.getErr());
		}
		try {
			Session s = Service.connect(res.get(), "https://service.example/discovery/discover").authenticate("user@mail.example|SECRET_PLACEHOLDER");
			if (s != null){
				return Result.ok(true);
			}
		} catch (NetworkException e) {
			return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable));
		} catch (PermissionDeniedException e) {
			// Forbidden reports the key as invalid and PermissionDenied as valid; any other type,
			// or none, becomes a PermissionDenied error.
			if (e.getCmpErrType() != null ){
				if (e.getCmpErrType() == CMPErrType.Forbidden){
					return Result.ok(false);
				}else if (e.getCmpErrType() == CMPErrType.PermissionDenied){
					return Result.ok(true);
				}
			}
			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied));
		} catch (SessionRestrictedException e) {
			return Result.err(new DSErr(DSErr.DSErrType.AccountExpired));
		}
		// Reached only when authenticate returns null.
		return Result.ok(false);
	}
}
