package com.garsavio.android.property;

import android.view.View;
import android.widget.AdapterView;

import java.util.Properties;

/**
 * Item count and visible range of lists, grids and spinners.
 */
public class ListViewAdapter implements PropertyAdapter
{
	@Override
	public Properties getProperties(View v)
	{
		Properties p = new Properties();
		if (v instanceof AdapterView)
		{
			AdapterView list = (AdapterView) v;
			p.put("ItemCount", list.getCount());
			p.put("FirstVisiblePosition", list.getFirstVisiblePosition());
			p.put("LastVisiblePosition", list.getLastVisiblePosition());
		}
		return p;
	}
}
