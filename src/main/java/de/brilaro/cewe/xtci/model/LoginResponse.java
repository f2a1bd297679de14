package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "login")
public class LoginResponse extends XTCIResponse {
}
