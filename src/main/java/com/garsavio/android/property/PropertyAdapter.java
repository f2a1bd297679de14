package com.garsavio.android.property;

import android.view.View;

import java.util.Properties;

/**
 * Adds the properties of one kind of view; views it does not know get an empty table.
 */
public interface PropertyAdapter
{
	Properties getProperties(View view);
}
