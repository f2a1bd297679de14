/*
 * Defines the catalogue of article categories, each pairing a string id with an integer id, and
 * resolves constants from either key. The integer id also carries meaning: the bits above the low
 * 16 mark a group such as sizes, folding or materials, and the static helpers test those bits.
 * Sizes come either decoded from the id bytes or from a fixed table for older poster categories.
 * Lookups by constant name or string id use maps filled once at class load; lookup by integer id
 * scans all constants.
 */
package de.brilaro.cewe.resources;

import de.brilaro.core.math.Vec2i;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public enum ArticleCategory {
        /**
         * Photoprint
         */
        Postcards("postcards", 0),
        A5Across("a5_across", 1),
        C9er("9er", 2),
        C20er("20er", 3),
        C13er("13er", 4),
        DirectPostcard("direct_postcard", 5),
        A6Across("a6_across", 6),
        C11er("11er", 7),
        CalA4("cal_a4", 8),
        A4Quadratic("a4_quadratic", 9),
        Photoprint("photoprint", 10),
        CalA3("cal_a3", 11),
        C10er("10er", 12),
        C15er("15er", 13),
        A4("a4", 14),
        Photobook("photobook", 15),
        A4Across("a4_across", 16),
        XlQuadratic("xl_quadratic", 17),
        /**
         * Fotokalender
         */
        Calendar("calendar", 18),
        Portrait("portrait", 19),
        Landscape("landscape", 20),
        Quadratic("quadratic", 21),
        Card("card", 22),
        CardXL("cardXL", 23),

        /**
         * Plakate
         */
        Poster("poster", 40),
        P30x90("p30x90", 41),
        P20x80("p20x80", 42),
        P20x100("p20x100", 43),
        PrintCreative("printCreative", 44),
        P9er("9erC", 45),
        P10er("10erC", 46),
        P11er("11erC", 47),
        P13er("13erC", 48),
        //kalender
        CalA4Quer("cal_a4_quer", 49),
        CalA3Quer("cal_a3_quer", 50),
        PrintSimple("printSimple", 52),
        /**
         * print screen
         */
        Photoscreen("photoscreen", 53),
        PhotoscreenQuadratic("ph_quadratic", 54),
        PhotoscreenPanorama("ph_panorama", 55),
        PhotoscreenSpecial("ph_special", 56),
        Photoscreen1to2("ph_1to2", 57),
        Photoscreen2to3("ph_2to3", 58),
        Photoscreen3to4("ph_3to4", 59),
        PosterQuadratic("po_quadratic", 60),
        PosterPanorama("po_panorama", 61),
        Poster2to3("po_2to3", 62),
        @Deprecated
        P20x20("p20x20", 63),
        @Deprecated
        P20x30("p20x30", 64),
        @Deprecated
        P20x60("p20x60", 65),
        @Deprecated
        P30x30("p30x30", 66),
        @Deprecated
        P30x45("p30x45", 67),
        @Deprecated
        P40x40("p40x40", 68),
        @Deprecated
        P40x60("p40x60", 69),
        @Deprecated
        P50x50("p50x50", 70),
        @Deprecated
        P50x75("p50x75", 71),
        @Deprecated
        PH_SCREEN20x60("ph_20x60", 72),
        @Deprecated
        PH_SCREEN30x90("ph_30x90", 73),
        @Deprecated
        PH_SCREEN20x80("ph_20x80", 74),
        PosterRectangular("po_rectangular", 75),
        PhotoscreenRectangular("ph_rectangular", 76),
        CalTable("cal_table", 77),
        /**
         * Grußkarten
         */
        EventCard("eventCard", 85),
        EventCardXL("eventCardXL", 86),
        PlaceCard("placeCard", 87),
        FoldCardClassic("foldCardClassic", 88),
        EventCardXXL("eventCardXXL", 89),
        SquareCard("squareCard", 90),
        ClassicFoldCard("classicFoldCard", 91),
        NoteCard("noteCard", 92),
        SquareFoldoverCard("squareFoldoverCard", 93),
        AccordionCard("accordionCard", 94),
        ClassicStatCard("classicStatCard", 95),
        SquareStatCard("squareStatCard", 96),
        /**
         * Types
         */
        SingleCard("singleCard", 0x5E0001),
        SetOf10Equals("setOf10Equals", 0x5E0002),
        SetOf10Different("setOf10Different", 0x5E0003),
        /**
         * Sides
         */
        SimplexCard("simplexCard", 0xDE0001),
        DuplexCard("duplexCard", 0xDE0002),
        /**
         * Folding
         */
        Unfold("unfold", 0xF00000),
        LongFold("longFold", 0xF00001),
        ShortFold("shortFold", 0xF00002),
        LeftFold("leftFold", 0xF00003),

        //self shipment or direct delivery
        SelfShipment("selfShipment", 103),
        DirectShipment("directShipment", 104),

        GreetingCard("greetingCard", 105),

        /**
         * Fotokalender
         */
        AdventCalendar("adventCalendar", 106),

        /**
         * Wall Deco
         */
        WallDeco("wallDeco", 0x010000),

        // 0x05 marks a size category, followed by width and height in cm
        Size20x20("s20x20", 0x051414),
        /**
         * For example 0x05141E splits into 0x05, width 0x14 = 20 and height 0x1E = 30; each
         * dimension has one byte, so nothing above 255 cm can be encoded.
         */
        Size20x30("s20x30", 0x05141E),
        Size20x40("s20x40", 0x051428),
        Size20x60("s20x60", 0x05143C),
        Size20x80("s20x80", 0x051450),
        Size20x100("s20x100", 0x051464),
        Size30x30("s30x30", 0x051E1E),
        Size30x40("s30x40", 0x051E28),
        Size30x45("s30x45", 0x051E2D),
        Size30x60("s30x60", 0x051E3C),
        Size30x90("s30x90", 0x051E5A),
        Size40x40("s40x40", 0x052828),
        Size40x50("s40x50", 0x052832),
        Size40x60("s40x60", 0x05283C),
        Size40x80("s40x80", 0x052850),
        Size50x50("s50x50", 0x053232),
        Size50x60("s50x60", 0x05323C),
        Size50x70("s50x70", 0x053246),
        Size50x75("s50x75", 0x05324B),
        Size60x60("s60x60", 0x053C3C),
        Size60x80("s60x80", 0x053C50),
        Size60x90("s60x90", 0x053C5A),

        WallDecoQuadradic("wall_quadratic", 107),
        WallDeco20x80("wall_20x80", 108),
        WallDeco1to2("wall_1to2", 109),
        WallDeco2to3("wall_2to3", 110),
        WallDeco20x60("wall_20x60", 111),
        WallDeco30x90("wall_30x90", 112),
        WallDeco3to4("wall_3to4", 113),

        /**
         * Materialien
         */
        MaterialAcrylGlass("acrylGlass", 17891494),
        /**
         * These decimal ids all lie between 0x1110000 and 0x111FFFF, so isMaterialCategory, which
         * tests id >> 16 == 0x111, accepts each of them, including the acrylic glass id above.
         */
        MaterialAluDibond("aluDibond", 17935643),
        MaterialHardFoam("hardFoam", 17933023),
        MaterialSelfAdhesive("selfAdhesive", 17952685),
        PureBook("pure_book", 114),
        ;


        /**
         * Keyed by toString(), which here is the constant name (e.g. "C9er"), so fromString
         * expects Java identifiers, not string ids.
         */
        private final static Map<String, ArticleCategory> stringToEnum = new HashMap<String, ArticleCategory>();
        /**
         * Keyed by the constructor's string id (e.g. "9er"); both maps are declared above the
         * static block because enum statics initialize in textual order after the constants.
         */
        private final static Map<String, ArticleCategory> stringToWdyName = new HashMap<String, ArticleCategory>();
        private final String name;
        private final int id;

        static { // Initialize maps from constant name and string id to enum constant
            // HashMap.put replaces on a repeated key, so if two constants ever shared a string id,
            // the later-declared one would win.
            for (ArticleCategory category : values()) {
                stringToEnum.put(category.toString(), category);
                stringToWdyName.put(category.name, category);
            }
        }

        /**
         * The constructor must not touch the static maps; they are still null while the constants
         * are being created.
         */
        ArticleCategory(String name, int id) {
            this.name = name;
            this.id = id;
        }

        /**
         * Unknown names return null; a null argument also yields null, since HashMap accepts a
         * null key.
         */
        public static ArticleCategory fromString(String s) {
            return stringToEnum.get(s);
        }

        public static ArticleCategory fromStringId(String s) {
            return stringToWdyName.get(s);
        }

        /**
         * Returns the first constant in declaration order with the id, or null if none matches;
         * 51, for example, falls in a gap between CalA3Quer and PrintSimple and gives null.
         */
        public static ArticleCategory fromId(int i) {
            for (ArticleCategory category : values()) {
                if (category.id == i) {
                    return category;
                }
            }
            return null;
        }

        public String getStringId() {
            return name;
        }

        public int getId() {
            return id;
        }

        /**
         * A category determines a product size
         */
        public static boolean isSizeCategory(final ArticleCategory category){
            // Shifting drops the low 16 bits: 0x051E2D >> 16 is 0x05, while sequential ids below
            // 65536 give 0 and fail. A null category throws from getId().
            return category.getId() >> 16 == 0x05;
        }

        /**
         * Returns true if the category determines a size or is special (old category)
         */
        public static boolean categoryDeterminesSize(final ArticleCategory category) {
            // Returns true exactly when getProductSizeInCM returns a size: these fourteen cases
            // match that method's switch, so a legacy size added to one switch needs the same case
            // in the other.
            if(isSizeCategory(category)){
                return true;
            }
            switch (category) {
                case P20x20:
                case P20x30:
                case P20x60:
                case P30x30:
                case P30x45:
                case P40x40:
                case P40x60:
                case P50x50:
                case P50x75:
                case P20x80:
                case P20x100:
                case PH_SCREEN20x60:
                case PH_SCREEN30x90:
                case PH_SCREEN20x80:
                    return true;
                default:
                    return false;
            }
        }

        public static boolean isMaterialCategory(ArticleCategory category) {
            return category.getId() >> 16 == 0x111;
        }

        /**
         * Returns null if the category does not determine a known size
         */
        @Nullable
        public static Vec2i getProductSizeInCM(final ArticleCategory category) {
            if(isSizeCategory(category)){
                // Width comes from the middle byte and height from the low byte; for Size30x45
                // (0x051E2D) this gives (0x1E, 0x2D) = (30, 45).
                return  new Vec2i((category.getId()>>8)&0x000000FF, category.getId() & 0x000000FF);
            }
            // Legacy categories whose id carries no size use this fixed table; any other category
            // returns null.
            switch (category) {
                case P20x20:
                    return new Vec2i(20,20);
                case P20x30:
                    return new Vec2i(20,30);
                case P20x60:
                    return new Vec2i(20,60);
                case PH_SCREEN20x60:
                    return new Vec2i(20,60);
                case P30x30:
                    return new Vec2i(30,30);
                case P30x45:
                    return new Vec2i(30,45);
                case P40x40:
                    return new Vec2i(40,40);
                case P40x60:
                    return new Vec2i(40,60);
                case P50x50:
                    return new Vec2i(50,50);
                case P50x75:
                    return new Vec2i(50,75);
                case P20x80:
                    return new Vec2i(20,80);
                case PH_SCREEN20x80:
                    return new Vec2i(20,80);
                case P20x100:
                    return new Vec2i(20,100);
                case PH_SCREEN30x90:
                    return new Vec2i(30,90);   
                default:
                    return null;
            }
        }

        public static boolean isFoldingCategory(final ArticleCategory category){
            // Matches the four folding constants, whose ids 0xF00000 to 0xF00003 all shift down to
            // 0xF0.
            return category.getId() >> 16 == 0xf0;
        }


    }
