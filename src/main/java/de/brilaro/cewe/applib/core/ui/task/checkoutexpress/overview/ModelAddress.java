package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.Address;

import std.Result;
import std.concurrent.Task;

/**
 * An address of the user as the checkout shows it.
 */
public class ModelAddress {
    private final Address mAddress;

    public ModelAddress(Address address) {
        mAddress = address;
    }

    public Address getAddress() {
        return mAddress;
    }

    /**
     * The address in lines: name, street, town, country.
     */
    public Task<String> getFlatAddress() {
        return Task.create(Result.ok(flat(mAddress)));
    }

    public static String flat(Address a) {
        StringBuilder sb = new StringBuilder();
        line(sb, join(a.getFirstname(), a.getLastname()));
        line(sb, a.getCompany());
        line(sb, join(a.getStreet(), a.getHouse_no()));
        line(sb, join(a.getZip(), a.getCity()));
        line(sb, a.getCountry());
        return sb.toString();
    }

    private static String join(String a, String b) {
        return ((a == null ? "" : a) + " " + (b == null ? "" : b)).trim();
    }

    private static void line(StringBuilder sb, String s) {
        if (s != null && !s.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(s.trim());
        }
    }
}
