/*
 * Holds four string lists (fonts, clipart, designs, design styles) in an immutable data transfer
 * wrapper and converts them to and from JSON nested under one field of a root object. One shared
 * Serializer instance is exposed by serializer() and registered with the DTOFactory singleton by
 * ensure(). When writing, empty lists are left out. When reading, missing lists come back as empty
 * arrays, so a round trip keeps every list's contents. CCWDependencies is a mutable, chainable
 * builder for the value: its setters keep the caller's array, while its copy constructor copies
 * each array.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import std.Function;
import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

public final class DTDependencies extends ImmutableDataTransfer<DTDependencies.CWDependencies> {
    /**
     * The single serializer instance returned by serializer() and registered by ensure().
     */
    private static final DTOFactory.DTOJSONSerializer sSerializer = new Serializer();

    public DTDependencies(CWDependencies value) {
        super(value);
    }

    /**
     * Builds a new wrapper instead of changing this one, which keeps instances immutable.
     */
    @Override
    public ImmutableDataTransfer<CWDependencies> setValue(CWDependencies value) {
        return new DTDependencies(value);
    }

    public static DTOFactory.DTOJSONSerializer<DTDependencies> serializer() {
        return sSerializer;
    }

    /**
     * Passes the same shared instance to the factory on every call.
     */
    public static void ensure() {
        DTOFactory.getFactory().registerSerializer(sSerializer);
    }

    static class Serializer implements DTOFactory.DTOJSONSerializer<DTDependencies> {
        /**
         * Key of the nested object inside the root JSON; read and write both use it.
         */
        public static String FIELD_NAME = "cwdeps";

        @Override
        public String getFieldName() {
            return FIELD_NAME;
        }

        @Override
        public Class<DTDependencies> getType() {
            return DTDependencies.class;
        }

        @Override
        public Function getFactory() {
            // The returned function casts its argument to CWDependencies, so any other type throws
            // ClassCastException.
            return new Function() {
                @Override
                public Object apply(Object value) {
                    return new DTDependencies((CWDependencies) value);
                }
            };
        }

        /**
         * Returns an empty array when optJSONArray gives null, and otherwise each element in order
         * via getString; 64 is only the starting capacity.
         */
        private String[] readJsonArray(JSONObject obj, String fieldName) {
            JSONArray arr = obj.optJSONArray(fieldName);
            if (arr == null) {
                return new String[0];
            }
            ArrayList<String> fonts = new ArrayList<>(64);
            for (int i = 0; i < arr.length(); i++) {
                fonts.add(arr.getString(i));
            }
            return fonts.toArray(new String[fonts.size()]);
        }

        @Override
        public DTDependencies read(JSONObject root) {
            // A root without the field yields null rather than an empty dependency set.
            JSONObject o = root.optJSONObject(FIELD_NAME);
            if (o == null) {
                return null;
            }

            String[] fonts = readJsonArray(o, "fonts");
            String[] cliparts = readJsonArray(o, "clipart");
            String[] designs = readJsonArray(o, "designs");
            String[] designStyles = readJsonArray(o, "designStyles");

            // The parsed arrays are handed to the setters as they are, without another copy.
            return new DTDependencies(new CCWDependencies().setFonts(fonts).setClipart(cliparts).setDesigns(designs).setDesignStyles(designStyles));
        }

        @Override
        public void write(DTDependencies value, JSONObject root) {
            JSONObject o = new JSONObject();

            JSONArray arr;
            // Only non-empty lists are written; for fonts ["a"] and the rest empty, the result is
            // {"cwdeps":{"fonts":["a"]}}, and read restores the other three as empty arrays.
            if (value.getValue().getFonts().length > 0) {
                arr = new JSONArray();

                o.put("fonts", arr);
                for (String s : value.getValue().getFonts()) {
                    arr.put(s);
                }
            }

            if (value.getValue().getClipart().length > 0) {
                arr = new JSONArray();

                o.put("clipart", arr);
                for (String s : value.getValue().getClipart()) {
                    arr.put(s);
                }
            }

            if (value.getValue().getDesigns().length > 0) {
                arr = new JSONArray();

                o.put("designs", arr);
                for (String s : value.getValue().getDesigns()) {
                    arr.put(s);
                }
            }

            if (value.getValue().getDesignStyles().length > 0) {
                arr = new JSONArray();

                o.put("designStyles", arr);
                for (String s : value.getValue().getDesignStyles()) {
                    arr.put(s);
                }
            }

            // The nested object is always written, even as {}, so read then returns a non-null
            // value with four empty arrays.
            root.put(FIELD_NAME, o);
        }
    }

    public static interface CWDependencies {
        String[] getFonts();

        String[] getClipart();

        String[] getDesigns();

        String[] getDesignStyles();

        /**
         * Declared so a value can be duplicated through the interface; CCWDependencies returns a
         * copy of all four arrays.
         */
        CWDependencies clone();
    }

    public static final class CCWDependencies implements CWDependencies {
        String[] mFonts;
        String[] mClipart;
        String[] mDesigns;
        String[] mDesignStyles;

        /**
         * Every list starts empty, so the getters and write's length checks see arrays rather than
         * null unless a setter is given null.
         */
        public CCWDependencies() {
            mFonts = new String[0];
            mClipart = new String[0];
            mDesigns = new String[0];
            mDesignStyles = new String[0];
        }

        /**
         * Copies each array so the new instance shares no array with toCopy; the strings
         * themselves are shared.
         */
        public CCWDependencies(CWDependencies toCopy) {
            this.mFonts = Arrays.copyOf(toCopy.getFonts(), toCopy.getFonts().length);
            this.mClipart = Arrays.copyOf(toCopy.getClipart(), toCopy.getClipart().length);
            this.mDesigns = Arrays.copyOf(toCopy.getDesigns(), toCopy.getDesigns().length);
            this.mDesignStyles = Arrays.copyOf(toCopy.getDesignStyles(), toCopy.getDesignStyles().length);
        }

        @Override
        public CCWDependencies clone() {
            return new CCWDependencies(this);
        }

        /**
         * Grows the array by copying, then appends in argument order: with 2 existing fonts and 3
         * new ones, the length becomes 5 and the new fonts fill indices 2 to 4.
         */
        public CCWDependencies addFonts(String... fonts) {
            int pos = mFonts.length;
            mFonts = Arrays.copyOf(mFonts, mFonts.length + fonts.length);
            for (int i = 0; i < fonts.length; i++) {
                mFonts[pos] = fonts[i];
                pos++;
            }
            return this;
        }

        public CCWDependencies addCliparts(String... cliparts) {
            int pos = mClipart.length;
            mClipart = Arrays.copyOf(mClipart, mClipart.length + cliparts.length);
            for (int i = 0; i < cliparts.length; i++) {
                mClipart[pos] = cliparts[i];
                pos++;
            }
            return this;
        }

        public CCWDependencies addDesigns(String... designs) {
            int pos = mDesigns.length;
            mDesigns = Arrays.copyOf(mDesigns, mDesigns.length + designs.length);
            for (int i = 0; i < designs.length; i++) {
                mDesigns[pos] = designs[i];
                pos++;
            }
            return this;
        }

        /**
         * Returns the internal array, so changes a caller makes to it show through in this
         * instance.
         */
        @Override
        public String[] getFonts() {
            return mFonts;
        }

        /**
         * Stores the given array reference without copying; a null array makes write throw
         * NullPointerException at its length check.
         */
        public CCWDependencies setFonts(String[] fonts) {
            mFonts = fonts;
            return this;
        }

        @Override
        public String[] getClipart() {
            return mClipart;
        }

        public CCWDependencies setClipart(String[] cliparts) {
            mClipart = cliparts;
            return this;
        }

        @Override
        public String[] getDesigns() {
            return mDesigns;
        }

        public CCWDependencies setDesigns(String[] designs) {
            mDesigns = designs;
            return this;
        }

        @Override
        public String[] getDesignStyles() {
            return mDesignStyles;
        }

        public CCWDependencies setDesignStyles(String[] designStyles) {
            mDesignStyles = designStyles;
            return this;
        }
    }
}
