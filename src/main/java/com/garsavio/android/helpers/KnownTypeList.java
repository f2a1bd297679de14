package com.garsavio.android.helpers;

import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * View classes a touch is attributed to directly (their subclasses included): text views, buttons
 * and edit fields, images, lists and spinners, progress and seek bars, web views.
 */
class KnownTypeList extends ArrayList {
	KnownTypeList() {
		add(TextView.class);
		add(ImageView.class);
		add(AdapterView.class);
		add(ProgressBar.class);
		add(WebView.class);
	}
}
