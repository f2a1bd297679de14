package de.brilaro.cewe.wdyppm.v1;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Identity of a group (page) of a project document. Instances are interned: the same text always
 * gives the same instance, so callers compare group ids with {@code ==}. The text form is the name
 * ("Cover", "Page3", "DoublePage1", "Month0", ...), which is also what the XML stores.
 */
public final class GroupId implements Comparable<GroupId> {

    private enum Kind {
        Cover, Page, DoublePage, Month, AddressSide, ImageSide, Interior_Front, Interior_Back, Exterior_Front,
        Exterior_Back, TemporaryPage, Other
    }

    private static final ConcurrentHashMap<String, GroupId> sInstances = new ConcurrentHashMap<>();

    public static final GroupId Cover = fromString("Cover");
    public static final GroupId AddressSide = fromString("AddressSide");
    public static final GroupId ImageSide = fromString("ImageSide");
    public static final GroupId Interior_Front = fromString("Interior_Front");
    public static final GroupId Interior_Back = fromString("Interior_Back");
    public static final GroupId Exterior_Front = fromString("Exterior_Front");
    public static final GroupId Exterior_Back = fromString("Exterior_Back");
    public static final GroupId TemporaryPage = fromString("TemporaryPage");
    public static final GroupId Page0 = getSinglePage(0);
    public static final GroupId DoublePage0 = getDoublePage(0);
    public static final GroupId DoublePage11 = getDoublePage(11);
    /** The first month page of a calendar (month 0 is the cover page's index). */
    public static final GroupId Month1 = getMonth(1);
    /** The four sides of a folded card. */
    public static final GroupId Exterior_Front0 = fromString("Exterior_Front0");
    public static final GroupId Exterior_Back0 = fromString("Exterior_Back0");
    public static final GroupId Interior_Front0 = fromString("Interior_Front0");
    public static final GroupId Interior_Back0 = fromString("Interior_Back0");

    private final String mName;
    private final Kind mKind;
    private final int mNumber;

    private GroupId(String name, Kind kind, int number) {
        mName = name;
        mKind = kind;
        mNumber = number;
    }

    /**
     * The interned id of the given text; null gives null.
     */
    public static GroupId fromString(String name) {
        if (name == null) {
            return null;
        }
        GroupId id = sInstances.get(name);
        if (id != null) {
            return id;
        }
        id = parse(name);
        GroupId prev = sInstances.putIfAbsent(name, id);
        return prev != null ? prev : id;
    }

    public static GroupId valueOf(String name) {
        return fromString(name);
    }

    private static GroupId parse(String name) {
        for (Kind k : new Kind[]{Kind.DoublePage, Kind.Page, Kind.Month}) {
            if (name.startsWith(k.name()) && name.length() > k.name().length()) {
                String rest = name.substring(k.name().length());
                if (rest.chars().allMatch(Character::isDigit)) {
                    return new GroupId(name, k, Integer.parseInt(rest));
                }
            }
        }
        for (Kind k : Kind.values()) {
            if (k.name().equals(name)) {
                return new GroupId(name, k, 0);
            }
        }
        return new GroupId(name, Kind.Other, 0);
    }

    /**
     * The single page with the given logical number (0 = first page).
     */
    public static GroupId getSinglePage(int pageNumber) {
        return fromString(Kind.Page.name() + pageNumber);
    }

    public static GroupId getDoublePage(int number) {
        return fromString(Kind.DoublePage.name() + number);
    }

    /**
     * The calendar page of the month with the given index (a cover is {@link #Cover}).
     */
    public static GroupId getMonth(int month) {
        return fromString(Kind.Month.name() + month);
    }

    /**
     * The page number of a single page, double page or month; -1 for all other groups.
     */
    public int getLogicalPageNumber() {
        switch (mKind) {
            case Page:
            case DoublePage:
            case Month:
                return mNumber;
            default:
                return -1;
        }
    }

    public boolean isSinglePage() {
        return mKind == Kind.Page;
    }

    public String name() {
        return mName;
    }

    @Override
    public int compareTo(GroupId o) {
        int c = mKind.compareTo(o.mKind);
        if (c != 0) {
            return c;
        }
        c = Integer.compare(mNumber, o.mNumber);
        return c != 0 ? c : mName.compareTo(o.mName);
    }

    @Override
    public String toString() {
        return mName;
    }
}
