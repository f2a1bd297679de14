package de.brilaro.cewe.postcard.migration.v20141215;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.ppm.PostcardMarkupGenerator;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v20141215.Address;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v20141215.HtmlTextEditorPPM;
import de.brilaro.html.Unit;

/**
 * The address markup of the 2014-12-15 postcard model: the address in the fixed order name,
 * company, street, zip and city, country, in the postcard's address font, size and colour.
 */
public class PostcardMarkupGeneratorV20141215 {

    private final CWResources mResources;

    private PostcardMarkupGeneratorV20141215(CWResources resources) {
        mResources = resources;
    }

    public static PostcardMarkupGeneratorV20141215 getPostcardMarkup(CWResources resources) {
        return new PostcardMarkupGeneratorV20141215(resources);
    }

    /**
     * Writes the address of the area as its text and returns that markup.
     */
    public String createMarkup(AreaHtmlWithAddress area) {
        Address a = area.getAddress();
        StringBuilder b = new StringBuilder();
        line(b, join(a.getSalutation(), a.getFirstname(), a.getLastname()));
        line(b, a.getCompany());
        line(b, join(a.getStreet(), a.getHouse_no()));
        line(b, join(a.getZip(), a.getCity()));
        line(b, a.getCountry());
        HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(area);
        editor.setText(b.toString());
        editor.setTextSize(PostcardMarkupGenerator.FPC_52_ADR_FONT_SIZE, Unit.POINT);
        editor.setColor(PostcardMarkupGenerator.DEFAULT_SETTINGS_POSTCARD_COLOR);
        editor.setFont(SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial")
                .getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
        editor.invalidate();
        return area.getHtml();
    }

    private static String join(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.trim().isEmpty()) {
                b.append(b.length() > 0 ? " " : "").append(p.trim());
            }
        }
        return b.toString();
    }

    private static void line(StringBuilder b, String s) {
        if (s != null && !s.trim().isEmpty()) {
            b.append(b.length() > 0 ? "\n" : "").append(s);
        }
    }
}
