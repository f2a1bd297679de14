/*
 * Checks whether an image placed in a prints project has too few pixels for the largest print it
 * is used for. If it does, the check yields a warning icon whose click shows a low-resolution
 * message. getInfo reads the image's rotated pixel size and picks a density and the tallest print
 * size linked to that bitmap. The print size comes either from the print-type list or from
 * construction manuals found through the model hash. It then derives a minimum pixel edge and
 * tests both image edges against it. Every outcome is wrapped with Task.create around an already
 * computed Result.
 */
package de.brilaro.cewe.applib.print.view;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.IBitmapInfoProvider;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.UtilResources;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.PrintType;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintCollection;
import de.brilaro.cewe.resources.EntityNotFoundException;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.print.ConstructionManualPrint;
import de.brilaro.core.log.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.Id;

public class BmpInfoProvider_PrintsResolution implements IBitmapInfoProvider {

    /**
     * The upper 32 bits of each key are compared with the bitmap id's hash code. In the print-type
     * branch, the lower 32 bits are compared with a print type id's hash code.
     */
    HashMap<Long, Print> mModelHash;

    UIController mController;
    CWProjectAbstractPrints mProject;
    List<PrintType> mPrintTypes;

    /**
     * The fields keep the passed objects, so getInfo reads whatever the list and hash contain at
     * the time of each call.
     */
    public BmpInfoProvider_PrintsResolution(UIController controller, CWProjectAbstractPrints project, List<PrintType> printTypeList, HashMap<Long, Print> modelHash)
    {
        this.mController = controller;
        this.mProject = project;
        this.mPrintTypes = printTypeList;
        this.mModelHash = modelHash;
    }

    @Override
    public Task<Optional<IBitmapInfo>> getInfo(@NotNull BitmapLookAndFeel.AdvancedBitmapResult bitmapResult, @NotNull Id bitmapId) {
        // If the rotated size cannot be read, no check is made and the method falls through to an
        // empty result.
        Result<Dimension,DecErr> originalBmpDimen_ = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), SM.getDSP(), bitmapId, VFS.getCache(), false);
        if(originalBmpDimen_.isOk())
        {
            //check the resolution of the images in every print
            mProject.getModel().get().prints();

            UtilResources resources = new UtilResources(mController);
            // A project without prints has nothing to compare against, so the result is empty.
            if(mProject.getModel().get().prints().size() != 0)
            {
                // Only the first print's article id decides which branch handles all entries.
                Print print = mProject.getModel().get().prints().iterator().next();
                float dpmm = 0; // Pixeldichte
                DTPixelRotatedDimension.Dimension bleedDimen = null;

                // Ids containing "x" use the print-type sizes with a fixed density. Other ids must
                // parse as integers for the construction manual lookup.
                if(print.articleId().get().contains("x"))
                {
                    dpmm = 90.0f;

                    for(PrintType pt : mPrintTypes)
                    {
                        // This is compared with the key's lower 32 bits, which intValue keeps by
                        // truncation.
                        int pt_id = pt.getId().hashCode();

                        for (Map.Entry<Long, Print> printEntry : mModelHash.entrySet())
                        {
                            if(pt_id == printEntry.getKey().intValue() && bitmapId.hashCode() == printEntry.getKey() >> 32)
                            {
                                // The tallest matching type wins. The inner break only ends the
                                // hash scan for this print type, and the outer loop goes on to the
                                // next type.
                                if(bleedDimen != null && bleedDimen.getHeight() >= pt.getHeight())
                                {
                                    break;
                                }
                                bleedDimen = new DTPixelRotatedDimension.Dimension(pt.getWidth(), pt.getHeight());
                                break;
                            }
                        }
                    }
                }
                else
                {

                    // Only entries whose upper 32 bits equal this hash belong to the bitmap being
                    // checked.
                    int bitmapId_id = bitmapId.hashCode();
                    for (Map.Entry<Long, Print> printEntry : mModelHash.entrySet())
                    {
                        if(bitmapId_id != printEntry.getKey() >> 32)
                        {
                            continue;
                        }

                        Print p = printEntry.getValue();

                        try {
                            // Prints with zero or negative quantity do not count toward the
                            // requirement.
                            if(p.quantity().get() <= 0)
                            {
                                continue;
                            }
                            
                            //get the dpmm for this print
                            int articelId = Integer.parseInt(p.articleId().get());
                            ConstructionManualPrint pInfo = resources.getResources(mController).getConstructionManualsProvider().getConstructionManualPrint(articelId);
                            // The density is the largest found over all counted prints. Starting
                            // from 0 lets the first print set it.
                            dpmm = (float) Math.max(pInfo.getDensity().getYellowAbove() * 10.0F * 10.0F * 2.54F, dpmm);



                            // Height and density maxima are tracked separately, so they may come
                            // from different prints. Sizes are kept in tenths of a millimetre.
                            if(bleedDimen != null && bleedDimen.getHeight() >= pInfo.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue())
                            {
                                continue;
                            }

                            bleedDimen = new DTPixelRotatedDimension.Dimension(pInfo.getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue(),
                                    pInfo.getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).intValue());
                        } catch (de.brilaro.cewe.xtci.EntityNotFoundException e) {
                            // A missing construction manual fails the whole check instead of
                            // skipping that print.
                            Log.e(getClass(), e);
                            return Task.create(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed)));
                        }
                    }
                }

                // no matching print, nothing to check
                if(bleedDimen == null)
                {
                    return Task.create(Result.ok(Optional.none()));
                }

                // The height is converted to inches by dividing by 100 (centimetres) and then by
                // 2.54. For example, 1500 gives 5.906 inches, and at a density of 90 that makes
                // 531 pixels.
                int minDimen = (int) ((bleedDimen.getHeight() / 100f / 2.54f) * dpmm);

                //the actual image is smaller ...
                if(originalBmpDimen_.get().getHeight() < minDimen || originalBmpDimen_.get().getWidth() < minDimen)
                {
                    // Either edge falling short is enough. A 400x800 image against a minimum of
                    // 531 gets the warning.
                    return Task.create(Result.ok(Optional.some(new IBitmapInfoProvider.IBitmapInfo() {
                        @Override
                        public int getIcoResId() {
                            return R.drawable.ic_action_warning_light;
                        }

                        @Override
                        public Task<Optional<DTO>> onClickInfo() {
                            // Clicking only shows the message dialog and hands back no data.
                            Dlg.showMessage(mController.getContext(), mController.getContext().getString(R.string.pb_text_image_low_dpi));
                            return Task.create(Result.ok(Optional.none()));
                        }
                    })));
                }
            }
        }

        // Reached when the size lookup failed, the project has no prints, or both edges meet the
        // minimum.
        return Task.create(Result.ok(Optional.none()));
    }
}
