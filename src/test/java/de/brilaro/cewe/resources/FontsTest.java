package de.brilaro.cewe.resources;

import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wiz.connector.datasource.WIZDataSource;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import std.Result;
import std.datasource.DS;
import std.datasource.abstractions.dao.Path;

import static org.junit.Assert.assertEquals;

/**
 * The fonts of the resource set (fonts/&lt;family&gt;/&lt;weight&gt;_&lt;slant&gt;.ttf in the store) are
 * registered with the graphics' font manager under their family, weight and slant.
 */
public class FontsTest {

    @Test
    public void fontsOfTheStoreAreRegisteredByFamilyWeightAndSlant() throws Exception {
        WIZDataSource store = WIZDataSource.createOrOpen("cw", Files.createTempDirectory("cw").toFile()).get();
        for (String f : new String[]{"Roboto/400_0.ttf", "Roboto/800_1.ttf", "Lobster/400_0.ttf"}) {
            DS.write(store, Path.create(("fonts/" + f).split("/")), out -> {
                out.write(f.getBytes(StandardCharsets.UTF_8));
                return Result.none();
            }).assertOk();
        }
        Set<String> imported = Collections.synchronizedSet(new TreeSet<String>());
        FontManager fonts = (FontManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{FontManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("importTypeface")) {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        ((InputStream) args[0]).transferTo(b);
                        FontStyle style = (FontStyle) args[2];
                        imported.add(args[1] + " " + style.getWeight().getValue() + " " + style.getSlant()
                                + " " + b.toString("UTF-8"));
                    }
                    return null;
                });
        IGraphics graphics = (IGraphics) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IGraphics.class},
                (proxy, method, args) -> method.getName().equals("getFontManager") ? fonts : null);
        CWResources resources = (CWResources) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CWResources.class},
                (proxy, method, args) -> method.getName().equals("getResources") ? store : null);

        CWFonts.setupFonts(resources, graphics);

        assertEquals(new TreeSet<>(java.util.Arrays.asList(
                "Lobster 400 UPRIGHT_SLANT Lobster/400_0.ttf",
                "Roboto 400 UPRIGHT_SLANT Roboto/400_0.ttf",
                "Roboto 800 ITALIC_SLANT Roboto/800_1.ttf")), imported);
    }
}
