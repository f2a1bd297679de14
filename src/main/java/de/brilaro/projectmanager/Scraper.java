package de.brilaro.projectmanager;

import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTOFactory;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Field;

/**
 * Reads one index field from a project's data. The version and the serializer's field name make
 * up its identity in an index definition (see {@link Scrapers#uniqueId(Scraper)}).
 */
public interface Scraper<T extends Field> {
    String getVersion();

    DTOFactory.DTOJSONSerializer<T> getSerializer();

    /**
     * The field, or none when the project does not hold it.
     */
    Result<Optional<T>, DSErr> scrape(DataSourceTransaction transaction);
}
