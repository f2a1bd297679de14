/*
 * Turns a project document into an order text document: pages of placed objects, each pointing at
 * a produced file (JPEG images and alpha masks, PDFs, SVGs, split video parts, referenced
 * content), plus the add-on supplements, production background and a project metafile. convert
 * hands each group to convertGenericPage. That method sends every area through produceNormalArea
 * for the area's own content and produceArtificalXTCIAreas for borders, decoration masks and
 * overlays, then merges alpha masks that refer to the same object. All producers share the
 * ProducerContext. Its production cache, keyed by a hash of the area's intrinsic data and usually
 * the production density, lets an identical area reuse an earlier file. Its newFile and reuseFile
 * calls hand out output files, and notifyProgress reports stages. Placement goes through relocate
 * or relocateRect, which store sizes and centre points in tenths of a millimetre after a
 * translation derived from the full and clipping bounds.
 */
package de.brilaro.cewe.ppm;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.Color;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.PixelFormat;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RectPointsF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.VideoInfo;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.ds.DTTypedExif;
import com.brilaro.wdg.ffmpeg.MediaFileFactory;
import com.brilaro.wdg.ffmpeg.VideoRecoder;
import com.brilaro.wdg.skia.Document;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.ordertxt.model.TxTBackground;
import de.brilaro.cewe.ordertxt.model.TxTContent;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTImage;
import de.brilaro.cewe.ordertxt.model.TxTMetafile;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ordertxt.model.TxTPDF;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ordertxt.model.TxTSVG;
import de.brilaro.cewe.ordertxt.model.TxTSupplement;
import de.brilaro.cewe.ordertxt.model.TxTVideo;
import de.brilaro.cewe.ordertxt.model.TxtAlphaMask;
import de.brilaro.cewe.ppm.checker.CheckerFactory;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.check.GroupCheck;
import de.brilaro.cewe.project.check.issues.TextEmojiIssue;
import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.renderelements.AbsRenderElementProduction;
import de.brilaro.cewe.render.renderelements.RE_DrawingProduction;
import de.brilaro.cewe.render.renderelements.RenderFactory;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.BackgroundFading;
import de.brilaro.cewe.wdyppm.v1.BackgroundHue;
import de.brilaro.cewe.wdyppm.v1.BackgroundRotation;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesReferencedContent;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundAlignment;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundFading;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundHue;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundRotation;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.IDObject;
import de.brilaro.cewe.xtci.model.Splits;
import de.brilaro.core.codec.binary.Base64;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.Lang;
import std.None;
import std.Panic;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * The only instance state is the logger. Everything a producer needs comes in through the
 * ProducerContext argument. The protected producers and convert are the points a product-specific
 * subclass can replace.
 */
public class WDYPPM2OrderTxT {

    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Returns null when no background is set or when the projected area does not reach into the
     * page bounds shrunk by two units per side. Otherwise it maps the background id, fading, hue,
     * alignment and rotation onto the order enums. Unlike the other producers, it produces no file
     * and no z position; convertGenericPage stores the result as the page's single background.
     */
    protected TxTBackground produceBackground(final ProducerContext context, final AreaProductionBackground areaProductionBackground, final RectF pageBounds) {
        if (areaProductionBackground.getBackground() == null) {
            return null;
        }

        // The area's projection is computed into corner points, so the bounds test uses the
        // footprint the projection reports rather than the raw left/top/width/height.
        RectPointsF rectf = new RectPointsF();
        UtilWDYPPM.calculateProjection(areaProductionBackground.getArea(), rectf);

        // shrink the bounds by two on each side
        RectF pw = new RectF(pageBounds);
        // Shrinking means an area that only grazes the edge is treated as outside. For example,
        // page bounds 0..3000 become 2..2998, so an area ending at 1 is not produced.
        pw.left += 2;
        pw.top += 2;
        pw.right -= 2;
        pw.bottom -= 2;

        if (!rectf.intersects(pw)) {
            LoggerFactory.getLogger(this.getClass()).warn("will not produce {} as it is not in the given bounds ({}) ",
                    areaProductionBackground.getArea().getId(), pageBounds);
            return null;
        }

        TxTBackground background = new TxTBackground();

        // The background id is the last segment of its Id parsed as a decimal int. A non-numeric
        // segment throws NumberFormatException, which aborts the whole page.
        background.setBackgroundId(Integer.parseInt(areaProductionBackground.getBackground().getLastSegment()));

        // A null fading or hue passes through as null instead of failing, because the mapping
        // helpers return null for null input.
        background.setFading(getFadingFrom(areaProductionBackground.getMulticolorFading()));

        background.setHue(getHueFrom(areaProductionBackground.getMulticolorHue()));

        // Alignment is checked here because getAlignFrom switches on it directly, and a switch on
        // a null enum would throw a NullPointerException without this message.
        if (areaProductionBackground.getAlignment() == null) {
            throw new InternalError("productionbackground without alignment is invalid");
        }

        background.setAlignment(getAlignFrom(areaProductionBackground.getAlignment()));

        background.setRotation(getRotationFrom(areaProductionBackground.getRotation()));

        return background;
    }

    /**
     * One-to-one mapping of the four quarter turns onto the order enum. Null maps to null, and a
     * constant with no case here throws InternalError.
     */
    protected static OrderPartBackgroundRotation getRotationFrom(BackgroundRotation rotation) {
        if (rotation == null) {
            return null;
        }
        switch (rotation) {
            case R0:
                return OrderPartBackgroundRotation.R0;
            case R90:
                return OrderPartBackgroundRotation.R90;
            case R180:
                return OrderPartBackgroundRotation.R180;
            case R270:
                return OrderPartBackgroundRotation.R270;
            default:
                throw new InternalError();
        }
    }

    /**
     * Same pattern as getRotationFrom for the three fading steps: null gives null, and an unmapped
     * constant gives InternalError.
     */
    protected static OrderPartBackgroundFading getFadingFrom(BackgroundFading fading) {
        if (fading == null) {
            return null;
        }
        switch (fading) {
            case F0:
                return OrderPartBackgroundFading.F0;
            case F1:
                return OrderPartBackgroundFading.F1;
            case F2:
                return OrderPartBackgroundFading.F2;
            default:
                throw new InternalError();
        }
    }

    /**
     * Hues are matched by degree value, not by constant name, so this scans all order hues and
     * returns the first with an equal degree. For example, a hue whose getDegree() is 90 maps to
     * the order hue reporting 90. If no degree matches, it throws InternalError.
     */
    protected OrderPartBackgroundHue getHueFrom(BackgroundHue hue) {
        if (hue == null) {
            return null;
        }

        for (OrderPartBackgroundHue nhue : OrderPartBackgroundHue.values()) {
            if (nhue.getDegree() == hue.getDegree()) {
                return nhue;
            }
        }

        throw new InternalError();
    }

    /**
     * CROP_CENTER_SINGLE_PAGE and CENTER2 both become CENTER2; the other three map by name. A
     * constant without a case falls out of the switch into InternalError. Callers must rule out
     * null first, as produceBackground does.
     */
    protected OrderPartBackgroundAlignment getAlignFrom(BackgroundAlignment alignment) {
        switch (alignment) {
            case CENTER:
                return OrderPartBackgroundAlignment.CENTER;
            case CROP_CENTER_SINGLE_PAGE:
            case CENTER2:
                return OrderPartBackgroundAlignment.CENTER2;
            case LEFT:
                return OrderPartBackgroundAlignment.LEFT;
            case RIGHT:
                return OrderPartBackgroundAlignment.RIGHT;
            default:
                break;
        }
        throw new InternalError();
    }

    /**
     * Builds one order page. It is sized by fullBounds, its objects are placed relative to
     * fullBounds and clippingBounds, and only areas touching clippingBounds are produced. Areas
     * are handled in getSortedAreas order, and each adds its objects in turn. counter is shared
     * across pages so progress runs over the whole document, with -1 switching progress off;
     * totalAreas is the divisor. Alpha masks are merged only after every area has been produced,
     * so masks from different areas can combine.
     */
    protected TxTPage convertGenericPage(final ProducerContext context,
                                         final AreaCustomizer customizer,
                                         final Group gp,
                                         final int vatPageNumber,
                                         RectF fullBounds,
                                         RectF bleedPortion,
                                         RectF clippingBounds,
                                         final RefInt counter,
                                         final float totalAreas) throws Exception {
        TxTPage page = new TxTPage();
        page.setPosition(vatPageNumber);
        page.setObjects(new ArrayList<TxTObject>());
        // Page width and height come from the full bounds, for example the bleed plane in convert,
        // not from the clipping bounds.
        page.setWidth(Scalar.UnitLength.length(fullBounds.width(), Scalar.UnitLength.TenthsOfAMillimeter));
        page.setHeight(Scalar.UnitLength.length(fullBounds.height(), Scalar.UnitLength.TenthsOfAMillimeter));

        LoggerFactory.getLogger(getClass()).info("convertGenericPage {} ({}) @{}x{}",
                vatPageNumber, gp.getId(), page.getWidth(), page.getHeight());

        // A PREPARE stage is reported for the group before any area is produced, so listeners see
        // the group start even when it has no producible areas.
        final XTCIFulfillmentProcessor.GroupProducerProgress groupProgress = new XTCIFulfillmentProcessor.GroupProducerProgress(context.getProject().getId())
                .setCurrentGrpId(gp.getId());
        groupProgress.setCurrentStage(XTCIFulfillmentProcessor.PurchaseProgressStage.PREPARE);
        context.notifyProgress(groupProgress);

        final XTCIFulfillmentProcessor.FulfillmentProgress areaProgress = new XTCIFulfillmentProcessor.FulfillmentProgress()
                .setCurrentStage(XTCIFulfillmentProcessor.PurchaseProgressStage.PREPARE);

        // l is the z position handed to the producers. It starts at 10 and grows by one per area.
        // Artificial objects advance it further through refInt. For example, the first area
        // produces at 11; if it adds a border and a mask at 12 and 13, the next area produces at
        // 14.
        int l = 10;
        for (Area area : gp.getSortedAreas()) {
            l++;
            try {
                if (customizer != null) {
                    // The customizer runs first, so the artwork check, bounds tests and type
                    // dispatch below all see the replaced area.
                    area = customizer.customize(context, area);
                }

                // Interruption is checked once per area. The InterruptedException is not caught
                // here, because only OutOfMemoryError is, so it ends the whole conversion.
                if (context.isInterrupted()) {
                    throw new InterruptedException();
                }

                if (counter.get() != -1) {
                    // The counter is bumped before the area is produced. With 40 areas in total,
                    // the third area reports 3 / 40 = 0.075; the float divisor keeps this from
                    // being integer division.
                    context.notifyProgress(areaProgress.setProgress(counter.incrementAndGet(1) / totalAreas));
                }

                // Ids starting with "artwork" in any letter case are skipped completely: no
                // supplements, no background and no objects.
                if (area.getId().toLowerCase().startsWith("artwork")) {
                    LoggerFactory.getLogger(this.getClass()).warn("found area which follows artwork-pattern, will not produce {}", area.getId());
                    continue;
                }

                // Supplements count only for areas inside the clipping bounds without bleed or
                // decoration. The page's supplement list is created lazily, so a page without
                // add-ons keeps a null list.
                if (areaIntersects(area, clippingBounds, false, false)) {
                    List<TxTSupplement> supplements = produceAreaSupplements(area);
                    if (page.getSupplements() == null && supplements.size() > 0) {
                        page.setSupplements(new ArrayList<TxTSupplement>());
                    }
                    if (supplements.size() > 0) {
                        page.getSupplements().addAll(supplements);
                    }

                }

                // A production background yields no page object. Two non-null backgrounds on one
                // page throw IllegalStateException. The continue also skips artificial objects for
                // this area.
                if (area.getType() == AreaType.ProductionBackground) {
                    TxTBackground background = produceBackground(context, area.getAbstraction(AreaProductionBackground.class), clippingBounds);
                    if (background != null) {
                        if (page.getBackground() != null) {
                            throw new IllegalStateException("page has already a background, this looks like a broken document");
                        }
                        page.setBackground(background);
                    }
                    continue;
                }

                // A null list, an empty list or a null first element is only logged.
                // produceNormalArea wraps single producer results with Arrays.asList, so a
                // producer returning null shows up here as a one-element list holding null.
                List<TxTObject> objects = produceNormalArea(context, area, clippingBounds, fullBounds, l);
                if (objects == null || objects.isEmpty() || objects.get(0) == null) {
                    this.logger.warn("not able to produce " + area.getId() + " (" + area.getType() + ")");
                } else {
                    try {
                        for (TxTObject object : objects) {
                            // Each produced file goes through CheckerFactory.check. If the
                            // ProductionException message mentions "emoji" in any case, a
                            // TextEmojiIssue carrying this area and its planes is attached before
                            // rethrowing, which ties the failure to this area.
                            CheckerFactory.check(object.getFile());
                        }

                    } catch (final CheckerFactory.ProductionException e) {
                        if (e.getMessage().toLowerCase().contains("emoji")) {
                            e.setIssue(new TextEmojiIssue(area, GroupCheck.getAreaPlanes(area), e));
                        }
                        throw e;
                    }

                    page.getObjects().addAll(objects);
                }

                // refInt starts at the area's own z so the artificial producers take the following
                // slots. l is updated only when at least one artificial object was returned, even
                // if slots were consumed by producers that returned null.
                RefInt refInt = new RefInt(l);
                List<TxTObject> artificials = produceArtificalXTCIAreas(context, area, clippingBounds, fullBounds, refInt, objects);

                if (artificials != null && artificials.size() > 0) {
                    l = refInt.get();
                    page.getObjects().addAll(artificials);
                }
            } catch (final OutOfMemoryError ex) {
                // An OutOfMemoryError becomes a checked Exception naming the group and area. Other
                // exceptions propagate unchanged.
                throw new Exception("OOM on page " + gp.getId() + " for area " + area.getId(), ex);
            }
        }

        // merge alpha masks, which refer to the same image
        for (int i = 0; i < page.getObjects().size(); i++) {
            // For each mask at i, later masks are tried until one merges. Both are then removed, j
            // first because j > i keeps index i valid, and the merged mask is appended at the end.
            // i is stepped back so the element that slid into slot i is examined next. Example:
            // [image, maskA(ref 7), maskB(ref 7)] becomes [image, merged(ref 7)], and merged is
            // then compared against nothing after it.
            TxTObject object = page.getObjects().get(i);
            if (object instanceof TxtAlphaMask) {
                TxtAlphaMask mask = (TxtAlphaMask) object;
                for (int j = i + 1; j < page.getObjects().size(); j++) {
                    TxTObject object2 = page.getObjects().get(j);
                    if (object2 instanceof TxtAlphaMask) {
                        // A null return means the two masks refer to different objects and stay
                        // separate.
                        TxtAlphaMask mask1 = tryMergeAlphaMasks(context, mask, (TxtAlphaMask) object2);
                        if (mask1 != null) {
                            page.getObjects().remove(j);
                            page.getObjects().remove(i);
                            page.getObjects().add(mask1);
                            i--;
                            break;
                        }
                    }
                }
            }
        }

        return page;
    }

    /**
     * Returns the composited mask, or null if the masks have different refObjects and cannot be merged
     */
    protected static TxtAlphaMask tryMergeAlphaMasks(final ProducerContext context, TxtAlphaMask mask, TxtAlphaMask mask1) {

        // A mask without a reference object never merges.
        if (mask.getRefObject() == null || mask1.getRefObject() == null) {
            return null;
        }

        // Both references are unboxed, so equal values match even when they are distinct Integer
        // objects.
        if (mask.getRefObject().intValue() != mask1.getRefObject().intValue()) {
            return null;
        }

        // Both mask files are decoded from disk. The target takes the larger width and the larger
        // height of the two, for example 400x300 and 200x600 give 400x600.
        IBitmap bitmap = SkiaGraphics.getInstance().decodeFile(mask.getFile());
        IBitmap bitmap1 = SkiaGraphics.getInstance().decodeFile(mask1.getFile());

        IBitmap newMask = SkiaGraphics.getInstance().createBitmap(Math.max(bitmap.getWidth(), bitmap1.getWidth()), Math.max(bitmap.getHeight(), bitmap1.getHeight()));
        // Erasing to -1 sets every bit, which as an ARGB colour is opaque white, the neutral value
        // for the multiply below.
        newMask.eraseColor(-1);

        ICanvas cc = newMask.getGraphics().createCanvas(newMask);
        IPaint p = cc.getGraphics().createPaint();
        p.setFilterBitmap(true);
        // With MULTIPLY over white, each output pixel is the product of the two masks. It stays
        // white only where both are white; two grey values of 0.5 give 0.25. Each mask is
        // stretched over the whole target, so masks of different sizes are scaled rather than
        // aligned by their top-left corners.
        p.setXfermode(p.getGraphics().createXfermode(IXfermode.Mode.MULTIPLY));

        IBitmap[] b = new IBitmap[]{bitmap, bitmap1};
        for (IBitmap k : b) {
            cc.drawBitmap(k, new Rect(0, 0, k.getWidth(), k.getHeight()), new Rect(0, 0, newMask.getWidth(), newMask.getHeight()), p);
        }

        // Canvas, paint and both source bitmaps are native resources and are released here
        // explicitly once drawing is done.
        cc.destroy();
        p.destroy();
        bitmap.destroy();
        bitmap1.destroy();

        // The merged result is converted to 8-bit grey and written as a new JPEG at the context's
        // compression quality. It keeps the shared reference object, so it still points at the
        // same image.
        IBitmap storeme = UtilBitmap.convertPixelFormat(newMask, PixelFormat.GRAY8);
        newMask.destroy();
        File file = context.newFile(ProducerContext.FileType.JPG);
        storeme
                .getGraphics()
                .encodeFile(storeme, file, IGraphics.IImageFormat.JPEG, context.getHintCompressionQuality());

        storeme.destroy();

        TxtAlphaMask newAlpha = new TxtAlphaMask();
        newAlpha.setRefObject(mask.getRefObject());
        newAlpha.setFile(file);


        Log.d(WDYPPM2OrderTxT.class, String.format("merged alpha masks (%s)+(%s)=(%s)", mask.toString(), mask1.toString(), newAlpha.toString()));
        return newAlpha;
    }


    /**
     * The order text of the project's document: each group, in document order, becomes one page of
     * its single page planes (page size from the bleed, areas clipped to the cut). Products with
     * other page layouts (e.g. the double pages of a book) override this.
     */
    public TxTDocument convert(ProducerContext ctx, int copies) throws Exception {
        // The project's model is assumed to be a ProjectDocument; any other model type fails on
        // this cast.
        ProjectDocument doc = (ProjectDocument) ctx.getProject().getModel().get();
        // One counter for all pages, so the reported progress covers the whole document instead of
        // restarting per group.
        RefInt countAll = new RefInt();
        TxTDocument txt = new TxTDocument();
        txt.setPages(new ArrayList<TxTPage>());
        txt.setQuantity(copies);
        txt.setArticleId(doc.getArticleIdAsInt());
        for (de.brilaro.cewe.wdyppm.v1.Group group : doc.getGroups()) {
            // The single-page bleed inset sets the page size. The single-page cut inset is passed
            // both as bleedPortion and as clipping bounds, so areas lying only in the bleed are
            // not produced. Pages are numbered from 0 in group order by using the current list
            // size.
            RectF bleed = group.getPlane(de.brilaro.cewe.wdyppm.v1.PlaneType.SinglePageBleed).getInset().asRectF();
            RectF cut = group.getPlane(de.brilaro.cewe.wdyppm.v1.PlaneType.SinglePageCut).getInset().asRectF();
            // The document's total area count is the progress divisor, so the last area of the
            // last group reports 1.0 when every area is counted.
            txt.getPages().add(convertGenericPage(ctx, null, group, txt.getPages().size(), bleed, cut, cut, countAll, doc.getAreaCount()));
        }
        // The page count is set from the list after all groups are done, so it always equals the
        // number of pages added.
        txt.setPageCount(txt.getPages().size());
        // The project archive is attached last. A failed export only logs a warning and leaves the
        // document without a metafile.
        setProjectMetaFile(txt, ctx);
        return txt;
    }

    /**
     * The light document for price calculation: article, count and one empty page per group, sized
     * by its single page bleed in tenths of a millimetre; no files.
     */
    protected static TxTDocument convertLightDocument(ProjectDocument doc, int count) {
        TxTDocument txt = new TxTDocument();
        txt.setArticleId(doc.getArticleIdAsInt());
        txt.setQuantity(count);
        txt.setPages(new ArrayList<TxTPage>());
        for (Group g : doc.getGroups()) {
            RectF bleed = g.getPlane(de.brilaro.cewe.wdyppm.v1.PlaneType.SinglePageBleed).getInset().asRectF();
            TxTPage page = new TxTPage();
            // Positions start at 0 and follow group order, the same numbering convert uses, so
            // light and full documents line up page by page.
            page.setPosition(txt.getPages().size());
            page.setObjects(new ArrayList<TxTObject>());
            // Same tenths-of-a-millimetre conversion as convertGenericPage, so the light document
            // reports the same page sizes the full production would.
            page.setWidth(Scalar.UnitLength.length(bleed.width(), Scalar.UnitLength.TenthsOfAMillimeter));
            page.setHeight(Scalar.UnitLength.length(bleed.height(), Scalar.UnitLength.TenthsOfAMillimeter));
            txt.getPages().add(page);
        }
        txt.setPageCount(txt.getPages().size());
        return txt;
    }

    /**
     * Attaches the project export as metafile. A null export is tolerated with a warning. An
     * OutOfMemoryError is rethrown as a checked Exception, so the caller can handle it like other
     * production failures.
     */
    public static void setProjectMetaFile(TxTDocument doc, ProducerContext context) throws Exception {
        try {
            TxTMetafile mf = produceProjectFile(context);
            if (mf == null) {
                LoggerFactory.getLogger(WDYPPM2OrderTxT.class.getSimpleName()).warn("not able to add project-meta-file");
            } else {
                doc.setMetafile(mf);
            }
        } catch (final OutOfMemoryError e) {
            throw new Exception("OOM on setting project metafile", e);
        }
    }

    /**
     * Exports the project as RCWX into a new context file. Both an error result and a thrown
     * exception end in a logged null, never in an exception for the caller.
     */
    private static TxTMetafile produceProjectFile(final ProducerContext context) {
        try {
            final CWProject<?> project = context.getProject();
            File file = context.newFile(ProducerContext.FileType.RCWX);
            // logErr records the error, and the hasErr check below turns it into a null result.
            Result<None, DSErr> res = project.getProjects().exportRCWX(project.getId(), file).logErr();
            if (res.hasErr()) {
                return null;
            }

            res.get();
            TxTMetafile mf = new TxTMetafile(file);

            return mf;
        } catch (Exception e) {
            LoggerFactory.getLogger(WDYPPM2OrderTxT.class.getSimpleName()).error("not able to add project-meta-file", e);
        }

        return null;
    }

    /**
     * Collects the add-on supplements of every area of one group, regardless of bounds, and merges
     * them by article id.
     */
    public static List<TxTSupplement> produceAreaSupplements(Group gp) {
        List<TxTSupplement> ret = new ArrayList<>();

        for (Area area : gp.getSortedAreas()) {

            ret.addAll(produceAreaSupplements(area));
        }

        return aggregateSupplements(ret);
    }

    /**
     * Document-wide version of the group overload: every area of every group, merged into one list
     * with one entry per article id.
     */
    public static List<TxTSupplement> produceAreaSupplements(ProjectDocument project) {
        List<TxTSupplement> ret = new ArrayList<>();

        for (Group gp : project.getGroups()) {
            for (Area area : gp.getSortedAreas()) {
                ret.addAll(produceAreaSupplements(area));
            }
        }

        return aggregateSupplements(ret);
    }

    /**
     * Each ADDONS marker is parsed as an article id and counted once. A non-numeric marker throws
     * NumberFormatException.
     */
    public static List<TxTSupplement> produceAreaSupplements(Area area) {
        List<TxTSupplement> ret = new ArrayList<>();
        for (String str : area.getMarkers().get(Markers.Namespace.ADDONS)) {
            int addOn = Integer.parseInt(str);
            TxTSupplement supplement = new TxTSupplement();
            supplement.setArticleId(addOn);
            supplement.setQuantity(1);
            ret.add(supplement);
        }

        return aggregateSupplements(ret);
    }


    /**
     * A TreeMap keyed by article id both merges duplicates and sorts the result by ascending id.
     * The first supplement object seen for an id is kept and its quantity is increased in place,
     * so entries of the input list are modified. Example: [(5,1), (3,1), (5,2)] gives [(3,1),
     * (5,3)].
     */
    public static List<TxTSupplement> aggregateSupplements(List<TxTSupplement> items) {
        Map<Integer, TxTSupplement> aggregated = new TreeMap<>();
        for (TxTSupplement supp : items) {
            TxTSupplement supp0 = aggregated.get(supp.getArticleId());
            if (supp0 == null) {
                aggregated.put(supp.getArticleId(), supp);
            } else {
                supp0.setQuantity(supp0.getQuantity() + supp.getQuantity());
            }
        }
        return new ArrayList<>(aggregated.values());
    }


    /**
     * Tests if the given area bounds are in the clipping bounds and logs a warning otherwise
     */
    protected static boolean areaIntersects(Area area, RectF clippingBounds, boolean includeBleed, boolean includeDecoration) {
        RectPointsF areaBounds = new RectPointsF();
        // The flags decide whether bleed and decoration count toward the footprint.
        // produceArtificalXTCIAreas uses different combinations to gate borders, masks and
        // overlays separately.
        UtilWDYPPM.calculateProjection(area, areaBounds, includeBleed, includeDecoration);

        // shrink the bounds by two on each side
        RectF pw = new RectF(clippingBounds);
        // The same two-unit inward shrink as produceBackground, so both tests agree on what
        // "touching the page" means.
        pw.left += 2;
        pw.top += 2;
        pw.right -= 2;
        pw.bottom -= 2;

        if (areaBounds.intersects(pw)) {
            return true;
        }

        // A warning is logged on every false result, so an area outside the page can be reported
        // several times by the different callers.
        LoggerFactory.getLogger(WDYPPM2OrderTxT.class).warn("will not produce {} as it is not in the given bounds ({}) ", area.getId(),
                clippingBounds);
        return false;
    }


    /**
     * Returns true only for a TxTImage that is not also a TxtAlphaMask, so a list holding just
     * masks counts as having no image. A null list gives false.
     */
    protected boolean containsTxtImage(List<TxTObject> objects) {
        if (objects == null) {
            return false;
        }
        for (TxTObject obj : objects) {
            if (obj instanceof TxTImage) {
                if (!(obj instanceof TxtAlphaMask))
                    return true;
            }
        }
        return false;
    }


    /**
     * Adds objects that come from an area's extra properties rather than its type: a border (its
     * own, or for a drawing the entangled area's), an alpha mask from a decoration mask, and an
     * SVG overlay. Each takes the next z via refInt.incrementAndGet(), and a slot is used even
     * when the producer then returns null. Returns null when even the footprint with bleed and
     * decoration misses the clipping bounds; otherwise returns a possibly empty list.
     */
    protected List<TxTObject> produceArtificalXTCIAreas(final ProducerContext context, final Area area, final RectF clippingBounds,
                                                        final RectF fullBounds, final RefInt refInt, List<TxTObject> objects) throws Exception {
        if (!areaIntersects(area, clippingBounds, true, true)) {
            return null;
        }


        // Area coordinates are shifted by the negated left and top of both rectangles. For
        // example, fullBounds.left 0 and clippingBounds.left 30 give trans_x -30, so an area at
        // left 30 lands at 0 before relocate adds half its width.
        float trans_x = -fullBounds.left - clippingBounds.left;
        float trans_y = -fullBounds.top - clippingBounds.top;


        List<TxTObject> result = new ArrayList<TxTObject>();
        if (area.hasAbstraction(AreaBorder.class)) {
            // Borders are tested with bleed but without decoration.
            if (areaIntersects(area, clippingBounds, true, false)) {
                TxTObject object = produceAreaBorder(context, area, area.getAbstraction(AreaBorder.class), trans_x, trans_y, refInt.incrementAndGet());
                if (object != null) {
                    result.add(object);
                }
            }
        } else if (area.hasAbstraction(AreaDrawing.class)) {
            // a drawing may have a border, lets check if we have to render the border
            String bounderAreaId = area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).iterator().next();
            // The entangled marker set must not be empty, or next() throws NoSuchElementException.
            // The first id is looked up in the drawing's document, and that area's border is drawn
            // if it has one.
            ProjectDocument doc = area.getParentDocument();
            Area borderArea = doc.getArea(bounderAreaId);
            if (borderArea.hasAbstraction(AreaBorder.class)) {
                TxTObject object = produceAreaBorder(context, borderArea, borderArea.getAbstraction(AreaBorder.class), trans_x, trans_y, refInt.incrementAndGet());
                if (object != null) {
                    result.add(object);
                }
            }
        }

        // Masks and overlays are tested with decoration but without bleed.
        if (area.hasAbstraction(AreaDecoration.class) && areaIntersects(area, clippingBounds, false, true)) {
            AreaDecoration abstraction = area.getAbstraction(AreaDecoration.class);

            Id mask = abstraction.getMask();
            // A decoration mask is applied only when the normal output contained a real image. It
            // requires an image area, otherwise NotYetImplementedException is thrown. An empty
            // image area gets no mask.
            if (mask != null && containsTxtImage(objects)) {
                if (!area.hasAbstraction(AreaImage.class)) {
                    throw new NotYetImplementedException("masks only supported for images");
                }

                AreaImage ares = area.getAbstraction(AreaImage.class);
                if (!ares.isEmpty()) {
                    TxtAlphaMask alpha = produceAlphaMask(context, area, mask, trans_x, trans_y, refInt.incrementAndGet());
                    if (alpha != null) {
                        result.add(alpha);
                    }
                }
            }

            // The overlay is placed on the area's rectangle enlarged by
            // UtilEditor.enlargeForDecoration, with the rotation truncated to whole degrees.
            Id overlay = abstraction.getOverlay();
            if (overlay != null) {
                if (areaIntersects(area, clippingBounds, false, true)) {
                    TxTSVG item = produceSVGRect(context, UtilEditor.enlargeForDecoration(area, new de.brilaro.cewe.wdyppm.v1.Rect(area.getLeft(), area.getTop(),
                            area.getLeft() + area.getWidth(), area.getTop() + area.getHeight())), (int) area.getRotation(), overlay,
                            trans_x, trans_y, refInt.incrementAndGet());
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rasterises a mask SVG to an 8-bit grey JPEG sized to the area at the production density. Its
     * reference object is the hash of the area id, the same value produceImage uses as the image's
     * unique id, which links the mask to its image. The cache key mixes in the hash of
     * "alphamask", so it never equals the image key of the same area. A cache hit returns a new
     * mask pointing at the cached file and reports progress.
     */
    protected TxtAlphaMask produceAlphaMask(final ProducerContext context, Area area, Id maskRes, final float trans_x, final float trans_y, final int curPosition)
            throws Exception {
        HashCalculator hc = Objects.getHashCalculator();
        area.hashIntrinsic(hc);
        hc.update(context.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue());
        hc.update("alphamask".hashCode());

        String hex = hc.getHash();
        LoggerFactory.getLogger(getClass()).info("produceAlphaMask: {} referring to {} ({})", area.getId(), maskRes, hex);

        if (context.getProductionCache().containsKey(hex)) {
            TxTObject from_cache = context.getProductionCache().get(hex);
            TxtAlphaMask m = new TxtAlphaMask();
            m.setFile(from_cache.getFile());
            m.setRefObject(area.getId().hashCode());
            XTCIFulfillmentProcessor.AreaProducerProgress areaProgress = new XTCIFulfillmentProcessor.AreaProducerProgress(context.getProject().getId());
            areaProgress.setProducedArea(from_cache.getFile(), area.getId());
            context.notifyProgress(areaProgress);
            LoggerFactory.getLogger(getClass()).info("produceAlphaMask success: {} from cache", area.getId());
            return m;
        }

        ProjectDocument doc = (ProjectDocument) context.getProject().getModel().get();

        float overscale = context.getHintOverscale();

        if (context.getProductionDensity() == null) {
            throw new RuntimeException("the current context does not provide a productionDensity. This is the callers fault.");
        }

        // Density is taken as whole dots per millimetre times the overscale hint, divided by ten
        // because area sizes are in tenths of a millimetre. Example: 12 dpmm and overscale 1.5
        // give 18 dpmm and sc 1.8, so a 1000x500 area becomes 1800x900 pixels.
        float dpmm = context.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue() * overscale;
        float sc = dpmm / 10f;
        int h = (int) (area.getHeight() * sc);
        int w = (int) (area.getWidth() * sc);

        // Truncation can yield zero: an area 0.4 units high at sc 1.8 gives h 0, and the mask is
        // skipped with a warning.
        if (h <= 0) {
            logger.warn("produceAlphaMask: height of the img is invalid: " + h);
            return null;
        }
        if (w <= 0) {
            logger.warn("produceAlphaMask: width of the img is invalid: " + w);
            return null;
        }

        TxtAlphaMask m = new TxtAlphaMask();
        m.setRefObject(area.getId().hashCode());

        // render the SVG with Android's SVG support and import the result
        SkiaGraphics.getInstance();
        // The mask resource is streamed from the VFS pool and parsed with AndroidSVG. A parse
        // error becomes a DSErr, and assertOk fails on it before any drawing starts.
        Result<SVG, DSErr> svgOrErr = DS.read(context.getVFSPool(), maskRes, ref -> {
            try {
                SVG svg = SVG.getFromInputStream(ref);
                return Result.ok(svg);
            } catch (SVGParseException e) {
                return Result.err(DSErr.auto(e));
            }
        });

        svgOrErr.assertOk();

        // The canvas is scaled per axis so the SVG's view box fills exactly w x h, stretching it
        // if the ratios differ. Example: a 100x50 view box into 1800x900 pixels scales both axes
        // by 18.
        final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas bitmapCanvas = new android.graphics.Canvas(bitmap);

        final android.graphics.RectF viewBox = svgOrErr.get().getDocumentViewBox();
        float scaleW = w * 1f / viewBox.width();
        float scaleH = h * 1f / viewBox.height();
        bitmapCanvas.scale(scaleW, scaleH);
        svgOrErr.get().renderToCanvas(bitmapCanvas, new android.graphics.RectF(0, 0, viewBox.width(), viewBox.height()));


        // By ColorMatrix rules this keeps R, G and B and sets alpha to A - R - G - B, clamped to
        // 0..255. Opaque black keeps alpha 255, opaque white gets 255 - 765, clamped to 0, and
        // transparent pixels stay 0.
        android.graphics.Bitmap black_white = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        ColorMatrix alphaFilterOnly = new ColorMatrix(new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, -1, -1, -1, 1, 0});
        android.graphics.ColorFilter aoFilter = new ColorMatrixColorFilter(alphaFilterOnly);
        android.graphics.Paint ao = new android.graphics.Paint();
        ao.setColorFilter(aoFilter);
        // The bitmaps match in size and are drawn at the origin, so there is nothing to
        // interpolate.
        ao.setFilterBitmap(false);

        android.graphics.Canvas bwCanvas = new android.graphics.Canvas(black_white);
        bwCanvas.drawBitmap(bitmap, 0, 0, ao);
        bitmap.recycle();

        // The Android bitmap wrapper class is looked up by name and its wrap method is called
        // reflectively. The result is copied into a Skia bitmap so the rest of the pipeline works
        // on Skia, and both the wrapper and the Android bitmap are released after the copy.
        Class c = Class.forName("de.brilaro.wdg.android.AndroidBitmap");
        Method wrap = c.getDeclaredMethod("wrap", Class.forName("android.graphics.Bitmap"));
        IBitmap b = (IBitmap) wrap.invoke(c, black_white);

        final IBitmap p = UtilBitmap.copy(SkiaGraphics.getInstance(), b);
        b.destroy();
        black_white.recycle();

        final ICanvas teq = SkiaGraphics.getInstance().createCanvas(p);
        final IPaint pl = SkiaGraphics.getInstance().createPaint();
        // SRC_ATOP paints the white fill only where the copied bitmap already has coverage,
        // keeping each pixel's alpha.
        pl.setXfermode(SkiaGraphics.getInstance().createXfermode(IXfermode.Mode.SRC_ATOP));
        pl.setColor(-1);
        pl.setStyle(IPaint.Style.FILL);
        teq.drawRect(0, 0, w, h, pl);
        teq.destroy();
        pl.destroy();

        // The target is created as GRAY8 at the same size and filled from the white-over-alpha
        // bitmap. It is encoded at a fixed JPEG quality of 95 rather than the context's
        // compression hint.
        IBitmap ok = SkiaGraphics.getInstance().createBitmap(w, h, PixelFormat.GRAY8);
        UtilBitmap.convertPixelFormat(p, ok);
        p.destroy();

        m.setFile(context.newFile(ProducerContext.FileType.JPG));

        ok.getGraphics().encodeFile(ok, m.getFile(), IGraphics.IImageFormat.JPEG, 95);
        ok.destroy();
        LoggerFactory.getLogger(getClass()).info("produceAlphaMask success: {}", area.getId());

        return m;
    }


    /**
     * Returns null for areas outside the clipping bounds, for HtmlWithAddress and for
     * ProductionBackground areas; convertGenericPage handles backgrounds separately. Image areas
     * go to the video QR path, then the alternative-content path, then plain image production. Any
     * type not listed throws IllegalArgumentException.
     */
    protected List<TxTObject> produceNormalArea(final ProducerContext context, final Area area, final RectF clippingBounds, final RectF fullBounds,
                                                final int curPosition) throws Exception {

        if (!areaIntersects(area, clippingBounds, false, false)) {
            return null;
        }

        // Same translation as produceArtificalXTCIAreas, so an area's normal and artificial
        // objects line up.
        float trans_x = -fullBounds.left - clippingBounds.left;
        float trans_y = -fullBounds.top - clippingBounds.top;

        switch (area.getType()) {
            case Html:
                return Arrays.asList(produceHTML(context, area.getAbstraction(AreaHtml.class), trans_x, trans_y, curPosition));
            case HtmlWithAddress:
                return null;
            case Image:
                AreaImage imageAbstraction = area.getAbstraction(AreaImage.class);
                // A video QR code is checked first. Such an image area is produced as a video even
                // if it also carries alternative-content markers.
                if (isQRCodeForVideo(imageAbstraction)) {
                    return Arrays.asList((TxTObject) produceVideoAsQRCode(context, imageAbstraction, getAreaVideoFromQRCode(imageAbstraction),
                            trans_x, trans_y, curPosition));
                } else if (imageAbstraction.getArea().getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize() > 0) {
                    // Any alternative production content marker replaces the image with referenced
                    // content; produceAlternativeContentAsPDF then insists on exactly one.
                    return Arrays.asList((TxTObject) produceAlternativeContentAsPDF(context.getCWResources(), imageAbstraction.getArea(), trans_x, trans_y,
                            curPosition));
                }

                return produceImage(context, imageAbstraction, trans_x, trans_y, curPosition);
            case SVG:
                return Arrays.asList((TxTObject) produceSVG(context, area.getAbstraction(AreaSVG.class), trans_x, trans_y, curPosition));
            case SVGCalendarium:
                return Arrays.asList((TxTObject) produceSVG(context, area.getAbstraction(AreaSVGCalendarium.class), trans_x, trans_y, curPosition));
            case ProductionBackground:
                return null;
            case Drawing:
                // The drawing's clipping area can be null, and produceDrawingAsPDF then returns
                // null, which reaches convertGenericPage as a list holding null.
                return Arrays.asList((TxTObject) produceDrawingAsPDF(context, area.getAbstraction(AreaDrawing.class),
                        getDrawingClippingArea(area), trans_x, trans_y, curPosition));
            default:
                break;
        }
        throw new IllegalArgumentException("not supported " + area.getType());
    }

    /**
     * Returns the i.e. paged {@link Area} used to clip drawings
     *
     * @param drawingArea of where the {@link AreaDrawing} is located in (i.e. the {@link AreaType#Drawing}!)
     * @return the clipping area, or null if none could be found.
     */
    private Area getDrawingClippingArea(Area drawingArea) {
        // Entangled set ids are tried in iteration order. For each, the first other area of the
        // same group, in sorted order, carrying that id is the clipping area; the drawing itself
        // is excluded.
        for (String area_id : drawingArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED)) {
            for (Area area : drawingArea.getParentGroup().getSortedAreas()) {
                if (area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).has(area_id) && !area.getId().equals(drawingArea.getId())) {
                    return area;
                }
            }

        }
        LoggerFactory.getLogger(getClass()).warn("cannot find a clipping entangled area for the drawing " + drawingArea.getId());
        return null;
    }

    protected boolean isQRCodeForVideo(AreaImage imageAbstraction) {

        // Only the AREA_SUBTYPE markers decide; the image content is not inspected.
        if (imageAbstraction.getArea().getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the video behind a QR code through its single AREA_SET_META marker. The first
     * PropertiesVideo of the document with the same area set meta is returned, and no match throws
     * IllegalArgumentException.
     */
    protected PropertiesVideo getAreaVideoFromQRCode(AreaImage imageAbstraction) {
        ProjectDocument doc = imageAbstraction.getArea().getParentDocument();

        // the qrcode must belong to exactly one loose area set
        if (imageAbstraction.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() == 0) {
            throw new IllegalArgumentException("the given qrcode '" + imageAbstraction.getArea().getId() +
                    "' must belong to exact one loose area set, but does not have any at all.");
        }
        if (imageAbstraction.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() > 1) {
            // The ids are joined with a trailing comma, for example "a,b,", only for the exception
            // message.
            String ids = "";
            for (String tmp : imageAbstraction.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META)) {
                ids = ids + tmp + ",";
            }
            throw new IllegalArgumentException("the given qrcode '" + imageAbstraction.getArea().getId() +
                    "' must belong to exact one loose area set, but has: " + ids);
        }
        String meta = imageAbstraction.getArea().getMarkers().get(Markers.Namespace.AREA_SET_META).iterator().next();

        // having the area set, search the corresponding video metadata
        for (PropertiesVideo p : doc.getProperties(PropertiesVideo.class)) {
            if (p.getAreaSetMeta().equals(meta)) {
                return p;
            }
        }
        throw new IllegalArgumentException("the given qrcode refers to the AREA_SET_META " + meta + " which is not connected to any PropertiesVideo");
    }

    /**
     * Renders a drawing clipped by its entangled area into a single-page PDF at 300 dpi. It
     * returns null when the drawing has no uri or no clipping area. The cache key is the drawing
     * area's intrinsic hash alone, without density; a hit reuses the file with fresh placement.
     */
    protected TxTPDF produceDrawingAsPDF(ProducerContext context, AreaDrawing abd, final Area area, float transX, float transY, int zIndex) throws IOException {
        if (abd.getDrawing() == null) {
            logger.warn("areaDrawing " + abd.getArea().getId() + " has no uri, cannot produce that");
            return null;
        }

        if (area == null) {
            logger.warn("areaDrawing [@Jordan & @Casey]: I cannot produce an AreaDrawing without its clipping/entangled area. " +
                    "Affected area is {}. This area is ignored and will not be produced!", abd.getArea().getId());
            return null;
        }

        HashCalculator hc = Objects.getHashCalculator();
        abd.getArea().hashIntrinsic(hc);
        String hex = hc.getHash();

        if (context.getProductionCache().containsKey(hex)) {
            TxTObject from_cache = context.getProductionCache().get(hex);
            TxTPDF p = new TxTPDF();
            relocate(abd.getArea(), p, transY, transX, zIndex);
            p.setFile(from_cache.getFile());

            LoggerFactory.getLogger(getClass()).info("produceDrawingAsPDF success: {} from cache", abd.getArea().getId());

            return p;
        }

        LoggerFactory.getLogger(getClass()).info("produceDrawingAsPDF: {}", abd.getArea().getId());

        File tf = context.newFile(ProducerContext.FileType.PDF);

        TxTPDF p = new TxTPDF();
        relocate(abd.getArea(), p, transY, transX, zIndex);

        // Both the drawing and its clipping area are converted to render models, and the renderer
        // uses the clipping model to cut the drawing.
        RDrawing render_area = (RDrawing) WDYPPM2Render.convert((CWProject) context.getProject(), abd.getArea());
        RObject clipping_area = WDYPPM2Render.convert((CWProject) context.getProject(), area);

        // Page size and render scale use the same factor, so the rendered drawing fills the page
        // exactly.
        float scaleW = render_area.getWidth() * 0.28352708f;
        float scaleH = render_area.getHeight() * 0.28352708f;

        Document document = Document.createPDF(tf, 300f);
        com.brilaro.wdg.skia.Canvas canvas = document.beginPage(scaleW, scaleH);

        // The finally block ends the page and closes and destroys the document even when rendering
        // fails; the render failure is rethrown as an IOException.
        try {
            RE_DrawingProduction clb = new RE_DrawingProduction();
            float scale = 0.28352708f;
            clb.render(canvas, render_area, scale, clipping_area, context.getVFSPool());
        } catch (Exception e) {
            throw new IOException("failed to render drawing", e);
        } finally {
            document.endPage();
            document.close();
            document.destroy();
        }

        p.setFile(tf);
        LoggerFactory.getLogger(getClass()).info("produceDrawingAsPDF success: {}", abd.getArea().getId());
        return p;
    }

    /**
     * Produces referenced content for an area that carries exactly one alternative-content marker,
     * throwing otherwise. The content file and id come from the matching
     * PropertiesReferencedContent. A non-zero article id is used directly and checked against the
     * add-on list. Without one, price class "00" means no article id, and any other class is
     * looked up among the project article's design-content add-ons. Lookup failures all become
     * RuntimeException.
     */
    public static TxTContent produceAlternativeContentAsPDF(final CWResources cwr, final Area area, float transX, float transY, int zIndex) {
        PropertiesReferencedContent prop;
        AddOn articleAddOn;

        Markers.MarkerSet<String> markerSet = area.getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT);
        if (markerSet.getSize() != 1) {
            LoggerFactory.getLogger(WDYPPM2OrderTxT.class).error("Area has wrong content-marker count: " + area.getId());
            throw new RuntimeException("Area has wrong content-marker count: " + area.getId());
        }

        String meta = markerSet.iterator().next();
        // search the corresponding referenced content properties
        prop = area.getParentDocument().getProperties(PropertiesReferencedContent.class, meta);

        TxTContent content = new TxTContent();
        content.setFile(new File(prop.getContentPath()));
        content.setContentId(prop.getContentId());

        // Placement is set before the article is resolved, so every return path carries position
        // and size.
        relocate(area, content, transY, transX, zIndex);

        if (prop.getArticleId() == null || prop.getArticleId() == 0) {
            if (prop.getPriceClass() == null) {
                throw new RuntimeException("PropertiesReferencedContent is missing too much data: " + meta);
            }
            // This early return is the only path that leaves articleAddOn unset, which is why it
            // skips the final check.
            if (prop.getPriceClass().equals("00")) {
                // special price class: include content directly
                content.setArticleId(null);
                return content;
            } else {
                // try to find the correct article from provided data
                try {
                    final int articleIdProject = area.getParentDocument().getArticleIdAsInt();
                    Integer articleIdContent = null;
                    articleAddOn = null;

                    // The first design-content add-on of the project article whose product class
                    // equals the price class and whose linked articles include the project article
                    // wins. For example, for project article 100 and price class "05", an add-on
                    // of class "05" linking back to 100 is chosen.
                    for (AddOn ao : cwr.getArticleProvider().getAddOnsByArticle(articleIdProject, AddonCategory.DesignContent)) {
                        if (prop.getPriceClass().equals(ao.getProductClass())) {
                            for (IDObject io : ao.getLinkedArticles().getLinkedArticles()) {
                                if (io.getId() == articleIdProject) {
                                    articleIdContent = ao.getId();
                                    articleAddOn = ao;
                                    break;
                                }
                            }
                        }
                        if (articleIdContent != null) {
                            break;
                        }
                    }
                    if (articleIdContent != null) {
                        content.setArticleId(articleIdContent);
                    } else {
                        throw new RuntimeException("No matching addon for refContent: " + meta);
                    }
                } catch (EntityNotFoundException nf) {
                    throw new RuntimeException("Cannot lookup missing data for ref-content: " + meta, nf);
                }
            }
        } else {
            // An explicit article id is used as is. The add-on lookup only confirms that it exists
            // and throws when it does not.
            content.setArticleId(prop.getArticleId());
            try {
                // just as validation, search the matching addon
                articleAddOn = cwr.getArticleProvider().getAddOnById(prop.getArticleId());
            } catch (EntityNotFoundException nf) {
                throw new RuntimeException("Addon not found for refContent: " + meta, nf);
            }
        }
        if (articleAddOn == null) {
            // check/program structure
            throw new RuntimeException("articleAddOn not set -> broken code!");
        }

        return content;
    }

    /**
     * Produces a video object for a QR-code image area, with the video split into parts in the
     * order data. The cache key covers the video uri, max quadratic size, transcode flag and
     * target bitrate, so another area using the same video with the same settings reuses the
     * stored splits instead of transcoding again. Any transcoding failure falls back to splitting
     * the original file. Returns null when there is no uri or the area has no positive size.
     */
    protected TxTVideo produceVideoAsQRCode(ProducerContext context, AreaImage imageAbstraction, PropertiesVideo p,
                                            float transX, float transY, int curPosition) throws IOException {
        if (p.getVideoURI() == null || p.getVideoURI().toString().isEmpty()) {
            logger.warn("propertiesVideo declared by qrCode " + imageAbstraction.getArea().getId() + " has no uri, cannot produce that");
            return null;
        }

        // 1. check for cache content: if the file is created at an earlier stage, we reuse its splits.
        HashCalculator hc = Objects.getHashCalculator();
        hc.update(p.getVideoURI().toString());
        hc.update(p.getMaxQuadraticSize());
        hc.update(p.getTranscode());
        hc.update(p.getTargetBitrate());

        String hex = hc.getHash();
        TxTVideo video = (TxTVideo) context.getProductionCache().get(hex);
        if (video != null) {
            LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode found reusable rendered video: {}&{} from cache",
                    imageAbstraction.getArea().getId(), imageAbstraction.getArea().getId());
        }

        // 2. do the actual work
        LoggerFactory.getLogger(getClass()).info("processing video: {}", p.getVideoURI());

        final Id newVideoURL = p.getVideoURI();
        String partName = context.getName(newVideoURL);
        // A part name without a dot gets the extension of the uri's last segment, or ".mp4" if
        // that has none. For example, "holiday" with segment "clip.mov" becomes "holiday.mov".
        if (partName.indexOf('.') < 0) {
            int i = newVideoURL.getLastSegment().lastIndexOf('.');

            if (i >= 0) {
                partName += newVideoURL.getLastSegment().substring(i);
            } else {
                partName += ".mp4";
            }
        }

        // The size check uses the area's own units without density scaling; it only rejects empty
        // areas.
        int h = (int) (imageAbstraction.getArea().getHeight());
        int w = (int) (imageAbstraction.getArea().getWidth());

        if (h <= 0) {
            logger.warn("produceVideoAsQRCode: height of the vid is invalid: " + h);
            return null;
        }
        if (w <= 0) {
            logger.warn("produceVideoAsQRCode: width of the vid is invalid: " + w);
            return null;
        }


        Splits videoPart;
        if (video != null) {
            LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: reusing splits");
            videoPart = video.getSplits();
        } else {
            final XTCIFulfillmentProcessor.VideoProducerProgress videoProgress;
            Id bgPreviewUrl;
            // The progress preview is the explicit preview uri if set, else the image of the first
            // meta area, else the video itself.
            Area preferredMetaArea = getFirstMetaArea(imageAbstraction.getArea());
            if (p.getPreviewURI() != null) {
                bgPreviewUrl = p.getPreviewURI();
            } else if (preferredMetaArea != null && preferredMetaArea.hasAbstraction(AreaImage.class)) {
                bgPreviewUrl = preferredMetaArea.getAbstraction(AreaImage.class).getImage();
            } else {
                bgPreviewUrl = newVideoURL;
            }
            videoProgress = new XTCIFulfillmentProcessor.VideoProducerProgress(context.getProject().getId());
            videoProgress.setVideoUri(bgPreviewUrl);


            videoProgress.setCurrentStage(XTCIFulfillmentProcessor.PurchaseProgressStage.PREPARE);

            final File out;
            try {
                if (p.getTranscode()) {
                    final File in = DS.provideLocalFile(context.getVFSPool(), newVideoURL);
                    final VideoRecoder r = MediaFileFactory.createVideoRecoder(in);
                    LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: transcoding using {}", r);
                    final VideoRecoder.VideoCodecOptionsBuilder b = r.createOptionsBuilder();

                    // Codecs and container come from what this recoder reports, preferring H264
                    // and MP4; see determineVideoConfig.
                    StreamConfiguration streamConfiguration = determineVideoConfig(r);
                    b.setAudioCodec(streamConfiguration.audio);
                    b.setVideoCodec(streamConfiguration.video);
                    b.setContainer(streamConfiguration.format);

                    // MPEG4 gets a fixed bitrate. Other codecs get a window of 1000 around the
                    // target; for example, a target of 2000000 allows 1999000 to 2001000.
                    if (streamConfiguration.video == VideoRecoder.Codec.MPEG4) {
                        b.setMinimumBitrate(p.getTargetBitrate());
                        b.setAverageBitrate(p.getTargetBitrate());
                        b.setMaximumBitrate(p.getTargetBitrate());
                    } else {
                        b.setMinimumBitrate(p.getTargetBitrate() - 1000);
                        b.setAverageBitrate(p.getTargetBitrate());
                        b.setMaximumBitrate(p.getTargetBitrate() + 1000);
                    }
                    VideoInfo info = VideoCreatorQueue.decodeVideoInfo(context.getVFSPool(), newVideoURL).get();
                    // The frame rate is capped at 30 and truncated, so 29.97 becomes 29.
                    b.setFramesPerSecond((int) Math.min(info.getFramesPerSecond(), 30f));

                    Scale mqs = Scale.maxQuadratic(p.getMaxQuadraticSize());
                    Dimension sourceSize = info.getUnrotatedSize();
                    Dimension targetSize = mqs.apply(info.getUnrotatedSize());

                    // The size scaled by the max quadratic size is then snapped to the encoder's
                    // minimum and multiple-of-16 rules.
                    final Dimension size = nextValidSize(sourceSize, targetSize);
                    b.setMaxFrameWidth(size.getWidth());
                    b.setMaxFrameHeight(size.getHeight());

                    final VideoRecoder.VideoCodecOptions options = b.build();


                    LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: min={}kbit/sec, avg={}kbit/sec, max={}kbit/sec, " +
                                    "audio={}, video={}, container={}, fps={}, size={}",
                            options.getMinimumBitrate() / 1024, options.getAverageBitrate() / 1024, options.getMaximumBitrate() / 1024,
                            options.getAudioCodec(), options.getVideoCodec(), options.getContainer(), options.getFramesPerSecond(), size);

                    out = context.newFile(".mp4");

                    // The source bitrate is file bytes times eight over whole seconds. For
                    // example, 30000000 bytes over 60 s gives 4000000, and a threshold of 4800000;
                    // with a target of 5000000 the video is split unrecoded. A clip shorter than
                    // one second has 0 whole seconds, and the resulting ArithmeticException lands
                    // in the Throwable handler below.
                    final long currentBitRate = (in.length() * 8) / info.getLength().getAs(Scalar.UnitTime.SECONDS).longValue();
                    final double recodeThreshold = 1.2 * currentBitRate;
                    // skip recoding if the source bitrate, plus 20%, is still below the target bitrate
                    if (recodeThreshold < p.getTargetBitrate()) {
                        LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: should recode, however detected " +
                                        "that the source bitrate is lower, equal or less than 20% larger then the source bitrate ({}), " +
                                        "hence ignoring",
                                currentBitRate);
                        videoProgress.setVideoUri(bgPreviewUrl);
                        videoPart = context.newSplitFile(newVideoURL, videoProgress);
                    } else {

                        try {
                            // The callback forwards progress only when the whole percent changes
                            // and lets the recoder poll the context for interruption.
                            r.recodeVideo(in.getAbsolutePath(), out.getAbsolutePath(), options, new ProgressCallback<Float>() {
                                private int lastProgress = -1;

                                @Override
                                public void notifyProgress(Float reportedProgress) {
                                    final int p = (int) (reportedProgress * 100);
                                    if (lastProgress != p) {
                                        LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode video: {}%", lastProgress);
                                        lastProgress = (int) (reportedProgress * 100);
                                        context.notifyProgress(videoProgress.setProgress(lastProgress));
                                    }
                                }

                                @Override
                                public boolean isInterrupted() {
                                    return context.isInterrupted();
                                }

                                @Override
                                public void interrupt() {

                                }
                            });
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                        // recoding successful
                        LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: splitting transcoded video {}", out);
                        // The transcoded file is wrapped as a VFS id and split without a progress
                        // object.
                        videoPart = context.newSplitFile(VFS.wrap(out), null);

                    }

                } else {
                    LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: splitting without transcoding, because it has been disabled.");
                    videoPart = context.newSplitFile(newVideoURL, videoProgress);
                }
            } catch (Throwable t) {
                // failed to recode
                LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode: failed to transcode, thus ignoring and sending unencoded. Reason: ", t);
                // Any failure, including the codec or container errors from determineVideoConfig,
                // falls back to splitting the untouched source. An error thrown by this split
                // itself is not caught.
                videoPart = context.newSplitFile(newVideoURL, videoProgress);
            }
            // Completion is reported as 100 whether the video was recoded, split directly or split
            // after a failure.
            context.notifyProgress(videoProgress.setProgress(100));
        }

        TxTVideo x = new TxTVideo();
        relocate(imageAbstraction.getArea(), x, transY, transX, curPosition);
        // The file holds only the part name, not a path on disk; the video data travels in the
        // splits.
        x.setFile(new File(partName));
        x.setSplits(videoPart);
        x.setText(partName); // videourl default
        // The part name is the default text, replaced by the source's readable name when its
        // metadata can be fetched.
        DS.get(context.getVFSPool(), p.getVideoURI()).ifOk(dto -> {
            x.setText(DS.getReadableName(dto));
            return Result.none();
        });

        // put replaces any earlier entry under this key and returns it, which is logged as a
        // collision.
        TxTObject check = context.getProductionCache().put(hex, x);
        if (check != null) {
            LoggerFactory.getLogger(getClass()).warn("produceVideo collision in production cache with key {} new file {}, old file {}", hex, x.getFile(), check.getFile());
        }

        LoggerFactory.getLogger(getClass()).info("produceVideoAsQRCode success: {}&{} from {}", imageAbstraction.getArea().getId(),
                imageAbstraction.getArea().getId(), p.getVideoURI());
        return x;
    }

    /**
     * Returns the first meta area that UtilArea reports, or null when the area has none.
     */
    private Area getFirstMetaArea(Area area) {
        List<Area> list = UtilArea.getAllMetaAreas(area);
        if (list.isEmpty()) {
            return null;
        }

        return list.get(0);
    }

    /**
     * Enforces a minimum of 96x64 while keeping the ratio, then rounds each side down to a
     * multiple of 16. Example: target 100x56 keeps width 100 but is below 64 high, so it becomes
     * 114.29x64; the width rounds down to 112, giving 112x64. Since 96 and 64 are multiples of 16,
     * rounding down never drops below them.
     */
    private Dimension nextValidSize(Dimension sourceSize, Dimension targetSize) {
        float fw = targetSize.getWidth();
        float fh = targetSize.getHeight();
        // resolution must be exactly divisible by 16

        float minw = 96;
        float minh = 64;


        // Raising the width first scales the height by the same ratio; the height step below then
        // repairs any height still under 64.
        if (fw < minw) {
            float aspect_ratio = fw / fh;
            fh = minw / aspect_ratio;
            fw = minw;
        }

        if (fh < minh) {
            float aspect_ratio = fw / fh;
            fw = aspect_ratio * minh;
            fh = minh;
        }


        if (fw % 16 != 0) {
            // Scanning down at most 16 from the truncated value always finds a multiple of 16. For
            // example, 114.29 scans 114, 113, 112 and stops at 112.
            for (int j = (int) fw; j >= fw - 16; j--) {
                if (j % 16 == 0) {
                    fw = j;
                    break;
                }
            }
        }
        if (fh % 16 != 0) {
            for (int j = (int) fh; j >= fh - 16; j--) {
                if (j % 16 == 0) {
                    fh = j;
                    break;
                }
            }
        }
        LoggerFactory.getLogger(getClass()).info("scaling video to {}x{} from {}x{}", fw, fh, sourceSize.getWidth(), sourceSize.getHeight());
        return new Dimension((int) fw, (int) fh);
    }

    /**
     * Immutable triple of the audio codec, video codec and container chosen for one recode.
     */
    private static class StreamConfiguration {
        final VideoRecoder.Codec audio;
        final VideoRecoder.Codec video;
        final VideoRecoder.MediaContainerFormat format;

        public StreamConfiguration(VideoRecoder.Codec audio, VideoRecoder.Codec video, VideoRecoder.MediaContainerFormat format) {
            this.audio = audio;
            this.video = video;
            this.format = format;
        }
    }

    /**
     * Picks passthrough audio if offered, otherwise the last audio codec in getCodecs() order,
     * since the loop does not break. Video prefers H264, then MPEG4, then the last video codec
     * listed. The container is MP4 when both codecs support it, otherwise the first container
     * listed for the audio codec, which must also take the video codec. Every dead end throws
     * RuntimeException.
     */
    private StreamConfiguration determineVideoConfig(VideoRecoder r) {
        VideoRecoder.Codec audio = r.getCodecs().contains(VideoRecoder.Codec.PassthroughAudio) ? VideoRecoder.Codec.PassthroughAudio : null;
        if (audio == null) {
            for (VideoRecoder.Codec c : r.getCodecs()) {
                if (c.getType() == VideoRecoder.CodecType.Audio) {
                    audio = c;
                }
            }
        }

        VideoRecoder.Codec video = r.getCodecs().contains(VideoRecoder.Codec.H264) ? VideoRecoder.Codec.H264 : null;
        if (video == null) {
            video = r.getCodecs().contains(VideoRecoder.Codec.MPEG4) ? VideoRecoder.Codec.MPEG4 : null;
        }
        if (video == null) {
            for (VideoRecoder.Codec c : r.getCodecs()) {
                if (c.getType() == VideoRecoder.CodecType.Video) {
                    video = c;
                }
            }
        }

        if (audio == null) {
            throw new RuntimeException("the transcoder does not support any audio codec");
        }
        if (video == null) {
            throw new RuntimeException("the transcoder does not support any video codec");
        }

        Set<VideoRecoder.MediaContainerFormat> audioFormats = r.getContainers(audio);
        Set<VideoRecoder.MediaContainerFormat> videoFormats = r.getContainers(video);
        if (audioFormats.size() == 0) {
            throw new RuntimeException("the transcoder does not support writing " + audio + " into any container");
        }
        if (videoFormats.size() == 0) {
            throw new RuntimeException("the transcoder does not support writing " + video + " into any container");
        }

        VideoRecoder.MediaContainerFormat format;

        if (audioFormats.contains(VideoRecoder.MediaContainerFormat.MP4) && videoFormats.contains(VideoRecoder.MediaContainerFormat.MP4)) {
            format = VideoRecoder.MediaContainerFormat.MP4;
        } else {
            format = audioFormats.iterator().next();

            if (!videoFormats.contains(format)) {
                throw new RuntimeException("cannot choose a common container for " + audio + " and " + video);
            }

        }


        return new StreamConfiguration(audio, video, format);
    }

    /**
     * Draws a colour-stroke border into a single-page PDF sized to the area grown by the stroke on
     * each side. The border is placed through a detached SVG-type copy of the area's geometry and
     * z. The cache key is the area's intrinsic hash plus density and the text "border", and a hit
     * reuses the file. Returns null without border settings or with an empty size, and panics on
     * border settings other than a colour stroke.
     */
    protected TxTObject produceAreaBorder(final ProducerContext context, final Area area, final AreaBorder areaBorder, float trans_x, float trans_y,
                                          final int curPosition) throws Exception {

        if (areaBorder.getBorderSettings() == null) {
            logger.warn("produceAreaBorder: " + area.getId() + " does not have a defined border");
            return null;
        }

        Area border = area.getParentDocument().createDetachedArea(AreaType.SVG, area.getZ());
        border.setLeft(area.getLeft());
        border.setTop(area.getTop());
        border.setWidth(area.getWidth());
        border.setHeight(area.getHeight());
        border.setRotation(area.getRotation());

        LoggerFactory.getLogger(getClass()).info("produceAreaBorder: {}", area.getId());

        HashCalculator hc = Objects.getHashCalculator();
        area.hashIntrinsic(hc);
        hc.update(context.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue());
        hc.update("border");

        float innerInflate = 0f;

        if (area.hasAbstraction(AreaBorder.class)) {
            AreaBorder area_border = area.getAbstraction(AreaBorder.class);
            BorderSettings settings = area_border.getBorderSettings();
            if (settings instanceof BorderColorStroke.BorderSettingsColorStroke) {
                innerInflate = ((BorderColorStroke.BorderSettingsColorStroke) settings).width().get();
            }
        }

        // grow the area by the stroke width on each side
        float horizontal_inflate = (int) (innerInflate * 10F);
        // The stroke width times ten is truncated per side. Example: a 1.25 stroke gives 12, so a
        // 1000x500 area becomes 1024x524 and is moved 12 up and to the left.
        float vertical_inflate = (int) (innerInflate * 10F);
        // The current width is truncated to an int before the inflation is added, so a fractional
        // width loses its fraction.
        border.setWidth((int) border.getWidth() + (horizontal_inflate * 2f));
        border.setHeight((int) border.getHeight() + (vertical_inflate * 2f));
        border.move(-horizontal_inflate, -horizontal_inflate);


        String hex = hc.getHash();
        if (context.getProductionCache().containsKey(hex)) {
            TxTObject from_cache = context.getProductionCache().get(hex);
            TxTPDF p = new TxTPDF();
            relocate(border, p, trans_y, trans_x, curPosition);
            p.setFile(from_cache.getFile());

            LoggerFactory.getLogger(getClass()).info("produceAreaBorder from cache: {}", area.getId());
            return p;
        }

        ProjectDocument doc = (ProjectDocument) context.getProject().getModel().get();
        // The PDF density comes from the product's construction manual for the document's article,
        // not from the context's production density used in the cache key.
        final float dpi = context.getCWResources().getConstructionManualsProvider()
                .getProductionDensity(doc.getArticleIdAsInt()).getAs(Scalar.UnitDensity.DotsPerInch).floatValue();

        int h = (int) (border.getHeight());
        int w = (int) (border.getWidth());

        if (h <= 0) {
            logger.warn("produceAreaBorder: height of the border is invalid: " + h);
            return null;
        }
        if (w <= 0) {
            logger.warn("produceAreaBorder: width of the border is invalid: " + w);
            return null;
        }

        File file = context.newFile(ProducerContext.FileType.PDF);
        Document document = Document.createPDF(file, dpi);


        ICanvas canvas = document.beginPage(w, h);
        try {
            canvas.save();
            // The canvas is shifted by the inflation, so the stroke is drawn around the original
            // area inside the grown page.
            canvas.translate(horizontal_inflate, vertical_inflate);
            Lang.match(areaBorder.getBorderSettings(),
                    Lang.unmatched(x -> {
                        throw new Panic("implement me: unsupported border: " + x);
                    }),
                    Lang.is(BorderColorStroke.BorderSettingsColorStroke.class, color -> {
                        // The resolver reports the original area's width and height for any area
                        // passed in, and the scale of 1 keeps drawing in area units, matching the
                        // page size.
                        RenderFactory.renderBorderColorStroke(canvas, new AreaToPxScaleResolver() {
                            @Override
                            public float getTypesafeWidthMM(Area a) {
                                return area.getWidth();
                            }

                            @Override
                            public float getTypesafeHeightMM(Area a) {
                                return area.getHeight();
                            }
                        }, color, 1);
                        return None.NIL;
                    }));

            canvas.restore();
        } finally {
            document.endPage();
            document.close();
            document.destroy();
        }

        TxTPDF p = new TxTPDF();
        relocate(border, p, trans_y, trans_x, curPosition);
        p.setFile(file);


        // Only freshly drawn borders are stored; put returns any replaced entry, which is logged
        // as a collision.
        TxTObject check = context.getProductionCache().put(hex, p);
        if (check != null) {
            LoggerFactory.getLogger(getClass()).warn("produceAreaBorder collision in production cache with key {} new file {}, old file {}", hex, p.getFile(), check.getFile());
        }

        LoggerFactory.getLogger(getClass()).info("produceAreaBorder success: {}", area.getId());
        return p;

    }

    /**
     * Copies the overlay SVG once into a file keyed by the Id's JSON; an existing file is reused
     * without reading the source again. The rectangle and rotation are passed explicitly because
     * the overlay uses the enlarged decoration rectangle, not the area.
     */
    protected TxTSVG produceSVGRect(final ProducerContext context, final de.brilaro.cewe.wdyppm.v1.Rect areaSVG, int rotation, Id url, float trans_x,
                                    float trans_y, int curPosition) throws FileNotFoundException {
        LoggerFactory.getLogger(getClass()).info("produceSVGRect: {} {}", url, areaSVG.toString());

        File target = context.reuseFile(url.toJson(), ProducerContext.FileType.SVG);

        // create the file if not cached
        if (!target.exists()) {
            FileOutputStream fout = new FileOutputStream(target);
            try {
                Result<None, DSErr> result = DS.read(context.getVFSPool(), url, ref -> {
                    try {
                        Streams.transfer(ref, fout);
                        return Result.none();
                    } catch (IOException e) {
                        return Result.err(DSErr.auto(e));
                    }
                });

                // A read failure is logged and rethrown as an IOError; the finally block still
                // closes the output stream.
                if (result.hasErr()) {
                    result.logErr();
                    throw new IOError(result.getErr().asException());
                }
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        TxTSVG p = new TxTSVG();
        // relocateRect takes trans_x before trans_y, the reverse of relocate.
        relocateRect(areaSVG, rotation, p, trans_x, trans_y, curPosition);
        p.setFile(target);

        return p;
    }


    /**
     * Bakes the area's inner matrix into a copy of the SVG by wrapping the root's element children
     * in a group with a matrix transform. The file key is the SVG id's hash code plus the nine
     * matrix values, so the same SVG with another inner transform gets its own file while
     * identical ones share it. Returns null when the area has no SVG.
     */
    protected TxTSVG produceSVG(ProducerContext context, final AreaSVG areaSVG, float trans_x, float trans_y, int curPosition) throws IOException {
        LoggerFactory.getLogger(getClass()).info("produceSVG: {}", areaSVG.getArea().getId());

        if (areaSVG.getSVG() == null) {
            logger.warn("produceSVG " + areaSVG.getArea().getId() + " has no uri, cannot produce that");
            return null;
        }

        String hex = "" + areaSVG.getSVG().hashCode();
        // produce a unique hash based on the inner matrix
        float[] rootMatrix = new float[9];
        areaSVG.getInnerMatrix(rootMatrix);

        for (float aRootMatrix : rootMatrix) {
            hex = hex + "," + aRootMatrix;
        }
        File target = context.reuseFile(hex, ProducerContext.FileType.SVG);

        if (!target.exists()) {
            Result<org.w3c.dom.Document, DSErr> xmlOrErr = DS.read(context.getVFSPool(), areaSVG.getSVG(), ref -> {
                try {
                    org.w3c.dom.Document doc = XMLHelper.load(ref);
                    return Result.ok(doc);
                } catch (Exception e) {
                    return Result.err( DSErr.auto(e));
                }
            });

            if (xmlOrErr.hasErr()) {
                throw new IOException(xmlOrErr.getErr().asException());
            }


            org.w3c.dom.Document doc = xmlOrErr.get();
            List<Element> moveOutShit = new ArrayList<>();

            // Only element children are moved; text and comment nodes stay directly under the root
            // element.
            for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) { // remove all children from documentelement
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    moveOutShit.add((Element) n);
                }
            }

            for (Element el : moveOutShit) {
                doc.getDocumentElement().removeChild(el);
            }

            Element g = doc.createElement("g");
            Attr transform = doc.createAttribute("transform");
            // SVG's matrix(a,b,c,d,e,f) is the column order of a row-major 3x3, so a=m0, b=m3,
            // c=m1, d=m4, e=m2, f=m5. Locale.US keeps a dot as decimal separator; the identity
            // gives matrix(1.000000,0.000000,0.000000,1.000000,0.000000,0.000000).
            transform.setValue(String.format(Locale.US, "matrix(%f,%f,%f,%f,%f,%f)",
                    rootMatrix[0], rootMatrix[3],
                    rootMatrix[1], rootMatrix[4],
                    rootMatrix[2], rootMatrix[5]));

            g.setAttributeNode(transform);

            for (Element el : moveOutShit) { // append the children and the new container to the document element
                g.appendChild(el);
            }

            doc.getDocumentElement().appendChild(g);

            // write file to disk
            try {
                XMLHelper.transform(doc, new FileOutputStream(target));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }


        TxTSVG p = new TxTSVG();
        relocate(areaSVG.getArea(), p, trans_y, trans_x, curPosition);
        p.setFile(target);
        LoggerFactory.getLogger(getClass()).info("produceSVG success: {}", areaSVG.getArea().getId());
        return p;
    }


    /**
     * Renders an image area to a JPEG at the production density, with the scale clamped by
     * clampScale, copies metadata from the source and adds an alpha mask when the render has
     * transparent pixels. The image's unique id and the mask's reference object are both the hash
     * of the area id. The main result is cached under the area hash with density, and the mask
     * under the same key plus "_alpha". Returns a list of the image and, if present, its mask.
     */
    protected List<TxTObject> produceImage(ProducerContext context, final AreaImage image, float trans_x, float trans_y, int curPosition) throws Exception {
        if (image.getImage() == null) {
            logger.warn("areaimage " + image.getArea().getId() + " has no uri, cannot produce that");
            return null;
        }

        HashCalculator hc = Objects.getHashCalculator();
        image.getArea().hashIntrinsic(hc);
        hc.update(context.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue());
        String hex = hc.getHash();
        String alphaHex = hex + "_alpha";

        LoggerFactory.getLogger(getClass()).info("produceImage: {} referring to {} ({} uid:{})", image.getArea().getId(), image.getImage(), hex,
                image.getArea().getId().hashCode());
        // On a cache hit a new placement is built around the cached file. The cached mask is
        // reused only if its file still exists, so a deleted mask file means no mask rather than a
        // broken reference.
        if (context.getProductionCache().containsKey(hex)) {
            TxTObject rawImage = context.getProductionCache().get(hex);

            TxTImage p = new TxTImage();
            relocate(image.getArea(), p, trans_y, trans_x, curPosition);
            p.setUniqueId(image.getArea().getId().hashCode()); // reference to mask
            setOptimizationBasedOnEffects(image, p);
            p.setFile(rawImage.getFile());

            Result<DTO, DSErr> sourceMetadata = DS.get(context.getVFSPool(), image.getImage());

            if (sourceMetadata.isOk()) {
                p.setText(DS.getReadableName(sourceMetadata.get()));
            }

            XTCIFulfillmentProcessor.AreaProducerProgress areaProgress = new XTCIFulfillmentProcessor.AreaProducerProgress(context.getProject().getId());
            areaProgress.setProducedArea(rawImage.getFile(), image.getArea().getId());
            context.notifyProgress(areaProgress);

            LoggerFactory.getLogger(getClass()).info("produceImage success: {} from cache", image.getArea().getId());
            TxtAlphaMask alpha = (TxtAlphaMask) context.getProductionCache().get(alphaHex);
            if (alpha != null) {
                File referenced = alpha.getFile();
                if (referenced.exists()) {
                    alpha = new TxtAlphaMask();
                    alpha.setFile(referenced);
                    alpha.setRefObject(image.getArea().getId().hashCode());
                } else {
                    alpha = null;
                }
            }

            List<TxTObject> images = new ArrayList<>(2);
            images.add(p);

            if (alpha != null) {
                images.add(alpha);
            }

            return images;
        }

        ProjectDocument doc = (ProjectDocument) context.getProject().getModel().get();
        float overscale = context.getHintOverscale();

        if (context.getProductionDensity() == null) {
            throw new RuntimeException("the current context does not provide a productionDensity. This is the callers fault.");
        }

        // Same size calculation as produceAlphaMask. Here w and h only serve the validity check,
        // because the rendered bitmap follows the clamped scale instead.
        float dpmm = context.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue() * overscale;
        float sc = dpmm / 10f;
        int h = (int) (image.getArea().getHeight() * sc);
        int w = (int) (image.getArea().getWidth() * sc);

        if (h <= 0) {
            logger.warn("produceImageArea: height of the img is invalid: " + h);
            return null;
        }
        if (w <= 0) {
            logger.warn("produceImageArea: width of the img is invalid: " + w);
            return null;
        }

        final IGraphics skia = SkiaGraphics.getInstance();

        float scale = clampScale(context, image, sc);


        TxTImage p = new TxTImage();
        p.setUniqueId(image.getArea().getId().hashCode()); // reference to mask

        RImage render_image = (RImage) WDYPPM2Render.convert((CWProject) context.getProject(), image.getArea());


        // The buffer is rendered at the clamped scale; the finally block below destroys it on
        // every path, including failed encoding.
        final IBitmap buffer = RenderFactory.renderImage(skia, render_image, context.getVFSPool(), scale);

        TxtAlphaMask alpha0 = null;
        try {
            LoggerFactory.getLogger(this.getClass()).info("created buffer {}x{}", buffer.getWidth(), buffer.getHeight());

            File file = context.newFile(ProducerContext.FileType.JPG);
            skia.encodeFile(buffer, file, IGraphics.IImageFormat.JPEG, context.getHintCompressionQuality());
            // Metadata is copied right after encoding. A source whose metadata cannot be fetched
            // throws IOException and aborts this image.
            transferMetaData(context.getVFSPool(), render_image.getFile(), file);
            if (UtilBitmap.containsTransparentPixels(buffer)) {
                logger.info("producing alpha-mask for an image which has transparent pixels based on file " + image.getImage());
                IBitmap alpha = UtilBitmap.extractAlpha(buffer);
                try {
                    // The mask file comes from reuseFile under the alpha key, so the same area at
                    // the same density writes to the same mask file.
                    File mask_path = context.reuseFile(alphaHex, ProducerContext.FileType.JPG);
                    skia.encodeFile(alpha, mask_path, IGraphics.IImageFormat.JPEG, context.getHintCompressionQuality());
                    alpha0 = new TxtAlphaMask();
                    alpha0.setFile(mask_path);
                    alpha0.setRefObject(image.getArea().getId().hashCode());
                    context.getProductionCache().put(alphaHex, alpha0);
                } finally {
                    alpha.destroy();
                }
            }


            XTCIFulfillmentProcessor.AreaProducerProgress areaProgress = new XTCIFulfillmentProcessor.AreaProducerProgress(context.getProject().getId());
            areaProgress.setProducedArea(file, image.getArea().getId());
            context.notifyProgress(areaProgress);

            // Placement and file are set only after the mask and progress steps succeed.
            relocate(image.getArea(), p, trans_y, trans_x, curPosition);
            p.setFile(file);
        } finally {
            buffer.destroy();
        }


        p.getFile();

        Result<DTO, DSErr> sourceMetadata = DS.get(context.getVFSPool(), image.getImage());

        if (sourceMetadata.isOk()) {
            p.setText(DS.getReadableName(sourceMetadata.get()));
        }

        setOptimizationBasedOnEffects(image, p);
        // The EXIF check runs only while the image is still marked for optimization after the
        // effects check.
        if (p.isOptimize()) {
            setOptimizationBasedOnExif(image, p);
        }

        // put returns any entry it replaces, which is logged as a collision.
        TxTObject check = context.getProductionCache().put(hex, p);
        if (check != null) {
            LoggerFactory.getLogger(getClass()).warn("produceImage collision in production cache with key {} new file {}, old file {}", hex, p.getFile(), check.getFile());
        }

        LoggerFactory.getLogger(getClass()).info("produceImage success: {}", image.getArea().getId());

        List<TxTObject> images = new ArrayList<>(2);
        images.add(p);

        if (alpha0 != null) {
            images.add(alpha0);
        }

        return images;

    }


    /**
     * Any image effect turns optimization off; without effects the flag is left as it is.
     */
    private void setOptimizationBasedOnEffects(final AreaImage image, final TxTImage txtImage) {
        if (image.getImageEffects() != null && image.getImageEffects().size() > 0) {
            txtImage.setOptimize(false);
        }
    }


    /**
     * Turns optimization off at the first EXIF value containing either signature, matched
     * case-sensitively. The tags are read from the produced JPEG, so only what transferMetaData
     * copied there is seen.
     */
    private void setOptimizationBasedOnExif(final AreaImage image, final TxTImage txtImage) {
        // software signatures in the EXIF data which disable the optimization
        String[] signaturesPreventingOptimization = {"Lightroom", "Photoshop"};

        final MetaTags loadedEXIF = MetaTags.loadFromFile(txtImage.getFile().getAbsolutePath());


        for (String exftData : loadedEXIF.getEntries().values()) {
            for (String signature : signaturesPreventingOptimization) {
                if (exftData != null && exftData.contains(signature)) {
                    txtImage.setOptimize(false);
                    return; // first match is enough
                }
            }

        }

    }


    /**
     * When the source DTO carries typed EXIF, it is written onto the target in UPDATE_EXISTING
     * mode and true is returned. Otherwise only Orientation and ColorSpace are copied from the
     * source stream, and the result tells whether that copy worked. A failed metadata lookup
     * throws IOException.
     */
    private boolean transferMetaData(DataSourcePool dataSourcePool, Id img, File target) throws IOException {
        Result<DTO, DSErr> ds = DS.get(dataSourcePool, img);

        if (ds.hasErr()) {
            throw new IOException(ds.getErr().asException());
        }

        DTO dto = ds.get();


        MetaTags.TypedExif exif = dto.get(DTTypedExif.class, null);

        if (exif != null) {
            exif.writeTags(target, MetaTags.TypedExif.WriteMode.UPDATE_EXISTING);
            return true;
        }

        return DS.read(dataSourcePool, img, ref -> {
            if (!MetaTags.transferTags(ref, target, "Orientation", "ColorSpace")) {
                LoggerFactory.getLogger(getClass()).warn("failed to transfer tags from {} to {}", target);
                return Result.ok(false);
            }
            return Result.ok(true);
        }).get();
    }

    /**
     * Copies only the Orientation tag; the finally block closes the stream even when the copy
     * throws.
     */
    private void transferAndClose(final InputStream inputStream, final File ni) throws IOException {
        try {
            if (!MetaTags.transferTags(inputStream, ni, "Orientation")) {
                LoggerFactory.getLogger(getClass()).warn("failed to transfer tags from {} to {}", ni);
            }
        } finally {
            inputStream.close();
        }
    }


    /**
     * try to reduce scaling by looking if we have enough pixels or already to many pixels
     */
    private float clampScale(final ProducerContext context, final AreaImage image, float in) throws IOException {
        // The rounded pixel size of the area at the requested scale; its ratio is the reference
        // for the check at the end.
        float print_px_w = AbsRenderElementProduction.round(image.getArea().getWidth() * in);
        float print_px_h = AbsRenderElementProduction.round(image.getArea().getHeight() * in);

        Matrix matrix = new Matrix();
        float[] matrixElements = new float[9];
        image.getImageMatrix(matrixElements);
        matrix.setValues(matrixElements);

        ImageInfo info = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), context.getVFSPool(), image.getImage(),
                new BitmapLookAndFeel.LoadFlag[0]).get();

        // The decoded image's rotated size is what the needed pixels below are compared against.
        Dimension unroatatedSize = info.getRotatedSize();

        // determine the scale factors of the matrix by mapping the unit axes without translation
        float[] xaxis = {1, 0};
        float[] yaxis = {0, 1};

        // Zeroing the translation entries, indices 2 and 5 of the row-major 3x3, leaves only scale
        // and rotation. The lengths of the mapped unit axes are then the axis scales, even when
        // rotated: a matrix scaling by 2 and turning 90 degrees maps (1,0) to (0,2), so xscale is
        // 2.
        Matrix forScaleDetection = new Matrix();
        matrixElements[2] = 0;
        matrixElements[5] = 0;
        forScaleDetection.setValues(matrixElements);
        forScaleDetection.mapPoints(xaxis);
        forScaleDetection.mapPoints(yaxis);

        float xscale = (float) Math.sqrt(xaxis[0] * xaxis[0] + xaxis[1] * xaxis[1]);
        float yscale = (float) Math.sqrt(yaxis[0] * yaxis[0] + yaxis[1] * yaxis[1]);

        // Needed pixels are source pixels times the requested scale times the image matrix scale.
        // Example: a 4000x3000 image at 1.8 with axis scales of 2 needs 14400x10800, which exceeds
        // the source. The scale then becomes 1 / (1.8 * 2), about 0.278.
        int needWidth = (int) (unroatatedSize.getWidth() * in * xscale);
        int needHeight = (int) (unroatatedSize.getHeight() * in * yscale);


        LoggerFactory.getLogger(getClass()).info("areaSize {}x{} needs source image of {}x{}. The max resolution is {}x{}",
                print_px_w, print_px_h, needWidth, needHeight, unroatatedSize.getWidth(), unroatatedSize.getHeight());
        float result = in;
        if (needWidth > unroatatedSize.getWidth() || needHeight > unroatatedSize.getHeight()) {
            float area_scale = in * (Math.min(xscale, yscale));
            result = 1f / area_scale;
            LoggerFactory.getLogger(getClass()).info("clamping printscale to {}, because source image has not more pixels", result);
        }

        // A scale that rounds the width to 0 is raised to one over the width. For example, width
        // 2000 at 0.0002 rounds 0.4 to 0, so the scale becomes 0.0005 for 1 unit. The height check
        // then uses this updated scale.
        float calculatedWidth = AbsRenderElementProduction.round(image.getArea().getWidth() * result);
        if (calculatedWidth == 0) {
            result = 1f / image.getArea().getWidth();
            LoggerFactory.getLogger(getClass()).info("calculated scale would cause to small rendering for width {}->0. Increased to {}", image.getArea().getWidth() * result, result);
        }

        float calculatedHeight = AbsRenderElementProduction.round(image.getArea().getHeight() * result);
        if (calculatedHeight == 0) {
            result = 1f / image.getArea().getHeight();
            LoggerFactory.getLogger(getClass()).info("calculated scale would cause to small rendering for height {}->0. Increased to {}", image.getArea().getHeight() * result, result);
        }

        // keep the ratio of the area; if the clamped scale would change it, fall back to the requested scale
        float neededRatio = print_px_w / print_px_h;
        // If the rounded ratio at the clamped scale drifts more than 0.01 from the requested one,
        // the requested scale is restored. Example: a 1000x333 area at 1.8 has ratio 1800/599,
        // about 3.005; at 0.01 it would be 10/3, about 3.333, so 1.8 is used.
        float productionRatio = (float) AbsRenderElementProduction.round(image.getArea().getWidth() * result)
                / AbsRenderElementProduction.round(image.getArea().getHeight() * result);
        float diff = Math.abs(productionRatio - neededRatio);
        if (diff > 0.01f) {
            LoggerFactory.getLogger(getClass()).warn("cewe scale bug directive active: neededRatio {} but would produce {}", neededRatio, productionRatio);
            result = in;
            float res = (float) AbsRenderElementProduction.round(image.getArea().getWidth() * result)
                    / AbsRenderElementProduction.round(image.getArea().getHeight() * result);
            LoggerFactory.getLogger(getClass()).warn("...increased scale to {}. New ratio would be {}", result, res);
        }

        return result;
    }

    /**
     * Blank or missing markup yields null. The context flag then chooses between a PDF and a PNG
     * embedded in an SVG.
     */
    protected TxTObject produceHTML(ProducerContext context, final AreaHtml areaHtml, float trans_x, float trans_y, int curPosition) throws Exception {

        if (areaHtml.getMarkup() == null || UtilText.isBlank(areaHtml.getMarkup())) {
            logger.warn("areatext " + areaHtml.getArea().getId() + " has no markup, cannot produce that");
            return null;
        }

        if (context.isProduceTextAsPDF()) {
            return produceHTML_asPDF(context, areaHtml, trans_x, trans_y, curPosition);
        }

        return produceHTML_asPngInSVG(context, areaHtml, trans_x, trans_y, curPosition);
    }


    /**
     * Renders the text as a single-page PDF sized to the area at the product's density. A
     * background colour with any alpha is painted first. The cache key uses the context's whole
     * dots per millimetre, while the page size uses the product density from the construction
     * manual, as a float.
     */
    private TxTObject produceHTML_asPDF(ProducerContext context, final AreaHtml areaHtml, float trans_x, float trans_y, int curPosition) throws Exception {
        LoggerFactory.getLogger(getClass()).info("produceHTML_asPDF: {}", areaHtml.getArea().getId());

        HashCalculator hc = Objects.getHashCalculator();
        areaHtml.getArea().hashIntrinsic(hc);
        hc.update(context.getProductionDensity().getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue());
        String hex = hc.getHash();

        if (context.getProductionCache().containsKey(hex)) {
            TxTPDF p = new TxTPDF();
            relocate(areaHtml.getArea(), p, trans_y, trans_x, curPosition);
            p.setFile(context.getProductionCache().get(hex).getFile());
            LoggerFactory.getLogger(getClass()).info("produceHTML_asPDF from cache: {}", areaHtml.getArea().getId());
            return p;
        }

        ProjectDocument doc = (ProjectDocument) context.getProject().getModel().get();

        final float dpi = context.getCWResources().getConstructionManualsProvider()
                .getProductionDensity(doc.getArticleIdAsInt()).getAs(Scalar.UnitDensity.DotsPerInch).floatValue();

        float dpmm = context.getCWResources().getConstructionManualsProvider()
                .getProductionDensity(doc.getArticleIdAsInt()).getAs(Scalar.UnitDensity.DotsPerMillimeter).floatValue();
        // Example: 11.81 dpmm gives sc 1.181, so an 800x300 area becomes a 944x354 page.
        float sc = dpmm / 10f;
        int h = (int) (areaHtml.getArea().getHeight() * sc);
        int w = (int) (areaHtml.getArea().getWidth() * sc);

        if (h <= 0) {
            logger.warn("produceHTMLArea: height of the text is invalid: " + h);
            return null;
        }
        if (w <= 0) {
            logger.warn("produceHTMLArea: width of the text is invalid: " + w);
            return null;
        }

        File file = context.newFile(ProducerContext.FileType.PDF);

        RHTML render_text = (RHTML) WDYPPM2Render.convert((CWProject) context.getProject(), areaHtml.getArea());

        final Document document = Document.createPDF(file, dpi);

        final ICanvas canvas = document.beginPage(w, h);
        int bgcolor = areaHtml.getBackgroundColor();
        if (Color.alpha(bgcolor) > 0) {
            // copy the background color of the text area onto the page
            canvas.drawColor(bgcolor);
        }

        try {
            RenderFactory.renderHtml(canvas, render_text, sc);
        } finally {
            document.endPage();
            document.close();
            document.destroy();
        }


        TxTPDF p = new TxTPDF();
        relocate(areaHtml.getArea(), p, trans_y, trans_x, curPosition);
        p.setFile(file);

        // Only freshly rendered PDFs are stored; put returns any replaced entry, which is logged
        // as a collision.
        TxTObject check = context.getProductionCache().put(hex, p);
        if (check != null) {
            LoggerFactory.getLogger(getClass()).warn("produceHTMLAsPDF collision in production cache with key {} new file {}, old file {}", hex, p.getFile(), check.getFile());
        }

        LoggerFactory.getLogger(getClass()).info("produceHTML_asPDF success: {}", areaHtml.getArea().getId());


        return p;

    }


    /**
     * Renders the text into a PNG and embeds it into an SVG file.
     */
    @Deprecated
    private TxTObject produceHTML_asPngInSVG(ProducerContext context, final AreaHtml areaHtml, float trans_x, float trans_y, int curPosition) throws Exception {
        LoggerFactory.getLogger(getClass()).info("produceHTML_asPngInSVG: {}", areaHtml.getArea().getId());

        ProjectDocument doc = (ProjectDocument) context.getProject().getModel().get();
        // The text is rasterised at twice the product's whole dots per millimetre. Example: 12
        // dpmm gives 24 and sc 2.4, so an 800x300 area becomes a 1920x720 PNG inside an 800x300
        // SVG. Nothing is cached on this path.
        float dpmm = context.getCWResources().getConstructionManualsProvider()
                .getProductionDensity(doc.getArticleIdAsInt()).getAs(Scalar.UnitDensity.DotsPerMillimeter).intValue() * 2F;
        float sc = dpmm / 10f;
        int h = (int) (areaHtml.getArea().getHeight() * sc);
        int w = (int) (areaHtml.getArea().getWidth() * sc);

        if (h <= 0) {
            logger.warn("produceHTMLArea: height of the text is invalid: " + h);
            return null;
        }
        if (w <= 0) {
            logger.warn("produceHTMLArea: width of the text is invalid: " + w);
            return null;
        }

        RHTML render_text = (RHTML) WDYPPM2Render.convert((CWProject) context.getProject(), areaHtml.getArea());

        // The bitmap is released in the finally block right after encoding, before the SVG is
        // built, even if encoding fails.
        IBitmap bitmap = RenderFactory.renderHtml(SkiaGraphics.getInstance(), render_text, sc);


        File fileHtmlAsPng;
        try {
            fileHtmlAsPng = context.newFile(ProducerContext.FileType.PNG);
            SkiaGraphics.getInstance().encodeFile(bitmap, fileHtmlAsPng, IGraphics.IImageFormat.PNG, 100);
        } finally {
            bitmap.destroy();
        }

        File fileHtmlAsSVG = context.newFile(ProducerContext.FileType.SVG);

        createSVGFile(fileHtmlAsPng, fileHtmlAsSVG, (int) areaHtml.getArea().getWidth(), (int) areaHtml.getArea().getHeight());


        TxTSVG p = new TxTSVG();
        relocate(areaHtml.getArea(), p, trans_y, trans_x, curPosition);
        p.setFile(fileHtmlAsSVG);

        LoggerFactory.getLogger(getClass()).info("produceHTML_asPngInSVG success: {}", areaHtml.getArea().getId());

        return p;

    }

    /**
     * Sizes are stored in tenths of a millimetre, and X/Y are the centre: left plus the truncated
     * half width plus the translation. Example: left 100, width 301 and trans_x -30 give 100 + 150
     * - 30 = 220. Rotation is truncated to whole degrees, and z is the given position.
     */
    protected static void relocate(final Area area, TxTObject x, float trans_y, float trans_x, int curPosition) {
        x.setHeight(Scalar.UnitLength.length(area.getHeight(), Scalar.UnitLength.TenthsOfAMillimeter));
        x.setWidth(Scalar.UnitLength.length(area.getWidth(), Scalar.UnitLength.TenthsOfAMillimeter));
        x.setRotation((int) area.getRotation());
        x.setZ(curPosition);
        x.setX(Scalar.UnitLength.length(area.getLeft() + (int) (area.getWidth() / 2f) + trans_x, Scalar.UnitLength.TenthsOfAMillimeter));
        x.setY(Scalar.UnitLength.length(area.getTop() + (int) (area.getHeight() / 2f) + trans_y, Scalar.UnitLength.TenthsOfAMillimeter));

    }


    /**
     * Same centre arithmetic as relocate, but taking a bare rectangle and an explicit rotation,
     * with trans_x before trans_y.
     */
    protected static void relocateRect(final de.brilaro.cewe.wdyppm.v1.Rect rect, int rotation, TxTObject x, float trans_x, float trans_y, int curPosition) {
        x.setHeight(Scalar.UnitLength.length(rect.getHeight(), Scalar.UnitLength.TenthsOfAMillimeter));
        x.setWidth(Scalar.UnitLength.length(rect.getWidth(), Scalar.UnitLength.TenthsOfAMillimeter));
        x.setRotation(rotation);
        x.setZ(curPosition);
        x.setX(Scalar.UnitLength.length(rect.getLeft() + (int) (rect.getWidth() / 2f) + trans_x, Scalar.UnitLength.TenthsOfAMillimeter));
        x.setY(Scalar.UnitLength.length(rect.getTop() + (int) (rect.getHeight() / 2f) + trans_y, Scalar.UnitLength.TenthsOfAMillimeter));

    }


    /**
     * creates a SVG file from a given png file and the length specifications.
     */
    @Deprecated
    protected void createSVGFile(File fileHtmlAsPng, File fileHtmlAsSVG, Integer widthInMM, Integer heightInMM) throws ParserConfigurationException, IOException, TransformerException {
        // create svg document and image attributes
        DocumentBuilderFactory documentBuilderFactory;
        // The document is built in memory and written once at the end.
        DocumentBuilder documentBuilder;
        Element image;
        org.w3c.dom.Document doc;

        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilder = documentBuilderFactory.newDocumentBuilder();

        doc = documentBuilder.newDocument();
        // The namespace declarations are set as plain attributes on the root. The root's width and
        // height get a "px" suffix, so 800 becomes "800px", while the image element gets the bare
        // numbers.
        Element rootElement = doc.createElement("svg");
        doc.appendChild(rootElement);

        Attr attribute = doc.createAttribute("xmlns");
        attribute.setValue("http://www.w3.org/2000/svg");
        rootElement.setAttributeNode(attribute);

        attribute = doc.createAttribute("xmlns:xlink");
        attribute.setValue("http://www.w3.org/1999/xlink");
        rootElement.setAttributeNode(attribute);

        rootElement.setAttribute("width", widthInMM + "px");
        rootElement.setAttribute("height", heightInMM + "px");

        image = doc.createElement("image");
        rootElement.appendChild(image);

        // add image length specs
        attribute = doc.createAttribute("width");
        attribute.setValue(widthInMM.toString());
        image.setAttributeNode(attribute);

        attribute = doc.createAttribute("height");
        attribute.setValue(heightInMM.toString());
        image.setAttributeNode(attribute);

        // read png file into byte array
        byte[] bytes = new byte[(int) fileHtmlAsPng.length()];
        // The buffer is sized from the file length cast to int, and the whole PNG is read into it.
        FileInputStream fin = new FileInputStream(fileHtmlAsPng);
        try {
            fin.read(bytes);
        } finally {
            fin.close();
        }

        // add base64 encoded string to svg image
        String base64Encoded = Base64.encodeToString(bytes, 0);
        // The PNG is embedded as a base64 data URI, so the SVG does not depend on the PNG file
        // staying on disk.
        attribute = doc.createAttribute("xlink:href");
        attribute.setValue("data:image/png;base64," + base64Encoded);
        image.setAttributeNode(attribute);

        // save svg document
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // A default transformer writes the DOM to the file, and the finally block closes the
        // stream even when the transform fails.
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult();
        FileOutputStream fout = new FileOutputStream(fileHtmlAsSVG);
        result.setOutputStream(fout);
        try {
            transformer.transform(source, result);
        } finally {
            fout.close();
        }
    }


    /**
     * Hook that convertGenericPage calls for every area before any other step, using the returned
     * area in its place; convert passes null, so no customization happens there.
     */
    public interface AreaCustomizer {
        Area customize(ProducerContext context, Area in);
    }
}
