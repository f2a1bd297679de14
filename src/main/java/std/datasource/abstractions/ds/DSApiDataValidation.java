package std.datasource.abstractions.ds;

import java.util.Map;

import std.Result;
import std.datasource.DSErr;

/**
 * Checks the credentials of a remote API.
 */
public interface DSApiDataValidation {
    Result<Boolean, DSErr> checkApiData(String apiKey, String secret, Map<String, String> env);
}
