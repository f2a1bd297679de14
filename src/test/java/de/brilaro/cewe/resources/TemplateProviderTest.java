package de.brilaro.cewe.resources;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.cewe.resources.internal.ImplTemplateProvider;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import std.Result;
import std.datasource.DS;
import std.datasource.abstractions.dao.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Ready-made projects: the template collections of a product and article are read from
 * templates/templates.xml in the store, seasonal ones in season and free ones first.
 */
public class TemplateProviderTest {

    @Test
    public void templatesOfAProductAreListedFromTheDescriptor() throws Exception {
        WIZDataSource store = WIZDataSource.createOrOpen("cw", Files.createTempDirectory("cw").toFile()).get();
        DS.write(store, Path.create("templates", "templates.xml"), out -> {
            out.write(("<templates>"
                    + "<collection><filter><project>photobook</project><article>4711</article></filter>"
                    + "<list><season date_start='01-01' date_end='12-31'><template id='Year_1'/></season>"
                    + "<template id='Classic_1'/><template id='Frei_1'/></list></collection>"
                    + "<collection><filter><project>calendar</project><article>9000</article></filter>"
                    + "<list><template id='Frei_Cal'/></list></collection>"
                    + "</templates>").getBytes(StandardCharsets.UTF_8));
            return Result.none();
        }).assertOk();
        ImplTemplateProvider templates = new ImplTemplateProvider(store);

        assertEquals(Arrays.asList("Year_1", "Frei_1", "Classic_1"), templates.getTemplates("photobook", 4711));
        assertEquals(Arrays.asList("Frei_Cal"), templates.getTemplates("calendar", 9000));
        try {
            templates.getTemplates("poster", 4711);
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
