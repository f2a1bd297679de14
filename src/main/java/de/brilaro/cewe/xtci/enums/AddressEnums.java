package de.brilaro.cewe.xtci.enums;

/**
 * The string codes an address carries in its type, status and action attributes.
 */
public final class AddressEnums {

    private AddressEnums() {
    }

    public enum Type {
        Billing("B"),
        Shipping("S");

        private final String id;

        Type(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public static Type fromId(String id) {
            for (Type t : values()) {
                if (t.id.equals(id)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum Status {
        Unverified("unverified"),
        Verified("verified"),
        Trusted("trusted");

        private final String id;

        Status(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public static Status fromId(String id) {
            for (Status s : values()) {
                if (s.id.equals(id)) {
                    return s;
                }
            }
            return null;
        }
    }

    public enum Action {
        insert("insert"),
        update("update"),
        delete("delete");

        private final String id;

        Action(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
