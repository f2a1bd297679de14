/*
 * Names image size variants, each with a string value and a pixel size; variants with no fixed
 * size use -1.
 */
package de.brilaro.cewe.cmp;

public enum PhotoSize {
    B100x100("100", 100),
    B300x300("300", 300),
    B720x720("720", 720),
    B1000x1000("1000", 1000),
    B1280x1280("1280", 1280),
    B2000x2000("2000",2000),
    MIN_HEIGHT_100("minHeight100",-1),
    MIN_HEIGHT_300("minHeight300",-1),
    ORIGINAL("original",-1),
    DOWNLOAD("download",-1);


    private final String mValue;
    private final int mSize;

    PhotoSize(String value, int size) {
        mValue = value;
        mSize = size;
    }

    public String getValue() {
        return mValue;
    }

    public int getSize() {
        return mSize;
    }

    /**
     * True for the six sized variants, false for the four set to -1.
     */
    public boolean hasFixedSize(){
        return mSize >= 0;
    }
}
