package de.brilaro.cewe.wdyppm.v1;

/**
 * The layers of a group, from bottom to top: the NOUSER layers hold production content the user
 * does not edit, the USER layers hold the user's areas. The order of the constants is the z-order.
 */
public enum SubGroupId {
    NOUSER_0, NOUSER_1, NOUSER_2, USER_0, USER_1, USER_2, USER_3, USER_4, NOUSER_3, NOUSER_4, NOUSER_5, USER_5, NOUSER_6;

    /**
     * The layer of production backgrounds.
     */
    public static SubGroupId BACKGROUND() {
        return NOUSER_0;
    }

    /**
     * The default layer of the user's areas.
     */
    public static SubGroupId USER() {
        return USER_3;
    }

    /**
     * The user layer above all other user content.
     */
    public static SubGroupId USER_FOREGROUND() {
        return USER_5;
    }

    /**
     * The production artwork above the user's content, below the user's foreground layer.
     */
    public static SubGroupId ARTWORK_FOREGROUND() {
        return NOUSER_3;
    }

    public boolean isUser() {
        return name().startsWith("USER_");
    }
}
