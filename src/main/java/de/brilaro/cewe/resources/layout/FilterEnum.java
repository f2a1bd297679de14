package de.brilaro.cewe.resources.layout;

/**
 * The properties a layout (template) is filtered by. The id is the field number in the resource
 * database's layouts_filter table, the name the column of the store's "layouts" table.
 */
public enum FilterEnum {
    ArticleCategory(1, "articleCategory"),
    PageType(2, "pageType"),
    ImageAreas(3, "imageAreas"),
    TextAreas(4, "textAreas"),
    SubCategory(5, "subCategory");

    private final int id;
    private final String name;

    FilterEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static FilterEnum fromId(int id) {
        for (FilterEnum f : values()) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }
}
