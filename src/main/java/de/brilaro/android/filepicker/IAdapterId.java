package de.brilaro.android.filepicker;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * An adapter whose items are entries with ids.
 */
interface IAdapterId {

    Result<Id, DSErr> getId(int position);
}
