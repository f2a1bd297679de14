package de.brilaro.cewe.resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Categories of add-ons as the resource database names them in addon_categories.name.
 * fromStringId returns null on an unknown name.
 */
public enum AddonCategory {
    DesignContent("design_content"),
    PortoPostcard("porto_postcard"),
    VideoStorage1Year("video_storage_1_year"),
    VideoStorage3Years("video_storage_3_years"),
    VideoStorage5Years("video_storage_5_years"),
    VideoStorage10Years("video_storage_10_years"),
    VideoStorage30Years("video_storage_30_years"),
    WallHolder("wall_holder"),
    AdditionalPages1("additional_pages_1"),
    AdditionalPages2("additional_pages_2"),
    AdditionalPages4("additional_pages_4");

    private static final Map<String, AddonCategory> byName = new HashMap<String, AddonCategory>();

    static {
        for (AddonCategory c : values()) {
            byName.put(c.name, c);
        }
    }

    private final String name;

    AddonCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static AddonCategory fromStringId(String s) {
        return byName.get(s);
    }

    /**
     * The additional-pages category whose step is the article's page step (1, 2 or 4 pages).
     */
    public static AddonCategory getAddonPagesForPageStep(int pageStep) {
        switch (pageStep) {
            case 1:
                return AdditionalPages1;
            case 2:
                return AdditionalPages2;
            case 4:
                return AdditionalPages4;
            default:
                throw new IllegalArgumentException("no additional-pages category for a page step of " + pageStep);
        }
    }

    public static boolean isWallHolder(AddonCategory c) {
        return c == WallHolder;
    }
}
