/*
 * Lists book cover types, each with a string id and an integer id, and resolves a constant from
 * its name, string id or integer id.
 */
package de.brilaro.cewe.resources;

import java.util.HashMap;
import java.util.Map;

public enum ArticleCover {
        Hard("hard", 1),
        Soft("soft", 2),
        Booklet("booklet", 3)
        ;


        private final static Map<String, ArticleCover> stringToEnum = new HashMap<String, ArticleCover>();
        private final static Map<String, ArticleCover> stringToWdyName = new HashMap<String, ArticleCover>();
        private final String name;
        private final int id;

        static { // Initialize maps from constant name and string id to enum constant
            // Fills one map keyed by constant name (e.g. "Hard") and one by string id (e.g.
            // "hard").
            for (ArticleCover cover : values()) {
                stringToEnum.put(cover.toString(), cover);
                stringToWdyName.put(cover.name, cover);
            }
        }

        ArticleCover(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }

        /**
         * Gives the same result as fromStringId but by a linear equals scan; a null or unknown
         * string returns null.
         */
        public static ArticleCover fromWdyId(String s) {
            for (ArticleCover cover : values()) {
                if (cover.name.equals(s)) {
                    return cover;
                }
            }
            return null;
        }

        /**
         * Unlike the other lookups, an unknown id such as 0 throws instead of returning null, and
         * a new constant is reachable here only once a case is added.
         */
        public static ArticleCover fromId(int i) {
            switch (i) {
                case 1:
                    return Hard;
                case 2:
                    return Soft;
                case 3:
                    return Booklet;
                default:
                    throw new RuntimeException("unkown " + i);
            }
        }


         public static ArticleCover fromString(String s) {
            return stringToEnum.get(s);
        }

        public static ArticleCover fromStringId(String s) {
            return stringToWdyName.get(s);
        }
    }
