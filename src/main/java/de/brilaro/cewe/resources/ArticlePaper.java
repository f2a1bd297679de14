package de.brilaro.cewe.resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Papers of articles. The string id is the name used in the resource database (article_papers.type)
 * and in project files; fromString and fromWdyId return null on an unknown id.
 */
public enum ArticlePaper {
    BookPrintGlossy("print_glossy"),
    BookPrintMatt("print_matt"),
    BookPrintPremiumMatt("print_premium_matt"),
    BookPhotopaperGlossy("photopaper_glossy"),
    BookPhotopaperMatt("photopaper_matt"),
    CalendarPhotopaperGlossy("calendar_photopaper_glossy"),
    PPremiumGlossy("premium_glossy"),
    PPremiumMatt("premium_matt"),
    PPremiumPerlmut("premium_perlmut"),
    PSilkRaster("silk_raster"),
    PFineArtMatt("fine_art_matt");

    private static final Map<String, ArticlePaper> byId = new HashMap<String, ArticlePaper>();

    static {
        for (ArticlePaper p : values()) {
            byId.put(p.id, p);
        }
    }

    private final String id;

    ArticlePaper(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The paper's id in the project documents, the same as its id here.
     */
    public String getWdyId() {
        return id;
    }

    public static ArticlePaper fromString(String s) {
        return byId.get(s);
    }

    public static ArticlePaper fromWdyId(String s) {
        return byId.get(s);
    }
}
