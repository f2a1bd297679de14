package de.brilaro.cewe.xtci.enums;

import java.io.File;
import java.util.Locale;

/**
 * Kind of an order part as the order declaration names it, told from the part's file.
 */
public enum OrderPartType {
    IMAGE("image"),
    TEXT("text"),
    FILE("file");

    private final String id;

    OrderPartType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static OrderPartType determineType(File file) {
        if (file == null) {
            return FILE;
        }
        String f = file.getName().toLowerCase(Locale.ROOT);
        if (f.endsWith(".jpg") || f.endsWith(".jpeg") || f.endsWith(".png") || f.endsWith(".bmp")
                || f.endsWith(".tif") || f.endsWith(".tiff")) {
            return IMAGE;
        }
        if (f.endsWith(".txt")) {
            return TEXT;
        }
        return FILE;
    }
}
