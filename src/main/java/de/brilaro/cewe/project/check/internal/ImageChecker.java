/*
 * Checks one image area of a project and collects the problems it finds as issues. supply runs the
 * resolution check first. If the area names an image, it loads the image's rotated dimension from
 * its data source and uses it for the memory estimate and the matrix coverage check; without a
 * dimension, those two checks are skipped. Each check returns an issue or null, and null results
 * are left out of the list.
 */
package de.brilaro.cewe.project.check.internal;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.MemoryManager;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.project.check.CheckContext;
import de.brilaro.cewe.project.check.issues.AreaBrokenIssue;
import de.brilaro.cewe.project.check.issues.ImageAccessIssue;
import de.brilaro.cewe.project.check.issues.ImageLowResolutionIssue;
import de.brilaro.cewe.project.check.issues.ImageMatrixIssue;
import de.brilaro.cewe.project.check.issues.ImageTooLargeIssue;
import de.brilaro.cewe.project.check.issues.base.Issue;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;

import std.Result;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

public class ImageChecker extends AreaCheckerBase {
    /**
     * Slack in image pixel units allowed on every side when testing whether the area's corners
     * fall inside the image.
     */
    private static float GAP_TOLERANCE = 0.1F;
    /**
     * Being static, it makes every checker instance run the memory estimate one at a time.
     */
    private static Object mMemoryTestLock = new Object();
    /**
     * Field initializers run after the superclass constructor, so getArea already returns the area
     * here.
     */
    private AreaImage mAreaImage = this.getArea().getAbstraction(AreaImage.class);

    public ImageChecker(CheckContext context, List<Plane> planes, Area area) {
        super(context, planes, area);
    }

    private static float[][] getRectPoints(RectF gridRect) {
        return new float[][]{{gridRect.left, gridRect.top}, {gridRect.right, gridRect.top}, {gridRect.left, gridRect.bottom}, {gridRect.right, gridRect.bottom}};
    }

    /**
     * Maps the four corners of the area through the inverse of the image matrix into image pixel
     * space. If any corner falls outside the image bounds widened by GAP_TOLERANCE, an issue is
     * returned. For a 1000x800 image, a corner mapped to (1000.05, 0) passes, while one mapped to
     * (1000.2, 0) yields the issue.
     */
    protected ImageMatrixIssue checkImageMatrixIssue(Dimension desiredSize) throws InterruptedException {
        float[] dst = new float[9];
        this.mAreaImage.getImageMatrix(dst);
        Matrix imageMatrix = new Matrix(dst);
        RectF test = new RectF(-GAP_TOLERANCE, -GAP_TOLERANCE, desiredSize.getWidth() + GAP_TOLERANCE, desiredSize.getHeight() + GAP_TOLERANCE);
        RectF lap = new RectF(0.0F, 0.0F, getArea().getWidth(), getArea().getHeight());
        IMatrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        float[][] testPts = getRectPoints(lap);
        int length = testPts.length;

        for (int i = 0; i < length; ++i) {
            float[] test2 = testPts[i];
            float[] pts = new float[2];
            inverse.mapPoints(test2, pts);
            if (!test.contains(pts[0], pts[1])) {
                return new ImageMatrixIssue(getArea(), getAreaPlanes());
            }
        }

        return null;
    }

    protected ImageTooLargeIssue checkImageTooLargeIssue(Dimension dimension) {
        // The cast to long comes before the multiplication so that large images do not overflow
        // int; 4000x3000 gives 4000*3000*4*2 = 96,000,000.
        long allocNeeded = (long) dimension.getWidth() * dimension.getHeight() * 4 * 2;

        try {
            synchronized (mMemoryTestLock) {
                // Fails when physical memory minus 209715200 bytes and the estimate goes below
                // zero. The thrown error is caught below and turned into the issue, and an
                // OutOfMemoryRuntimeException is handled the same way.
                if (MemoryManager.getPhysicalMemorySize() - 209715200L - allocNeeded < 0L) {
                    throw new OutOfMemoryError("likely won't fit");
                } else {
                    return null;
                }
            }
        } catch (OutOfMemoryError | OutOfMemoryRuntimeException e) {
            return new ImageTooLargeIssue(getArea(), getAreaPlanes());
        }
    }

    protected ImageLowResolutionIssue checkImageLowResolutionIssue() {
        return this.mAreaImage.getDPI() < this.getContext().getMinDPI() ? new ImageLowResolutionIssue(getArea(), getAreaPlanes()) : null;
    }

    public static Result<Dimension, DecErr> checkAccessAndGetImageDimension(DataSourcePool pool, Id id) throws InterruptedException {
        DataSource cache = pool.getCache().isPresent() ? pool.getCache().get() : VFS.getCache();
        DataSource src = pool.getDataSource(id.getDataSourceId()).get();
        Result<Dimension, DecErr> res = UtilBitmap.getRotatedDimension(SkiaGraphics.getInstance(), src, id, cache, true);
        Interrupt.check();
        if (res.hasErr()) {
            // An interrupt found in the decode error's trace is raised as InterruptedException
            // instead of being reported as a failed check.
            if (Interrupt.traceContainsInterrupt(res.getErr().asException())) {
                throw new InterruptedException();
            }

            Log.e(UtilCheck.class, "Check failed for " + id.toString(), (Throwable)res.getErr().asException());
        } else {
            Log.d(UtilCheck.class, "Check succeeded for " + id.toString());
        }

        return res;
    }

    @Override
    public List<Issue> supply() throws InterruptedException {
        List<Issue> issues = new ArrayList();
        Collections.addIfNotNull(issues, this.checkImageLowResolutionIssue());
        Id imageId = this.mAreaImage.getImage();
        // A missing image id is reported as a broken area, and no access to a data source is
        // attempted.
        if (imageId == null) {
            issues.add(new AreaBrokenIssue(this.getArea(), this.getAreaPlanes(), new IllegalStateException("image datasource id missing")));
        } else {
            Result<Dimension, DecErr> sizeRes = checkAccessAndGetImageDimension(this.getContext().getDSPool(), imageId);
            if (sizeRes.hasErr()) {
                issues.add(new ImageAccessIssue(this.getArea(), this.getAreaPlanes(), imageId, sizeRes.getErr().asException()));
            } else {
                Collections.addIfNotNull(issues, this.checkImageTooLargeIssue(sizeRes.get()));
                Collections.addIfNotNull(issues, this.checkImageMatrixIssue(sizeRes.get()));
            }
        }

        return issues;
    }
}
