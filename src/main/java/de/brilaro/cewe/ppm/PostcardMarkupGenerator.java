/*
 * Turns an address into postcard address markup. The address is first formatted as plain text with
 * lines separated by newlines, then written through an HTML text editor onto a detached area with
 * a fixed font, size, color and top-left alignment. The text follows an address layout looked up
 * by address type, the format locale's country and the service provider's key account, and each
 * layout row becomes one line of its non-blank fields. Without a layout, a built-in field order is
 * used, with special cases for Brazil and Great Britain.
 */
package de.brilaro.cewe.ppm;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.address_layouts.xml.AddressFieldMappings;
import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressLayoutProvider;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.wdyppm.v1.Address;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 *  Creates the HTML Markup content with the same style as returned by the WDY lib ({@link HtmlTextEditorPPM} )
 *  but with different formatting depending on address layout and language
 */
public class PostcardMarkupGenerator implements AreaHtmlWithAddress.AddressMarkupGenerator, RHTML.AddressMarkupGenerator {

    /**
     * Opaque black
     */
    public static final int DEFAULT_SETTINGS_POSTCARD_COLOR = 0xFF000000;

    /**
     * Size in points, applied with Unit.POINT to every generated address markup.
     */
    public static final float FPC_52_ADR_FONT_SIZE = 8.25f;


    /**
     * Resolved once when the class is initialized, so all generators share the same normal-weight,
     * upright Arial typeface.
     */
    public static final ITypeface DEFAULT_SETTINGS_POSTCARD_FONT = SkiaGraphics.getInstance().getFontManager().
            getFontFamily("Arial").getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT);

    /**
     * Supplies the fallback locale, the address layout provider, the service provider's key
     * account and the translation provider for country names.
     */
    private CWResources resources;

    /**
     * The locale the address is formatted for, falls back to the locale of the resources if null
     */
    private Locale locale;


    private PostcardMarkupGenerator(CWResources resources, Locale locale) {
        this.resources = resources;
        this.locale = locale;
    }

    /**
     * @return {@link PostcardMarkupGenerator}
     */
    public static PostcardMarkupGenerator getPostcardMarkup(CWResources resources, Locale locale) {
        return new PostcardMarkupGenerator(resources, locale);
    }

    /**
     * @return {@link PostcardMarkupGenerator}
     */
    public static PostcardMarkupGenerator getPostcardMarkup(CWResources resources) {
        // With no locale, formatAddressByLocale asks the resources for their locale on every call.
        return new PostcardMarkupGenerator(resources, null);
    }

    @Override
    public String createMarkup(RHTML addressAreaHTML) {
        // Only PPMRHTML is handled here, since any other RHTML fails the cast with a
        // ClassCastException. The delegate's area must carry an AreaHtmlWithAddress abstraction.
        return createMarkup(((PPMRHTML) addressAreaHTML).getDelegate().getArea().getAbstraction(AreaHtmlWithAddress.class));
    }

    @Override
    public String createMarkup(AreaHtmlWithAddress addressAreaHTML) {
        String text = formatAddressByLocale(addressAreaHTML.getAddress());

        // the markup is built on a detached area of the same document
        AreaHtml areaHtml = addressAreaHTML.getArea().
                getParentDocument().createDetachedArea(AreaType.Html, 0).getAbstraction(AreaHtml.class);
        HtmlTextEditorPPM editorPPM = HtmlTextEditorPPM.editHTML(areaHtml);
        editorPPM.setText(text);
        editorPPM.setTextSize(FPC_52_ADR_FONT_SIZE, Unit.POINT);
        editorPPM.setColor(DEFAULT_SETTINGS_POSTCARD_COLOR);
        editorPPM.setFont(DEFAULT_SETTINGS_POSTCARD_FONT);
        editorPPM.setAlignment(BlockElement.InlineElementLayouter.Mode.TOP_LEFT);
        editorPPM.invalidate();
        return areaHtml.getMarkup();
    }

    /**
     * Produces the plain address text from layout-driven rows when a layout is found, and
     * otherwise from the fallback order. Returns an empty string if the thread is interrupted
     * during the layout lookup.
     */
    private String formatAddressByLocale(Address externalTOAddress) {

        Locale formatLocale;

        // An explicit locale wins over the resources' locale. It drives both the layout country
        // and the translated country names.
        if (locale != null) {
            formatLocale = locale;
        } else {
            formatLocale = resources.getLocale();
        }

        final AddressType addressType;
        // Only the exact, case-sensitive layout value "company" selects the company layout. A null
        // or any other value gives the private one.
        if (externalTOAddress.getLayout() == null || !externalTOAddress.getLayout().equals("company")) {
            addressType = AddressType.POSTCARD_PRIVATE;
        } else {
            addressType = AddressType.POSTCARD_COMPANY;
        }

        Layout layout = null;
        AddressLayoutProvider provider = resources.getAddressLayoutProvider();
        try {
            // The lookup uses the country of the format locale, not the address's own country,
            // together with the service provider's key account.
            layout = provider.getAddressLayout(addressType.getId(), formatLocale.getCountry(), resources.getServiceProvider().getKeyaccount());
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored so callers can still see the interruption, and an
            // empty text is returned instead of a partial address.
            Thread.currentThread().interrupt();
            return "";
        } catch (Exception e) {
            // Any other lookup failure is rethrown unchecked, wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }


        StringBuilder fullAddressString = new StringBuilder();

        if (layout != null) {
            layout.getRows().size();
            for (Layout.Row layoutRow : layout.getRows()) {
                // Rows are newline separated once text exists; a blank row adds no line.
                String field_addString = "";
                String newlyAddedField;
                for (Field field : layoutRow.getFields()) {
                    // Values, including translated country names, use the format locale here.
                    newlyAddedField = getValueForField(field, externalTOAddress, formatLocale);
                    // Null and whitespace-only values are skipped, and kept values are appended
                    // untrimmed. For example, fields "A", " ", "B" give "A B".
                    if (newlyAddedField != null && !newlyAddedField.trim().isEmpty()) {
                        // The space separates non-blank fields only.
                        if (!field_addString.isEmpty())
                            field_addString += " ";
                        field_addString = field_addString + newlyAddedField;
                    }
                }
                // Rows whose fields were all blank add nothing, so no empty lines appear. For
                // example, rows "A B", blank and "C" give "A B\nC".
                if (!field_addString.trim().isEmpty()) {
                    if (fullAddressString.length() != 0) {
                        fullAddressString.append("\n");
                    }
                    fullAddressString.append(field_addString);
                }
            }

        } else {
            // fallback strategy
            String cityPart = externalTOAddress.getCityPart();
            // A non-blank city part gets its own line and also keeps the salutation on the name
            // line.
            boolean hasAdressCityPart = (cityPart != null && cityPart.trim().length() > 0);

            String isoCountry = externalTOAddress.getIsoCountry();
            // Trace: salutation "S", first name "F" and last name "L" give "S F L" when there is a
            // city part. Without one they give "S ", then a line break, then "F L".
            if (externalTOAddress.getSalutation() != null) {
                fullAddressString.append(externalTOAddress.getSalutation());
                fullAddressString.append(" ");
                if (!hasAdressCityPart)
                    fullAddressString.append("\n");
            }
            if (externalTOAddress.getFirstname() != null && externalTOAddress.getFirstname().length() > 0) {
                fullAddressString.append(externalTOAddress.getFirstname());
                fullAddressString.append(" ");
            }

            // Last name, street, zip and city are appended without checks; a null value is
            // written as empty text.
            fullAddressString.append(nonNull(externalTOAddress.getLastname()));
            fullAddressString.append("\n");
            // The company line appears only when the company is non-blank after trimming.
            if (externalTOAddress.getCompany() != null && externalTOAddress.getCompany().trim().length() > 0) {
                fullAddressString.append(externalTOAddress.getCompany());
                fullAddressString.append("\n");
            }

            fullAddressString.append(nonNull(externalTOAddress.getStreet()));
            //for Brazil the house number is appended to the street
            if (isoCountry != null && isoCountry.equals("BR")) {
                fullAddressString.append(" ");
                fullAddressString.append(nonNull(externalTOAddress.getHouse_no()));
            }
            fullAddressString.append("\n");

            if (hasAdressCityPart) {
                fullAddressString.append(externalTOAddress.getCityPart());
                fullAddressString.append("\n");
            }
            //british addresses put the city before the postcode
            if (isoCountry != null && isoCountry.equals("GB")) {
                fullAddressString.append(nonNull(externalTOAddress.getCity()));
                fullAddressString.append(" ");
                fullAddressString.append(nonNull(externalTOAddress.getZip()));
                fullAddressString.append("\n");
            } else {
                // Other countries write the zip code before the city, so zip "Z" and city "C" give
                // "Z C". For BR the state follows, as in "Z C P".
                fullAddressString.append(nonNull(externalTOAddress.getZip()));
                fullAddressString.append(" ");
                fullAddressString.append(nonNull(externalTOAddress.getCity()));
                if (isoCountry != null && isoCountry.equals("BR")) {
                    fullAddressString.append(" ");
                    fullAddressString.append(nonNull(externalTOAddress.getStateProvince()));
                }
                fullAddressString.append("\n");
            }

            // The country is the last line and gets no trailing line break. A known ISO code is
            // translated to its native name for the format locale.
            if (isoCountry != null) {
                CountryCode countryCode = CountryCode.getByCode(externalTOAddress.getIsoCountry());
                if (countryCode != null) {
                    fullAddressString.append(resources.getTranslationProvider().translateToNative(countryCode, formatLocale));
                } else {
                    // An unknown ISO code is logged, and the free-text country is used instead.
                    LoggerFactory.getLogger(getClass()).warn("unkown isocode {}", externalTOAddress.getIsoCountry());
                    fullAddressString.append(externalTOAddress.getCountry());
                }
            } else {
                fullAddressString.append(externalTOAddress.getCountry());
            }
        }
        return fullAddressString.toString();
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns the text for one layout field. "country" follows the same ISO translation rule as
     * the fallback, and every other field name is read from the address through its field
     * mapping's accessor.
     */
    private String getValueForField(Field field, Address address, Locale locale) {
        if (field.getName().equals("country")) {
            if (address.getIsoCountry() != null) {
                CountryCode countryCode = CountryCode.getByCode(address.getIsoCountry());
                if (countryCode != null) {
                    return resources.getTranslationProvider().translateToNative(countryCode, locale);
                } else {
                    LoggerFactory.getLogger(getClass()).warn("unkown isocode {}", address.getIsoCountry());
                    return address.getCountry();
                }
            } else {
                return address.getCountry();
            }
        } else {
            AddressFieldMappings.Mapping mapping = AddressFieldMappings.get().getMappingByLayoutField(field.getName());
            if (mapping != null && mapping.ppmAccessor != null) {
                try {
                    // The accessor's value is cast to String, so a non-string field fails with a
                    // ClassCastException.
                    return (String) mapping.ppmAccessor.get(address);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // An unmapped field is logged with a NotYetImplementedException for context and
                // yields empty text, which the row loop then drops as blank.
                Log.e(getClass(), "No accessor for field " + field.getName(), new NotYetImplementedException());
                return "";
            }
        }
    }

}
