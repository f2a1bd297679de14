package de.brilaro.cewe.applib.print.ui.task.b_listprints.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.print.R;

import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

import android.graphics.Bitmap;

/**
 * One row of the print list: the photo's preview on the left, the formats and copies ordered of
 * it on the right. The row remembers whether a touch began on the preview (a long press there
 * zooms the photo).
 */
public class ViewPrintPhotoRow extends LinearLayout {

    /**
     * The preview; it knows whether its last load failed.
     */
    public static class PreviewView extends ViewImage2 {
        private boolean mStateError;

        public PreviewView(Context context) {
            super(context);
        }

        @Override
        public Task<Bitmap> load(DataSourcePool pool, Id id, int maxSize) {
            mStateError = false;
            Task<Bitmap> task = super.load(pool, id, maxSize);
            task.whenDone(Exec.inMain(), r -> {
                mStateError = !r.isOk();
                return r;
            });
            return task;
        }

        public boolean isViewInStateError() {
            return mStateError;
        }
    }

    private final PreviewView mPreview;
    private final TextView mText;
    private boolean mPreviewClicked;

    public ViewPrintPhotoRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = UIProperties.GetPadding();
        setPadding(pad, pad, pad, pad);

        mPreview = new PreviewView(context);
        mPreview.setScaleTypeFitInsideAndFill(Color.TRANSPARENT);
        mPreview.setErrorColor(Color.LTGRAY);
        mPreview.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mPreviewClicked = true;
            }
            return false;
        });
        int size = UIProperties.dipToPix(80);
        addView(mPreview, new LayoutParams(size, size));

        mText = new TextView(context);
        mText.setTextColor(context.getResources().getColor(R.color.photodesk_text_color));
        mText.setPadding(pad, 0, pad, 0);
        addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Shows the photo and one line per format, e.g. "2× 10 × 15 cm".
     */
    public void setContent(DataSourcePool pool, Id photo, String formatsText) {
        mPreview.setImageAsync(pool, photo);
        mText.setText(formatsText);
    }

    public PreviewView getPreviewView() {
        return mPreview;
    }

    public boolean isPreviewViewClicked() {
        return mPreviewClicked;
    }

    public void resetClickedStatus() {
        mPreviewClicked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // a touch that starts outside the preview clears the mark of an earlier one
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPreviewClicked = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void destroy() {
        mPreview.destroy();
    }
}
