package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.xml.serializer.reflection.Root;

/**
 * The calendarium (month grid) of a calendar page, as SVG.
 */
@Root(name = "svgcalendarium")
public class AreaSVGCalendarium extends AreaSVG {
    AreaSVGCalendarium() {
    }

    @Override
    AreaSVGCalendarium copy() {
        AreaSVGCalendarium r = new AreaSVGCalendarium();
        r.src = src;
        return r;
    }
}
