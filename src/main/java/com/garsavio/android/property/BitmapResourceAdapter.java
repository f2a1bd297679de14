/*
 * Reports a ResourceId such as "R.drawable.icon" for an ImageView whose drawable is a
 * BitmapDrawable. It builds a reverse map by loading every drawable named in the framework and app
 * drawable classes and keying each bitmap with the instance's hasher. The view's bitmap is then
 * keyed the same way and looked up. The static factories only choose which hasher does the keying.
 */
package com.garsavio.android.property;

import android.R;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.helpers.RClassLoader;
import com.garsavio.android.helpers.ViewTypes;
import com.garsavio.bitmap.BitmapHasher;
import com.garsavio.bitmap.BitmapHasher2;
import com.garsavio.bitmap.CachingHasher;
import com.garsavio.bitmap.ContentHasher;
import com.garsavio.bitmap.NativeIdHasher;
import com.garsavio.util.ClassCollector;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BitmapResourceAdapter implements PropertyAdapter {
	static final String resourceType = "drawable";
	/**
	 * Static, so all instances share one map, built with the hasher of whichever instance first
	 * needs it.
	 */
	static Map drawableNames;
	BitmapHasher bitmapHasher;

	public BitmapResourceAdapter(BitmapHasher hasher)
	{
		bitmapHasher = hasher;
	}
	
	private String lookupResourceId(Bitmap bitmap)
	{
		Object key = bitmapHasher.getKey(bitmap);
		ensureDrawableNames();

		if (drawableNames.containsKey(key))
			return "R.drawable." + (String)drawableNames.get(key);
		else
			return null;
	}
	
	/**
	 * Chains a native-id hasher with a content hasher through CachingHasher, passing on the
	 * Android 7 check.
	 */
	static public BitmapResourceAdapter createWithHashing()
	{
		NativeIdHasher nativeId = new NativeIdHasher(ViewTypes.isAndroid7OrLater());
		BitmapHasher2 contentHasher = new BitmapHasher2();
		CachingHasher hasher = new CachingHasher(nativeId, contentHasher);
		return new BitmapResourceAdapter(hasher);
	}
	
	static public BitmapResourceAdapter createDefault()
	{
		return createBasic();
	}

	static public BitmapResourceAdapter createBasic()
	{
		ContentHasher hasher = new ContentHasher();
		return new BitmapResourceAdapter(hasher);
	}
		
	private void ensureDrawableNames() {
		if (drawableNames == null)
			loadDrawableNames();
		
	}

	private void loadDrawableNames() {
		
		// Assigned before loading, so a failure part way through leaves a partial map that
		// ensureDrawableNames will not rebuild.
		drawableNames = new HashMap();
		
		try{

			Activity activity = GarsavioAndroidAutomation.getInstance().getCurrentActivity();

			for(Pair pair : (ArrayList<Pair>) collectDrawableIds(activity)) {
				String name = (String)pair.first;
				int id = (Integer)pair.second;
				Drawable drawable = activity.getResources().getDrawable(id);
				if (!(drawable instanceof BitmapDrawable))
					continue;
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				if (bitmap == null)
					continue;
				
				Object key = bitmapHasher.getKey(bitmap);
				// Bitmaps with equal keys keep only the name stored last.
				drawableNames.put(key, name);
			}
		} catch(Exception e) {
			ErrorLog.logException(e);
		}
	}

	private ArrayList collectDrawableIds(
			Activity activity) {
		
		Class rClass = RClassLoader.findRClass(activity, resourceType);
		ClassCollector collector = new ClassCollector();
		// Framework drawables are collected as well as the app's, so a framework name can also be
		// reported.
		collector.collectStaticFields(R.drawable.class);
		collector.collectStaticFields(rClass);
		return collector.getValues();
	}

	/**
	 * Returns null for anything but an ImageView holding a BitmapDrawable, which makes
	 * getProperties return an empty table.
	 */
	private Bitmap extractBitmap(View view) {
		if (!(view instanceof ImageView)) 
			return null;
		
		Drawable drawable = ((ImageView)view).getDrawable();
		if (!(drawable instanceof BitmapDrawable))
			return null;
		
		return ((BitmapDrawable)drawable).getBitmap();
	}

	@Override
	public Properties getProperties(View view) {
		Properties properties = new Properties();
		
		Bitmap bitmap = extractBitmap(view);
		
		if (bitmap == null)
			return properties;
		
		String resourceId = lookupResourceId(bitmap);

		if (resourceId != null)
			properties.put("ResourceId", resourceId);
		
		return properties;
	}
}
