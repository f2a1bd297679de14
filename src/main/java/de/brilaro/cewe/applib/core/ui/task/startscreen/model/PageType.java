package de.brilaro.cewe.applib.core.ui.task.startscreen.model;

/**
 * The pages (product categories) of the start screen. The uri name is the path part a deep link
 * uses to open the page.
 */
public enum PageType {
    WELCOME("welcome"),
    BOOK("photobook"),
    WALL_ART("wallart"),
    GREETING_CARDS("greetingcards"),
    CALENDAR("calendar"),
    FOTO("photos"),
    CASES("cases"),
    GIFT("gifts"),
    POSTCARD("postcard"),
    INSTANTPRINT("instantprint"),
    MORE_APPS("moreapps");

    private final String mUriName;

    PageType(String uriName) {
        mUriName = uriName;
    }

    public String getUriName() {
        return mUriName;
    }
}
