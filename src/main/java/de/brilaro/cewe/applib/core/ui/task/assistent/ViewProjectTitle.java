package de.brilaro.cewe.applib.core.ui.task.assistent;

import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The assistant step's field for the project's title: one line, centred; the keyboard's "go"
 * action goes on like the step's next button.
 */
public class ViewProjectTitle extends FrameLayout {

	private final EditText mEdit;

	/**
	 * @param maxLength the most characters of the title, or -1 for no limit
	 */
	public ViewProjectTitle(UIController<?> controller, int maxLength) {
		super(controller.getContext());
		mEdit = new EditText(getContext());
		mEdit.setSingleLine(true);
		mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
		mEdit.setGravity(Gravity.CENTER);
		if (maxLength > 0) {
			mEdit.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(maxLength)});
		}
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		addView(mEdit, lp);
	}

	/** The title typed, trimmed; null when the field is empty. */
	public String getSelectedInformation() {
		String t = mEdit.getText().toString().trim();
		return t.isEmpty() ? null : t;
	}

	public void setSelectedInformation(String title) {
		mEdit.setText(title);
	}

	public void setHintText(String hint) {
		mEdit.setHint(hint);
	}

	public void setOnKeyboardGoListener(final View.OnClickListener listener) {
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					listener.onClick(v);
					return true;
				}
				return false;
			}
		});
	}
}
