/*
 * Holds the app's customization settings as typed entries in a backing map. The settings cover
 * which key account group the app belongs to, an override for that group, a key account chosen by
 * a broadcast, a received CREF and its type, and boolean switches. The switches control screen
 * orientation, the storyboard, the fulfillment preview, a device-kind flag, the version check
 * source and analytics filter debugging. getDeclaredFields describes each setting to the base
 * class with its key, default, type and description. The getters and setters reach those entries
 * by key through getEntry, reading the derived value, the raw value or a typed conversion.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.applib.core.modules.cref.CREF_Type;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.collections.TypedMap;

import org.slf4j.LoggerFactory;

public class CWCCustomization extends AbsCWConfigAbstraction {

    public static final String CUSTOM_KEYACCOUNTGROUPID = "CUSTOM_KEYACCOUNTGROUPID";

    public static final String CUSTOM_OVERRIDE_KEYACCOUNTGROUPID = "CUSTOM_OVERRIDE_KEYACCOUNTGROUPID";

    public static final String CUSTOM_UTMKEYACCOUNT = "CUSTOM_UTMKEYACCOUNT";

    public static final String CUSTOM_CREF = "CUSTOM_CREF";

    public static final String CUSTOM_CREF_TYPE = "CUSTOM_CREF_TYPE";

    /**
     * The stored key is FSTORYBOARD, not the constant's name, so changing this string changes
     * which entry is read and written.
     */
    public static final String FANCY_STORYBOARD = "FSTORYBOARD";

    public static final String GLOBAL_LANDSCAPE = "GLOBAL_LANDSCAPE";

    public static final String GLOBAL_PORTRAIT = "GLOBAL_PORTRAIT";

    public static final String GLOBAL_SCREEN_FREELY_ROTATABLE = "GLOBAL_SCREEN_FREELY_ROTATABLE";

    /**
     * As with FANCY_STORYBOARD, the stored key GLOBAL_ORIENTATION_LOCK differs from the constant's
     * name.
     */
    public static final String GLOBAL_ORIENTATION_LOCKED = "GLOBAL_ORIENTATION_LOCK";

    public static final String FULFILLMENT_PREVIEW = "FULFILLMENT_PREVIEW";

    public static final String IS_TELEKOM_DEVICE = "IS_TELEKOM_DEVICE";

    public static final String USE_TEST_VERSION_CHECK = "USE_TEST_VERSION_CHECK";

    public static final String OMNITURE_FILTER_DEBUG = "OMNITURE_FILTER_DEBUG";

    public CWCCustomization(TypedMap typedMap) {
        // The map is handed to the base class, which getEntry goes through for every read and
        // write below.
        super(typedMap);
    }

    @Override
    public String getAbstractionName() {
        // Identifies this set of entries as the customization settings.
        return "customization";
    }

    @Override
    protected Field[] getDeclaredFields() {
        return new Field[]
                {
                        new Field
                                (
                                        CUSTOM_KEYACCOUNTGROUPID,
                                        null,
                                        String.class,
                                        "The keyaccount group id of the app, e.g. multicustomer, smartphoto, hartlauer etc."
                                ),
                        new Field
                                (
                                        CUSTOM_UTMKEYACCOUNT,
                                        null,
                                        int.class,
                                        "The keyaccount which has been chosen by a broadcast"
                                ),
                        new Field
                                (
                                        CUSTOM_OVERRIDE_KEYACCOUNTGROUPID,
                                        null,
                                        String.class,
                                        "Normally the keyaccount group is determined by a hardcoded xml value. This value overrides that. Possible values: multicustomer, smartphoto, hartlauer, fotojoker, pixum."
                                ),
                        new Field
                                (
                                        CUSTOM_CREF,
                                        null,
                                        String.class,
                                        "The CREF which has been received"
                                ),
                        new Field
                                (
                                        FANCY_STORYBOARD,
                                        Boolean.toString(true),
                                        boolean.class,
                                        "Enable new story board"

                                ),
                        new Field(GLOBAL_LANDSCAPE, Boolean.toString(false), boolean.class,
                                "if set to true, orientation will be fixed to landscape"),
                        new Field(GLOBAL_PORTRAIT, Boolean.toString(false), boolean.class,
                                "if set to true, orientation will be fixed to portrait"),
                        new Field(GLOBAL_SCREEN_FREELY_ROTATABLE, Boolean.toString(false),
                                boolean.class,
                                "if set to true, screen can be rotated during app susage"),
                        new Field(GLOBAL_ORIENTATION_LOCKED, Boolean.toString(false), boolean.class,
                                "if set to true, orientation will be locked"),
                        new Field(FULFILLMENT_PREVIEW, Boolean.toString(true), boolean.class,
                                "if set to true, the fulfillment process shows and preview of the ordered products while ordering"),
                        new Field(IS_TELEKOM_DEVICE, Boolean.toString(false), boolean.class,
                                "if set to true, this is a telekom device"),
                        new Field(USE_TEST_VERSION_CHECK, Boolean.toString(false), boolean.class,
                                "if set to true, we use test_version_check.json for StoreVersionCheck"),
                        new Field(OMNITURE_FILTER_DEBUG, Boolean.toString(false), boolean.class, "if set to true, the omniture filter uses rules found at url-base R.string.omniture_filter_debug_url_XXX are used instead of R.string.omniture_filter_url_XXX")
                };
    }

    public String getOverrideKeyaccountGroupId() {
        // Returns the derived value rather than the raw one, unlike getCREF and getCREFType, which
        // read getValue.
        return getEntry(CUSTOM_OVERRIDE_KEYACCOUNTGROUPID).getDerivedValue();
    }

    public void setOverrideKeyaccountGroupId(String keyaccountGroupId) {
        getEntry(CUSTOM_OVERRIDE_KEYACCOUNTGROUPID).setValue(keyaccountGroupId);
    }

    public String getKeyaccountGroup() {
        return getEntry(CUSTOM_KEYACCOUNTGROUPID).getDerivedValue();
    }


    public void setKeyaccountGroupId(String value) {
        getEntry(CUSTOM_KEYACCOUNTGROUPID).setValue(value);
    }


    public Boolean isFancyStoryboardEnabled() {
        // The declared default for this entry is true.
        return getEntry(FANCY_STORYBOARD).getBoolean();
    }

    public void setFancyStoryboardEnabled(boolean enabled) {
        getEntry(FANCY_STORYBOARD).setBoolean(enabled);
    }

    public Boolean isFulFillmentPreviewEnabled() {
        // Like the storyboard switch, this entry's declared default is true; every other switch
        // declares false.
        return getEntry(CWCCustomization.FULFILLMENT_PREVIEW).getBoolean();
    }

    public void setFulFillmentPreviewEnabled(boolean enabled) {
        getEntry(CWCCustomization.FULFILLMENT_PREVIEW).setBoolean(enabled);
    }

    public Boolean isUseTestVersionCheck() {
        return getEntry(USE_TEST_VERSION_CHECK).getBoolean();
    }

    public void setUseTestVersionCheck(boolean enabled) {
        getEntry(USE_TEST_VERSION_CHECK).setBoolean(enabled);
    }

    public void setFancyStoryboardDefaultValue(boolean enabled) {
        // Rewrites the entry's default text rather than setting a value, unlike
        // setFancyStoryboardEnabled, which writes the value itself.
        getEntry(FANCY_STORYBOARD).setDefaultValue(Boolean.toString(enabled));
    }


    public void setDebugOmnitureFilter(boolean b) {
        getEntry(OMNITURE_FILTER_DEBUG).setBoolean(b);
    }

    public boolean doDebugOmnitureFilter() {
        return getEntry(OMNITURE_FILTER_DEBUG).getBoolean();
    }

    public Integer getUTMKeyaccount() {
        // The entry is declared with type int and no default.
        return getEntry(CUSTOM_UTMKEYACCOUNT).getInteger();
    }

    public void setUTMKeyaccount(Integer x) {
        // A null argument clears the entry through setValue instead of being passed to setInteger.
        if (x == null) {
            getEntry(CUSTOM_UTMKEYACCOUNT).setValue(null);
        } else {
            getEntry(CUSTOM_UTMKEYACCOUNT).setInteger(x);
        }
    }

    public void setCREF(String cref) {
        getEntry(CUSTOM_CREF).setValue(cref);
    }


    /**
     * Package-private, so only code in this package can record the type. The enum is stored as its
     * toString text, and null clears the entry.
     */
    void setCREFType(CREF_Type cref_type) {
        getEntry(CUSTOM_CREF_TYPE).setValue(cref_type == null ? null : cref_type.toString());
    }

    /**
     * Derive CREF Type if known
     */
    public CREF_Type getCREFType() {
        // Reads the raw text and leaves all conversion, including the unset case, to
        // CREF_Type.fromString.
        String val = getEntry(CUSTOM_CREF_TYPE).getValue();
        return CREF_Type.fromString(val);
    }

    public boolean isFixedHorizontal() {
        // Horizontal here is the landscape entry.
        return getEntry(GLOBAL_LANDSCAPE).getBoolean();
    }

    public boolean isFixedVertical() {
        // Vertical here is the portrait entry.
        return getEntry(GLOBAL_PORTRAIT).getBoolean();
    }

    public boolean isScreenRotatable() {
        return getEntry(GLOBAL_SCREEN_FREELY_ROTATABLE).getBoolean();
    }

    public boolean isLockedOrientation() {
        return getEntry(GLOBAL_ORIENTATION_LOCKED).getBoolean();
    }

    public void lockOrientation() {
        // Locking and unlocking write the same entry that isLockedOrientation reads.
        getEntry(GLOBAL_ORIENTATION_LOCKED).setBoolean(true);
    }

    public void unlockOrientation() {
        getEntry(GLOBAL_ORIENTATION_LOCKED).setBoolean(false);
    }

    public boolean isTelekomDevice() {
        return getEntry(IS_TELEKOM_DEVICE).getBoolean();
    }

    public void setTelekomDevice(boolean enabled) {
        getEntry(IS_TELEKOM_DEVICE).setBoolean(enabled);
    }

    /**
     * @return the stored CREF, or null if none is set or it cannot be parsed.
     */
    public CREF getCREF() {
        // The text is parsed again on every call; nothing is cached.
        String entry = getEntry(CUSTOM_CREF).getValue();
        if (entry == null) {
            return null;
        } else {
            // Any exception from parsing is logged and swallowed, and control falls through to the
            // null return below.
            try {
                return CREF.fromString(entry);
            } catch (Exception e) {
                LoggerFactory.getLogger(CWCCustomization.class).error("failed to parse cref", e);
            }
        }
        return null;
    }
}
