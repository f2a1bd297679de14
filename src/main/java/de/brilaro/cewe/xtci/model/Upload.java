package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * One file the server wants uploaded; filename is the local path the declaration gave.
 */
@Root(name = "upload")
public class Upload implements Serializable {
    @Attribute(name = "id")
    private String id;
    @Element(name = "filename")
    private InnerElementString filename;
    @Attribute(name = "filesize")
    private Integer filesize;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public InnerElementString getFilename() {
        return filename;
    }

    public void setFilename(InnerElementString filename) {
        this.filename = filename;
    }

    public Integer getFilesize() {
        return filesize;
    }

    public void setFilesize(Integer filesize) {
        this.filesize = filesize;
    }

}
