package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Root;


/**
 * User data sent to change the logged-in user; only the elements set are written.
 */
@Root(name = "userupdate_request")
public class UserUpdateRequest extends UserResponseContent {
}
