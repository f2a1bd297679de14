/*
 * Reports web content properties for a WebView that has a registered wrapper with captured page
 * source. It adds the page source, scroll metrics, scale, URL, status and fixed browser details.
 */
package com.garsavio.android.property;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.garsavio.android.webcache.WebViewRegistry;
import com.garsavio.android.webcache.WebViewWrapper;
import com.garsavio.android.webcache.tasks.ViewState;

import java.util.Properties;

public class WebViewAdapter implements PropertyAdapter {

	@Override
	public Properties getProperties(View v) {
		
		Properties p = new Properties();

		if (WebView.class.isInstance(v))
		{
			WebView webview = (WebView) v;
			WebViewWrapper wrapper = WebViewRegistry.get(webview);
			// Without a wrapper or captured source nothing is added, not even scroll values, which
			// BasicViewAdapter leaves out for WebViews.
			if (wrapper == null || wrapper.getPageSource() == null)
				return p;
			
			p.put("RxDom", wrapper.getPageSource());
			
			
			ViewState metrics = wrapper.getMetrics();
			String url = wrapper.getPageUrl();
			if (url == null)
				url = "";
			
			// The casts to int drop any fractional scroll offset.
			p.put("ScrollX", (int)metrics.scrollX);
			p.put("ScrollY", (int)metrics.scrollY);
			p.put("Scale", metrics.scale);
			p.put("PageUrl", url);
			p.put("BrowserName", "Example Android Browser");
			p.put("BrowserVersion", "Android API " + Build.VERSION.SDK_INT);
			// Reported as the string "false", not a Boolean.
			p.put("FullScreen", "false");
			p.put("State", wrapper.getStatus());
		}
		
		return p;
	}
}
