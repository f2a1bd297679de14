package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "uploadctrl")
public class UploadCtrlResponse extends XTCIResponse {
    @Element(name = "content")
    private UploadCtrlResponseContent content;

    public UploadCtrlResponseContent getContent() {
        return content;
    }

    public void setContent(UploadCtrlResponseContent content) {
        this.content = content;
    }

}
