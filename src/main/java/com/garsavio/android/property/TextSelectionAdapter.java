/*
 * For an EditText, reports cursor positions and the selection length.
 */
package com.garsavio.android.property;

import android.view.View;
import android.widget.EditText;

import java.util.Properties;

public class TextSelectionAdapter implements PropertyAdapter {

	@Override
	public Properties getProperties(View v) {
		
		Properties p = new Properties();
		
		if (EditText.class.isInstance(v))
		{
			EditText editText = (EditText)v;
			int selectionStart = editText.getSelectionStart();
			int selectionEnd = editText.getSelectionEnd();
			p.put("SelectionStart", selectionStart);
			p.put("SelectionEnd", selectionEnd);
			// With no cursor both ends are -1, giving length 0, and start 2 with end 7 gives
			// length 5.
			p.put("SelectionLength", selectionEnd - selectionStart);
		}
		return p;
	}

}
