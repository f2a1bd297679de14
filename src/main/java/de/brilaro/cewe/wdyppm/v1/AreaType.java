package de.brilaro.cewe.wdyppm.v1;

/**
 * The content kind of an area; each kind has its abstraction (AreaImage, AreaHtml, ...).
 */
public enum AreaType {
    Image, Html, HtmlWithAddress, SVG, SVGCalendarium, Drawing, ProductionBackground
}
