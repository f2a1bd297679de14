package de.brilaro.cewe.xtci.model;

import de.brilaro.core.json.JSONArray;
import de.brilaro.xml.serializer.reflection.ElementList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The instant-print kiosk of a store (StoreLocation.getOnSitePrinter): the articles it prints.
 */
public class OnSitePrinter implements Serializable {
    @ElementList(entry = "condition")
    private List<PrinterCondition> conditions;

    public List<PrinterCondition> getConditions() {
        return conditions;
    }

    List<Integer> getArtIds() {
        List<Integer> ids = new ArrayList<>();
        if (conditions != null) {
            for (PrinterCondition c : conditions) {
                ids.add(c.getArtId());
            }
        }
        return ids;
    }

    static OnSitePrinter ofArtIds(JSONArray ids) {
        OnSitePrinter printer = new OnSitePrinter();
        printer.conditions = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            printer.conditions.add(new PrinterCondition(ids.optInt(i)));
        }
        return printer;
    }
}
