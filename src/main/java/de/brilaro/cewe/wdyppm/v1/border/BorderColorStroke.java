package de.brilaro.cewe.wdyppm.v1.border;

import java.util.Optional;

/**
 * The plain border kind: a stroke of one colour around the area.
 */
public final class BorderColorStroke {

    private BorderColorStroke() {
    }

    /**
     * Colour (ARGB) and stroke width in mm.
     */
    public static final class BorderSettingsColorStroke implements BorderSettings {
        private final int color;
        private final float width;

        public BorderSettingsColorStroke(int color, float width) {
            this.color = color;
            this.width = width;
        }

        public Optional<Float> width() {
            return Optional.of(width);
        }

        public int color() {
            return color;
        }
    }
}
