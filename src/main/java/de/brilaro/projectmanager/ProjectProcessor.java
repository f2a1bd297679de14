package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONObject;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * A step run on a project's data inside one transaction (see {@link Project#run(ProjectProcessor)}).
 */
public interface ProjectProcessor<T> {
    Result<T, DSErr> apply(DataSourceTransaction transaction);

    /**
     * A description of the step for logs.
     */
    default JSONObject describe() {
        JSONObject desc = new JSONObject();
        desc.put("type", getClass().getName());
        return desc;
    }
}
