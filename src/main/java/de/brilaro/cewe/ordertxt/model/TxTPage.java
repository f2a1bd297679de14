package de.brilaro.cewe.ordertxt.model;

import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.Scalar.UnitLength;

import java.util.List;

/**
 * One printed page of an order position: its number, size, production background, objects and
 * add-on supplements.
 */
public class TxTPage {
    private Integer position;
    private Scalar<UnitLength> width;
    private Scalar<UnitLength> height;
    private TxTBackground background;
    private List<TxTObject> objects;
    private List<TxTSupplement> supplements;

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Scalar<UnitLength> getWidth() {
        return width;
    }

    public void setWidth(Scalar<UnitLength> width) {
        this.width = width;
    }

    public Scalar<UnitLength> getHeight() {
        return height;
    }

    public void setHeight(Scalar<UnitLength> height) {
        this.height = height;
    }

    public TxTBackground getBackground() {
        return background;
    }

    public void setBackground(TxTBackground background) {
        this.background = background;
    }

    public List<TxTObject> getObjects() {
        return objects;
    }

    public void setObjects(List<TxTObject> objects) {
        this.objects = objects;
    }

    public List<TxTSupplement> getSupplements() {
        return supplements;
    }

    public void setSupplements(List<TxTSupplement> supplements) {
        this.supplements = supplements;
    }
}
