package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class ServiceApiResources implements Serializable {
    @ElementList(entry = "service_api_resource")
    private List<ServiceApiResource> serviceApiResources;

    public List<ServiceApiResource> getServiceApiResources() {
        return serviceApiResources;
    }

    public void setServiceApiResources(List<ServiceApiResource> serviceApiResources) {
        this.serviceApiResources = serviceApiResources;
    }

}
