package de.brilaro.cewe.resources.provider.postalcodeprovider;

import com.j256.ormlite.jdbc.JdbcConnectionSource;

import de.brilaro.core.collections.TypedMap;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

/**
 * Cities by country and postal code, imported from one tab-separated file per country.
 */
public interface PostalCodeProvider {

    void onCreate(TypedMap params, JdbcConnectionSource src) throws SQLException;

    void databaseInit() throws SQLException;

    void databaseDrop() throws SQLException;

    /**
     * Imports every file of dir: the name (without extension) is the country code, each line a
     * postal code and a city separated by a tab.
     */
    void databaseUpdate(File dir) throws Exception;

    List<String> getCities(String country, String postalCode);

    void onDestroy() throws SQLException;
}
