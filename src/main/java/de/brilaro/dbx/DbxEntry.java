package de.brilaro.dbx;

import de.brilaro.core.json.JSONObject;

/**
 * One item of a folder listing, kept as the metadata JSON the API answered.
 */
public abstract class DbxEntry {
    public enum Tag {
        File("file"),
        Folder("folder"),
        Deleted("deleted");

        private final String mText;

        Tag(String text) {
            mText = text;
        }

        public static Tag fromText(String text) {
            for (Tag t : values()) {
                if (t.mText.equals(text)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("unknown .tag " + text);
        }
    }

    protected final JSONObject mJson;

    DbxEntry(JSONObject json) {
        mJson = json;
    }

    public abstract Tag getTag();

    public String getName() {
        return mJson.getString("name");
    }

    public String getPathLower() {
        return mJson.getString("path_lower");
    }

    public String getPathDisplay() {
        return mJson.optString("path_display", getPathLower());
    }

    public String getId() {
        return mJson.optString("id", null);
    }

    public JSONObject toJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return getTag() + " " + getPathDisplay();
    }

    public static final class DbxFile extends DbxEntry {
        public DbxFile(JSONObject json) {
            super(json);
        }

        @Override
        public Tag getTag() {
            return Tag.File;
        }

        public long getSize() {
            return mJson.optLong("size", 0);
        }

        public String getRev() {
            return mJson.optString("rev", null);
        }

        /**
         * server_modified in milliseconds, 0 when absent or unreadable.
         */
        public long getServerModified() {
            String t = mJson.optString("server_modified", null);
            if (t == null) {
                return 0;
            }
            try {
                return java.time.Instant.parse(t).toEpochMilli();
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }

    public static final class DbxFolder extends DbxEntry {
        private final DbxSession mSession;

        public DbxFolder(DbxSession session, JSONObject json) {
            super(json);
            mSession = session;
        }

        @Override
        public Tag getTag() {
            return Tag.Folder;
        }
    }
}
