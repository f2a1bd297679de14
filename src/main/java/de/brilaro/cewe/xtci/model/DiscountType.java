/*
 * Describes a discount type as a serializable XML element named discount_type with three
 * attributes: id, single_description and group_description. The three constants hold one-letter
 * codes, but the class never checks id against them. equals and hashCode both use exactly these
 * three fields, so two instances match only when each field is equal or null on both sides.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "discount_type")
public class DiscountType implements Serializable {
    /**
     * "I" for internal
     */
    public static final String TYPE_I = "I";
    /**
     * "B" for Business
     */
    public static final String TYPE_B = "B";
    /**
     * "F" for Final customer
     */
    public static final String TYPE_F = "F";
    @Attribute(name = "single_description")
    private String singleDescription;
    @Attribute
    private String id;
    @Attribute(name = "group_description")
    private String groupDescription;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSingleDescription() {
        return singleDescription;
    }

    public void setSingleDescription(String singleDescription) {
        this.singleDescription = singleDescription;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    /**
     * Folds the fields in the order groupDescription, id, singleDescription, counting null as 0.
     * Example: with only id set to "I" (String hash 73) the result goes from 31 to 31*31+73 =
     * 1034, then to 31*1034 = 32054.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((groupDescription == null) ? 0 : groupDescription.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result
                + ((singleDescription == null) ? 0 : singleDescription.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(obj == null) {
            return false;
        }

        if(getClass() != obj.getClass()) {
            return false;
        }

        // The cast cannot fail because the getClass check above already demanded the exact same
        // class, so an instance of a subclass never equals a DiscountType.
        DiscountType other = (DiscountType) obj;
        if(groupDescription == null) {
            if(other.groupDescription != null) {
                return false;
            }
        }
        else if(!groupDescription.equals(other.groupDescription)) {
            return false;
        }

        if(id == null) {
            if(other.id != null) {
                return false;
            }
        }
        else if(!id.equals(other.id)) {
            return false;
        }

        if(singleDescription == null) {
            if(other.singleDescription != null) {
                return false;
            }
        }
        else if(!singleDescription.equals(other.singleDescription)) {
            return false;
        }

        return true;
    }

}
