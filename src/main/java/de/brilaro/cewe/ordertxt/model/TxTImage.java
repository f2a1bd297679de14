package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

/**
 * A photo placed on a page (JPEG or PNG).
 */
public class TxTImage extends TxTObject {
    private boolean filterBitmap;
    private String xfermode;
    private boolean optimize = true;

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

    /**
     * Whether the lab may optimize (auto-correct) the image; on unless effects or an editing
     * program's signature say the image is finished.
     */
    public boolean isOptimize() {
        return optimize;
    }

    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

    @Override
    public OrderPositionPart asOrderPositionPart() {
        OrderPositionPart part = super.asOrderPositionPart();
        part.setOptimize(optimize);
        return part;
    }
}
