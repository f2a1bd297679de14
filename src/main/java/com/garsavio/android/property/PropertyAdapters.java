package com.garsavio.android.property;

import android.view.View;

import com.garsavio.android.webcache.WebViewRegistry;
import com.garsavio.util.ErrorLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Class that provides several methods for adding and removing property adapters that are used 
 * to add additional properties to the matched UI elements
 */
public class PropertyAdapters
{
	/** Map that contains all installed property adapters */
	private static Map adapters = new HashMap();
	/** Object to ensure synchronization */
	private static final Object lock = new Object();
	
	/**
	 * WebViewAdapter is added only if web views are enabled when this class loads.
	 */
	static
	{
		register(new BasicViewAdapter());
		register(new TextAdapter());
		register(new CheckableAdapter());
		register(new TextSelectionAdapter());
		register(new ProgressAdapter());
		register(new SpinnerAdapter());
		register(new ListViewAdapter());
		register(new ResourceIdAdapter());
		register(new StringResourceAdapter());
		register(BitmapResourceAdapter.createDefault());
		register(new SwitchAdapter());
		if (WebViewRegistry.isEnabled())
			register(new WebViewAdapter());
		register(new CustomPropertyAdapter());
		register(new AccessibilityIdAdapter());
	}
	
	/**
	 * Register a new property adapter
	 */
	public static void register(PropertyAdapter adapter)
	{
		synchronized (lock)
		{
			// Keyed by class name, so registering a second instance of the same class replaces the
			// first.
			adapters.put(adapter.getClass().getName(), adapter);
		}
	}
	
	/**
	 * Removes the property adapter from the list of installed adapters 
	 */
	@SuppressWarnings("unchecked")
	public static void unregister(Class adapterType)
	{
		synchronized (lock)
		{
			// Needs the adapter's exact runtime class. A subclass instance is not removed through
			// its base class.
			if (adapters.containsKey(adapterType.getName()))
			{
				adapters.remove(adapterType.getName());
			}
		}		
	}
	
	/**
	 * Iterate through all installed adapters and collect properties for the specified view
	 */
	public static Properties getAllProperties(View v)
	{
		Properties p = new Properties();
		
		// Adapters run while the lock is held, so register and unregister wait for the whole pass.
		synchronized (lock)
		{
			// HashMap order is unspecified. putAll lets later adapters overwrite shared keys such
			// as ScrollX or ResourceId, so the winning value does not follow registration order.
			for (Object o : adapters.values())
			{
				PropertyAdapter adapter = (PropertyAdapter) o;
				// A failing adapter is logged and skipped, and the others still contribute.
				try
				{
					Properties n = adapter.getProperties(v);
					p.putAll(n);
				}
				catch (Exception ex)
				{
					ErrorLog.logException("Property adapter " + adapter.getClass().getName() + "failed.", ex);
				}
			}
		}
		
		return p;
	}
}
