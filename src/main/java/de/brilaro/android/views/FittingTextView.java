package de.brilaro.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.brilaro.android.core.ui.UIProperties;

/**
 * TextView that shrinks or grows plain text to fit its bounds once fitting is enabled through
 * setFontSize or setTextSize(min, def, max). Spannable text is shown as given and never fitted.
 */
public class FittingTextView extends AppCompatTextView {
    /**
     * Unfitted text as last set. Outside measuring, getText returns this value while fitting is
     * active.
     */
    private String mOrigText;
    private UtilTextMeasure.TextFitParams mTextFitParams = new UtilTextMeasure.TextFitParams();
    /**
     * XOR of the fit-parameter hash and the text hash from the last fit. It lets onMeasure skip
     * refitting.
     */
    private int mParamHash = 0;
    /**
     * Values of zero or below mean the bounds come from the measure specs.
     */
    private float mUserMaxTextWidth = -1;
    private float mUserMaxTextHeight = -1;
    /**
     * Set during onMeasure so setText writes to the base TextView instead of replacing mOrigText.
     * Replacing it would overwrite the original with the fitted result and request layout again.
     */
    private boolean mMeasuring = false;
    private boolean mDoFitting = false;
    private boolean mIsSpannable = false;


    public FittingTextView(Context context) {
        super(context);
    }

    public FittingTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FittingTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only positive minSize and maxSize attributes override the defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FittingTextView);

        float minSize = a.getDimension(R.styleable.FittingTextView_minSize, -1.0f);
        float maxSize = a.getDimension(R.styleable.FittingTextView_maxSize, -1.0f);
        if (minSize > 0)
            mTextFitParams.minFontSize = minSize;
        if (maxSize > 0)
            mTextFitParams.maxFontSize = maxSize;
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasuring = true;
        try {
            if (!mIsSpannable && mDoFitting) {

                if (mUserMaxTextWidth <= 0) {
                    int specMode = MeasureSpec.getMode(widthMeasureSpec);
                    int specSize = MeasureSpec.getSize(widthMeasureSpec);

                    switch (specMode) {
                        case MeasureSpec.EXACTLY:
                            // Padding is removed from the spec size, so an EXACTLY 300 px spec
                            // with 16 px on each side gives 268.
                            mTextFitParams.maxWidth = specSize - getPaddingLeft() - getPaddingRight();
                            break;
                        case MeasureSpec.AT_MOST:
                            mTextFitParams.maxWidth = specSize - getPaddingLeft() - getPaddingRight();
                            break;
                        case MeasureSpec.UNSPECIFIED:
                            // An unspecified spec is treated as an effectively unbounded width.
                            mTextFitParams.maxWidth = 9999;
                    }
                } else {
                    mTextFitParams.maxWidth = mUserMaxTextWidth;
                }

                if (mUserMaxTextHeight <= 0) {
                    int specMode = MeasureSpec.getMode(heightMeasureSpec);
                    int specSize = MeasureSpec.getSize(heightMeasureSpec);

                    switch (specMode) {
                        case MeasureSpec.EXACTLY:
                            mTextFitParams.maxHeight = specSize - getPaddingTop() - getPaddingBottom();
                            break;
                        case MeasureSpec.AT_MOST:
                            mTextFitParams.maxHeight = specSize - getPaddingTop() - getPaddingBottom();
                            break;
                        case MeasureSpec.UNSPECIFIED:
                            mTextFitParams.maxHeight = 9999;
                    }
                } else {
                    mTextFitParams.maxHeight = mUserMaxTextHeight;
                }
                mTextFitParams.paint = getPaint();


                if (mOrigText != null) {
                    int hashcode = mTextFitParams.hashCode();
                    // refit only when the text or the fitting parameters changed
                    if (mParamHash != (hashcode ^ mOrigText.hashCode())) {
                        UtilTextMeasure.TextFit textFit = UtilTextMeasure.fitText(mOrigText.toString(), mTextFitParams);
                        float textSize;
                        // No fit result falls back to the default size and the original text.
                        if (textFit != null)
                            textSize = textFit.textPaint.getTextSize();
                        else
                            textSize = mTextFitParams.defFontSize;

                        if (textFit != null) {

                            super.setText(textFit.text);
                            getPaint().setTextSize(textSize + 10);
                            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        } else {
                            super.setText(mOrigText);
                            getPaint().setTextSize(textSize + 10);
                            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextFitParams.defFontSize);
                        }
                        mParamHash = hashcode ^ mOrigText.hashCode();
                    }
                }
            } else if (!mDoFitting && !mIsSpannable)
                this.setText(mOrigText);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            mMeasuring = false;
        }
    }

    /**
     * Sets the standard text size, fitting will be done if a min and max is specified
     * see {@link #setTextSize(float, float, float)}
     *
     * @param size standard text size
     */
    @Override
    public void setTextSize(float size) {
        // defFontSize is stored in pixels, converted from the dip value given.
        mTextFitParams.defFontSize = UIProperties.dipToPix(size);
        super.setTextSize(size);
    }

    /**
     * Set's the three text sizes which should be used, and which bounds the the text should fit in, only to be changed
     * if no padding, or font will be used which is greater / smaller then the bounds
     *
     * @param minSize  minimum text size
     * @param defSize  standard size
     * @param maxSize  maximum text size
     */
    public void setTextSize(float minSize, float defSize, float maxSize) {
        setFontSize(minSize, defSize, maxSize);
    }

    /**
     * Set's the three text sizes which should be used, and which bounds the the text should fit in, only to be changed
     * if no padding, or font will be used which is greater / smaller then the bounds
     *
     * @param minSize  minimum text size
     * @param defSize  standard size
     * @param maxSize  maximum text size
     */
    public void setFontSize(float minSize, float defSize, float maxSize) {
        // Min and max are given in dip and stored in pixels.
        mDoFitting = true;

        mTextFitParams.minFontSize = UIProperties.dipToPix(minSize);
        mTextFitParams.maxFontSize = UIProperties.dipToPix(maxSize);

        setTextSize(defSize);
    }

    /**
     * Sets the width in which the text should fit, if not specified, this is chosen by the size of the widget and is calculated in measure
     *
     * @param maxTextWidth max width of text
     */
    public void setMaxTextWidth(float maxTextWidth) {
        mUserMaxTextWidth = maxTextWidth;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Spannable text goes straight to the view and turns fitting off until plain text is set
        // again.
        if (text instanceof Spannable) {
            mIsSpannable = true;
            mParamHash = 0;
            super.setText(text, type);
        } else {
            mIsSpannable = false;
            if (!mMeasuring) {
                // Outside measuring, the text is stored. With fitting on it reaches the base view on
                // the next onMeasure, with fitting off right away, as getText then reads the base view.
                mOrigText = text == null ? "" : text.toString();
                if (!mDoFitting)
                    super.setText(mOrigText, type);
                requestLayout();
                invalidate();
            } else
                super.setText(text, type);
        }
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Truncation is left to the fitting parameters rather than the base TextView.
        if (mTextFitParams != null)
            mTextFitParams.setTruncateAt(where);
    }

    @Override
    public void setMaxWidth(int maxpixels) {
        // This only bounds the text fit; it does not limit the view's measured width.
        mUserMaxTextWidth = maxpixels;
    }

    @Override
    public void setMaxHeight(int maxpixels) {
        // This only bounds the text fit; it does not limit the view's measured height.
        mUserMaxTextHeight = maxpixels;
    }

    @Override
    public CharSequence getText() {
        if (mDoFitting && !mIsSpannable) {
            if (!mMeasuring)
                return mOrigText;
            else
                return super.getText();
        } else {
            return super.getText();
        }
    }
}
