package de.brilaro.cewe.postcard;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.Objects;

/**
 * Properties of a postcard's address area: the trust status of the entered address (an id of
 * the XTCI address status, e.g. from an address check), empty when unknown.
 */
@Root(name = "addressproperties")
public class PropertiesAddress implements Hashable {
    @Attribute
    private String areaId;
    @Attribute
    private String status;

    PropertiesAddress() {
    }

    PropertiesAddress(String areaId) {
        this.areaId = areaId;
    }

    static PropertiesAddress createCopy(PropertiesAddress p) {
        PropertiesAddress r = new PropertiesAddress(p.areaId);
        r.status = p.status;
        return r;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void hash(HashCalculator c) {
        c.update(areaId).update(status);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertiesAddress && Objects.equals(areaId, ((PropertiesAddress) o).areaId)
                && Objects.equals(status, ((PropertiesAddress) o).status);
    }

    @Override
    public int hashCode() {
        return Objects.hash(areaId, status);
    }
}
