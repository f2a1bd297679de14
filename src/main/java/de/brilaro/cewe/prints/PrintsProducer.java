/*
 * Turns each print of a project's print order model into an order position that points at a scaled
 * image file, then attaches an exported project file to the last position. produce walks the
 * prints in order and calls generate for each one. generate resizes and encodes the image through
 * the shared Skia graphics instance, and names its output through the context so that an image
 * already encoded at the same scale is taken from disk. Progress is reported after each print, and
 * an interruption of the context aborts the whole run.
 */
package de.brilaro.cewe.prints;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.MetaTags;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.skia.ImageDecoder;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.model.TxTMetafile;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;

/**
 * Responsible for creating all orderable versions of the individual prints from PrintsOrderModel
 */
public class PrintsProducer implements XTCIProducer
{

    /**
     * Returns one position per print in model order; inaP multiplies every print's quantity, so a
     * print ordered 3 times with inaP 2 yields a quantity of 6.
     */
    @Override
    public List<OrderPosition> produce(ProducerContext context, int inaP) throws Exception
    {

        CWProject<?> project     = context.getProject();
        PrintsOrderModel prints  = project.getAbstraction(PrintsOrderModel.class).get();
        List<PrintsOrderModel.OrderAbsModelPrint> printOrders = prints.getPrints();
        String projectName = project.getDisplayName();
        // The progress object carries the project id, the current stage and the image being
        // handled; it is sent to the context after each print.
        XTCIFulfillmentProcessor.PrintProducerProgress producerProgress = new XTCIFulfillmentProcessor.PrintProducerProgress(context.getProject().getId());
        producerProgress.setCurrentStage(XTCIFulfillmentProcessor.PurchaseProgressStage.PREPARE);



        List<OrderPosition> result = new ArrayList<>(printOrders.size());

        Map<String, File> fileMap = new HashMap<String, File>();



        for(int i = 0, len = printOrders.size(); i < len; i++)
        {
            PrintsOrderModel.OrderAbsModelPrint printOrder = printOrders.get(i);
            OrderPosition op = new OrderPosition();
            op.initParts();
            op.setArchive(false);
            op.setArtId(printOrder.getArticleId());
            // Every position gets the same title, the project's display name cut to at most 128
            // characters.
            op.setTitle(clampTitle(projectName));
            op.setOptimize(true);
            op.setQuantity(printOrder.getQuantity() * inaP);
            op.setLabMontage(true);
            op.setUnitsPerMM(10);

            OrderPositionPart orderPositionPart = new OrderPositionPart();
            File clipped = DS.provideLocalFile(context.getVFSPool(), printOrder.getImage());
            File toCew;

            // The key joins the article id and the image id, so the same image under two articles
            // gives two different keys.
            String key_file = printOrder.getArticleId() + printOrder.getImage().toString();
            if(fileMap.containsKey(key_file))
            {
                toCew = fileMap.get(key_file);
            }else
            {
                // generate does the scaling and encoding and may return a file already on disk for
                // this image and scale.
                toCew = generate(context, prints, printOrder, clipped);
            }

            orderPositionPart.setFilename(toCew.getAbsolutePath());
            // The size is read from the file as written and narrowed to int.
            orderPositionPart.setFilesize((int) toCew.length());
            orderPositionPart.setOptimize(true);
            orderPositionPart.setOrderPartId(0);
            orderPositionPart.setText(toCew.getName());
            orderPositionPart.setType("file");

            op.getParts().getParts().add(orderPositionPart);
            result.add(op);

            producerProgress.setCurrentPrint(printOrder.getImage());
            // The fraction is computed before the print counts as done, so four prints report 0,
            // 0.25, 0.5 and 0.75.
            context.notifyProgress(producerProgress.setProgress((float) i / (float) printOrders.size()));

            // Checked after each print; throwing here discards every position built so far.
            if(context.isInterrupted())
            {
                throw new InterruptedException();
            }
        }



        // The project file is built only after all images, and null means the export failed or
        // threw.
        TxTMetafile metafile = produceProjectFile(context);

        // The project file is added only to the last position's parts; with no prints it is
        // dropped.
        if (metafile != null && result.size() > 0)
        {
            OrderPosition op = result.get(result.size() - 1);
            if(null != op.getParts() && null != op.getParts().getParts())
                op.getParts().getParts().add(metafile.asOrderPositionPart());
        }

        return result;
    }

    /**
     * Exports the project as an RCWX file into a new file from the context and wraps it for the
     * order; any error, returned or thrown, is logged and turns into null so the order goes ahead
     * without it.
     */
    private TxTMetafile produceProjectFile(ProducerContext context)
    {
        try
        {
            CWProject<?> project = context.getProject();


            File dest = context.newFile(ProducerContext.FileType.RCWX);
            Result<None, DSErr> res = project.getProjects().exportRCWX(project.getId(), dest).logErr();
            if (res.hasErr())
            {
                return null;
            }

            res.get();

            return new TxTMetafile(dest);
        }catch(Exception e)
        {
            LoggerFactory.getLogger(getClass().getSimpleName()).error("not able to add project-meta-file", e);
            return null;
        }
    }

    /**
     * Keeps the first 128 characters of a title; null becomes an empty string and shorter titles
     * are returned whole.
     */
    private String clampTitle(String institle)
    {
        if (null == institle)
            return "";

        return institle.substring(0, Math.min(128, institle.length()));
    }

    /**
     * Scales the image down to the print's target resolution and encodes it,
     * reusing an already generated file for the same scale.
     */
    private File generate(ProducerContext context, PrintsOrderModel inab, PrintsOrderModel.OrderAbsModelPrint printOrder, File clipped) throws IOException, EntityNotFoundException
    {
        IGraphics sg = SkiaGraphics.getInstance();
        File out = null;
        if(clipped == null)
        {
            throw new IllegalArgumentException();
        }

        // The article's resolution is read in dots per millimetre and multiplied by the context's
        // overscale hint; the product is truncated to a whole number before it is stored as a
        // float.
        Scalar<Scalar.UnitDensity> density = inab.getResolution(printOrder.getArticleId());
        Scalar<Scalar.UnitDensity> inaDensity = density.getAs(Scalar.UnitDensity.DotsPerMillimeter);
        float targetDPI = (int) (inaDensity.floatValue() * context.getHintOverscale());

        // Only an explicit PNG hint keeps PNG; null or any other file type falls back to JPG.
        ProducerContext.FileType outFormat = context.getHintFileType();
        if(outFormat == null || outFormat != ProducerContext.FileType.PNG)
        {
            outFormat = ProducerContext.FileType.JPG;
        }

        Scalar<Scalar.UnitLength> width = printOrder.getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter);
        Scalar<Scalar.UnitLength> height = printOrder.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter);

        // The print size in tenths of a millimetre is divided by 10 to get millimetres and
        // multiplied by dots per millimetre. A 150 by 100 mm print at 12 dots per mm with
        // overscale 1 gives 1800 by 1200 pixels, and the shorter side, 1200, drives the scale.
        int targetWidthPx = (int) ((width.floatValue() / 10) * targetDPI);
        int targetHeightPx = (int) ((height.floatValue() / 10) * targetDPI);
        int minWidthPX = Math.min(targetWidthPx,targetHeightPx);

        try
        {
            float scaleFloat = (float)minWidthPX;
            Dimension originalSize = ImageDecoder.decodeInfo(clipped).getSize();
            if(originalSize==null){
                throw new NullPointerException("Can't decode dimensions for image: "+clipped.getAbsolutePath());
            }
            // The shorter sides of target and source are compared, so a landscape print made from
            // a portrait photo uses the same ratio as an upright one.
            float originalWidthPX = Math.min(originalSize.getWidth(), originalSize.getHeight());

            // A 4000 by 3000 source against the 1200 pixel target gives 1200 / 3000 = 0.4; a 1000
            // by 800 source would give 1.5, which is capped to 1 so images are never enlarged.
            scaleFloat /= originalWidthPX;
            if(scaleFloat > 1.0f){
                LoggerFactory.getLogger(getClass()).info("scale would be larger than original src, avoiding scale to "+scaleFloat);
                scaleFloat = 1.0f;
            }

            double scaleDouble = (double) scaleFloat;
            Scale scale = Scale.scaleManually(scaleDouble, scaleDouble);



            // The reuse name is the source path followed by the scale, so the same source at the
            // same scale maps to one file, and an existing file skips decoding and encoding.
            out = context.reuseFile(clipped.getAbsolutePath()+scaleFloat,outFormat);
            if(!out.exists())
            {
                IBitmap tmp;
                // Decode failures of any kind, out-of-memory errors included, are logged with the
                // file path and rethrown unchanged.
                try{
                    tmp = sg.decodeFile(clipped, ImageDecoderOptions.rotateAndScale(scale));
                }catch (Throwable e){
                    Log.e(getClass(), String.format("Decoding of %s threw an exception",clipped.getAbsolutePath()),e);
                    throw e;
                }

                try{
                    LoggerFactory.getLogger(getClass()).info("scale by "+scaleFloat+" generated "+tmp.getWidth()+"x"+tmp.getHeight()+" out of "+clipped+"@"+targetDPI+"dpi, xtci expected["+targetWidthPx+"x"+targetHeightPx+"@"+inaDensity.intValue()+"]");
                    IGraphics.IImageFormat iOutFormat;

                    switch (outFormat)
                    {
                        case PNG:
                            iOutFormat = IGraphics.IImageFormat.PNG;
                            break;
                        default:
                            iOutFormat = IGraphics.IImageFormat.JPEG;
                    }
                    // Compression quality comes from the context hint.
                    sg.encodeFile(tmp, out, iOutFormat, context.getHintCompressionQuality());
                    // Only JPEG output gets the source's Orientation tag copied over; PNG output
                    // is left as encoded.
                    if(iOutFormat==IGraphics.IImageFormat.JPEG){
                        transferMetaData(clipped, out);
                    }
                }finally
                {
                    // The bitmap is released even when encoding or tag copying fails.
                    tmp.destroy();
                }
            }else {
                LoggerFactory.getLogger(getClass()).info("can reuse file for scale: "+scaleFloat+": "+clipped+"=>"+out);
            }
        }catch(OutOfMemoryError e){
            throw new OutOfMemoryRuntimeException(e);
        }
        return out;
    }

    /**
     * Copies only the Orientation tag from the source file into the newly encoded file; the input
     * stream is closed even when copying fails.
     */
    private void transferMetaData(File originalOut, File croppedOut) throws IOException
    {
        InputStream is = new FileInputStream(originalOut);
        try {
            MetaTags.transferTags(is, croppedOut, "Orientation");
        }finally {
            is.close();
        }
    }

}
