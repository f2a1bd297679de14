package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;

import com.brilaro.wdg.IBitmap;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import de.brilaro.android.core.ui.UIProperties;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * An image view that loads its bitmap (a thumbnail of an entry of a data source) off the main
 * thread. A selected view shows a check mark, as a check box or as a frame. It is a frame, so
 * subclasses can lay views (badges, buttons) over the image; it draws the image itself.
 */
public class ViewImage2 extends FrameLayout {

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
    private Bitmap mBitmap;
    private ScaleType mScaleType = ScaleType.FIT_CENTER;
    private final Rect mTarget = new Rect();

    public ViewImage2(Context context) {
        super(context);
        setWillNotDraw(false);
        if (sTrackAllocations) {
            sAllocated.incrementAndGet();
        }
    }

    /** With true, the number of views made is counted (for leak hunting). */
    public static void setTrackAllocations(boolean track) {
        sTrackAllocations = track;
    }

    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /** Shows a drawable resource of the app. */
    public void setImage(int drawableRes) {
        setImage(BitmapFactory.decodeResource(getResources(), drawableRes));
    }

    /** Shows a bitmap of the graphics layer (an Android bitmap is shown as it is). */
    public void setImage(IBitmap bitmap) {
        setImage(bitmap instanceof AndroidBitmap ? ((AndroidBitmap) bitmap).unwrap() : null);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Called when a loaded image is shown; subclasses react to it. */
    protected void onSetImage(ViewImage2 view, Bitmap result) {
        view.setImage(result);
    }

    /** Where the image is drawn, in the view's coordinates (empty without an image). */
    public Rect getBitmapTargetRect() {
        mTarget.setEmpty();
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return mTarget;
        }
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = mScaleType == ScaleType.CENTER_CROP
                ? Math.max(w / (float) mBitmap.getWidth(), h / (float) mBitmap.getHeight())
                : Math.min(w / (float) mBitmap.getWidth(), h / (float) mBitmap.getHeight());
        int bw = Math.round(mBitmap.getWidth() * scale);
        int bh = Math.round(mBitmap.getHeight() * scale);
        int left = getPaddingLeft() + (w - bw) / 2;
        int top = getPaddingTop() + (h - bh) / 2;
        mTarget.set(left, top, left + bw, top + bh);
        return mTarget;
    }

    private void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        invalidate();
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

    /**
     * Loads the entry's image at the view's size (at least 256 pixels). Returns false when there
     * is nothing to load (no id).
     */
    public boolean setImageAsync(DataSourcePool pool, Id id) {
        if (id == null) {
            return false;
        }
        load(pool, id, Math.max(256, Math.max(getWidth(), getHeight())));
        return true;
    }

    /** Loads the image of the entry the DTO describes. */
    public boolean setImageAsync(DataSourcePool pool, DTO dto) {
        return dto != null && setImageAsync(pool, dto.get(DTId.class, null));
    }

    /** Stops loading and lets go of the image. */
    public void destroy() {
        if (mLoading != null) {
            mLoading.interrupt();
        }
        mLoadingId = null;
        setImage((Bitmap) null);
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
        setImage((Bitmap) null);
        if (mLoadingColor != null) {
            setBackgroundColor(mLoadingColor);
        }
        Task<Bitmap> task = Task.create(Exec.inBackground(), () -> decode(pool, id, maxSize));
        mLoading = task;
        task.whenDone(Exec.inMain(), r -> {
            if (id.equals(mLoadingId)) {
                if (r.isOk()) {
                    onSetImage(this, r.get());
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
        if (mBitmap != null) {
            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.drawBitmap(mBitmap, null, getBitmapTargetRect(), mPaint);
            canvas.restore();
        }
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
