package de.brilaro.cewe.postcard.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brilaro.cewe.adventcalendar.migration.Migrate_ChangeSmallAdventCalendarIds;
import de.brilaro.cewe.printcreative.migration.PP_RemoveContradictoryBackgrounds;
import de.brilaro.projectmanager.ProjectProcessor;

import java.nio.file.Files;

import org.junit.Test;

import std.None;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;

/**
 * The migrations of the postcard, advent calendar and creative print documents, each on a stored
 * project.ppm of the old form.
 */
public class PageProductMigrationsTest {

    private static String migrate(ProjectProcessor<None> migration, String ppm) throws Exception {
        DataSource ds = VFS.subDataSource("prj", Files.createTempDirectory("prj").toFile()).get();
        assertTrue(DS.writeText(ds, Path.create("project.ppm"), "UTF-8", ppm).isOk());
        assertTrue(ds.execute(DataSource.IsolationLevel.Best, migration::apply).isOk());
        return DS.readText(ds, Path.create("project.ppm"), "UTF-8").get();
    }

    @Test
    public void postcardStampDecorIsNoLongerSwappableAndKeepOutZonesBecomeSolid() throws Exception {
        String out = migrate(new Migrate_FixStampDecorSwapping(null), "<document><group id=\"AddressSide\"><subgroup id=\"NOUSER_3\">"
                + "<area id=\"stamp_background\" type=\"Image\" flags=\"FIXED_Z,FIXED_CONTENT_SWAPPABLE\"/>"
                + "<area id=\"stamp_userarea\" type=\"Image\" flags=\"FIXED_CONTENT_SWAPPABLE\"/></subgroup></group></document>");
        assertTrue(out.contains("flags=\"FIXED_Z\""));
        assertTrue(out.contains("id=\"stamp_userarea\"") && out.contains("flags=\"FIXED_CONTENT_SWAPPABLE\""));

        out = migrate(new Migrate_SetKeepOutZonesSolid(), "<document><group id=\"AddressSide\"><subgroup id=\"NOUSER_3\">"
                + "<area id=\"RESERVED\" type=\"Image\" keepOutZone=\"true\"/><area id=\"photo\" type=\"Image\"/></subgroup></group></document>");
        assertFalse(out.contains("keepOutZone=\"true\""));
        assertTrue(out.contains("value=\"keepOutZone\"") && out.contains("value=\"solid\""));
        assertEquals(2, out.split("ns=\"AREA_SETTINGS\"").length - 1);
    }

    @Test
    public void addressSideGetsOneSpawnPlaneAndOneSeparator() throws Exception {
        String planes = "<plane type=\"LeftPageSafe\"><inset left=\"50\" top=\"50\" right=\"690\" bottom=\"1000\"/></plane>";
        String out = migrate(new Migrate_AddSpawnPlane(), "<document><group id=\"ImageSide\">" + planes + "</group>"
                + "<group id=\"AddressSide\">" + planes + "</group></document>");
        assertEquals(1, out.split("type=\"Spawn\"").length - 1);
        assertTrue(out.indexOf("type=\"Spawn\"") > out.indexOf("id=\"AddressSide\""));
        // a second run adds none
        assertEquals(out, migrate(new Migrate_AddSpawnPlane(), out));

        out = migrate(new Migrate_3_4(null), "<document><group id=\"AddressSide\"><subgroup id=\"NOUSER_6\">"
                + "<area id=\"a\" type=\"SVG\"><svg src=\"prj:/images/separator_logo.svg\"/></area>"
                + "<area id=\"SEPARATOR_LOGO\" type=\"SVG\"><svg src=\"prj:/images/separator_logo.svg\"/></area>"
                + "<area id=\"b\" type=\"SVG\"><svg src=\"cw:/raw/clipart.svg\"/></area></subgroup></group></document>");
        assertFalse(out.contains("id=\"a\""));
        assertTrue(out.contains("id=\"SEPARATOR_LOGO\"") && out.contains("id=\"b\""));
    }

    @Test
    public void oldSmallAdventCalendarsAndDoubleBackgroundsAreReplaced() throws Exception {
        assertTrue(migrate(new Migrate_ChangeSmallAdventCalendarIds(), "<document articleId=\"7564\"/>").contains("articleId=\"7723\""));
        assertTrue(migrate(new Migrate_ChangeSmallAdventCalendarIds(), "<document articleId=\"9417\"/>").contains("articleId=\"9417\""));

        String out = migrate(new PP_RemoveContradictoryBackgrounds(), "<document><group id=\"Page0\"><subgroup id=\"NOUSER_0\">"
                + "<area id=\"old\" type=\"ProductionBackground\"/><area id=\"new\" type=\"ProductionBackground\"/></subgroup>"
                + "<subgroup id=\"USER_3\"><area id=\"photo\" type=\"Image\"/></subgroup></group>"
                + "<group id=\"Page1\"><subgroup id=\"NOUSER_0\"><area id=\"only\" type=\"ProductionBackground\"/></subgroup></group></document>");
        assertFalse(out.contains("id=\"old\""));
        assertTrue(out.contains("id=\"new\"") && out.contains("id=\"photo\"") && out.contains("id=\"only\""));
    }
}
