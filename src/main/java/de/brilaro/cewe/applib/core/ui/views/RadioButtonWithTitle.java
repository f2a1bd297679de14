package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RadioButton;

/**
 * A radio button whose text is a title line above its description.
 */
public class RadioButtonWithTitle extends RadioButton {

    private CharSequence mTitle;
    private CharSequence mDescription;

    public RadioButtonWithTitle(Context context) {
        super(context);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        show();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (mTitle == null) {
            super.setText(text, type);
        }
        mDescription = text;
        if (mTitle != null) {
            show();
        }
    }

    private void show() {
        CharSequence d = mDescription;
        super.setText(TextUtils.isEmpty(d) ? mTitle : TextUtils.concat(mTitle, "\n", d), BufferType.NORMAL);
    }
}
