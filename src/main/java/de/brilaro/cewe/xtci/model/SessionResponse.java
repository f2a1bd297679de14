package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


/**
 * Answer to session creation: the session id and how long it lives.
 */
@Root(name = "session")
public class SessionResponse extends XTCIResponse {
    @Element(name = "content")
    private SessionResponseContent content;

    public SessionResponseContent getContent() {
        return content;
    }

    public void setContent(SessionResponseContent content) {
        this.content = content;
    }

}
