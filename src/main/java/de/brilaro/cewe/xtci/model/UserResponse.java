package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "user")
public class UserResponse extends XTCIResponse {
    @Element(name = "content")
    private UserResponseContent content;

    public UserResponseContent getContent() {
        return content;
    }

    public void setContent(UserResponseContent content) {
        this.content = content;
    }

}
