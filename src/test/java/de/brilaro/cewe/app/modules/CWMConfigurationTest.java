package de.brilaro.cewe.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.core.collections.TypedMap;

public class CWMConfigurationTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private static class Settings extends AbsCWConfigAbstraction {
        Settings(TypedMap map) {
            super(map);
        }

        @Override
        public String getAbstractionName() {
            return "settings";
        }

        @Override
        protected Field[] getDeclaredFields() {
            return new Field[]{new Field("GROUP", "5", int.class, null), new Field("NAME", null, String.class, null)};
        }
    }

    @Test
    public void configurationPersistsAcrossReload() throws Exception {
        File file = new File(mTmp.getRoot(), "sub/app.cfg");
        CWMConfiguration cfg = new CWMConfiguration(file);
        TypedMap map = cfg.getConfiguration();
        map.getEntry("SETUP_COMPLETE").setBoolean(true);
        map.getEntry("KEYACCOUNT").setInteger(1234);
        map.getEntry("INSTALLED").setDate(new Date(5000));
        map.put("LANG", "de");
        cfg.commit();

        CWMConfiguration reloaded = new CWMConfiguration(file);
        TypedMap again = reloaded.getConfiguration();
        assertTrue(again.getEntry("SETUP_COMPLETE").getBoolean());
        assertEquals(Integer.valueOf(1234), again.getEntry("KEYACCOUNT").getInteger());
        assertEquals("5000", again.getEntry("INSTALLED").getValue());
        assertEquals("de", again.get("LANG"));
        assertEquals(file.getParentFile().getAbsoluteFile(), reloaded.getConfigurationAbstraction().getPrivateDirectory());
    }

    @Test
    public void declaredDefaultsApplyUntilAValueIsSet() {
        TypedMap map = TypedMap.loadOrCreate(new File(mTmp.getRoot(), "missing.cfg"));
        Settings s = new Settings(map);
        assertEquals(Integer.valueOf(5), s.getEntry("GROUP").getInteger());
        assertNull(s.getEntry("GROUP").getValue());
        assertNull(s.getEntry("NAME").getInteger());
        assertTrue(s.getEntry("UNSET").getBoolean(true));
        assertFalse(s.getEntry("UNSET").getBoolean());
        s.getEntry("GROUP").setInteger(7);
        assertEquals(Integer.valueOf(7), s.getEntry("GROUP").getInteger(0));
        assertEquals(java.util.Arrays.asList("GROUP", "NAME"), s.getKeys());

        TypedMap copy = TypedMap.copy(map);
        copy.remove("GROUP");
        assertEquals("5", copy.getEntry("GROUP").getDerivedValue());
        assertEquals("7", map.get("GROUP"));
    }
}
