/*
 * Stores city names in a database table through ORMLite, keyed by a country code and a postal code
 * joined with a pipe character, and answers lookups by that pair. onCreate must run first, because
 * it keeps the connection source and builds the DAO that the other methods use. databaseInit
 * creates the table, databaseUpdate fills it from a directory of tab-separated files, and
 * getCities reads it back.
 */
package de.brilaro.cewe.resources.provider.postalcodeprovider;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.brilaro.core.collections.TypedMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

public class ImplPostalCodeProvider implements PostalCodeProvider {

    private Dao<PostalCode, String> postalCodeDao;

    private JdbcConnectionSource src;

    @Override
    public void onCreate(TypedMap params, JdbcConnectionSource src) throws SQLException {
        this.src = src;
        // Every later call goes through this DAO, so calling any other method before onCreate
        // fails.
        postalCodeDao = DaoManager.createDao(this.src, PostalCode.class);
    }

    @Override
    public void databaseInit() throws SQLException {
        TableUtils.createTableIfNotExists(this.src, PostalCode.class);
    }

    @Override
    public void databaseDrop() throws SQLException {
        TableUtils.dropTable(this.src, PostalCode.class, true);
    }

    @Override
    public void databaseUpdate(File dir) throws Exception {
        for (final File file : dir.listFiles()) {
            // Files whose names start with a dot are skipped.
            if (!file.getName().startsWith(".")) {
                // The country code is the file name with its last extension removed, so "DE.txt"
                // gives "DE"; a name with no dot is used unchanged.
                final String countryCode = file.getName().replaceFirst("[.][^.]+$", "");
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    reader.lines().map(line -> {
                        // Column 0 is the postal code and column 1 the city; columns after the
                        // second are ignored.
                        return line.split("\\t");
                    }).forEach(line -> {
                        PostalCode pc;
                        try {
                            pc = new PostalCode();
                            pc.setCountryPostalCode(countryCode + "|" + line[0]);
                            pc.setCity(line[1]);

                            postalCodeDao.create(pc);
                        } catch (SQLException e) {
                            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
                            // The lambda passed to forEach cannot throw a checked exception, so it
                            // wraps the SQLException. The exception ends databaseUpdate and skips
                            // the files not yet read, and try-with-resources still closes the
                            // reader.
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
        }
    }

    @Override
    public List<String> getCities(String country, String postalCode) {
        try {
            // Builds the same pipe-joined key as databaseUpdate, so country "DE" with code "12345"
            // queries "DE|12345".
            List<PostalCode> queryForEq = postalCodeDao.queryForEq("countrypostalcode", country + "|" + postalCode);
            if (queryForEq != null){
                List<String> strings = new ArrayList<>();
                queryForEq.forEach(code-> strings.add(code.getCity()));
                return strings;
            }
        } catch (SQLException e) {
            LoggerFactory.getLogger(getClass()).error("failed executing SQL", e);
        }
        // A SQL failure is logged and yields an empty list, the same result as no match.
        return Collections.emptyList();
    }

    @Override
    public void onDestroy() throws SQLException {
    }
}
