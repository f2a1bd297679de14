package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers the footnotes of a price table: each kind asked for gets the next number once (its mark goes behind
 * the entry), and the footnote text lists the kinds in that order.
 */
public class PriceListFootnoteManager {

    public enum FootnoteType {
        DELIVERY_DAYS(R.string.pl_footnote_delivery_days);

        private final int mText;

        FootnoteType(int text) {
            mText = text;
        }
    }

    private final UIController<?> mController;
    private final List<FootnoteType> mUsed = new ArrayList<>();

    public PriceListFootnoteManager(UIController<?> controller) {
        mController = controller;
    }

    public synchronized void reset() {
        mUsed.clear();
    }

    /**
     * @return the mark of the footnote (its number, superscript)
     */
    public synchronized String getFootnoteAddon(FootnoteType type) {
        if (!mUsed.contains(type)) {
            mUsed.add(type);
        }
        return "<sup>" + (mUsed.indexOf(type) + 1) + "</sup>";
    }

    /**
     * @return the footnotes asked for since the last reset, one a line (html)
     */
    public synchronized String createFootnoteText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mUsed.size(); i++) {
            if (i > 0) {
                sb.append("<br/>");
            }
            sb.append("<sup>").append(i + 1).append("</sup> ").append(mController.getContext().getString(mUsed.get(i).mText));
        }
        return sb.toString();
    }
}
