package de.brilaro.cewe.project.check.issues.base;

import std.datasource.abstractions.dao.Id;

/**
 * A content that could not be read: the id of the content and the error raised.
 */
public interface AccessIssue extends Issue {
    Id getDataSourceId();

    Throwable getAccessError();
}
