package de.brilaro.cewe.ordertxt.model;

/**
 * A photo placed on a page (JPEG or PNG).
 */
public class TxTImage extends TxTObject {
    private boolean filterBitmap;
    private String xfermode;

    /**
     * Whether the image is smoothed when scaled.
     */
    public boolean isFilterBitmap() {
        return filterBitmap;
    }

    public void setFilterBitmap(boolean filterBitmap) {
        this.filterBitmap = filterBitmap;
    }

    /**
     * How the image is blended with what lies below (e.g. "multiply"), null for normal.
     */
    public String getXfermode() {
        return xfermode;
    }

    public void setXfermode(String xfermode) {
        this.xfermode = xfermode;
    }
}
