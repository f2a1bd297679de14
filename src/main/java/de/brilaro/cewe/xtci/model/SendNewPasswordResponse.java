package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "newpassword")
public class SendNewPasswordResponse extends XTCIResponse {
}
