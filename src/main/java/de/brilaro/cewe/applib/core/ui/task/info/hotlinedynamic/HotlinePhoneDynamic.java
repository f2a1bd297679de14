package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

/**
 * A phone number of the hotline.
 */
public class HotlinePhoneDynamic {
    private final String mNumber;

    public HotlinePhoneDynamic(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }
}
