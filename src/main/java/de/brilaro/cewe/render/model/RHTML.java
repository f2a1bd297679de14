package de.brilaro.cewe.render.model;

/**
 * A text to render: its HTML markup and background colour (ARGB).
 */
public interface RHTML extends RObject {
    String getMarkup();

    int getBackgroundColor();

    /**
     * Makes the markup of a text that shows an address.
     */
    interface AddressMarkupGenerator {
        String createMarkup(RHTML html);
    }
}
