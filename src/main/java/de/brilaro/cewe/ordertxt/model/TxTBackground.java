package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.enums.OrderPartBackgroundAlignment;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundFading;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundHue;
import de.brilaro.cewe.xtci.enums.OrderPartBackgroundRotation;
import de.brilaro.cewe.xtci.model.OrderPositionPart;

/**
 * The production background of a page: a background of the producer's catalogue (by id) placed
 * with alignment, rotation, fading and hue. It has no file of its own.
 */
public class TxTBackground extends TxTObject {
    private int backgroundId;
    private OrderPartBackgroundAlignment alignment;
    private OrderPartBackgroundRotation rotation;
    private OrderPartBackgroundFading fading;
    private OrderPartBackgroundHue hue;

    public int getBackgroundId() {
        return backgroundId;
    }

    public void setBackgroundId(int backgroundId) {
        this.backgroundId = backgroundId;
    }

    public OrderPartBackgroundAlignment getAlignment() {
        return alignment;
    }

    public void setAlignment(OrderPartBackgroundAlignment alignment) {
        this.alignment = alignment;
    }

    public OrderPartBackgroundRotation getBackgroundRotation() {
        return rotation;
    }

    public void setRotation(OrderPartBackgroundRotation rotation) {
        this.rotation = rotation;
    }

    public OrderPartBackgroundFading getFading() {
        return fading;
    }

    public void setFading(OrderPartBackgroundFading fading) {
        this.fading = fading;
    }

    public OrderPartBackgroundHue getHue() {
        return hue;
    }

    public void setHue(OrderPartBackgroundHue hue) {
        this.hue = hue;
    }

    /**
     * A "background" part naming the catalogue background as article and the placement as text
     * ("alignment;rotation;fading;hue"), rotated by the background's rotation.
     */
    @Override
    public OrderPositionPart asOrderPositionPart() {
        OrderPositionPart part = new OrderPositionPart();
        part.setType("background");
        part.setArtId(backgroundId);
        part.setText(alignment + ";" + rotation + ";" + fading + ";" + hue);
        part.setRotation(rotation == null ? 0 : rotation.getDegree());
        return part;
    }
}
