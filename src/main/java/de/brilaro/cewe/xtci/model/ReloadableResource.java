package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "resource")
public class ReloadableResource implements Serializable {
    @Attribute(name = "resource_type")
    private String resourceType;
    @Element(name = "resource_url")
    private InnerElementString resourceURL;
    @Element(name = "last_change")
    private InnerElementDate lastChange;

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public InnerElementString getResourceURL() {
        return resourceURL;
    }

    public void setResourceURL(InnerElementString resourceURL) {
        this.resourceURL = resourceURL;
    }

    public InnerElementDate getLastChange() {
        return lastChange;
    }

    public void setLastChange(InnerElementDate lastChange) {
        this.lastChange = lastChange;
    }

}
