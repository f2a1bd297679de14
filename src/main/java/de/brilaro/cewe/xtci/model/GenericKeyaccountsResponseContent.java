package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class GenericKeyaccountsResponseContent implements Serializable {
    @ElementList(entry = "keyaccount")
    private List<Keyaccount> keyaccounts;

    public List<Keyaccount> getKeyaccounts() {
        return keyaccounts;
    }

    public void setKeyaccounts(List<Keyaccount> keyaccounts) {
        this.keyaccounts = keyaccounts;
    }

}
