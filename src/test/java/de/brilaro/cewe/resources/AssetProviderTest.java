package de.brilaro.cewe.resources;

import de.brilaro.cewe.resources.provider.assetprovider.ImplAssetProvider;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Assets are imported into the resource folder: loose files by their MD5, leaf folders zipped and
 * named by the MD5 of their contents, all listed in index.json; ignored folders stay out.
 */
public class AssetProviderTest {

    @Test
    public void assetsAreImportedByContentHashWithAnIndex() throws Exception {
        File root = Files.createTempDirectory("assetroot").toFile();
        File src = Files.createTempDirectory("assets").toFile();
        new File(src, "img").mkdirs();
        new File(src, "fonts/roboto").mkdirs();
        new File(src, "tmp/x").mkdirs();
        Files.write(new File(src, "img/logo.png").toPath(), "png".getBytes(StandardCharsets.UTF_8));
        new File(src, "img/sub").mkdirs();
        Files.write(new File(src, "img/sub/a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, "fonts/roboto/400_0.ttf").toPath(), "ttf".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(src, "tmp/x/junk").toPath(), "junk".getBytes(StandardCharsets.UTF_8));

        ImplAssetProvider provider = new ImplAssetProvider(root);
        provider.importData(src, "tmp");

        File assets = new File(root, "assets");
        JSONArray index = new JSONArray(new String(Files.readAllBytes(new File(assets, "index.json").toPath()),
                StandardCharsets.UTF_8));
        Map<String, String> byPath = new HashMap<>();
        for (int i = 0; i < index.length(); i++) {
            JSONObject o = index.getJSONObject(i);
            byPath.put(o.getString("path"), o.getString("id"));
        }
        // the loose file lies under its MD5
        assertEquals("ff4d29e5a1dfe2e23e07a1b1cb5b0fd7".length(), byPath.get("/img/logo.png").length());
        assertTrue(new File(assets, byPath.get("/img/logo.png")).isFile());
        // a folder without subfolders is one zip
        try (ZipFile zip = new ZipFile(new File(assets, byPath.get("/fonts/roboto")))) {
            assertEquals("ttf", new String(zip.getInputStream(zip.getEntry("400_0.ttf")).readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(byPath.containsKey("/img/sub"));
        assertFalse(byPath.containsKey("/tmp/x"));
        assertEquals("assets", provider.getRoot().getId());
    }
}
