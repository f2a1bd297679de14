/*
 * Replays one action on an element named by its ID. The lowercased action name chooses the path.
 * "method", "member_set", "member_get" and "util" invoke a method, set or read a field by
 * reflection, or run a utility task. Names in childActions are forwarded to
 * ReplayInvokeActionChildMethod as a web-view action, and any other name is applied with
 * setNamedAttribute. For an ActivityElement, reflection targets the current Activity rather than a
 * view. The registry is refreshed before the lookup, and an unknown ID logs a message and returns
 * null.
 */
package com.garsavio.communication.methods;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.ViewRegistry;
import com.garsavio.android.elementtree.ActivityElement;
import com.garsavio.android.helpers.FileUtils;
import com.garsavio.android.helpers.Reflection2;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.android.helpers.SoftKeyboard;
import com.garsavio.android.property.BitmapResourceAdapter;
import com.garsavio.android.property.PropertyAdapters;
import com.garsavio.core.RpcMethod;
import com.garsavio.communication.ValidateableMethod;
import com.garsavio.util.ErrorLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ReplayActionMethod extends ValidateableMethod implements RpcMethod
{
	private static final int INDEX_TARGET = 0;
	private static final int INDEX_NAME = 1;		// name of the action or property
	private static final int INDEX_VALUE = 2;
	private static final int INDEX_EXTRA = 3;
	
	public static enum Action 
	{
		Method, SetMember, GetMember, Util
	}
	
	public static enum UtilAction 
	{
		LOGGING, DELETE_CACHE,  FULL_ID_CALC, DEFAULT_ID_CALC, SET_ORIENTATION, CLOSE_OPTIONS_MENU, CLOSE_CONTEXT_MENU, DELETE_DIR, CLOSE_KEYBOARD
	}
	
	/**
	 * Both logging names map to LOGGING, and runUtilAction tells them apart by the raw name.
	 */
	private HashMap<String, UtilAction> utilActions = new HashMap<String, UtilAction>()
	{{
		put("delete_cache", UtilAction.DELETE_CACHE);
		put("full_id_calc", UtilAction.FULL_ID_CALC);
		put("default_id_calc", UtilAction.DEFAULT_ID_CALC);
		put("set_orientation", UtilAction.SET_ORIENTATION);
		put("enable_logging", UtilAction.LOGGING);
		put("disable_logging", UtilAction.LOGGING);
		put("close_keyboard", UtilAction.CLOSE_KEYBOARD);
		put("close_options_menu", UtilAction.CLOSE_OPTIONS_MENU);
		put("close_context_menu", UtilAction.CLOSE_CONTEXT_MENU);
		put("delete_dir", UtilAction.DELETE_DIR);
		
	}};
	
	private HashMap<String, Action> methodActions = new HashMap<String, Action>()
	{{
		put("method", Action.Method);
		put("member_set", Action.SetMember);
		put("member_get", Action.GetMember);
		put("util", Action.Util);
	}};
	
	/**
	 * Only the keys are checked in Call; the forwarded call carries the original action name.
	 */
	private HashMap<String, String> childActions = new HashMap<String, String>()
	{{		
		put("perform_click",  	"perform_click");
		put("element_perform_click",  "perform_click");
		put("element_execute_script",    "execute_script");
		put("element_get_style",    "get_style");
		put("element_set_style",    "set_style");
		put("get_html", 		"get_html");
		put("get_inner_html", 	"get_inner_html");
	}};
	
	private ViewRegistry tree;	

	public ReplayActionMethod(ViewRegistry tree)
	{
		this.tree = tree;
		Contract(Integer.class, String.class, Object.class, Object.class);		
	}
	
	/**
	 * Sets the named field on the activity or view that getTarget picks; the value comes from the
	 * fourth call parameter.
	 */
	private Object setMember(UiElement element, String member, Object value)
	{
		return Reflection2.setFieldValue(this.getTarget(element), member, value);
	}

	private Object invokeMethod(UiElement element, String methodName, Object[] args)
	{
		// Passes both the reflection target and a view. For an ActivityElement, these are the
		// Activity and the view of the root's top element.
		return Reflection2.invokeMethod(getTarget(element), getTargetView(element), methodName, args);		
	}
	
	private Object runUtilAction(String utilAction, String value, UiElement element)
	{
		// An unknown utility name does nothing. Every utility action returns null.
		if(!utilActions.containsKey(utilAction))
			return null;
		// The activity is fetched before the switch, for every utility action.
		Activity activity = GarsavioAndroidAutomation.getRootElement().getActivity();
		
		switch(utilActions.get(utilAction)) 
		{
		case CLOSE_KEYBOARD:
			SoftKeyboard.hideKeyboard(activity);
			break;
		case DELETE_CACHE:
			FileUtils.clearAppCache(activity);
			break;
		case CLOSE_CONTEXT_MENU:
			activity.closeContextMenu();
			break;
		case CLOSE_OPTIONS_MENU:
			activity.closeOptionsMenu();
			break;
		case DELETE_DIR:
			// The value is a path relative to external storage. For example, "logs" deletes that
			// directory under it, while "../x" or "." resolves outside the base or onto it and
			// deletes nothing.
			String externalDir = Environment.getExternalStorageDirectory().toString();
			File dir = new File(externalDir, value);
			if(isInsideDirectory(new File(externalDir), dir))
				FileUtils.deleteRecursively(dir);
			break;
		case FULL_ID_CALC:
			// The current adapter of this class is unregistered before the new one is registered,
			// here and in DEFAULT_ID_CALC.
			PropertyAdapters.unregister(BitmapResourceAdapter.class);
			PropertyAdapters.register(BitmapResourceAdapter.createBasic());
			break;
		case DEFAULT_ID_CALC:
			PropertyAdapters.unregister(BitmapResourceAdapter.class);
			PropertyAdapters.register(BitmapResourceAdapter.createDefault());			
			break;
		case SET_ORIENTATION:
			Activity a = GarsavioAndroidAutomation.getRootElement().getActivity();
			// Any value other than "landscape", in any letter case, requests portrait.
			a.setRequestedOrientation(value.toLowerCase().equals("landscape") ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case LOGGING:
			if(utilAction.equals("enable_logging"))
				ErrorLog.enableAllLevels();
			else
				ErrorLog.disableAllLevels();
			break;
		default:
			break;
		}
		return null;
	}
	
	private static boolean isInsideDirectory(File base, File target)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data2" from matching the base
			// "/data". The base itself is excluded, and a path that cannot be resolved counts as
			// outside.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return !targetPath.equals(basePath) && targetPath.startsWith(prefix);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	private Object[] copyArgsFrom(ArrayList<Object> params, int index)
 	{
		// Returns the parameters from index onward; for example, [5, "method", "setText", "hi", 2]
		// from index 3 gives ["hi", 2]. Returns null when nothing lies there.
		if(params.size() <= index)
			return null;
		return Arrays.copyOfRange(params.toArray(), index, params.size());
	}

	private Object getMember(UiElement element, String property)
	{
		return Reflection2.getFieldValue(getTarget(element), property);		
	}
	
	private Object getTarget(UiElement element)
	{
		// An ActivityElement stands for the activity itself, so fields and methods are looked up
		// on the Activity.
		if(element instanceof ActivityElement)
			return GarsavioAndroidAutomation.getRootElement().getActivity();
		return element.getView();
	}
	
	private View getTargetView(UiElement element)
	{
		if(element instanceof ActivityElement)
			return GarsavioAndroidAutomation.getRootElement().getTopElement().getView();
		return element.getView();
	}

	@Override
	public Object Call(ArrayList<Object> parameters) 
	{
		// Only the ID and the name are required; the value and the extra become null when absent.
		int elementID = (Integer)parameters.get(INDEX_TARGET);
		String actionName = ((String)parameters.get(INDEX_NAME)).toLowerCase();
		Object actionValue = GetParamOrDefault(parameters, INDEX_VALUE, null);
		Object actionExtra = GetParamOrDefault(parameters, INDEX_EXTRA, null);

		tree.refresh();
		UiElement element = tree.findElement(elementID);
		
		if (element == null)
        {
            ReplayLogger.logMessage(GetName() + ": Could not find element!");
            return null;
        }
				
		if(methodActions.containsKey(actionName))
        {
			Action action = methodActions.get(actionName);       			
			// Method arguments start at index 3, so the extra parameter is the first argument.
			Object[] otherParameters = copyArgsFrom(parameters, 3);

			switch (action) {
			case SetMember:
				return setMember(element, (String) actionValue, actionExtra);
			case GetMember:
				return getMember(element, (String) actionValue); 
			case Method:				
				return invokeMethod(element, (String) actionValue, otherParameters);
			case Util:
				// The value names the utility action, lowercased, and the extra is its string
				// argument.
				return runUtilAction(((String)actionValue).toLowerCase(), (String)actionExtra, element);
			}
        }
		else if (childActions.containsKey(actionName))
		{
			ArrayList<Object> newParams = new ArrayList<Object>();
			newParams.add(elementID);
			// Child index -1 sends ReplayInvokeActionChildMethod to its web-view branch, which
			// runs only for negative indexes. The value and the extra become its arguments at
			// indexes 3 and 4.
			newParams.add(-1);
			newParams.add(actionName);
			newParams.add(actionValue);
			newParams.add(actionExtra);
			return new ReplayInvokeActionChildMethod(tree).Call(newParams);
		}		
		else
		{
			// Only this path logs a replay here; the other paths return their result directly.
			element.setNamedAttribute(actionName, actionValue, actionExtra);
			ReplayLogger.logReplay(element, GetName());
			return null;
		}
		return null;
	}
}
