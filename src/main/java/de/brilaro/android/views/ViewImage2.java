package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import de.brilaro.android.core.ui.UIProperties;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * An image view that loads its bitmap (a thumbnail of an entry of a data source) off the main
 * thread. A selected view shows a check mark, as a check box or as a frame.
 */
public class ViewImage2 extends ImageView {

    private static volatile boolean sTrackAllocations;
    private static final AtomicInteger sAllocated = new AtomicInteger();

    private final List<IBitmapInfoProvider> mInfoProviders = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mCheckboxStyle;
    private boolean mInfoButtonEnabled = true;
    private Id      mLoadingId;
    private Task<Bitmap> mLoading;
    private Integer mLoadingColor;
    private Integer mErrorColor;

    public ViewImage2(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        if (sTrackAllocations) {
            sAllocated.incrementAndGet();
        }
    }

    /** With true, the number of views made is counted (for leak hunting). */
    public static void setTrackAllocations(boolean track) {
        sTrackAllocations = track;
    }

    public void setImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        Drawable d = getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Shows the image fitted inside the view; the rest of the view is filled with the color. */
    public void setScaleTypeFitInsideAndFill(int fillColor) {
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(fillColor);
    }

    /** The background shown while loading. */
    public void setLoadingColor(int color) {
        mLoadingColor = color;
    }

    /** The background shown when loading failed. */
    public void setErrorColor(int color) {
        mErrorColor = color;
    }

    /** Loads the entry's image at the view's size (at least 256 pixels). */
    public void setImageAsync(DataSourcePool pool, Id id) {
        load(pool, id, Math.max(256, Math.max(getWidth(), getHeight())));
    }

    /** Stops loading and lets go of the image. */
    public void destroy() {
        if (mLoading != null) {
            mLoading.interrupt();
        }
        mLoadingId = null;
        setImageDrawable(null);
    }

    /** Fills the view with the image, cutting what stands out. */
    public void setScaleTypeFitOutside() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** True shows the selection as a check box in the corner, false as a frame. */
    public void setSelectionCheckboxStyle(boolean checkbox) {
        mCheckboxStyle = checkbox;
        invalidate();
    }

    public void setInfoButtonEnabled(boolean enabled) {
        mInfoButtonEnabled = enabled;
    }

    public void addBitmapInfoProvider(IBitmapInfoProvider provider) {
        mInfoProviders.add(provider);
    }

    /**
     * Loads the entry's image, scaled down to at most maxSize pixels on its long side, and shows
     * it when loaded. A later load replaces an earlier one still running.
     */
    public Task<Bitmap> load(DataSourcePool pool, Id id, int maxSize) {
        if (mLoading != null) {
            mLoading.interrupt();
        }
        mLoadingId = id;
        setImageDrawable(null);
        if (mLoadingColor != null) {
            setBackgroundColor(mLoadingColor);
        }
        Task<Bitmap> task = Task.create(Exec.inBackground(), () -> decode(pool, id, maxSize));
        mLoading = task;
        task.whenDone(Exec.inMain(), r -> {
            if (id.equals(mLoadingId)) {
                if (r.isOk()) {
                    setImage(r.get());
                } else if (mErrorColor != null) {
                    setBackgroundColor(mErrorColor);
                }
            }
            return r;
        });
        return task;
    }

    static Result<Bitmap, DSErr> decode(DataSourcePool pool, Id id, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        Result<Bitmap, DSErr> size = DS.read(pool, id, in -> {
            BitmapFactory.decodeStream(in, null, bounds);
            return Result.ok(null);
        });
        if (size.hasErr()) {
            return size;
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return DS.read(pool, id, in -> {
            Bitmap b = BitmapFactory.decodeStream(in, null, opts);
            if (b == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no image: " + id));
            }
            return Result.ok(b);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isSelected()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (mCheckboxStyle) {
            float r = UIProperties.dipToPix(10);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            canvas.drawCircle(w - r * 1.5f, r * 1.5f, r, mPaint);
            mPaint.setColor(Color.WHITE);
            mPaint.setStrokeWidth(r / 4);
            canvas.drawLine(w - r * 2f, r * 1.5f, w - r * 1.6f, r * 1.9f, mPaint);
            canvas.drawLine(w - r * 1.6f, r * 1.9f, w - r, r, mPaint);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            float s = UIProperties.dipToPix(4);
            mPaint.setStrokeWidth(s);
            canvas.drawRect(s / 2, s / 2, w - s / 2, h - s / 2, mPaint);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }
}
