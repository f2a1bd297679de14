package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

/**
 * The kinds of projects, named by the model kind the workspace index stores for a project, plus DAMAGED for
 * projects that cannot be read.
 */
public enum ProjectType {
    PHOTOBOOK("cwbook"),
    PUREBOOK("cwpurebook"),
    CALENDAR("cwcalendar"),
    ADVENT_CALENDAR("cwadventcalendar"),
    POSTCARD("cwpostcard"),
    CARD("cwcard"),
    POSTER("cwposter"),
    WALLDECO("cwwalldeco"),
    PHOTOSCREEN("cwphotoscreen"),
    PRINT_CREATIVE("cwprintcreative"),
    MOBILECASE("cwmobilecase"),
    PHOTODESK_XTCI("PHOTO_DESK_XTCI"),
    PHOTODESK_OMS("PHOTO_DESK_OMS"),
    DAMAGED("damaged");

    private final String mId;

    ProjectType(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    /**
     * @return the type of the model kind, null for an unknown one
     */
    public static ProjectType fromId(String id) {
        for (ProjectType t : values()) {
            if (t.mId.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
