package de.brilaro.cewe.resources.designstyle.calendar;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * One page layout of a calendar style.
 */
@Root(name = "page")
public class DS_CalendarPageV1 implements Serializable {
    @Attribute(name = "layout")
    private String layout;
    @Attribute(name = "default", boolNumber = true)
    private boolean defaultLayout;

    public boolean isDefaultLayout() {
    return defaultLayout;
    }
    
    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public boolean getDefaultLayout() {
        return defaultLayout;
    }

    public void setDefaultLayout(boolean defaultLayout) {
        this.defaultLayout = defaultLayout;
    }

}
