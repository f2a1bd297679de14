/*
 * Serves as the application-level registry that answers element lookups by screen point and by id.
 * It also re-walks its element tree whenever the event dispatcher delivers an event of type 0. The
 * constructor subscribes the instance to the dispatcher and creates a fresh application element as
 * the tree root. Id lookups and tree refreshes share one lock, and each first waits on the delay
 * timer, so the two never interleave.
 */
package com.garsavio.android;

import android.app.Activity;

import com.garsavio.android.events2.EventDispatcher;
import com.garsavio.android.events2.EventListener;
import com.garsavio.android.elementtree.ApplicationElement;
import com.garsavio.android.helpers.DelayTimer;
import com.garsavio.android.helpers.ElementTracker;
import com.garsavio.android.helpers.ReplayLogger;
import com.garsavio.util.ErrorLog;

import java.util.ArrayList;

public class AutomationRoot implements EventListener, ViewRegistry
{
	private final Object lock = new Object();
    private ApplicationElement elementTree;

    public AutomationRoot()
    {
        EventDispatcher.addListener(this);
        elementTree = new ApplicationElement();
    }

    
	/**
	 * Walks the subtree depth-first, calling getChildren on each node in turn; it builds and
	 * returns nothing.
	 */
	private void traverse(UiElement element)
	{
	    ArrayList<UiElement> children = element.getChildren();
	    for (UiElement child : children) {
	        traverse(child);
	    }
	}

    @Override
    public UiElement findAt(float x, float y) {
        return elementTree.findElementAt(x, y);
    }

    @Override
    public UiElement findById(int id) {
        // The lock is held across both the wait and the lookup, so an id query cannot run while
        // refreshTree is walking the tree.
        synchronized (lock) {
            DelayTimer.waitUntilTimeout();
            return GarsavioAndroidAutomation.getElementRegistry().getElementById(id);
        }
    }

    @Override
    public void onEvent(int type, Object ev){    	
        if(type == 0) {         
            refreshTree();
           
        }
    }
    
	/**
	 * Climbs from element through getParent, comparing ids at each level. It returns true on a
	 * match and false once the chain reaches a null parent or a call throws. Example: a child with
	 * id 7 whose parent has id 3 compares 7 with 3, recurses to the parent, then finds 3 equal to
	 * 3 and returns true.
	 */
	@Override
	public boolean isSameOrAncestor(UiElement element, UiElement ancestor) {
		if (element == null) return false;
		if (ancestor == null) return false;
		try {
			if (element.getId() == ancestor.getId()) {
				return true;
			}
			
			return isSameOrAncestor(element.getParent(), ancestor);
		} catch(Exception ex) {
			ErrorLog.logException(ex);
			return false;
		}

	}
	
    /**
     * Attaches the activity to the application root element; the log entry is written at level 2.
     */
    public void registerActivity(Activity act) {
    	ReplayLogger.log("Register: " + act.getLocalClassName(), 2);
        this.elementTree.setActivity(act);
    }

    @Override
    public UiElement getElementTree() {
        return elementTree;
    }

    @Override
    public void refreshTree()
    {
    	synchronized(lock) {
    		DelayTimer.waitUntilTimeout();
    	    this.traverse(elementTree);
		}
    }

    @Override
    public UiElement getRootElement() {
        return ElementTracker.getCurrentElement();
    }
}
