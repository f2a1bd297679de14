package com.garsavio.android.helpers;

import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavio.util.ManualAscendingOrderedMap;

/**
 * App view classes are reported as the framework class they derive from. Subclasses come before
 * their bases, so the most specific framework class wins.
 */
class ViewTypeMapping extends ManualAscendingOrderedMap {
	ViewTypeMapping() {
		Class[] types = {
				CheckBox.class, RadioButton.class, Switch.class, ToggleButton.class, CompoundButton.class,
				AutoCompleteTextView.class, EditText.class, Button.class, CheckedTextView.class, TextView.class,
				ImageButton.class, ImageView.class,
				SeekBar.class, ProgressBar.class,
				Spinner.class, AbsSpinner.class, ListView.class, GridView.class, AbsListView.class,
				ScrollView.class, HorizontalScrollView.class, WebView.class,
				LinearLayout.class, RelativeLayout.class, FrameLayout.class };
		for (int i = 0; i < types.length; i++)
			addWithOrder(i, types[i], types[i]);
	}
}
