/*
 * Shows a row with a title, a minus button, a count and a plus button, where the count is written
 * as the number followed by a multiplication sign. The count is kept only in the text of
 * textNumber, and getCurrentNumber reads it back by dropping the last character. Every change to
 * the count goes through setNumber. setNumber rewrites the text, enables or disables the minus
 * button against minimumValue, and hides the row at zero or below. Plus and minus clicks compute
 * the new value, pass it to setNumber and then report it to onNumberChange. Each visibility change
 * is forwarded to the listener given to the constructor.
 */
package de.brilaro.cewe.applib.print.ui.task.c_editprints.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.utils.UtilsBitmap;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.wdg.android.AndroidBitmap;

import std.Procedure;

public class ViewChooseNumber extends LinearLayout {

    public interface OnVisibilityChangeListener {

        void onVisibilityChange(int visibility);
    }

    ImageButton buttonUp;
    ImageButton buttonDown;
    TextView textFormat;
    TextView textNumber;
    OnVisibilityChangeListener onVisibilityChangeListener;
    int normalTextColor;
    /**
     * Lower bound for the minus button: at or below this value the minus button is disabled. A
     * count of zero or less also hides the whole row.
     */
    int minimumValue = 0;
    /**
     * Called with the new count after each plus or minus click, but not when setNumber is called
     * directly.
     */
    Procedure<Integer> onNumberChange;

    public ViewChooseNumber(Context context, OnVisibilityChangeListener listener) {
        super(context);
        this.onVisibilityChangeListener = listener;
        setGravity(Gravity.CENTER);
        int margin = UIProperties.dipToPix(5f);
        int textSize = UIProperties.dipToPix(10f);
        normalTextColor = context.getResources().getColor(R.color.photodesk_text_color);

        int sizeButton = UIProperties.dipToPix(30, 30, 25, 25) + margin * 2;

        textFormat = new TextView(context);
        textFormat.setGravity(Gravity.CENTER_VERTICAL);
        textFormat.setTextColor(normalTextColor);
        textFormat.setTextAppearance(getContext(),
                UIProperties.IsScreenTablet() ? de.brilaro.cewe.applib.core.R.style.TextAppearance_Medium
                        : de.brilaro.cewe.applib.core.R.style.TextAppearance_Small);
        textFormat.setPadding(textSize, textSize, textSize, textSize);

        textNumber = new TextView(context);
        textNumber.setGravity(Gravity.CENTER);
        textNumber.setTextColor(normalTextColor);
        textNumber.setTextAppearance(getContext(),
                UIProperties.IsScreenTablet() ? de.brilaro.cewe.applib.core.R.style.TextAppearance_Medium
                        : de.brilaro.cewe.applib.core.R.style.TextAppearance_Small);
        textNumber.setPadding(textSize, textSize, textSize, textSize);

        // Overriding setEnabled redraws the icon in the colour for its state. The resource is
        // decoded and copied on every call, and the copy is tinted with the link colour when
        // enabled or with a fixed colour when disabled.
        buttonUp = new ImageButton(context) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);

                Bitmap up =
                        ((AndroidBitmap) UtilBitmap.copy(AndroidBitmap.wrap(BitmapFactory.decodeResource(getContext().getResources(),
                                R.drawable.ic_add))))
                                .unwrap();
                if (enabled) {
                    UtilsBitmap.tint(up, PorterDuff.Mode.SRC_ATOP, getContext().getResources()
                            .getColor(R.color.href));
                } else {
                    UtilsBitmap.tint(up, PorterDuff.Mode.SRC_ATOP, 0xffcccccc);
                }
                setBackgroundDrawable(new BitmapDrawable(up));
            }
        };
        buttonUp.setPadding(margin, margin, margin, margin);
        buttonUp.setOnClickListener(v -> increase());
        // The first setEnabled call is what draws the initial background, because the icon is set
        // only inside the override.
        buttonUp.setEnabled(true);

        buttonDown = new ImageButton(context) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                Bitmap down =
                        ((AndroidBitmap) UtilBitmap.copy(AndroidBitmap.wrap(BitmapFactory.decodeResource(getContext().getResources(),
                                R.drawable.ic_remove))))
                                .unwrap();
                if (enabled) {
                    UtilsBitmap.tint(down, PorterDuff.Mode.SRC_ATOP, getContext().getResources()
                            .getColor(R.color.href));
                } else {
                    UtilsBitmap.tint(down, PorterDuff.Mode.SRC_ATOP, 0xffcccccc);
                }
                setBackgroundDrawable(new BitmapDrawable(down));
            }
        };
        buttonDown.setPadding(margin, margin, margin, margin);
        buttonDown.setOnClickListener(v -> decrease());
        buttonDown.setEnabled(true);

        // The two text views share the width left over by the fixed-size buttons in a 0.5 to 0.8
        // ratio.
        LayoutParams layoutParamsFormatName = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                0.5f);
        LayoutParams layoutParamsNumber = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0.8f);

        addView(textFormat, layoutParamsFormatName);
        addView(buttonDown, new ViewGroup.LayoutParams(sizeButton, sizeButton));
        addView(textNumber, layoutParamsNumber);
        addView(buttonUp, new ViewGroup.LayoutParams(sizeButton, sizeButton));

    }

    /**
     * Setting a click listener also turns the title into the link colour, so it looks clickable.
     */
    public void setOnClickFormatNameListener(OnClickListener listener) {
        if (textFormat != null) {
            textFormat.setTextColor(getContext().getResources().getColor(R.color.href));
            textFormat.setOnClickListener(listener);
        }
    }

    /**
     * Restores the normal text colour when disabled and the link colour when enabled.
     */
    public void setEnableFormatNameView(boolean enable) {
        if (textFormat != null) {
            textFormat.setEnabled(enable);
            if (enable) {
                textFormat.setTextColor(getContext().getResources().getColor(R.color.href));
            } else {
                textFormat.setTextColor(normalTextColor);
            }
        }
    }

    /**
     * Routes the number through setNumber so that the button state and the row visibility follow
     * the new value.
     */
    public void setContent(String formatName, int number, boolean isEnabled) {
        textFormat.setText(formatName);
        setNumber(number);
    }

    /**
     * Re-applies the shown count so the minus button reflects the new bound at once. For example,
     * with 2 shown and a new minimum of 2, the minus button becomes disabled.
     */
    public void setMinimumValue(int minimumValue) {
        this.minimumValue = minimumValue;
        setNumber(getCurrentNumber());
    }

    public void setOnNumberChange(Procedure<Integer> onNumberChange) {
        this.onNumberChange = onNumberChange;
    }

    public void setTitle(String newTitle) {
        textFormat.setText(newTitle);
    }

    /**
     * Example with minimumValue 1: a value of 3 enables minus and shows the row; 1 disables minus
     * and shows the row; 0 disables minus and hides the row. When a value of 0 or less is still
     * above the minimum, visibility is left unchanged.
     */
    public void setNumber(int toNumber) {
        //TODO support localisation
        textNumber.setText(String.valueOf(toNumber) + '\u00D7');
        if (toNumber <= minimumValue) {
            if (toNumber <= 0) {
                if (getVisibility() != GONE) {
                    setVisibility(GONE);
                }
            } else if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
            buttonDown.setEnabled(false);
        } else {
            if (toNumber > minimumValue) {
                buttonDown.setEnabled(true);
            }
            if (toNumber > 0) {
                if (getVisibility() != VISIBLE) {
                    setVisibility(VISIBLE);
                }
            }
        }

    }

    /**
     * Every visibility change, including those made inside setNumber, reaches the listener. This
     * happens even when the value is unchanged, if a caller sets it directly.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (onVisibilityChangeListener != null) {
            onVisibilityChangeListener.onVisibilityChange(visibility);
        }
    }

    private int increase() {
        // Any count written by setNumber has at least two characters, such as "0×". A shorter text
        // means no count has been set yet, so the click does nothing and returns 0.
        if (textNumber.getText().length() < 2) {
            return 0;
        }
        int returnVal = getCurrentNumber() + 1;

        setNumber(returnVal);
        if (onNumberChange != null) {
            onNumberChange.apply(returnVal);
        }

        return returnVal;
    }

    private int decrease() {
        if (textNumber.getText().length() < 2) {
            return 0;
        }
        int numberNow = getCurrentNumber();
        int returnVal = numberNow - 1;
        // Keeps a count of 0 from going negative: 0 minus 1 becomes 0. setNumber and
        // onNumberChange still run with 0.
        if (numberNow == 0 && returnVal < numberNow) {
            returnVal = 0;
        }
        setNumber(returnVal);
        if (onNumberChange != null) {
            onNumberChange.apply(returnVal);
        }

        return returnVal;
    }

    /**
     * Parses the text written by setNumber. For example, "12×" loses its last character, giving
     * "12", which is returned as 12. A text shorter than two characters gives 0.
     */
    public int getCurrentNumber() {
        String returnString = textNumber.getText().toString();
        if (returnString != null && returnString.length() >= 2) {
            return Integer.valueOf(returnString.substring(0, returnString.length() - 1));
        }
        return 0;
    }

    /**
     * Builds a state background from a drawable resource. The normal image is a mutable ARGB_8888
     * copy tinted with the foreground colour. The pressed image is that copy drawn at
     * alphaOfPressed (0 to 255) onto a new transparent bitmap and tinted again; SRC_ATOP keeps the
     * reduced alpha. With 60, the pressed image keeps about 24% of the opacity.
     */
    public static DrawableContainer createStateDrawable(Context context, int sourceBitmap, int alphaOfPressed) {
        StateListDrawable drawable = new StateListDrawable();
        Bitmap orgBitmap = BitmapFactory.decodeResource(context.getResources(), sourceBitmap);
        // The decoded resource may be immutable, so tinting works on a mutable copy.
        Bitmap bitmap = orgBitmap.copy(Bitmap.Config.ARGB_8888, true);
        UtilsBitmap.tint(bitmap, PorterDuff.Mode.SRC_ATOP, context.getResources().getColor(R.color.fg_80));
        Bitmap pressedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(pressedBitmap);
        Paint paint = new Paint();
        paint.setAlpha(alphaOfPressed);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        UtilsBitmap.tint(pressedBitmap, PorterDuff.Mode.SRC_ATOP, context.getResources().getColor(R.color.fg_80));
        BitmapDrawable normal = new BitmapDrawable(bitmap);
        BitmapDrawable pressed = new BitmapDrawable(context.getResources(), pressedBitmap);

        // A StateListDrawable uses the first entry that matches. Any enabled state shows the
        // normal image, and a view that is not enabled falls through to the faded image.
        drawable.addState(new int[]{android.R.attr.state_enabled}, normal);
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(StateSet.WILD_CARD, pressed);
        return drawable;
    }

}
