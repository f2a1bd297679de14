package de.brilaro.cewe.applib.core;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import com.caverock.androidsvg.SVGExternalFileResolver;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

/**
 * Resolves the fonts and images an SVG names from the app's assets ("fonts/&lt;family&gt;.ttf", images by path).
 */
public class CWSVGAssetResolver extends SVGExternalFileResolver {

    private final AssetManager mAssets;

    public CWSVGAssetResolver(AssetManager assets) {
        mAssets = assets;
    }

    @Override
    public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
        for (String ext : new String[]{".ttf", ".otf"}) {
            try {
                return Typeface.createFromAsset(mAssets, "fonts/" + fontFamily + ext);
            } catch (RuntimeException e) {
                // not there, try the next
            }
        }
        return null;
    }

    @Override
    public Bitmap resolveImage(String filename) {
        try (InputStream in = mAssets.open(filename)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LoggerFactory.getLogger(CWSVGAssetResolver.class).debug("no asset {}", filename);
            return null;
        }
    }

    @Override
    public boolean isFormatSupported(String mimeType) {
        return mimeType.startsWith("image/");
    }
}
