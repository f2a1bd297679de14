/*
 * Base for element tree nodes: a Properties table, an integer id mirrored into the "Id" property,
 * and registration with the GarsavioAndroidAutomation singleton. Subclasses fill the properties
 * and call register() themselves, after construction work is done.
 */
package com.garsavio.android.elementtree;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ElementBase implements UiElement
{
    /**
     * Static, so one lock is shared by every element in the process; WindowElement.getChildren
     * holds it while building children.
     */
    protected static final Lock treeLock = new ReentrantLock();

    private int id;

    protected Properties properties = new Properties();

    @SuppressWarnings("unchecked")
    protected void addProperties(Map props)
    {
    	properties.putAll(props);
    }

    protected final void register()
    {
        GarsavioAndroidAutomation.getInstance().registerElement(this);        
    }
    
    @Override
    public void setId(int id)
    {
    	this.id = id;
    	this.putProperty("Id", this.id);
    }

    protected void putProperty(String key, Object value)
    {
        // Properties extends Hashtable, so a null key or value throws NullPointerException.
        properties.put(key, value);
    }
    
    @Override
    public int getId()
    {
        return this.id;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }
}
