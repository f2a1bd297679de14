package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;


/**
 * User data sent to register a new user.
 */
@Root(name = "userinsert_request")
public class UserInsertRequest extends UserResponseContent {
}
