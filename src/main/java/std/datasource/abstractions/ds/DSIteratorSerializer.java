package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * Turns a listing into JSON and back, e.g. to cache it.
 */
public interface DSIteratorSerializer {

    /**
     * Sees each entry with its JSON form while a listing is written; an error stops the writing.
     */
    @FunctionalInterface
    interface DTOLoopInterceptor {
        Result onIntercept(DTO dto, JSONObject json);
    }

    Result<JSONObject, DSErr> marshal(Iterator<DTO> data, DTOLoopInterceptor interceptor);

    Result<Iterator<DTO>, DSErr> unmarshal(JSONObject json);
}
