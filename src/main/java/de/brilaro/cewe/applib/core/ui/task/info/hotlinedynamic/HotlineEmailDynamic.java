package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

/**
 * A mail address of the hotline.
 */
public class HotlineEmailDynamic {
    private final String mAddress;

    public HotlineEmailDynamic(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }
}
