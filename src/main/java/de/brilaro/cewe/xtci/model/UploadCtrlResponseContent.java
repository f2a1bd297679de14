package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class UploadCtrlResponseContent implements Serializable {
    @ElementList(entry = "upload")
    private List<Upload> uploads;
    @Element(name = "upload_groups")
    private InnerElementString uploadGroups;

    public List<Upload> getUploads() {
        return uploads;
    }

    public void setUploads(List<Upload> uploads) {
        this.uploads = uploads;
    }

    public InnerElementString getUploadGroups() {
        return uploadGroups;
    }

    public void setUploadGroups(InnerElementString uploadGroups) {
        this.uploadGroups = uploadGroups;
    }

}
