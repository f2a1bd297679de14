/*
 * Models a group as the XML element group: a required int id plus optional name, transfer model,
 * maximum order item count, photo index and last-change timestamp. The optional numbers use
 * Integer so an unset value stays null rather than 0. equals and hashCode use the same six fields,
 * so equal groups hash alike in sets or as map keys.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Date;

@Root(name = "group")
public class Group implements Serializable {
    @Attribute(name = "id", required = true)
    private int id;
    @Attribute(name = "name")
    private String name;
    @Attribute(name = "transfer_model")
    private Integer transferModel;
    @Attribute(name = "max_order_items")
    private Integer maxOrderItems;
    @Attribute(name = "photo_index")
    private Integer photoIndex;
    /**
     * Read and written with the pattern yyyy-MM-dd'T'HH:mm:ss, which carries no time zone and no
     * fraction of a second.
     */
    @Attribute(name = "last_change", datePattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date lastChange;

    public Group() {
    }

    /**
     * Sets only the id; every other field stays null, which equals treats as matching another
     * null.
     */
    public Group(int id) {
        super();
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getTransferModel() {
        return transferModel;
    }

    public void setTransferModel(Integer transferModel) {
        this.transferModel = transferModel;
    }

    public Integer getMaxOrderItems() {
        return maxOrderItems;
    }

    public void setMaxOrderItems(Integer maxOrderItems) {
        this.maxOrderItems = maxOrderItems;
    }

    public Integer getPhotoIndex() {
        return photoIndex;
    }

    public void setPhotoIndex(Integer photoIndex) {
        this.photoIndex = photoIndex;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public void setLastChange(Date lastChange) {
        this.lastChange = lastChange;
    }

    /**
     * id is added directly as the first term, then each nullable field adds its hash or 0.
     * Example: new Group(7) with nothing else set gives 31+7 = 38, followed by five
     * multiplications by 31 with nothing added.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result
                + ((lastChange == null) ? 0 : lastChange.hashCode());
        result = prime * result
                + ((maxOrderItems == null) ? 0 : maxOrderItems.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result
                + ((photoIndex == null) ? 0 : photoIndex.hashCode());
        result = prime * result
                + ((transferModel == null) ? 0 : transferModel.hashCode());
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

        Group other = (Group) obj;
        // The primitive id is compared first with ==, so groups with different ids are rejected
        // before any field object is touched.
        if(id != other.id) {
            return false;
        }

        // Each remaining field follows one pattern: both null counts as equal, one null does not,
        // otherwise the field's own equals decides; for Date that means the same millisecond
        // value.
        if(lastChange == null) {
            if(other.lastChange != null) {
                return false;
            }
        }
        else if(!lastChange.equals(other.lastChange)) {
            return false;
        }

        if(maxOrderItems == null) {
            if(other.maxOrderItems != null) {
                return false;
            }
        }
        else if(!maxOrderItems.equals(other.maxOrderItems)) {
            return false;
        }

        if(name == null) {
            if(other.name != null) {
                return false;
            }
        }
        else if(!name.equals(other.name)) {
            return false;
        }

        if(photoIndex == null) {
            if(other.photoIndex != null) {
                return false;
            }
        }
        else if(!photoIndex.equals(other.photoIndex)) {
            return false;
        }

        if(transferModel == null) {
            if(other.transferModel != null) {
                return false;
            }
        }
        else if(!transferModel.equals(other.transferModel)) {
            return false;
        }

        return true;
    }

}
