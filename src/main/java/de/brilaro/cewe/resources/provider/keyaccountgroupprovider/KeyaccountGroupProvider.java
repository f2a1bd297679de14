package de.brilaro.cewe.resources.provider.keyaccountgroupprovider;

import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.util.List;
import java.util.Locale;

/**
 * Lookup of which group a keyaccount belongs to, per locale, and of the known client groups.
 */
public interface KeyaccountGroupProvider {

    /**
     * Represents a knowledge entry assigning an keyaccountid to a generic group
     */
    class Entry {

        /**
         * All four fields are final and all take part in equals and hashCode, so an Entry can
         * serve as a set or map key.
         */
        private final boolean generic;

        private final String groupId;

        private final int keyaccountId;

        private final Locale locale;

        /**
         * @param groupId
         *            Group
         * @param keyaccountId
         *            Id of the keyaccount to assign to the group
         * @param locale
         *            the locale for which the keyaccountid is valid
         * @param generic
         *            indicates if the group is generic (may assigned to Groups depending only on other generic groups)
         */
        public Entry(final String groupId, final int keyaccountId, final Locale locale, final boolean generic) {
            this.generic = generic;
            this.groupId = groupId;
            this.keyaccountId = keyaccountId;
            this.locale = locale;
        }

        /**
         * Get Group ID
         * 
         * @return ID
         */
        public String getGroupId() {
            return groupId;
        }

        /**
         * Get Keyaccount ID
         * 
         * @return ID
         */
        public int getKeyaccountId() {
            return keyaccountId;
        }

        /**
         * Get Locale
         * 
         * @return Locale
         */
        public Locale getLocale() {
            return locale;
        }

        /**
         * Check if group is generic
         * 
         * @return true = generic
         */
        public boolean isGeneric() {
            return generic;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // A null locale or groupId hashes as 0, matching equals, where two nulls count as
            // equal.
            result = prime * result + ((locale == null) ? 0 : locale.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
            result = prime * result + (generic ? 1231 : 1237);
            result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
            // Overflow just wraps around, which is harmless for a hash code.
            result = prime * result + keyaccountId;
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so an instance of a subclass never equals a plain Entry.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Entry other = (Entry) obj;
            // A null locale equals only another null locale, never a set one.
            if (locale == null) {
                if (other.locale != null) {
                    return false;
                }
            } else if (!locale.equals(other.locale)) {
                return false;
            }
            if (generic != other.generic) {
                return false;
            }
            if (groupId == null) {
                if (other.groupId != null) {
                    return false;
                }
            } else if (!groupId.equals(other.groupId)) {
                return false;
            }
            if (keyaccountId != other.keyaccountId) {
                return false;
            }
            return true;
        }
    }

    /**
     * Represents one Client-Group
     */
    class Group {

        /**
         * Group does not override equals or hashCode, so two Groups with the same id and flag are
         * still different keys.
         */
        private final String id;

        private final boolean generic;

        /**
         * @param id group id
         * @param isGeneric true = generic
         */
        public Group(final String id, final boolean isGeneric) {
            this.id = id;
            this.generic = isGeneric;
        }

        /**
         * Get Group-ID
         * @return id
         */
        public String getId() {
            return id;
        }

        /**
         * Check if group is generic
         * @return true = is generic
         */
        public boolean isGeneric() {
            return generic;
        }

    }

    /**
     * return all entries from the database
     *
     * @param id group
     * @return list of entries
     */
    List<Entry> getEntries(String id) throws EntityNotFoundException;

    /**
     * return all entries from the database with a given keyaccount id
     *
     * @param id keyaccount id
     * @return list of entries
     */
    List<Entry> getEntries(int id);

    /**
     * Find entry
     *
     * @param keyaccount id
     * @param locale
     * @return entry
     */
    Entry getEntry(String keyaccount, Locale locale) throws EntityNotFoundException;

    /**
     * Get group list
     *
     * @return groups
     */
    List<Group> getGroups();

}
