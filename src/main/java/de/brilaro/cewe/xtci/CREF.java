package de.brilaro.cewe.xtci;

import de.brilaro.core.net.UtilNetwork;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

/**
 * Campaign reference made of underscore-separated parts: agency, campaign type, channel, creative
 * info, key account and an optional click id.
 */
public class CREF {
    /** The query parameter key holding the cref */
    private static final String UTM_TERM = "utm_term";
    private static final int PART_IDX_AGENCY = 0;
    private static final int PART_IDX_CAMPAIGNTYPE = 1;
    private static final int PART_IDX_CHANNEL = 2;
    private static final int PART_IDX_CREATIVEINFO = 3;
    private static final int PART_IDX_KEYACC = 4;
    private static final int PART_IDX_CLICKID = 5;

    private String[] mCref;

    private CREF(String strCref) {
        mCref = strCref.split("_");
    }

    /**
     * Checks the whole string: not null, at most 64 characters. The text before the first whitespace
     * must have 5 or 6 underscore parts. Java's split drops trailing empty strings, so "a_b_c_d_e_"
     * counts as 5 parts. It returns only that text, e.g. "a_b_c_d_1 x" gives "a_b_c_d_1".
     */
    private static String checkFormat(String strCref) throws IllegalArgumentException {
        if (strCref == null){
            throw new IllegalArgumentException("cref is null");
        }
        if (strCref.length() > 64) {
            throw new IllegalArgumentException("cref is longer than 64 characters: " + strCref);
        }
        String[] lstWhiteSpaceParts = strCref.split("\\s+"); // split at white space -> cref is in first position
        if (lstWhiteSpaceParts.length > 1) {
            strCref = lstWhiteSpaceParts[0];
        }
        String[] lstParts = strCref.split("_");
        if (lstParts.length < 5 || lstParts.length > 6) {
            throw new IllegalArgumentException("cref does not consist of 5 or 6 parts: " + strCref);
        }
        return strCref;
    }

    /**
     * Initializes the CREF from a string
     * @param strCref The CREF, that might await some format requirements
     * @return An initialized instance
     * @throws IllegalArgumentException If the string is not a cref
     */
    public static CREF fromString(String strCref) throws IllegalArgumentException {
        // URLs are read through their query parameters. A URL that fails to parse falls back to
        // plain-string handling.
        if(UtilNetwork.isURL(strCref)) {
            try {
                return fromURL(new URL(strCref));
            } catch(MalformedURLException e) {
                // fall back to parsing the plain string
            }
        }

        // Catch CREF section if still present within the reference
        if (strCref.contains(UTM_TERM + "=")) {
            // Keeps everything after the first "utm_term=" up to the next "&". For
            // example "?utm_term=a_b_c_d_1&y=2" leaves "a_b_c_d_1".
            strCref = strCref.substring(strCref.indexOf(UTM_TERM + "=") + (UTM_TERM + "=").length());
            int iEnd = strCref.indexOf('&');
            if (iEnd >= 0) {
                strCref = strCref.substring(0, iEnd);
            }
        }
        strCref = checkFormat(strCref);
        return new CREF(strCref);
    }

    /**
     * Initializes the CREF from a URI. If the URI is not constructed
     * correctly, an IllegalArgumentException is thrown
     * @param uri The URI containing the utm_term with the cref
     * @return An instance of CREF created from the URI
     * @throws IllegalArgumentException Invalid cref part of URI
     */
    public static CREF fromURI(URI uri) throws IllegalArgumentException {
        String strCref = UtilNetwork.getQueryParameters(uri).get(UTM_TERM);
        // A missing utm_term arrives here as null and is rejected by checkFormat.
        strCref = checkFormat(strCref);
        return new CREF(strCref);
    }

    public static CREF fromURL(URL url) throws IllegalArgumentException {
        String strCref = UtilNetwork.getQueryParameters(url).get(UTM_TERM);
        // Without utm_term, the referrer parameter is parsed as a query string of its own. A
        // referrer that cannot form a URI escapes as RuntimeException, not
        // IllegalArgumentException.
        if (strCref == null) {
            // test if no utm_term, but referrer param present
            String strRef = UtilNetwork.getQueryParameters(url).get("referrer");
            if (strRef == null) {
                throw new IllegalArgumentException("not a valid cref url " + url);
            }
            URI uri;
            try {
                uri = new URI("http://blub/?" + strRef);
                strCref = UtilNetwork.getQueryParameters(uri).get(UTM_TERM);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        strCref = checkFormat(strCref);
        return new CREF(strCref);
    }

    /**
     * @return The agency id.
     */
    public String getAgency() {
        return mCref[PART_IDX_AGENCY];
    }

    /**
     * @return The campaign type id.
     */
    public String getCampaignType() {
        return mCref[PART_IDX_CAMPAIGNTYPE];
    }

    /**
     * @return The channel id.
     */
    public String getChannel() {
        return mCref[PART_IDX_CHANNEL];
    }

    /**
     * @return The creative info.
     */
    public String getCreativeInfo() {
        return mCref[PART_IDX_CREATIVEINFO];
    }

    /**
     * @return The key account id or null if not found.
     */
    public Integer getKeyaccount() {
        // Null when the key account part is not a decimal int.
        Integer result = null;
        try {
            result = Integer.parseInt(mCref[PART_IDX_KEYACC]);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public String getClickId() {
        // Empty for a 5-part cref.
        return mCref.length == 6 ? mCref[PART_IDX_CLICKID] : "";
    }

    @Override
    public String toString() {
        // The underscore before the click id is added only when one exists, so a 5-part cref
        // prints without a trailing "_".
        String clickId = getClickId().length() == 0 ? "" : "_" + getClickId();
        return mCref[PART_IDX_AGENCY] + "_" + mCref[PART_IDX_CAMPAIGNTYPE] + "_" + mCref[PART_IDX_CHANNEL] + "_"
                + mCref[PART_IDX_CREATIVEINFO] + "_" + mCref[PART_IDX_KEYACC] + clickId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CREF cref = (CREF) o;

        // Compares every part, so a 5-part and a 6-part cref are never equal.
        if (!Arrays.equals(mCref, cref.mCref)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mCref);
    }


}
