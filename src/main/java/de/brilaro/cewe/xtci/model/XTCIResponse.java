package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;

import java.io.Serializable;
import java.util.Date;

/**
 * Common part of every answer: the head with error code and text, and the server's time of answering.
 */
public abstract class XTCIResponse implements Serializable {
    @Element(name = "head", order = 1)
    private Head head;
    @Attribute(name = "server_timestamp")
    private Date serverTimestamp;

    /**
    * True when the head carries an error code other than 0.
    */
    public boolean hasError() {
    return head != null && head.getErrorcode() != null && head.getErrorcode().getValue() != 0;
    }
    
    public Head getHead() {
        return head;
    }

    public void setHead(Head head) {
        this.head = head;
    }

    public Date getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(Date serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

}
