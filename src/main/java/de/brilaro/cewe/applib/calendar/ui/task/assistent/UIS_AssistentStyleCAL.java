/*
 * Calendar style step of the assistant: it lists the styles that match the chosen paper size and
 * paper, shows each one as a preview that is rendered in the background, and on confirm stores the
 * style with its default CSS and moves on to the title step. A preview is made by creating a
 * hidden, temporary calendar project, drawing its Month1 group into a bitmap that fits a square,
 * and caching the result as a JPEG. Every render future a drawable starts is kept in
 * mRenderFutures, and onDisappear cancels them all. Static helpers also render every style to a
 * folder for the developer console.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.calendar.R;
import de.brilaro.cewe.applib.core.modules.AbsCWMWorkspace;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.Item;
import de.brilaro.cewe.resources.designstyle.Filter;
import de.brilaro.cewe.resources.designstyle.StyleCalendar;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import std.Result;
import std.datasource.DataSourcePool;

public class UIS_AssistentStyleCAL extends AbsUISAssistentStyleCAL {

    /**
     * Caps concurrent renders started through instantiateCalendarStyle at four;
     * renderAllStylePreviews calls renderCalendarStyle directly and does not take these permits.
     */
    protected Semaphore mMaxRenderings = new Semaphore(4);

    public UIS_AssistentStyleCAL(UIController impl,
                                 InfoAssistent settings) throws SwitchingException {
        super(impl,settings);
    }

    @Override
    protected int getResIdActionBar() {
        return R.string.assistant_style_title;
    }

    @Override
    public int getTimelineProgress() {
        return 2;
    }

    @Override
    protected boolean isSingleRow() {
        return false;
    }

    @Override
    protected List<Item> getList() throws Exception {
        // Takes the first style whose paper size equals the category name and which has a filter
        // for the selected paper's wdy id. A size match without a paper match keeps scanning later
        // styles; if nothing matches, null is returned.
        List<StyleCalendar> styles = getController().decodeMPSAssistentConfiguration().getPhotoCalendar().getStyles();
        for (StyleCalendar style : styles)
            if (style.getSizePaper().equals(mSettings.getCategory().name())) {
                for (Filter filter : style.getFilters().getFilters())
                    if (filter.getPapear().equals(mSettings.getPaper().getWdyId())) {
                        return style.getStyles();
                    }
            }

        return null;
    }

    @Override
    protected void goBackToPriorUIState() {
        getController().switchToPriorState(UIStates.UIDirection.Backward);
    }

    @Override
    protected int getStyleResIdCaption(String id) {
        // Every id yields 0, so no style gets a caption resource.
        return 0;
    }

    @Override
    protected void nextView(View view) {
        // The selection is read when the thumbnail is tapped, so the click lambda stores that
        // captured id even if the selection changes before the action button is pressed.
        String index = mViewProjectOptions.getSelectedInformation();
        mExpandedImageView.zoomImageFromThumb(view, mViewProjectOptions.getSelectedItem().getBigDrawable());
        mExpandedImageView.setOnClickActionButton(view1 -> {
            mSettings.setStyle(index);
            // The default style is null for ids that getCustomDefaultStyleForDesignStyle does not
            // list.
            mSettings.setCustomDefaultStyle(getCustomDefaultStyleForDesignStyle(index));
            setGoingForward(() -> new UIS_AssistentTitleCAL(getController(), mSettings));
        });
    }

    /**
     * Builds a throwaway Hidden calendar for one design, renders Month1 into a bitmap whose longer
     * side is maxSize, and returns it. Returns null if the project cannot be created or drawing
     * reports false. The project is removed and destroyed in every case, including when an
     * exception escapes.
     */
    public static IBitmap renderCalendarStyle(UIController controller, String styleId, int pageYearAndFirst, int articleId, int maxSize) throws Exception {
        final DateFormat df = android.text.format.DateFormat.getDateFormat(controller.getContext());
        // The calendar title holds today's date in the device's short date format.
        final String calTitle = controller.getContext().getString(R.string.sc_created_at, df.format(new Date()));

        final CalendariumSettings renderSettings = new CalendariumSettings();
        renderSettings.setStartMonth(CalendariumSettings.Month.JANUARY);
        renderSettings.setStartYear(pageYearAndFirst);
        renderSettings.setHolidays(false);
        renderSettings.setLocale(controller.getCEWE().getModule(CWMSetup.class).getConfiguration().getLocale());
        renderSettings.setDesignId(styleId);
        renderSettings.setCustomDefaultStyle(getCustomDefaultStyleForDesignStyle(styleId));
        renderSettings.setForPreview(true);

        AbsCWMWorkspace absCWMWorkspace = controller.getCEWE().getModule(AbsCWMWorkspace.class);
        CWWorkspace workspace = absCWMWorkspace.getWorkspace();

        Result<CWProjectCalendar, std.datasource.DSErr> rCalendar = workspace.create(CWProjectCalendar.class, calTitle, DTProjectStatus.ProjectStatus.Hidden);


        if (rCalendar.isOk()) {
            CWProjectCalendar calendar = rCalendar.get();
            try {
                // Initialises the project empty, with the given article and the preview settings
                // above, before any render element can read it.
                calendar.initEmpty(articleId, calTitle, "", renderSettings, true);

                ImageController ic = ImageController.create(AndroidGraphics.getInstance(), DataSourcePool.merge(controller.getGlobalVFSPool(), calendar.getDSPool()));
                AreaHelper areaHelper = AreaHelper.CreateWithProject(calendar);

                PRE_Cewe preCewe = new PRE_Cewe(controller, ic, areaHelper, null) {
                    @Override
                    protected void applySpecificSettings(IRenderElement el) {
                        super.applySpecificSettings(el);
                        // Only large previews force high resolution; for example the 256-pixel
                        // console renders do not, while a 720-pixel request does.
                        el.setForceHighRes(maxSize>=720);
                    }
                };
                try {
                    preCewe.setProject(calendar);
                    preCewe.setFixedMaxResText(false);

                    // Only the aspect ratio of the Month1 bleed-page inset is used; its absolute
                    // size does not matter.
                    Rect cropBox = calendar.getModel().get()
                            .getGroup(GroupId.Month1)
                            .getPlane(PlaneType.SinglePageBleed).getInset();

                    // fit the page into a maxSize x maxSize box, keeping its aspect ratio
                    float aspect = cropBox.getWidth() * 1F / cropBox.getHeight();
                    // Worked example with maxSize 600: an inset of 300 by 200 gives aspect 1.5, so
                    // w = 600 and h = 400; an inset of 200 by 300 gives aspect about 0.667, so w =
                    // 400 and h = 600.
                    int w, h;
                    if (aspect >= 1F) {
                        w= maxSize;
                        h = (int) (((float) maxSize) / aspect);
                    } else {
                        w = (int) (((float) maxSize) * aspect);
                        h = maxSize;
                    }

                    IBitmap b = AndroidGraphics.getInstance().createBitmap(w, h);

                    // When drawing fails the bitmap is destroyed right away, so callers get null
                    // instead of a blank image.
                    if (preCewe.drawGroupPreview(AndroidGraphics.getInstance().createCanvas(b), GroupId.Month1, w, h, null)) {
                        return b;
                    } else {
                        b.destroy();
                        return null;
                    }
                } finally {
                    // This inner finally runs first, so the renderer is released before the
                    // project it reads is removed.
                    if (preCewe != null) preCewe.destroy();
                }
            } finally {
                // Removal errors are only logged; the calendar is destroyed afterwards in any
                // case.
                workspace.remove(calendar.getId()).logErr();
                calendar.destroy();
            }
        } else {
            // Creation errors are logged, and the method falls through to return null.
            rCalendar.logErr();
        }
        return null;
    }


    protected IBitmap instantiateCalendarStyle(String id, int pageYearAndFirst, int maxSize) {

        try {
            // acquire sits outside the try so that an interrupted wait returns without reaching
            // the finally, which would otherwise release a permit that was never taken. The
            // interrupt flag is restored before returning null.
            mMaxRenderings.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        try {
            return renderCalendarStyle(getController(), id, pageYearAndFirst, mSettings.getIdArticle(), maxSize);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable e) {
            // Any other failure is logged under the class name and turned into null, which
            // getStyleBitmap treats as "no image".
            Log.e(getClass().getSimpleName(), e.getMessage());
            return null;
        } finally {
            mMaxRenderings.release();
        }
    }

    protected Future<IBitmap> getStyleBitmap(final String id, final int width, final int height) {
        // Runs on a GCD background task. It returns the cached JPEG when one decodes; otherwise it
        // renders, writes the cache, and returns the fresh bitmap.
        return GCD.submit("getStyleBitmap", new Callable<IBitmap>() {
            @Override
            public IBitmap call() throws Exception {
                File cacheDir = getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getCacheDir();

                Locale l = getController().getCEWE().getModule(CWMSetup.class).getConfiguration().getLocale();
                File dir = new File(cacheDir, "calendarStyles");
                // mkdir creates only this last folder, and its result is not checked.
                dir.mkdir();

                // from October on, the preview shows the next year
                Date now = new Date();
                // Date.getYear counts from 1900 and getMonth counts from 0, so 9 is the tenth
                // month.
                int pageYearAndFirst = now.getYear() + 1900;
                if (now.getMonth() >= 9) {
                    pageYearAndFirst += 1;
                }

                // The render fits a square of the larger side, so the bitmap can be narrower or
                // shorter than the requested box; the drawable scales it to fit.
                int maxsize = Math.max(width, height);
                // The key contains the id, language, year and exact width and height, so a resize,
                // a language change or a new year each produce a new file rather than reusing an
                // old one.
                File encodedFile = new File(dir,
                        id + "." + l.getLanguage() + "-" + (pageYearAndFirst) + "-" + width + "-" + height + ".jpg");

                //already in cache?
                if (encodedFile.exists()) {
                    try {
                        // A file that fails to decode is ignored; the code then renders again and
                        // overwrites it.
                        return AndroidGraphics.getInstance().decodeFile(encodedFile);
                    } catch (Throwable t) {
                        //ignore
                    }

                }
                IBitmap b = null;
                try {
                    // A null render or any exception deletes the cache file so a partial or stale
                    // file is not decoded later. If only the encode throws, the rendered bitmap is
                    // still returned.
                    b = instantiateCalendarStyle(id, pageYearAndFirst, maxsize);
                    if (b != null) {
                        // Written as JPEG at quality 90.
                        AndroidGraphics.getInstance().encodeFile(b, encodedFile, IGraphics.IImageFormat.JPEG, 90);
                    } else {
                        encodedFile.delete();
                    }
                } catch (Throwable t) {
                    encodedFile.delete();
                }
                return b;
            }
        });
    }

    @Override
    protected Future<Drawable> getStyleDrawable(String styleId) {
        // The drawable is built on a background task and renders nothing until it is first drawn.
        // Any failure while building it, such as a failed cast of the ring resource, is printed,
        // and the future yields null.
        return GCD.submit("getStyleDrawable", new Callable<Drawable>() {
            @Override
            public Drawable call() throws Exception {
                try {
                    return new Drawable() {
                        Paint mPaint = new Paint();
                        // Spinning ring drawn while the preview is not yet ready.
                        GradientDrawable progressGradient = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.progress_ring);
                        BitmapDrawable previewImageDrawable;
                        Future<IBitmap> previewBitmap;
                        float angle = 0;
                        long lastTime = 0;
                        int lastWidth = -1, lastHeight = -1;

                        {
                            mPaint.setFilterBitmap(true);
                            // Static placeholder from getStyleResIdImage, which falls back to a
                            // no-image drawable when no resource matches.
                            previewImageDrawable = (BitmapDrawable) getContext().getResources().getDrawable(
                                    getStyleResIdImage(styleId)
                            );
                            previewImageDrawable.setFilterBitmap(true);
                        }

                        @Override
                        public void draw(Canvas canvas) {
                            android.graphics.Rect r = canvas.getClipBounds();
                            // A new render is requested when the width or the height differs
                            // from the last ones. The initial -1 values make the very first draw
                            // always request one, which the isDone check below relies on.
                            if (r.width() != lastWidth || r.height() != lastHeight) {
                                // A render for the old size is cancelled with interruption, since
                                // its bitmap would not fit the new bounds.
                                if (previewBitmap != null) {
                                    previewBitmap.cancel(true);
                                }
                                lastWidth = r.width();
                                lastHeight = r.height();

                                previewBitmap = getStyleBitmap(styleId, lastWidth, lastHeight);
                                // Registered so onDisappear can cancel it. The lock is needed
                                // because onDisappear iterates the same list; entries are only
                                // ever added.
                                synchronized (mRenderFutures) {
                                    mRenderFutures.add(previewBitmap);
                                }
                                // Schedules another draw so the ready state is polled.
                                invalidateSelf();
                            }

                            // While the render runs, the placeholder and the spinning ring are
                            // drawn instead.
                            if (previewBitmap.isDone()) {
                                try {
                                    // get throws for a cancelled or failed render; the catch below
                                    // then starts a new render of the same size.
                                    Bitmap b = ((AndroidBitmap) previewBitmap.get()).getDelegate();
                                    // Fit-inside scale. Example: clip 400 by 300 and bitmap 300 by
                                    // 200 give min(1.333, 1.5) = 1.333, so the image is 400 by
                                    // about 267, with dx 0 and dy about 17. left and top hold the
                                    // scaled width and height.
                                    float scale = Math.min((r.width() * 1f) / b.getWidth(), r.height() * 1f / b.getHeight());
                                    float left = scale * b.getWidth();
                                    float top = scale * b.getHeight();

                                    float dx = (r.width() - left) / 2;
                                    float dy = (r.height() - top) / 2;

                                    canvas.save();
                                    canvas.translate(r.left + dx, r.top + dy);
                                    canvas.scale(scale, scale);
                                    canvas.drawBitmap(((AndroidBitmap) previewBitmap.get()).getDelegate(), 0, 0, mPaint);
                                    canvas.restore();
                                } catch (Exception e) {
                                    //simply rerender
                                    previewBitmap = getStyleBitmap(styleId, lastWidth, lastHeight);
                                    synchronized (mRenderFutures) {
                                        mRenderFutures.add(previewBitmap);
                                    }
                                    invalidateSelf();
                                }
                            } else {
                                // On the first waiting frame this makes the elapsed time zero, so
                                // the ring starts without a jump.
                                if (lastTime == 0) {
                                    lastTime = System.currentTimeMillis();
                                }
                                long now = System.currentTimeMillis();
                                if (previewImageDrawable != null) {
                                    int mWidth = previewImageDrawable.getBitmap().getWidth();
                                    int mHeight = previewImageDrawable.getBitmap().getHeight();
                                    // Fits the placeholder inside the clip. Subtracting the same
                                    // dx and dy from right and bottom keeps it centred.
                                    float scale = Math.min(r.width() * 1F / mWidth, r.height() * 1F / mHeight);
                                    int left = r.width() - (int) (mWidth * scale);
                                    int dx = left / 2;
                                    int top = r.height() - (int) (mHeight * scale);
                                    int dy = top / 2;
                                    android.graphics.Rect places = new android.graphics.Rect(
                                            r.left + dx,
                                            r.top + dy,
                                            r.right - dx,
                                            r.bottom - dy);
                                    previewImageDrawable.setBounds(places);
                                    previewImageDrawable.draw(canvas);
                                }

                                // The ring square is the smaller clip side, capped at 100 dip.
                                int size = Math.min(Math.min(r.width(), r.height()), UIProperties.dipToPix(100));
                                progressGradient.setSize(size, size);
                                int left = r.width() - size;
                                int dx = left / 2;
                                int top = r.height() - size;
                                int dy = top / 2;
                                android.graphics.Rect places = new android.graphics.Rect(
                                        r.left + dx,
                                        r.top + dy,
                                        r.right - dx,
                                        r.bottom - dy);
                                progressGradient.setBounds(places);

                                canvas.save();
                                // Integer division of the elapsed milliseconds: 50 ms gives 16
                                // degrees. The angle is reduced once when it passes 360.
                                float offset = (float) ((now - lastTime) / 3);
                                angle += offset;
                                if (angle > 360) {
                                    angle -= 360;
                                }
                                canvas.rotate(angle, (places.left + places.right) / 2, (places.top + places.bottom) / 2);
                                progressGradient.draw(canvas);
                                canvas.restore();
                                // Keeps the animation running on every frame until the render
                                // future is done.
                                invalidateSelf();
                                lastTime = now;


                            }
                        }

                        // Alpha and colour filters are ignored by this drawable.
                        @Override
                        public void setAlpha(int i) {
                        }

                        @Override
                        public void setColorFilter(ColorFilter colorFilter) {
                        }

                        @Override
                        public int getOpacity() {
                            // Reports itself as opaque whatever it draws.
                            return PixelFormat.OPAQUE;
                        }
                    };
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }


    @Override
    protected int getStyleResIdImage(String id) {
        // For example "487-PCAL20x30-SF" becomes "cal_style_487_pcal20x30_sf". This is the same
        // naming renderAllStylePreviews uses for its output files. The field is looked up by
        // reflection on R.drawable; a missing name falls back to the no-image drawable.
        String resName = "cal_style_" + id.toLowerCase().replaceAll(Pattern.quote("-"), "_");
        try {
            return (Integer) R.drawable.class.getDeclaredField(resName).get(new R.drawable());
        } catch (Exception e) {
            e.printStackTrace();
            return R.drawable.global_noimagefail_128x128;
        }
    }

    /**
     * Maps known design ids to a default CSS file name; any other id gives null.
     */
    private static String getCustomDefaultStyleForDesignStyle(String id) {
        switch (id) {
            case "490-PCAL20x30-SF":
            case "500-PCAL30x20-SF":
            case "490-PCAL30x40-SF":
            case "496-PCAL40x30-SF":
            case "494-CAL11-SF":
            case "496-CAL35-SF":
            case "496-CAL36-SF":
                return "goldenyellow.css";
            case "487-PCAL20x30-SF":
            case "501-PCAL30x20-SF":
            case "487-PCAL30x40-SF":
            case "493-PCAL40x30-SF":
            case "491-CAL11-SF":
            case "493-CAL35-SF":
            case "493-CAL36-SF":
            case "491-CAL9-SF":
                return "darkblue.css";
            case "494-CAL9-SF":
                return "goldenorange.css";
            case "491-PCAL20x30-SF":
            case "497-PCAL30x20-SF":
            case "491-PCAL30x40-SF":
            case "497-PCAL40x30-SF":
            case "495-CAL11-SF":
            case "497-CAL35-SF":
            case "497-CAL36-SF":
                return "rustyorange.css";
            case "495-CAL9-SF":
                return "rustyorange.css";
        }
        return null;
    }

    @Override
    protected void onDisappear() {
        super.onDisappear();
        synchronized (mRenderFutures) {
            for (Future f : mRenderFutures) {
                f.cancel(true);
            }
        }
    }

    /**
     * For each style group, the article is the first one for its category, together with the paper
     * of the last filter when there is one. One job is queued per style item, rendered at 256
     * pixels for the current year. No October shift is applied here, unlike getStyleBitmap. Any
     * exception, including an empty article list hitting get(0), is rethrown wrapped in a
     * RuntimeException.
     */
    public static void renderAllStylePreviews(UIController controller, File out) {
        try {
            out.mkdirs();
            List<StyleCalendar> styles = controller.decodeMPSAssistentConfiguration().getPhotoCalendar().getStyles();
            CWMResources r = controller.getCEWE().getModule(CWMResources.class);
            CWResources cWResources = r.getFactory();
            List<Forked.Job> jobs = new ArrayList<>(64);
            for (StyleCalendar calStyles : styles) {
                ArticleCategory articleCategory = ArticleCategory.fromString(calStyles.getSizePaper());
                ArticlePaper articlePaper = null;
                // Each pass overwrites articlePaper, so the last filter wins; with no filters it
                // stays null and only the category is used.
                for (Filter filter : calStyles.getFilters().getFilters()) {
                    articlePaper = ArticlePaper.fromWdyId(filter.getPapear());
                }

                Article a;
                if (articlePaper != null) {
                    a = cWResources.getArticleProvider().getArticleById(cWResources.getArticleProvider().getArticles(articleCategory, articlePaper).get(0));
                } else {
                    a = cWResources.getArticleProvider().getArticleById(cWResources.getArticleProvider().getArticles(articleCategory).get(0));
                }

                // A final copy so the job lambdas can capture it.
                Article finalA = a;
                Date now = new Date();
                for (Item it : calStyles.getStyles()) {

                    jobs.add(() -> {
                        IBitmap output = null;
                        try {
                            output = renderCalendarStyle(controller, it.getId(), now.getYear() + 1900, finalA.getId(), 256);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        // A failed render is skipped silently, so no file is written for that
                        // style.
                        if (output == null) {
                            return;
                        }
                        // Example: id "487-PCAL20x30-SF" is written as
                        // cal_style_487_pcal20x30_sf.jpg, matching the drawable names
                        // getStyleResIdImage looks up.
                        File file = new File(out, String.format("cal_style_%s.jpg", it.getId()).toLowerCase().replaceAll("-", "_"));
                        output.getGraphics().encodeFile(output, file, IGraphics.IImageFormat.JPEG, 95);
                        ((AndroidBitmap) output).unwrap().recycle();
                        System.gc();
                    });
                }
            }
            Forked.forked(jobs, 8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setupManagementConsole() {
        // Installs the console hook. It renders into cal_style on external storage on a GCD task,
        // and the future is attached as not cancelable with no progress delay.
        ViewManagementConsole.sRenderCalendarStyles = controller -> {
            final ListenableFuture future = GCD.submit("renderCalStyles", () -> {
                renderAllStylePreviews(controller, new File(Environment.getExternalStorageDirectory(), "cal_style"));
                return null;
            });
            controller.getFutureManager().prepare(future).setCancelable(false).setProgressDelay(0).attach();
        };
    }
}
