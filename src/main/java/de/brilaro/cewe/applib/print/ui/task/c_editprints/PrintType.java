package de.brilaro.cewe.applib.print.ui.task.c_editprints;

import android.content.Context;

import de.brilaro.cewe.applib.print.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A print format the print list and the print editor offer: its article id, the name shown to the
 * user and its size in tenths of a millimetre (0 when unknown).
 */
public class PrintType {

    /**
     * Kiosk formats carry their size in centimetres after the colon, e.g. "DFM_InstantPrint:10x15ip".
     */
    private static final Pattern SIZE_IN_CM = Pattern.compile(":(\\d+)x(\\d+)");

    private String mId;
    private String mName;
    private int mWidth;
    private int mHeight;

    public PrintType() {
    }

    /**
     * The format for an article id. The name and size come from the id's size part; an id without
     * one keeps the id as its name and no size.
     */
    public static PrintType fromId(String id, Context context) {
        PrintType type = new PrintType();
        type.setId(id);
        type.setName(id);
        Matcher m = SIZE_IN_CM.matcher(id);
        if (m.find()) {
            type.mWidth = Integer.parseInt(m.group(1)) * 100;
            type.mHeight = Integer.parseInt(m.group(2)) * 100;
            type.setName(context.getString(R.string.print_format_name, m.group(1), m.group(2)));
        }
        return type;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public String toString() {
        return mName;
    }
}
