package de.brilaro.cewe.resources;

import com.j256.ormlite.jdbc.JdbcConnectionSource;

import de.brilaro.cewe.resources.provider.postalcodeprovider.ImplPostalCodeProvider;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * Postal codes are imported from one tab file per country into the database and looked up by
 * country and code.
 */
public class PostalCodeProviderTest {

    @Test
    public void importsTabFilesAndFindsTheCitiesOfACode() throws Exception {
        File dir = Files.createTempDirectory("postalcodes").toFile();
        Files.write(new File(dir, "DE.txt").toPath(),
                "26121\tOldenburg\n26122\tOldenburg\n49393\tLohne\n49393\tBrockdorf\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "AT.txt").toPath(), "1010\tWien\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, ".hidden").toPath(), "garbage".getBytes(StandardCharsets.UTF_8));
        ImplPostalCodeProvider provider = new ImplPostalCodeProvider();
        JdbcConnectionSource src = new JdbcConnectionSource("jdbc:h2:mem:postalcodes;DB_CLOSE_DELAY=-1");
        try {
            provider.onCreate(null, src);
            provider.databaseInit();
            provider.databaseUpdate(dir);

            assertEquals(Arrays.asList("Brockdorf", "Lohne"), sorted(provider.getCities("DE", "49393")));
            assertEquals(Collections.singletonList("Wien"), provider.getCities("AT", "1010"));
            assertEquals(Collections.emptyList(), provider.getCities("AT", "26121"));
        } finally {
            provider.databaseDrop();
            src.close();
        }
    }

    private static java.util.List<String> sorted(java.util.List<String> l) {
        java.util.List<String> r = new java.util.ArrayList<>(l);
        Collections.sort(r);
        return r;
    }
}
