package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A text field with its hint (android:hint, android:inputType from the layout) that tells when
 * the input is done (action key or focus lost) and can show an error.
 */
public class TextInputWithHint extends LinearLayout {
    public interface InputDoneListener {
        void onInputDone(TextInputWithHint view);
    }

    private final EditText mEdit;
    private InputDoneListener mInputDoneListener;

    public TextInputWithHint(Context context) {
        this(context, null);
    }

    public TextInputWithHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mEdit = new EditText(context);
        mEdit.setSingleLine(true);
        if (attrs != null) {
            CharSequence hint = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint");
            int hintRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "hint", 0);
            mEdit.setHint(hintRes != 0 ? context.getText(hintRes) : hint);
            int type = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "inputType", InputType.TYPE_CLASS_TEXT);
            mEdit.setInputType(type);
        }
        mEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                fireInputDone();
            }
            return false;
        });
        mEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                fireInputDone();
            }
        });
        addView(mEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void fireInputDone() {
        if (mInputDoneListener != null) {
            mInputDoneListener.onInputDone(this);
        }
    }

    public void setInputDoneListener(InputDoneListener listener) {
        mInputDoneListener = listener;
    }

    public String getText() {
        return mEdit.getText().toString();
    }

    public void setText(String text) {
        mEdit.setText(text);
    }

    public void setHint(CharSequence hint) {
        mEdit.setHint(hint);
    }

    public void setInputType(int type) {
        mEdit.setInputType(type);
    }

    public void setError(String error) {
        mEdit.setError(error);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mEdit.addTextChangedListener(watcher);
    }
}
