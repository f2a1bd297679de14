package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "service_api_resource")
public class ServiceApiResource implements Serializable {
    @Attribute(name = "service_type")
    private String serviceType;
    @Attribute(name = "url")
    private String url;
    @Attribute(name = "api_key")
    private String apiKey;
    @Attribute(name = "api_secret")
    private String apiSecret;
    @Attribute(name = "special_uri")
    private String specialUri;

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getSpecialUri() {
        return specialUri;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
