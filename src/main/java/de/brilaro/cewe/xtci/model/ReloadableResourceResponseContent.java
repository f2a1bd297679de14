package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class ReloadableResourceResponseContent implements Serializable {
    @ElementList(entry = "resource")
    private List<ReloadableResource> reloadableResources;

    public List<ReloadableResource> getReloadableResources() {
        return reloadableResources;
    }

    public void setReloadableResources(List<ReloadableResource> reloadableResources) {
        this.reloadableResources = reloadableResources;
    }

}
