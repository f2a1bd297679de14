package de.brilaro.cewe.applib.core.ui.task.startscreen.model;

/**
 * One page of the start screen's horizontal pager: its type and its tab title.
 */
public class PageInfo {
    private final PageType mId;
    private final String mName;

    public PageInfo(PageType id, String name) {
        mId = id;
        mName = name;
    }

    public PageType getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
