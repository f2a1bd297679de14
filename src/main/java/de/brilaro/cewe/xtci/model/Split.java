package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * One piece of a file that is uploaded in pieces.
 */
@Root(name = "split")
public class Split implements Serializable {
    @Attribute(name = "no")
    private int no;
    @Attribute(name = "filename")
    private String filename;
    @Attribute(name = "filesize")
    private int filesize;

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

}
