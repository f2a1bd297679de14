/*
 * For any AbsSpinner, reports the selected position and the text of the selected item, taken
 * directly from a String item or from a TextView item.
 */
package com.garsavio.android.property;

import android.view.View;
import android.widget.AbsSpinner;
import android.widget.TextView;

import java.util.Properties;

public class SpinnerAdapter implements PropertyAdapter {

	@Override
	public Properties getProperties(View v) {
		
		Properties p = new Properties();
		
		if (AbsSpinner.class.isInstance(v))
		{
			AbsSpinner spinner = (AbsSpinner)v;
			int idx = spinner.getSelectedItemPosition();
			Object selectedItem = spinner.getSelectedItem();
			String selectedItemText = "";
			
			// Any other item type, or no selection, leaves SelectedItemText empty, while the index
			// is then AdapterView.INVALID_POSITION (-1).
			if (String.class.isInstance(selectedItem))
			{
				selectedItemText = (String)selectedItem; 
			}
			else if (TextView.class.isInstance(selectedItem))
			{
				selectedItemText = ((TextView)selectedItem).getText().toString();
			}
			
			
			p.put("SelectedItemIndex", idx);
			p.put("SelectedItemText", selectedItemText);
		}
		return p;
	}

}
