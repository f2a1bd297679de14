package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.printcreative;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a creative print.
 */
@Root(name = "manual")
public class ConstructionManualPrintCreative extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
    @Element(name = "editor")
    private Editor editor;

    /**
     * The editor settings of a creative print: the page ratios the user may choose.
     */
    @Root(name = "editor")
    public static class Editor implements java.io.Serializable {
        @Element(name = "ratios")
        private Ratios ratios;

        public Ratios getRatios() {
            return ratios == null ? new Ratios() : ratios;
        }
    }

    /**
     * Width to height ratios, each "ratio" entry with numerator and denominator.
     */
    @Root(name = "ratios")
    public static class Ratios implements java.io.Serializable {
        @ElementList(entry = "ratio")
        private java.util.List<Ratio> ratios;

        /**
         * The ratios in stored order; null when none are stored.
         */
        public java.util.List<de.brilaro.core.math.Fraction> getFractions() {
            if (ratios == null) {
                return null;
            }
            java.util.List<de.brilaro.core.math.Fraction> l = new java.util.ArrayList<>();
            for (Ratio r : ratios) {
                l.add(new de.brilaro.core.math.Fraction(r.numerator, r.denominator));
            }
            return l;
        }
    }

    @Root(name = "ratio")
    public static class Ratio implements java.io.Serializable {
        @Attribute
        private int numerator;
        @Attribute
        private int denominator;
    }

    public Editor getEditor() {
        return editor == null ? new Editor() : editor;
    }
}
