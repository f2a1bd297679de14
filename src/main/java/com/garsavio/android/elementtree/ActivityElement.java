/*
 * Wraps an Activity as the node beneath ApplicationElement and rebuilds its children on each
 * request from the visible root views that AndroidHook reports. Each root view becomes a
 * WindowElement, PopupElement or DialogElement, and the first one becomes ElementTracker's current
 * element. Taps, raw events and toasts are posted as Runnables to the first child's view, so they
 * run on that view's UI thread. Hit tests and screen captures work on the children after
 * ElementOrdering sorts them.
 */
package com.garsavio.android.elementtree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hooks.AndroidHook;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garsavio.android.UiElement;
import com.garsavio.android.elementtree.tasks.UITasks;
import com.garsavio.android.helpers.Bounds;
import com.garsavio.android.helpers.ElementOrdering;
import com.garsavio.android.helpers.ElementTracker;
import com.garsavio.android.helpers.InstrumentationSettings;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.android.helpers.ScreenOrientation;
import com.garsavio.android.property.ReflectionAdapter;
import com.garsavio.util.ErrorLog;
import com.garsavio.util.ViewCapture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityElement extends ElementBase {

    /**
     * Package-private so that TapTask, ToastTask and TouchEventTask can reach the activity through
     * their owner reference.
     */
    Activity activity;

    public ActivityElement(Activity activity) {
        this.activity = activity;
        // Properties are filled before the element is passed to registerElement, so registration
        // sees a populated element.
        this.refresh();
        super.register();
    }

	/**
	 * Depth-limited depth-first search for the view whose id is android.R.id.content, returning
	 * the first match in child order. With depth 4 the root and four levels below it are checked,
	 * and children reached at depth 0 are tested but not descended.
	 */
	private View findContentView(View view, int depth)
	{
		try
		{
			if(view.getId() == android.R.id.content)
				return view;
			
			if(depth <= 0)
				return null;
			
			if(view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup)view;
				for(int i=0;i<group.getChildCount();i++)
				{
					View child = group.getChildAt(i);
					View content = findContentView(child, depth - 1);
					if(content != null)
						return content;
				}
			}
		}
		catch (Exception e)
		{
			// An exception at this level abandons the rest of this subtree and yields null. A
			// failure inside a child is caught by that child's own call, which returns null, so
			// the loop goes on to the next child.
			ErrorLog.logError(e);
		}
		
		return null;
	}
    
    //=========================================================================
    private List filterViews(List views)
	{		
		// Only reorders the list and drops nothing; the loop in findElementAt depends on this
		// order because the first hit wins.
		return ElementOrdering.orderElements(views);
    }
    
	private byte[] serializeViews(List views, String format, int quality, boolean fitToScreen) 
	{
		List orderedViews = ElementOrdering.orderElements(views);
		
		// Draws the views into a single bitmap in the sorted order, so later views may paint over
		// earlier ones.
		Bitmap tmp = ViewCapture.drawViews(orderedViews);
		
		return UITasks.captureBitmapBytes(tmp, format, quality, fitToScreen);
	}
    //=========================================================================
	
	private View findDeepContentView(View view, int depth)
	{
		try
		{
			// Works like findContentView, but matches the first view that ViewTypes identifies as
			// an action bar. getChildren passes the result to WindowElement as its secondary view.
			if(com.garsavio.android.helpers.ViewTypes.isActionBarView(view))
				return view;
			
			if(depth <= 0)
				return null;
			
			if(view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup)view;
				for(int i=0;i<group.getChildCount();i++)
				{
					View child = group.getChildAt(i);
					View content = findDeepContentView(child, depth - 1);
					if(content != null)
						return content;
				}
			}
		}
		catch (Exception e)
		{
			ErrorLog.logError(e);
		}
		
		return null;
	}

	private boolean isWindowView(View view)
	{
		// A decor view counts as a window only if no menu view lies on its first-child chain and
		// it is not a popup container. Otherwise it is treated as a popup or a dialog.
		if(com.garsavio.android.helpers.ViewTypes.isActivityDecor(view))
		{
			if(this.hasPopupChild(view))
				return false;
			
			return !isPopupView(view);
		}
		
		return false;
	}
	
	private boolean isPopupView(View view)
	{
		return com.garsavio.android.helpers.ViewTypes.isPopupContainer(view);
	}

	/**
	 * Follows only the first child at each level. A menu view under a later sibling is therefore
	 * not detected.
	 */
	private boolean hasPopupChild(View view)
	{
		if(com.garsavio.android.helpers.ViewTypes.isMenuView(view))
			return true;
		
		if(view instanceof ViewGroup)
		{
			ViewGroup parent = (ViewGroup)view;
			
			if(parent.getChildCount() > 0)
			{
				final View child = parent.getChildAt(0);
				return this.hasPopupChild(child);
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * Posts the event to the first window's view for dispatch to the activity
	 */
	@Override
	public void injectEvent(MotionEvent event) {
		try {

			TouchEventTask task = new TouchEventTask(this, event);

			// getChildren() rebuilds the element list and resets the current element. get(0)
			// throws when no root view is shown, and that exception is logged here rather than
			// propagated.
			View v = ((UiElement) this.getChildren().get(0)).getView();
			v.post(task);
		} catch (Exception e) {
			ReplayLogger.logException(e);
		}
	}

	@Override
	public void setAttribute(String name, Object value) {

	}

	@Override
	public void setNamedAttribute(String name, Object value, Object oldValue) {

	}

	@Override
	public byte[] captureBytes(String format, int quality, boolean fitToScreen)
	{
		try
		{		
			List views = this.getChildren();
			// Returns null when no root view is visible or when drawing or encoding throws.
			if(views.size() > 0)
				return this.serializeViews(views, format, quality, fitToScreen);
		}
		catch(Exception exc)
		{
		}
		
		return null;
	}
	
	public Activity getActivity()
	{
		return this.activity;
	}

	@Override
	public void refresh() {
		this.putProperty("Classname", "android.app.Activity");
        // Properties is a Hashtable, so a null value here would throw. Top and Left are fixed at 0
        // and the size comes from the default display, so the activity always reports the full
        // screen.
        this.putProperty("Title", activity.getPackageName());
                
        Display display = activity.getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        this.putProperty("Top", 0);
        this.putProperty("Left", 0);
        this.putProperty("Height", height);
        this.putProperty("Width", width);
        
        this.putProperty("DeviceOrientation", ScreenOrientation.currentOrientationName(activity));
	}

	@Override
	public ArrayList getChildren() {		
		
		// A new element is built for every visible root view on each call, so repeated calls
		// return distinct objects. Views with isShown() false are skipped entirely.
		final View[] rootViews = AndroidHook.extractAllViews();
		ArrayList elementList = new ArrayList();
		
		//Create an element for each visible root view, keep a list of these elements
		boolean firstOne = true;
		UiElement element = null;
		for(View rootView : rootViews)
		{			
			if(rootView.isShown())
			{
				// When tree simplification is off, or no content view is found within four levels,
				// the root itself serves as the content view and WindowElement applies no offset.
				View contentView = InstrumentationSettings.isTreeSimplification() ? this.findContentView(rootView, 4) : null;
				if(contentView == null)
					contentView = rootView;
				
				// Classification order matters: a decor view with a popup child fails isWindowView
				// and falls through to the popup container test, and anything matching neither
				// case becomes a DialogElement.
				if(this.isWindowView(rootView))
				{
					View deepContentView = InstrumentationSettings.isTreeSimplification() ? this.findDeepContentView(rootView, 4) : null;
					
					element = new WindowElement(rootView, contentView, deepContentView, this, firstOne);
				}
				else if(this.isPopupView(rootView))
				{
					element = new PopupElement(rootView, contentView, this, firstOne);
				}
				else
				{
					element = new DialogElement(rootView, contentView, this, firstOne);
				}
				
				elementList.add(element);
				
				//this is the topmost view
				if(firstOne)
					ElementTracker.setCurrentElement(element);
				
				// Only the first visible root in the order returned by extractAllViews is created
				// with active set to true and stored as the current element.
				firstOne = false;
			}			
		}
		
		return elementList;
	}

	public void tapAt(float x, float y) 
	{
		try
		{
			// The task calls Activity.onTouchEvent directly on the UI thread. Any failure,
			// including having no visible root view, is logged.
			TapTask task = new TapTask(this, x, y, this.activity);
			
			View v = ((UiElement) this.getChildren().get(0)).getView();
			v.post(task);
		}
		catch(Exception e)
		{
			ReplayLogger.logException(e);
		}
	}

	public void showToast(String message)
	{
		try
		{
			// Posting through the first child's view means the toast is created on that view's UI
			// thread.
			View v = ((UiElement) this.getChildren().get(0)).getView();
			v.post(new ToastTask(this, message));
		}
		catch(Exception e)
		{
			ReplayLogger.logException(e);
		}
	}
	
	@Override
	public UiElement getParent() {

		return null;
	}

	@Override
	public View getView() {

		return null;
	}

	@Override
	public void invalidate() {
	}

	public UiElement getTopElement() {
		UiElement topElement = ElementTracker.getCurrentElement();
		return topElement;
	}

	@Override
	public Bounds getBounds() {
		UiElement topElement = ElementTracker.getCurrentElement();
		// Reads the element recorded by the most recent getChildren() call, so it returns null
		// until children have been built at least once.
		return topElement == null ? null : topElement.getBounds();
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public UiElement findElementAt(float atx, float aty) {
		// Calls getChildren() and therefore replaces the current element. The first sorted child
		// that reports a hit wins, and later windows are not checked.
		final List elements = filterViews(getChildren());
		for (final UiElement child : (List<UiElement>)elements) {
			final UiElement elem = child.findElementAt(atx, aty);
			if (elem != null)
				return elem;
		}
		return null;
	}

    @Override
    public UiElement findTopmostAt(float atx, float aty) {
        // Same traversal as findElementAt, delegating to each child's findTopmostAt.
        final List elements = filterViews(getChildren());
        for (final UiElement child : (List<UiElement>)elements) {
            final UiElement elem = child.findTopmostAt(atx, aty);
            if (elem != null)
                return elem;
        }
        return null;
    }

    @Override
    public void release() {
        try {
            // Copies the activity's reflected properties into this element's table. On failure the
            // error is logged and the existing properties are kept.
            ReflectionAdapter reflectionAdapter = new ReflectionAdapter();
            Map props = reflectionAdapter.reflectProperties(activity);
            properties.putAll(props);
        } catch(Exception exc) {
            ErrorLog.logError("Failed to load dynamic capabilities.", exc);
        }
    }

    @Override
    public void setDepth(int depth) {}
}
