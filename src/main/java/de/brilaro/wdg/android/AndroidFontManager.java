package de.brilaro.wdg.android;

import android.graphics.Typeface;

import com.brilaro.wdg.FontManager;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fonts over android.graphics.Typeface. Imported font files are copied into the graphics'
 * temporary folder (or the system temp dir) and loaded from there.
 */
public class AndroidFontManager implements FontManager {
   private final AndroidGraphics mGraphics;
   private final Map<String, List<AndroidTypeface>> mFamilies = new HashMap<>();

   AndroidFontManager(AndroidGraphics graphics) {
      mGraphics = graphics;
   }

   @Override
   public ITypeface importTypeface(InputStream in, String family, FontStyle style) throws IOException {
      File dir = mGraphics.getTemporaryFolder() != null ? mGraphics.getTemporaryFolder()
            : new File(System.getProperty("java.io.tmpdir"));
      if (!dir.isDirectory() && !dir.mkdirs()) {
         throw new IOException("cannot create " + dir);
      }
      File f = File.createTempFile("font", ".ttf", dir);
      try (OutputStream out = new FileOutputStream(f)) {
         byte[] buf = new byte[16 * 1024];
         int n;
         while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
         }
      } catch (IOException e) {
         f.delete();
         throw e;
      }
      Typeface tf;
      try {
         tf = Typeface.createFromFile(f);
      } catch (RuntimeException e) {
         f.delete();
         throw new IOException("not a font: " + family, e);
      }
      AndroidTypeface t = new AndroidTypeface(tf, family, style);
      synchronized (mFamilies) {
         mFamilies.computeIfAbsent(family.toLowerCase(), k -> new ArrayList<>()).add(t);
      }
      return t;
   }

   @Override
   public FontFamily getFontFamily(String family) {
      return (weight, slant) -> {
         FontStyle wanted = new FontStyle(weight, FontStyle.Width.NORMAL_WIDTH, slant);
         synchronized (mFamilies) {
            List<AndroidTypeface> list = mFamilies.get(family.toLowerCase());
            if (list != null && !list.isEmpty()) {
               AndroidTypeface best = list.get(0);
               int bestDist = Integer.MAX_VALUE;
               for (AndroidTypeface t : list) {
                  int d = Math.abs(t.getFontStyle().getWeight().getValue() - weight.getValue())
                        + (t.getFontStyle().getSlant() == slant ? 0 : 1000);
                  if (d < bestDist) {
                     bestDist = d;
                     best = t;
                  }
               }
               return best;
            }
         }
         int style = (weight.getValue() >= 600 ? Typeface.BOLD : 0) | (wanted.isItalic() ? Typeface.ITALIC : 0);
         return new AndroidTypeface(Typeface.create(family, style), family, wanted);
      };
   }
}
