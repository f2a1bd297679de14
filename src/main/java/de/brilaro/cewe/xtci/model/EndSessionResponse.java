package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;


@Root(name = "endsession")
public class EndSessionResponse extends XTCIResponse {
}
