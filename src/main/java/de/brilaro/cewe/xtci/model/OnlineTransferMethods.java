package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.List;

public class OnlineTransferMethods implements Serializable {
    @ElementList(entry = "online_transfer_method")
    private List<OnlineTransferMethod> onlineTransferMethods;

    public List<OnlineTransferMethod> getOnlineTransferMethods() {
        return onlineTransferMethods;
    }

    public void setOnlineTransferMethods(List<OnlineTransferMethod> onlineTransferMethods) {
        this.onlineTransferMethods = onlineTransferMethods;
    }

}
