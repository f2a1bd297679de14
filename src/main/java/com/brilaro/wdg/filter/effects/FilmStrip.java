/*
 * Draws film-strip borders on a bitmap. Two opposite edges are first cleared to transparent, then
 * overpainted with solid black rails and a row of black blocks, so the gaps between blocks stay
 * transparent like perforations. run picks the edges from the orientation setting and draws either
 * straight onto the bitmap or, when a sub-bitmap region is set, through SubBitmap.merge, which
 * first clears that region in a buffer. The merge result is kept in mToRecycle across runs and
 * released by destroy.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IDestroyable;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.SubBitmap;
import com.brilaro.wdg.SubBitmapIntrinsics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.FilterCreatesAlpha;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilter;
import com.brilaro.wdg.filter.ScaledBitmapSettings;
import com.brilaro.wdg.filter.SubBitmapIntrinsicSettings;
import com.brilaro.wdg.filter.Template;

import de.brilaro.property.DefineEnum;
import de.brilaro.property.DefineFloat;
import de.brilaro.property.DefineString;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

import java.util.List;
import java.util.Set;

public class FilmStrip implements ImageFilter<FilmStrip.SettingsFilmStrip>, FilterCreatesAlpha, IDestroyable
{
  /**
   * Returned by getId and used as the default filterId of the settings.
   */
  public static final String ID = "filmstrip";

  private boolean mDestroyed;
  /**
   * Bitmap returned by the previous SubBitmap.merge call; it is passed back into the next merge
   * and destroyed in destroy.
   */
  private IBitmap mToRecycle;

  public FilmStrip()
  {
  }

  @Override
  public List<Template<SettingsFilmStrip>> getTemplates()
  {
    return Template.create(SettingsFilmStrip.class);
  }

  @Override
  public void run(FilterContext<SettingsFilmStrip> filterCtx, IBitmap bitmap)
  {
    // Only an explicit FALSE skips the filter; a null enabled value still lets it run.
    if (Boolean.FALSE.equals(filterCtx.getSettings().enabled().get()))
    {
      return;
    }

    SubBitmapIntrinsics subBitmap = filterCtx.getSettings().subBitmap().get();
    // With a sub-bitmap region the effect is drawn on the merged buffer; without one it is drawn
    // straight onto the input bitmap.
    if (!subBitmap.isEmpty())
    {
      mToRecycle = SubBitmap.merge(filterCtx.getOrigin().getDimension(), subBitmap, bitmap, mToRecycle, buffer -> {
        // make the sub bitmap region of the buffer transparent
        ICanvas canvas = buffer.getGraphics().createCanvas(buffer);
        IMatrix m = subBitmap.getMatrix(canvas.getGraphics());
        // Ratio of buffer width to origin width, e.g. a buffer 500 wide from an origin 1000 wide
        // gives 0.5.
        float imageScale = ((float) buffer.getWidth()) * 1f / filterCtx.getOrigin().getDimension().getWidth();

        // Inverts the region matrix in place and then post-scales it by imageScale, so the clip
        // rectangle below can be given in the region's own width and height.
        m.invert(m);
        m.postScale(imageScale, imageScale);

        canvas.concat(m);
        canvas.clipRect(0, 0, subBitmap.getWidth() - 1f, subBitmap.getHeight() - 1f);
        // SRC with colour 0 overwrites the clipped pixels with full transparency instead of
        // blending over them.
        canvas.drawColor(0, IXfermode.Mode.SRC);
        canvas.destroy();
      }, merged -> {
        switch (filterCtx.getSettings().orientation().get())
        {
          case LeftRight:
            applyFilm(merged, filterCtx.getSettings().stripWidth().get(), filterCtx.getSettings().bitmapScale().get(),
                filterCtx.getSettings());
            break;
          case TopBottom:
            applyPhoto(merged, filterCtx.getSettings().stripWidth().get(), filterCtx.getSettings().bitmapScale().get(),
                filterCtx.getSettings());
            break;
          default:
            // Reached only for an orientation other than the two cases above.
            throw new InternalError("unimplemented type: " + filterCtx.getSettings().orientation().get());
        }
      });
    }
    else
    {
      switch (filterCtx.getSettings().orientation().get())
      {
        case LeftRight:
          applyFilm(bitmap, filterCtx.getSettings().stripWidth().get(), filterCtx.getSettings().bitmapScale().get(),
              filterCtx.getSettings());
          break;
        case TopBottom:
          applyPhoto(bitmap, filterCtx.getSettings().stripWidth().get(), filterCtx.getSettings().bitmapScale().get(),
              filterCtx.getSettings());
          break;
        default:
          throw new InternalError("unimplemented type: " + filterCtx.getSettings().orientation().get());
      }

    }
  }

  /**
   * TopBottom layout: clears bands of px*imageScale at the top and bottom edges, then fills each
   * band with a horizontal bar of rails and blocks.
   */
  private void applyPhoto(IBitmap mutableBitmap, float _stripWidth, float bitmapScale, SettingsFilmStrip settings)
  {
    // The cast truncates, so the default 32.5 becomes 32.
    final int px = (int) _stripWidth;
    IGraphics g = mutableBitmap.getGraphics();
    ICanvas canvas = g.createCanvas(mutableBitmap);
    float imageScale = mutableBitmap.getWidth() * 1f / settings.subBitmap().get().getWidth();
    // A sub-bitmap width of 0 makes the division infinite; the scale then falls back to 1.
    imageScale = Float.isInfinite(imageScale) ? 1f : imageScale;

    IPaint paint = mutableBitmap.getGraphics().createPaint();
    // CLEAR wipes the bands to transparency whatever the paint colour, which leaves transparent
    // holes between the blocks drawn later.
    paint.setXfermode(mutableBitmap.getGraphics().createXfermode(IXfermode.Mode.CLEAR));
    paint.setColor(0xFFFFFFFF);
    canvas.drawRect(0, 0, mutableBitmap.getWidth(), px * imageScale, paint);
    canvas.drawRect(0, mutableBitmap.getHeight() - px * imageScale, mutableBitmap.getWidth(), mutableBitmap.getHeight(), paint);

    paint.destroy();
    paint = g.createPaint();
    paint.setColor(0xFF000000);
    paint.setStyle(IPaint.Style.FILL);

    float thickness = px * imageScale;

    drawHorizontalBar(canvas, paint, 0, 0, mutableBitmap.getWidth(), thickness);
    drawHorizontalBar(canvas, paint, 0, mutableBitmap.getHeight() - thickness, mutableBitmap.getWidth(), thickness);
    paint.destroy();
    canvas.destroy();
  }

  /**
   * Draws a bar of height h as a solid top quarter, a solid bottom quarter and, in the middle
   * half, blocks one slot wide with equal gaps between them. Example with w=400 and h=40: q=10,
   * count = 400/20 - 1 = 19, slot = 400/19 ≈ 21.05, and the first block runs from 10.53 to 31.58.
   * There are 19/2+1 = 10 blocks, each 42.1 apart.
   */
  private void drawHorizontalBar(ICanvas canvas, IPaint paint, float x, float y, float w, float h)
  {
    float q = h / 4f;
    canvas.drawRect(x, y, x + w, y + q, paint);

    int count = (int) (w / (h / 2f)) - 1;
    float width = w / count;
    float off = width / 2f;

    for (int i = 0; i < (count / 2) + 1; i++)
    {
      canvas.drawRect(off, y + q, off + width, y + 3 * q, paint);
      off += width * 2;
    }

    canvas.drawRect(x, y + q * 3, x + w, y + h, paint);
  }

  /**
   * LeftRight layout, mirroring applyPhoto: clears bands at the left and right edges and fills
   * each with a vertical bar.
   */
  private void applyFilm(IBitmap mutableBitmap, float _stripWidth, float bitmapScale, SettingsFilmStrip settings)
  {
    final int px = (int) _stripWidth;
    IGraphics g = mutableBitmap.getGraphics();
    ICanvas canvas = g.createCanvas(mutableBitmap);
    float imageScale = mutableBitmap.getWidth() * 1f / settings.subBitmap().get().getWidth();
    imageScale = Float.isInfinite(imageScale) ? 1f : imageScale;

    IPaint paint = mutableBitmap.getGraphics().createPaint();
    paint.setXfermode(mutableBitmap.getGraphics().createXfermode(IXfermode.Mode.CLEAR));
    paint.setColor(0xFFFFFFFF);
    canvas.drawRect(0, 0, px * imageScale, mutableBitmap.getHeight(), paint);
    canvas.drawRect(mutableBitmap.getWidth() - px * imageScale, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight(), paint);

    paint.destroy();
    paint = g.createPaint();
    paint.setColor(0xFF000000);
    paint.setStyle(IPaint.Style.FILL);

    float thickness = px * imageScale;

    drawVerticalBar(canvas, paint, 0, 0, thickness, mutableBitmap.getHeight());
    drawVerticalBar(canvas, paint, mutableBitmap.getWidth() - thickness, 0, thickness, mutableBitmap.getHeight());
    paint.destroy();

    canvas.destroy();
  }

  /**
   * The same pattern as drawHorizontalBar with the axes swapped: quarter-width rails on the left
   * and right, and blocks of height h/count stepping down the middle half.
   */
  private void drawVerticalBar(ICanvas canvas, IPaint paint, float x, float y, float w, float h)
  {
    float q = w / 4f;
    canvas.drawRect(x, y, x + q, y + h, paint);

    int count = (int) (h / (w / 2f)) - 1;
    float height = h / count;
    float off = height / 2f;

    for (int i = 0; i < (count / 2) + 1; i++)
    {
      canvas.drawRect(x + q, off, x + 3 * q, off + height, paint);
      off += height * 2;
    }

    canvas.drawRect(x + q * 3, y, x + w, y + h, paint);
  }

  @Override
  public void destroy()
  {
    mDestroyed = true;
    // Marks the filter destroyed and frees the merge bitmap kept between runs.
    UtilBitmap.destroy(mToRecycle);
  }

  @Override
  public boolean isDestroyed()
  {
    return mDestroyed;
  }

  @Override
  public Set<PixelFormat> getSupportedFormats()
  {
    return PixelFormat.DEFAULT_BI_ENDIAN;
  }

  @Override
  public int getVersion()
  {
    // Version of this filter's implementation, reported as 1.
    return 1;
  }

  @Override
  public String getId()
  {
    return ID;
  }

  public enum StripOrientation
  {
    LeftRight,
    TopBottom
  }

  public interface SettingsFilmStrip extends FilterSettings, SubBitmapIntrinsicSettings, ScaledBitmapSettings
  {

    @Override
    @DefineString(FilmStrip.ID)
    PropertyRead<String> filterId();

    /**
     * Band thickness before scaling: default 32.5, range 1 to 100. It is multiplied by imageScale
     * when drawn.
     */
    @DefineFloat(value = 32.5f, min = 1, max = 100)
    PropertyWrite<Float> stripWidth();

    /**
     * The default TopBottom puts the strips along the top and bottom edges through applyPhoto.
     */
    @DefineEnum("TopBottom")
    PropertyWrite<StripOrientation> orientation();
  }
}
